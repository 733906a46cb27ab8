/*
 * initStatic installs a renderer into the static RoundRectHelper.rectRenderer field, shared by all
 * callers, that draws rounded rectangles on the Canvas with equal x and y radii.
 */
package app.download;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundRectShape extends BaseShape {
    @Override
    public void initStatic() {
        RoundRectHelper.rectRenderer = new RoundRectHelper.RectRenderer() {
            @Override
            public void drawRoundRect(Canvas canvas, RectF layoutRect, float radius, Paint paint) {
                canvas.drawRoundRect(layoutRect, radius, radius, paint);
            }
        };
    }
}
