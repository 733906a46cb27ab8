/*
 * Receives the results of adding a download and passes them on to the main activity reached
 * through the connect listener. A successful finish triggers a list refresh, and a request to show
 * the add dialog is passed to the activity's startDownload.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.DownloadCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadAddListener implements DownloadCallback {
    public final DownloadConnectListener connectListener;

    public DownloadAddListener(DownloadConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public void onFinish(boolean success) {
        // A failed add leaves the list as it is, so only success triggers a refresh.
        if(success) {
            connectListener.mainActivity.new RefreshTask(false, false).execute();
        }
    }

    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> threads, String referrer, boolean allowReferrerChange) {
        // A fresh, unset AtomicBoolean is passed each time, so no earlier cancel state carries
        // over to the new download.
        connectListener.mainActivity.startDownload(info, threads, new AtomicBoolean(), false, null, referrer, false, true, allowReferrerChange);
    }

    /**
     * Cancel and dismiss need no action here.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onDismiss() {

    }
}
