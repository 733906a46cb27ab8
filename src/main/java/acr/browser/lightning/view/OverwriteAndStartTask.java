/*
 * Overwrites the target file and restarts the download for choices 1 and 2 of the
 * existing-download dialog. doInBackground calls overwriteFile, deletes stored downloads with the
 * same folder and name when index 2 was chosen, removes any entry under the download's key, then
 * starts it. onPostExecute reports the start, dismisses the choice dialog and the main dialog, and
 * may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class OverwriteAndStartTask extends DialogTask
{
    public final OptionClickListener listener;
    public final MaterialDialog dialog;

    public OverwriteAndStartTask(OptionClickListener listener, Activity ctx, MaterialDialog dialog) {
        super(ctx);

        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The overwrite happens first, before any stored entry is touched.
        DownloadUtils.overwriteFile(listener.parent.handler.listener.mLightningView.getAppActivity(), listener.parent.downloadInfo, true);
        // option 2 also drops the existing download entry
        if (dialog.getSelectedIndex() == 2) {
            // Stored downloads are matched by folder and file name, both read from downloadInfo.
            DownloadManager.getInstance().getDownloadStore().deleteDownloadsByPathAndName(listener.parent.downloadInfo.getFolder(), listener.parent.downloadInfo.getFileName());
        }
        try {
            // A failed removal is ignored, so the start still happens.
            DownloadManager.getInstance().removeDownload(listener.parent.downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        DownloadService.startDownload(listener.parent.handler.listener.mLightningView.getAppActivity(), listener.parent.downloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        if (!DownloadUtils.getSettings(listener.parent.handler.listener.mLightningView.getAppActivity()).isMessageDisabled()) {
            DownloadUtils.showMessage(listener.parent.handler.listener.mLightningView.getAppActivity(), listener.parent.handler.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, listener.parent.downloadInfo.getFileName()));
        }
        // The choice dialog closes first, then the main dialog owned by parent.
        dialog.dismiss();
        listener.parent.mainDialog.dismiss();
        if (DownloadUtils.getSettings(listener.parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            listener.parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(listener.parent.handler.listener.mLightningView);
        }
        return;
    }
}
