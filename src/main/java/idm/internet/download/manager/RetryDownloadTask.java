/*
 * Background dialog task run for the retry option of the select-option dialog, with the same steps
 * as the resume path. It updates the stored record's URIs from the prepared info and thread infos,
 * then asks the service to resume that record by its URL. Afterwards it shows a toast when
 * isNotified is false and closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class RetryDownloadTask extends DialogTask {
    public final SelectOptionClickListener clickListener;
    public final MaterialDialog dialog;

    public RetryDownloadTask(SelectOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Update and resume both use the existing record's key, so they act on the same record.
        DownloadManager.get().getStore().updateUris(clickListener.prepareTask.downloadRecord.getUrl(), clickListener.prepareTask.downloadInfo, clickListener.prepareTask.threadInfos);
        // Reached only if updateUris did not throw, so no resume is requested after a failed
        // update.
        DownloadService.resumeDownload(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.downloadRecord.getUrl());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(clickListener.prepareTask.clickListener.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.clickListener.downloader.getString(R.string.downloading_file, clickListener.prepareTask.downloadInfo.getFileName()));
        }
        // Both dialogs are dismissed on every completion of onPostExecute.
        dialog.dismiss();
        clickListener.prepareTask.dialog.dismiss();
    }
}
