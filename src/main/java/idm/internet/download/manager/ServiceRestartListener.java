package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.fi0;
import app.download.yh0;

/**
 * Dialog button listener that restarts the download service for one download after confirmation.
 */
public class ServiceRestartListener implements fi0.n {

    public final MainActivity.DownloadMenu.Confirmation.Action action;
    public final DownloadInfo info;

    public ServiceRestartListener(MainActivity.DownloadMenu.Confirmation.Action action,
                                  DownloadInfo info) {
        this.action = action;
        this.info = info;
    }

    @Override
    public void onClick(fi0 dialog, yh0 which) {
        // The restart runs in a task so the click handler returns at once.
        new ServiceRestartTask(this, action.confirmation.menu.getLifecycleActivity()).execute();
    }
}
