/*
 * Copies user edits of a text field into a DownloadInfo. The trimmed text becomes the referer, and
 * the priority becomes 1 when that stored value is non-empty and 0 otherwise. Text changes made
 * through setTextProgrammatically are ignored.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

public class FileNameTextWatcher implements TextWatcher {
    public final MaterialEditText editText;
    public final DownloadInfo info;
    public final Downloader downloader;

    public FileNameTextWatcher(Downloader parent, MaterialEditText materialEditText, DownloadInfo downloadInfo) {

        this.downloader = parent;
        this.editText = materialEditText;
        this.info = downloadInfo;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        if (!this.editText.isSettingTextProgrammatically()) {

            // The whole text is read after each edit rather than the changed range, so the info
            // always mirrors the current field.
            String file = arg0.toString();

            this.info.setReferer(file.trim());

            // Priority follows the stored trimmed value, so whitespace-only input such as "  "
            // trims to empty and gives 0.
            this.info.setPriority(!TextUtils.isEmpty(this.info.getReferer()) ? 1 : 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
}
