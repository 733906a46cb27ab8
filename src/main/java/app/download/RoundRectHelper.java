package app.download;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A card background that draws its own shadow (BaseShape, for cards without platform elevation):
 * the shadow as layers of translucent round rectangles under the card, offset downwards, and the
 * card body through the shared RectRenderer. androidx.cardview keeps its own package-private, so
 * it stands here beside its users.
 */
public class RoundRectHelper extends Drawable {
    /** How the card body's round rectangle is drawn; BaseShape and RoundRectShape set it. */
    public interface RectRenderer {
        void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint);
    }

    /**
     * Shared by every instance; while null, the card body is drawn with a plain drawRoundRect.
     */
    public static RectRenderer rectRenderer;

    /** 1 - cos(45 degrees): how far a rounded corner stands in from the square one. */
    private static final double CORNER_INSET = 1 - Math.cos(Math.toRadians(45));
    /** The shadow reaches further below the card than at its sides. */
    private static final float SHADOW_MULTIPLIER = 1.5f;
    /**
     * The shadow is built from this many stacked round rectangles.
     */
    private static final int SHADOW_LAYERS = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cardBounds = new RectF();
    private final RectF layer = new RectF();
    private final int insetShadow;
    private ColorStateList background;
    private float cornerRadius;
    private float shadowSize;
    private float maxShadowSize;
    private boolean addPaddingForCorners = true;

    public RoundRectHelper(Resources resources, ColorStateList backgroundColor, float radius, float shadowSize, float maxShadowSize) {
        // Density rounded up to whole pixels, for example 2.625 gives 3 and 1.0 gives 1.
        insetShadow = (int) Math.ceil(resources.getDisplayMetrics().density);
        setBackground(backgroundColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(0x000000);
        // Rounded to the nearest whole pixel: 7.5 gives 8, 7.4 gives 7.
        cornerRadius = (int) (radius + .5f);
        setShadowSize(shadowSize, maxShadowSize);
    }

    /**
     * Example: max shadow 4, radius 8 with corners: 4 * 1.5 + 0.293 * 8 = 8.34; without corners 6.
     */
    public static float calculateVerticalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        return addPaddingForCorners ? (float) (maxShadowSize * SHADOW_MULTIPLIER + CORNER_INSET * cornerRadius)
                : maxShadowSize * SHADOW_MULTIPLIER;
    }

    public static float calculateHorizontalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        return addPaddingForCorners ? (float) (maxShadowSize + CORNER_INSET * cornerRadius) : maxShadowSize;
    }

    private void setBackground(ColorStateList color) {
        background = color == null ? ColorStateList.valueOf(0) : color;
        paint.setColor(background.getColorForState(getState(), background.getDefaultColor()));
    }

    private void setShadowSize(float shadowSize, float maxShadowSize) {
        // Negative sizes throw; both sizes are then rounded to whole pixels and the shadow is
        // capped at the max, so 5.6 and 4.2 become 4 and 4.
        if (shadowSize < 0f || maxShadowSize < 0f) {
            throw new IllegalArgumentException("Invalid shadow size " + shadowSize + ", max " + maxShadowSize);
        }
        shadowSize = (int) (shadowSize + .5f);
        maxShadowSize = (int) (maxShadowSize + .5f);
        if (shadowSize > maxShadowSize) shadowSize = maxShadowSize;
        this.shadowSize = shadowSize;
        this.maxShadowSize = maxShadowSize;
        updateBounds(getBounds());
        invalidateSelf();
    }

    public void setAddPaddingForCorners(boolean addPaddingForCorners) {
        this.addPaddingForCorners = addPaddingForCorners;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    private void updateBounds(Rect bounds) {
        // The card stands in by the max shadow at the sides and 1.5 times that at the top and
        // bottom; the corner padding does not move the card.
        float vertical = maxShadowSize * SHADOW_MULTIPLIER;
        cardBounds.set(bounds.left + maxShadowSize, bounds.top + vertical, bounds.right - maxShadowSize, bounds.bottom - vertical);
    }

    public void getShadowPadding(Rect into) {
        // Rounded up, so a padding of 8.34 reserves 9 px.
        int v = (int) Math.ceil(calculateVerticalPadding(maxShadowSize, cornerRadius, addPaddingForCorners));
        int h = (int) Math.ceil(calculateHorizontalPadding(maxShadowSize, cornerRadius, addPaddingForCorners));
        into.set(h, v, h, v);
    }

    @Override
    public boolean getPadding(Rect padding) {
        getShadowPadding(padding);
        return true;
    }

    /**
     * Shadow layers are drawn first so the card body covers their inner part.
     */
    @Override
    public void draw(Canvas canvas) {
        if (shadowSize > 0) {
            // Half the shadow size shifts every layer downwards, so the shadow shows more below
            // the card than above.
            float offset = shadowSize / 2f;
            for (int i = SHADOW_LAYERS; i > 0; i--) {
                // Example: shadow 6, insetShadow 2 gives spreads 4, 3, 2, 1, 0, -1 from widest to
                // narrowest; a negative spread lies under the card.
                float spread = shadowSize * i / SHADOW_LAYERS - insetShadow;
                layer.set(cardBounds.left - spread, cardBounds.top - spread + offset, cardBounds.right + spread, cardBounds.bottom + spread + offset);
                // Each layer gets 0x30 / 6 = 8 alpha; where all six overlap, next to the card, the
                // total reaches 48.
                shadowPaint.setAlpha(0x30 / SHADOW_LAYERS);
                // The corner radius grows with the spread so the layers stay concentric with the
                // card.
                canvas.drawRoundRect(layer, cornerRadius + spread, cornerRadius + spread, shadowPaint);
            }
        }
        if (rectRenderer != null) {
            rectRenderer.drawRoundRect(canvas, cardBounds, cornerRadius, paint);
        } else {
            canvas.drawRoundRect(cardBounds, cornerRadius, cornerRadius, paint);
        }
    }

    public void setCornerRadius(float radius) {
        if (radius < 0f) throw new IllegalArgumentException("Invalid radius " + radius);
        radius = (int) (radius + .5f);
        // Card bounds do not depend on the radius, so a changed radius needs only a redraw.
        if (cornerRadius == radius) return;
        cornerRadius = radius;
        invalidateSelf();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setShadowSize(float size) {
        setShadowSize(size, maxShadowSize);
    }

    public void setMaxShadowSize(float size) {
        setShadowSize(shadowSize, size);
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public float getMaxShadowSize() {
        return maxShadowSize;
    }

    /** The narrowest the card can be: both corners and the shadow at both sides. */
    public float getMinWidth() {
        // Example: max shadow 4, radius 8, insetShadow 1: content 2 * max(4, 8 + 1 + 2) = 22, plus
        // (4 + 1) * 2 = 10, giving 32.
        float content = 2 * Math.max(maxShadowSize, cornerRadius + insetShadow + maxShadowSize / 2);
        return content + (maxShadowSize + insetShadow) * 2;
    }

    /** The lowest the card can be: both corners and the deeper shadow above and below. */
    public float getMinHeight() {
        // With the same values: content 2 * max(4, 8 + 1 + 3) = 24, plus (6 + 1) * 2 = 14, giving
        // 38.
        float content = 2 * Math.max(maxShadowSize, cornerRadius + insetShadow + maxShadowSize * SHADOW_MULTIPLIER / 2);
        return content + (maxShadowSize * SHADOW_MULTIPLIER + insetShadow) * 2;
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
        if (paint.getColor() == color) return false;
        paint.setColor(color);
        // The colour changed, so the card is redrawn here as well as reported by the true return.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        shadowPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only the card body is filtered; the shadow keeps its own paint.
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because of the shadow layers and the rounded corners.
        return PixelFormat.TRANSLUCENT;
    }
}
