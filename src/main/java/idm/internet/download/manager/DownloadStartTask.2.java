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
public class DownloadStartTask extends DialogTask {
    public final DownloadOptionClickListener clickListener;
    public final MaterialDialog dialog;

    public DownloadStartTask(DownloadOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        DownloadUtils.applyOptions(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.info, true);
        // Only choice 2 asks the store for a folder; choice 1 skips this step.
        if (dialog.getSelectedIndex() == 2) {
            DownloadManager.get().getStore().getFolder(clickListener.prepareTask.info.getUrl(), clickListener.prepareTask.info.getFileName());
        }
        // A failed delete is ignored, so a missing old record never stops the new download.
        try {
            DownloadManager.get().deleteRecord(clickListener.prepareTask.info.getId());
        } catch (Throwable ignore) {
        }
        try {
            // The item is inserted only when both of the first two boxes are checked; the third
            // box only sets its last flag.
            if (clickListener.prepareTask.firstCheckBox.isChecked() && clickListener.prepareTask.secondCheckBox.isChecked()) {
                DownloadManager.get().getStore().insertItem(0L, DownloadUtils.normalizePath(clickListener.prepareTask.info.getFilePath()), clickListener.prepareTask.info.getReferrer(), clickListener.prepareTask.info.getCookies(), clickListener.prepareTask.thirdCheckBox.isChecked());
            }
        } catch (Exception ignore) {
        }
        // Info is saved before the service starts, so the service can read the stored record.
        DownloadManager.get().getStore().saveInfo(clickListener.prepareTask.info, clickListener.prepareTask.option);
        DownloadService.startDownload(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // Runs on the UI thread after the work; both dialogs close whether or not the toast is
        // shown.
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(clickListener.prepareTask.owner.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.owner.downloader.getString(R.string.downloading_file, clickListener.prepareTask.info.getFileName()));
        }
        dialog.dismiss();
        clickListener.prepareTask.optionsDialog.dismiss();
    }
}
