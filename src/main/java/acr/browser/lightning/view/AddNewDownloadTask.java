/*
 * Stores the pending download held by checks.handler as a new entry. The background step cancels
 * any task under its key, resolves its file name, then saves and broadcasts it. The post step
 * shows a toast unless silent, dismisses checks.dialog and may delete the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

public class AddNewDownloadTask extends DialogTask
{
    public final AddCheckTask checks;
    
    public AddNewDownloadTask(final AddCheckTask checks, final Activity activity) {
        super(activity);
        this.checks = checks;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        try {
            // A throw from cancelTask is ignored so the name resolution and save still run.
            DownloadManager.getInstance().cancelTask(this.checks.handler.downloadInfo.getKey());
        }
        catch (Throwable t) {}
        // Unlike AddAsNewTask and AddNumberedFileTask, which pass true, this passes false as the
        // last argument; the resolved name is set before the save and later shown in the toast.
        this.checks.handler.downloadInfo.setFileName(DownloadUtils.resolveFileName(this.checks.handler.listener.mLightningView.getAppActivity(), this.checks.handler.downloadInfo, false));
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
        if (DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.checks.handler.listener.mLightningView);
        }
    }
}
