/*
 * Draws one piece of text centred in its bounds with a single anti-aliased Paint, on top of a
 * BitmapDrawable built without a bitmap. Alpha and colour filter changes go straight to that
 * Paint.
 */
package app.download;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

public class TextDrawable extends BitmapDrawable {

    public Paint paint;
    public CharSequence text;

    public TextDrawable(CharSequence text, int textColor, float textSize) {
        // Bold by default.
        this(text, textColor, textSize,true);
    }

    public TextDrawable(CharSequence text, int textColor, float textSize, boolean bold) {
        // System resources and a null bitmap; the draw override below paints only the text.
        super(Resources.getSystem(), (Bitmap) null);
        this.text = text;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        if (bold) {
            Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
            paint.setTypeface(typeface);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down:
        // with ascent -20 and descent 5 the baseline sits 7.5 below centerY.
        canvas.drawText(text, 0, text.length(), bounds.centerX(), bounds.centerY() - (paint.descent() + paint.ascent()) / 2f, paint);
    }

    @Override
    public int getOpacity() {
        return paint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
