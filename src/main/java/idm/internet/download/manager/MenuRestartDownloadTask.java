package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DownloadUtils;
import app.download.LoadingTask;
import app.download.TaskHost;

import app.download.DownloadManager;

/**
 * Restarts a download off the UI thread, optionally stopping and saving it first.
 */
public class MenuRestartDownloadTask extends LoadingTask<Void> {

    /**
     * All three fields are fixed at construction and are read by doInBackground off the UI thread.
     */
    public final MainActivity.DownloadMenu menu;
    public final boolean stopFirst;
    public final DownloadInfo info;
    public MenuRestartDownloadTask(MainActivity.DownloadMenu menu,
                               TaskHost host,
                               boolean stopFirst,
                               DownloadInfo info) {
        super(host);
        this.menu = menu;
        this.stopFirst = stopFirst;
        this.info = info;
    }

    @Override
    public Void doInBackground() {
        // The stop state is saved before the restart so the service does not pick up the running
        // state.
        if (stopFirst) {
            info.resetDownload(true, true);
            DownloadUtils.saveInfo(menu.getLifecycleActivity(), info, true);
            // Failure to stop the running job is ignored; the restart goes ahead either way.
            try {
                DownloadManager.getInstance().stop(info.getKey());
            }catch (Throwable e){
            }
        }
        // This runs whether or not stopFirst is set. When it is false, the stored record and the
        // running job are left as they are before the restart.
        DownloadService.restartDownloadService(menu.getLifecycleActivity(),info,false,false);
        return null;
    }

    /**
     * Nothing to do after success; the service owns the download from here.
     */
    @Override
    public void onSuccess2(Void data) throws Exception {

    }
}
