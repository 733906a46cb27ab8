/*
 * Background dialog task that registers a prepared download and starts it, then reports back on
 * the UI side. doInBackground first calls removeDownload for the info's key, then builds the file
 * name, may save credentials, stores the download with its thread infos and asks the service to
 * start it. onPostExecute then shows a toast when the settings say isNotified is false and closes
 * the prepare dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class DirectDownloadTask extends DialogTask {
    public final PrepareDownloadTask prepareTask;

    public DirectDownloadTask(PrepareDownloadTask prepareTask, Activity context) {
        super(context);
        this.prepareTask = prepareTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Any throwable from the removal is ignored, so the steps below run whether or not it
            // succeeds.
            DownloadManager.get().removeDownload(prepareTask.downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        // The file name is made with the last argument false, unlike SelectNewDownloadTask which
        // passes true.
        prepareTask.downloadInfo.setFileName(DownloadUtils.createFile(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.downloadInfo, false));
        try {
            // Credentials are saved only when both the trackers box and the option box are
            // checked, with the extra box's state passed through; an exception skips saving but
            // the download is still added.
            if (prepareTask.trackersBox.isChecked() && prepareTask.optionBox.isChecked()) {
                DownloadManager.get().getStore().saveCredentials(0L, DownloadUtils.getHost(prepareTask.downloadInfo.getUrl()), prepareTask.downloadInfo.getUsername(), prepareTask.downloadInfo.getPassword(), prepareTask.extraBox.isChecked(), true, true);
            }
        } catch (Exception ignore) {
        }
        DownloadManager.get().getStore().addDownload(prepareTask.downloadInfo, prepareTask.threadInfos, true);
        DownloadService.startDownload(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(prepareTask.clickListener.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.clickListener.downloader.getString(R.string.downloading_file, prepareTask.downloadInfo.getFileName()));
        }
        // Runs on every completion of onPostExecute, after the optional toast.
        prepareTask.dialog.dismiss();
    }
}
