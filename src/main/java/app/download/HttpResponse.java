/*
 * Holds size and position data for a group of ConstraintLayout solver child widgets, and sizes
 * those children through the Measurer of the parent ConstraintWidgetContainer. measureWidgets
 * walks the children and writes each measured width, height and baseline back onto the child,
 * while measure does the same for one widget. Both reuse one Measure object, so each result must
 * be read before the next measurement. The min and wrap setters feed the resolved width and
 * height, which resolveDimensions may then overwrite.
 */
package app.download;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.Guideline;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;

import java.util.HashSet;

public class HttpResponse extends CompositeFilter {
	public int measuredWidth = 0;
	public int measuredHeight = 0;
	public int minWidth = 0;
	public int minHeight = 0;
	public int wrapWidth = 0;
	public int wrapHeight = 0;
	public int resolvedWidth = 0;
	public int resolvedHeight = 0;

	public void setVertical(boolean mHorizontal) {
		vertical = mHorizontal;
	}

	public boolean vertical = false;
	public int x = 0;
	public int y = 0;

	public void setMeasuredWidth(int width) {
		this.measuredWidth = width;
	}

	@Override
	public void visitContainer(ConstraintWidgetContainer parent) {
		markWidgetsDirty();
	}

	public BasicMeasure.Measure measureResult = new BasicMeasure.Measure();
	/**
	 * Cached by measure from the parent container on first use and null until then; measureWidgets
	 * looks the measurer up again each time instead of using this field.
	 */
	public BasicMeasure.Measurer measurer = null;

	public int getX() {
		return x;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}

	/**
	 * Returns true on the first child found in the set; with no children it returns false.
	 */
	public boolean containsAny(HashSet<ConstraintWidget> interestingWidgets) {
		for(int i = 0; i < this.childCount; i++) {
			if(interestingWidgets.contains(this.children[i])) {
				return true;
			}
		}
		return false;
	}

	public int getY() {
		return y;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public int getResolvedWidth() {
		return resolvedWidth;
	}


	/**
	 * Flags every non-null child slot below childCount with setInVirtualLayout(true);
	 * visitContainer runs this whatever container it is given.
	 */
	public void markWidgetsDirty() {
		for(int i = 0; i < this.childCount; i++) {
			ConstraintWidget widget = this.children[i];
			if(widget != null) {
				widget.setInVirtualLayout(true);
			}
		}
	}

	/**
	 * Acts only when a wrap size is positive; otherwise the resolved sizes keep their last values.
	 * With isRtl the two are swapped: wrapWidth 100 and wrapHeight 40 give resolvedWidth 40 and
	 * resolvedHeight 100.
	 */
	public void resolveDimensions(boolean isRtl) {
		if(this.wrapWidth > 0 || this.wrapHeight > 0) {
			if(isRtl) {
				this.resolvedWidth = this.wrapHeight;
				this.resolvedHeight = this.wrapWidth;
			} else {
				this.resolvedWidth = this.wrapWidth;
				this.resolvedHeight = this.wrapHeight;
			}

		}
	}

	public boolean isVertical() {
		return vertical;
	}

	/**
	 * The parent argument is the widget being sized. getParent() must be a
	 * ConstraintWidgetContainer, and a widget with no parent and no cached measurer throws
	 * NullPointerException when measuring.
	 */
	public void measure(ConstraintWidget parent, ConstraintWidget.DimensionBehaviour widthBehavior, int widthDimension, ConstraintWidget.DimensionBehaviour heightBehavior, int heightDimension) {
		if(this.measurer == null && getParent() != null) {
			this.measurer = ((ConstraintWidgetContainer) getParent()).getMeasurer();
		}
		BasicMeasure.Measure measure = this.measureResult;
		measure.horizontalBehavior = widthBehavior;
		measure.verticalBehavior = heightBehavior;
		measure.horizontalDimension = widthDimension;
		measure.verticalDimension = heightDimension;
		measurer.measure(parent, measure);
		parent.setWidth(this.measureResult.measuredWidth);
		parent.setHeight(this.measureResult.measuredHeight);
		parent.setBaselineDistance(this.measureResult.measuredBaseline);
		parent.setHasBaseline(this.measureResult.measuredHasBaseline);
	}

	/**
	 * Returns false without touching any child when there is no parent or the parent has no
	 * measurer; otherwise it returns true after the loop.
	 */
	public boolean measureWidgets() {
		BasicMeasure.Measurer measurer = null;
		if(mParent != null) {
			measurer = ((ConstraintWidgetContainer) mParent).getMeasurer();
		}
		if(measurer == null) {
			return false;
		}
		for(int i = 0; i < childCount; i++) {
			ConstraintWidget widget = children[i];
			if(widget != null && !(widget instanceof Guideline)) {

				ConstraintWidget.DimensionBehaviour horizontalBehavior = widget.getDimensionBehaviour(0);
				ConstraintWidget.DimensionBehaviour verticalBehavior = widget.getDimensionBehaviour(1);
				boolean horizontalMatchConstraint = horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
						&& widget.mMatchConstraintDefaultWidth != 1;
				boolean verticalMatchConstraint = verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
						&& widget.mMatchConstraintDefaultHeight != 1;

				// widgets matching constraints in both directions are not measured here
				boolean useCurrentDimensions = horizontalMatchConstraint && verticalMatchConstraint;

				// Other MATCH_CONSTRAINT directions are measured as WRAP_CONTENT from the current
				// size. For example, a child with MATCH_CONSTRAINT width (default not 1) and a
				// fixed height is measured with WRAP_CONTENT width.
				if(!useCurrentDimensions) {
					if(horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
						horizontalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
					}
					if(verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
						verticalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
					}
					this.measureResult.horizontalBehavior = horizontalBehavior;
					this.measureResult.verticalBehavior = verticalBehavior;
					this.measureResult.horizontalDimension = widget.getWidth();
					this.measureResult.verticalDimension = widget.getHeight();
					measurer.measure(widget, this.measureResult);
					widget.setWidth(this.measureResult.measuredWidth);
					widget.setHeight(this.measureResult.measuredHeight);
					widget.setBaselineDistance(this.measureResult.measuredBaseline);
					widget.setHasBaseline(this.measureResult.measuredHasBaseline);
				}
			}
		}
		return true;
	}


	/**
	 * setMinHeight, setWrapWidth and setMinWidth also overwrite a resolved size, while
	 * setWrapHeight and setAll leave the resolved sizes alone.
	 */
	public void setMinHeight(int height) {
		this.minHeight = height;
		this.resolvedHeight = height;
	}

	public void setWrapWidth(int w) {
		this.wrapWidth = w;
		this.resolvedWidth = w;
	}

	public void setWrapHeight(int height) {
		this.wrapHeight=height;
	}

	public int getResolvedHeight() {
		return resolvedHeight;
	}

	public void setMinWidth(int width) {
		minWidth = width;
		resolvedWidth = width;
	}

	/**
	 * Sets the min, measured and wrap fields of both axes to one value, but not the resolved sizes
	 * or the position.
	 */
	public void setAll(int width) {
		minWidth=width;
		measuredWidth=width;
		minHeight =width;
		measuredHeight=width;
		wrapWidth=width;
		wrapHeight=width;
	}

	public void setMeasuredHeight(int height) {
		this.measuredHeight=height;
	}

	public void setPosition(int l, int t) {
		this.x=l;
		this.y=t;
	}

	public void layout(int l, int t, int r, int b) {

	}
}
