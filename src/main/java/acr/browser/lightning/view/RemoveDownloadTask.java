/*
 * Deletes every stored download with the same folder and file name as the given DownloadInfo, then
 * starts the listener's SaveBlobTask to save that info. The deletion runs in doInBackground, and
 * SaveBlobTask starts only in onPostExecute, after the deletion has returned.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import app.download.DownloadManager;

public class RemoveDownloadTask extends DialogTask {
    private final IDMDownloadListener listener;
    final DownloadInfo downloadInfo;

    public RemoveDownloadTask(IDMDownloadListener listener, Activity activity, DownloadInfo downloadInfo) {
        super(activity);
        this.listener = listener;
        this.downloadInfo = downloadInfo;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadManager.getInstance().getDatabase().deleteDownloadsByPathAndName(downloadInfo.getFolder(), downloadInfo.getFileName());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.new SaveBlobTask(downloadInfo, true).execute();
    }
}
