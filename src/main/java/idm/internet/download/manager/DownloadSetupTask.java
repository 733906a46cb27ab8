/*
 * Copies what the user entered in a download dialog into a DownloadInfo, checks the target folder
 * in the background, then decides what to show or start next. onPreExecute reads the widgets into
 * downloadInfo and, for a confirmed info, captures the key and IV text. doInBackground checks that
 * the folder is writable and present, then looks for a stored torrent with the same hash or for an
 * existing file or record, and leaves its findings in public fields. onPostExecute branches on
 * those fields, and the helper tasks and listeners it creates receive this instance to read the
 * same state.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DialogTask;
import app.download.DialogTaskHost;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.FileNotFoundException;
import java.util.List;

public class DownloadSetupTask extends DialogTask {
    public final MaterialBetterSpinner spinner;
    public final DownloadInfo downloadInfo;
    /**
     * Set in doInBackground to the stored torrent whose hash matches the new one; when non-null it
     * takes priority over every other branch in onPostExecute.
     */
    public DownloadInfo existingInfo;
    public final String path;
    public final String referrer;
    public final FileNameView fileNameView;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final SeekBar threadCountBar;
    public final SeekBar speedBar;
    public final MaterialEditText nameEdit;
    public final MaterialEditText descriptionEdit;
    public final SeekBar uploadSpeedBar;
    public final CheckBox checkBox6;
    public final MaterialEditText keyEdit;
    public final MaterialEditText valueEdit;
    public final boolean skipExistCheck;
    public final List<ThreadInfo> threadInfos;
    public final TextView errorView;
    public final MaterialDialog confirmDialog;
    public final MaterialDialog parentDialog;
    public final CheckBox checkBox7;
    public final CheckBox checkBox8;
    public final CheckBox checkBox9;
    /**
     * Results of doInBackground, read only by onPostExecute to pick which dialog or task follows.
     */
    public boolean fileExists = false;
    public boolean recordExists = false;
    /**
     * Handed to isAlreadyDownloaded in doInBackground, then read in onPostExecute for its file
     * name and for matches against the total size.
     */
    public DownloadRecord dr = new DownloadRecord();
    public final DownloadClickListener owner;
    public boolean resumable = false;
    /**
     * Captured from the edits in onPreExecute so that doInBackground works on plain strings rather
     * than widgets; both stay null unless the info is confirmed.
     */
    public String keyText;
    public String valueText;

    /**
     * Only stores its arguments; the dialog argument becomes parentDialog, which is handed on to
     * the tracker and conflict flows.
     */
    public DownloadSetupTask(final DownloadClickListener owner, final Activity activity, boolean isDarkTheme,
                             DownloadInfo downloadInfo, String path, MaterialBetterSpinner spinner, String referrer, FileNameView fileNameView,
                             CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3,
                             CheckBox checkBox4, CheckBox checkBox5, SeekBar threadCountBar, SeekBar speedBar, MaterialEditText nameEdit,
                             MaterialEditText descriptionEdit, SeekBar uploadSpeedBar, CheckBox checkBox6, MaterialEditText keyEdit,
                             MaterialEditText valueEdit, boolean skipExistCheck, List<ThreadInfo> threadInfos, TextView errorView,
                             MaterialDialog dialog, MaterialDialog confirmDialog,
                             CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9) {
        super(activity, isDarkTheme);
        this.owner = owner;
        this.downloadInfo = downloadInfo;
        this.path = path;
        this.spinner = spinner;
        this.referrer = referrer;
        this.fileNameView = fileNameView;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.threadCountBar = threadCountBar;
        this.speedBar = speedBar;
        this.nameEdit = nameEdit;
        this.descriptionEdit = descriptionEdit;
        this.uploadSpeedBar = uploadSpeedBar;
        this.checkBox6 = checkBox6;
        this.keyEdit = keyEdit;
        this.valueEdit = valueEdit;
        this.skipExistCheck = skipExistCheck;
        this.threadInfos = threadInfos;
        this.errorView = errorView;
        this.parentDialog = dialog;
        this.confirmDialog = confirmDialog;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.checkBox9 = checkBox9;
    }

    /**
     * Hands the new info, its thread list and the parent dialog to AddTrackersTask, which works on
     * the existing torrent found by doInBackground.
     */
    private void startAddTrackers(DownloadInfo downloadInfo, List<ThreadInfo> infoList, MaterialDialog dialog) {
        new AddTrackersTask(this, owner.downloader, downloadInfo, infoList, dialog).execute();
    }

    @Override
    public void onError(final Throwable e) {
        // Picks a message by matching the lowercased exception text, so casing does not matter; an
        // empty message falls through to a generic error text.
        super.onError(e);
        if (!DownloadUtils.isEmpty(e.getMessage())) {
            // The "permission denied" exception thrown by doInBackground when the folder cannot be
            // written lands in this branch.
            if (e.getMessage().toLowerCase().contains("permission denied")) {
                errorView.setText(owner.downloader.getString(R.string.title_error) + ": " +
                        owner.downloader.getString(R.string.err_permission_denied) + " (" +
                        owner.downloader.getString(R.string.tap_give_permission) + ")");
                // Only this branch tags the view with an Integer; the other branches reset the tag
                // to an empty string, so the tag marks the permission case apart from the rest.
                errorView.setTag(Integer.valueOf(119));
                errorView.setVisibility(View.VISIBLE);
            } else if (e.getMessage().toLowerCase().contains("read-only file system") ||
                    e.getMessage().toLowerCase().contains("read only file system") ||
                    e.getMessage().toLowerCase().contains("readonly file system")) {
                errorView.setText(owner.downloader.getString(R.string.title_error) + ": " +
                        owner.downloader.getString(R.string.err_read_only));
                errorView.setTag("");
                errorView.setVisibility(View.VISIBLE);
            } else {
                // The FileNotFoundException thrown for a missing folder carries a localised
                // message that matches none of the phrases above, so it is told apart by its type
                // here.
                if (e instanceof FileNotFoundException) {
                    errorView.setText(owner.downloader.getString(R.string.title_error) + ": " +
                            owner.downloader.getString(R.string.err_location_not_found));
                    errorView.setTag("");
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setText(owner.downloader.getString(R.string.title_error) + ": " +
                            e.getMessage());
                    errorView.setTag("");
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            errorView.setText(owner.downloader.getString(R.string.title_error) + ": " +
                    owner.downloader.getString(R.string.some_error_occurred));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        downloadInfo.setFolder(path);
        // The spinner keeps the chosen file type in its tag; 7 is passed as the default for toInt.
        downloadInfo.setFileType(DownloadUtils.toInt(spinner.getTag(), 7));
        downloadInfo.setUrl(referrer);
        downloadInfo.setFileName(DownloadUtils.normalizeFileName(fileNameView.getFileNameWithExtension()));
        downloadInfo.setDefaultFlag(checkBox1.isChecked());
        downloadInfo.setAutoRetry(checkBox2.isChecked());
        downloadInfo.setIgnoreSizeFlag(checkBox3.isChecked());
        downloadInfo.setSeedingEnabled(checkBox4.isCheckedState());
        downloadInfo.setTrackable(checkBox5.isChecked());
        // SeekBar progress starts at zero, so one is added: progress 0 gives 1 thread and progress
        // 7 gives 8.
        downloadInfo.setDefaultThreads(threadCountBar.getProgress() + 1, true);
        // The false flag here and the true flag for the upload bar select the download and upload
        // conversions in progressToSpeed.
        downloadInfo.setDownloadLimit(DownloadUtils.progressToSpeed(speedBar.getProgress(), false));
        downloadInfo.applyCredentials(nameEdit.getText().toString().trim(), descriptionEdit.getText().toString().trim());
        // Upload limit and active state are only meaningful for a torrent, and only applied when
        // torrents are supported at all.
        if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
            downloadInfo.setUploadLimit(DownloadUtils.progressToSpeed(uploadSpeedBar.getProgress(), true));
            downloadInfo.getTorrent().setActive(checkBox6.isChecked());
        }
        // For any other info the key fields stay null, which makes doInBackground skip the
        // per-thread key loop.
        if (downloadInfo.isConfirmed()) {
            keyText = keyEdit.getText().toString().trim();
            valueText = valueEdit.getText().toString().trim();
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The directory is created first so that the write and existence checks test the folder as
        // it will be used.
        StorageFile file = new StorageFile(path);
        file.ensureDirectory();
        if (file.canWrite()) {
            if (file.exists()) {
                // A torrent with a known hash is matched against the store instead of by file;
                // when found, the user's new choices are copied onto the stored entry rather than
                // creating a second one.
                if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
                    existingInfo = DownloadManager.getInstance().getStore().findTorrent(downloadInfo.getTorrent().getHash());
                    if (existingInfo != null) {
                        existingInfo.setDefaultFlag(downloadInfo.isDefaultFlag());
                        existingInfo.setAutoRetry(downloadInfo.isAutoRetry());
                        existingInfo.setSeedingEnabled(downloadInfo.isSeedingEnabled());
                        existingInfo.setTrackable(downloadInfo.isTrackable());
                        existingInfo.setDownloadLimit(downloadInfo.getDownloadLimitValue());
                        existingInfo.setUploadLimit(downloadInfo.getUploadLimitValue());
                        existingInfo.getTorrent().setActive(downloadInfo.getTorrent().isActive());
                    }
                } else {
                    // With skipExistCheck set the short-circuit avoids the DownloadManager lookup
                    // entirely, leaving fileExists false.
                    fileExists = !skipExistCheck && DownloadManager.getInstance().exists(downloadInfo.getUrl());
                    recordExists = downloadInfo.isAlreadyDownloaded(dr, downloadInfo.getTotalSize());
                    // Whether a partial file is already on disk, passed to the conflict dialog so
                    // it can offer resuming.
                    resumable = DownloadUtils.fileExists(downloadInfo.getPath());
                }
                // Every thread gets the same key, with valueText used as its IV; an empty key
                // leaves the threads untouched.
                if (!TextUtils.isEmpty(keyText)) {
                    for (ThreadInfo threadInfo : threadInfos) {
                        threadInfo.setM3u8Key(keyText).setM3u8Iv(valueText);
                    }
                }
            } else {
                // Both failures reach onError, which maps each to its own message.
                throw new FileNotFoundException(owner.downloader.getString(R.string.err_location_not_found));
            }
        } else {
            throw new Exception("permission denied");
        }
        return null;
    }

    @Override
    public void onPostExecute(final Void result) {
        // Branches are tried in order: existing torrent, new torrent, same-URL download, existing
        // record, then a plain start.
        super.onPostExecute(result);
        if (existingInfo != null) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    startAddTrackers(downloadInfo, threadInfos, parentDialog);
                }
            };
            // With automatic tracker adding enabled in settings the trackers are added straight
            // away; otherwise the user is asked first, and declining dismisses confirmDialog.
            boolean ur = DownloadUtils.getSettings(owner.downloader.getApplicationContext()).isAutoAddTrackers();
            if (ur)
                action.run();
            else {
                // ask before adding trackers to the torrent that is already in the list
                new MaterialDialog.Builder(owner.downloader)
                        .cancelable(false)
                        .title(owner.downloader.getString(R.string.torrent_exists))
                        .content(owner.downloader.getString(R.string.q_add_trackers))
                        .positiveText(owner.downloader.getString(R.string.action_yes))
                        .negativeText(owner.downloader.getString(R.string.action_no))
                        .onPositive((dialog, which) -> action.run())
                        .onNegative((dialog, which) -> confirmDialog.dismiss()).show();
            }
        } else if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
            new AddFileTask(this, owner.downloader).execute();
        } else if (fileExists) {
            // The fifth argument is true only when both checkBox7 and checkBox8 are checked.
            DownloadDialogs.showDownloadConflictDialogSimple(DialogTaskHost.of(parentDialog), downloadInfo, threadInfos, resumable, checkBox7.isChecked() && checkBox8.isChecked(), checkBox9.isChecked(), false);
        } else if (recordExists) {
            String[] items;
            // A record that matches the total size earns the extra "update existing link" choice;
            // the items array goes to ChoiceClickListener so it can map the selected position back
            // to an action.
            boolean isHttp = dr != null && dr.matches(null, downloadInfo.getTotalSize());
            if (isHttp)
                items = new String[]{
                        owner.downloader.getString(R.string.add_numbered_file),
                        owner.downloader.getString(R.string.overwrite_file),
                        owner.downloader.getString(R.string.overwrite_file_remove_download),
                        owner.downloader.getString(R.string.update_existing_link),
                        owner.downloader.getString(R.string.action_cancel)};
            else
                items = new String[]{
                        owner.downloader.getString(R.string.add_numbered_file),
                        owner.downloader.getString(R.string.overwrite_file),
                        owner.downloader.getString(R.string.overwrite_file_remove_download),
                        owner.downloader.getString(R.string.action_cancel)};
            // autoDismiss is off, so the dialog stays open until one of the listeners closes it.
            new MaterialDialog.Builder(owner.downloader)
                    .autoDismiss(false)
                    .title(owner.downloader.getString(R.string.file_exists))
                    .content(TextUtils.concat(owner.downloader.getString(R.string.file_name), ": ",
                            DownloadUtils.highlight(dr.getFileName())))
                    .items(items).itemsCallbackSingleChoice(0, new NoOpSelectionListener(this))
                    .positiveText(owner.downloader.getString(R.string.action_ok))
                    .negativeText(owner.downloader.getString(R.string.action_rename))
                    .onNegative(new RenameClickListener(this))
                    .onPositive(new ChoiceClickListener(this, items)).show();
        } else {
            // No conflict was found, but a record of the same size still offers reusing its link;
            // otherwise the download starts without a prompt.
            if (dr != null && dr.matches(null, downloadInfo.getTotalSize())) {
                String[] items = {
                        owner.downloader.getString(R.string.new_download),
                        owner.downloader.getString(R.string.update_existing_link),
                        owner.downloader.getString(R.string.action_cancel)};
                new MaterialDialog.Builder(owner.downloader)
                        .autoDismiss(false)
                        .title(owner.downloader.getString(R.string.file_exists))
                        .content(TextUtils.concat(owner.downloader.getString(R.string.file_name), ": ",
                                DownloadUtils.highlight(dr.getFileName())))
                        .items(items).itemsCallbackSingleChoice(0, new NoOpSelectionListener(this))
                        .positiveText(owner.downloader.getString(R.string.action_ok))
                        .onPositive(new DownloadActionListener(this)).show();
            } else
                new SilentDownloadTask(this, owner.downloader).execute();
        }
    }
}
