/*
 * Adds the prepared download without a choice dialog. It removes any download with the same key,
 * resets the info, and sets a file name from createFile called with false. It then optionally
 * saves the login and stores the info with its thread infos. onPostExecute shows the toast unless
 * silent mode is on, and closes only the parent dialog, since no choice dialog is held.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class SilentDownloadTask extends DialogTask {

    public final DownloadSetupTask setupTask;

    public SilentDownloadTask(DownloadSetupTask setupTask, Activity activity) {
        super(activity);
        this.setupTask = setupTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Here the removal comes before the reset and file creation, unlike in
            // ImmediateDownloadTask and StartDownloadTask; any failure is swallowed.
            DownloadManager.getInstance().removeDownload(setupTask.downloadInfo.getKey());
        } catch (Throwable ignored) {
        }
        setupTask.downloadInfo.resetDownload(false, false).setFileName(DownloadUtils.createFile(setupTask.owner.downloader.getApplicationContext(),
                        setupTask.downloadInfo, false));
        try {
            // Credentials are saved only if checkBox7 and checkBox8 are both checked.
            if (setupTask.checkBox7.isChecked()) {
                if (setupTask.checkBox8.isChecked()) {
                    DownloadManager.getInstance().getStore().saveCredentials(0L, DownloadUtils.getHost(setupTask.downloadInfo.getUrl()), setupTask.downloadInfo.getUsername(), setupTask.downloadInfo.getPassword(),
                                    setupTask.checkBox9.isChecked(), true, true);
                }
            }
        } catch (Exception ignored) {
        }
        DownloadManager.getInstance().getStore().addDownload(setupTask.downloadInfo, setupTask.threadInfos, true);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!DownloadUtils.getSettings(setupTask.owner.downloader.getApplicationContext()).isSilentMode()) {
            DownloadUtils.showToast(setupTask.owner.downloader.getApplicationContext(),
                    setupTask.owner.downloader.getString(R.string.added_file,
                            setupTask.downloadInfo.getFileName()));
        }
        setupTask.parentDialog.dismiss();
    }
}
