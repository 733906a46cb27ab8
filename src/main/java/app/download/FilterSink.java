/*
 * Groups constraint widgets so that their extent along one axis can be solved together. Each sink
 * takes a unique id from a shared static counter. measure solves the first widget's parent and all
 * the items in a LinearSystem, stores the bounds of each widget in measures and returns the
 * parent's width or height. connect merges the items into another sink, and updateConnection
 * repeats that merge against a list of sinks.
 */
package app.download;

import androidx.constraintlayout.solver.LinearSystem;
import androidx.constraintlayout.solver.widgets.Chain;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FilterSink {
	public static int nextId = 0;
	public ArrayList<ConstraintWidget> items = new ArrayList<>();
	public int id = -1;
	public boolean resolved = false;
	public int orientation = 0;
	public ArrayList<ItemMeasure> measures = null;

	/**
	 * Holds the id of the sink that connect merged this one into, or -1 until then.
	 * updateConnection uses it to find that sink again.
	 */
	public int connectedId = -1;

	public FilterSink(int orientation) {
		id = nextId++;
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		String result = orientationName() + " [" + id + "] <";
		for (ConstraintWidget item : items) {
			result += " " + item.getDebugName();
		}
		result += " >";
		return result;
	}

	/**
	 * Codes 0, 1 and 2 are named Horizontal, Vertical and Both; any other code gives Unknown.
	 */
	public final String orientationName() {
		if (orientation == 0) return "Horizontal";
		if (orientation == 1) return "Vertical";
		if (orientation == 2) return "Both";
		return "Unknown";
	}

	/**
	 * Measure the sink
	 *
	 * @param orientation HORIZONTAL or VERTICAL
	 */
	public int measure(LinearSystem ls, int orientation) {
		// An empty sink returns 0 without touching the solver, so computeSize never reads index 0
		// of an empty list.
		if (items.size() == 0) {
			return 0;
		} else {
			return computeSize(ls, items, orientation);
		}
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public final int computeSize(LinearSystem ls, ArrayList<ConstraintWidget> widgets, int orientation) {
		// The first widget's getParent() must be a ConstraintWidgetContainer; otherwise this cast
		// throws.
		final ConstraintWidgetContainer parent = (ConstraintWidgetContainer) widgets.get(0).getParent();
		// The reset discards earlier variables, so only this parent and these widgets constrain
		// the result.
		ls.reset();
		parent.addToSolver(ls, false);
		for (int i = 0; i < widgets.size(); i++) {
			ConstraintWidget widget = widgets.get(i);
			widget.addToSolver(ls, false);
		}
		// Chains are applied only on the requested axis, and only when the parent has chains on
		// that axis.
		if (orientation == 0 && parent.mHorizontalChainsSize > 0) {
			Chain.applyChainConstraints(parent, ls, widgets, 0);
		}
		if (orientation == 1 && parent.mVerticalChainsSize > 0) {
			Chain.applyChainConstraints(parent, ls, widgets, 1);
		}
		// A failed minimize is printed and not rethrown, so the values read below may come from an
		// unsolved system.
		try {
			ls.minimize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// measures is replaced on every call and holds one entry per widget, in list order.
		measures = new ArrayList<ItemMeasure>();
		for (int i = 0; i < widgets.size(); i++) {
			ConstraintWidget widget = widgets.get(i);
			ItemMeasure measure = new ItemMeasure(widget, ls, orientation);
			measures.add(measure);
		}
		// Any orientation other than 0 takes the vertical branch. For example, a parent solved
		// with left 0 and right 320 gives 320.
		if (orientation == 0) {
			int l = ls.getObjectVariableValue(parent.mLeft);
			int r = ls.getObjectVariableValue(parent.mRight);
			ls.reset();
			return r - l;
		} else {
			int t = ls.getObjectVariableValue(parent.mTop);
			int b = ls.getObjectVariableValue(parent.mBottom);
			ls.reset();
			return b - t;
		}
	}

	/**
	 * Each item is added to the target, with duplicates skipped by add. Its group field for the
	 * given axis is set to the target's id. This sink keeps its own items.
	 */
	public void connect(int orientation, FilterSink secondValue) {
		for (ConstraintWidget item : items) {
			secondValue.add(item);
			if (orientation == 0) {
				item.horizontalGroup = secondValue.getId();
			} else {
				item.verticalGroup = secondValue.getId();
			}
		}
		connectedId = secondValue.id;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	public void updateConnection(ArrayList<FilterSink> sinks) {
		int size = items.size();
		// A sink re-merges only when it has items and a recorded connection. It merges into every
		// listed sink whose id matches, and an empty sink removes itself from the list.
		if (connectedId != -1 && size > 0) {
			for (int j = 0; j < sinks.size(); j++) {
				FilterSink element = sinks.get(j);
				if (connectedId == element.id) {
					connect(orientation, element);
				}
			}
		}
		if (size == 0) {
			sinks.remove(this);
		}
	}

	/**
	 * Add a widget to the list of items
	 *
	 * @return true if an object was added to the items list
	 */
	public boolean add(ConstraintWidget widget) {
		// Membership is tested with equals, so adding the same widget twice leaves one entry.
		if (items.contains(widget)) {
			return false;
		}
		items.add(widget);
		return true;
	}

	public int getId() {
		return id;
	}

	public class ItemMeasure {
		/**
		 * The widget is held weakly, so a stored measure does not keep its widget reachable.
		 */
		public WeakReference<ConstraintWidget> widget;
		public int left;
		public int top;
		public int right;
		public int bottom;
		public int baseline;
		public int orientation;

		public ItemMeasure(ConstraintWidget widget, LinearSystem ls, int orientation) {
			this.widget = new WeakReference<>(widget);
			left = ls.getObjectVariableValue(widget.mLeft);
			top = ls.getObjectVariableValue(widget.mTop);
			right = ls.getObjectVariableValue(widget.mRight);
			bottom = ls.getObjectVariableValue(widget.mBottom);
			baseline = ls.getObjectVariableValue(widget.mBaseline);
			this.orientation = orientation;
		}
	}
}
