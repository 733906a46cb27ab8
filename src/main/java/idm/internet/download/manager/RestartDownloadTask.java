package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Restarts the download of the prepare task from the file-exists choice: the state is reset, the
 * old task is removed and the download is saved again.
 */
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
        // The state must be updated before saving, because the saved record takes it from this
        // info.
        listener.prepareTask.info
                .updateState(false, listener.prepareTask.autoCheck)
                .setMessage(DownloadUtils.createNotification(
        listener.prepareTask.owner.mainActivity.getApplicationContext(),
                listener.prepareTask.info,
                true));

        try {
            DownloadManager.getInstance().removeTask(listener.prepareTask.info.getId());
        } catch (Throwable e) {}
        // A magnet link with the start box checked adds a task row with size 0. An insert failure
        // is ignored, so the save still runs.
        try {
            if (listener.prepareTask.startBox.isChecked() && listener.prepareTask.isMagnetLink.get()) {
                DownloadManager.getInstance().getStore().insertTask(0L, DownloadUtils.getFileName(listener.prepareTask.info.getUrl()), listener.prepareTask.info.getDirectory(), listener.prepareTask.info.getFlags(), listener.prepareTask.resumeBox.isChecked());
            }
        } catch (Exception e) {}
        DownloadManager.getInstance().getStore().save(listener.prepareTask.info, listener.prepareTask.trackers);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The choice dialog and the download dialog close together once saving ends.
        dialog.dismiss();
        listener.prepareTask.downloadDialog.dismiss();
    }
}
