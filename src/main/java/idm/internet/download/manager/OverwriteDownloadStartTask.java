package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Background task behind choices 1 and 2 of the download option dialog: applies options, replaces
 * any stored record and starts the download.
 */
public class OverwriteDownloadStartTask extends DialogTask {
    public final DownloadOptionClickListener clickListener;
    public final MaterialDialog dialog;

    /**
     * The listener's prepareTask supplies the info, thread infos and check boxes read below. The
     * dialog's selected index picks the extra delete step.
     */
    public OverwriteDownloadStartTask(DownloadOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // Options are applied before any other step, so every later step reads the info as
        // applyOptions leaves it.
        DownloadUtils.applyOptions(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.downloadInfo, true);
        // Only choice 2 asks the store for a folder; choice 1 skips this step.
        if (dialog.getSelectedIndex() == 2) {
            DownloadManager.get().getStore().deleteDownloadsByPathAndName(clickListener.prepareTask.downloadInfo.getFolder(), clickListener.prepareTask.downloadInfo.getFileName());
        }
        // A failed delete is ignored, so a missing old record never stops the new download.
        try {
            // The old record is removed by this info's key. When choice 2 ran, the delete by
            // folder and name has already happened.
            DownloadManager.get().removeDownload(clickListener.prepareTask.downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        try {
            // The item is inserted only when both of the first two boxes are checked; the third
            // box only sets its last flag.
            if (clickListener.prepareTask.trackersBox.isChecked() && clickListener.prepareTask.optionBox.isChecked()) {
                // Any exception from the box checks or the insert is dropped, and the download is
                // still stored and started below.
                DownloadManager.get().getStore().saveCredentials(0L, DownloadUtils.getHost(clickListener.prepareTask.downloadInfo.getUrl()), clickListener.prepareTask.downloadInfo.getUsername(), clickListener.prepareTask.downloadInfo.getPassword(), clickListener.prepareTask.extraBox.isChecked(), true, true);
            }
        } catch (Exception ignore) {
        }
        // Info is saved before the service starts, so the service can read the stored record.
        DownloadManager.get().getStore().addDownload(clickListener.prepareTask.downloadInfo, clickListener.prepareTask.threadInfos, true);
        DownloadService.startDownload(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // Runs on the UI thread after the work; both dialogs close whether or not the toast is
        // shown.
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(clickListener.prepareTask.clickListener.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.clickListener.downloader.getString(R.string.downloading_file, clickListener.prepareTask.downloadInfo.getFileName()));
        }
        dialog.dismiss();
        // This task's dialog closes first, then the prepare task's dialog.
        clickListener.prepareTask.dialog.dismiss();
    }
}
