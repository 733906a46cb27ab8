/*
 * Points the already known download at the prompt's new URL data when the second entry of the
 * choice dialog is picked. The background step only calls updateUris, keyed by the existing
 * download's URL and given the new info and thread entries. Unlike the create tasks, it creates no
 * file, removes nothing and saves no new record. The UI step then clears the captured URL and
 * broadcasts the info. It shows a toast unless silent add is on, and closes both dialogs.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class ReplaceExistingDownloadTask extends DialogTask {
    public final DownloadChoiceListener listener;

    public final MaterialDialog dialog;

    public ReplaceExistingDownloadTask(DownloadChoiceListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The old URL selects the stored entry to update, so existingDownload must be set on the
        // options dialog before this runs.
        DownloadManager.getInstance().getStore().updateUris(listener.optionsDialog.existingDownload.getUrl(),
                listener.optionsDialog.prompt.downloadInfo,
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
