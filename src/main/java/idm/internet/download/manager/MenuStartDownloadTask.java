package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DownloadUtils;
import app.download.LoadingTask;
import app.download.TaskHost;

import app.download.DownloadManager;

/**
 * Starts a download off the UI thread, optionally stopping and saving its current state first.
 */
public class MenuStartDownloadTask extends LoadingTask<Void> {

    /**
     * All three fields are fixed at construction and are read by doInBackground off the UI thread.
     */
    public final MainActivity.DownloadMenu menu;
    public final boolean stopFirst;
    public final DownloadInfo info;

    public MenuStartDownloadTask(MainActivity.DownloadMenu menu,
                             TaskHost host,
                             boolean stopFirst,
                             DownloadInfo info) {
        super(host);
        this.menu = menu;
        this.stopFirst = stopFirst;
        this.info = info;
    }

    @Override
    public Void doInBackground(){
        // The stop state is saved before the start so the service reads the stopped record.
        if (stopFirst) {
            info.resetDownload(true, true);
            DownloadUtils.saveInfo(menu.getLifecycleActivity(), info, true);
            // A failure while stopping is swallowed so the start still happens.
            try {
                DownloadManager.getInstance().stop(info.getKey());
            }catch (Throwable e){
            }
        }
        // This calls startDownload where the restart task calls restartDownloadService. It runs
        // whether or not stopFirst was set.
        DownloadService.startDownload(menu.getLifecycleActivity(),info,false);
        return null;
    }

    @Override
    public void onSuccess2(Void data) throws Exception {

    }
}
