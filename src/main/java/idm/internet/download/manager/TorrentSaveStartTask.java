package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

/**
 * Saves the prepared download and starts it, adding it to the list when that option is on.
 */
public class TorrentSaveStartTask extends DialogTask {

    public TorrentSaveStartTask(final ButtonPrepareDownloadTask owner, final Activity context) {
        super(context);
        this.owner = owner;
    }

    public final ButtonPrepareDownloadTask owner;

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // A failed cancel is ignored, and the login insert, save and start still follow.
            DownloadManager.getInstance().cancelTask(owner.downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        try {
            // The login is saved only when the box is ticked and the flag is set. An insert
            // failure does not block the download.
            if (owner.checkA.isChecked() && owner.cancelled.get()) {
                DownloadManager.getInstance().getStore().insertTask(0, DownloadUtils.getHost(owner.downloadInfo.getUrl()), owner.downloadInfo.getUsername(), owner.downloadInfo.getPassword(), owner.checkB.isChecked());
            }
        } catch (Exception ignore) {
        }
        // The save runs before the service starts, so the service sees the stored entry.
        DownloadManager.getInstance().getStore().save(owner.downloadInfo, owner.threadInfos);
        DownloadService.start(owner.outer.mainActivity.getApplicationContext(), owner.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void nothing) {
        // Only the owner's dialog is closed, and this task shows no toast.
        super.onPostExecute(nothing);
        owner.dialog.dismiss();
    }
}
