/*
 * Shares the log file saved by a SaveLogTask when the dialog's positive button is pressed, using a
 * share title built from the app name; any failure is shown as a toast.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Handles log file sharing from the {@link MaterialDialog}
 * {@link MaterialDialog.SingleButtonCallback}.
 */
public class ShareLogClickListener implements MaterialDialog.SingleButtonCallback {

    public final SaveLogTask task;

    public ShareLogClickListener(SaveLogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(MaterialDialog d, DialogAction which) {
        try {
            // The path comes from the task's logFile at click time, which is set whenever this
            // dialog was shown.
            DownloadUtils.shareFile(task.activity, task.activity.getString(R.string.share_app_log,
                    task.activity.getString(R.string.my_app_name)), null,
                    SaveLogTask.getLogFile(task).getPath());
        } catch (Throwable e) {
            DownloadUtils.showToast(task.activity.getApplicationContext(), e.getMessage());
        }
    }
}
