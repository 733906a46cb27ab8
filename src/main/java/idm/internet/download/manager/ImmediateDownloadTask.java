package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Start path for the download-action dialog; its steps match the choice-dialog start task.
 */
public class ImmediateDownloadTask extends DialogTask<Void> {

    public final DownloadActionListener downloadListener;
    public final MaterialDialog dialog;

    public ImmediateDownloadTask(DownloadActionListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.downloadListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The intent must be attached before the insert at the end, which saves this download
        // object.
        downloadListener.setupTask.download.prepare(false, false).
                withIntent(DownloadUtils.createIntent(downloadListener.setupTask.installer.downloader.getApplicationContext(),
                        downloadListener.setupTask.download, true));
        try {
            // Removal errors are ignored so that a download that is not running still gets stored.
            DownloadManager.getInstance().removeDownload(downloadListener.setupTask.download.getId());
        } catch (Throwable ignored) {
        }
        try {
            // The extra entry is added only when both boxes are checked, and its exceptions are
            // swallowed.
            if (downloadListener.setupTask.startBox.isChecked()) {
                if (downloadListener.setupTask.confirmBox.isChecked()) {
                    DownloadManager.getInstance().getStore().
                            addDownload(0L, DownloadUtils.resolveFolder(downloadListener.setupTask.download.getFolderPath()),
                                    downloadListener.setupTask.download.getUrl(),
                                    downloadListener.setupTask.download.getHeaders(),
                                    downloadListener.setupTask.optionBox.isChecked());
                }
            }
        } catch (Exception ignored) {
        }
        // Always attempted; an exception thrown here is not caught.
        DownloadManager.getInstance().getStore().insertDownload(downloadListener.setupTask.download,
                downloadListener.setupTask.folder);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The toast is suppressed in silent mode, but dismissal always happens.
        if (!DownloadUtils.getSettings(downloadListener.setupTask.installer.downloader.getApplicationContext()).
                isSilentMode()) {
            DownloadUtils.showToast(downloadListener.setupTask.installer.downloader.getApplicationContext(),
                    downloadListener.setupTask.installer.downloader.getString(R.string.added_file,
                            downloadListener.setupTask.download.getFileName()));
        }
        dialog.dismiss();
        downloadListener.setupTask.dialog.dismiss();
    }
}
