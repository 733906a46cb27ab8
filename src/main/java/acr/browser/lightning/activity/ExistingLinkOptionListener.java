package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the dialog shown when the new link belongs to the download the
 * tab was opened for: 0 starts a new download, 1 renews the existing download's link, the last
 * one cancels.
 */
public class ExistingLinkOptionListener
implements MaterialDialog.SingleButtonCallback {
    public final ClashCheckTask check;
    public final String[] options;

    public ExistingLinkOptionListener(ClashCheckTask task, String[] options) {
        this.check = task;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            if (dialog.getSelectedIndex() == 0) {
                new StartAsNewDownloadTask(this, this.check.callback.activity, dialog).execute();
            } else if (dialog.getSelectedIndex() == 1) {
                // Renewing the link is the same step as the file-exists dialog's "update existing
                // link" option.
                new UpdateExistingLinkTask(new FileExistsOptionListener(this.check, this.options), this.check.callback.activity, dialog).execute();
            } else {
                dialog.dismiss();
                this.check.mainDialog.dismiss();
            }
        }
        catch (Throwable throwable) {
            DownloadUtils.showError(this.check.callback.activity, throwable.getMessage());
        }
    }
}
