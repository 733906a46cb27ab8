// Stand-in for carbon.widget.CheckBox of the Carbon library (ZieIony), which is not served on
// Maven Central. This is a stand-in: a plain themed check box with the members the app calls.
package carbon.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

public class CheckBox extends AppCompatCheckBox {

    private boolean checkedProgrammatically;
    private int value;

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the checked state; while the change listeners run, isCheckedProgrammatically() is true
     * so they can tell this change from a user tap.
     */
    public void setCheckedProgrammatically(boolean checked) {
        checkedProgrammatically = true;
        try {
            setChecked(checked);
        } finally {
            checkedProgrammatically = false;
        }
    }

    public boolean isCheckedProgrammatically() {
        return checkedProgrammatically;
    }

    /**
     * The box's checked state.
     */
    public boolean isCheckedState() {
        return isChecked();
    }

    /**
     * Turns the box on or off for input; a box that is off shows the disabled look.
     */
    public void ۦۖ۠(Context context, boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * Tints the box with one color in every state.
     */
    public CheckBox setButtonColor(int color) {
        CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(color));
        return this;
    }

    /**
     * The number the box holds (the edit dialog's "number of parts" holds the download's part
     * count); 0 until one is set.
     */
    public int getValue() {
        return value;
    }

    public CheckBox setValue(int value) {
        this.value = value;
        return this;
    }
}
