/*
 * Starts the prepared download right away. It resets setupTask.downloadInfo, gives it a newly
 * created file name, drops any running download with the same key, optionally saves the login, and
 * adds the download and its thread infos to the store. onPostExecute then reports the file name
 * unless silent mode is on, and closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class ImmediateDownloadTask extends DialogTask {

    public final DownloadActionListener downloadListener;
    public final MaterialDialog dialog;

    public ImmediateDownloadTask(DownloadActionListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.downloadListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The name from createFile, called with true, is set before addDownload below, so the
        // stored record carries it.
        downloadListener.setupTask.downloadInfo.resetDownload(false, false).setFileName(DownloadUtils.createFile(downloadListener.setupTask.owner.downloader.getApplicationContext(),
                        downloadListener.setupTask.downloadInfo, true));
        try {
            // Any failure to remove an existing download under this key is swallowed, so the add
            // still runs.
            DownloadManager.getInstance().removeDownload(downloadListener.setupTask.downloadInfo.getKey());
        } catch (Throwable ignored) {
        }
        try {
            // Credentials for the URL's host are saved only when checkBox7 and checkBox8 are both
            // checked; checkBox9 is passed on as a flag, and exceptions here are ignored.
            if (downloadListener.setupTask.checkBox7.isChecked()) {
                if (downloadListener.setupTask.checkBox8.isChecked()) {
                    DownloadManager.getInstance().getStore().saveCredentials(0L, DownloadUtils.getHost(downloadListener.setupTask.downloadInfo.getUrl()), downloadListener.setupTask.downloadInfo.getUsername(), downloadListener.setupTask.downloadInfo.getPassword(),
                                    downloadListener.setupTask.checkBox9.isChecked(), true, true);
                }
            }
        } catch (Exception ignored) {
        }
        DownloadManager.getInstance().getStore().addDownload(downloadListener.setupTask.downloadInfo, downloadListener.setupTask.threadInfos, true);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!DownloadUtils.getSettings(downloadListener.setupTask.owner.downloader.getApplicationContext()).
                isSilentMode()) {
            DownloadUtils.showToast(downloadListener.setupTask.owner.downloader.getApplicationContext(),
                    downloadListener.setupTask.owner.downloader.getString(R.string.added_file,
                            downloadListener.setupTask.downloadInfo.getFileName()));
        }
        dialog.dismiss();
        downloadListener.setupTask.parentDialog.dismiss();
    }
}
