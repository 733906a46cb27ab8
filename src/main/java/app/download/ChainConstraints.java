/*
 * Builds solver constraints for chains of widgets along one axis and adds them to a LinearSystem.
 * apply picks the horizontal or vertical chain list of the container, refreshes each ChainHelper
 * with define(), and passes the chains that pass its filter to applyChain. applyChain first walks
 * the mutually linked widgets from the chain's first widget, linking each start anchor to its
 * target and, in wrap-content mode, tying the widgets to the container. It then constrains the
 * chain's end and adds one weighted row per pair of weighted widgets. Last, it adds centering
 * constraints chosen by the head widget's chain style.
 */
package app.download;

import java.util.ArrayList;

public class ChainConstraints {
    /**
     * The widgets argument is a filter: null means every chain is applied, otherwise only chains
     * whose first widget is in the list. define() runs on every helper before the check, including
     * helpers whose chain is then skipped.
     */
    public static void apply(ConstraintWidgetContainer container, LinearSystem system, ArrayList<ConstraintWidget> widgets, int orientation) {
        int numBones = 0;
        ChainHelper[] chainHelper;
        int offset;

        // Anchors are read as anchors[offset] for the start side and anchors[offset + 1] for the
        // end side. Orientation 0 therefore uses anchors 0 and 1, and any other orientation uses
        // anchors 2 and 3 together with the vertical chain list.
        if (orientation == 0) {
            offset = 0;
            numBones = container.horizontalChainCount;
            chainHelper = container.horizontalChains;
        } else {
            offset = 2;
            numBones = container.verticalChainCount;
            chainHelper = container.verticalChains;
        }
        // Only the first numBones entries of the chain array are read, so the array may be longer
        // than the count.
        for (int i = 0; i < numBones; i++) {
            ChainHelper wrapper = chainHelper[i];
            wrapper.define();
            if (widgets == null ||  widgets.contains(wrapper.first)) {
                applyChain(container, system, orientation, offset, wrapper);
            }
        }
    }

    public static void applyChain(ConstraintWidgetContainer container, LinearSystem system, int orientation,
                                  int offset, ChainHelper chain) {
        ConstraintWidget first = chain.first;
        ConstraintWidget last = chain.last;
        ConstraintWidget firstVisibleWidget = chain.firstVisible;
        ConstraintWidget lastVisibleWidget = chain.lastVisible;
        ConstraintWidget head = chain.head;
        float totalWeight = chain.weight;
        // Wrap-content mode is decided by the container's own behaviour on this axis, not by the
        // chain widgets.
        boolean isWrapContent = container.dimensionBehaviours[orientation] == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        boolean spread, spreadInside, weighted;
        // Style 0 is spread, 1 is spread inside and 2 is weighted. Any other value leaves all
        // three flags false, so the only later step that can still apply is the centering at 184,
        // when a single widget is visible.
        if (orientation == 0) {
            int style = head.horizontalChainStyle;
            spread = style == 0;
            spreadInside = style == 1;
            weighted = style == 2;
        } else {
            int style = head.verticalChainStyle;
            spread = style == 0;
            spreadInside = style == 1;
            weighted = style == 2;
        }

        ConstraintWidget widget;
        widget = first;
        boolean end_chain = false;
        // The walk starts at first and advances only while the next widget's start anchor points
        // back at the current widget. A one-way link ends the walk, so only the mutually linked
        // run beginning at first is visited.
        while (!end_chain) {
            ConstraintAnchor anchor = widget.anchors[offset];
            // Strength starts at 4 for non-weighted chains and at 1 for weighted ones. In a
            // weighted chain, widgets other than the first and the first visible are raised to 8.
            // For example, the third widget of a weighted chain whose first widget is visible gets
            // strength 8.
            int strength = 1;
            if (!weighted) {
                strength = 4;
            }
            int margin = anchor.getMargin();
            boolean match_constraint = widget.dimensionBehaviours[orientation] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                    && widget.matchConstraintDefaults[orientation] == 0;
            // For every widget after first, the start target is the previous widget's end anchor,
            // so the gap is the sum of both margins; a start margin of 8 and a previous end margin
            // of 4 give 12. The first widget's target lies outside the chain, so only its own
            // margin counts.
            if (anchor.target != null && widget != first) {
                margin += anchor.target.getMargin();
            }
            if (weighted && widget != first && widget != firstVisibleWidget) {
                strength = 8;
            }
            // A linked start anchor gets an equality to its target at strength 6 for the first
            // visible widget and 8 for the others. It also gets a greater-than at the strength
            // chosen above.
            if (anchor.target != null) {
                if (widget == firstVisibleWidget) {
                    system.addEquality(anchor.solverVariable, anchor.target.solverVariable,
                            margin, 6);
                } else {
                    system.addEquality(anchor.solverVariable, anchor.target.solverVariable,
                            margin, 8);
                }
                // A match-constraint widget with default 0 in a non-weighted chain lowers the
                // greater-than strength to 5. So does a spreadable first visible widget of a
                // weighted chain.
                if (match_constraint && !weighted) {
                    strength = 5;
                }
                if (widget == firstVisibleWidget && weighted) {
                    if (widget.isSpreadable(orientation)) {
                        // spreadable first visible widget of a weighted chain
                        strength = 5;
                    }
                }
                system.addGreaterThan(anchor.solverVariable, anchor.target.solverVariable,
                        margin, strength);
            }
            // In wrap-content mode, every widget's start is set equal to the container's start at
            // strength 8. Visible match-constraint widgets also get end equal to start at strength
            // 5, which pulls their size toward zero.
            if (isWrapContent) {
                if (widget.getVisibility() != 8) {
                    if (widget.dimensionBehaviours[orientation]
                            == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                        system.addEquality(widget.anchors[offset + 1].solverVariable,
                                widget.anchors[offset].solverVariable,
                                0, 5);
                    }
                }
                system.addEquality(widget.anchors[offset].solverVariable,
                        container.anchors[offset].solverVariable,
                        0, 8);
            }

            // A widget becomes the next one only if the current widget's end anchor targets it and
            // its start anchor targets the current widget back.
            ConstraintWidget _next = null;
            if (widget.anchors[offset + 1].target != null) {
                ConstraintWidget w = widget.anchors[offset + 1].target.owner;
                if (w.anchors[offset].target != null
                        && w.anchors[offset].target.owner == widget) {
                    _next = w;
                }
            }
            if (_next != null) {
                widget = _next;
            } else {
                end_chain = true;
            }
        }
        // The end is only constrained when last has an end target. The last visible widget's end
        // is kept at or below that target minus its margin, at strength 6. A greater-than at
        // strength 5 or 4 is added only when the anchor's target is owned by the container.
        if (lastVisibleWidget != null) {
            if (last.anchors[offset + 1].target != null) {
                ConstraintAnchor begin2 = lastVisibleWidget.anchors[offset + 1];
                if (lastVisibleWidget.dimensionBehaviours[orientation]
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                        && lastVisibleWidget.matchConstraintDefaults[orientation] == 0
                        && !weighted && begin2.target.owner == container) {
                    system.addGreaterThan(begin2.solverVariable, begin2.target.solverVariable,
                            -begin2.getMargin(), 5);
                } else if (weighted) {
                    if (begin2.target.owner == container) {
                        system.addGreaterThan(begin2.solverVariable, begin2.target.solverVariable,
                                -begin2.getMargin(), 4);
                    }
                }
                system.addLowerThan(begin2.solverVariable, last.anchors[offset + 1].target.solverVariable,
                        -begin2.getMargin(), 6);
            }
        }
        // In wrap-content mode, the container's end equals last's end plus last's end margin at
        // strength 8, so the container follows the chain's extent.
        if (isWrapContent) {
            system.addEquality(container.anchors[offset + 1].solverVariable,
                    last.anchors[offset + 1].solverVariable,
                    last.anchors[offset + 1].getMargin(), 8);
        }
        ArrayList<ConstraintWidget> weightedChainElement = chain.weightedWidgets;
        if (weightedChainElement != null) {
            int chainSize = weightedChainElement.size();
            // At least two weighted widgets are needed, because each row links a widget to the
            // previous one.
            if (chainSize > 1) {
                // The chain weight is weightSum when the chain has weights and is not strict;
                // otherwise it is the helper's weight field.
                float chainWeight = chain.hasWeights && !chain.isStrict ? chain.weightSum : totalWeight;
                float lastWeight = 0;
                ConstraintWidget last_ = null;
                for (int i = 0; i < chainSize; i++) {
                    ConstraintWidget cur = weightedChainElement.get(i);
                    float weight_bias = cur.weights[orientation];
                    // A negative weight is treated as unset. In a strict chain the widget only
                    // gets size >= 0 at strength 4 and is left out of the pairing. Otherwise it
                    // counts as weight 1.
                    if (weight_bias < 0) {
                        if (chain.isStrict) {
                            system.addGreaterThan(cur.anchors[offset + 1].solverVariable,
                                    cur.anchors[offset].solverVariable,
                                    0, 4);
                            continue;
                        }
                        weight_bias = 1.0f;
                    }
                    // A zero weight gives the widget size >= 0 at strength 8 and skips it without
                    // updating last_. With weights 2, 0, 3 the single row therefore pairs the
                    // first and third widgets, with lastWeight 2 and weight_bias 3.
                    if (weight_bias == 0) {
                        system.addGreaterThan(cur.anchors[offset + 1].solverVariable,
                                cur.anchors[offset].solverVariable,
                                0, 8);
                        continue;
                    }
                    // Each row is built from the previous weighted widget's start and end and the
                    // current widget's start and end, plus both weights and the chain weight.
                    if (last_ != null) {
                        ConstraintAnchor begin1 = last_.anchors[offset];
                        LinearVariable beginVariable1 = begin1.solverVariable;
                        LinearVariable endVariable1 = last_.anchors[offset + 1].solverVariable;
                        ConstraintAnchor _begin2 = cur.anchors[offset];
                        LinearVariable beginVariable2 = _begin2.solverVariable;
                        LinearVariable endVariable2 = cur.anchors[offset + 1].solverVariable;
                        LinearRow row = system.createRow();
                        row.setWeighted(lastWeight, chainWeight, weight_bias,
                                beginVariable1, endVariable1, beginVariable2, endVariable2);
                        system.addConstraint(row);
                    }
                    last_ = cur;
                    lastWeight = weight_bias;
                }
            }
        }
        // When exactly one widget is visible, or the chain is weighted, the whole visible block is
        // centered with the head's bias at strength 7. It sits between first's start target and
        // last's end target, and both targets must exist. If there is no last visible widget, end2
        // falls back to last's end anchor.
        if (firstVisibleWidget != null
                && (firstVisibleWidget == lastVisibleWidget || weighted)) {
            ConstraintAnchor begin = first.anchors[offset];
            ConstraintAnchor end1 = last.anchors[offset + 1];
            LinearVariable beginTarget = begin.target != null ? begin.target.solverVariable : null;
            LinearVariable endTarget = end1.target != null ? end1.target.solverVariable : null;
            ConstraintAnchor begin2 = firstVisibleWidget.anchors[offset];
            ConstraintAnchor end2 = lastVisibleWidget != null
                    ? lastVisibleWidget.anchors[offset + 1] : end1;
            if (beginTarget != null && endTarget != null) {
                float biasValue = orientation == 0 ? head.horizontalBias
                        : head.verticalBias;
                int margin1 = begin2.getMargin();
                int margin2 = end2.getMargin();
                system.addCentering(begin2.solverVariable, beginTarget, margin1,
                        biasValue,
                        endTarget, end2.solverVariable, margin2, 7);
            }
        } else if (spread && firstVisibleWidget != null) {
            // A packed chain has weightSum > 0 and position equal to it; its centering uses
            // strength 8 instead of 5.
            boolean isChainPacked = chain.weightSum > 0
                    && chain.position == chain.weightSum;
            ConstraintWidget last_visible = firstVisibleWidget;
            widget = last_visible;
            // Starting from the first visible widget, next2 skips every widget whose visibility is
            // 8. A widget is centered only if it has a visible successor or is the last visible
            // widget.
            while (widget != null) {
                ConstraintWidget next2 = widget.nextChainWidgets[orientation];
                while (next2 != null) {
                    if (next2.getVisibility() != 8) {
                        break;
                    }
                    next2 = next2.nextChainWidgets[orientation];
                }
                if ((next2 != null) || (widget == lastVisibleWidget)) {
                    ConstraintAnchor beginAnchor = widget.anchors[offset];
                    LinearVariable begin = beginAnchor.solverVariable;
                    LinearVariable beginTarget = beginAnchor.target != null ? beginAnchor.target.solverVariable : null;
                    // Later widgets center after the previous visible widget's end. The first
                    // visible widget uses first's outside start target, or null when first has
                    // none.
                    if (last_visible != widget) {
                        beginTarget = last_visible.anchors[offset + 1].solverVariable;
                    } else if (widget == firstVisibleWidget) {
                        if (first.anchors[offset].target != null) {
                            beginTarget = first.anchors[offset].target.solverVariable;
                        } else {
                            beginTarget = null;
                        }
                    }
                    // The start gap adds the previous visible widget's end margin, and the end gap
                    // adds the next widget's start margin. For example, a start margin of 4 after
                    // an end margin of 6 gives 10. The first visible widget uses only its own
                    // start margin, and the last visible widget uses only its own end margin.
                    int margin = beginAnchor.getMargin();
                    int nextMargin = widget.anchors[offset + 1].getMargin();
                    ConstraintAnchor beginNextAnchor;
                    LinearVariable beginNext;
                    if (next2 != null) {
                        beginNextAnchor = next2.anchors[offset];
                        beginNext = beginNextAnchor.solverVariable;
                    } else {
                        // With no visible successor, the widget centers against the target of
                        // last's end anchor. If that is missing, beginNext is null and no
                        // centering is added.
                        beginNextAnchor = last.anchors[offset + 1].target;
                        if (beginNextAnchor != null) {
                            beginNext = beginNextAnchor.solverVariable;
                        } else {
                            beginNext = null;
                        }
                    }
                    LinearVariable endPrevious = widget.anchors[offset + 1].solverVariable;
                    if (beginNextAnchor != null) {
                        nextMargin += beginNextAnchor.getMargin();
                    }
                    margin += last_visible.anchors[offset + 1].getMargin();
                    // Centering at 0.5 is added only when all four variables exist.
                    if (begin != null && beginTarget != null
                            && beginNext != null && endPrevious != null) {
                        if (widget == firstVisibleWidget) {
                            margin = firstVisibleWidget.anchors[offset].getMargin();
                        }
                        int endMargin;
                        if (widget == lastVisibleWidget) {
                            endMargin = lastVisibleWidget.anchors[offset + 1].getMargin();
                        } else {
                            endMargin = nextMargin;
                        }
                        system.addCentering(begin,
                                beginTarget, margin, 0.5f,
                                beginNext, endPrevious, endMargin,
                                isChainPacked ? 8 : 5);
                    }
                }
                // last_visible moves only to visible widgets. Since next2 has already skipped the
                // others, this matters only for the starting widget.
                if (widget.getVisibility() != 8) {
                    last_visible = widget;
                }
                widget = next2;
            }
        } else if (spreadInside && firstVisibleWidget != null) {
            boolean isChainPacked = chain.weightSum > 0
                    && chain.position == chain.weightSum;
            ConstraintWidget last_visible = firstVisibleWidget;
            widget = last_visible;
            while (widget != null) {
                ConstraintWidget next2 = widget.nextChainWidgets[orientation];
                while (next2 != null) {
                    if (next2.getVisibility() != 8) {
                        break;
                    }
                    next2 = next2.nextChainWidgets[orientation];
                }
                if (widget != firstVisibleWidget && widget != lastVisibleWidget && next2 != null) {
                    // When the next visible widget is the last visible one, next2 becomes null.
                    // The widget then centers against the last visible widget's start and its own
                    // end, and the loop stops after this widget.
                    if (next2 == lastVisibleWidget) {
                        next2 = null;
                    }
                    ConstraintAnchor beginAnchor = widget.anchors[offset];
                    LinearVariable beginTarget = beginAnchor.solverVariable;
                    if (widget.anchors[offset].target != null) {
                        LinearVariable endTarget = widget.anchors[offset].target.solverVariable;
                    }
                    LinearVariable endTarget = last_visible.anchors[offset + 1].solverVariable;
                    int margin = beginAnchor.getMargin();
                    int nextMargin = widget.anchors[offset + 1].getMargin();
                    LinearVariable beginNext = null, endPrevious = null;
                    ConstraintAnchor end2;
                    if (next2 != null) {
                        ConstraintAnchor begin2 = next2.anchors[offset];
                        beginNext = begin2.solverVariable;
                        if (begin2.target != null) {
                            endPrevious = begin2.target.solverVariable;
                        }
                        end2 = begin2;
                    } else {
                        end2 = lastVisibleWidget.anchors[offset];
                        if (end2 != null) {
                            beginNext = end2.solverVariable;
                        }
                        endPrevious = widget.anchors[offset + 1].solverVariable;
                    }
                    if (end2 != null) {
                        nextMargin += end2.getMargin();
                    }
                    margin += last_visible.anchors[offset + 1].getMargin();
                    // Interior centering uses strength 8 for a packed chain and 4 otherwise.
                    int strength = isChainPacked ? 8 : 4;
                    if (beginTarget != null && endTarget != null
                            && beginNext != null && endPrevious != null) {
                        system.addCentering(beginAnchor.solverVariable,
                                endTarget, margin, 0.5f,
                                beginNext, endPrevious, nextMargin,
                                strength);
                    }
                }
                if (widget.getVisibility() != 8) {
                    last_visible = widget;
                }
                widget = next2;
            }
            // The first visible widget's start is kept at or after first's outside target, and the
            // last visible widget's end at or before last's outside target, each at strength 5. A
            // single visible widget is instead centered at 0.5 between both targets.
            ConstraintAnchor begin = firstVisibleWidget.anchors[offset];
            ConstraintAnchor begin_target = first.anchors[offset].target;
            ConstraintAnchor end = lastVisibleWidget.anchors[offset + 1];
            ConstraintAnchor end_target = last.anchors[offset + 1].target;
            if (begin_target != null) {
                if (firstVisibleWidget != lastVisibleWidget) {
                    system.addGreaterThan(begin.solverVariable, begin_target.solverVariable,
                            begin.getMargin(), 5);
                } else if (end_target != null) {
                    system.addCentering(begin.solverVariable,
                            begin_target.solverVariable, begin.getMargin(), 0.5f,
                            end.solverVariable, end_target.solverVariable, end.getMargin(),
                            5);
                }
            }
            if (end_target != null && firstVisibleWidget != lastVisibleWidget) {
                system.addGreaterThan(end.solverVariable, end_target.solverVariable,
                        -end.getMargin(), 5);
            }
        }
        // This final centering runs only for spread or spread-inside chains with more than one
        // visible widget. A null lastVisibleWidget is replaced by the first visible one.
        if (!spread && !spreadInside || firstVisibleWidget == null
                || firstVisibleWidget == lastVisibleWidget) return;
        ConstraintAnchor begin = firstVisibleWidget.anchors[offset];
        if (lastVisibleWidget == null) {
            lastVisibleWidget = firstVisibleWidget;
        }
        ConstraintAnchor end = lastVisibleWidget.anchors[offset + 1];
        LinearVariable begin_target1 = begin.target != null
                ? begin.target.solverVariable : null;
        LinearVariable end_target1 = end.target != null
                ? end.target.solverVariable : null;

        // When hidden widgets trail the last visible one, the end target comes from last's end
        // anchor instead of the last visible widget's.
        if (last != lastVisibleWidget) {
            ConstraintAnchor last_end_target = last.anchors[offset + 1].target;
            end_target1 = last_end_target != null
                    ? last_end_target.solverVariable : null;
        }
        if (firstVisibleWidget == lastVisibleWidget) {
            begin = firstVisibleWidget.anchors[offset];
            end = firstVisibleWidget.anchors[offset + 1];
        }

        // The visible block is centered at 0.5 at strength 5, using the first visible start margin
        // and the last visible end margin. It is added only when both outer targets exist.
        if (begin_target1 != null && end_target1 != null) {
            float bias = 0.5f;
            int beginMargin = begin.getMargin();
            int endMargin = lastVisibleWidget.anchors[offset + 1].getMargin();
            system.addCentering(begin.solverVariable, begin_target1, beginMargin,
                    bias, end_target1, end.solverVariable, endMargin,
                    5);
        }
    }

}
