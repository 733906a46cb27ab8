/*
 * Acts on the OK button of the file-exists dialog according to the selected row. Row 0 starts a
 * numbered copy. Rows 1 and 2 both run OverwriteFileTask, which reads the row again to tell them
 * apart. Row 3 updates the existing link only when five options were offered. Any other row,
 * including Cancel, closes both dialogs.
 */
package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class FileExistsOptionListener
implements MaterialDialog.SingleButtonCallback {
    public final ClashCheckTask check;
    public final String[] options;

    public FileExistsOptionListener(ClashCheckTask task, String[] options) {
        this.check = task;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            if (dialog.getSelectedIndex() == 0) {
                new NumberedFileTask(this, this.check.callback.activity, dialog).execute();
            } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
                new OverwriteFileTask(this, this.check.callback.activity, dialog).execute();
            } else if (this.options.length > 4 && dialog.getSelectedIndex() == 3) {
                new UpdateExistingLinkTask(this, this.check.callback.activity, dialog).execute();
            } else {
                dialog.dismiss();
                this.check.mainDialog.dismiss();
            }
        }
        catch (Throwable throwable) {
            // Failures while starting a task are reported through showError and are not rethrown.
            DownloadUtils.showError(this.check.callback.activity, throwable.getMessage());
        }
    }

}
