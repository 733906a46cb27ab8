/*
 * Runs the same steps as the option-driven create task, but is started from DownloadChoiceListener
 * when its first entry is picked. In the background a new file name is assigned, any running
 * download with the key is removed, and the info and thread entries are saved. Afterwards, on the
 * UI step, the captured URL is cleared from the current tab and the info is broadcast. A toast is
 * shown unless silent add is set, and both dialogs are dismissed.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class CreateFileRetryTask extends DialogTask {
    public final DownloadChoiceListener listener;

    public final MaterialDialog dialog;

    public CreateFileRetryTask(DownloadChoiceListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadPrompt downloadPrompt = listener.optionsDialog.prompt;
        downloadPrompt.downloadInfo.setFileName(DownloadUtils.createFile(downloadPrompt.browser.getApplicationContext(),
                downloadPrompt.downloadInfo, true));
        try {
            // Removal is best effort; a throw here must not block the save.
            DownloadManager.getInstance().removeDownload(listener.optionsDialog.prompt.downloadInfo.getKey());
        } catch (Throwable ignored) {
        }
        DownloadManager.getInstance().getStore().save(listener.optionsDialog.prompt.downloadInfo,
                listener.optionsDialog.prompt.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.optionsDialog.prompt.browser.removeCapturedUrl(listener.optionsDialog.prompt.downloadInfo.getUrl(),
                listener.optionsDialog.prompt.browser.mTabsManager.getCurrentTab());
        listener.optionsDialog.prompt.browser.sendBroadCast(listener.optionsDialog.prompt.downloadInfo);
        // The added_file toast is skipped when the silent-add setting is on; the broadcast above
        // happens either way.
        if (!DownloadUtils.getSettings(listener.optionsDialog.prompt.browser.getApplicationContext()).isSilentAdd())
            DownloadUtils.showToast(listener.optionsDialog.prompt.browser.getApplicationContext(),
                    listener.optionsDialog.prompt.browser.getString(R.string.added_file, listener.optionsDialog.prompt.downloadInfo.getFileName()));
        dialog.dismiss();
        listener.optionsDialog.prompt.mainDialog.dismiss();
    }
}
