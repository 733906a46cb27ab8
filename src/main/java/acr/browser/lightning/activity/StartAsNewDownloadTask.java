/*
 * Starts the matched download as a separate new download, driven by ExistingLinkOptionListener
 * rather than the file-exists options. doInBackground resolves a new file name, drops any manager
 * entry under the key, saves the info and thread list, and starts the service. onPostExecute
 * clears the captured URL, shows a toast when notifications are off, and closes both dialogs. The
 * steps are the same as in NumberedFileTask but read from the listener's check object.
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

public class StartAsNewDownloadTask
extends DialogTask {
    public final ExistingLinkOptionListener listener;
    public final MaterialDialog dialog;

    public StartAsNewDownloadTask(ExistingLinkOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = callback;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // A fresh name is resolved so the new download does not reuse the matched record's file.
        this.listener.check.downloadInfo.setFileName(DownloadUtils.resolveFileName(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.downloadInfo, true));
        try {
            DownloadManager.getInstance().removeDownload(this.listener.check.downloadInfo.getKey());
        }
        catch (Throwable ignored) {
            // a failed removal does not stop the new download
        }
        // The save runs after the name change and the removal, so the stored record carries the
        // resolved name.
        DownloadStore store = DownloadManager.getInstance().getStore();
        store.save(this.listener.check.downloadInfo, this.listener.check.threadInfos);
        DownloadService.startDownload(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.listener.check.callback.activity.removeCapturedUrl(this.listener.check.downloadInfo.getOriginalUrl(), this.listener.check.callback.activity.mTabsManager.getCurrentTab());
        // The toast names the resolved file, because downloadInfo already holds the new name.
        if (!DownloadUtils.getSettings(this.listener.check.callback.activity.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.callback.activity.getString(R.string.downloading_file, this.listener.check.downloadInfo.getFileName()));
        }
        this.dialog.dismiss();
        this.listener.check.mainDialog.dismiss();
    }
}
