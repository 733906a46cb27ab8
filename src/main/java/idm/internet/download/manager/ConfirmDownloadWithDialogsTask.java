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
 * Like ConfirmDownloadTask, but the chosen option of the choice dialog decides whether the stored
 * file entry is renamed first.
 */
public class ConfirmDownloadWithDialogsTask extends DialogTask {
    public final PrepareDownloadTask prepareTask;
    public final DownloadInfo info;
    public final boolean autoCheck;
    public final MaterialDialog choiceDialog;
    public final CheckBox startBox;
    public final AtomicBoolean isMagnet;
    public final CheckBox resumeBox;
    public final List trackers;
    public final MaterialDialog secondDialog;

    public ConfirmDownloadWithDialogsTask(PrepareDownloadTask prepareTask, Activity activity, DownloadInfo info, boolean autoCheck, MaterialDialog choiceDialog, CheckBox startBox, AtomicBoolean isMagnet, CheckBox resumeBox, List trackers, MaterialDialog secondDialog) {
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
        info.updateState(false, autoCheck);
        DownloadUtils.showNotification(prepareTask.owner.mainActivity.getApplicationContext(), info, true);
        // Index 2 of the choice dialog renames the stored file entry from the saved name to the
        // current name before the record is saved.
        if (choiceDialog.getSelectedIndex() == 2) {
            DownloadManager.getInstance().getStore().updateFile(info.getSavedName(), info.getName());
        }
        try {
            DownloadManager.getInstance().removeTask(info.getId());
        } catch (Throwable e) {}
        // A failure while inserting the magnet task row is ignored, so the save below still runs.
        try {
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
        choiceDialog.dismiss();
        secondDialog.dismiss();
    }
}
