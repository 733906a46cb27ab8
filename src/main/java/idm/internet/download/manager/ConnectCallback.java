/*
 * Forwards connect results to the ConnectListener's downloader: a request to show the add dialog
 * starts the download, and dismissal calls finish on the downloader.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.DownloadCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectCallback implements DownloadCallback {

    public final ConnectListener connectListener;
    public final AtomicBoolean finished;

    public ConnectCallback(ConnectListener connectListener, AtomicBoolean finished) {
        this.connectListener = connectListener;
        this.finished = finished;
    }

    /**
     * Finish and cancel events do nothing here; only dismissal ends the downloader.
     */
    @Override
    public void onFinish(boolean success) {

    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
        connectListener.downloader.finish();
    }

    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> threadInfos, String fileName, boolean allowChangeName) {
        // The finished flag shared with the creator is passed through unchanged, while the other
        // flag argument is a new false AtomicBoolean on each call.
        connectListener.downloader.startDownload(info, threadInfos, new AtomicBoolean(false), false,
                fileName, true, finished, allowChangeName);
    }

}
