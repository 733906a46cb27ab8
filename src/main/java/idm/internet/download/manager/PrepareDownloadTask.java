/*
 * Turns the values of a download dialog into a DownloadInfo, checks the target folder and earlier
 * downloads off the UI thread, and then picks what happens next. onPreExecute copies the form
 * widgets into downloadInfo. doInBackground validates the folder, looks up a known torrent or a
 * duplicate URL and existing file, and stores the outcome in the existingInfo, duplicateDownload,
 * fileExists and validSource fields. onPostExecute reads those fields to start a download task or
 * show a choice dialog, while onError writes any failure into statusView.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DialogTaskHost;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import app.download.StorageFile;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.adm.lite.R;

import java.io.FileNotFoundException;
import java.util.List;

public class PrepareDownloadTask extends DialogTask {
    /**
     * When true, the duplicate-URL lookup is skipped and duplicateDownload stays false.
     */
    public final boolean skipExisting;
    /**
     * Set in doInBackground only for non-torrent downloads and read in onPostExecute to open the
     * conflict dialog.
     */
    public boolean duplicateDownload;
    /**
     * Result of checking downloadInfo's path for a file, passed on to the conflict dialog.
     */
    public boolean validSource;
    public String extraKey;
    public String extraValue;
    public final String path;
    public DownloadRecord downloadRecord;
    public final DownloadInfo downloadInfo;
    public final String userAgent;
    public final FileNameView fileNameView;
    public final CheckBox showNotificationBox;
    public final CheckBox autoStartBox;
    public final CheckBox overwriteBox;
    public final CheckBox allowMobileBox;
    public final CheckBox sequentialBox;
    public final SeekBar threadCountBar;
    public final SeekBar speedLimitBar;
    public final MaterialEditText userEdit;
    public final MaterialEditText passEdit;
    public final SeekBar seedRatioBar;
    public final CheckBox seedingBox;
    public final MaterialEditText keyEdit;
    public final MaterialEditText valueEdit;
    public final List<ThreadInfo> threadInfos;
    public final TextView statusView;
    public final MaterialDialog dialog;
    public final MaterialDialog torrentDialog;
    public final CheckBox trackersBox;
    public final CheckBox optionBox;
    public final CheckBox extraBox;
    /**
     * Stays null unless the hash of a torrent download matches one already in the database; when
     * non-null it takes priority over every other branch in onPostExecute.
     */
    public DownloadInfo existingInfo;
    /**
     * True when isAlreadyDownloaded reports a match against downloadRecord, which opens the
     * file-exists dialog.
     */
    public boolean fileExists;
    public final MaterialBetterSpinner categorySpinner;
    public final ClickListener clickListener;

    /**
     * All result flags start false and downloadRecord starts empty, so a torrent run, which never
     * sets them, falls through to the torrent branches.
     */
    public PrepareDownloadTask(ClickListener clickListener, Activity context, boolean isCancelable, DownloadInfo downloadInfo, String path, MaterialBetterSpinner categorySpinner, String userAgent, FileNameView fileNameView, CheckBox showNotificationBox, CheckBox autoStartBox, CheckBox overwriteBox, CheckBox allowMobileBox, CheckBox sequentialBox, SeekBar threadCountBar, SeekBar speedLimitBar, MaterialEditText userEdit, MaterialEditText passEdit, SeekBar seedRatioBar, CheckBox seedingBox, MaterialEditText keyEdit, MaterialEditText valueEdit, boolean skipExisting, List<ThreadInfo> threadInfos, TextView statusView, MaterialDialog dialog, MaterialDialog torrentDialog, CheckBox trackersBox, CheckBox optionBox, CheckBox extraBox) {
        super(context, isCancelable);
        duplicateDownload = false;
        fileExists = false;
        validSource = false;
        // doInBackground passes this record to isAlreadyDownloaded, and onPostExecute later reads
        // its file name and matches it by size.
        downloadRecord = new DownloadRecord();
        this.clickListener = clickListener;
        this.downloadInfo = downloadInfo;
        this.path = path;
        this.categorySpinner = categorySpinner;
        this.userAgent = userAgent;
        this.fileNameView = fileNameView;
        this.showNotificationBox = showNotificationBox;
        this.autoStartBox = autoStartBox;
        this.overwriteBox = overwriteBox;
        this.allowMobileBox = allowMobileBox;
        this.sequentialBox = sequentialBox;
        this.threadCountBar = threadCountBar;
        this.speedLimitBar = speedLimitBar;
        this.userEdit = userEdit;
        this.passEdit = passEdit;
        this.seedRatioBar = seedRatioBar;
        this.seedingBox = seedingBox;
        this.keyEdit = keyEdit;
        this.valueEdit = valueEdit;
        this.skipExisting = skipExisting;
        this.threadInfos = threadInfos;
        this.statusView = statusView;
        this.dialog = dialog;
        this.torrentDialog = torrentDialog;
        this.trackersBox = trackersBox;
        this.optionBox = optionBox;
        this.extraBox = extraBox;
    }

    /**
     * Hands the tracker merge to ClickAddTrackersTask, which gets this task and the downloader
     * activity.
     */
    private void addTrackers(DownloadInfo existingInfo, List<ThreadInfo> threadInfos, MaterialDialog dialog) {
        new ClickAddTrackersTask(this, clickListener.downloader, existingInfo, threadInfos, dialog)
                .execute();
    }

    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);

        // A null or blank message skips the text matching and shows the generic error.
        if (!DownloadUtils.isBlank(throwable.getMessage())) {
            // Matching is on the lower-cased message, so the "permission denied" thrown by
            // doInBackground lands here.
            if (throwable.getMessage().toLowerCase().contains("permission denied")) {
                statusView.setText(clickListener.downloader.getString(R.string.title_error) +
                        ": " + clickListener.downloader.getString(R.string.err_permission_denied) +
                        " (" + clickListener.downloader.getString(R.string.tap_give_permission) + ")");
                // Tag 119 marks the error as a missing storage permission
                statusView.setTag(119);
                statusView.setVisibility(View.VISIBLE);
            } else if (throwable.getMessage().toLowerCase().contains("read-only file system")
                    || throwable.getMessage().toLowerCase().contains("read only file system")
                    || throwable.getMessage().toLowerCase().contains("readonly file system")) {
                statusView.setText(clickListener.downloader.getString(R.string.title_error) +
                        ": " + clickListener.downloader.getString(R.string.err_read_only));
                // The empty tag replaces an earlier 119, so the status no longer reads as a
                // permission problem.
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            } else if (throwable instanceof FileNotFoundException) {
                statusView.setText(clickListener.downloader.getString(R.string.title_error) +
                        ": " + clickListener.downloader.getString(R.string.err_location_not_found));
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setText(clickListener.downloader.getString(R.string.title_error) +
                        ": " + throwable.getMessage());
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            }
        } else {
            statusView.setText(clickListener.downloader.getString(R.string.title_error) +
                    ": " + clickListener.downloader.getString(R.string.some_error_occurred));
            statusView.setTag("");
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so every widget is read here rather than in
        // the background.
        downloadInfo.setFolder(path);
        downloadInfo.setFileType(DownloadUtils.parseCategory(categorySpinner.getTag(), 7));
        downloadInfo.setUrl(userAgent);
        downloadInfo.setFileName(DownloadUtils.normalizeName(fileNameView.getFileNameWithExtension()));
        downloadInfo.setDefaultFlag(showNotificationBox.isChecked());
        downloadInfo.setAutoRetry(autoStartBox.isChecked());
        downloadInfo.setIgnoreSizeFlag(overwriteBox.isChecked());
        downloadInfo.setSeedingEnabled(allowMobileBox.isCheckedState());
        downloadInfo.setTrackable(sequentialBox.isChecked());
        // The bar starts at 0 but the thread count starts at 1, so a progress of 7 gives 8
        // threads.
        downloadInfo.setDefaultThreads(threadCountBar.getProgress() + 1, true);
        downloadInfo.setDownloadLimit(DownloadUtils.toSpeedLimit(speedLimitBar.getProgress(), false));
        downloadInfo.applyCredentials(userEdit.getText().toString().trim(), passEdit.getText().toString().trim());

        // Seeding options apply only to an enabled torrent download, and doInBackground and
        // onPostExecute test the same condition.
        if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            downloadInfo.setUploadLimit(DownloadUtils.toSpeedLimit(seedRatioBar.getProgress(), true));
            downloadInfo.getTorrent().setActive(seedingBox.isChecked());
        }

        // Otherwise extraKey stays null, and the per-thread key loop in doInBackground is skipped.
        if (downloadInfo.isConfirmed()) {
            extraKey = keyEdit.getText().toString().trim();
            extraValue = valueEdit.getText().toString().trim();
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        StorageFile storageFile = new StorageFile(path);

        // Runs before the write and existence checks, so those checks see the folder state after
        // this call.
        storageFile.ensureDirectory();

        if (!storageFile.canWrite()) {
            // The message text is what onError matches to show the permission error and set tag
            // 119.
            throw new Exception("permission denied");
        }

        if (!storageFile.exists()) {
            throw new FileNotFoundException(clickListener.downloader.getString(R.string.err_location_not_found));
        }

        // A torrent download never reaches the duplicate and file checks, so duplicateDownload and
        // fileExists stay false for it.
        if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            existingInfo = DownloadManager.getInstance().getDatabase()
                    .findTorrent(downloadInfo.getTorrent().getHash());

            // Carry the chosen options over to the torrent that is already known
            if (existingInfo != null) {
                // Only these options and the limits are copied, so the known torrent keeps its own
                // folder and name.
                existingInfo.setDefaultFlag(downloadInfo.isDefaultFlag());
                existingInfo.setAutoRetry(downloadInfo.isAutoRetry());
                existingInfo.setSeedingEnabled(downloadInfo.isSeedingEnabled());
                existingInfo.setTrackable(downloadInfo.isTrackable());
                existingInfo.setDownloadLimit(downloadInfo.getDownloadLimitValue());
                existingInfo.setUploadLimit(downloadInfo.getUploadLimitValue());
                existingInfo.getTorrent().setActive(downloadInfo.getTorrent().isActive());
            }
        } else {
            // Short-circuit: when skipExisting is true, containsUrl is not called.
            duplicateDownload = !skipExisting && DownloadManager.getInstance().containsUrl(downloadInfo.getUrl());
            // Also fills downloadRecord, which onPostExecute reads for the file name and the size
            // match.
            fileExists = downloadInfo.isAlreadyDownloaded(downloadRecord, downloadInfo.getTotalSize());
            validSource = DownloadUtils.fileExists(downloadInfo.getPath());
        }

        // Writes the same key and IV into every ThreadInfo; an empty list leaves nothing to
        // change.
        if (!TextUtils.isEmpty(extraKey)) {
            for (ThreadInfo threadInfo : threadInfos) {
                threadInfo.setM3u8Key(extraKey)
                        .setM3u8Iv(extraValue);
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // Only the first matching branch runs, in order: known torrent, new torrent, duplicate
        // URL, existing file, record match by size, direct download.
        super.onPostExecute(aVoid);

        if (existingInfo != null) {
            Runnable runnable = () -> addTrackers(downloadInfo, threadInfos, dialog);

            // When this setting returns true, trackers are added at once with no question.
            if (DownloadUtils.getAppSettings(clickListener.downloader.getApplicationContext()).isConfirmBeforeAdd()) {
                runnable.run();
            } else {
                // The dialog can't be cancelled, so the user must pick yes, which adds trackers,
                // or no, which resumes the known torrent through ExistingTorrentResumeTask.
                new MaterialDialog.Builder(clickListener.downloader)
                        .cancelable(false)
                        .title(clickListener.downloader.getString(R.string.torrent_exists))
                        .content(clickListener.downloader.getString(R.string.q_add_trackers))
                        .positiveText(clickListener.downloader.getString(R.string.action_yes))
                        .negativeText(clickListener.downloader.getString(R.string.action_no))
                        .onPositive((dialog, which) -> runnable.run())
                        .onNegative((dialog, which) -> new ExistingTorrentResumeTask(this,
                                clickListener.downloader,
                                downloadInfo, torrentDialog)
                                .execute())
                        .show();
            }
        } else if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            new AddDownloadTask(this, clickListener.downloader).execute();
        } else if (duplicateDownload) {
            // The fifth argument is true only when both trackersBox and optionBox are checked.
            DownloadDialogs.showDownloadConflictDialogSimple(DialogTaskHost.of(dialog), downloadInfo, threadInfos,
                    validSource, trackersBox.isChecked() && optionBox.isChecked(),
                    extraBox.isChecked(), true);
        } else if (fileExists) {
            // When the record also matches the total size, a fifth choice to update the existing
            // link is offered.
            boolean nameMatch = downloadRecord != null && downloadRecord.matches(null, downloadInfo.getTotalSize());

            String[] items = nameMatch ? new String[]{
                    clickListener.downloader.getString(R.string.add_numbered_file),
                    clickListener.downloader.getString(R.string.overwrite_file),
                    clickListener.downloader.getString(R.string.overwrite_file_remove_download),
                    clickListener.downloader.getString(R.string.update_existing_link),
                    clickListener.downloader.getString(R.string.action_cancel)
            } : new String[]{
                    clickListener.downloader.getString(R.string.add_numbered_file),
                    clickListener.downloader.getString(R.string.overwrite_file),
                    clickListener.downloader.getString(R.string.overwrite_file_remove_download),
                    clickListener.downloader.getString(R.string.action_cancel)
            };

            // autoDismiss(false) keeps the dialog open after a button press, so the listeners
            // close it. The OK listener gets the items array to map the chosen index back to its
            // label, with index 0, a numbered file, selected at first.
            new MaterialDialog.Builder(clickListener.downloader)
                    .autoDismiss(false)
                    .title(clickListener.downloader.getString(R.string.file_exists))
                    .content(TextUtils.concat(clickListener.downloader.getString(R.string.file_name),
                            ": ",
                            DownloadUtils.formatFileName(downloadRecord.getFileName())))
                    .items(items)
                    .itemsCallbackSingleChoice(0, new DialogItemLongClickListener(this))
                    .positiveText(clickListener.downloader.getString(R.string.action_ok))
                    .negativeText(clickListener.downloader.getString(R.string.action_rename))
                    .onNegative(new FocusNameClickListener(this))
                    .onPositive(new DownloadOptionClickListener(this, items))
                    .show();
        } else if (downloadRecord != null && downloadRecord.matches(null, downloadInfo.getTotalSize())) {
            // Reached when no file conflict was found but the record still matches the size, so
            // only a new download, a link update or cancel are offered.
            String[] items = new String[]{clickListener.downloader.getString(R.string.new_download),
                    clickListener.downloader.getString(R.string.update_existing_link),
                    clickListener.downloader.getString(R.string.action_cancel)};

            new MaterialDialog.Builder(clickListener.downloader)
                    .autoDismiss(false)
                    .title(clickListener.downloader.getString(R.string.file_exists))
                    .content(TextUtils.concat(clickListener.downloader.getString(R.string.file_name),
                            ": ",
                            DownloadUtils.formatFileName(downloadRecord.getFileName())))
                    .items(items)
                    .itemsCallbackSingleChoice(0, new DialogItemClickListener(this))
                    .positiveText(clickListener.downloader.getString(R.string.action_ok))
                    .onPositive(new SelectOptionClickListener(this))
                    .show();
        } else {
            // No known torrent, duplicate URL, existing file or matching record, so the download
            // starts at once.
            new DirectDownloadTask(this, clickListener.downloader).execute();
        }
    }
}
