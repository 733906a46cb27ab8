/*
 * Saves downloadInfo as its own download record. The background step gives it a resolved file
 * name, cancels any task under its key and saves it. The post step broadcasts it, shows a toast
 * unless settings are silent, closes both dialogs and may delete the browser tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

public class AddAsNewTask extends DialogTask
{
    public final AddCheckTask checks;
    public final DownloadInfo downloadInfo;
    public final MaterialDialog optionsDialog;
    public final MaterialDialog mainDialog;
    
    public AddAsNewTask(final AddCheckTask checks, final Activity activity, final DownloadInfo downloadInfo, final MaterialDialog optionsDialog, final MaterialDialog mainDialog) {
        super(activity);
        this.checks = checks;
        this.downloadInfo = downloadInfo;
        this.optionsDialog = optionsDialog;
        this.mainDialog = mainDialog;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        // The name is resolved before the save, so the stored record and the toast both carry the
        // resolved name rather than the one downloadInfo arrived with.
        downloadInfo.setFileName(DownloadUtils.resolveFileName(this.checks.handler.listener.mLightningView.getAppActivity(), downloadInfo, true));
        // A throw from cancelTask is swallowed so the save below still runs.
        try {
            DownloadManager.getInstance().cancelTask(downloadInfo.getKey());
        }
        catch (Throwable t) {}
        DownloadManager.getInstance().getDatabase().saveDownload(downloadInfo, false);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        this.checks.handler.listener.sendBroadCast(downloadInfo);
        if (!DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.checks.handler.listener.mLightningView.getAppActivity(), this.checks.handler.listener.mLightningView.getAppActivity().getString(R.string.added_file, downloadInfo.getFileName()));
        }
        optionsDialog.dismiss();
        mainDialog.dismiss();
        // When settings ask to close the tab, the tab whose view is reached through
        // checks.handler.listener is removed.
        if (DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.checks.handler.listener.mLightningView);
        }
    }
}
