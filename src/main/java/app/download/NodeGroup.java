/*
 * A ConstraintWidget that holds other widgets as children. It takes over each widget's parent link
 * when the widget is added and passes solver variable resets down to every child.
 */
package app.download;

import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

public class NodeGroup extends ConstraintWidget {

    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    public void add(ConstraintWidget widget) {
        children.add(widget);
        // A widget that already has a parent is first removed from that parent's list, and that
        // parent is cast to NodeGroup to do it.
        if (widget.getParent() != null) {
            ((NodeGroup) widget.getParent()).remove(widget);
        }
        widget.setParent(this);
    }

    @Override
    public void reset() {
        children.clear();
        super.reset();
    }

    @Override
    public void resetSolverVariables(Cache pool) {
        super.resetSolverVariables(pool);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.resetSolverVariables(pool);
        }
    }

    public ArrayList<ConstraintWidget> getChildren() {
        // Returns the live list, so changes made through it change this group.
        return children;
    }

    public void clearChildren() {
        children.clear();
    }

    public void unlinkAll() {
        if (children == null) {
            return;
        }
        int count = children.size();
        // Recurses only into children that are themselves NodeGroups.
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            if (widget instanceof NodeGroup)
                ((NodeGroup) widget).unlinkAll();
        }
    }

    public void remove(ConstraintWidget widget) {
        children.remove(widget);
        // A removed widget is also reset through ConstraintWidget.reset.
        widget.reset();
    }
}
