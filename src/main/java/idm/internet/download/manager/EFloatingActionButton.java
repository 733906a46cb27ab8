/*
 * A floating action button that takes its background tint and opacity from the app's theme
 * settings when constructed, and carries an int tag in data. When it has no drawable but has a
 * content description, onDraw writes that description as bold 12sp text, centred and wrapped
 * inside the button, in the image tint's default color or white.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.download.DownloadUtils;

public class EFloatingActionButton extends FloatingActionButton {

    /**
     * Free int payload, only read and written through getData and setData.
     */
    public int data;

    public EFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(context);
    }

    public EFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ColorStateList tint = getSupportImageTintList();
        CharSequence word = getContentDescription();
        // Text wraps within four fifths of the width; for example a 56px button gives 44px by
        // integer division.
        int width = getWidth() * 4 / 5;
        if (getDrawable() != null || word == null || width <= 0) {
            return;
        }
        // A button whose layout gives it no image (its art is missing) shows its description as
        // its word, centred and wrapped within the button, so it hides, moves and taps with it.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(tint != null ? tint.getDefaultColor() : Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        StaticLayout layout = StaticLayout.Builder.obtain(word, 0, word.length(), paint, width).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save();
        // Centres the text block both ways and adds the scroll offsets; with width 56 and text
        // width 44 the block moves right by 6.
        canvas.translate(getScrollX() + (getWidth() - width) / 2F, getScrollY() + (getHeight() - layout.getHeight()) / 2F);
        layout.draw(canvas);
        canvas.restore();
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    /**
     * Reads the color for the theme's color key. A partly transparent color such as 0x80FF0000 has
     * alpha 128, so the whole view gets about 0.5 opacity and the tint becomes opaque 0xFFFF0000,
     * moving the transparency from the tint onto the view. Alpha 0 or 255 is used as-is; a null
     * color or any Throwable leaves the default tint.
     */
    public final void applyTint(Context context) {
        try {
            Integer color = DownloadUtils.getThemeSettings(context).getColorByKey(DownloadUtils.getThemeSettings(context).getColorKey());

            if (color != null) {
                float a = Color.alpha(color);
                if (a > 0F && a < 255F) {
                    setAlpha(a / 255F);
                    setBackgroundTintList(ColorStateList.valueOf(color | 0xFF000000));
                } else {
                    setBackgroundTintList(ColorStateList.valueOf(color));
                }
            }
        } catch (Throwable e) {}
    }
}
