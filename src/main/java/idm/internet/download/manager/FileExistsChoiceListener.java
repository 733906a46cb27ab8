/*
 * Button callback that reads the selected row of its dialog's list and starts either a restart or
 * a rename task, or closes the dialogs.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class FileExistsChoiceListener implements MaterialDialog.SingleButtonCallback {

    public final DialogPrepareTask task;

    public FileExistsChoiceListener(DialogPrepareTask task) {
        this.task = task;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() == 0) { //new download
            new RestartDownloadTask(this, task.listener.activity, dialog).execute();
        } else if (dialog.getSelectedIndex() == 1) { //update existing link
            new RenameDownloadTask(this, task.listener.activity, dialog).execute();
        } else { //cancel
            // Any other index cancels, so both this dialog and the task's parent dialog close.
            dialog.dismiss();
            task.parentDialog.dismiss();
        }
    }
}
