package app.download;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A card background that the platform's elevation shadows (CardViewDelegate): a round rectangle
 * in the card colour, inset by the padding that leaves room for the shadow. androidx.cardview
 * keeps its own package-private, so it stands here beside its user.
 */
public class RoundRectDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF boundsF = new RectF();
    private final Rect boundsI = new Rect();
    private float radius;
    private float padding;
    private boolean insetForPadding;
    private boolean insetForRadius = true;
    private ColorStateList background;

    public RoundRectDrawable(ColorStateList backgroundColor, float radius) {
        this.radius = radius;
        setBackground(backgroundColor);
    }

    private void setBackground(ColorStateList color) {
        // A null colour becomes transparent, so background is never null and isStateful and
        // onStateChange can use it directly.
        background = color == null ? ColorStateList.valueOf(0) : color;
        paint.setColor(background.getColorForState(getState(), background.getDefaultColor()));
    }

    /** Sets the shadow room (the max elevation) and whether it, and the corners, inset the card. */
    public void setPadding(float padding, boolean insetForPadding, boolean insetForRadius) {
        // An unchanged setting skips the bounds recompute and the redraw.
        if (padding == this.padding && this.insetForPadding == insetForPadding && this.insetForRadius == insetForRadius) {
            return;
        }
        this.padding = padding;
        this.insetForPadding = insetForPadding;
        this.insetForRadius = insetForRadius;
        updateBounds(null);
        invalidateSelf();
    }

    /** The shadow room set by setPadding. */
    public float getMaxElevation() {
        return padding;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(boundsF, radius, radius, paint);
    }

    private void updateBounds(Rect bounds) {
        if (bounds == null) bounds = getBounds();
        boundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        boundsI.set(bounds);
        // Example: padding 4, radius 8 with insetForRadius: vertical 4 * 1.5 + 0.293 * 8 = 8.34,
        // rounded up to 9 px; horizontal 4 + 2.34 = 6.34, rounded up to 7 px.
        if (insetForPadding) {
            float v = RoundRectHelper.calculateVerticalPadding(padding, radius, insetForRadius);
            float h = RoundRectHelper.calculateHorizontalPadding(padding, radius, insetForRadius);
            // Rounding up to whole pixels keeps the card inside the shadow room; boundsF follows
            // the same integer rect so drawing and the outline match.
            boundsI.inset((int) Math.ceil(h), (int) Math.ceil(v));
            boundsF.set(boundsI);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public void getOutline(Outline outline) {
        // The platform shadow follows this outline, so it uses the same inset rect as draw.
        outline.setRoundRect(boundsI, radius);
    }

    public void setRadius(float radius) {
        if (radius == this.radius) return;
        this.radius = radius;
        // The inset depends on the radius, so bounds are recomputed before the redraw.
        updateBounds(null);
        invalidateSelf();
    }

    public float getRadius() {
        return radius;
    }

    public void setColor(ColorStateList color) {
        setBackground(color);
        invalidateSelf();
    }

    public ColorStateList getColor() {
        return background;
    }

    @Override
    public boolean isStateful() {
        return background.isStateful() || super.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = background.getColorForState(state, background.getDefaultColor());
        // Returns true only when the drawn colour actually changes, which reports a change to
        // whoever set the state.
        if (color == paint.getColor()) return false;
        paint.setColor(color);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
