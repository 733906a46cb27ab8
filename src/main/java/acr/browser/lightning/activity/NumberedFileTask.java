/*
 * Starts the download under a new file name after the user picks the numbered-copy option.
 * doInBackground replaces the file name, drops any manager entry under the download's key, saves
 * the info with its thread list and starts the service. onPostExecute clears the captured URL,
 * shows a toast only when notifications are off, and closes the option dialog and the main dialog.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class NumberedFileTask
extends DialogTask {
    public final FileExistsOptionListener listener;
    public final MaterialDialog dialog;

    public NumberedFileTask(FileExistsOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = callback;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The resolved name is set before the save and the service start, so the store, the
        // running download and the toast all use the new name.
        this.listener.check.downloadInfo.setFileName(DownloadUtils.resolveFileName(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.downloadInfo, true));
        try {
            DownloadManager.getInstance().removeDownload(this.listener.check.downloadInfo.getKey());
        }
        catch (Throwable ignored) {
            // a failed removal does not stop the new download
        }
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The save comes after the removal, so the stored record holds the new name and thread
        // list.
        store.save(this.listener.check.downloadInfo, this.listener.check.threadInfos);
        DownloadService.startDownload(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.listener.check.callback.activity.removeCapturedUrl(this.listener.check.downloadInfo.getOriginalUrl(), this.listener.check.callback.activity.mTabsManager.getCurrentTab());
        // A toast stands in for the notification; with notifications on, nothing extra is shown
        // here.
        if (!DownloadUtils.getSettings(this.listener.check.callback.activity.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.callback.activity.getString(R.string.downloading_file, this.listener.check.downloadInfo.getFileName()));
        }
        // Both dialogs close only after the background work is done, so the choice dialog stays up
        // while the download is being set up.
        this.dialog.dismiss();
        this.listener.check.mainDialog.dismiss();
    }
}
