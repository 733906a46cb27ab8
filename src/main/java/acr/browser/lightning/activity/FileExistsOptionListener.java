package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the file-exists dialog; indexes follow the order of the items
 * array.
 */
public class FileExistsOptionListener
implements MaterialDialog.SingleButtonCallback {
    public final ClashCheckTask this$2;
    public final String[] val$options;

    public FileExistsOptionListener(ClashCheckTask task, String[] options) {
        this.this$2 = task;
        this.val$options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            if (dialog.getSelectedIndex() == 0) {
                new NumberedFileTask(this, this.this$2.this$1.this$0, dialog).execute();
            } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
                new OverwriteFileTask(this, this.this$2.this$1.this$0, dialog).execute();
            } else if (this.val$options.length > 4 && dialog.getSelectedIndex() == 3) {
                new UpdateExistingLinkTask(this, this.this$2.this$1.this$0, dialog).execute();
            } else {
                // Cancel closes both this dialog and the main download dialog.
                dialog.dismiss();
                this.this$2.val$mainDialog.dismiss();
            }
        }
        catch (Throwable throwable) {
            DownloadUtils.showError(this.this$2.this$1.this$0, throwable.getMessage());
        }
    }

}
