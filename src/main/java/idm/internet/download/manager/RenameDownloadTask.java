package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Gives the stored download that the record points to the links of the prepared download, then
 * closes the choice dialog and the download dialog.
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
        DownloadManager.getInstance().getStore().updateUris(listener.task.record.getUrl(), listener.task.info, listener.task.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        dialog.dismiss();
        listener.task.parentDialog.dismiss();
    }
}
