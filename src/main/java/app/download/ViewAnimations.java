/*
 * Stateless static helpers for views. They run alpha fade animations that set visibility and then
 * run an optional callback, compare visibility values and turn them into readable strings, and map
 * a Gravity bitmask to RelativeLayout rule constants.
 */
package app.download;

import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * The helper class to apply animations to views
 */
public class ViewAnimations {

	public static void fadeOut(View v, long duration, Runnable endAction){
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The view ends INVISIBLE rather than GONE, so it keeps its space in the layout.
				v.setVisibility(View.INVISIBLE);
				if (endAction != null){
					endAction.run();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		v.startAnimation(anim);
	}
	public static void fadeIn(View v, long duration, Runnable endAction){
		// Hiding the view first keeps it from showing at full opacity before the animation starts.
		v.setVisibility(View.INVISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (endAction != null){
					endAction.run();
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		v.startAnimation(anim);
	}

	public static boolean isVisible(int visibility) {
		return visibility == View.VISIBLE;
	}

	public static boolean differsInVisibility(int visibility1, int visibility2) {
		// GONE and INVISIBLE both count as not visible, so comparing INVISIBLE with GONE gives
		// false.
		return isVisible(visibility1) != isVisible(visibility2);
	}

	public static String visibilityToString(int visibility) {
		if (visibility == View.VISIBLE) {
			return "VISIBLE";
		} else if (visibility == View.INVISIBLE) {
			return "INVISIBLE";
		} else if (visibility == View.GONE) {
			return "GONE";
		}

		// Values other than the three constants come back as their decimal number.
		return String.valueOf(visibility);
	}

	/**
	 * Converts a Gravity value into RelativeLayout rules.
	 */
	public static int[] toRules(final int gravity, final int protoVerticalRule, final int protoHorizontalRule) {
		if (gravity == 0) {
			return new int[]{protoVerticalRule, protoHorizontalRule};
		}
		final int verticalRule, horizontalRule;
		// FILL sets every fill bit of both axes, so this single rule centers on both axes.
		if ((gravity & Gravity.FILL) == Gravity.FILL) {
			return new int[]{RelativeLayout.CENTER_IN_PARENT};
		}
		// Order matters because the masks overlap. FILL_VERTICAL (0x70) contains TOP (0x30) and
		// BOTTOM (0x50), and CENTER_VERTICAL (0x10) lies inside both, so the wider masks are
		// tested first.
		if ((gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL) {
			// vertical fill is approximated by centering
			verticalRule = RelativeLayout.CENTER_VERTICAL;
		} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
			verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
		} else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
		} else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
			verticalRule = RelativeLayout.CENTER_VERTICAL;
		} else {
			/* default */
			verticalRule = protoVerticalRule;
		}

		if ((gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL) {
			// horizontal fill is approximated by centering
			horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
		} else if (RtlSupport.isRtl() && (gravity & Gravity.START) == Gravity.START) {
			horizontalRule = RelativeLayout.ALIGN_PARENT_START;
		} else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
			horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
		} else if (RtlSupport.isRtl() && (gravity & Gravity.END) == Gravity.END) {
			horizontalRule = RelativeLayout.ALIGN_PARENT_END;
		} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
		} else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
			horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
		} else {
			/* default */
			horizontalRule = protoHorizontalRule;
		}
		// Horizontal rule first, then vertical.
		return new int[]{horizontalRule, verticalRule};
	}
}
