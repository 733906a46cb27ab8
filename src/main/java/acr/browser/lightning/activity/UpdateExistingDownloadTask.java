/*
 * Points an already stored download at the new link instead of adding another entry, then resumes
 * it, clears the captured URL and closes both dialogs.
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

public class UpdateExistingDownloadTask extends DialogTask {

    public final ExistingDownloadListener listener;
    public final MaterialDialog dialog;

    public UpdateExistingDownloadTask(ExistingDownloadListener existingListener, Activity activity, MaterialDialog choiceDialog) {
        super(activity);
        listener = existingListener;
        dialog = choiceDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The stored record is looked up by the existing download's URL and given the new
        // DownloadInfo and thread infos. Resuming is then requested with that same old URL.
        store.updateUris(listener.precheck.existingDownload.getUrl(), listener.precheck.downloadInfo, listener.precheck.threadInfos);
        DownloadService.resumeDownload(listener.precheck.listener.activity.getApplicationContext(), listener.precheck.existingDownload.getUrl());
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        super.onPostExecute(v);
        listener.precheck.listener.activity.removeCapturedUrl(listener.precheck.downloadInfo.getHostOrUrl(), listener.precheck.listener.activity.mTabsManager.getCurrentTab());
        // A toast confirms the download only when notifications are turned off.
        if (!DownloadUtils.getSettings(listener.precheck.listener.activity.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(listener.precheck.listener.activity.getApplicationContext(), listener.precheck.listener.activity.getString(R.string.downloading_file, listener.precheck.downloadInfo.getFileName()));
        }
        // Both the choice dialog and the main download dialog are closed once the update has run.
        dialog.dismiss();
        listener.precheck.mainDialog.dismiss();
    }
}
