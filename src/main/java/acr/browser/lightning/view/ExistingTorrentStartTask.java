/*
 * Restarts an already known torrent download instead of the newly requested one. doInBackground
 * passes parent's existingTorrentDownloadInfo to DownloadService.startDownload with true.
 * onPostExecute then shows a message unless messages are disabled, dismisses mainDialog and may
 * close the browser tab. Both steps reach the activity through
 * parent.handler.listener.mLightningView.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class ExistingTorrentStartTask extends DialogTask
{
    public final ExistingDownloadHandler parent;
    public final MaterialDialog mainDialog;

    public ExistingTorrentStartTask(ExistingDownloadHandler parent, Activity ctx, MaterialDialog mainDialog) {
        super(ctx);

        this.parent = parent;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The torrent record held by parent is started here, not any new download info, so that
        // record's file name is what the message later shows.
        DownloadService.startDownload(parent.handler.listener.mLightningView.getAppActivity(), parent.existingTorrentDownloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        if (!DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).isMessageDisabled()) {
            DownloadUtils.showMessage(parent.handler.listener.mLightningView.getAppActivity(), parent.handler.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, parent.existingTorrentDownloadInfo.getFileName()));
        }
        mainDialog.dismiss();

        // Closing the tab is the last step; every earlier step reads the activity through the same
        // mLightningView that deleteTab is given.
        if (DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(parent.handler.listener.mLightningView);
        }
    }
}
