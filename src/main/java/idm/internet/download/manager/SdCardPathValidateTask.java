/*
 * Validates an SD card path off the main thread and, on success, stores it. doInBackground returns
 * null when the path passes, or the error text to show when it fails. onSuccess2 then either saves
 * the path to storage and preferences, closes the input dialog and shows the radio button, or
 * shows an error and leaves the input dialog open for another try.
 */
package idm.internet.download.manager;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import app.download.DownloadUtils;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class SdCardPathValidateTask extends LoadingTask<CharSequence> {
    public final MaterialDialog dialog;
    public final SdCardPathDialogListener listener;
    public final StorageFile file;
    public final carbon.widget.RadioButton button;

    public SdCardPathValidateTask(SdCardPathDialogListener listener, TaskHost host, StorageFile file, MaterialDialog dialog, carbon.widget.RadioButton button) {
        super(host);
        this.listener = listener;
        this.file = file;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public CharSequence doInBackground() throws Throwable {
        try {
            // check path
            List<String> paths = DownloadUtils.getStoragePaths(listener.activity.getApplicationContext(), null);
            // The path must be one of the detected storage paths or be readable; otherwise it is
            // rejected as invalid.
            if (paths.contains(file.getPath()) || file.canRead()) {
                // A path that isInvalidPath flags against the listed system roots ("/",
                // "/storage", "/mnt" and their emulated and shell forms) is rejected.
                if (!DownloadUtils.isInvalidPath(file.getPath(), "/", "/storage", "/storage/emulated",
                        "/mnt", "/mnt/shell", "/mnt/shell/emulated")) {
                    // Write access is checked only below API level 19; from 19 on, a readable path
                    // passes this step without a write check.
                    if (android.os.Build.VERSION.SDK_INT < 19) {
                        if (!file.canWrite()) {
                            return listener.activity.getString(R.string.sd_card_access_denied);
                        }
                    }
                } else {
                    return listener.activity.getString(R.string.invalid_path);
                }
            } else {
                return listener.activity.getString(R.string.invalid_path);
            }
            // user picked phone storage instead of the sd card
            if (DownloadUtils.isPhoneStorage(listener.activity.getApplicationContext(), file.getPath())) {
                return listener.activity.getString(R.string.err_phone_storage_instead_of_sd_card);
            }
        } catch (Throwable d) {
            // Any exception is turned into its message, or the invalid-path text, so it is
            // reported like any other rejection instead of being thrown.
            return DownloadUtils.orDefault(d.getMessage(), listener.activity.getString(R.string.invalid_path));
        }
        // null means the path was accepted.
        return null;
    }

    @Override
    public void onSuccess2 (CharSequence message) throws Exception {
        // TextUtils.isEmpty treats null and empty text alike, so the null returned for an accepted
        // path reaches this branch.
        if (TextUtils.isEmpty(message)) {
            // save
            DownloadUtils.getStorage(listener.activity.getApplicationContext())
                    .setSdCardPath(file.getPath());
            // The path is written under the same key the input dialog reads for its prefill, so
            // the next time it opens it shows this path.
            DownloadUtils.prefs(listener.activity.getApplicationContext()).putString("external_card_path", file.getPath());
            dialog.dismiss();
            // The radio button becomes visible only after a path has been accepted and saved.
            button.setVisibility(View.VISIBLE);
        } else {
            new MaterialDialog.Builder(listener.activity)
                    .title(listener.activity.getString(R.string.title_error) + "!")
                    .content(message)
                    .positiveText(listener.activity.getString(R.string.action_ok))
                    .show();
        }
    }
}
