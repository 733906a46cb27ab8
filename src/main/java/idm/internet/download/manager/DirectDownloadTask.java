package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Starts a download with no choice dialog; only the prepare task's own dialog is closed
 * afterwards.
 */
public class DirectDownloadTask extends DialogTask {
    public final PrepareDownloadTask prepareTask;

    public DirectDownloadTask(PrepareDownloadTask prepareTask, Activity context) {
        super(context);
        this.prepareTask = prepareTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The old record is deleted before headers are built, and a failed delete is ignored.
        try {
            DownloadManager.get().deleteRecord(prepareTask.info.getId());
        } catch (Throwable ignore) {
        }
        // Headers are built with the last argument false, unlike StartDownloadTask which passes
        // true.
        prepareTask.info.setHeaders(DownloadUtils.buildHeaders(prepareTask.owner.downloader.getApplicationContext(), prepareTask.info, false));
        try {
            // The item is inserted only when the first two boxes are both checked; errors here do
            // not stop the download.
            if (prepareTask.firstCheckBox.isChecked() && prepareTask.secondCheckBox.isChecked()) {
                DownloadManager.get().getStore().insertItem(0L, DownloadUtils.normalizePath(prepareTask.info.getFilePath()), prepareTask.info.getReferrer(), prepareTask.info.getCookies(), prepareTask.thirdCheckBox.isChecked());
            }
        } catch (Exception ignore) {
        }
        // Info is saved before the service starts so the service reads the current record.
        DownloadManager.get().getStore().saveInfo(prepareTask.info, prepareTask.option);
        DownloadService.startDownload(prepareTask.owner.downloader.getApplicationContext(), prepareTask.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(prepareTask.owner.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(prepareTask.owner.downloader.getApplicationContext(), prepareTask.owner.downloader.getString(R.string.downloading_file, prepareTask.info.getFileName()));
        }
        prepareTask.dialog.dismiss();
    }
}
