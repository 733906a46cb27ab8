/*
 * Does the same URL update as AddUpdateLinkOptionTask, but takes its download info and both
 * dialogs directly from the caller instead of reaching them through AddOptionClickListener and
 * checks.handler.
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

public class AddUpdateLinkTask extends DialogTask
{
    public final AddCheckTask checks;
    /**
     * The new download whose URIs go to updateUris, and which is broadcast and named in the toast;
     * it is passed in separately from checks.
     */
    public final DownloadInfo downloadInfo;
    public final MaterialDialog optionsDialog;
    public final MaterialDialog mainDialog;
    
    public AddUpdateLinkTask(final AddCheckTask checks, final Activity activity, final DownloadInfo downloadInfo, final MaterialDialog optionsDialog, final MaterialDialog mainDialog) {
        super(activity);
        this.checks = checks;
        this.downloadInfo = downloadInfo;
        this.optionsDialog = optionsDialog;
        this.mainDialog = mainDialog;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        // The existing download's URL is the first argument, so checks.existingDownload must be
        // non-null when this runs.
        DownloadManager.getInstance().getDatabase().updateUris(this.checks.existingDownload.getUrl(), downloadInfo, null);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        this.checks.handler.listener.sendBroadCast(downloadInfo);
        if (!DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.checks.handler.listener.mLightningView.getAppActivity(), this.checks.handler.listener.mLightningView.getAppActivity().getString(R.string.added_file, downloadInfo.getFileName()));
        }
        // The options dialog closes before the main dialog; with silent settings, only these
        // dismissals and the optional tab deletion follow the update.
        optionsDialog.dismiss();
        mainDialog.dismiss();
        if (DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.checks.handler.listener.mLightningView);
        }
    }
}
