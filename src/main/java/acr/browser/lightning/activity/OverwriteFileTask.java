/*
 * Replaces the existing file with the new download. doInBackground deletes the current file, and
 * for the "remove download" row also deletes stored downloads with the same folder and name. It
 * then drops the manager entry under the key, saves the info and thread list, and starts the
 * service. onPostExecute clears the captured URL, shows a toast when notifications are off, and
 * closes both dialogs.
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

public class OverwriteFileTask
extends DialogTask {
    public final FileExistsOptionListener listener;
    public final MaterialDialog dialog;

    public OverwriteFileTask(FileExistsOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = callback;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The file name is not changed here, so the new download is written to the same path the
        // deleted file had.
        DownloadUtils.deleteFile(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.downloadInfo, true);
        // Row 2 is "overwrite and remove download", so only that row deletes the old store
        // records; row 1 keeps them and replaces only the file.
        if (this.dialog.getSelectedIndex() == 2) {
            DownloadManager.getInstance().getStore().deleteDownloadsByPathAndName(this.listener.check.downloadInfo.getFolder(), this.listener.check.downloadInfo.getFileName());
        }
        // A failed removal is ignored on purpose, so the save and start below still run.
        try {
            DownloadManager.getInstance().removeDownload(this.listener.check.downloadInfo.getKey());
        }
        catch (Throwable ignored) {
            // a failed removal does not stop the new download
        }
        DownloadStore store = DownloadManager.getInstance().getStore();
        store.save(this.listener.check.downloadInfo, this.listener.check.threadInfos);
        DownloadService.startDownload(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The captured URL is cleared only after the background work finishes, using the tab that
        // is current at that moment.
        this.listener.check.callback.activity.removeCapturedUrl(this.listener.check.downloadInfo.getOriginalUrl(), this.listener.check.callback.activity.mTabsManager.getCurrentTab());
        if (!DownloadUtils.getSettings(this.listener.check.callback.activity.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.callback.activity.getString(R.string.downloading_file, this.listener.check.downloadInfo.getFileName()));
        }
        this.dialog.dismiss();
        // The main download dialog is closed too, because the download has now been handed to the
        // service.
        this.listener.check.mainDialog.dismiss();
    }
}
