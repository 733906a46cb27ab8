/*
 * Points the earlier download record found by StartCheckTask at the new link and options, then
 * resumes it, instead of creating a second download. Both the choice dialog and the main dialog
 * are closed afterwards, with the same toast and close-tab settings as a new download.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class StartUpdateLinkTask extends DialogTask {

    public final StartCheckTask parent;
    public final DownloadInfo downloadInfo;
    public final MaterialDialog dialog110;
    public final MaterialDialog mainDialog;

    public StartUpdateLinkTask(final StartCheckTask parent, final Activity activity, final DownloadInfo downloadInfo, final MaterialDialog dialog110, final MaterialDialog mainDialog) {
        super(activity);
        this.parent = parent;
        this.downloadInfo = downloadInfo;
        this.dialog110 = dialog110;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Both the update and the resume are keyed by the earlier record's URL, taken from the
        // parent's existingDownload.
        DownloadManager.getInstance().getDatabaseHolder().updateUris(this.parent.existingDownload.getUrl(), this.downloadInfo, null);
        DownloadService.resumeDownload(parent.outer.owner.mLightningView.getAppActivity(), this.parent.existingDownload.getUrl());
        return null;
    }

    @Override
    public void onPostExecute(final Void result) {
        super.onPostExecute(result);
        // The toast names the new info's file name, not the earlier record's.
        if (!DownloadUtils.getSettings(parent.outer.owner.mLightningView.getAppActivity()).isSilent()) {
            DownloadUtils.showToast(parent.outer.owner.mLightningView.getAppActivity(), parent.outer.owner.mLightningView.getAppActivity().getString(R.string.downloading_file, new Object[] {
                this.downloadInfo.getFileName()
            }));
        }
        // dialog110 is the choice dialog that started this task; closing mainDialog too ends the
        // whole start flow.
        this.dialog110.dismiss();
        this.mainDialog.dismiss();
        if (DownloadUtils.getSettings(parent.outer.owner.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
            parent.outer.owner.mLightningView.getBrowserPresenter().deleteTab(parent.outer.owner.mLightningView);
        }
    }
}
