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

/**
 * Marks the info as prepared for adding, attaches its notification and saves it. Any task with the
 * same id is removed first.
 */
public class ConfirmDownloadTask extends DialogTask {
    public final PrepareDownloadTask prepareTask;
    public final DownloadInfo info;
    public final boolean autoCheck;
    public final CheckBox startBox;
    public final AtomicBoolean isMagnet;
    public final CheckBox resumeBox;
    public final List trackers;
    public final MaterialDialog firstDialog;
    public final MaterialDialog secondDialog;

    public ConfirmDownloadTask(PrepareDownloadTask prepareTask, Activity activity, DownloadInfo info, boolean autoCheck, CheckBox startBox, AtomicBoolean isMagnet, CheckBox resumeBox, List trackers, MaterialDialog firstDialog, MaterialDialog secondDialog) {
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
        // The state and notification are set before saving, so the stored record carries them.
        info.updateState(false, autoCheck).setMessage(DownloadUtils.createNotification(prepareTask.owner.mainActivity.getApplicationContext(), info, true));
        try {
            DownloadManager.getInstance().removeTask(info.getId());
        } catch (Throwable e) {}
        try {
            // Only a magnet link with the start box checked gets the extra task row with size 0.
            // An insert failure does not stop the save.
            if (startBox.isChecked() && isMagnet.get()) {
                DownloadManager.getInstance().getStore().insertTask(0L, DownloadUtils.getFileName(info.getUrl()), info.getDirectory(), info.getFlags(), resumeBox.isChecked());
            }
        } catch (Exception e) {}
        DownloadManager.getInstance().getStore().save(info, trackers);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Both dialogs are closed only after the background work ends.
        firstDialog.dismiss();
        secondDialog.dismiss();
    }
}
