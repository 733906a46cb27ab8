/*
 * Saves the download held by the FileExistsChoiceListener's task under the name returned by
 * DownloadUtils.createFile, then closes the choice dialog and that task's parent dialog.
 * doInBackground resets the info using skipNameCheck and names it. It then removes any task with
 * the same key and stores the host login when trackerBox and confirmFlag are both on. Last, it
 * saves the info with the task's threadInfos.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

public class RestartDownloadTask extends DialogTask {
    public final FileExistsChoiceListener listener;
    public final MaterialDialog dialog;

    public RestartDownloadTask(FileExistsChoiceListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        listener.task.info
                .resetDownload(false, listener.task.skipNameCheck)
                .setFileName(DownloadUtils.createFile(
        listener.task.listener.activity.getApplicationContext(),
                listener.task.info,
                true));

        try {
            // Any error from removeTask is swallowed, so the login insert and the save still
            // happen.
            DownloadManager.getInstance().removeTask(listener.task.info.getKey());
        } catch (Throwable e) {}
        // With both boxes on, the login is stored for the host. An insert failure is ignored, so
        // the save still runs.
        try {
            if (listener.task.trackerBox.isChecked() && listener.task.confirmFlag.get()) {
                // The last flag of the stored login comes from startNowBox, and the first argument
                // is always 0L.
                DownloadManager.getInstance().getStore().insertTask(0L, DownloadUtils.getHost(listener.task.info.getUrl()), listener.task.info.getUsername(), listener.task.info.getPassword(), listener.task.startNowBox.isChecked());
            }
        } catch (Exception e) {}
        // The save has no catch, so its failure leaves doInBackground as a thrown error.
        DownloadManager.getInstance().getStore().save(listener.task.info, listener.task.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        dialog.dismiss();
        // Both dialogs are closed here: the one passed to this task and the parent dialog owned by
        // the listener's task.
        listener.task.parentDialog.dismiss();
    }
}
