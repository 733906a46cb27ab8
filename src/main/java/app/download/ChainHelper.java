/*
 * Walks a chain of constraint widgets along one axis, starting at first and following each
 * widget's end anchor to the next widget, and sums sizes, margins, counts and weights into its
 * public fields. During the walk it rebuilds two links held on each widget: mNextChainWidget joins
 * every walked widget in order, and mListNextMatchConstraintsWidget joins only the
 * match-constraint widgets. Counters are added to and never reset, so computeChain is meant to run
 * once per instance, which ensureComputed guards.
 */
package app.download;

import androidx.constraintlayout.solver.widgets.ConstraintAnchor;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

public class ChainHelper {
    /**
     * True only when the match widgets include both a negative and a non-negative weight.
     */
    public boolean balanced;
    public ConstraintWidget first;
    public ConstraintWidget firstMatch;
    public ConstraintWidget firstVisible;
    public boolean hasBias;
    public boolean hasNegativeWeight;
    public boolean hasPositiveWeight;
    /**
     * The last widget walked when the orientation is horizontal and reversed is set, otherwise
     * first.
     */
    public ConstraintWidget head;
    /**
     * Starts true on each walk and is cleared by any visible match-constraint widget with a
     * non-zero default mode, a min or max bound, or a dimension ratio.
     */
    public boolean isSimple;
    public ConstraintWidget last;
    public ConstraintWidget lastMatch;
    public ConstraintWidget lastVisible;
    /**
     * Created lazily, so it stays null when no widget passes isMatchWidth.
     */
    public ArrayList<ConstraintWidget> matchWidgets;
    public int orientation;
    public boolean reversed = false;

    /**
     * Only weights above zero are added; zero and negative weights leave it unchanged.
     */
    public float totalWeight = 0.0f;
    /**
     * Lengths of visible non-match widgets plus all visible margins, minus the outer start margin
     * of firstVisible and the outer end margin of lastVisible.
     */
    public int totalSize;
    public int matchCount;
    public int visibleCount;
    /**
     * Every visible margin, with the outer two kept.
     */
    public int totalMeasured;
    public int widgetCount;
    public boolean computed;

    public ChainHelper(ConstraintWidget first,int orientation, boolean reversed) {
        this.first = first;
        this.orientation = orientation;
        this.reversed = reversed;
    }


    /**
     * Accepts resolved default 0 or 3 but not 2, so a widget counted in matchCount can still be
     * left out of matchWidgets.
     */
    public static boolean isMatchWidth(ConstraintWidget widget, int orientation) {
        // 8 = gone
        return widget.getVisibility() != 8 && widget.mListDimensionBehaviors[orientation] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                && (widget.mResolvedMatchConstraintDefault[orientation] == 0 || widget.mResolvedMatchConstraintDefault[orientation] == 3);
    }

    public final void computeChain() {
        // Each widget's anchors for this axis sit at offset (start) and offset + 1 (end): 0 and 1
        // for orientation 0, 2 and 3 for orientation 1.
        int offset = this.orientation * 2;
        ConstraintWidget widget = this.first;
        ConstraintWidget last = widget;
        this.isSimple = true;
        boolean done = false;
        while (!done) {
            // widgetCount counts every widget walked, gone ones too; visibleCount counts only
            // those not gone.
            this.widgetCount++;
            // Both links are cleared before being set again, so links left from an earlier walk do
            // not survive on widgets that no longer follow.
            widget.mNextChainWidget[this.orientation] = null;
            widget.mListNextMatchConstraintsWidget[this.orientation] = null;
            if (widget.getVisibility() != 8) {
                this.visibleCount++;
                if (widget.getDimensionBehaviour(this.orientation) != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    // A match-constraint widget adds only its margins, never its length.
                    this.totalSize += widget.getLength(this.orientation);
                }
                this.totalSize += widget.mListAnchors[offset].getMargin();
                this.totalSize += widget.mListAnchors[offset + 1].getMargin();
                this.totalMeasured += widget.mListAnchors[offset].getMargin();
                this.totalMeasured += widget.mListAnchors[offset + 1].getMargin();
                if (this.firstVisible == null) {
                    this.firstVisible = widget;
                }
                this.lastVisible = widget;
                if (widget.mListDimensionBehaviors[this.orientation] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    if (widget.mResolvedMatchConstraintDefault[this.orientation] == 0 || widget.mResolvedMatchConstraintDefault[this.orientation] == 3 || widget.mResolvedMatchConstraintDefault[this.orientation] == 2) {
                        this.matchCount++;
                        if (widget.mWeight[this.orientation] > 0.0f) {
                            this.totalWeight += widget.mWeight[this.orientation];
                        }
                        if (isMatchWidth(widget, this.orientation)) {
                            // A weight of exactly zero counts as positive here.
                            if (widget.mWeight[this.orientation] < 0.0f) {
                                this.hasNegativeWeight = true;
                            } else {
                                this.hasPositiveWeight = true;
                            }
                            if (this.matchWidgets == null) {
                                this.matchWidgets = new ArrayList<>();
                            }
                            this.matchWidgets.add(widget);
                        }
                        if (this.firstMatch == null) {
                            this.firstMatch = widget;
                        }
                        // Threads the match-constraint widgets into their own list through
                        // mListNextMatchConstraintsWidget, in chain order.
                        if (this.lastMatch != null) {
                            this.lastMatch.mListNextMatchConstraintsWidget[this.orientation] = widget;
                        }
                        this.lastMatch = widget;
                    }
                    if (this.orientation == 0) {
                        if (widget.mMatchConstraintDefaultWidth != 0) {
                            this.isSimple = false;
                        } else if (widget.mMatchConstraintMinWidth != 0 || widget.mMatchConstraintMaxWidth != 0) {
                            this.isSimple = false;
                        }
                    } else if (widget.mMatchConstraintDefaultHeight != 0) {
                        this.isSimple = false;
                    } else if (widget.mMatchConstraintMinHeight != 0 || widget.mMatchConstraintMaxHeight != 0) {
                        this.isSimple = false;
                    }
                    if (widget.mDimensionRatio != 0.0f) {
                        // A dimension ratio sets hasBias as well as clearing isSimple.
                        this.isSimple = false;
                        this.hasBias = true;
                    }
                }
            }
            // On the first pass last and widget are the same object, so no widget is linked to
            // itself.
            if (last != widget) {
                last.mNextChainWidget[this.orientation] = widget;
            }
            ConstraintAnchor anchor = widget.mListAnchors[offset + 1].mTarget;
            if (anchor != null) {
                ConstraintWidget next = anchor.mOwner;
                // only follow the link if the next widget points back to this one
                if (next.mListAnchors[offset].mTarget == null || next.mListAnchors[offset].mTarget.mOwner != widget) {
                    next = null;
                }
                if (next == null) {
                    // Setting next to the current widget makes the step below leave last and
                    // widget equal, matching the null-target branch.
                    next = widget;
                    done = true;
                }
                last = widget;
                widget = next;
            } else {
                last = widget;
                widget = null;
                done = true;
            }
        }
        if (this.firstVisible != null) {
            // Example: two visible fixed widgets of length 100 with margins 8 on each side give
            // 100+8+8+100+8+8 = 232, and after removing the outer 8 and 8 totalSize is 216 while
            // totalMeasured stays 32.
            this.totalSize -= this.firstVisible.mListAnchors[offset].getMargin();
        }
        if (this.lastVisible != null) {
            this.totalSize -= this.lastVisible.mListAnchors[offset + 1].getMargin();
        }
        // The final widget walked, which may be gone rather than visible.
        this.last = last;
        if (this.orientation == 0 && this.reversed) {
            this.head = last;
        } else {
            this.head = this.first;
        }
        this.balanced = this.hasNegativeWeight && this.hasPositiveWeight;
    }
    /**
     * Because computeChain adds into the counters, a second run would double them; the flag keeps
     * it to one run.
     */
    public void ensureComputed() {
        if (!this.computed) {
            computeChain();
        }
        this.computed = true;
    }
}
