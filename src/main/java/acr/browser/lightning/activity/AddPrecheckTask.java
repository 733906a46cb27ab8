/*
 * Runs the checks between confirming the download dialog and starting the download, in three
 * steps. onPreExecute copies the form controls into the listener's DownloadInfo on the UI thread.
 * doInBackground checks the folder and looks for clashes. onPostExecute then acts on the first
 * case that applies, in this order: unwritable folder, missing folder, URL already held by the
 * manager, file already downloaded, a record matching the current tab, and no clash. The boolean
 * flags and existingDownload are the only state passed from the background step to onPostExecute.
 */
package acr.browser.lightning.activity;

import android.app.Activity;
import android.text.TextUtils;

import app.download.DialogTask;
import app.download.DialogTaskHost;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class AddPrecheckTask
extends DialogTask {
    /**
     * aesKey and aesIv stay null unless the download is an encrypted M3U8 stream, and a null or
     * empty key makes doInBackground skip the thread-info loop.
     */
    private String aesIv;
    private String aesKey;
    public final AddClickListener listener;
    public final String location;
    public final MaterialDialog dialog;
    /**
     * The current tab's download info, which may be null; it is compared with existingDownload to
     * decide whether "update existing link" is offered.
     */
    public final DownloadInfo tabDownloadInfo;
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
    /**
     * urlExists stays false when the listener edits an existing download, because doInBackground
     * then skips the manager lookup.
     */
    private boolean urlExists = false;
    private boolean fileExists = false;
    private boolean fileExistsInStorage = false;
    /**
     * Starts as an empty record; isAlreadyDownloaded may fill it with the clashing download, whose key
     * and file name later dialogs use.
     */
    DownloadRecord existingDownload = new DownloadRecord();

    public AddPrecheckTask(AddClickListener callback, Activity activity, boolean flag, String location, MaterialDialog dialog, DownloadInfo selectedDownloadInfo) {
        super(activity, flag);
        this.listener = callback;
        this.location = location;
        this.dialog = dialog;
        this.tabDownloadInfo = selectedDownloadInfo;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        String link = DownloadUtils.getTrimmedText(this.listener.link);
        // The URL is only replaced when it differs, so an equivalent link keeps the stored URL;
        // the link becomes the referer only when the download came with none.
        if (!DownloadUtils.isSameUrl(link, this.listener.downloadInfo.getUrl())) {
            this.listener.downloadInfo.setUrl(link);
        }
        if (TextUtils.isEmpty(this.listener.downloadInfo.getReferer())) {
            this.listener.downloadInfo.setReferer(link);
        }
        // Runs only when the link field is editable and an original URL is known. An edited link
        // that points to another resource resets the size to 0. If the link still points to the
        // same resource and the size is 0, the original content length is restored; for example, a
        // total of 0 with an original length of 1048576 becomes 1048576.
        if (this.listener.link.isEnabled() && !TextUtils.isEmpty(this.listener.downloadInfo.getOriginalUrl())) {
            if (!DownloadUtils.isSameResource(this.listener.downloadInfo.getUrl(), this.listener.downloadInfo.getOriginalUrl())) {
                this.listener.downloadInfo.setTotalSize(0L);
            } else if (this.listener.downloadInfo.getTotalSize() == 0L) {
                this.listener.downloadInfo.setTotalSize(this.listener.downloadInfo.getOriginalContentLength());
            }
        }
        // The name typed in the form, with its extension, is sanitized before it becomes part of
        // the path that later checks and saves use.
        this.listener.downloadInfo.setFileName(DownloadUtils.sanitizeFileName(this.listener.file_name_layout.getFileNameWithExtension()));
        this.listener.downloadInfo.setFolder(this.location);
        this.listener.downloadInfo.setWifiOnly(this.listener.wifi.isChecked());
        this.listener.downloadInfo.setRetry(this.listener.retry.isChecked());
        this.listener.downloadInfo.setAdvanceDownloadMethod(this.listener.cbAdvanceDownload.isChecked());
        this.listener.downloadInfo.setMoveFile(!this.listener.cbDisableFileMove.isCheckedState());
        this.listener.downloadInfo.setProxy(this.listener.proxy.isChecked());
        // The seek bar progress starts at zero, so one is added; progress 3 stores four threads.
        this.listener.downloadInfo.setDefaultThreads(this.listener.threadNum.getProgress() + 1, true);
        this.listener.downloadInfo.setDownloadLimit(DownloadUtils.toSpeedLimit(this.listener.speed.getProgress(), false));
        // The key and IV are read here because view text must be read on the UI thread;
        // doInBackground only uses the copied strings.
        if (this.listener.downloadInfo.isM3u8Encrypted()) {
            this.aesKey = this.listener.decryption_key.getText().toString().trim();
            this.aesIv = this.listener.decryption_iv.getText().toString().trim();
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        StorageFile storageFile = new StorageFile(this.location);
        // The directory is created if needed before the write and existence checks, so a new
        // folder does not fail the existence check.
        storageFile.ensureDirectory();
        // The key and IV are copied into the thread infos before the folder checks, so the thread
        // infos carry them even when a check below ends the task early. The IV is copied as typed,
        // even when empty.
        if (!TextUtils.isEmpty(this.aesKey)) {
            for (ThreadInfo threadInfo : (List<ThreadInfo>) this.listener.threadInfos) {
                threadInfo.setM3u8Key(this.aesKey).setM3u8Iv(this.aesIv);
            }
        }
        // Writability is checked before existence. An early return leaves every clash flag false,
        // so onPostExecute reports only the folder error.
        if (!storageFile.canWrite()) {
            this.locationNotWritable = true;
            return null;
        }
        if (!storageFile.exists()) {
            this.locationNotExists = true;
            return null;
        }
        this.urlExists = !this.listener.existing && DownloadManager.getInstance().containsUrl(this.listener.downloadInfo.getUrl());
        // isAlreadyDownloaded may fill existingDownload with the clashing record; the file-exists
        // dialogs show that record's file name.
        this.fileExists = this.listener.downloadInfo.isAlreadyDownloaded(this.existingDownload, this.listener.downloadInfo.getTotalSize());
        // This result is used only by the duplicate-URL dialog.
        this.fileExistsInStorage = DownloadUtils.existsInStorage(this.listener.downloadInfo.getPath());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.locationNotWritable) {
            new MaterialDialog.Builder(this.listener.activity).title(this.listener.activity.getString(R.string.title_error) + "!").content(this.listener.activity.getString(R.string.write_access_denied_use_other_location)).positiveText(this.listener.activity.getString(R.string.action_ok)).show();
        } else if (this.locationNotExists) {
            new MaterialDialog.Builder(this.listener.activity).title(this.listener.activity.getString(R.string.title_error) + "!").content(this.listener.activity.getString(R.string.err_location_not_found)).positiveText(this.listener.activity.getString(R.string.action_ok)).show();
        } else if (this.urlExists) {
            DownloadInfo di = this.listener.downloadInfo;
            // When the URL is already queued, the shared download dialog takes over. Its runnable
            // clears the captured URL from the current tab and broadcasts the download info.
            DownloadDialogs.showDownloadDialogRunnable(DialogTaskHost.of(this.dialog), di, this.listener.threadInfos, this.fileExistsInStorage, false, () -> {
                this.listener.activity.removeCapturedUrl(di.getOriginalUrl(), this.listener.activity.mTabsManager.getCurrentTab());
                this.listener.activity.sendBroadCast(di);
            });
        } else if (this.fileExists) {
            String[] items;
            // Five options are offered when the clashing record matches the current tab, and four
            // otherwise. Cancel is always last, so index 3 means "update existing link" only in
            // the five-item list.
            if (this.existingDownload != null && this.existingDownload.matches(this.tabDownloadInfo, this.listener.downloadInfo.getTotalSize())) {
                items = new String[]{this.listener.activity.getString(R.string.add_numbered_file), this.listener.activity.getString(R.string.overwrite_file), this.listener.activity.getString(R.string.overwrite_file_remove_download), this.listener.activity.getString(R.string.update_existing_link), this.listener.activity.getString(R.string.action_cancel)};
            } else {
                items = new String[]{this.listener.activity.getString(R.string.add_numbered_file), this.listener.activity.getString(R.string.overwrite_file), this.listener.activity.getString(R.string.overwrite_file_remove_download), this.listener.activity.getString(R.string.action_cancel)};
            }
            // The dialog cannot be cancelled and its choice callback returns false, so the
            // selection is only read when OK is pressed. Rename closes this dialog and focuses the
            // name field, so the user can edit the name and confirm again.
            new MaterialDialog.Builder(this.listener.activity).cancelable(false).title(this.listener.activity.getString(R.string.file_exists)).content(TextUtils.concat(this.listener.activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, view, which, text) -> false).positiveText(this.listener.activity.getString(R.string.action_ok)).negativeText(this.listener.activity.getString(R.string.action_rename)).onNegative((dialog, which) -> {
                dialog.dismiss();
                this.listener.file_name_layout.requestFocusName();
            }).onPositive(new AddFileExistsListener(this, items)).show();
        } else if (this.existingDownload != null && this.existingDownload.matches(this.tabDownloadInfo, this.listener.downloadInfo.getTotalSize())) {
            String[] items = new String[]{this.listener.activity.getString(R.string.new_download), this.listener.activity.getString(R.string.update_existing_link), this.listener.activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(this.listener.activity).cancelable(false).title(this.listener.activity.getString(R.string.file_exists)).content(TextUtils.concat(this.listener.activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, view, which, text) -> false).positiveText(this.listener.activity.getString(R.string.action_ok)).onPositive(new AddExistingDownloadListener(this)).show();
        } else {
            // No clash was found, so the download proceeds without asking the user anything.
            new AddNoClashTask(this, this.listener.activity).execute();
        }
    }
}
