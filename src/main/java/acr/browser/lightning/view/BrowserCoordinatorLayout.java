/*
 * On API 29 and newer, marks up to two rectangles after every layout as excluded from system edge
 * gestures, so touches there reach the app. The left rectangle spans the left half of the width
 * and the right one the right half. Each covers a percentage of the height taken from user
 * settings, anchored at the top or the bottom, and a percentage of 0 or less disables that side.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.download.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class BrowserCoordinatorLayout extends CoordinatorLayout {
    public BrowserCoordinatorLayout(Context context) {
        super(context);
    }

    public BrowserCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void setSystemGestureExclusionRectsV29(int left, int top, int right, int bottom) {
        Rect leftExclusionRect = null;
        Rect rightExclusionRect = null;

        // For example, with a percent of 30 and bottom 2000, a top-anchored rectangle spans 0 to
        // 600 and a bottom-anchored one spans 1400 to 2000; with right 1080 its width ends at 540.
        // Integer division truncates.
        if (DownloadUtils.getSettings(getContext()).getLeftExclusionPercent() > 0) {
            if (DownloadUtils.getSettings(getContext()).isLeftExclusionTop()) {
                leftExclusionRect = new Rect(
                        left,
                        top,
                        right / 2,
                        DownloadUtils.getSettings(getContext()).getLeftExclusionPercent() * bottom / 100
                );
            } else {
                leftExclusionRect = new Rect(
                        left,
                        (100 - DownloadUtils.getSettings(getContext()).getLeftExclusionPercent()) * bottom / 100,
                        right / 2,
                        bottom
                );
            }
        }

        // The multiplication order differs from the left side, but bottom * percent / 100 gives
        // the same truncated value.
        if (DownloadUtils.getSettings(getContext()).getRightExclusionPercent() > 0) {
            if (DownloadUtils.getSettings(getContext()).isRightExclusionTop()) {
                rightExclusionRect = new Rect(
                        right / 2,
                        top,
                        right,
                        bottom * DownloadUtils.getSettings(getContext()).getRightExclusionPercent() / 100
                );
            } else {
                rightExclusionRect = new Rect(
                        right / 2,
                        (100 - DownloadUtils.getSettings(getContext()).getRightExclusionPercent()) * bottom / 100,
                        right, bottom
                );
            }
        }

        // When both sides are disabled, an empty list is passed, which replaces any earlier
        // exclusions.
        List<Rect> exclusionRectList = new ArrayList<>(2);
        if (leftExclusionRect != null) exclusionRectList.add(leftExclusionRect);
        if (rightExclusionRect != null) exclusionRectList.add(rightExclusionRect);
        setSystemGestureExclusionRects(exclusionRectList);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // setSystemGestureExclusionRects exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= 29) {
            setSystemGestureExclusionRectsV29(l, t, r, b);
        }
    }
}
