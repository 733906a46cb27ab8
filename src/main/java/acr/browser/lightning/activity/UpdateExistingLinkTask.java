/*
 * Points the matched stored download at the new link instead of creating a new download.
 * doInBackground writes downloadInfo and the thread list into the existing record's URIs and
 * resumes that record through the service. onPostExecute clears the captured URL, shows a toast
 * when notifications are off, and closes both dialogs.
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

public class UpdateExistingLinkTask
extends DialogTask {
    public final FileExistsOptionListener listener;
    public final MaterialDialog dialog;

    public UpdateExistingLinkTask(FileExistsOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = callback;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The key comes from the matched record, not from downloadInfo, so the old entry is
        // the one updated.
        String existingKey = this.listener.check.existingDownload.getUrl();
        store.updateUris(existingKey, this.listener.check.downloadInfo, this.listener.check.threadInfos);
        // The resume uses the same value that updateUris received as its key, so the resumed
        // download is the record that was just updated.
        DownloadService.resumeDownload(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.existingDownload.getUrl());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.listener.check.callback.activity.removeCapturedUrl(this.listener.check.downloadInfo.getOriginalUrl(), this.listener.check.callback.activity.mTabsManager.getCurrentTab());
        if (!DownloadUtils.getSettings(this.listener.check.callback.activity.getApplicationContext()).isNotificationEnabled()) {
            // The toast shows downloadInfo's file name, which may differ from the name of the
            // matched record being resumed.
            DownloadUtils.showToast(this.listener.check.callback.activity.getApplicationContext(), this.listener.check.callback.activity.getString(R.string.downloading_file, this.listener.check.downloadInfo.getFileName()));
        }
        this.dialog.dismiss();
        // Closing the main dialog ends the add flow, since no new record is created on this path.
        this.listener.check.mainDialog.dismiss();
    }
}
