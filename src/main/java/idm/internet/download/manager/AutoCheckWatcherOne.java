/*
 * Checks a checkbox whenever the text of the watched field changes. Of the three TextWatcher
 * callbacks, only afterTextChanged does anything.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AutoCheckWatcherOne implements TextWatcher {

    public final MainActivity mainActivity;
    public final MaterialEditText editText;
    public final CheckBox box;

    public AutoCheckWatcherOne(MainActivity activity, MaterialEditText editText, CheckBox box) {
        this.mainActivity = activity;
        this.editText = editText;
        this.box = box;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Changes made while the field reports isUpdating leave the box alone. Any other change
        // checks it, and nothing here ever unchecks it.
        if (!editText.isUpdating()) {
            box.setChecked(true);
        }
    }
}
