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

/**
 * Validates the chosen location and looks for a clashing URL or file, then picks which dialog or
 * task follows.
 */
public class AddPrecheckTask
extends DialogTask {
    private String aesIv;
    private String aesKey;
    public final AddClickListener this$1;
    public final String val$loc;
    public final MaterialDialog val$dialog;
    public final DownloadInfo val$mDownloadInfo;
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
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
        this.this$1 = callback;
        this.val$loc = location;
        this.val$dialog = dialog;
        this.val$mDownloadInfo = selectedDownloadInfo;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        String link = DownloadUtils.getTrimmedText(this.this$1.val$link);
        // The URL is only replaced when it differs, so an equivalent link keeps the stored URL;
        // the link becomes the referer only when the download came with none.
        if (!DownloadUtils.isSameUrl(link, this.this$1.val$downloadInfo.getUrl())) {
            this.this$1.val$downloadInfo.setUrl(link);
        }
        if (TextUtils.isEmpty(this.this$1.val$downloadInfo.getReferer())) {
            this.this$1.val$downloadInfo.setReferer(link);
        }
        // A changed resource behind an editable link resets the length to 0 so the old size is not
        // trusted; a matching one with no length takes the file size.
        if (this.this$1.val$link.isEnabled() && !TextUtils.isEmpty(this.this$1.val$downloadInfo.getOriginalUrl())) {
            if (!DownloadUtils.isSameResource(this.this$1.val$downloadInfo.getUrl(), this.this$1.val$downloadInfo.getOriginalUrl())) {
                this.this$1.val$downloadInfo.setTotalSize(0L);
            } else if (this.this$1.val$downloadInfo.getTotalSize() == 0L) {
                this.this$1.val$downloadInfo.setTotalSize(this.this$1.val$downloadInfo.getOriginalContentLength());
            }
        }
        this.this$1.val$downloadInfo.setFileName(DownloadUtils.sanitizeFileName(this.this$1.val$file_name_layout.getFileNameWithExtension()));
        this.this$1.val$downloadInfo.setFolder(this.val$loc);
        this.this$1.val$downloadInfo.setWifiOnly(this.this$1.val$wifi.isChecked());
        this.this$1.val$downloadInfo.setRetry(this.this$1.val$retry.isChecked());
        this.this$1.val$downloadInfo.setAdvanceDownloadMethod(this.this$1.val$cbAdvanceDownload.isChecked());
        this.this$1.val$downloadInfo.setMoveFile(!this.this$1.val$cbDisableFileMove.isCheckedState());
        this.this$1.val$downloadInfo.setProxy(this.this$1.val$proxy.isChecked());
        // The seek bar is zero-based, so progress 0 means 1 thread and progress 7 means 8.
        this.this$1.val$downloadInfo.setDefaultThreads(this.this$1.val$threadNum.getProgress() + 1, true);
        this.this$1.val$downloadInfo.setDownloadLimit(DownloadUtils.toSpeedLimit(this.this$1.val$speed.getProgress(), false));
        // Key and IV are read here on the UI thread because doInBackground must not touch the
        // views.
        if (this.this$1.val$downloadInfo.isM3u8Encrypted()) {
            this.aesKey = this.this$1.val$decryption_key.getText().toString().trim();
            this.aesIv = this.this$1.val$decryption_iv.getText().toString().trim();
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        StorageFile storageFile = new StorageFile(this.val$loc);
        storageFile.ensureDirectory();
        // The key is applied to every thread record before the location checks, so it is set even
        // when the location is rejected below.
        if (!TextUtils.isEmpty(this.aesKey)) {
            for (ThreadInfo threadInfo : (List<ThreadInfo>) this.this$1.val$threadInfos) {
                threadInfo.setM3u8Key(this.aesKey).setM3u8Iv(this.aesIv);
            }
        }
        // Writability is checked before existence; both flags end the checks early and only one
        // error dialog is shown.
        if (!storageFile.canWrite()) {
            this.locationNotWritable = true;
            return null;
        }
        if (!storageFile.exists()) {
            this.locationNotExists = true;
            return null;
        }
        // A URL already in the manager counts as a clash only for a new download, not when editing
        // an existing one.
        this.urlExists = !this.this$1.val$existing && DownloadManager.getInstance().containsUrl(this.this$1.val$downloadInfo.getUrl());
        this.fileExists = this.this$1.val$downloadInfo.isAlreadyDownloaded(this.existingDownload, this.this$1.val$downloadInfo.getTotalSize());
        this.fileExistsInStorage = DownloadUtils.existsInStorage(this.this$1.val$downloadInfo.getPath());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.locationNotWritable) {
            new MaterialDialog.Builder(this.this$1.this$0).title(this.this$1.this$0.getString(R.string.title_error) + "!").content(this.this$1.this$0.getString(R.string.write_access_denied_use_other_location)).positiveText(this.this$1.this$0.getString(R.string.action_ok)).show();
        } else if (this.locationNotExists) {
            new MaterialDialog.Builder(this.this$1.this$0).title(this.this$1.this$0.getString(R.string.title_error) + "!").content(this.this$1.this$0.getString(R.string.err_location_not_found)).positiveText(this.this$1.this$0.getString(R.string.action_ok)).show();
        } else if (this.urlExists) {
            DownloadInfo di = this.this$1.val$downloadInfo;
            // Once the existing-URL dialog finishes, the captured URL is dropped from the current
            // tab and the change is broadcast.
            DownloadDialogs.showDownloadDialogRunnable(DialogTaskHost.of(this.val$dialog), di, this.this$1.val$threadInfos, this.fileExistsInStorage, false, () -> {
                this.this$1.this$0.removeCapturedUrl(di.getOriginalUrl(), this.this$1.this$0.mTabsManager.getCurrentTab());
                this.this$1.this$0.sendBroadCast(di);
            });
        } else if (this.fileExists) {
            String[] items;
            // The update-existing-link option is offered only when the clashing record matches the
            // current tab's download and length, giving five items instead of four.
            if (this.existingDownload != null && this.existingDownload.matches(this.val$mDownloadInfo, this.this$1.val$downloadInfo.getTotalSize())) {
                items = new String[]{this.this$1.this$0.getString(R.string.add_numbered_file), this.this$1.this$0.getString(R.string.overwrite_file), this.this$1.this$0.getString(R.string.overwrite_file_remove_download), this.this$1.this$0.getString(R.string.update_existing_link), this.this$1.this$0.getString(R.string.action_cancel)};
            } else {
                items = new String[]{this.this$1.this$0.getString(R.string.add_numbered_file), this.this$1.this$0.getString(R.string.overwrite_file), this.this$1.this$0.getString(R.string.overwrite_file_remove_download), this.this$1.this$0.getString(R.string.action_cancel)};
            }
            // Rename dismisses only this dialog and moves focus to the file name so the main
            // dialog stays open for editing.
            new MaterialDialog.Builder(this.this$1.this$0).cancelable(false).title(this.this$1.this$0.getString(R.string.file_exists)).content(TextUtils.concat(this.this$1.this$0.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, view, which, text) -> false).positiveText(this.this$1.this$0.getString(R.string.action_ok)).negativeText(this.this$1.this$0.getString(R.string.action_rename)).onNegative((dialog, which) -> {
                dialog.dismiss();
                this.this$1.val$file_name_layout.requestFocusName();
            }).onPositive(new AddFileExistsListener(this, items)).show();
        } else if (this.existingDownload != null && this.existingDownload.matches(this.val$mDownloadInfo, this.this$1.val$downloadInfo.getTotalSize())) {
            String[] items = new String[]{this.this$1.this$0.getString(R.string.new_download), this.this$1.this$0.getString(R.string.update_existing_link), this.this$1.this$0.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(this.this$1.this$0).cancelable(false).title(this.this$1.this$0.getString(R.string.file_exists)).content(TextUtils.concat(this.this$1.this$0.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (dialog, view, which, text) -> false).positiveText(this.this$1.this$0.getString(R.string.action_ok)).onPositive(new AddExistingDownloadListener(this)).show();
        } else {
            // No clash found, so the download goes ahead without asking.
            new AddNoClashTask(this, this.this$1.this$0).execute();
        }
    }
}
