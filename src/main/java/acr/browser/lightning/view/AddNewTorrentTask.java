/*
 * Stores checks.handler.downloadInfo as it is. The background step cancels any task under its key,
 * then saves and broadcasts it; the post step shows a toast unless silent, dismisses checks.dialog
 * and may delete the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

public class AddNewTorrentTask extends DialogTask
{
    public final AddCheckTask checks;
    
    public AddNewTorrentTask(final AddCheckTask checks, final Activity activity) {
        super(activity);
        this.checks = checks;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        // Any throw from cancelTask is discarded so saving still happens.
        try {
            DownloadManager.getInstance().cancelTask(this.checks.handler.downloadInfo.getKey());
        }
        catch (Throwable t) {}
        // No file name is resolved here, unlike AddNewDownloadTask, so the record and the toast
        // keep whatever name downloadInfo already holds.
        DownloadManager.getInstance().getDatabase().saveDownload(this.checks.handler.downloadInfo, false);
        this.checks.handler.listener.sendBroadCast(this.checks.handler.downloadInfo);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        if (!DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.checks.handler.listener.mLightningView.getAppActivity(), this.checks.handler.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.checks.handler.downloadInfo.getFileName()));
        }
        this.checks.dialog.dismiss();
        // Tab deletion follows the dismissal and depends only on the shouldCloseTab setting.
        if (DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.checks.handler.listener.mLightningView);
        }
    }
}
