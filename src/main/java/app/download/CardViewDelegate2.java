/*
 * Declares the operations a card view hands to an implementation: elevation, corner radius,
 * background colour, minimum size and padding. Each takes the CardView2 it acts on, so one
 * implementation can serve many views.
 */
package app.download;

import android.content.Context;
import android.content.res.ColorStateList;

public interface CardViewDelegate2 {
    void setMaxElevation(CardView2 cardView, float elevation);

    float getMaxElevation(CardView2 cardView);

    float getMinWidth(CardView2 cardView);

    float getMinHeight(CardView2 cardView);

    void setBackgroundColor(CardView2 cardView, ColorStateList color);

    ColorStateList getBackgroundColor(CardView2 cardView);

    void initStatic();

    /**
     * Receives the starting colour, radius, elevation and maximum elevation in one call.
     * initStatic takes no view, so its work is not tied to a single card.
     */
    void initialize(CardView2 cardView, Context context, ColorStateList backgroundColor,
                    float radius, float elevation, float maxElevation);

    void setElevation(CardView2 cardView, float elevation);

    float getElevation(CardView2 cardView);

    void setRadius(CardView2 cardView, float radius);

    float getRadius(CardView2 cardView);

    void onCompatPaddingChanged(CardView2 cardView);

    void onPreventCornerOverlapChanged(CardView2 cardView);

    void updatePadding(CardView2 cardView);
}
