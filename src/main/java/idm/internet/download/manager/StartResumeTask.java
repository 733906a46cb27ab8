/*
 * Handles indexes 1 and 2 of ChoiceClickListener. It resets downloadInfo and calls
 * configureDownload instead of creating a new file, and for index 2 it first deletes stored
 * downloads with the same folder and file name. Then, like the other choice tasks, it removes any
 * live download with this key, saves the login when asked and adds the info to the store.
 * onPostExecute shows the toast and closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class StartResumeTask extends DialogTask {

    public final ChoiceClickListener choiceListener;
    public final MaterialDialog dialog;

    public StartResumeTask(ChoiceClickListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.choiceListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The result of resetDownload is not used here; configureDownload gets downloadInfo
        // itself, with true, and no file name is set in this method.
        choiceListener.setupTask.downloadInfo.resetDownload(false, false);
        DownloadUtils.configureDownload(
                choiceListener.setupTask.owner.downloader.getApplicationContext(),
                choiceListener.setupTask.downloadInfo, true);

        // The same dialog's selection is read again here, so index 1 keeps other stored downloads
        // at that path and name, while index 2 deletes them before the new one is added.
        if (dialog.getSelectedIndex() == 2) {
            DownloadManager.getInstance().getStore().
                    deleteDownloadsByPathAndName(choiceListener.setupTask.downloadInfo.getFolder(),
                            choiceListener.setupTask.downloadInfo.getFileName());
        }
        try {
            // Failures to remove are ignored, so the insert below still runs.
            DownloadManager.getInstance().removeDownload(choiceListener.setupTask.downloadInfo.getKey());
        } catch (Throwable ignored) {
        }
        try {
            if (choiceListener.setupTask.checkBox7.isChecked()) {
                if (choiceListener.setupTask.checkBox8.isChecked()) {
                    DownloadManager.getInstance().getStore().saveCredentials(0L, DownloadUtils.getHost(choiceListener.setupTask.downloadInfo.getUrl()), choiceListener.setupTask.downloadInfo.getUsername(), choiceListener.setupTask.downloadInfo.getPassword(),
                                    choiceListener.setupTask.checkBox9.isChecked(), true, true);
                }
            }
        } catch (Exception ignored) {
        }
        DownloadManager.getInstance().getStore().addDownload(choiceListener.setupTask.downloadInfo, choiceListener.setupTask.threadInfos, true);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!DownloadUtils.getSettings(choiceListener.setupTask.owner.downloader.getApplicationContext()).
                isSilentMode()) {
            DownloadUtils.showToast(choiceListener.setupTask.owner.downloader.getApplicationContext(),
                    choiceListener.setupTask.owner.downloader.getString(R.string.added_file,
                            choiceListener.setupTask.downloadInfo.getFileName()));
        }

        dialog.dismiss();
        choiceListener.setupTask.parentDialog.dismiss();
    }
}
