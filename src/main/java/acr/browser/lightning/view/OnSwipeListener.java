/*
 * Receives swipe gestures on a view in four directions, each returning a boolean.
 */
package acr.browser.lightning.view;

import android.view.View;

public interface OnSwipeListener {
    boolean onSwipeTop(View v);

    boolean onSwipeBottom(View v);

    boolean onSwipeLeft(View v);

    boolean onSwipeRight(View v);
}
