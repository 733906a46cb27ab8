package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.fi0;
import app.download.yh0;

/**
 * Dialog button listener that starts the download service for one download once the user confirms.
 */
public class ConfirmStartListener implements fi0.n {

    public final MainActivity.DownloadMenu.Confirmation.Action action;
    public final DownloadInfo info;

    public ConfirmStartListener(MainActivity.DownloadMenu.Confirmation.Action action,
                                DownloadInfo info) {
        this.action = action;
        this.info = info;
    }

    @Override
    public void onClick(fi0 dialog, yh0 which) {
        // The service start runs in a task so the button click does not block the UI thread.
        new ServiceStartTask(this,action.confirmation.menu.getLifecycleActivity()).execute();
    }
}
