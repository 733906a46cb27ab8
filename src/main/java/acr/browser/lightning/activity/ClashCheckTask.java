package acr.browser.lightning.activity;

import android.app.Activity;
import android.text.TextUtils;

import app.download.DialogTask;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

/**
 * Looks for a file or download that clashes with the new one; asks what to do when one is found
 * (FileExistsOptionListener for a clashing file, ExistingLinkOptionListener for a download of the
 * current tab's link), else starts the download.
 */
public class ClashCheckTask
extends DialogTask {
    public final ClashCheckCallback callback;
    public final DownloadInfo downloadInfo;
    public final List threadInfos;
    public final MaterialDialog mainDialog;
    private DownloadInfo tabDownloadInfo;
    private boolean fileExists = false;
    /**
     * Starts as an empty record; isAlreadyDownloaded fills it with the clashing download.
     */
    DownloadRecord existingDownload = new DownloadRecord();

    public ClashCheckTask(ClashCheckCallback callback, Activity activity, DownloadInfo downloadInfo, List threadInfos, MaterialDialog mainDialog) {
        super(activity, true);
        this.callback = callback;
        this.downloadInfo = downloadInfo;
        this.threadInfos = threadInfos;
        this.mainDialog = mainDialog;
    }

    /**
     * Used where the clash was already found (AddPrecheckTask): the matched record is taken
     * over instead of looked up again.
     */
    public ClashCheckTask(ClashCheckCallback callback, Activity activity, DownloadInfo downloadInfo, List threadInfos, MaterialDialog mainDialog, DownloadRecord existingDownload) {
        this(callback, activity, downloadInfo, threadInfos, mainDialog);
        this.existingDownload = existingDownload;
    }

    /**
     * The start button's checks (DownloadPrecheckTask) and the clash they found, as the tasks of
     * this dialog read them.
     */
    public static ClashCheckTask of(DownloadPrecheckTask precheck) {
        BrowserActivity activity = precheck.listener.activity;
        return new ClashCheckTask(new ClashCheckCallback(activity, precheck.downloadInfo, precheck.threadInfos, precheck.mainDialog),
                activity, precheck.downloadInfo, precheck.threadInfos, precheck.mainDialog, precheck.existingDownload);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Read on the UI thread: the download the shown tab was opened for, if any.
        this.tabDownloadInfo = this.callback.activity.mTabsManager.getCurrentTab() != null ? this.callback.activity.mTabsManager.getCurrentTab().getDownloadInfo() : null;
    }

    @Override
    public Void doInBackground() throws Throwable {
        this.fileExists = this.downloadInfo.isAlreadyDownloaded(this.existingDownload, this.downloadInfo.getTotalSize());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        BrowserActivity activity = this.callback.activity;
        boolean matchesTab = this.existingDownload != null && this.existingDownload.matches(this.tabDownloadInfo, this.downloadInfo.getTotalSize());
        if (this.fileExists) {
            String[] items = matchesTab
                    ? new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)}
                    : new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, view, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).onPositive(new FileExistsOptionListener(this, items)).show();
        } else if (matchesTab) {
            String[] items = new String[]{activity.getString(R.string.new_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, view, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).onPositive(new ExistingLinkOptionListener(this, items)).show();
        } else {
            // No clash: the download starts under its own name.
            new StartAsNewDownloadTask(new ExistingLinkOptionListener(this, null), activity, this.mainDialog).execute();
        }
    }
}
