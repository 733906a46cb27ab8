package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Saves the prepared download with its trackers, first removing any task with the same id.
 */
public class DialogTorrentSaveTask extends DialogTask {
    public final DialogPrepareTask prepareTask;

    public DialogTorrentSaveTask(DialogPrepareTask prepareTask, Activity activity) {
        super(activity);
        this.prepareTask = prepareTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Any task with this info's id is removed first. A failure there is ignored, so the
            // save still runs.
            DownloadManager.getInstance().removeDownload(prepareTask.info.getKey());
        } catch (Throwable e) {}
        try {
            // With both boxes checked the login is also saved for the link's host. A failure
            // there is ignored and the save still happens.
            if (prepareTask.trackerBox.isChecked() && prepareTask.confirmFlag.get()) {
                // The login is stored under the link's host, with 0L as the first argument.
                DownloadManager.getInstance().getStore().insertTask(0L, DownloadUtils.getHost(prepareTask.info.getUrl()), prepareTask.info.getUsername(), prepareTask.info.getPassword(), prepareTask.startNowBox.isChecked());
            }
        } catch (Exception e) {}
        // Saves the new info itself. This task is started only when no stored torrent matched.
        DownloadManager.getInstance().getStore().save(prepareTask.info, prepareTask.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The progress dialog closes only after the save has finished.
        prepareTask.progressDialog.dismiss();
    }
}
