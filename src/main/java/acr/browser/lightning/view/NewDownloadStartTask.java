/*
 * Saves and starts parent's downloadInfo as a fresh download, then reports it. doInBackground
 * removes any entry under the same key and ignores failure, then saves and starts the download.
 * onPostExecute shows a message unless messages are disabled, dismisses parent.dialog and may
 * close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class NewDownloadStartTask extends DialogTask
{
    public final ExistingDownloadHandler parent;

    public NewDownloadStartTask(ExistingDownloadHandler parent, Activity ctx) {
        super(ctx);

        this.parent = parent;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Removal comes before the save, so it cannot delete the record saved next. Any
            // exception from it stops here.
            DownloadManager.getInstance().removeDownload(parent.downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        DownloadManager.getInstance().getDownloadStore().saveDownload(parent.downloadInfo, false);
        DownloadService.startDownload(parent.handler.listener.mLightningView.getAppActivity(), parent.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        if (!DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).isMessageDisabled()) {
            DownloadUtils.showMessage(parent.handler.listener.mLightningView.getAppActivity(), parent.handler.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, parent.downloadInfo.getFileName()));
        }
        // This closes parent.dialog, whereas the other tasks in this package close mainDialog.
        parent.dialog.dismiss();
        if (DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(parent.handler.listener.mLightningView);
        }
    }
}
