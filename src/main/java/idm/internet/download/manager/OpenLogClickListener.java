/*
 * Opens the log file saved by a SaveLogTask when the dialog's neutral button is pressed, showing
 * any error's message as a toast.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;

/**
 * Handles log file opening from the {@link MaterialDialog}
 * {@link MaterialDialog.SingleButtonCallback}.
 */
public class OpenLogClickListener implements MaterialDialog.SingleButtonCallback {

    public final SaveLogTask task;

    public OpenLogClickListener(SaveLogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(MaterialDialog d, DialogAction which) {
        try {
            // logFile is read at click time; the dialog offering this button is built only after a
            // save that left no result message.
            DownloadUtils.openFile(task.activity, SaveLogTask.getLogFile(task).getPath());
        } catch (Throwable e) {
            DownloadUtils.showToast(task.activity.getApplicationContext(), e.getMessage());
        }
    }
}
