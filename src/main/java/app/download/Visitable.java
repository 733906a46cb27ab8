/*
 * Declares a reset hook plus separate callbacks for a ConstraintWidgetContainer and for a single
 * ConstraintWidget.
 */
package app.download;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

public interface Visitable {
    public void reset();

    void visitContainer(ConstraintWidgetContainer container);

    void visitWidget(ConstraintWidget widget);
}
