/*
 * Starts a new download after StartCheckTask found no conflict, then closes the dialog the start
 * button belonged to, shows a toast unless silent mode is on, and closes the tab if that setting
 * asks.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class StartNewDownloadTask extends DialogTask {

    public final StartCheckTask parent;

    public StartNewDownloadTask(final StartCheckTask parent, final Activity activity) {
        super(activity);
        this.parent = parent;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Any stored download under the same key is removed first; a failure there is ignored so
        // the start still goes ahead.
        try {
            DownloadManager.getInstance().removeDownload(this.parent.downloadInfo.getKey());
        } catch (Throwable ignored) {
        }
        // The file name is resolved before the service starts, and the toast in onPostExecute
        // shows this resolved name.
        this.parent.downloadInfo.setFileName(DownloadUtils.resolveFileName(parent.outer.owner.mLightningView.getAppActivity(), this.parent.downloadInfo, false));
        DownloadService.startDownload(parent.outer.owner.mLightningView.getAppActivity(), this.parent.downloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(final Void result) {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(parent.outer.owner.mLightningView.getAppActivity()).isSilent()) {
            DownloadUtils.showToast(parent.outer.owner.mLightningView.getAppActivity(), parent.outer.owner.mLightningView.getAppActivity().getString(R.string.downloading_file, new Object[] {
                this.parent.downloadInfo.getFileName()
            }));
        }
        this.parent.dialog.dismiss();
        if (DownloadUtils.getSettings(parent.outer.owner.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
            parent.outer.owner.mLightningView.getBrowserPresenter().deleteTab(parent.outer.owner.mLightningView);
        }
    }
}
