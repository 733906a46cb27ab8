/*
 * Collects child widgets into an array that grows as needed, skipping null and itself, and can
 * rebuild that list from another instance by mapping each source child through a widget map. The
 * walk method hands every child to a sink first, then passes each child in turn to
 * FilterWalker.walk with the same list, index and sink, so the sink holds all direct children
 * before any child is walked. The indexOf method scans children in order and returns the first
 * group index set on one of them.
 */
package app.download;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CompositeFilter extends ConstraintWidget implements Visitable {
    /**
     * Only the first childCount slots hold members; capacity starts at 4 and doubles when full.
     */
    public ConstraintWidget[] children;
    public int childCount;

    public CompositeFilter(){
        this.children = new ConstraintWidget[4];
        this.childCount = 0;
    }

    @Override // androidx.constraintlayout.solver.widgets.ConstraintWidget
    public void copy(ConstraintWidget source, HashMap<ConstraintWidget, ConstraintWidget> map) {
        super.copy(source, map);
        CompositeFilter compositeFilter = (CompositeFilter) source;
        // The count is reset before re-adding, so the copy takes the source's children in place of
        // its own; a source child missing from the map yields null and is dropped.
        this.childCount = 0;
        for (int i = 0; i < compositeFilter.childCount; i++) {
            visitWidget(map.get(compositeFilter.children[i]));
        }
    }

    @Override
    public void reset() {
        this.childCount = 0;
        // Clearing the slots drops the references to old children, while the array keeps its
        // current capacity.
        Arrays.fill(this.children, null);
    }

    @Override
    public void visitWidget(ConstraintWidget constraintWidget) {
        if (constraintWidget == this || constraintWidget == null) {
            return;
        }
        // Example: with 4 slots and childCount 4, i is 5, so the array is copied into 8 slots
        // before index 4 is written.
        int i = this.childCount + 1;
        ConstraintWidget[] constraintWidgetArr = this.children;
        // grow the backing array by doubling when full
        if (i > constraintWidgetArr.length) {
            this.children = Arrays.copyOf(constraintWidgetArr, constraintWidgetArr.length * 2);
        }
        ConstraintWidget[] constraintWidgetArr2 = this.children;
        int i2 = this.childCount;
        constraintWidgetArr2[i2] = constraintWidget;
        this.childCount = i2 + 1;
    }

    @Override // app.download.Visitable
    public void visitContainer(ConstraintWidgetContainer container) {
    }

    /**
     * The sink gets every child before any child is walked; arrayList and i are passed through
     * unchanged to each walk.
     */
    public void walk(ArrayList<FilterSink> arrayList, int i, FilterSink sink) {
        for (int i2 = 0; i2 < this.childCount; i2++) {
            sink.add(this.children[i2]);
        }
        for (int i3 = 0; i3 < this.childCount; i3++) {
            FilterWalker.walk(this.children[i3], i, arrayList, sink);
        }
    }

    /**
     * Returns the first child's horizontal group for 0 or vertical group for 1, skipping children whose
     * value is -1; any other argument, or no match, yields -1.
     */
    public int indexOf(int i){
        for (int i2 = 0; i2 < this.childCount; i2++) {
            ConstraintWidget filterWidget2 = this.children[i2];
            if (i == 0) {
                int i3 = filterWidget2.horizontalGroup;
                if (i3 != -1) {
                    return i3;
                }
            }
            if (i == 1) {
                int i4 = filterWidget2.verticalGroup;
                if (i4 != -1) {
                    return i4;
                }
            }
        }
        return -1;
    }
}
