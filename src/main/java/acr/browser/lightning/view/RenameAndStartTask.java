/*
 * Handles choice 0 by giving the new download a unique file name and starting it beside the
 * existing file. doInBackground writes the unique name into downloadInfo, removes any entry under
 * its key while ignoring failure, and starts the download. onPostExecute shows a message with the
 * new name, closes the choice and main dialogs, and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

public class RenameAndStartTask extends DialogTask
{
    public final OptionClickListener listener;
    public final MaterialDialog dialog;

    public RenameAndStartTask(OptionClickListener listener, Activity ctx, MaterialDialog dialog) {
        super(ctx);

        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The unique name is written back before removal and start, so both steps and the later
        // message see it.
        listener.parent.downloadInfo.setFileName(DownloadUtils.makeUniqueFileName(listener.parent.handler.listener.mLightningView.getAppActivity(), listener.parent.downloadInfo, true));

        try {
            // A removal failure is swallowed, so the start is still attempted.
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
        // The choice dialog closes before parent's main dialog.
        dialog.dismiss();
        listener.parent.mainDialog.dismiss();
        if (DownloadUtils.getSettings(listener.parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            listener.parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(listener.parent.handler.listener.mLightningView);
        }
        return;
    }
}
