/*
 * Snaps a RecyclerView so the item nearest the middle of the padded area ends up centred after a
 * scroll or fling. findSnapView and calculateDistanceToFinalSnap measure child centres against
 * that middle. findTargetSnapPosition picks the next item in the fling direction. createScroller
 * builds a short smooth scroll that lands centred on that item. Orientation helpers are cached and
 * rebuilt whenever a different layout manager is passed in. attachToRecyclerView must run before
 * createScroller, because the scroller reads the stored list for its context and layout manager.
 */
package app.download;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class CenterSnapHelper extends SnapHelper {

    /**
     * Each cached helper is reused only while it still belongs to the layout manager passed in.
     */
    public OrientationHelper horizontalHelper;
    public OrientationHelper verticalHelper;
    /** The list this helper is attached to (SnapHelper keeps its own reference package-private). */
    public RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        // Kept so createScroller can reach the context and the current layout manager.
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    /**
     * Asks which way the last item lies: a negative x or y vector means items run toward the
     * start, so the layout is reversed. Managers without scroll vectors count as not reversed.
     */
    public final boolean isReverseLayout(RecyclerView.LayoutManager layoutManager) {
        int itemCount = layoutManager.getItemCount();
        if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
            PointF vectorForEnd = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager).computeScrollVectorForPosition(itemCount - 1);
            if (vectorForEnd != null) {
                return vectorForEnd.x < 0.0f || vectorForEnd.y < 0.0f;
            }
            return false;
        }
        return false;
    }

    public final OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper==null || horizontalHelper.getLayoutManager()!=layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    /**
     * Vertical wins when both axes scroll; null when neither does, which findTargetSnapPosition
     * turns into no target.
     */
    public final OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager.canScrollVertically()) {
            return getVerticalHelper(layoutManager);
        }
        if (layoutManager.canScrollHorizontally()) {
            return getHorizontalHelper(layoutManager);
        }
        return null;
    }

    /**
     * Signed offset of the child's centre from the centre of the padded area; positive means the
     * child lies past the centre. With start padding 0, total space 1000 and a child at 450 of
     * width 200, the result is 550 - 500 = 50.
     */
    public final int distanceToCenter(View view, OrientationHelper helper) {
        int childCenter = helper.getDecoratedStart(view) + (helper.getDecoratedMeasurement(view) / 2);
        int totalSpace = helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
        return childCenter - totalSpace;
    }

    /**
     * Linear scan returning the child with the smallest absolute centre distance. On a tie the
     * earlier child wins, since only a strictly smaller distance replaces it. Null when no
     * children are laid out.
     */
    public final View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        int totalSpace = helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            int absDistance = Math.abs(childCenter - totalSpace);
            if (absDistance < closestDistance) {
                closestDistance = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Only the scrolling axis is read; a zero velocity counts as backward.
     */
    public final boolean isForwardFling(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (layoutManager.canScrollHorizontally()) {
            return velocityX > 0;
        }
        return velocityY > 0;
    }

    public final OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper==null || verticalHelper.getLayoutManager()!=layoutManager) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        } else {
            return null;
        }
    }

    @Override
    public RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
            // The scroller ends with snap distances recomputed from the live layout manager, so
            // the target lands centred rather than merely visible.
            return new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public void onTargetFound(View view, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                    int[] snapDistances = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), view);
                    int dx = snapDistances[0];
                    int dy = snapDistances[1];
                    // Duration follows the larger axis distance; a zero time means the view is
                    // already centred, so the action is left unchanged.
                    int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                    if (time > 0) {
                        action.update(dx, dy, time, mDecelerateInterpolator);
                    }
                }

                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // 100 ms per inch: at 320 dpi each pixel takes about 0.31 ms.
                    return 100f / displayMetrics.densityDpi;
                }

                @Override
                public int calculateTimeForScrolling(int dx) {
                    // Caps each scroll segment at 100 ms, keeping long flings brief.
                    return Math.min(100, super.calculateTimeForScrolling(dx));
                }
            };
        }
        return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return -1;
        }
        OrientationHelper orientationHelper = getOrientationHelper(layoutManager);
        if (orientationHelper == null) {
            return -1;
        }
        // Tracks the nearest child at or before the centre (largest non-positive distance) and the
        // nearest at or after it (smallest non-negative distance); a child exactly centred fills
        // both.
        int distToClosestStart = Integer.MIN_VALUE;
        int distToClosestEnd = Integer.MAX_VALUE;
        int childCount = layoutManager.getChildCount();
        View closestStartView = null;
        View closestEndView = null;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            if (child != null) {
                int distanceToCenter = distanceToCenter(child, orientationHelper);
                if (distanceToCenter <= 0 && distanceToCenter > distToClosestStart) {
                    distToClosestStart = distanceToCenter;
                    closestStartView = child;
                }
                if (distanceToCenter >= 0 && distanceToCenter < distToClosestEnd) {
                    distToClosestEnd = distanceToCenter;
                    closestEndView = child;
                }
            }
        }
        boolean isForward = isForwardFling(layoutManager, velocityX, velocityY);
        // Forward flings go to the nearest child at or after the centre, backward flings to the
        // nearest at or before it.
        if (isForward && closestEndView != null) {
            return layoutManager.getPosition(closestEndView);
        }
        if (!isForward && closestStartView != null) {
            return layoutManager.getPosition(closestStartView);
        }
        // If the wanted side has no child, step one position from the child on the other side,
        // with the direction flipped for reverse layouts: in a normal layout a forward fling from
        // position 4 targets 5.
        View closestView = isForward ? closestStartView : closestEndView;
        if (closestView == null) {
            return -1;
        }
        int position = layoutManager.getPosition(closestView) + ((isReverseLayout(layoutManager) == isForward) ? -1 : 1);
        // Stepping past either end of the adapter gives no target.
        if (position < 0 || position >= itemCount) {
            return -1;
        }
        return position;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Only axes the manager scrolls get a distance; the other stays 0.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }
}
