/*
 * Validates a download request before it is queued. onPreExecute copies the dialog's URL, file
 * name, folder, options and optional AES key into the shared DownloadInfo. doInBackground checks
 * the target folder and looks for the same URL or file already known. onPostExecute turns those
 * flags into one outcome: an error, a duplicate-URL dialog, a file-exists choice, an
 * existing-download choice, or a NewDownloadTask. The follow-up listeners and tasks read this
 * object's fields as their shared state.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DialogTask;
import app.download.DialogTaskHost;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class DownloadPrecheckTask extends DialogTask {

    /**
     * Set only for an encrypted m3u8 stream; otherwise both stay null and no key is written to the
     * thread infos.
     */
    private String aesKey;
    private String aesIv;
    public final DownloadClickListener listener;
    public final MaterialEditText link;
    public final DownloadInfo downloadInfo;
    public final FileNameView file_name_layout;
    public final String location;
    public final CheckBox wifi;
    public final CheckBox retry;
    public final CheckBox cbAdvanceDownload;
    public final CheckBox cbDisableFileMove;
    public final CheckBox proxy;
    public final SeekBar threadNum;
    public final SeekBar speed;
    public final MaterialEditText decryption_key;
    public final MaterialEditText decryption_iv;
    public final List threadInfos;
    public final boolean existing;
    public final MaterialDialog dialog;
    public final DownloadInfo mDownloadInfo;
    public final MaterialDialog mainDialog;
    /**
     * Result flags written in doInBackground and read in onPostExecute, where they are tested in a
     * fixed order and the first true one decides the outcome.
     */
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
    private boolean urlExists = false;
    private boolean fileExists = false;
    private boolean fileExistsInStorage = false;
    /**
     * Starts as an empty record and is passed to isAlreadyDownloaded. It is read again in
     * onPostExecute and by the follow-up tasks, which use its URL and file name.
     */
    DownloadRecord existingDownload = new DownloadRecord();

    public DownloadPrecheckTask(DownloadClickListener clickListener, Activity activity, boolean showProgress, MaterialEditText text, DownloadInfo info, FileNameView view, String s, CheckBox box, CheckBox box1, CheckBox box2, CheckBox box3, CheckBox box4, SeekBar bar, SeekBar bar1, MaterialEditText text1, MaterialEditText text2, List list, boolean isExisting, MaterialDialog sourceDialog, DownloadInfo info1, MaterialDialog parentDialog) {
        super(activity, showProgress);
        listener = clickListener;
        link = text;
        downloadInfo = info;
        file_name_layout = view;
        location = s;
        wifi = box;
        retry = box1;
        cbAdvanceDownload = box2;
        cbDisableFileMove = box3;
        proxy = box4;
        threadNum = bar;
        speed = bar1;
        decryption_key = text1;
        decryption_iv = text2;
        threadInfos = list;
        existing = isExisting;
        dialog = sourceDialog;
        mDownloadInfo = info1;
        mainDialog = parentDialog;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        String s = DownloadUtils.getText(link);
        // The edited URL replaces the stored one only when isSameUrl reports a change.
        if (!DownloadUtils.isSameUrl(s, downloadInfo.getUrl())) {
            downloadInfo.setUrl(s);
        }
        if (TextUtils.isEmpty(downloadInfo.getReferer())) {
            downloadInfo.setReferer(s);
        }
        // For an editable link with a known original URL, a failed etag comparison resets the size
        // to 0 so it counts as unknown. A matching URL with no size yet takes the original content
        // length.
        if (link.isEnabled() && !TextUtils.isEmpty(downloadInfo.getOriginalUrl())) {
            if (!DownloadUtils.isSameEtag(downloadInfo.getUrl(), downloadInfo.getOriginalUrl())) {
                downloadInfo.setTotalSize(0L);
            } else if (downloadInfo.getTotalSize() == 0L) {
                downloadInfo.setTotalSize(downloadInfo.getOriginalContentLength());
            }
        }
        downloadInfo.setFileName(DownloadUtils.sanitizeFileName(file_name_layout.getFileNameWithExtension()));
        downloadInfo.setFolder(location);
        downloadInfo.setWifiOnly(wifi.isChecked());
        downloadInfo.setRetry(retry.isChecked());
        downloadInfo.setAdvanceDownloadMethod(cbAdvanceDownload.isChecked());
        // The checkbox disables moving, so its state is inverted: ticked means the file is not
        // moved.
        downloadInfo.setMoveFile(!cbDisableFileMove.isCheckedState());
        downloadInfo.setProxy(proxy.isChecked());
        // The seek bar is zero-based, so progress 0 means 1 thread and progress 7 means 8.
        downloadInfo.setDefaultThreads(threadNum.getProgress() + 1, true);
        downloadInfo.setDownloadLimit(DownloadUtils.toSpeedLimit(speed.getProgress(), false));
        if (downloadInfo.isM3u8Encrypted()) {
            aesKey = decryption_key.getText().toString().trim();
            aesIv = decryption_iv.getText().toString().trim();
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        StorageFile file = new StorageFile(location);
        // The directory is created if needed before the checks. Write access is tested before
        // existence, so a folder that fails both reports the write error.
        file.ensureDirectory();
        // A non-empty key is copied, together with its IV, onto every thread info.
        if (!TextUtils.isEmpty(aesKey)) {
            for (ThreadInfo info : (List<ThreadInfo>) threadInfos) {
                info.setM3u8Key(aesKey).setM3u8Iv(aesIv);
            }
        }
        if (!file.canWrite()) {
            locationNotWritable = true;
            return null;
        } else if (!file.exists()) {
            locationNotExists = true;
            return null;
        } else {
            // A URL already known to the download manager counts as a duplicate only for a new
            // request; an existing download skips this check.
            urlExists = !existing && DownloadManager.getInstance().containsUrl(downloadInfo.getUrl());
            fileExists = downloadInfo.isAlreadyDownloaded(existingDownload, downloadInfo.getTotalSize());
            // Used only by the duplicate-URL dialog below.
            fileExistsInStorage = DownloadUtils.fileExistsInStorage(downloadInfo.getPath());
            return null;
        }
    }

    @Override
    public void onPostExecute(Void v) {
        super.onPostExecute(v);
        if (locationNotWritable) {
            new MaterialDialog.Builder(listener.activity).title(listener.activity.getString(R.string.title_error) + "!").content(listener.activity.getString(R.string.write_access_denied_use_other_location)).positiveText(listener.activity.getString(R.string.action_ok)).show();
        } else if (locationNotExists) {
            new MaterialDialog.Builder(listener.activity).title(listener.activity.getString(R.string.title_error) + "!").content(listener.activity.getString(R.string.err_location_not_found)).positiveText(listener.activity.getString(R.string.action_ok)).show();
        } else if (urlExists) {
            MaterialDialog currentDialog = dialog;
            DownloadInfo info = downloadInfo;
            // The duplicate-URL dialog is hosted on the dialog that was clicked. Its callback
            // removes this host or URL from the current tab's captured URLs.
            DownloadDialogs.showDownloadDialogRunnable(DialogTaskHost.of(currentDialog), info, threadInfos, fileExistsInStorage, true, () -> listener.activity.removeCapturedUrl(info.getHostOrUrl(), listener.activity.mTabsManager.getCurrentTab()));
        } else if (fileExists) {
            DownloadRecord existingDownload = this.existingDownload;
            // A fifth option, update existing link, is offered only when the existing record
            // matches the tab's download info and size. FileExistsChoiceListener receives the same
            // array, so it can map the chosen index to an action.
            String[] strArr = existingDownload != null && existingDownload.matches(mDownloadInfo, downloadInfo.getTotalSize()) ? new String[]{listener.activity.getString(R.string.add_numbered_file), listener.activity.getString(R.string.overwrite_file), listener.activity.getString(R.string.overwrite_file_remove_download), listener.activity.getString(R.string.update_existing_link), listener.activity.getString(R.string.action_cancel)} : new String[]{listener.activity.getString(R.string.add_numbered_file), listener.activity.getString(R.string.overwrite_file), listener.activity.getString(R.string.overwrite_file_remove_download), listener.activity.getString(R.string.action_cancel)};
            // Item 0 is preselected. The negative button is Rename: it closes this dialog and
            // focuses the file-name field so the user can change the name and submit again.
            new MaterialDialog.Builder(listener.activity).cancelable(false).title(listener.activity.getString(R.string.file_exists)).content(TextUtils.concat(listener.activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(existingDownload.getFileName()))).items(strArr).itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> false).positiveText(listener.activity.getString(R.string.action_ok)).negativeText(listener.activity.getString(R.string.action_rename)).onNegative((dialog, action) -> {
                dialog.dismiss();
                file_name_layout.requestFocusName();
            }).onPositive(new FileExistsChoiceListener(this, strArr)).show();
        } else {
            DownloadRecord existingDownload = this.existingDownload;
            // Without an already-downloaded file, a matching record still offers new download,
            // update existing link or cancel, in the index order ExistingDownloadListener relies
            // on.
            if (existingDownload != null && existingDownload.matches(mDownloadInfo, downloadInfo.getTotalSize())) {
                String[] strArr = {listener.activity.getString(R.string.new_download), listener.activity.getString(R.string.update_existing_link), listener.activity.getString(R.string.action_cancel)};
                new MaterialDialog.Builder(listener.activity).cancelable(false).title(listener.activity.getString(R.string.file_exists)).content(TextUtils.concat(listener.activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(existingDownload.getFileName()))).items(strArr).itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> false).positiveText(listener.activity.getString(R.string.action_ok)).onPositive(new ExistingDownloadListener(this)).show();
            } else {
                // With no conflict at all, the download is queued directly.
                new NewDownloadTask(this, listener.activity).execute();
            }
        }
    }
}
