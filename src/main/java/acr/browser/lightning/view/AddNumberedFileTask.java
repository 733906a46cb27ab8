package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

/**
 * Handles option index 0: recomputes the destination, then stores the download as a new entry.
 */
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
        // The destination is resolved with the flag set to true before saving, so the stored
        // record carries the new path.
        this.listener.checks.listener11.downloadInfo.setFileName(DownloadUtils.resolveFileName(this.listener.checks.listener11.listener.mLightningView.getAppActivity(), this.listener.checks.listener11.downloadInfo, true));
        // A failed delete is ignored; the save still runs either way.
        try {
            DownloadManager.getInstance().cancelTask(this.listener.checks.listener11.downloadInfo.getKey());
        }
        catch (Throwable t) {}
        DownloadManager.getInstance().getDatabase().saveDownload(this.listener.checks.listener11.downloadInfo, false);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        this.listener.checks.listener11.listener.sendBroadCast(this.listener.checks.listener11.downloadInfo);
        if (!DownloadUtils.getSettings(this.listener.checks.listener11.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.listener.checks.listener11.listener.mLightningView.getAppActivity(), this.listener.checks.listener11.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.listener.checks.listener11.downloadInfo.getFileName()));
        }
        // Both the option dialog and the main dialog are dismissed, inner one first.
        dialog.dismiss();
        this.listener.checks.listener11.mainDialog.dismiss();
        if (DownloadUtils.getSettings(this.listener.checks.listener11.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.listener.checks.listener11.listener.mLightningView.getBrowserPresenter().deleteTab(this.listener.checks.listener11.listener.mLightningView);
        }
    }
}
