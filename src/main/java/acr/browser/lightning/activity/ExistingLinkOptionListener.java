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
    public final ClashCheckTask this$2;
    public final String[] val$options;

    public ExistingLinkOptionListener(ClashCheckTask task, String[] options) {
        this.this$2 = task;
        this.val$options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            if (dialog.getSelectedIndex() == 0) {
                new StartAsNewDownloadTask(this, this.this$2.this$1.this$0, dialog).execute();
            } else if (dialog.getSelectedIndex() == 1) {
                // Renewing the link is the same step as the file-exists dialog's "update existing
                // link" option.
                new UpdateExistingLinkTask(new FileExistsOptionListener(this.this$2, this.val$options), this.this$2.this$1.this$0, dialog).execute();
            } else {
                dialog.dismiss();
                this.this$2.val$mainDialog.dismiss();
            }
        }
        catch (Throwable throwable) {
            DownloadUtils.showError(this.this$2.this$1.this$0, throwable.getMessage());
        }
    }
}
