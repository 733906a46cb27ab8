package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Stores the current download, saving its credentials when asked, then confirms and closes the
 * dialog.
 */
public class AddFileTask extends DialogTask<Void, Void, Void> {
    public final AddDownloadCallback outer;

    public AddFileTask(AddDownloadCallback outer, Activity activity) {
        super(activity);
        this.outer = outer;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {

            // Any task still running for this info is cancelled before it is added. Errors are
            // ignored.
            DownloadManager.getInstance().cancel(this.outer.info.getKey());
        }  catch (Throwable throwable) {
        }

        try {
            // Credentials are saved only when both the auth box and the save box are checked and
            // at least one of username or password is non-blank. They are keyed by the URL key.
            if (this.outer.authCheckBox.isChecked() && this.outer.saveCredentialCheckBox.isChecked() && (!DownloadUtils.isBlank(this.outer.info.getUsername()) || !DownloadUtils.isBlank(this.outer.info.getPassword()))) {

                DownloadManager.getInstance().getStore().saveCredential(0L, DownloadUtils.getUrlKey(this.outer.info.getUrl()), this.outer.info.getUsername(), this.outer.info.getPassword(), this.outer.applyCredentialCheckBox.isChecked());
            }
        }  catch (Exception ignored) {
        }

        // Runs even if saving the credential failed.
        DownloadManager.getInstance().getStore().add(this.outer.info, this.outer.selectedFiles);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // In quiet mode the toast is skipped, but the dialog is still dismissed.
        if (!DownloadUtils.getSettings(this.outer.parent.downloader.getApplicationContext()).isQuietMode()) {

            DownloadUtils.showToast(this.outer.parent.downloader.getApplicationContext(), this.outer.parent.downloader.getString(R.string.added_file, this.outer.info.getFileName()));
        }
        this.outer.dialog.dismiss();
    }
}
