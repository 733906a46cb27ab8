package app.download;

public class WidgetResolver {

    public static boolean[] flags = new boolean[3];

    public static final boolean containsFlag(int flagset, int flag) {
        return (flagset & flag) == flag;
    }

    /**
     * 强制将 mch（match_parent） 的宽高设置为 parent
     * @param child 子控件
     */
    public static void resolveMatchParent(ConstraintWidgetContainer container, LinearSystem system, ConstraintWidget child) {
        // Both axes start unresolved (-1), so an axis that is skipped below stays unresolved.
        child.horizontalResolution = -1;
        child.verticalResolution = -1;

        // If the container wraps its content on this axis, the child is left untouched, because
        // the parent size is not fixed yet.
        if (container.dimensionBehaviours[0] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
        } else if (child.dimensionBehaviours[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT){
            int parentW = container.getWidth();
            int pl = child.left.margin;
            // The right edge is measured from the parent width. A width of 1080 with margins of 16
            // gives left = 16 and right = 1064.
            int pr = parentW - child.right.margin;
            child.left.solverVariable = system.createObjectVariable(child.left);
            child.right.solverVariable = system.createObjectVariable(child.right);
            system.addEquality(child.left.solverVariable, pl);
            system.addEquality(child.right.solverVariable, pr);
            child.horizontalResolution = 2;
            //更新 child 的水平位置
            child.setHorizontalDimension(pl, pr);
        }
        if (container.dimensionBehaviours[1] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
        } else if (child.dimensionBehaviours[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT){
            int parentH = container.getHeight();

            int pt = child.top.margin;
            int pb = parentH - child.bottom.margin;

            child.top.solverVariable = system.createObjectVariable(child.top);
            child.bottom.solverVariable = system.createObjectVariable(child.bottom);
            system.addEquality(child.top.solverVariable, pt);
            system.addEquality(child.bottom.solverVariable, pb);

            // The baseline is pinned only when the child has a baseline or its visibility is 8. It
            // sits baselineDistance below the top edge.
            if (child.baselineDistance > 0 || child.getVisibility() == 8) {
                child.baseline.solverVariable = system.createObjectVariable(child.baseline);
                system.addEquality(child.baseline.solverVariable,  pt + child.baselineDistance);
            }
            child.verticalResolution = 2;
            //更新 child 的垂直位置
            child.setVerticalDimension(pt, pb);
        }
    }
}
