/*
 * Drives a card view's look by installing a RoundRectDrawable as its background, which holds the
 * color, corner radius and max elevation, while the actual elevation is set on the card's
 * underlying View. initialize must run first, because every other method casts the card background
 * to RoundRectDrawable. Changes to max elevation, compat padding or corner-overlap prevention all
 * go through setMaxElevation, which pushes the settings into the drawable and then recomputes the
 * card's shadow padding.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

public class CardViewDelegate implements CardViewDelegate2 {
    public CardViewDelegate() {
    }

    @Override
    public void initStatic() {
    }

    /**
     * Relies on the background installed by initialize; any other drawable makes this cast throw
     * ClassCastException.
     */
    private RoundRectDrawable getRoundRect(CardView2 cardView) {
        return (RoundRectDrawable) cardView.getCardBackground();
    }

    /**
     * Re-applies the current max elevation so the drawable and the padding pick up the changed
     * flag.
     */
    @Override
    public void onCompatPaddingChanged(CardView2 cardView) {
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    @Override
    public void onPreventCornerOverlapChanged(CardView2 cardView) {
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    @Override
    public void setBackgroundColor(CardView2 cardView, ColorStateList color) {
        getRoundRect(cardView).setColor(color);
    }

    @Override
    public ColorStateList getBackgroundColor(CardView2 cardView) {
        return getRoundRect(cardView).getColor();
    }

    @Override
    public float getRadius(CardView2 cardView) {
        return getRoundRect(cardView).getRadius();
    }

    @Override
    public float getElevation(CardView2 cardView) {
        return cardView.getCardView().getElevation();
    }

    @Override
    public void setMaxElevation(CardView2 cardView, float maxElevation) {
        // The drawable must be updated before updatePadding, which reads the max elevation back
        // from it.
        getRoundRect(cardView).setPadding(maxElevation, cardView.getUseCompatPadding(), cardView.getPreventCornerOverlap());
        updatePadding(cardView);
    }

    @Override
    public float getMaxElevation(CardView2 cardView) {
        return getRoundRect(cardView).getMaxElevation();
    }

    @Override
    public float getMinWidth(CardView2 cardView) {
        // The card must hold both rounded corners side by side, so a radius of 8 gives a minimum
        // of 16.
        return getRadius(cardView) * 2.0F;
    }

    @Override
    public float getMinHeight(CardView2 cardView) {
        return getRadius(cardView) * 2.0F;
    }

    @Override
    public void updatePadding(CardView2 cardView) {
        // Without compat padding no room is reserved around the card for the shadow.
        if (!cardView.getUseCompatPadding()) {
            cardView.setShadowPadding(0, 0, 0, 0);
        } else {
            float elevation = getMaxElevation(cardView);
            float radius = getRadius(cardView);
            // Rounds up so a fractional padding is never cut short; for example 3.2 becomes 4.
            int hPadding = (int) Math.ceil((double) RoundRectHelper.calculateHorizontalPadding(elevation, radius, cardView.getPreventCornerOverlap()));
            int vPadding = (int) Math.ceil((double) RoundRectHelper.calculateVerticalPadding(elevation, radius, cardView.getPreventCornerOverlap()));
            cardView.setShadowPadding(hPadding, vPadding, hPadding, vPadding);
        }

    }

    @Override
    public void setRadius(CardView2 cardView, float radius) {
        getRoundRect(cardView).setRadius(radius);
    }

    @Override
    public void initialize(CardView2 cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        RoundRectDrawable background = new RoundRectDrawable(backgroundColor, radius);
        cardView.setCardBackground(background);
        View view = cardView.getCardView();
        // Clips drawing to the view's outline so that content follows the rounded corners.
        view.setClipToOutline(true);
        view.setElevation(elevation);
        setMaxElevation(cardView, maxElevation);
    }

    @Override
    public void setElevation(CardView2 cardView, float elevation) {
        cardView.getCardView().setElevation(elevation);
    }
}
