/*
 * Handles choice 3 of the existing-download dialog by updating the existing download's stored
 * record and resuming it, instead of starting a new download. doInBackground calls updateUris with
 * the existing download's URL and the new downloadInfo, then resumes by that same URL.
 * onPostExecute shows a message, dismisses both dialogs and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class RemoveExistingTask extends DialogTask
{
    public final OptionClickListener listener;
    public final MaterialDialog dialog;

    public RemoveExistingTask(OptionClickListener listener, Activity ctx, MaterialDialog dialog) {
        super(ctx);

        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The record update precedes the resume. Both locate the download by existingDownload's
        // URL, not by downloadInfo's key.
        DownloadManager.getInstance().getDownloadStore().updateUris(listener.parent.existingDownload.getUrl(), listener.parent.downloadInfo, null);
        DownloadService.resumeDownload(listener.parent.handler.listener.mLightningView.getAppActivity(), listener.parent.existingDownload.getUrl());
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        if (!DownloadUtils.getSettings(listener.parent.handler.listener.mLightningView.getAppActivity()).isMessageDisabled()) {
            // The message names downloadInfo's file even though the existing download is the one
            // resumed.
            DownloadUtils.showMessage(listener.parent.handler.listener.mLightningView.getAppActivity(), listener.parent.handler.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, listener.parent.downloadInfo.getFileName()));
        }
        dialog.dismiss();
        listener.parent.mainDialog.dismiss();

        if (DownloadUtils.getSettings(listener.parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            listener.parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(listener.parent.handler.listener.mLightningView);
        }
        return;
    }
}
