package app.download;

import androidx.constraintlayout.solver.SolverVariable;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.Guideline;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One side, center or baseline of a widget. connect adds this anchor to the target's dependents
 * set, and that set is null whenever it is empty.
 */
public class ConstraintAnchor {

    public enum Type2 {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        BASELINE,
        CENTER,
        CENTER_X,
        CENTER_Y
    }

    public final ConstraintWidget owner;
    public final Type2 type;
    public SolverVariable solverVariable;

    public boolean resolved;
    public int resolvedMargin;
    public HashSet<ConstraintAnchor> dependents = null;

    public ConstraintAnchor target;

    /**
     * The display margin
     */
    public int margin = 0;

    /**
     * The display margin when the target is GONE
     */
    public int goneMargin = Integer.MIN_VALUE;

    /**
     * Constructor
     *
     * @param owner owner of the anchor
     * @param type  type of the anchor
     */
    public ConstraintAnchor(ConstraintWidget owner, Type2 type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public String toString() {
        return owner.getDebugName() + ":" + type.toString();
    }

    /**
     * Detaches from the target and nulls the target's dependents set once it empties. This
     * anchor's own dependents set is dropped, but the anchors in it keep their target.
     */
    public void reset() {
        if (target != null) {
            if (target.dependents != null) {
                target.dependents.remove(this);
                if (target.dependents.size() == 0) {
                    target.dependents = null;
                }
            }
        }
        dependents = null;
        target = null;
        margin = 0;
        goneMargin = Integer.MIN_VALUE;
        resolved = false;
        resolvedMargin = 0;
    }

    /**
     * Clears only the resolved result; the target and margins stay.
     */
    public void resetSolverVariable() {
        resolved = false;
        resolvedMargin = 0;
    }

    public void createSolverVariable(BufferPools cache) {
        // An existing variable is reset and reused rather than replaced.
        if (solverVariable == null) {
            solverVariable = new SolverVariable(SolverVariable.Type.UNRESTRICTED, null);
        } else {
            solverVariable.reset();
        }
    }

    public boolean hasDependents() {
        if (dependents == null) {
            return false;
        }
        return dependents.size() > 0;
    }

    public boolean isResolved() {
        return resolved;
    }


    public Type2 getType() {
        return type;
    }

    public boolean hasDependentSideConnections() {
        if (dependents == null) {
            return false;
        }
        for (ConstraintAnchor dep : dependents) {
            if (dep.getSideAnchor().isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if given connection to a new target is allowed.
     *
     * @param toAnchor target to check for connection to
     * @return true is new connection is valid
     */
    public boolean isConnectionAllowed(ConstraintAnchor toAnchor) {
        if (toAnchor == null) {
            return false;
        }

        Type2 target = toAnchor.getType();

        // The same type always connects, except that baseline to baseline needs a baseline on both
        // owners.
        if (target == type) {
            if (type == Type2.BASELINE) {
                return toAnchor.getOwner().hasBaseline() && this.getOwner().hasBaseline();
            }
            return true;
        }

        switch (type) {
            case CENTER:
                return target != Type2.BASELINE && target != Type2.CENTER_X && target != Type2.CENTER_Y;
            case LEFT:
            case RIGHT:
                boolean thisIsHorizontalAnchor = target == Type2.LEFT || target == Type2.RIGHT;
                // A side may attach to the matching center axis only when the target's owner is a
                // LayoutWidget, as with LEFT to CENTER_X.
                if (toAnchor.getOwner() instanceof Guideline) {
                    return thisIsHorizontalAnchor || target == Type2.CENTER_X;
                }
                return thisIsHorizontalAnchor;
            case TOP:
            case BOTTOM:
                boolean thisIsVerticalAnchor = target == Type2.TOP || target == Type2.BOTTOM;
                if (toAnchor.getOwner() instanceof Guideline) {
                    return thisIsVerticalAnchor || target == Type2.CENTER_Y;
                }
                return thisIsVerticalAnchor;
            case BASELINE:
                return (target != Type2.LEFT && target != Type2.RIGHT);
            // Center axes and NONE never start a connection, though a center axis can be a target.
            case CENTER_X:
            case CENTER_Y:
            case NONE:
                return false;
        }
        // Reached only if Type2 gains a constant that is not handled above.
        throw new AssertionError(type.name());
    }

    /**
     * Return true if the anchor is connected to a target
     *
     * @return true if the anchor is connected
     */
    public boolean isConnected() {
        return target != null;
    }

    /**
     * Return the resolved margin, or 0 if it has not been resolved
     *
     * @return the resolved margin
     */
    public int getResolvedMargin() {
        // Stays 0 until resolve() runs; reset and resetSolverVariable return to this state.
        if (!resolved) {
            return 0;
        }
        return resolvedMargin;
    }

    /**
     * Return the margin setup in this anchor
     *
     * @return the margin
     */
    public int getMargin() {
        // 8 is the GONE visibility
        if (owner.getVisibility() == 8) {
            return 0;
        }
        // A GONE owner always gives 0, and that is checked first. goneMargin replaces margin only
        // when it is set (not Integer.MIN_VALUE) and the target's owner is GONE.
        if (goneMargin != Integer.MIN_VALUE && target != null && target.owner.getVisibility() == 8) {
            return goneMargin;
        }
        return margin;
    }

    /**
     * Return the set of dependent ConstraintAnchors (if any)
     *
     * @return the set of dependents, null if none
     */
    public HashSet<ConstraintAnchor> getDependents() {
        return dependents;
    }

    /**
     * Return our solver variable
     */
    public SolverVariable getSolverVariable() {
        return solverVariable;
    }

    /**
     * Get current anchor target
     *
     * @return an anchor we are connected to, null if not connected
     */
    public ConstraintAnchor getTarget() {
        return target;
    }

    /**
     * Return the owner's anchor for this side (left, right, top or bottom);
     * null for center, baseline and none.
     *
     * @return the side anchor of the owner
     */
    public final ConstraintAnchor getSideAnchor() {
        switch (type) {
            case LEFT:
                return owner.mLeft;
            case RIGHT:
                return owner.mRight;
            case TOP:
                return owner.mTop;
            case BOTTOM:
                return owner.mBottom;
            case CENTER:
            case BASELINE:
            case CENTER_X:
            case CENTER_Y:
            case NONE:
                return null;
        }
        throw new AssertionError(type.name());
    }

    /**
     * Return the owner of this anchor
     *
     * @return the owner
     */
    public ConstraintWidget getOwner() {
        return owner;
    }

    /**
     * Connect this anchor to a target anchor
     *
     * @param toAnchor the target anchor to connect to
     * @param margin   the margin we want to apply
     * @return true if we connected, false if we didn't (i.e. if the connection
     * was invalid)
     */
    public boolean connect(ConstraintAnchor toAnchor, int margin, int goneMargin, boolean forceConnect) {
        // A null target means disconnect: reset runs and the call still reports success.
        if (toAnchor == null) {
            reset();
            return true;
        }
        // forceConnect skips the isConnectionAllowed rules.
        if (!forceConnect && !isConnectionAllowed(toAnchor)) {
            return false;
        }
        target = toAnchor;
        if (target.dependents == null) {
            target.dependents = new HashSet<ConstraintAnchor>();
        }
        if (target.dependents != null) {
            target.dependents.add(this);
        }
        this.margin = margin;
        this.goneMargin = goneMargin;
        return true;
    }

    public boolean connect(ConstraintAnchor toAnchor, int margin) {
        // Integer.MIN_VALUE means no gone margin, so getMargin keeps using margin.
        return connect(toAnchor, margin, Integer.MIN_VALUE, false);
    }

    public void collectDependents(int orientation, ArrayList<FilterSink> dependents, FilterSink widget) {
        if (this.dependents != null) {
            for (ConstraintAnchor anchor : this.dependents) {
                FilterWalker.walk(anchor.owner, orientation, dependents, widget);
            }
        }

    }

    public void resolve(int marginValue) {
        resolvedMargin = marginValue;
        resolved = true;
    }

    public void setGoneMargin(int goneMargin) {
        // Ignored while unconnected; connect sets goneMargin itself.
        if (isConnected()) {
            this.goneMargin = goneMargin;
        }
    }
}
