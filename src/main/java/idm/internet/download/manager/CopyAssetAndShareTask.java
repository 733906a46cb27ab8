/*
 * Follows the same copy-then-act flow as the open task, but shares the copied hosts.txt instead of
 * opening it. The asset is written to the files directory in the background, and any failure is
 * stored in error. onPostExecute then either shows that error or passes the file's absolute path
 * to a share action whose subject is built from the clicked source's name.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadUtils;

import java.io.File;

public class CopyAssetAndShareTask extends DialogTask {

    public File file;
    public Throwable error;
    public final HostsItemMenuListener menuListener;

    public CopyAssetAndShareTask(HostsItemMenuListener menuListener,
                                Activity activity) {
        super(activity);
        this.menuListener = menuListener;
        // This is the same fixed destination that CopyAssetAndOpenTask uses.
        this.file = new File(menuListener.clickListener.adapter.activity.getFilesDir(), "hosts.txt");
        this.error = null;
    }

    @Override
    public Void doInBackground() {
        try {
            menuListener.clickListener.adapter.copyAsset("hosts.txt", file);
        } catch (Throwable t) {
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
                // The subject is "Checkout " followed by the clicked source's name, the body text
                // is empty, and the copied file is passed by its absolute path.
                DownloadUtils.shareFile(menuListener.clickListener.adapter.activity,
                        "Checkout " + menuListener.clickListener.source.getName(),
                        "",
                        file.getAbsolutePath());
            } catch (Exception e) {
                DownloadUtils.showError(menuListener.clickListener.adapter.activity.getApplicationContext(),
                        e.getMessage());
            }
        }

        super.onPostExecute(param);
    }

}
