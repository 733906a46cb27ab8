package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the precheck's file-exists dialog (numbered file, overwrite,
 * overwrite and remove the old download, update the existing link, cancel). The options are those
 * of FileExistsOptionListener, so they are carried out by it for the precheck's download and the
 * clashing record found.
 */
public class FileExistsChoiceListener implements MaterialDialog.SingleButtonCallback {
    public final DownloadPrecheckTask precheck;
    public final String[] options;

    public FileExistsChoiceListener(DownloadPrecheckTask precheck, String[] options) {
        this.precheck = precheck;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            new FileExistsOptionListener(ClashCheckTask.of(this.precheck), this.options).onClick(dialog, which);
        } catch (Throwable throwable) {
            DownloadUtils.showError(this.precheck.listener.activity, throwable.getMessage());
        }
    }
}
