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
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Validates the chosen save location and download settings off the UI thread, then decides which
 * follow-up task or prompt to show. The form widgets are read only in onPreExecute, on the UI
 * thread, and doInBackground works only from the copied values.
 */
public class ButtonPrepareDownloadTask extends DialogTask {

    public String tracker1;
    public String tracker2;
    public DownloadInfo existingInfo;
    public boolean duplicateInManager = false;
    public boolean existingFile = false;
    public boolean multiThread = false;
    public DownloadRecord downloadRecord = new DownloadRecord();

    public final DownloadInfo downloadInfo;
    public final String path;
    public final MaterialBetterSpinner threadSpinner;
    public final String referer;
    public final FileNameView fileNameView;
    public final CheckBox resumeCheck;
    public final CheckBox notifyCheck;
    public final CheckBox wakeLockCheck;
    public final CheckBox sslCheck;
    public final CheckBox shutdownCheck;
    public final SeekBar threadSeekBar;
    public final SeekBar speedSeekBar;
    public final MaterialEditText titleEdit;
    public final MaterialEditText descriptionEdit;
    public final SeekBar maxSpeedSeekBar;
    public final CheckBox scheduleCheck;
    public final MaterialEditText tracker1Edit;
    public final MaterialEditText tracker2Edit;
    public final boolean skipDuplicateCheck;
    public final List<ThreadInfo> threadInfos;
    public final boolean silent;
    public final TextView statusView;
    public final MaterialDialog dialog;
    public final MaterialDialog confirmDialog;
    public final CheckBox checkA;
    public final AtomicBoolean cancelled;
    public final CheckBox checkB;
    public final CheckBox checkC;
    public final DownloadButtonListener outer;

    public ButtonPrepareDownloadTask(DownloadButtonListener outer, Activity context, boolean cancelable, DownloadInfo downloadInfo, String path, MaterialBetterSpinner threadSpinner, String referer, FileNameView fileNameView, CheckBox resumeCheck, CheckBox notifyCheck, CheckBox wakeLockCheck, CheckBox sslCheck, CheckBox shutdownCheck, SeekBar threadSeekBar, SeekBar speedSeekBar, MaterialEditText titleEdit, MaterialEditText descriptionEdit, SeekBar maxSpeedSeekBar, CheckBox scheduleCheck, MaterialEditText tracker1Edit, MaterialEditText tracker2Edit, boolean skipDuplicateCheck, List<ThreadInfo> threadInfos, TextView statusView, MaterialDialog dialog, MaterialDialog confirmDialog, CheckBox checkA, AtomicBoolean cancelled, CheckBox checkB, CheckBox checkC, boolean silent) {
        super(context, cancelable);
        this.outer = outer;
        this.downloadInfo = downloadInfo;
        this.path = path;
        this.threadSpinner = threadSpinner;
        this.referer = referer;
        this.fileNameView = fileNameView;
        this.resumeCheck = resumeCheck;
        this.notifyCheck = notifyCheck;
        this.wakeLockCheck = wakeLockCheck;
        this.sslCheck = sslCheck;
        this.shutdownCheck = shutdownCheck;
        this.threadSeekBar = threadSeekBar;
        this.speedSeekBar = speedSeekBar;
        this.titleEdit = titleEdit;
        this.descriptionEdit = descriptionEdit;
        this.maxSpeedSeekBar = maxSpeedSeekBar;
        this.scheduleCheck = scheduleCheck;
        this.tracker1Edit = tracker1Edit;
        this.tracker2Edit = tracker2Edit;
        this.skipDuplicateCheck = skipDuplicateCheck;
        this.threadInfos = threadInfos;
        this.silent = silent;
        this.statusView = statusView;
        this.dialog = dialog;
        this.confirmDialog = confirmDialog;
        this.checkA = checkA;
        this.cancelled = cancelled;
        this.checkB = checkB;
        this.checkC = checkC;
    }

    /**
     * Handles the three-item prompt built at the end of onPostExecute (new download, update link,
     * cancel). Index 0 starts the download and index 1 runs the update-link task. Any other index,
     * including the cancel item, closes both dialogs.
     */
    private void handleSingleChoice(DownloadInfo downloadInfo, boolean silent, CheckBox checkA, AtomicBoolean cancelled, CheckBox checkB, List<ThreadInfo> threadInfos, MaterialDialog dialog, MaterialDialog materialDialog, DialogAction which) {
        if (materialDialog.getSelectedIndex() == 0) {
            new ButtonNewDownloadTask(this, outer.mainActivity, downloadInfo, silent, checkA, cancelled, checkB, threadInfos, materialDialog, dialog).execute();
        } else if (materialDialog.getSelectedIndex() == 1) {
            new UpdateLinkAndResumeTask(this, outer.mainActivity, downloadInfo, threadInfos, materialDialog, dialog).execute();
        } else {
            materialDialog.dismiss();
            dialog.dismiss();
        }
    }

    /**
     * Handles the "file exists" prompt. Indexes 1 and 2 (the two overwrite items) both go to the
     * same task. Index 3 means "update existing link" only when the five-item list was built; in
     * the four-item list index 3 is cancel, so the length check sends it to the dismiss branch.
     */
    private void handleNumberedChoice(DownloadInfo downloadInfo, boolean silent, CheckBox checkA, AtomicBoolean cancelled, CheckBox checkB, List<ThreadInfo> threadInfos, MaterialDialog dialog, String[] items, MaterialDialog materialDialog, DialogAction which) {
        if (materialDialog.getSelectedIndex() == 0) {
            new DownloadWithOptionsTask(this, outer.mainActivity, downloadInfo, silent, checkA, cancelled, checkB, threadInfos, materialDialog, dialog).execute();
        } else if (materialDialog.getSelectedIndex() == 1 || materialDialog.getSelectedIndex() == 2) {
            new ButtonOverwriteFileTask(this, outer.mainActivity, downloadInfo, materialDialog, checkA, cancelled, checkB, threadInfos, dialog).execute();
        } else if (items.length > 4 && materialDialog.getSelectedIndex() == 3) {
            new ExistingFileUpdateLinkTask(this, outer.mainActivity, downloadInfo, threadInfos, materialDialog, dialog).execute();
        } else {
            materialDialog.dismiss();
            dialog.dismiss();
        }
    }

    /**
     * Static accessor for the record filled in by doInBackground; it is only meaningful after the
     * background step has run.
     */
    public static DownloadRecord getDownloadRecord(ButtonPrepareDownloadTask task) {
        return task.downloadRecord;
    }

    public static DownloadInfo getExistingInfo(ButtonPrepareDownloadTask task) {
        return task.existingInfo;
    }

    private void addTrackers(DownloadInfo downloadInfo, List<ThreadInfo> threadInfos, MaterialDialog dialog) {
        new ButtonAddTrackersTask(this, outer.mainActivity, downloadInfo, threadInfos, dialog).execute();
    }

    /**
     * The permission branch matches the literal "permission denied" message thrown in
     * doInBackground. Only that branch tags the status view with 119; every other branch resets
     * the tag to "" so an earlier 119 does not survive a different error.
     */
    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // A FileNotFoundException with a blank message lands in the generic branch below, because
        // the message check runs first.
        if (!DownloadUtils.isNullOrBlank(e.getMessage())) {
            if (e.getMessage().toLowerCase().contains("permission denied")) {
                statusView.setText(outer.mainActivity.getString(R.string.title_error) + ": " + outer.mainActivity.getString(R.string.err_permission_denied) + " (" + outer.mainActivity.getString(R.string.tap_give_permission) + ")");
                statusView.setTag(119);
                statusView.setVisibility(View.VISIBLE);
            } else if (e.getMessage().toLowerCase().contains("read-only file system") || e.getMessage().toLowerCase().contains("read only file system") || e.getMessage().toLowerCase().contains("readonly file system")) {
                statusView.setText(outer.mainActivity.getString(R.string.title_error) + ": " + outer.mainActivity.getString(R.string.err_read_only));
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            } else if (e instanceof FileNotFoundException) {
                statusView.setText(outer.mainActivity.getString(R.string.title_error) + ": " + outer.mainActivity.getString(R.string.err_location_not_found));
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setText(outer.mainActivity.getString(R.string.title_error) + ": " + e.getMessage());
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            }
        } else {
            statusView.setText(outer.mainActivity.getString(R.string.title_error) + ": " + outer.mainActivity.getString(R.string.some_error_occurred));
            statusView.setTag("");
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Copies every form value into downloadInfo here, on the UI thread, before the background
        // step runs.
        downloadInfo.setFolder(path);
        // Falls back to 7 when the spinner tag cannot be read as a number.
        downloadInfo.setFileType(DownloadUtils.toIntOr(threadSpinner.getTag(), 7));
        downloadInfo.setUrl(referer);
        downloadInfo.setFileName(DownloadUtils.sanitizeFileName(fileNameView.getFileNameWithExtension()));
        downloadInfo.setDefaultFlag(resumeCheck.isChecked());
        downloadInfo.setAutoRetry(notifyCheck.isChecked());
        downloadInfo.setIgnoreSizeFlag(wakeLockCheck.isChecked());
        downloadInfo.setSeedingEnabled(sslCheck.isCheckedState());
        downloadInfo.setTrackable(shutdownCheck.isChecked());
        // Seek bar progress starts at 0, so 1 is added; progress 0 gives 1.
        downloadInfo.setDefaultThreads(threadSeekBar.getProgress() + 1, true);
        downloadInfo.setDownloadLimit(DownloadUtils.progressToSpeed(speedSeekBar.getProgress(), false));
        downloadInfo.applyCredentials(titleEdit.getText().toString().trim(), descriptionEdit.getText().toString().trim());
        if (downloadInfo.isTorrentInfo() && DownloadUtils.supportsSchedule()) {
            downloadInfo.setUploadLimit(DownloadUtils.progressToSpeed(maxSpeedSeekBar.getProgress(), true));
            downloadInfo.getTorrent().setActive(scheduleCheck.isChecked());
        }
        // The tracker fields stay null unless this branch runs, and a null tracker1 makes
        // doInBackground skip the tracker loop.
        if (downloadInfo.isConfirmed()) {
            tracker1 = tracker1Edit.getText().toString().trim();
            tracker2 = tracker2Edit.getText().toString().trim();
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Write access is checked before existence, so a missing location that also cannot be
        // written is reported as permission denied rather than not found. The exception text must
        // keep containing "permission denied" for onError to pick its branch.
        StorageFile storage = new StorageFile(path);
        storage.ensureDirectory();
        if (!storage.canWrite()) throw new Exception("permission denied");
        if (!storage.exists()) throw new FileNotFoundException(outer.mainActivity.getString(R.string.err_location_not_found));
        if (downloadInfo.isTorrentInfo() && DownloadUtils.supportsSchedule()) {
            // When an existing entry is found under the same key, the new options are copied onto
            // it. onPostExecute then takes its first branch, which offers to add trackers instead
            // of creating a new download.
            existingInfo = DownloadManager.getInstance().getDao().findTorrent(downloadInfo.getTorrent().getHash());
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
            // These three flags are computed only in this branch; in the scheduled path they stay
            // false.
            duplicateInManager = !skipDuplicateCheck && DownloadManager.getInstance().hasDownload(downloadInfo.getUrl());
            existingFile = downloadInfo.isAlreadyDownloaded(downloadRecord, downloadInfo.getTotalSize());
            multiThread = DownloadUtils.fileExists(downloadInfo.getPath());
        }
        // tracker2 is applied even when it is empty, as long as tracker1 is not.
        if (!TextUtils.isEmpty(tracker1)) for (ThreadInfo threadInfo : threadInfos) {
            threadInfo.setM3u8Key(tracker1).setM3u8Iv(tracker2);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The branch order sets precedence: an existing entry first, then the scheduled path, a
        // duplicate in the manager, an existing file, and finally a plain new download or the
        // update-link prompt.
        if (existingInfo != null) {
            Runnable run = () -> {
                addTrackers(downloadInfo, threadInfos, dialog);
            };
            if (DownloadUtils.getSettings(outer.mainActivity.getApplicationContext()).isAutoAddTrackers()) {
                run.run();
            }
            else {
                // With autoDismiss off, each button closes this prompt itself.
                new MaterialDialog.Builder(outer.mainActivity)
                        .autoDismiss(false)
                        .title(outer.mainActivity.getString(R.string.torrent_exists))
                        .content(outer.mainActivity.getString(R.string.q_add_trackers))
                        .positiveText(outer.mainActivity.getString(R.string.action_yes))
                        .negativeText(outer.mainActivity.getString(R.string.action_no))
                        .onPositive((dialog2, which) -> {
                            dialog2.dismiss();
                            run.run();
                        })
                        .onNegative((dialog2, which) -> {
                            dialog2.dismiss();
                            // Declining the trackers resumes the existing download instead.
                            new ButtonResumeDownloadTask(this, outer.mainActivity, downloadInfo, confirmDialog).execute();
                        })
                        .show();
            }
        } else if (downloadInfo.isTorrentInfo() && DownloadUtils.supportsSchedule()) {
            new TorrentSaveStartTask(this, outer.mainActivity).execute();
        } else if (duplicateInManager) {
            DownloadDialogs.showDownloadConflictDialogSimple(DialogTaskHost.of(dialog), downloadInfo, threadInfos, multiThread, checkA.isChecked() && checkC.isChecked(), checkB.isChecked(), true);
        } else if (existingFile) {
            // The extra "update existing link" item is offered only when a stored record matches
            // and the task is not silent. This changes the list length that handleNumberedChoice
            // checks.
            boolean offerUpdateLink = !silent && downloadRecord != null && downloadRecord.matches(null, downloadInfo.getTotalSize());
            String[] items = offerUpdateLink ? new String[]{outer.mainActivity.getString(R.string.add_numbered_file),
                    outer.mainActivity.getString(R.string.overwrite_file),
                    outer.mainActivity.getString(R.string.overwrite_file_remove_download),
                    outer.mainActivity.getString(R.string.update_existing_link),
                    outer.mainActivity.getString(R.string.action_cancel)} : new String[]{outer.mainActivity.getString(R.string.add_numbered_file),
                    outer.mainActivity.getString(R.string.overwrite_file),
                    outer.mainActivity.getString(R.string.overwrite_file_remove_download),
                    outer.mainActivity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(outer.mainActivity)
                    .cancelable(false)
                    .title(outer.mainActivity.getString(R.string.file_exists))
                    .content(TextUtils.concat(outer.mainActivity.getString(R.string.file_name), ": ", DownloadUtils.formatName(downloadRecord.getFileName())))
                    .items(items)
                    .itemsCallbackSingleChoice(0, (dialogInterface, view, i, charSequence) -> false)
                    .positiveText(outer.mainActivity.getString(R.string.action_ok))
                    .negativeText(outer.mainActivity.getString(R.string.action_rename))
                    .onNegative((dialog2, which) -> {
                        // Rename closes only this prompt and moves focus to the file name field,
                        // so the user can edit the name and retry.
                        dialog2.dismiss();
                        fileNameView.requestFocusName();
                    })
                    .onPositive((dialog2, which) -> handleNumberedChoice(downloadInfo, silent, checkA, cancelled, checkB, threadInfos, confirmDialog, items, dialog2, which)).show();
        } else if (silent || downloadRecord == null || !downloadRecord.matches(null, downloadInfo.getTotalSize())) {
            new PauseDownloadTask(this, outer.mainActivity).execute();
        } else {
            String[] items = new String[]{outer.mainActivity.getString(R.string.new_download),
                    outer.mainActivity.getString(R.string.update_existing_link),
                    outer.mainActivity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(outer.mainActivity)
                    .cancelable(false)
                    .title(outer.mainActivity.getString(R.string.file_exists))
                    .content(TextUtils.concat(outer.mainActivity.getString(R.string.file_name), ": ", DownloadUtils.formatName(downloadRecord.getFileName())))
                    .items(items)
                    .itemsCallbackSingleChoice(0, (dialogInterface, view, i, charSequence) -> false)
                    .positiveText(outer.mainActivity.getString(R.string.action_ok))
                    .onPositive((dialog2, which) -> handleSingleChoice(downloadInfo, silent, checkA, cancelled, checkB, threadInfos, confirmDialog, dialog2, which)).show();
        }
    }
}
