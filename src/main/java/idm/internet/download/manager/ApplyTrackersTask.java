/*
 * Updates an existing stored download and then closes the two dialogs that led to it.
 * doInBackground hands the store three things: the URL of the prepare task's record as the lookup
 * value, this DownloadInfo, and the tracker list. onPostExecute lets the DialogTask base handle
 * the result first and then dismisses firstDialog and secondDialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.DialogTask;

import java.util.List;

public class ApplyTrackersTask extends DialogTask {
    public final DialogPrepareTask prepareTask;
    public final DownloadInfo info;
    public final List trackers;
    public final MaterialDialog firstDialog;
    public final MaterialDialog secondDialog;

    public ApplyTrackersTask(DialogPrepareTask prepareTask, Activity activity, DownloadInfo info, List trackers, MaterialDialog firstDialog, MaterialDialog secondDialog) {
        super(activity);
        this.prepareTask = prepareTask;
        this.info = info;
        this.trackers = trackers;
        this.firstDialog = firstDialog;
        this.secondDialog = secondDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The stored download the record points to gets this download's links.
        DownloadManager.getInstance().getStore().updateUris(prepareTask.record.getUrl(), info, trackers);
        // The task produces no value; all of its effect is the store update above.
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        firstDialog.dismiss();
        secondDialog.dismiss();
    }
}
