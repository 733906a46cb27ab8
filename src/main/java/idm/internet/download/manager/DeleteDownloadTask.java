package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;

import java.util.List;

/**
 * Background step that updates the stored entry for the prepared download, then asks
 * DownloadService to remove it.
 */
public class DeleteDownloadTask extends DialogTask {
    public final PrepareDownloadTask prepareTask;
    public final DownloadInfo info;
    public final List list;
    public final MaterialDialog dialog;
    public final MaterialDialog dialog1;
    public DeleteDownloadTask(PrepareDownloadTask prepareDownloadTask, final Activity ctx, final DownloadInfo info, final List list, final MaterialDialog dialog, final MaterialDialog dialog1) {
        super(ctx);
        this.prepareTask=prepareDownloadTask;
        this.info = info;
        this.list = list;
        this.dialog = dialog;
        this.dialog1 = dialog1;
    }


    @Override
    public Void doInBackground() throws Throwable {
        // The key comes from the prepared task's info rather than the info passed in, so the
        // stored record and the service removal address the same entry.
        DownloadManager.getInstance().getStore().updateDownload(PrepareDownloadTask.getInfo(prepareTask).ۦۖ۫(), info, list);
        // Any exception thrown here propagates from doInBackground, since this method declares
        // Throwable.
        DownloadService.removeDownload(prepareTask.parent.mainActivity.getApplicationContext(), PrepareDownloadTask.getInfo(prepareTask).ۦۖ۫());
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        dialog.dismiss();
        dialog1.dismiss();
    }
}
