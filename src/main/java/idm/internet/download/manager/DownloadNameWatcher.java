/*
 * Copies the trimmed text of a field into the DownloadInfo's referer after each change and sets
 * the priority to match. Changes made while the field reports isUpdating are ignored.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

public class DownloadNameWatcher implements TextWatcher {
    public final MainActivity mainActivity;
    public final MaterialEditText editText;
    public final DownloadInfo info;

    public DownloadNameWatcher(MainActivity activity, MaterialEditText editText, DownloadInfo info) {
        mainActivity = activity;
        this.editText = editText;
        this.info = info;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        if (editText.isUpdating()) {
            return;
        }
        info.setReferer(s.toString().trim());
        // The priority follows the stored value. Empty after trimming gives 0, anything else gives
        // 1. For example, "  " stores "" with priority 0, while " a " stores "a" with priority 1.
        info.setPriority(TextUtils.isEmpty(info.getReferer()) ? 0 : 1);
    }
}
