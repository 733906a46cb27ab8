/*
 * Keeps the prompt's current file name and resumes into it; it is chosen at index 1 or 2 of the
 * options dialog. The background step prepares the file and, at index 2, also deletes stored
 * downloads with the same folder and file name. It then removes any running download with the key
 * and saves the info and thread entries. The UI step clears the captured URL, broadcasts, may show
 * a toast, and dismisses both dialogs.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class ResumeDownloadTask extends DialogTask {
    public final DownloadOptionsListener listener;

    public final MaterialDialog dialog;

    public ResumeDownloadTask(DownloadOptionsListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // prepareFile is used instead of createFile and its result is not stored, so the file name
        // stays as entered.
        DownloadUtils.prepareFile(listener.optionsDialog.prompt.browser.getApplicationContext(),
                listener.optionsDialog.prompt.downloadInfo, true);
        // The selection is read again here, in the background step; index 2 clears older records
        // for the same target before the save.
        if (dialog.getSelectedIndex() == 2) {
            DownloadManager.getInstance().getStore().deleteDownloadsByPathAndName(listener.optionsDialog.prompt.downloadInfo.getFolder(),
                    listener.optionsDialog.prompt.downloadInfo.getFileName());
        }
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
