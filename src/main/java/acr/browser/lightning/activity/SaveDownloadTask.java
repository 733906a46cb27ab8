/*
 * Saves the prompted download straight from the options dialog rather than from a list choice. In
 * the background any download with the key is removed, a file is created and its name is stored on
 * the info, and the record is saved with its thread entries. Afterwards the browser is updated and
 * a toast is shown unless silent add is on. Only the options dialog's own dialog is dismissed.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class SaveDownloadTask extends DialogTask {
    public final DownloadOptionsDialog optionsDialog;

    public SaveDownloadTask(DownloadOptionsDialog optionsDialog, Activity activity) {
        super(activity);
        this.optionsDialog = optionsDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            DownloadManager.getInstance().removeDownload(optionsDialog.prompt.downloadInfo.getKey());
        } catch (Throwable ignored) {
        }
        // The key is read before the file name changes, and createFile is passed false where the
        // choice-driven tasks pass true.
        optionsDialog.prompt.downloadInfo.setFileName(DownloadUtils.createFile(optionsDialog.prompt.browser.getApplicationContext(), optionsDialog.prompt.downloadInfo, false));
        DownloadManager.getInstance().getStore().save(optionsDialog.prompt.downloadInfo,
                optionsDialog.prompt.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        optionsDialog.prompt.browser.removeCapturedUrl(optionsDialog.prompt.downloadInfo.getUrl(),
                optionsDialog.prompt.browser.mTabsManager.getCurrentTab());
        optionsDialog.prompt.browser.sendBroadCast(optionsDialog.prompt.downloadInfo);
        if (!DownloadUtils.getSettings(optionsDialog.prompt.browser.getApplicationContext()).isSilentAdd())
            DownloadUtils.showToast(optionsDialog.prompt.browser.getApplicationContext(),
                    optionsDialog.prompt.browser.getString(R.string.added_file, optionsDialog.prompt.downloadInfo.getFileName()));
        optionsDialog.dialog.dismiss();
    }
}
