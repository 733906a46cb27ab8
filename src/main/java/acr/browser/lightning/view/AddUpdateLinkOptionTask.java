/*
 * Runs option index 3 of AddOptionClickListener. It passes the existing download's URL together
 * with the new download info to updateUris. It then broadcasts, shows a toast unless silent,
 * closes both dialogs and may delete the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

public class AddUpdateLinkOptionTask extends DialogTask
{
    public final AddOptionClickListener listener;
    public final MaterialDialog dialog;
    
    public AddUpdateLinkOptionTask(final AddOptionClickListener listener, final Activity activity, final MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        // Only the database call runs here: there is no cancelTask, no saveDownload and no file
        // name resolution, unlike the other option tasks.
        DownloadManager.getInstance().getDatabase().updateUris(this.listener.checks.existingDownload.getUrl(), this.listener.checks.handler.downloadInfo, null);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        // The broadcast and the toast use the new download info, so the toast shows its file name,
        // not the existing download's.
        this.listener.checks.handler.listener.sendBroadCast(this.listener.checks.handler.downloadInfo);
        if (!DownloadUtils.getSettings(this.listener.checks.handler.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.listener.checks.handler.listener.mLightningView.getAppActivity(), this.listener.checks.handler.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.listener.checks.handler.downloadInfo.getFileName()));
        }
        dialog.dismiss();
        this.listener.checks.handler.mainDialog.dismiss();
        if (DownloadUtils.getSettings(this.listener.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.listener.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.listener.checks.handler.listener.mLightningView);
        }
    }
}
