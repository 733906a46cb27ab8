/*
 * Gives a supplied DownloadInfo a unique file name and starts it, then reports the start and
 * closes the two dialogs it was given. It follows the same steps as RenameAndStartTask but works
 * on the downloadInfo passed in rather than parent's. doInBackground renames, removes any entry
 * under the key while ignoring failure, and starts the download. onPostExecute shows a message
 * unless messages are disabled and may close the tab.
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

public class ReplaceFileTask extends DialogTask
{
    public final ExistingDownloadHandler parent;
    public final DownloadInfo downloadInfo;
    /**
     * Dismissed first in onPostExecute, before mainDialog.
     */
    public final MaterialDialog dialog110;
    public final MaterialDialog mainDialog;

    public ReplaceFileTask(ExistingDownloadHandler parent, Activity ctx, DownloadInfo downloadInfo, MaterialDialog dialog110, MaterialDialog mainDialog) {
        super(ctx);

        this.parent = parent;
        this.downloadInfo = downloadInfo;
        this.dialog110 = dialog110;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The new name is stored before removal and start, so the message in onPostExecute shows
        // the renamed file.
        downloadInfo.setFileName(DownloadUtils.makeUniqueFileName(parent.handler.listener.mLightningView.getAppActivity(), downloadInfo, true));
        try {
            // A failed removal is ignored, so the start still runs.
            DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        DownloadService.startDownload(parent.handler.listener.mLightningView.getAppActivity(), downloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        if (!DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).isMessageDisabled()) {
            DownloadUtils.showMessage(parent.handler.listener.mLightningView.getAppActivity(), parent.handler.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, downloadInfo.getFileName()));
        }
        dialog110.dismiss();
        mainDialog.dismiss();
        // Closing the tab is last, after both dialogs have been dismissed.
        if (DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(parent.handler.listener.mLightningView);
        }
        return;
    }
}
