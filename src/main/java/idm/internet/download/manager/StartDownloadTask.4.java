package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Saves the prepared download with its trackers, first removing any task with the same id.
 */
public class StartDownloadTask extends DialogTask {
    public final PrepareDownloadTask prepareTask;

    public StartDownloadTask(PrepareDownloadTask prepareTask, Activity activity) {
        super(activity);
        this.prepareTask = prepareTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            DownloadManager.getInstance().removeTask(prepareTask.info.getId());
        } catch (Throwable e) {}
        try {
            // A magnet link with the start box checked also inserts a task row named after the
            // link's file name, with size 0. A failure there is ignored and the save still
            // happens.
            if (prepareTask.startBox.isChecked() && prepareTask.isMagnetLink.get()) {
                DownloadManager.getInstance().getStore().insertTask(0L, DownloadUtils.getFileName(prepareTask.info.getUrl()), prepareTask.info.getDirectory(), prepareTask.info.getFlags(), prepareTask.resumeBox.isChecked());
            }
        } catch (Exception e) {}
        DownloadManager.getInstance().getStore().save(prepareTask.info, prepareTask.trackers);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        prepareTask.secondDialog.dismiss();
    }
}
