/*
 * Ticks a given checkbox whenever the user edits a given text field, so typing into the field
 * switches the related option on.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AutoCheckWatcher implements TextWatcher {
    public final Downloader downloader;
    public final MaterialEditText materialEditText;
    public final CheckBox checkBox;

    public AutoCheckWatcher(Downloader parent, MaterialEditText materialEditText, CheckBox useEngine1) {

        this.downloader = parent;
        this.materialEditText = materialEditText;
        this.checkBox = useEngine1;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Text set through setTextProgrammatically is ignored, so filling the field from code
        // leaves the box as it was. The box is only ever set to true here, never cleared.
        if (!this.materialEditText.isSettingTextProgrammatically()) {
            this.checkBox.setChecked(true);
        }
    }
}
