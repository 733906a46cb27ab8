/*
 * Implements the card delegate by keeping the card's state in a RoundRectHelper that serves as the
 * card's background, and passes its getters and setters on to that helper. initialize has to run
 * before any other call, because getHelper casts whatever background the card holds. Changes to
 * radius, max elevation or compat padding are followed by updatePadding, so the card's minimum
 * size and shadow padding stay in step with the helper.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class BaseShape implements CardViewDelegate2 {

    /**
     * Scratch oval that the initStatic renderer reuses for each corner arc, so a draw does not
     * allocate a RectF.
     */
    public final RectF rectF = new RectF();

    /**
     * If the background is not a RoundRectHelper, the cast throws ClassCastException, which is why
     * initialize comes first.
     */
    public final RoundRectHelper getHelper(CardView2 cardView) {
        return (RoundRectHelper) cardView.getCardBackground();
    }

    @Override
    public float getMinWidth(CardView2 cardView) {
        return getHelper(cardView).getMinWidth();
    }

    @Override
    public void setBackgroundColor(CardView2 cardView, ColorStateList color) {
        getHelper(cardView).setColor(color);
    }

    @Override
    public void updatePadding(CardView2 cardView) {
        Rect shadowPadding = new Rect();
        getHelper(cardView).getShadowPadding(shadowPadding);
        // The minimum size is rounded up, so a helper minimum width of 12.3 becomes 13.
        cardView.setMinWidthHeight((int) Math.ceil(getMinWidth(cardView)), (int) Math.ceil(getMinHeight(cardView)));
        cardView.setShadowPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right, shadowPadding.bottom);
    }

    @Override
    public void initStatic() {
        // Replaces the static renderer on RoundRectHelper; the anonymous class holds this instance
        // and draws through its rectF.
        RoundRectHelper.rectRenderer = new RoundRectHelper.RectRenderer() {

            @Override
            public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
                float twoRadius = cornerRadius * 2;
                // These are the distances between opposite arc centers: bounds 100x50 with radius
                // 10 give 100-20-1 = 79 and 50-20-1 = 29.
                float innerWidth = bounds.width() - twoRadius - 1;
                float innerHeight = bounds.height() - twoRadius - 1;
                // Below a radius of 1, only the center rectangle is drawn.
                if (cornerRadius >= 1) {
                    // corner radius plus half a pixel
                    float roundedCornerRadius = cornerRadius + 0.5f;

                    rectF.set(-roundedCornerRadius, -roundedCornerRadius, roundedCornerRadius, roundedCornerRadius);
                    int saved = canvas.save();
                    // Each translate-then-rotate(90) step moves to the next corner clockwise, so
                    // the same 180-to-270 wedge fills each quarter in turn; in the example the
                    // centers are (10.5,10.5), (89.5,10.5), (89.5,39.5) and (10.5,39.5).
                    canvas.translate(bounds.left + roundedCornerRadius, bounds.top + roundedCornerRadius);
                    canvas.drawArc(rectF, 180, 90, true, paint);
                    canvas.translate(innerWidth, 0);
                    canvas.rotate(90);
                    canvas.drawArc(rectF, 180, 90, true, paint);
                    canvas.translate(innerHeight, 0);
                    canvas.rotate(90);
                    canvas.drawArc(rectF, 180, 90, true, paint);
                    canvas.translate(innerWidth, 0);
                    canvas.rotate(90);
                    canvas.drawArc(rectF, 180, 90, true, paint);
                    canvas.restoreToCount(saved);

                    //draw top and bottom pieces
                    canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.top, bounds.right - roundedCornerRadius + 1f, bounds.top + roundedCornerRadius, paint);
                    // Both strips reach 1 pixel past the arc centers on each side, so they overlap
                    // the wedges.
                    canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.bottom - roundedCornerRadius, bounds.right - roundedCornerRadius + 1f, bounds.bottom, paint);
                }

                // center rect.
                canvas.drawRect(bounds.left, bounds.top + cornerRadius, bounds.right, bounds.bottom - cornerRadius,
                        paint);
            }
        };
    }

    public final RoundRectHelper createBackground(Context context, ColorStateList backgroundColor, float radius, float padding, float elevation) {
        return new RoundRectHelper(context.getResources(), backgroundColor, radius, padding, elevation);
    }

    @Override
    public void setRadius(CardView2 cardView, float radius) {
        getHelper(cardView).setCornerRadius(radius);
        updatePadding(cardView);
    }

    @Override
    public void onPreventCornerOverlapChanged(CardView2 cardView) {

    }

    @Override
    public ColorStateList getBackgroundColor(CardView2 cardView) {
        return getHelper(cardView).getColor();
    }

    @Override
    public float getMinHeight(CardView2 cardView) {
        return getHelper(cardView).getMinHeight();
    }

    @Override
    public float getRadius(CardView2 cardView) {
        return getHelper(cardView).getCornerRadius();
    }

    @Override
    public float getElevation(CardView2 cardView) {
        return getHelper(cardView).getShadowSize();
    }

    @Override
    public void onCompatPaddingChanged(CardView2 cardView) {
        getHelper(cardView).setAddPaddingForCorners(cardView.getUseCompatPadding());
        updatePadding(cardView);
    }

    @Override
    public void initialize(CardView2 cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        // elevation goes into createBackground's padding slot and maxElevation into its elevation
        // slot; the helper is installed before updatePadding, which reads it back through
        // getHelper.
        RoundRectHelper helper = createBackground(context, backgroundColor, radius, elevation, maxElevation);
        helper.setAddPaddingForCorners(cardView.getUseCompatPadding());
        cardView.setCardBackground(helper);
        updatePadding(cardView);
    }

    @Override
    public float getMaxElevation(CardView2 cardView) {
        return getHelper(cardView).getMaxShadowSize();
    }

    @Override
    public void setMaxElevation(CardView2 cardView, float elevation) {
        getHelper(cardView).setMaxShadowSize(elevation);
        updatePadding(cardView);
    }

    @Override
    public void setElevation(CardView2 cardView, float elevation) {
        // Unlike setMaxElevation, this does not call updatePadding, so padding and minimum size
        // stay as they were.
        getHelper(cardView).setShadowSize(elevation);
    }

}
