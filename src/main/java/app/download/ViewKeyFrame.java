/*
 * Holds the state shared by motion keyframes: frame, position, a target-name pattern, a type and
 * custom attributes, with frame and position starting at UNSET (-1). Subclasses supply attribute
 * parsing, spline and attribute-name contributions, and cloning, while the helpers convert loosely
 * typed attribute values.
 */
package app.download;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.motion.widget.SplineSet;
import androidx.constraintlayout.widget.ConstraintAttribute;

import java.util.HashMap;
import java.util.HashSet;

public abstract class ViewKeyFrame {

    public static int UNSET = -1;
    public int frame = UNSET;
    public int position = UNSET;
    public String pattern = null;
    public int type;
    public HashMap<String, ConstraintAttribute> customMap;

    public ViewKeyFrame() {
    }

    /**
     * Unwraps a Float directly, else parses its toString, so unparsable text throws
     * NumberFormatException and null throws NullPointerException; toInt works the same way.
     */
    public float toFloat(Object attr) {
        if (attr instanceof Float) {
            return ((Float) attr).floatValue();
        }
        return Float.parseFloat(attr.toString());
    }

    public int toInt(Object attr) {
        if (attr instanceof Integer) {
            return ((Integer) attr).intValue();
        }
        return Integer.parseInt(attr.toString());
    }

    /**
     * String.matches requires the whole name to match the regex; a null pattern or a null name
     * never matches.
     */
    public boolean matchesPattern(String name) {
        return pattern != null && name != null && name.matches(pattern);
    }

    abstract public void load(Context context, AttributeSet attrs);

    public ViewKeyFrame setPosition(int position) {
        this.position = position;
        return this;
    }

    /**
     * Any text other than true, ignoring case, yields false instead of throwing.
     */
    public boolean toBoolean(Object attr) {
        if (attr instanceof Boolean) {
            return ((Boolean) attr).booleanValue();
        }
        return Boolean.parseBoolean(attr.toString());
    }

    abstract public void addValues(HashMap<String, SplineSet> splines);

    abstract public void addAttributes(HashSet<String> attributes);

    public void setFrame(int time) {
        this.frame = time;
    }

    public void getIds(HashMap<String, Integer> ids) {
    }

    @Override
    abstract public ViewKeyFrame clone();

    /**
     * Copies the fields of src into this keyframe; the custom map is shared, not duplicated.
     */
    public ViewKeyFrame copy(ViewKeyFrame src) {
        frame = src.frame;
        position = src.position;
        pattern = src.pattern;
        type = src.type;
        customMap = src.customMap;

        return this;
    }
}
