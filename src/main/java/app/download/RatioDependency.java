/*
 * Places a LayoutWidget along one axis, using the horizontal runs and X for orientation 1 and the
 * vertical runs and Y otherwise. apply ties this run's start node to the parent's start plus a
 * begin offset, or to the parent's end with a negated end offset; with neither set it marks start
 * delegated and update sets it to a percent of the parent's end. The widget's own start and end
 * nodes on that axis become dependents of this start, and applyToWidget copies the resolved value
 * into the widget.
 */
package app.download;

public class RatioDependency extends WidgetRun {
    /**
     * Clears both of the widget's runs and caches its orientation; the cast requires the widget to
     * be a LayoutWidget.
     */
    public RatioDependency(ConstraintWidget constraintWidget) {
        super(constraintWidget);
        constraintWidget.horizontalRun.clear();
        constraintWidget.verticalRun.clear();
        this.orientation = ((LayoutWidget) constraintWidget).getOrientation();
    }

    /**
     * Links both directions, so dependencyNode is listed as a dependent of start and has start
     * among its targets.
     */
    public final void addDependency(DependencyNode dependencyNode) {
        this.start.dependents.add(dependencyNode);
        dependencyNode.targets.add(this.start);
    }

    @Override
    public void applyToWidget() {
        if (((LayoutWidget) this.widget).getOrientation() == 1) {
            this.widget.setX(this.start.value);
        } else {
            this.widget.setY(this.start.value);
        }
    }

    @Override
    public void clear() {
        this.start.reset();
    }

    @Override
    public void apply() {
        DependencyNode dependencyNode;
        LayoutWidget flowWidget = (LayoutWidget) this.widget;
        int begin = flowWidget.getBegin();
        int end = flowWidget.getEnd();
        flowWidget.getPercent();
        if (flowWidget.getOrientation() == 1) {
            // A value of -1 means unset; begin is checked first, so when both are set the end
            // offset is ignored.
            if (begin != -1) {
                this.start.targets.add(this.widget.parent.horizontalRun.start);
                this.widget.parent.horizontalRun.start.dependents.add(this.start);
                this.start.margin = begin;
            } else if (end != -1) {
                this.start.targets.add(this.widget.parent.horizontalRun.end);
                this.widget.parent.horizontalRun.end.dependents.add(this.start);
                this.start.margin = -end;
            } else {
                // neither begin nor end set: the position follows a share of the parent
                dependencyNode = this.start;
                dependencyNode.delegated = true;
                dependencyNode.targets.add(this.widget.parent.horizontalRun.end);
                this.widget.parent.horizontalRun.end.dependents.add(this.start);
            }
            addDependency(this.widget.horizontalRun.start);
            addDependency(this.widget.horizontalRun.end);
        } else {
            if (begin != -1) {
                this.start.targets.add(this.widget.parent.verticalRun.start);
                this.widget.parent.verticalRun.start.dependents.add(this.start);
                this.start.margin = begin;
            } else if (end != -1) {
                this.start.targets.add(this.widget.parent.verticalRun.end);
                this.widget.parent.verticalRun.end.dependents.add(this.start);
                this.start.margin = -end;
            } else {
                // neither begin nor end set: the position follows a share of the parent
                dependencyNode = this.start;
                dependencyNode.delegated = true;
                dependencyNode.targets.add(this.widget.parent.verticalRun.end);
                this.widget.parent.verticalRun.end.dependents.add(this.start);
            }
            addDependency(this.widget.verticalRun.start);
            addDependency(this.widget.verticalRun.end);
        }
    }

    @Override
    public void update(DependencyListener constraintWidgetRun) {
        DependencyNode dependencyNode = this.start;
        // Does nothing until start is ready, and nothing more once it has resolved.
        if (!dependencyNode.ready) {
            return;
        }
        if (dependencyNode.resolved) {
            return;
        }
        // The first target is the node linked in apply; percent times its value plus 0.5,
        // truncated, so percent 0.25 of 401 gives 100.75 and resolves to 100.
        DependencyNode dependencyNode2 = dependencyNode.targets.get(0);
        LayoutWidget flowWidget = (LayoutWidget) this.widget;
        int i = (int) ((flowWidget.getPercent() * ((float) dependencyNode2.value)) + 0.5f);
        this.start.resolve(i);
    }

    @Override
    public boolean supportsWrap() {
        return false;
    }
}
