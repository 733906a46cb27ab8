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
public class StartDownloadTask extends DialogTask {
    public final SelectOptionClickListener clickListener;
    public final MaterialDialog dialog;

    public StartDownloadTask(SelectOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Headers are built with the last argument true here, unlike the direct download path
        // which passes false.
        clickListener.prepareTask.info.prepareRequest(false, false).setHeaders(DownloadUtils.buildHeaders(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.info, true));
        // Delete failures are ignored so a record that does not exist yet is not an error.
        try {
            DownloadManager.get().deleteRecord(clickListener.prepareTask.info.getId());
        } catch (Throwable ignore) {
        }
        try {
            // Insert failures are swallowed; saving and starting still go ahead.
            if (clickListener.prepareTask.firstCheckBox.isChecked() && clickListener.prepareTask.secondCheckBox.isChecked()) {
                DownloadManager.get().getStore().insertItem(0L, DownloadUtils.normalizePath(clickListener.prepareTask.info.getFilePath()), clickListener.prepareTask.info.getReferrer(), clickListener.prepareTask.info.getCookies(), clickListener.prepareTask.thirdCheckBox.isChecked());
            }
        } catch (Exception ignore) {
        }
        // Save must come before startDownload so the service finds the stored info.
        DownloadManager.get().getStore().saveInfo(clickListener.prepareTask.info, clickListener.prepareTask.option);
        DownloadService.startDownload(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(clickListener.prepareTask.owner.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.owner.downloader.getString(R.string.downloading_file, clickListener.prepareTask.info.getFileName()));
        }
        dialog.dismiss();
        clickListener.prepareTask.optionsDialog.dismiss();
    }
}
