package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Resumes an existing download instead of starting it again.
 */
public class ResumeDownloadTask extends DialogTask {

    public final DownloadInfo downloadInfo;
    public final MaterialDialog downloadDialog;

    public ResumeDownloadTask(final PrepareDownloadTask owner, final Activity context, DownloadInfo downloadInfo, MaterialDialog downloadDialog) {
        super(context);
        this.owner = owner;
        this.downloadInfo = downloadInfo;
        this.downloadDialog = downloadDialog;
    }

    public final PrepareDownloadTask owner;

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Any running instance is stopped first. A failure here is ignored, since there may be
            // nothing to cancel.
            DownloadManager.getInstance().cancelTask(downloadInfo.getId());
        } catch (Throwable e) {
        }
        // true asks DownloadService to resume. The start tasks pass false.
        DownloadService.start(owner.buttonListener.activity.getApplicationContext(), owner.getInfo(), true);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        downloadDialog.dismiss();
    }
}
