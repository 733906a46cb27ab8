/*
 * Ticks a given checkbox when the user changes a given text field, with the same logic as
 * AutoCheckWatcher kept under its own field names.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AutoCheckWatcherAlt implements TextWatcher {
    public final Downloader downloader;
    public final MaterialEditText editText;
    public final CheckBox checkBox;

    public AutoCheckWatcherAlt(Downloader parent, MaterialEditText materialEditText, CheckBox useEngine2) {

        this.downloader = parent;
        this.editText = materialEditText;
        this.checkBox = useEngine2;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Programmatic text changes are excluded, so only real user input ticks the box. Clearing
        // the field also counts as an edit and still ticks it.
        if (!this.editText.isSettingTextProgrammatically()) {
            this.checkBox.setChecked(true);
        }
    }
}
