package idm.internet.download.manager;

import download.AppDialog;
import download.DialogButton;
import app.download.DownloadUtils;

/**
 * Handles log file opening from the {@link AppDialog}
 * {@link AppDialog.ClickCallback}.
 */
public class OpenLogClickListener implements AppDialog.ClickCallback {

    public final SaveLogTask task;

    public OpenLogClickListener(SaveLogTask task) {
        this.task = task;
    }

    /**
     * Opens the saved log file; errors surface as a toast.
     */
    @Override
    public void onClick(AppDialog d, DialogButton which) {
        try {
            DownloadUtils.openFile(task.activity, SaveLogTask.getLogFile(task).getPath());
        } catch (Throwable e) {
            DownloadUtils.showToast(task.activity.getApplicationContext(), e.getMessage());
        }
    }
}
