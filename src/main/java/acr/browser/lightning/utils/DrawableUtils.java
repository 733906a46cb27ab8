package acr.browser.lightning.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Small images drawn in code.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * A width x height image: a rectangle of the given colour with corners of the given radius
     * (0: square), and the text centred on it in white, bold, sized to fit.
     */
    public static Bitmap getRoundedTextImage(String text, int width, int height, int color, float radius) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        if (text != null && text.length() > 0) {
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text starts at half the height. If it is wider than 80% of the width, it is
            // scaled down in proportion: 100px wide, 120px of text at size 20 becomes size
            // 20*80/120 ≈ 13.3.
            float size = height * 0.5f;
            paint.setTextSize(size);
            float textWidth = paint.measureText(text);
            if (textWidth > width * 0.8f) {
                paint.setTextSize(size * width * 0.8f / textWidth);
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative and descent positive, so this centres the glyphs vertically.
            // Height 40, ascent -15 and descent 5 give a baseline of 20 + 5 = 25.
            float baseline = height / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, width / 2f, baseline, paint);
        }
        return image;
    }
}
