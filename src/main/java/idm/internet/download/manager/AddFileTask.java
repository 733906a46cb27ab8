/*
 * Saves a newly prepared download taken from a DownloadSetupTask. doInBackground cancels any fetch
 * running under the same key, may store the entered credentials for the URL's host, then adds the
 * download and its thread infos to the store. onPostExecute shows a toast unless quiet mode is on,
 * then dismisses the parent dialog. Every value is read from the outer task's fields, so those
 * must be filled before this task runs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class AddFileTask extends DialogTask {
    /**
     * Source of everything the task reads: the download info, thread infos, checkboxes, owner and
     * parent dialog.
     */
    public final DownloadSetupTask outer;

    public AddFileTask(DownloadSetupTask outer, Activity activity) {
        super(activity);
        this.outer = outer;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Cancel errors are swallowed, so a download with no active connection is still added.
        try {

            DownloadManager.getInstance().cancel(this.outer.downloadInfo.getKey());
        }  catch (Throwable throwable) {
        }

        try {
            // Credentials are saved only when both the auth box and the save box are checked and
            // at least one of username or password is non-blank. They are keyed by the host.
            if (this.outer.checkBox7.isChecked() && this.outer.checkBox8.isChecked() && (!DownloadUtils.isBlank(this.outer.downloadInfo.getUsername()) || !DownloadUtils.isBlank(this.outer.downloadInfo.getPassword()))) {

                // The first argument is fixed at 0, and the key is the host of the URL rather than
                // the full address.
                DownloadManager.getInstance().getStore().saveCredentials(0L, DownloadUtils.getHost(this.outer.downloadInfo.getUrl()), this.outer.downloadInfo.getUsername(), this.outer.downloadInfo.getPassword(), this.outer.checkBox9.isChecked(), true, true);
            }
        }  catch (Exception ignored) {
        }

        // Unlike the two steps above, this call is not wrapped, so a failure here propagates out
        // of doInBackground to the DialogTask base.
        DownloadManager.getInstance().getStore().addDownload(this.outer.downloadInfo, this.outer.threadInfos, true);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (!DownloadUtils.getSettings(this.outer.owner.downloader.getApplicationContext()).isQuietMode()) {

            DownloadUtils.showToast(this.outer.owner.downloader.getApplicationContext(), this.outer.owner.downloader.getString(R.string.added_file, this.outer.downloadInfo.getFileName()));
        }
        // The dialog is dismissed in quiet mode too, so it closes whether or not a toast appears.
        this.outer.parentDialog.dismiss();
    }
}
