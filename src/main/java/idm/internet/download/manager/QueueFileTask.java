/*
 * Runs the update-link choice of DownloadActionListener. It passes the URL of setupTask.dr, the
 * new downloadInfo and its threadInfos to the store's updateUris, without resetting the info,
 * creating a file or saving credentials. onPostExecute then shows the added-file toast unless
 * silent mode is on, and closes the choice dialog and the parent dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Update-link choice: the stored download of the same link takes this download's links.
 */
public class QueueFileTask extends DialogTask {

    public final DownloadActionListener downloadListener;
    public final MaterialDialog dialog;

    /**
     * Holds the listener only to reach its setupTask for dr, downloadInfo, threadInfos, owner and
     * parentDialog.
     */
    public QueueFileTask(DownloadActionListener listener,
                         Activity activity, MaterialDialog dialog) {
        super(activity);
        this.downloadListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Updates the stored download the record points to, while the toast below shows the new
        // download's getFileName().
        DownloadManager.getInstance().getStore().
                updateUris(downloadListener.setupTask.dr.getUrl(),
                        downloadListener.setupTask.downloadInfo,
                        downloadListener.setupTask.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Silent mode is read from the settings at this point, after the update, and it only
        // decides whether the toast appears.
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
