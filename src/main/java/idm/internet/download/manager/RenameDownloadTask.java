package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Stores the download of the prepare task under its new name, then closes the choice dialog and
 * the download dialog.
 */
public class RenameDownloadTask extends DialogTask {
    public final FileExistsChoiceListener listener;
    public final MaterialDialog dialog;

    public RenameDownloadTask(FileExistsChoiceListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadManager.getInstance().getStore().saveAs(PrepareDownloadTask.getPrepareTask(listener.prepareTask).getNewName(), listener.prepareTask.info, listener.prepareTask.trackers);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        dialog.dismiss();
        listener.prepareTask.downloadDialog.dismiss();
    }
}
