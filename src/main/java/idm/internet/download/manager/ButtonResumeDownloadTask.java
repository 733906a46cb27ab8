package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Resumes an existing download instead of starting it again.
 */
public class ButtonResumeDownloadTask extends DialogTask {

    /**
     * The stored torrent that is resumed is the owner's existingInfo, not this downloadInfo. This
     * downloadInfo only supplies the key to cancel.
     */
    public final DownloadInfo downloadInfo;
    public final MaterialDialog downloadDialog;

    /**
     * Created only from the No button of the "torrent exists" prompt, where the owner's
     * existingInfo is non-null.
     */
    public ButtonResumeDownloadTask(final ButtonPrepareDownloadTask owner, final Activity context, DownloadInfo downloadInfo, MaterialDialog downloadDialog) {
        super(context);
        this.owner = owner;
        this.downloadInfo = downloadInfo;
        this.downloadDialog = downloadDialog;
    }

    public final ButtonPrepareDownloadTask owner;

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Any running instance is stopped first. A failure here is ignored, since there may be
            // nothing to cancel.
            DownloadManager.getInstance().cancelTask(downloadInfo.getKey());
        } catch (Throwable e) {
        }
        // true asks DownloadService to resume. The start tasks pass false.
        DownloadService.start(owner.outer.mainActivity.getApplicationContext(), ButtonPrepareDownloadTask.getExistingInfo(owner), true);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The caller passes its confirmDialog here, so that dialog closes after the resume is
        // requested.
        downloadDialog.dismiss();
    }
}
