/*
 * Handles index 0 of ChoiceClickListener. It resets downloadInfo, names a new file through
 * createFile with true, removes any live download with the same key, saves the login when asked,
 * and adds the info and thread infos to the store. onPostExecute shows the added-file toast with
 * the new name unless silent mode is on, then closes the choice dialog and the parent setup
 * dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class StartDownloadTask extends DialogTask {

    /**
     * Reached through its setupTask for downloadInfo, threadInfos, the checkboxes, owner and
     * parentDialog.
     */
    public final ChoiceClickListener choiceListener;
    public final MaterialDialog dialog;

    public StartDownloadTask(ChoiceClickListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.choiceListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The file name has to be set before the store call at the end of the method, which
        // saves this same download object.
        choiceListener.setupTask.downloadInfo.resetDownload(false, false)
                .setFileName(DownloadUtils.createFile(choiceListener.setupTask.owner.downloader.getApplicationContext(),
                        choiceListener.setupTask.downloadInfo, true));
        try {
            // The removal is wrapped, so a missing or failing download under this key does not
            // stop the store insert.
            DownloadManager.getInstance().removeDownload(choiceListener.setupTask.downloadInfo.getKey());
        } catch (Throwable ignored) {
        }
        try {
            // The login is saved only when both boxes are checked; any exception there is
            // ignored, so the main insert still happens.
            if (choiceListener.setupTask.checkBox7.isChecked()) {
                if (choiceListener.setupTask.checkBox8.isChecked()) {
                    DownloadManager.getInstance().getStore().
                            saveCredentials(0L, DownloadUtils.getHost(choiceListener.setupTask.downloadInfo.getUrl()),
                                    choiceListener.setupTask.downloadInfo.getUsername(),
                                    choiceListener.setupTask.downloadInfo.getPassword(),
                                    choiceListener.setupTask.checkBox9.isChecked(), true, true);
                }
            }
        } catch (Exception ignored) {
        }
        // Unlike the calls above, a failure here is not caught and leaves doInBackground with the
        // exception.
        DownloadManager.getInstance().getStore().addDownload(choiceListener.setupTask.downloadInfo,
                choiceListener.setupTask.threadInfos, true);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The silent-mode setting only suppresses the toast; the dialogs are closed either way.
        if (!DownloadUtils.getSettings(choiceListener.setupTask.owner.downloader.getApplicationContext()).isSilentMode()) {
            DownloadUtils.showToast(choiceListener.setupTask.owner.downloader.getApplicationContext(),
                    choiceListener.setupTask.owner.downloader.getString(R.string.added_file,
                            choiceListener.setupTask.downloadInfo.getFileName()));
        }
        dialog.dismiss();
        choiceListener.setupTask.parentDialog.dismiss();
    }
}
