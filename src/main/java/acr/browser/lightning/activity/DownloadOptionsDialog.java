package acr.browser.lightning.activity;

import android.app.Activity;
import android.text.TextUtils;

import app.download.DialogTask;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;

/**
 * Looks for a stored download or file that clashes with the prompt's download and asks what to do
 * (DownloadOptionsListener for a clashing file, DownloadChoiceListener for a download of the
 * current tab's link); with no clash the download is stored at once (SaveDownloadTask).
 */
public class DownloadOptionsDialog extends DialogTask {
    public final DownloadPrompt prompt;
    public final MaterialDialog dialog;
    private DownloadInfo tabDownloadInfo;
    private boolean fileExists = false;
    /**
     * Filled by the file check with the clashing download.
     */
    DownloadRecord existingDownload = new DownloadRecord();

    public DownloadOptionsDialog(DownloadPrompt prompt, Activity activity, MaterialDialog dialog) {
        super(activity, true);
        this.prompt = prompt;
        this.dialog = dialog;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Read on the UI thread: the download the shown tab was opened for, if any.
        this.tabDownloadInfo = this.prompt.browser.mTabsManager.getCurrentTab() != null ? this.prompt.browser.mTabsManager.getCurrentTab().getDownloadInfo() : null;
    }

    @Override
    public Void doInBackground() throws Throwable {
        this.fileExists = this.prompt.downloadInfo.fillRecord(this.existingDownload, this.prompt.downloadInfo.getTotalSize());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        BrowserActivity activity = this.prompt.browser;
        boolean matchesTab = this.existingDownload != null && this.existingDownload.matches(this.tabDownloadInfo, this.prompt.downloadInfo.getTotalSize());
        if (this.fileExists) {
            String[] items = matchesTab
                    ? new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)}
                    : new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (d, view, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).onPositive(new DownloadOptionsListener(this, items)).show();
        } else if (matchesTab) {
            String[] items = new String[]{activity.getString(R.string.new_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (d, view, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).onPositive(new DownloadChoiceListener(this)).show();
        } else {
            new SaveDownloadTask(this, activity).execute();
        }
    }
}
