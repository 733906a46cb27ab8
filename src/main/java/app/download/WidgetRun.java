/*
 * Base for one axis of a widget's layout: the run owns start and end dependency nodes and a
 * dimension, and resolves them from the nodes its anchors target. resolveAnchors waits for both
 * targets, sizes a match-constraint run through resolveDimension, then places start and end using
 * the widget's bias. addTarget links nodes to their targets in both directions.
 */
package app.download;

public abstract class WidgetRun
        implements DependencyListener {
    public ConstraintWidget.DimensionBehaviour dimensionBehaviour;
    public ConstraintWidget widget;
    public ChainRun chainRun;

    /**
     * Selects how resolveDimension sizes the run: 0 clamps the available space, 1 takes the
     * smaller of the clamped wrap size and that space, 2 scales the parent's size, and 3 applies
     * the widget's dimension ratio to the other axis.
     */
    public int resolutionType;
    public OrientedDimension dimension = new OrientedDimension(this);

    public int groupIndex = 0;
    public boolean resolved = false;

    public DependencyNode start = new DependencyNode(this);
    public DependencyNode end = new DependencyNode(this);

    public enum Placement {
        NONE, START, END, CENTER
    }

    public Placement placement = Placement.NONE;

    public WidgetRun(ConstraintWidget widget) {
        this.widget = widget;
    }

    public abstract void apply();

    public abstract void clearDependencies();

    public abstract void reset();

    public abstract boolean canResolve();

    public void onChanged(DependencyListener dependency) {
    }

    public void onResolved(DependencyListener dependency) {
    }

    /**
     * Does nothing until both target nodes are resolved; start is pushed in by its margin, end
     * pulled back by its margin, and diff is the space between them.
     */
    public void resolveAnchors(DependencyListener d, ConstraintAnchor start, ConstraintAnchor end, int orientation) {
        DependencyNode startNode = getTargetNode(start);
        DependencyNode endNode = getTargetNode(end);

        if (!startNode.resolved || !endNode.resolved)
            return;


        int startPos = startNode.value + start.getMargin();
        int endPos = endNode.value - end.getMargin();

        int diff = endPos - startPos;


        // A match-constraint run without a size takes it from diff; any other unresolved run stops
        // here.
        if (!dimension.resolved && dimensionBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {

            this.resolveDimension(orientation, diff);
        }
        if (!dimension.resolved)
            return;


        if (dimension.value == diff) {
            // the dimension fills the available space exactly: pin both ends
            this.start.resolve(startPos);
            this.end.resolve(endPos);
            return;
        }

        float bias = orientation == 0 ? this.widget.getHorizontalBias() : this.widget.getVerticalBias();

        // When both anchors target one node, margins are dropped and bias forced to one half,
        // centring the widget on it.
        if (startNode == endNode) {
            startPos = startNode.value;
            endPos = endNode.value;
            bias = 0.5f;
        }
        // Example: startPos 10, endPos 110, dimension 40, bias 0.3 give 0.5+10+60*0.3 = 28.5,
        // truncated to 28; end becomes 68.
        int val = ((int) (0.5f + startPos + (endPos - startPos - dimension.value) * bias));
        this.start.resolve(val);
        this.end.resolve((this.start.value + this.dimension.value));


    }

    public boolean isResolved() {
        return this.resolved;
    }

    /**
     * wrap_value is the available space and is reused for the computed size; a case that cannot
     * compute yet, or an unlisted resolutionType, leaves the dimension unresolved.
     */
    public final void resolveDimension(int orientation, int wrap_value) {
        float ratio;
        switch (this.resolutionType) {
            case 0:
                dimension.resolve(clampDimension(wrap_value, orientation));
                break;
            case 3:
                if (this.widget.horizontalRun.dimensionBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && this.widget.horizontalRun.resolutionType == 3) {
                    WidgetRun verticalRun = this.widget.verticalRun;


                    // If both axes use ratio sizing, neither can be derived from the other, so
                    // nothing resolves.
                    if (verticalRun.dimensionBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && verticalRun.resolutionType == 3) return;

                }

                // the ratio is applied to the size of the opposite orientation
                WidgetRun currentRun = orientation == 0 ? this.widget.verticalRun : this.widget.horizontalRun;

                if (currentRun.dimension.resolved) {
                    ratio = this.widget.getDimensionRatio();

                    // Vertical size divides the other axis by the ratio, horizontal multiplies:
                    // ratio 2 and width 100 give height (int)(50+0.5) = 50.
                    wrap_value = orientation == 1 ? (int) ((float) currentRun.dimension.value / ratio + 0.5f) : (int) (ratio * ((float) currentRun.dimension.value) + 0.5f);
                    this.dimension.resolve(wrap_value);
                }
                break;
            case 2:
                ConstraintWidget widget = this.widget.getParent();
                if (widget != null) {
                    currentRun = orientation == 0 ? widget.horizontalRun : widget.verticalRun;
                    if (currentRun.dimension.resolved) {

                        ratio = orientation == 0 ? this.widget.horizontalRatio : this.widget.verticalRatio;

                        // Example: parent width 300 and horizontalRatio 0.25 give 75, then clamped
                        // to the widget's limits.
                        wrap_value = (int) (0.5f + currentRun.dimension.value * ratio);

                        this.dimension.resolve(clampDimension(wrap_value, orientation));
                    }
                }
                break;

            // wrapValue 80 with 60 of space resolves to 60.
            case 1:
                this.dimension.resolve(
                        Math.min(clampDimension(this.dimension.wrapValue, orientation), wrap_value));
                break;

        }
    }

    /**
     * Orientation picks the owner's run; LEFT and TOP map to its start, RIGHT and BOTTOM to its
     * end, and a missing target or any other type gives null.
     */
    public final DependencyNode getTargetNode(ConstraintAnchor a, int orientation) {

        ConstraintAnchor run = a.target;
        if (run == null)
            return null;

        ConstraintWidget widget = run.owner;

        WidgetRun node = orientation == 0 ? widget.horizontalRun : widget.verticalRun;

        switch (run.type) {
            case LEFT:
            case TOP:
                return node.start;
            case RIGHT:
            case BOTTOM:
                return node.end;
        }


        return null;
    }

    /**
     * An unresolved dimension reads as 0.
     */
    public long getDimensionValue() {

        if (this.dimension.resolved) {
            return this.dimension.value;
        }

        return 0L;
    }

    /**
     * Raises to the minimum and lowers to the maximum, where a maximum of 0 or less means no
     * limit: min 50, max 200 map 30 to 50 and 300 to 200.
     */
    public final int clampDimension(int wrap_value, int orientation) {
        int value;
        if (orientation == 0) {
            int mat = this.widget.maxWidth;

            value = Math.max(this.widget.minWidth, wrap_value);
            if (mat > 0) {
                value = Math.min(mat, value);
            }
            if (value == wrap_value) {
                return wrap_value;
            }
        } else {
            int mat = this.widget.maxHeight;

            value = Math.max(this.widget.minHeight, wrap_value);
            if (mat > 0) {
                value = Math.min(mat, value);
            }
            if (value == wrap_value) {
                return wrap_value;
            }
        }

        wrap_value = value;
        return wrap_value;
    }

    /**
     * Here the axis comes from the target's type, and a BASELINE target maps to the vertical run's
     * baseline node.
     */
    public final DependencyNode getTargetNode(ConstraintAnchor a) {
        ConstraintAnchor target = a.target;
        if (target == null) return null;
        ConstraintWidget current = target.owner;
        switch (target.type) {
            case LEFT:
                return current.horizontalRun.start;
            case RIGHT:
                return current.horizontalRun.end;
            case TOP:
                return current.verticalRun.start;
            case BASELINE:
                return current.verticalRun.baseline;
            case BOTTOM:
                return current.verticalRun.end;
            default:
                break;
        }
        return null;
    }

    /**
     * node records target and a fixed margin, and target lists node as a dependent, so the link
     * exists from both sides.
     */
    public final void addTarget(DependencyNode node, DependencyNode target, int margin) {
        node.targets.add(target);
        node.margin = margin;
        target.dependents.add(node);
    }

    /**
     * Variant for a node that also depends on a size: it stores an offset and is registered as a
     * dependent of both target and dimensionDependency.
     */
    public final void addTarget(DependencyNode node, DependencyNode target, int offset, OrientedDimension dimensionDependency) {
        node.targets.add(target);
        node.targets.add(this.dimension);

        node.offset = offset;
        node.dimension = dimensionDependency;
        target.dependents.add(node);
        dimensionDependency.dependents.add(node);

    }

    @Override
    public void update(DependencyListener node) {
    }
}
