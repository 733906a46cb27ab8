/*
 * Holds mutable public values tied to one ConstraintWidget: four integer edges starting at 0,
 * float parameters starting at NaN, a count, an extras map and a label.
 */
package app.download;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.HashMap;

public class TorrentStats {
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;

    /**
     * NaN marks a float as not set, since 0 can be a real value. Test it with Float.isNaN, because
     * NaN == NaN is false.
     */
    public float weight = Float.NaN;
    public float minimum = Float.NaN;
    public float maximum = Float.NaN;
    public float ratio = Float.NaN;
    public float offset = Float.NaN;
    public float stiffness = Float.NaN;
    public float damping = Float.NaN;
    public float progress = Float.NaN;
    public float speed = Float.NaN;
    public float scale = Float.NaN;
    public float position = Float.NaN;
    public float extent = Float.NaN;
    public int count = 0;
    public final HashMap<String, ?> extras = new HashMap<>();
    public ConstraintWidget widget = null;
    public String label = null;

    /**
     * Only the widget is set here; every other field keeps its default.
     */
    public TorrentStats(ConstraintWidget widget) {
        this.widget = widget;
    }
}
