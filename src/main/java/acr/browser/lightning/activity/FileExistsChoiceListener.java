package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the precheck's file-exists dialog (numbered file, overwrite,
 * overwrite and remove the old download, update the existing link, cancel). The options are those
 * of BrowserActivity$60$1$1, so they are carried out by it for the precheck's download and the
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
            BrowserActivity activity = this.precheck.listener.activity;
            BrowserActivity$60 download = new BrowserActivity$60(activity, this.precheck.downloadInfo, this.precheck.threadInfos, this.precheck.mainDialog);
            BrowserActivity$60$1 check = new BrowserActivity$60$1(download, activity, this.precheck.downloadInfo, this.precheck.threadInfos, this.precheck.mainDialog, this.precheck.existingDownload);
            new BrowserActivity$60$1$1(check, this.options).onClick(dialog, which);
        } catch (Throwable throwable) {
            DownloadUtils.showError(this.precheck.listener.activity, throwable.getMessage());
        }
    }
}
