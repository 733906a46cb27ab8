/*
 * Replaces an existing download with the prepared one in the background. It drops the old entry by
 * key, resets the info and gives it a new file name, optionally stores the login for the host,
 * then saves the info and its thread data. When it finishes, the progress dialog is dismissed.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

public class OverwriteDownloadTask extends DialogTask {

    public final DialogPrepareTask task;

    public OverwriteDownloadTask(DialogPrepareTask task, Activity activity) {
        super(activity);
        this.task = task;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Removal errors are ignored, so a failed removal does not stop the overwrite.
        try {
            DownloadManager.getInstance().removeDownload(task.info.getKey());
        } catch (Throwable ignored) {
        }
        task.info.resetDownload(false, task.skipNameCheck)
                .setFileName(DownloadUtils.createFile(task.listener.activity.getApplicationContext(), task.info, false));
        // Storing the login is optional and its failure is swallowed so the main record update
        // still runs.
        try {
            if (task.trackerBox.isChecked() && task.confirmFlag.get())
                DownloadManager.getInstance().getStore().insertTask(0L,
                        DownloadUtils.getHost(task.info.getUrl()), task.info.getUsername(), task.info.getPassword(),
                        task.startNowBox.isChecked());
        } catch (Exception ignored) {
        }
        DownloadManager.getInstance().getStore().save(task.info, task.threadInfos);

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Closes the prepare task's progress dialog once the background work has ended.
        task.progressDialog.dismiss();
    }
}
