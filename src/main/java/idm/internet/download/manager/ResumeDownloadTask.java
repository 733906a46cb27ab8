/*
 * Background dialog task run for the resume option of the download-option dialog. doInBackground
 * updates the stored record's URIs from the prepared info and thread infos, then asks the download
 * service to resume that record. onPostExecute shows a toast only when isNotified is false, then
 * closes the option dialog and the prepare dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class ResumeDownloadTask extends DialogTask {
    public final DownloadOptionClickListener clickListener;
    public final MaterialDialog dialog;

    public ResumeDownloadTask(DownloadOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The record is keyed by the existing record's key, not the info id, so both calls must
        // use the same key.
        DownloadManager.get().getStore().updateUris(clickListener.prepareTask.downloadRecord.getUrl(), clickListener.prepareTask.downloadInfo, clickListener.prepareTask.threadInfos);
        // The resume request is made only after updateUris returns normally; if it throws, the
        // task ends without resuming.
        DownloadService.resumeDownload(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.downloadRecord.getUrl());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(clickListener.prepareTask.clickListener.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.clickListener.downloader.getApplicationContext(), clickListener.prepareTask.clickListener.downloader.getString(R.string.downloading_file, clickListener.prepareTask.downloadInfo.getFileName()));
        }
        // The option dialog closes first, then the prepare dialog, whether or not the toast was
        // shown.
        dialog.dismiss();
        clickListener.prepareTask.dialog.dismiss();
    }
}
