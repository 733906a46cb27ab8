/*
 * Starts the download held by the prepare task without resetting it. It deletes any file under the
 * info's key, sets a file name from buildOptions, may save login details, adds the download with
 * its thread infos, and starts it through DownloadService; onPostExecute then dismisses the
 * prepare task's dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.DialogTask;

public class PauseDownloadTask extends DialogTask {
    public final ButtonPrepareDownloadTask prepareTask;
    public PauseDownloadTask(ButtonPrepareDownloadTask prepareDownloadTask, final Activity ctx) {
        super(ctx);
        this.prepareTask=prepareDownloadTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // A failed delete is ignored so the remaining steps still run.
            DownloadManager.getInstance().deleteFile(prepareTask.downloadInfo.getKey());
        } catch (Throwable e1) {
        }

        // Options are built with the final argument false, unlike ButtonNewDownloadTask, which passes
        // true.
        prepareTask.downloadInfo.setFileName(DownloadUtils.buildOptions(prepareTask.outer.mainActivity.getApplicationContext(), prepareTask.downloadInfo, false));
        try {
            // Details are saved only when checkA is ticked and cancelled holds true; checkB's
            // state is passed along.
            if (prepareTask.checkA.isChecked()&&prepareTask.cancelled.get())
                DownloadManager.getInstance().getStore().saveCredentials(0L, DownloadUtils.getHost(prepareTask.downloadInfo.getUrl()), prepareTask.downloadInfo.getUsername(), prepareTask.downloadInfo.getPassword(), prepareTask.checkB.isChecked(), true, true);
        } catch (final Exception ignored) {
        }
        // Unlike the two tasks above, which call save with a list, this calls addDownload with the
        // prepare task's threadInfos.
        DownloadManager.getInstance().getStore().addDownload(prepareTask.downloadInfo, prepareTask.threadInfos, true);
        DownloadService.startDownload(prepareTask.outer.mainActivity.getApplicationContext(), prepareTask.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        prepareTask.dialog.dismiss();
    }
}
