package app.download;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

/**
 * A Helper which provides a simple way to change ripple color on Drawables.
 */
public class RippleColorHelper {

    /**
     * Changes the color of Drawable only if it is a RippleDrawable instance.
     *
     * @param drawable the drawable to update
     * @param color    the new ripple color
     */
    public static void setColor(Drawable drawable, int color) {
        // Any other drawable type is left untouched. valueOf builds a list holding one color for
        // every state.
        if (drawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) drawable;
            rippleDrawable.setColor(ColorStateList.valueOf(color));
        }
    }
}
