/*
 * Queues and starts a fresh download from the precheck's DownloadInfo, then clears the captured
 * URL, gives feedback and closes the clicked dialog.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class NewDownloadTask extends DialogTask {

    public final DownloadPrecheckTask precheck;

    public NewDownloadTask(DownloadPrecheckTask precheckTask, Activity activity) {
        super(activity);
        precheck = precheckTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Any earlier entry under the same key is removed first. A failure here is ignored, so a
        // key with no entry does not stop the new download.
        try {
            DownloadManager.getInstance().removeDownload(precheck.downloadInfo.getKey());
        } catch (Throwable e) {
        }
        // The final file name is resolved before the record is stored, so the store, the service
        // and the toast all use the same name.
        precheck.downloadInfo.setFileName(DownloadUtils.resolveFileName(precheck.listener.activity.getApplicationContext(), precheck.downloadInfo, false));
        DownloadManager.getInstance().getStore().addDownload(precheck.downloadInfo, precheck.threadInfos, true);
        DownloadService.startDownload(precheck.listener.activity.getApplicationContext(), precheck.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        super.onPostExecute(v);
        precheck.listener.activity.removeCapturedUrl(precheck.downloadInfo.getHostOrUrl(), precheck.listener.activity.mTabsManager.getCurrentTab());
        // A toast is shown only when notifications are off, so the user still gets confirmation.
        if (!DownloadUtils.getSettings(precheck.listener.activity.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(precheck.listener.activity.getApplicationContext(), precheck.listener.activity.getString(R.string.downloading_file, precheck.downloadInfo.getFileName()));
        }
        precheck.dialog.dismiss();
    }
}
