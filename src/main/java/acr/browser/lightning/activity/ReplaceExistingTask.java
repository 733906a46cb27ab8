/*
 * Performs the same URI replacement as ReplaceExistingDownloadTask, but is launched from
 * DownloadOptionsListener at index 3. That index exists only when the options list has more than
 * four entries. In the background the stored entry found by existingDownload's URL is updated with
 * the prompt's info and thread entries. Afterwards the browser drops the captured URL in the
 * current tab and receives a broadcast. A toast is shown unless silent add is set, and both
 * dialogs close.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class ReplaceExistingTask extends DialogTask {
    public final DownloadOptionsListener listener;

    public final MaterialDialog dialog;

    public ReplaceExistingTask(DownloadOptionsListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadManager.getInstance().getStore().updateUris(listener.optionsDialog.existingDownload.getUrl(),
                listener.optionsDialog.prompt.downloadInfo,
                listener.optionsDialog.prompt.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs after the store call has returned, so the captured URL is cleared only once the new
        // URIs have been written.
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
