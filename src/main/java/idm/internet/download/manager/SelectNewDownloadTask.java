package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Background task for choice 0 of the select dialog: rebuilds request headers, replaces any old
 * record and starts the download.
 */
public class SelectNewDownloadTask extends DialogTask {
    public final SelectOptionClickListener clickListener;
    public final MaterialDialog dialog;

    public SelectNewDownloadTask(SelectOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    /**
     * Unlike the overwrite task, no options are applied and nothing is deleted by folder and name.
     * The info is reset and given a fresh file name before its old record is removed.
     */
    @Override
    public Void doInBackground() throws Throwable {
        // The file name is made with the last argument true here, unlike the direct download
        // path which passes false.
        clickListener.prepareTask.downloadInfo.resetDownload(false, false).setFileName(DownloadUtils.createFile(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.downloadInfo, true));
        // Delete failures are ignored so a record that does not exist yet is not an error.
        try {
            DownloadManager.get().removeDownload(clickListener.prepareTask.downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        try {
            // Insert failures are swallowed; saving and starting still go ahead.
            if (clickListener.prepareTask.trackersBox.isChecked() && clickListener.prepareTask.optionBox.isChecked()) {
                // These are the same boxes and arguments as in the overwrite task, so both paths
                // store the same credentials record.
                DownloadManager.get().getStore().saveCredentials(0L, DownloadUtils.getHost(clickListener.prepareTask.downloadInfo.getUrl()), clickListener.prepareTask.downloadInfo.getUsername(), clickListener.prepareTask.downloadInfo.getPassword(), clickListener.prepareTask.extraBox.isChecked(), true, true);
            }
        } catch (Exception ignore) {
        }
        // Save must come before startDownload so the service finds the stored info.
        DownloadManager.get().getStore().addDownload(clickListener.prepareTask.downloadInfo, clickListener.prepareTask.threadInfos, true);
        DownloadService.startDownload(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(clickListener.prepareTask.clickListener.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.clickListener.downloader.getString(R.string.downloading_file, clickListener.prepareTask.downloadInfo.getFileName()));
        }
        // The toast above shows the name createFile gave. Then this dialog closes, followed by the
        // prepare task's dialog.
        dialog.dismiss();
        clickListener.prepareTask.dialog.dismiss();
    }
}
