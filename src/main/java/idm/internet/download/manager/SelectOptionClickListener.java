/*
 * Button callback for the select-option dialog: selected index 0 starts a new-download task, 1
 * starts a retry task, and any other index just closes the dialogs.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class SelectOptionClickListener implements MaterialDialog.SingleButtonCallback {
    public final PrepareDownloadTask prepareTask;

    public SelectOptionClickListener(PrepareDownloadTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() == 0) {
            new SelectNewDownloadTask(this, prepareTask.clickListener.downloader, dialog).execute();
        } else if (dialog.getSelectedIndex() == 1) {
            new RetryDownloadTask(this, prepareTask.clickListener.downloader, dialog).execute();
        } else {
            // No task runs here; the prepare dialog is closed too, so neither dialog is left open.
            dialog.dismiss();
            prepareTask.dialog.dismiss();
        }
    }
}
