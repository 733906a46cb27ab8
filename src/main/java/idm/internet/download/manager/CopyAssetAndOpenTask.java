/*
 * Copies the bundled hosts.txt asset into the app's files directory on a background thread, then
 * opens the copy on the UI thread. The constructor fixes the target path. doInBackground records
 * any copy failure in error instead of throwing it, and onPostExecute reads that field to decide
 * between reporting the failure and opening the file.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadUtils;

import java.io.File;

public class CopyAssetAndOpenTask extends DialogTask {

    public File file;
    public Throwable error;
    public final HostsItemMenuListener menuListener;

    public CopyAssetAndOpenTask(HostsItemMenuListener menuListener,
                                Activity activity) {
        super(activity);
        this.menuListener = menuListener;
        // CopyAssetAndShareTask writes to this same destination, so both tasks produce the same
        // file.
        this.file = new File(menuListener.clickListener.adapter.activity.getFilesDir(), "hosts.txt");
        this.error = null;
    }

    @Override
    public Void doInBackground() {
        try {
            menuListener.clickListener.adapter.copyAsset("hosts.txt", file);
        } catch (Throwable t) {
            // The failure is kept rather than thrown so that onPostExecute can report it on the UI
            // thread.
            error = t;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void param) {
        if (error != null) {
            DownloadUtils.showError(menuListener.clickListener.adapter.activity.getApplicationContext(),
                    error.getMessage());
        } else {
            try {
                DownloadUtils.openFile(menuListener.clickListener.adapter.activity,
                        file.getAbsolutePath());
            } catch (Exception e) {
                DownloadUtils.showError(menuListener.clickListener.adapter.activity.getApplicationContext(),
                        e.getMessage());
            }
        }

        // super runs last, after the error message or the open attempt.
        super.onPostExecute(param);
    }

}
