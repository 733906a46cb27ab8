package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Saves the prepared download and starts it, adding it to the list when that option is on.
 */
public class StartDownloadTask extends DialogTask {

    public StartDownloadTask(final PrepareDownloadTask owner, final Activity context) {
        super(context);
        this.owner = owner;
    }

    public final PrepareDownloadTask owner;

    @Override
    public Void doInBackground() throws Throwable {
        try {
            DownloadManager.getInstance().cancelTask(owner.downloadInfo.getId());
        } catch (Throwable ignore) {
        }
        try {
            // Only added to the list when the box is ticked and the list feature is enabled. An
            // insert failure does not block the download.
            if (owner.checkBox.isChecked() && owner.enabled.get()) {
                DownloadManager.getInstance().getStore().insertTask(0, DownloadUtils.resolveName(owner.downloadInfo.getLink()), owner.downloadInfo.getSavePath(), owner.downloadInfo.getFileSize(), owner.clean.isChecked());
            }
        } catch (Exception ignore) {
        }
        // The save runs before the service starts, so the service sees the stored entry.
        DownloadManager.getInstance().getStore().save(owner.downloadInfo, owner.existingFiles);
        DownloadService.start(owner.buttonListener.activity.getApplicationContext(), owner.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        owner.dialog.dismiss();
    }
}
