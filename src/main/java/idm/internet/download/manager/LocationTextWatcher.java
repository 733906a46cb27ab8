package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppUtils;
import app.download.DownloadUtils;

/**
 * Watches the add dialog's location field: it refreshes the location label and marks a folder
 * typed by the user.
 */
public class LocationTextWatcher implements TextWatcher {
    public final TextView urlView;
    public final MaterialEditText urlInput;
    public final DownloadInfo info;
    public final MainActivity activity;

    public LocationTextWatcher(MainActivity activity, TextView urlView, MaterialEditText urlInput, DownloadInfo info) {
        this.activity = activity;
        this.urlView = urlView;
        this.urlInput = urlInput;
        this.info = info;
    }

    /**
     * Unused; all work waits until the edit is applied, in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The free-space label is refreshed on every change. Only user edits that differ from the
     * stored folder set the URL-edited flag; programmatic text never does.
     */
    @Override
    public void afterTextChanged(Editable s) {
        AppUtils.updateLocationLabel(activity, urlView, s);

        if (!urlInput.isSettingTextProgrammatically() && !DownloadUtils.isSameText(s,
                info.getFolder())) {
            // onDownloadSpinnerItemClick clears this flag again when the spinner picks a folder
            // type.
            MainActivity.getUrlEditedFlag(activity).set(true);
        }
    }
}
