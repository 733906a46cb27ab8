package app.download;

import androidx.constraintlayout.solver.LinearSystem;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

/**
 * Helpers for constraint layout solving. resolveMatchParent handles a child whose width or height
 * is MATCH_PARENT by fixing its edges as equalities in the LinearSystem, one axis at a time. An
 * axis is pinned only when the container does not wrap its content on that axis. The child's
 * position is set directly as well, so it holds the same bounds that the solver is given.
 */
public class WidgetResolver {

    public static boolean[] flags = new boolean[3];

    public static final boolean containsFlag(int flagset, int flag) {
        // True only when every bit of flag is set in flagset: flagset 0b101 with flag 0b100 is
        // true, and with flag 0b110 it is false.
        return (flagset & flag) == flag;
    }

    /**
     * 强制将 mch（match_parent） 的宽高设置为 parent
     * @param child 子控件
     */
    public static void resolveMatchParent(ConstraintWidgetContainer container, LinearSystem system, ConstraintWidget child) {
        // Both axes are reset to -1 first, so an axis that is not pinned below stays marked as
        // unresolved.
        child.mHorizontalResolution = -1;
        child.mVerticalResolution = -1;

        // When the container wraps its content on this axis, its width is not fixed yet, so the
        // child is left unpinned.
        if (container.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
        } else if (child.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT){
            int parentW = container.getWidth();
            int pl = child.mLeft.mMargin;
            // The right edge is measured from the parent's width: with width 400 and margins 16
            // and 24, the left edge is 16 and the right edge is 376.
            int pr = parentW - child.mRight.mMargin;
            system.createObjectVariable(child.mLeft);
            system.createObjectVariable(child.mRight);
            system.addEquality(child.mLeft.getSolverVariable(), pl);
            system.addEquality(child.mRight.getSolverVariable(), pr);
            // 2 marks the horizontal axis as already resolved by this method.
            child.mHorizontalResolution = 2;
            //更新 child 的水平位置
            child.setHorizontalDimension(pl, pr);
        }
        if (container.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
        } else if (child.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT){
            int parentH = container.getHeight();

            int pt = child.mTop.mMargin;
            int pb = parentH - child.mBottom.mMargin;

            system.createObjectVariable(child.mTop);
            system.createObjectVariable(child.mBottom);
            system.addEquality(child.mTop.getSolverVariable(), pt);
            system.addEquality(child.mBottom.getSolverVariable(), pb);

            // The baseline is pinned at the top edge plus the baseline distance when that distance
            // is positive or the visibility value is 8, so it moves together with the fixed top.
            if (child.getBaselineDistance() > 0 || child.getVisibility() == 8) {
                system.createObjectVariable(child.mBaseline);
                system.addEquality(child.mBaseline.getSolverVariable(),  pt + child.getBaselineDistance());
            }
            child.mVerticalResolution = 2;
            //更新 child 的垂直位置
            child.setVerticalDimension(pt, pb);
        }
    }
}
