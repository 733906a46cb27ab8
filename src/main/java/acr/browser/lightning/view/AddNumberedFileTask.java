/*
 * Runs option index 0 of AddOptionClickListener. The download in listener.checks.handler gets a
 * resolved file name, any task under its key is cancelled and the record is saved. Afterwards it
 * is broadcast, a toast names it unless silent, the options dialog and the handler's main dialog
 * close, and the tab may be deleted.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

public class AddNumberedFileTask extends DialogTask
{
    public final AddOptionClickListener listener;
    public final MaterialDialog dialog;
    
    public AddNumberedFileTask(final AddOptionClickListener listener, final Activity activity, final MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        // Resolution happens before the save so the stored record and the toast use the resolved
        // name; true is passed here, as in AddAsNewTask.
        this.listener.checks.handler.downloadInfo.setFileName(DownloadUtils.resolveFileName(this.listener.checks.handler.listener.mLightningView.getAppActivity(), this.listener.checks.handler.downloadInfo, true));
        try {
            DownloadManager.getInstance().cancelTask(this.listener.checks.handler.downloadInfo.getKey());
        }
        catch (Throwable t) {}
        DownloadManager.getInstance().getDatabase().saveDownload(this.listener.checks.handler.downloadInfo, false);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        // The broadcast is sent from the post step, not from doInBackground as in
        // AddNewDownloadTask.
        this.listener.checks.handler.listener.sendBroadCast(this.listener.checks.handler.downloadInfo);
        if (!DownloadUtils.getSettings(this.listener.checks.handler.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.listener.checks.handler.listener.mLightningView.getAppActivity(), this.listener.checks.handler.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.listener.checks.handler.downloadInfo.getFileName()));
        }
        // Both dialogs are closed: the options list passed in and the main dialog owned by the
        // handler.
        dialog.dismiss();
        this.listener.checks.handler.mainDialog.dismiss();
        if (DownloadUtils.getSettings(this.listener.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.listener.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.listener.checks.handler.listener.mLightningView);
        }
    }
}
