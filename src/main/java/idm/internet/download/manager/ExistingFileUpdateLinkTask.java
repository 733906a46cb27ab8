package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;

import java.util.List;

/**
 * Background step that gives the stored entry the prepared download's links, then asks
 * DownloadService to resume it.
 */
public class ExistingFileUpdateLinkTask extends DialogTask {
    public final ButtonPrepareDownloadTask prepareTask;
    public final DownloadInfo info;
    public final List list;
    public final MaterialDialog dialog;
    public final MaterialDialog dialog1;
    public ExistingFileUpdateLinkTask(ButtonPrepareDownloadTask prepareDownloadTask, final Activity ctx, final DownloadInfo info, final List list, final MaterialDialog dialog, final MaterialDialog dialog1) {
        super(ctx);
        this.prepareTask=prepareDownloadTask;
        this.info = info;
        this.list = list;
        this.dialog = dialog;
        this.dialog1 = dialog1;
    }


    @Override
    public Void doInBackground() throws Throwable {
        // The key comes from the prepared task's record rather than the info passed in, so the
        // stored record and the service resume address the same entry.
        DownloadManager.getInstance().getStore().updateUris(ButtonPrepareDownloadTask.getDownloadRecord(prepareTask).getUrl(), info, list);
        // Any exception thrown here propagates from doInBackground, since this method declares
        // Throwable.
        DownloadService.resumeDownload(prepareTask.outer.mainActivity.getApplicationContext(), ButtonPrepareDownloadTask.getDownloadRecord(prepareTask).getUrl());
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        dialog.dismiss();
        dialog1.dismiss();
    }
}
