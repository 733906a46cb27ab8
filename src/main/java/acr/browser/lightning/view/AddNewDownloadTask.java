package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

/**
 * Stores the listener's download as a new entry, resolving its destination with the flag set to
 * false.
 */
public class AddNewDownloadTask extends DialogTask
{
    public final AddCheckTask listener11Sub;
    
    public AddNewDownloadTask(final AddCheckTask listener11Sub, final Activity activity) {
        super(activity);
        this.listener11Sub = listener11Sub;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        // Here the old task is deleted before the destination is resolved, unlike the other tasks;
        // a failed delete is ignored.
        try {
            DownloadManager.getInstance().cancelTask(this.listener11Sub.listener11.downloadInfo.getKey());
        }
        catch (Throwable t) {}
        this.listener11Sub.listener11.downloadInfo.setFileName(DownloadUtils.resolveFileName(this.listener11Sub.listener11.listener.mLightningView.getAppActivity(), this.listener11Sub.listener11.downloadInfo, false));
        DownloadManager.getInstance().getDatabase().saveDownload(this.listener11Sub.listener11.downloadInfo, false);
        // The broadcast goes out from the background thread right after the save.
        this.listener11Sub.listener11.listener.sendBroadCast(this.listener11Sub.listener11.downloadInfo);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        if (!DownloadUtils.getSettings(this.listener11Sub.listener11.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.listener11Sub.listener11.listener.mLightningView.getAppActivity(), this.listener11Sub.listener11.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.listener11Sub.listener11.downloadInfo.getFileName()));
        }
        this.listener11Sub.dialog.dismiss();
        if (DownloadUtils.getSettings(this.listener11Sub.listener11.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.listener11Sub.listener11.listener.mLightningView.getBrowserPresenter().deleteTab(this.listener11Sub.listener11.listener.mLightningView);
        }
    }
}
