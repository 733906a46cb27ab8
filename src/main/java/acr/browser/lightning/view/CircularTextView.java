/*
 * Draws a filled circle with an outer ring behind the view's text. draw paints the stroke circle
 * at full radius, then the solid circle smaller by strokeWidth, leaving a ring of that thickness,
 * and then lets the text draw on top. Colors can be set as ints or parsed strings, and the stroke
 * width is given in dp and converted to pixels.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView {

    public final Paint circlePaint = new Paint();
    public final Paint strokePaint = new Paint();
    public int solidColor;
    public int strokeColor;
    private float strokeWidth;

    public CircularTextView(Context context) {
        super(context);
        init();
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * init runs during construction, while solidColor and strokeColor are still 0, so both paints
     * stay fully transparent until a setter is called.
     */
    private void init() {

        circlePaint.setColor(solidColor); // circle color
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG); // anti-aliased
        strokePaint.setColor(strokeColor); // stroke color
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG); // anti-aliased
    }

    @Override
    public void draw(Canvas canvas) {
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        // The diameter is the larger side; for a 40x60 view it is 60, with radius 30, and the view
        // then requests a 60x60 size.
        int diameter = Math.max(viewHeight, viewWidth);
        int radius = diameter / 2;

        this.setHeight(diameter);
        this.setWidth(diameter);

        // Both circles are centered at (radius, radius), so they are anchored to the top-left
        // corner.
        canvas.drawCircle(radius, radius, radius, strokePaint);

        // draw circle
        canvas.drawCircle(radius, radius, radius - strokeWidth, circlePaint);

        super.draw(canvas);
    }

    public void setSolidColor(String color) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
        solidColor = Color.parseColor(color);
        circlePaint.setColor(solidColor);
    }

    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
        strokePaint.setColor(strokeColor);
    }

    public void setStrokeWidth(int dp) {
        // Converts dp to pixels; for example, 2 dp at density 3 gives 6 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = (float) dp * scale;
    }

    public void setSolidColor(int solidColor) {
        this.solidColor = solidColor;
        circlePaint.setColor(solidColor);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        strokePaint.setColor(strokeColor);
    }
}
