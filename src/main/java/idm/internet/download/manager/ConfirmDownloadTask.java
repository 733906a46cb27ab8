/*
 * Saves a prepared download to the store and then closes two dialogs. doInBackground resets the
 * DownloadInfo and names it from DownloadUtils.createFile. It then removes any running download
 * with the same key and, when startBox and isMagnet are both set, stores the login for the URL's
 * host. Last, it saves the info together with the tracker list. onPostExecute dismisses
 * firstDialog and secondDialog after the base class has handled the result.
 */
package idm.internet.download.manager;

import android.app.Activity;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfirmDownloadTask extends DialogTask {
    public final DialogPrepareTask prepareTask;
    public final DownloadInfo info;
    public final boolean autoCheck;
    public final CheckBox startBox;
    public final AtomicBoolean isMagnet;
    public final CheckBox resumeBox;
    public final List trackers;
    public final MaterialDialog firstDialog;
    public final MaterialDialog secondDialog;

    public ConfirmDownloadTask(DialogPrepareTask prepareTask, Activity activity, DownloadInfo info, boolean autoCheck, CheckBox startBox, AtomicBoolean isMagnet, CheckBox resumeBox, List trackers, MaterialDialog firstDialog, MaterialDialog secondDialog) {
        super(activity);
        this.prepareTask = prepareTask;
        this.info = info;
        this.autoCheck = autoCheck;
        this.startBox = startBox;
        this.isMagnet = isMagnet;
        this.resumeBox = resumeBox;
        this.trackers = trackers;
        this.firstDialog = firstDialog;
        this.secondDialog = secondDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The download is reset and named before saving, so the stored record carries them.
        info.resetDownload(false, autoCheck).setFileName(DownloadUtils.createFile(prepareTask.listener.activity.getApplicationContext(), info, true));
        try {
            // Whatever this removal throws is swallowed, so the login insert and the save below
            // still run.
            DownloadManager.getInstance().removeDownload(info.getKey());
        } catch (Throwable e) {}
        try {
            // The login is saved for the host only when both boxes are checked. An insert
            // failure does not stop the save.
            if (startBox.isChecked() && isMagnet.get()) {
                // The host is taken from the download URL and the first argument is always 0L. The
                // last flag is the state of resumeBox when the task runs.
                DownloadManager.getInstance().getStore().insertTask(0L, DownloadUtils.getHost(info.getUrl()), info.getUsername(), info.getPassword(), resumeBox.isChecked());
            }
        } catch (Exception e) {}
        // The save is not wrapped, so an error here leaves doInBackground through its throws
        // Throwable.
        DownloadManager.getInstance().getStore().save(info, trackers);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        firstDialog.dismiss();
        secondDialog.dismiss();
    }
}
