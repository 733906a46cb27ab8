/*
 * Confirms a download and saves it to the store, guided by a choice dialog, then closes that
 * dialog and secondDialog. doInBackground resets the DownloadInfo and lets
 * DownloadUtils.configureDownload set it up. For choice index 2 it first clears stored downloads
 * with the same folder and file name. It then removes any running download with the same key, may
 * store the host login, and saves the info with its trackers. The steps must keep this order,
 * because the later ones read the folder, name and key that the earlier ones leave on info.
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

public class ConfirmDownloadWithDialogsTask extends DialogTask {
    public final DialogPrepareTask prepareTask;
    public final DownloadInfo info;
    public final boolean autoCheck;
    public final MaterialDialog choiceDialog;
    public final CheckBox startBox;
    public final AtomicBoolean isMagnet;
    public final CheckBox resumeBox;
    public final List trackers;
    public final MaterialDialog secondDialog;

    public ConfirmDownloadWithDialogsTask(DialogPrepareTask prepareTask, Activity activity, DownloadInfo info, boolean autoCheck, MaterialDialog choiceDialog, CheckBox startBox, AtomicBoolean isMagnet, CheckBox resumeBox, List trackers, MaterialDialog secondDialog) {
        super(activity);
        this.prepareTask = prepareTask;
        this.info = info;
        this.autoCheck = autoCheck;
        this.choiceDialog = choiceDialog;
        this.startBox = startBox;
        this.isMagnet = isMagnet;
        this.resumeBox = resumeBox;
        this.trackers = trackers;
        this.secondDialog = secondDialog;
    }

    @Override
    public Void doInBackground() {
        // The reset runs before configureDownload, so nothing configureDownload sets on info is
        // undone by it. autoCheck is passed as the second flag.
        info.resetDownload(false, autoCheck);
        DownloadUtils.configureDownload(prepareTask.listener.activity.getApplicationContext(), info, true);
        // Index 2 of the choice dialog also removes the stored downloads of this folder and file
        // name before the record is saved.
        if (choiceDialog.getSelectedIndex() == 2) {
            // Folder and file name are read after configureDownload, so they are the values
            // present once it has run.
            DownloadManager.getInstance().getStore().deleteDownloadsByPathAndName(info.getFolder(), info.getFileName());
        }
        try {
            // A failure to remove the running download is swallowed, so the steps below are not
            // skipped.
            DownloadManager.getInstance().removeDownload(info.getKey());
        } catch (Throwable e) {}
        // A failure while saving the login is ignored, so the save below still runs.
        try {
            if (startBox.isChecked() && isMagnet.get()) {
                // The login goes in under the host of the download URL, with 0L as the first
                // argument and resumeBox's state as the last flag.
                DownloadManager.getInstance().getStore().insertTask(0L, DownloadUtils.getHost(info.getUrl()), info.getUsername(), info.getPassword(), resumeBox.isChecked());
            }
        } catch (Exception e) {}
        // This save is unguarded, so an unchecked error here ends doInBackground.
        DownloadManager.getInstance().getStore().save(info, trackers);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        choiceDialog.dismiss();
        secondDialog.dismiss();
    }
}
