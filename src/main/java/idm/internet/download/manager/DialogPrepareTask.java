package idm.internet.download.manager;

import app.download.DialogTaskHost;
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

import com.afollestad.materialdialogs.DialogAction;
import app.download.DialogTask;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies the dialog's inputs into the download info, checks the target folder and duplicates in
 * the background, then picks the next step on the UI thread: add trackers to an existing torrent,
 * start a torrent, show a duplicate-URL or file-exists choice, or write the record directly.
 */
public class DialogPrepareTask extends DialogTask {

    public final DownloadDialogClickListener listener;
    public final MaterialDialog progressDialog;
    public final boolean skipNameCheck;
    public final DownloadInfo info;
    public final String folder;
    public final MaterialBetterSpinner prioritySpinner;
    public final String url;
    public final FileNameView fileNameView;
    public final CheckBox resumeBox;
    public final CheckBox overwriteBox;
    public final CheckBox sslBox;
    public final CheckBox speedLimitBox;
    public final CheckBox proxyBox;
    public final SeekBar threadsBar;
    public final SeekBar segmentBar;
    public final MaterialEditText credUserField;
    public final MaterialEditText credPassField;
    public final SeekBar uploadBar;
    public final CheckBox seedingBox;
    public final MaterialEditText threadUserField;
    public final MaterialEditText threadPassField;
    public final TextView statusView;
    public final boolean skipExistingCheck;
    public final List threadInfos;
    public final MaterialDialog parentDialog;
    public final CheckBox trackerBox;
    public final AtomicBoolean confirmFlag;
    public final CheckBox startNowBox;
    public final CheckBox addTrackersBox;
    public boolean torrentExists = false;
    public boolean fileExists = false;
    public boolean usesSubfolder = false;
    public DownloadRecord record = new DownloadRecord();
    public DownloadInfo existingInfo;
    public String username;
    public String password;

    public DialogPrepareTask(DownloadDialogClickListener listener, Activity activity,
                               boolean skipDialog, DownloadInfo info, String folder,
                               MaterialBetterSpinner prioritySpinner, String url,
                               FileNameView fileNameView, CheckBox resumeBox, CheckBox overwriteBox,
                               CheckBox sslBox, CheckBox speedLimitBox, CheckBox proxyBox, SeekBar threadsBar,
                               SeekBar segmentBar, MaterialEditText credUserField, MaterialEditText credPassField,
                               SeekBar uploadBar, CheckBox seedingBox, MaterialEditText threadUserField,
                               MaterialEditText threadPassField, boolean skipExistingCheck,
                               List threadInfos, TextView statusView, MaterialDialog progressDialog,
                               MaterialDialog parentDialog, CheckBox trackerBox, AtomicBoolean confirmFlag,
                               CheckBox startNowBox, CheckBox addTrackersBox, boolean skipNameCheck) {
        super(activity, skipDialog);
        this.listener = listener;
        this.info = info;
        this.folder = folder;
        this.prioritySpinner = prioritySpinner;
        this.url = url;
        this.fileNameView = fileNameView;
        this.resumeBox = resumeBox;
        this.overwriteBox = overwriteBox;
        this.sslBox = sslBox;
        this.speedLimitBox = speedLimitBox;
        this.proxyBox = proxyBox;
        this.threadsBar = threadsBar;
        this.segmentBar = segmentBar;
        this.credUserField = credUserField;
        this.credPassField = credPassField;
        this.uploadBar = uploadBar;
        this.seedingBox = seedingBox;
        this.threadUserField = threadUserField;
        this.threadPassField = threadPassField;
        this.skipExistingCheck = skipExistingCheck;
        this.threadInfos = threadInfos;
        this.statusView = statusView;
        this.progressDialog = progressDialog;
        this.parentDialog = parentDialog;
        this.trackerBox = trackerBox;
        this.confirmFlag = confirmFlag;
        this.startNowBox = startNowBox;
        this.addTrackersBox = addTrackersBox;
        this.skipNameCheck = skipNameCheck;
    }

    private void handleExistingChoice(final DownloadInfo info, final boolean skipNameCheck, final CheckBox trackerBox,
                                      final AtomicBoolean confirmFlag, final CheckBox startNowBox,
                                      final List threadInfos, final MaterialDialog parentDialog,
                                      final String[] choices, final MaterialDialog dialog,
                                      final DialogAction which) {
        // Index 0 adds a numbered copy; 1 and 2 both overwrite and share one task.
        if (dialog.getSelectedIndex() == 0) { //numbered file
            new ConfirmDownloadTask(DialogPrepareTask.this, listener.activity, info, skipNameCheck,
                    trackerBox, confirmFlag, startNowBox, threadInfos, dialog, parentDialog).execute();
        } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) { //overwrite
            new ConfirmDownloadWithDialogsTask(DialogPrepareTask.this, listener.activity, info,
                    skipNameCheck, dialog, trackerBox, confirmFlag, startNowBox, threadInfos, parentDialog).execute();
        } else if (choices.length > 4 && dialog.getSelectedIndex() == 3) { //update existing link
            new ApplyTrackersTask(DialogPrepareTask.this, listener.activity, info, threadInfos, dialog, parentDialog).execute();
        } else { //cancel
            dialog.dismiss();
            parentDialog.dismiss();
        }
    }

    private void addTrackers(final DownloadInfo info, final List threadInfos, final MaterialDialog parentDialog) {
        new DialogAddTrackersTask(DialogPrepareTask.this, listener.activity, info, threadInfos, parentDialog).execute();
    }

    @Override
    public void onError(Throwable err) {
        super.onError(err);

        // Errors are classified by lowercase message text, so a null or blank message gets the
        // generic text.
        if (!DownloadUtils.isBlank(err.getMessage())) {
            if (err.getMessage().toLowerCase().contains("permission denied")) {
                statusView.setText(new StringBuilder().append(listener.activity.getString(R.string.title_error))
                        .append(": ").append(listener.activity.getString(R.string.err_permission_denied))
                        .append(" (").append(listener.activity.getString(R.string.tap_give_permission)).append(")"));
                // Tag 119 marks the permission error, presumably for a tap handler to request
                // access; every other branch clears the tag with an empty string.
                statusView.setTag(119);
                statusView.setVisibility(View.VISIBLE);
            } else if (err.getMessage().toLowerCase().contains("read-only file system") ||
                    err.getMessage().toLowerCase().contains("read only file system") ||
                    err.getMessage().toLowerCase().contains("readonly file system")) {
                statusView.setText(listener.activity.getString(R.string.title_error) + ": " + listener.activity.getString(R.string.err_read_only));
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            } else if (err instanceof FileNotFoundException) {
                statusView.setText(listener.activity.getString(R.string.title_error) + ": " + listener.activity.getString(R.string.err_location_not_found));
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setText(listener.activity.getString(R.string.title_error) + ": " + err.getMessage());
                statusView.setTag("");
                statusView.setVisibility(View.VISIBLE);
            }
        } else {
            statusView.setText(listener.activity.getString(R.string.title_error) + ": " + listener.activity.getString(R.string.some_error_occurred));
            statusView.setTag("");
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread so all widget values are read before the background step.
        info.setFolder(folder);
        info.setFileType(DownloadUtils.parseIntOrDefault(prioritySpinner.getTag(), 7));
        info.setUrl(url);
        info.setFileName(DownloadUtils.sanitizeName(fileNameView.getFileNameWithExtension()));
        info.setDefaultFlag(resumeBox.isChecked());
        info.setAutoRetry(overwriteBox.isChecked());
        info.setIgnoreSizeFlag(sslBox.isChecked());
        info.setSeedingEnabled(speedLimitBox.isCheckedState());
        info.setTrackable(proxyBox.isChecked());
        // The bar is zero-based, so progress 0 means one thread.
        info.setDefaultThreads(threadsBar.getProgress() + 1, true);
        info.setDownloadLimit(DownloadUtils.toLimit(segmentBar.getProgress(), false));
        info.applyCredentials(credUserField.getText().toString().trim(), credPassField.getText().toString().trim());
        if (info.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
            info.setUploadLimit(DownloadUtils.toLimit(uploadBar.getProgress(), true));
            info.getTorrent().setActive(seedingBox.isChecked());
        }
        // The thread key and IV are read only for confirmed info; otherwise username stays null
        // and the loop in the background step is skipped.
        if (info.isConfirmed()) {
            username = threadUserField.getText().toString().trim();
            password = threadPassField.getText().toString().trim();
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        StorageFile file = new StorageFile(folder);
        file.ensureDirectory();
        // The writability check comes first, so an unwritable missing folder reports permission
        // denied rather than not found.
        if (!file.canWrite()) throw new Exception("permission denied");
        if (!file.exists()) {
            throw new FileNotFoundException(listener.activity.getString(R.string.err_location_not_found));
        }
        if (info.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
            // A torrent with the same info hash already stored receives the new settings instead
            // of creating a second entry.
            existingInfo = DownloadManager.getInstance().getStore().
                    findTorrent(info.getTorrent().getHash());
            if (existingInfo != null) {
                existingInfo.setDefaultFlag(info.isDefaultFlag());
                existingInfo.setAutoRetry(info.isAutoRetry());
                existingInfo.setSeedingEnabled(info.isSeedingEnabled());
                existingInfo.setTrackable(info.isTrackable());
                existingInfo.setDownloadLimit(info.getDownloadLimitValue());
                existingInfo.setUploadLimit(info.getUploadLimitValue());
                existingInfo.getTorrent().setActive(info.getTorrent().isActive());
            }
        } else {
            // URL and file-name duplicate checks only apply to non-torrent downloads; the URL
            // check is skipped when the caller asks for it.
            torrentExists = !skipExistingCheck && DownloadManager.getInstance().containsUrl(info.getUrl());
            // This call also fills the record used later for the dialog text and name matching.
            fileExists = info.isAlreadyDownloaded(record, info.getTotalSize());
            usesSubfolder = DownloadUtils.fileExists(info.getPath());
        }
        if (!TextUtils.isEmpty(username)) {
            for (Object element : threadInfos) {
                ThreadInfo threadInfo = (ThreadInfo) element;
                threadInfo.setM3u8Key(username).setM3u8Iv(password);
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Branch order matters: an existing torrent wins over starting a new one, and a duplicate
        // URL wins over a duplicate file.
        if (existingInfo != null) {
            Runnable runnable = () -> addTrackers(info, threadInfos, progressDialog);
            // With the always-add setting on, trackers are added without asking.
            if (DownloadUtils.getAppSettings(listener.activity.getApplicationContext()).isAddTrackersAlways()) {
                runnable.run();
            } else {
                new MaterialDialog.Builder(listener.activity)
                        .cancelable(false)
                        .title(listener.activity.getString(R.string.torrent_exists))
                        .content(listener.activity.getString(R.string.q_add_trackers))
                        .positiveText(listener.activity.getString(R.string.action_yes))
                        .negativeText(listener.activity.getString(R.string.action_no))
                        .onPositive((dialog, which) -> runnable.run())
                        .onNegative((dialog, which) -> parentDialog.dismiss())
                        .show();
            }
        } else if (info.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
            new DialogTorrentSaveTask(DialogPrepareTask.this, listener.activity).execute();
        } else if (torrentExists) {
            DownloadDialogs.showDownloadConflictDialogSimple(DialogTaskHost.of(progressDialog), info, threadInfos, usesSubfolder,
                    trackerBox.isChecked() && addTrackersBox.isChecked(), startNowBox.isChecked(), false);
        } else if (fileExists) {
            // The update existing link option is offered only when the stored record matches the
            // file name and name checks are not skipped.
            boolean hasUrl = !skipNameCheck && record != null && record.matches(null, info.getTotalSize());
            String[] choices = hasUrl ?
                    new String[]{
                            listener.activity.getString(R.string.add_numbered_file),
                            listener.activity.getString(R.string.overwrite_file),
                            listener.activity.getString(R.string.overwrite_file_remove_download),
                            listener.activity.getString(R.string.update_existing_link),
                            listener.activity.getString(R.string.action_cancel)
                    } :
                    new String[]{
                            listener.activity.getString(R.string.add_numbered_file),
                            listener.activity.getString(R.string.overwrite_file),
                            listener.activity.getString(R.string.overwrite_file_remove_download),
                            listener.activity.getString(R.string.action_cancel)
                    };
            // Auto-dismiss is off so the chosen task or the rename action decides when the dialog
            // closes.
            new MaterialDialog.Builder(listener.activity)
                    .autoDismiss(false)
                    .title(listener.activity.getString(R.string.file_exists))
                    .content(TextUtils.concat(listener.activity.getString(R.string.file_name),
                            ": ", DownloadUtils.formatName(record.getFileName())))
                    .items(choices)
                    .itemsCallbackSingleChoice(0, (MaterialDialog.ListCallbackSingleChoice) (dialog, view, which, text) -> false)
                    .positiveText(listener.activity.getString(R.string.action_ok))
                    .negativeText(listener.activity.getString(R.string.action_rename))
                    .onNegative((dialog, which) -> {
                        // Rename returns focus to the name field so the user can pick another
                        // name.
                        dialog.dismiss();
                        fileNameView.requestFocusName();
                    })
                    .onPositive((dialog, which) -> handleExistingChoice(info, skipNameCheck, trackerBox,
                            confirmFlag, startNowBox, threadInfos, parentDialog, choices, dialog, which))
                    .show();
        } else if (!skipNameCheck && record != null && record.matches(null, info.getTotalSize())) {
            String[] duplicates = new String[]{
                    listener.activity.getString(R.string.new_download),
                    listener.activity.getString(R.string.update_existing_link),
                    listener.activity.getString(R.string.action_cancel)
            };
            new MaterialDialog.Builder(listener.activity)
                    .autoDismiss(false)
                    .title(listener.activity.getString(R.string.file_exists))
                    .content(TextUtils.concat(listener.activity.getString(R.string.file_name),
                            ": ", DownloadUtils.formatName(record.getFileName())))
                    .items(duplicates)
                    .itemsCallbackSingleChoice(0, new ChoiceNoOpListener(DialogPrepareTask.this))
                    .positiveText(listener.activity.getString(R.string.action_ok))
                    .onPositive(new FileExistsChoiceListener(DialogPrepareTask.this))
                    .show();
        } else {
            // No conflict found, so the record is written directly.
            new OverwriteDownloadTask(DialogPrepareTask.this, listener.activity).execute();
        }
    }
}
