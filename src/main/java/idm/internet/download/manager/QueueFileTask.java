package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Queue path: stores the download under the name from the name field without starting it.
 */
public class QueueFileTask extends DialogTask {

    public final DownloadActionListener downloadListener;
    public final MaterialDialog dialog;

    public QueueFileTask(DownloadActionListener listener,
                         Activity activity, MaterialDialog dialog) {
        super(activity);
        this.downloadListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Uses the typed name text, while the toast below shows download.getFileName().
        DownloadManager.getInstance().getStore().
                insertWithName(DownloadSetupTask.getNameInput(downloadListener.setupTask).getText(),
                        downloadListener.setupTask.download,
                        downloadListener.setupTask.folder);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!DownloadUtils.getSettings(downloadListener.setupTask.installer.downloader.getApplicationContext()).
                isSilentMode()) {
            DownloadUtils.showToast(downloadListener.setupTask.installer.downloader.getApplicationContext(),
                    downloadListener.setupTask.installer.downloader.getString(R.string.added_file,
                            downloadListener.setupTask.download.getFileName()));
        }
        // Closes the action dialog first, then the setup dialog.
        dialog.dismiss();
        downloadListener.setupTask.dialog.dismiss();
    }
}
