/*
 * Button callback for the download-option dialog that turns the dialog's selected index into a
 * task: 0 adds and starts, 1 or 2 overwrite, and 3 resumes only when items has more than four
 * entries.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class DownloadOptionClickListener implements MaterialDialog.SingleButtonCallback {
    public final PrepareDownloadTask prepareTask;
    public final String[] items;

    public DownloadOptionClickListener(PrepareDownloadTask prepareTask, String[] items) {
        this.prepareTask = prepareTask;
        this.items = items;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() == 0) {
            new AddAndStartDownloadTask(this, prepareTask.clickListener.downloader, dialog).execute();
        } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
            new OverwriteDownloadStartTask(this, prepareTask.clickListener.downloader, dialog).execute();
        } else if (items.length > 4 && dialog.getSelectedIndex() == 3) {
            // the fourth option is only offered when more than four items are listed
            new ResumeDownloadTask(this, prepareTask.clickListener.downloader, dialog).execute();
        } else {
            // Any other index lands here; for example, index 3 with a four-entry items array
            // closes both dialogs without starting a task.
            dialog.dismiss();
            prepareTask.dialog.dismiss();
        }
    }
}
