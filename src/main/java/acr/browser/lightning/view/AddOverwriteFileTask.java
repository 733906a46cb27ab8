package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

/**
 * Handles option indexes 1 and 2: deletes the existing file and stores the download without
 * starting it; index 2 also removes the stored downloads of that file.
 */
public class AddOverwriteFileTask extends DialogTask
{
    public final AddOptionClickListener listener;
    public final MaterialDialog dialog;
    
    public AddOverwriteFileTask(final AddOptionClickListener listener, final Activity activity, final MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }
    
    @Override
    public Void doInBackground() {
        // The existing file is deleted before the record is replaced, so the download is stored
        // under the same name.
        DownloadUtils.overwriteFile(this.listener.checks.handler.listener.mLightningView.getAppActivity(), this.listener.checks.handler.downloadInfo, true);
        // Only index 2 removes the stored downloads of this folder and file name.
        if (dialog.getSelectedIndex() == 2) {
            DownloadManager.getInstance().getDatabase().deleteDownloadsByPathAndName(this.listener.checks.handler.downloadInfo.getFolder(), this.listener.checks.handler.downloadInfo.getFileName());
        }
        // A failed delete is ignored so the save still runs.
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
