/*
 * Registers the prompted download under a newly created file when the first entry of the options
 * dialog is chosen. doInBackground sets the file name, drops any live download with the same key
 * and saves the record with its thread entries. onPostExecute then updates the browser, may show a
 * toast, and closes both dialogs. All state is reached through listener.optionsDialog.prompt.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class CreateFileDownloadTask extends DialogTask {
    public final DownloadOptionsListener listener;

    /**
     * The choice dialog whose selection started this task; it is dismissed before the prompt's
     * main dialog.
     */
    public final MaterialDialog dialog;

    public CreateFileDownloadTask(DownloadOptionsListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadPrompt downloadPrompt = listener.optionsDialog.prompt;
        // The name returned by createFile replaces the prompt's file name before the save below,
        // so the stored record carries that name.
        downloadPrompt.downloadInfo.setFileName(DownloadUtils.createFile(downloadPrompt.browser.getApplicationContext(),
                downloadPrompt.downloadInfo, true));
        // Any failure while removing is swallowed so that the save below still runs.
        try {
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
        if (!DownloadUtils.getSettings(listener.optionsDialog.prompt.browser.getApplicationContext()).isSilentAdd())
            DownloadUtils.showToast(listener.optionsDialog.prompt.browser.getApplicationContext(),
                    listener.optionsDialog.prompt.browser.getString(R.string.added_file, listener.optionsDialog.prompt.downloadInfo.getFileName()));
        dialog.dismiss();
        listener.optionsDialog.prompt.mainDialog.dismiss();
    }
}
