/*
 * Checks a checkbox after each change to the watched field's text. The two earlier TextWatcher
 * callbacks are left empty.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AutoCheckWatcherTwo implements TextWatcher {

    public final MainActivity mainActivity;
    public final MaterialEditText editText;
    public final CheckBox box;

    public AutoCheckWatcherTwo(MainActivity activity, MaterialEditText editText, CheckBox box) {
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
        // Edits made while the field reports isUpdating are skipped. Every other edit checks the
        // box, which this watcher never clears.
        if (!editText.isUpdating()) {
            box.setChecked(true);
        }
    }
}
