/*
 * Static pass-through that sets an ObjectAnimator's auto-cancel flag.
 */
package app.download;

import android.animation.ObjectAnimator;

public class AnimationHelper {
    public static void setAutoCancel(ObjectAnimator objectAnimator, boolean b) {
        objectAnimator.setAutoCancel(b);
    }
}
