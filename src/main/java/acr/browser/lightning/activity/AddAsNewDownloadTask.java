package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

/**
 * "New download" option of the dialog shown when the link matches an existing download: the
 * precheck's download is stored as a new entry under a file name that avoids the existing file,
 * and started.
 */
public class AddAsNewDownloadTask extends DialogTask {
    public final ExistingDownloadListener listener;
    public final MaterialDialog dialog;

    public AddAsNewDownloadTask(ExistingDownloadListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadPrecheckTask precheck = this.listener.precheck;
        precheck.downloadInfo.setFileName(DownloadUtils.resolveFileName(precheck.listener.activity.getApplicationContext(), precheck.downloadInfo, true));
        try {
            DownloadManager.getInstance().removeDownload(precheck.downloadInfo.getKey());
        } catch (Throwable ignored) {
            // a failed removal does not stop the new download
        }
        DownloadManager.getInstance().getStore().save(precheck.downloadInfo, precheck.threadInfos);
        DownloadService.startDownload(precheck.listener.activity.getApplicationContext(), precheck.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        DownloadPrecheckTask precheck = this.listener.precheck;
        precheck.listener.activity.removeCapturedUrl(precheck.downloadInfo.getHostOrUrl(), precheck.listener.activity.mTabsManager.getCurrentTab());
        if (!DownloadUtils.getSettings(precheck.listener.activity.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(precheck.listener.activity.getApplicationContext(), precheck.listener.activity.getString(R.string.downloading_file, precheck.downloadInfo.getFileName()));
        }
        this.dialog.dismiss();
        precheck.mainDialog.dismiss();
    }
}
