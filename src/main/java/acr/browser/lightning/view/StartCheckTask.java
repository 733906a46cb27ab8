/*
 * Validates a download request and routes it to the task or dialog that starts it. onPreExecute
 * copies the dialog's widget state into the shared DownloadInfo; doInBackground checks the target
 * folder and looks up earlier downloads, recording results in private flags,
 * existingTorrentDownloadInfo and existingDownload; onPostExecute reads them in a fixed order to
 * pick one outcome. StartNewDownloadTask and StartUpdateLinkTask take this object and read its
 * downloadInfo, dialog and existingDownload. Torrent handling applies only when the info is a
 * torrent and torrent support is enabled; otherwise a torrent falls through to the ordinary URL
 * and file checks.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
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

public class StartCheckTask extends DialogTask {

    /**
     * Set in doInBackground when a stored torrent has the same hash; non-null sends onPostExecute
     * down the merge or existing-torrent path ahead of every other download check.
     */
    DownloadInfo existingTorrentDownloadInfo;
    public final StartButtonCallback outer;
    public final DownloadInfo downloadInfo;
    public final String location;
    public final String linkText;
    public final MaterialEditText linkInput;
    public final FileNameView fileNameLayout;
    public final CheckBox wifiCheck;
    public final CheckBox retryCheck;
    public final CheckBox advancedCheck;
    public final CheckBox disableMoveCheck;
    public final CheckBox proxyCheck;
    public final SeekBar threadSeek;
    public final SeekBar speedSeek;
    public final SeekBar upSpeedSeek;
    public final CheckBox sequentialCheck;
    public final boolean existing;
    public final MaterialDialog mainDialog;
    public final MaterialDialog dialog;
    public final DownloadInfo newDownloadInfo;
    /**
     * These five flags are written only in doInBackground and read in onPostExecute; they stay
     * false when an earlier step returned first.
     */
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
    private boolean urlExists = false;
    private boolean fileExists = false;
    private boolean fileExistsInStorage = false;
    /**
     * Starts out non-null and is filled in by isAlreadyDownloaded. The null checks further down therefore
     * never fail as written.
     */
    DownloadRecord existingDownload;

    public StartCheckTask(final StartButtonCallback outer, final Activity activity, final boolean flag, final DownloadInfo downloadInfo, final String location, final String linkText, final MaterialEditText linkInput, final FileNameView fileNameLayout, final CheckBox wifiCheck, final CheckBox retryCheck, final CheckBox advancedCheck, final CheckBox disableMoveCheck, final CheckBox proxyCheck, final SeekBar threadSeek, final SeekBar speedSeek, final SeekBar upSpeedSeek, final CheckBox sequentialCheck, final boolean existing, final MaterialDialog mainDialog, final MaterialDialog dialog, final DownloadInfo newDownloadInfo) {
        super(activity, flag);
        this.existingDownload = new DownloadRecord();
        this.outer = outer;
        this.downloadInfo = downloadInfo;
        this.location = location;
        this.linkText = linkText;
        this.linkInput = linkInput;
        this.fileNameLayout = fileNameLayout;
        this.wifiCheck = wifiCheck;
        this.retryCheck = retryCheck;
        this.advancedCheck = advancedCheck;
        this.disableMoveCheck = disableMoveCheck;
        this.proxyCheck = proxyCheck;
        this.threadSeek = threadSeek;
        this.speedSeek = speedSeek;
        this.upSpeedSeek = upSpeedSeek;
        this.sequentialCheck = sequentialCheck;
        this.existing = existing;
        this.mainDialog = mainDialog;
        this.dialog = dialog;
        this.newDownloadInfo = newDownloadInfo;
    }

    /**
     * Runs before the background step and writes every option from the widgets into downloadInfo,
     * so the later checks and follow-up tasks see the user's final choices.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.downloadInfo.setFolder(this.location);
        // The URL is replaced only when it really differs, so an equal but differently written
        // link keeps its stored form; the link becomes the referer only when the download came
        // with none.
        if (!DownloadUtils.urlEquals(this.linkText, this.downloadInfo.getUrl())) {
            this.downloadInfo.setUrl(this.linkText);
        }
        if (TextUtils.isEmpty(this.downloadInfo.getReferer())) {
            this.downloadInfo.setReferer(this.linkText);
        }
        // Only when the link field is editable and the download came with an original URL: a link
        // pointing to another source resets the known size to 0, while the same source with no
        // size yet gets back the original content length. Without an original URL the size is left
        // as it is.
        if (this.linkInput.isEnabled() && !TextUtils.isEmpty(this.downloadInfo.getOriginalUrl())) {
            if (!DownloadUtils.isSameSource(this.downloadInfo.getUrl(), this.downloadInfo.getOriginalUrl())) {
                this.downloadInfo.setTotalSize(0L);
            } else if (this.downloadInfo.getTotalSize() == 0L) {
                this.downloadInfo.setTotalSize(this.downloadInfo.getOriginalContentLength());
            }
        }
        this.downloadInfo.setFileName(DownloadUtils.sanitizeFileName(this.fileNameLayout.getFileNameWithExtension()));
        this.downloadInfo.setWifiOnly(this.wifiCheck.isChecked());
        this.downloadInfo.setRetry(this.retryCheck.isChecked());
        this.downloadInfo.setAdvanceDownloadMethod(this.advancedCheck.isChecked());
        this.downloadInfo.setMoveFile(!this.disableMoveCheck.isCheckedState());
        this.downloadInfo.setProxy(this.proxyCheck.isChecked());
        // Seek bar progress is zero-based, so progress 0 gives one thread and progress 7 gives
        // eight.
        this.downloadInfo.setDefaultThreads(this.threadSeek.getProgress() + 1, true);
        this.downloadInfo.setDownloadLimit(DownloadUtils.toSpeedLimit(this.speedSeek.getProgress(), false));
        // Upload limit and the sequential box apply only to torrents with torrent support on, the
        // same test doInBackground and onPostExecute use.
        if (this.downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            this.downloadInfo.setUploadLimit(DownloadUtils.toSpeedLimit(this.upSpeedSeek.getProgress(), true));
            this.downloadInfo.getTorrent().setActive(this.sequentialCheck.isChecked());
        }
    }

    /**
     * Folder problems end the step early and leave the lookup flags false. The write test runs
     * before the existence test, so when both would fail only the not-writable error is shown.
     */
    @Override
    public Void doInBackground() throws Throwable {
        final StorageFile storageFile = new StorageFile(this.location);
        storageFile.ensureDirectory();
        if (!storageFile.canWrite()) {
            this.locationNotWritable = true;
            return null;
        }
        if (!storageFile.exists()) {
            this.locationNotExists = true;
            return null;
        }
        // A torrent already stored under the same hash receives the options just chosen
        // (wifi-only, retry, move, proxy, both limits and the active flag), so the existing entry
        // carries this dialog's choices; a new torrent leaves existingTorrentDownloadInfo null.
        if (this.downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            this.existingTorrentDownloadInfo = DownloadManager.getInstance().getDatabaseHolder().findTorrent(this.downloadInfo.getTorrent().getHash());
            if (this.existingTorrentDownloadInfo != null) {
                this.existingTorrentDownloadInfo.setWifiOnly(this.downloadInfo.isWifiOnly());
                this.existingTorrentDownloadInfo.setRetry(this.downloadInfo.isRetry());
                this.existingTorrentDownloadInfo.setMoveFile(this.downloadInfo.isMoveFile());
                this.existingTorrentDownloadInfo.setProxy(this.downloadInfo.isProxy());
                this.existingTorrentDownloadInfo.setDownloadLimit(this.downloadInfo.getDownloadLimitValue());
                this.existingTorrentDownloadInfo.setUploadLimit(this.downloadInfo.getUploadLimitValue());
                this.existingTorrentDownloadInfo.getTorrent().setActive(this.downloadInfo.getTorrent().isActive());
            }
        }
        else {
            // Editing an existing download skips the duplicate URL lookup. The record from
            // isAlreadyDownloaded supplies the file name shown in the dialogs below and the match
            // test against newDownloadInfo.
            this.urlExists = (!this.existing && DownloadManager.getInstance().hasUrl(this.downloadInfo.getUrl()));
            this.fileExists = this.downloadInfo.isAlreadyDownloaded(this.existingDownload, this.downloadInfo.getTotalSize());
            this.fileExistsInStorage = DownloadUtils.fileExists(this.downloadInfo.getPath());
        }
        return null;
    }

    /**
     * Checks run in this order and the first that applies wins: not writable, missing folder,
     * existing torrent, new torrent, duplicate URL, file already present, matching earlier record,
     * else a plain new download. For example, a duplicate URL whose file also exists shows only
     * the duplicate dialog.
     */
    @Override
    public void onPostExecute(final Void result) {
        super.onPostExecute(result);
        if (this.locationNotWritable) {
            new MaterialDialog.Builder(outer.owner.mLightningView.getAppActivity()).title(outer.owner.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(outer.owner.mLightningView.getAppActivity().getString(R.string.write_access_denied_use_other_location)).positiveText(outer.owner.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
            return;
        }
        if (this.locationNotExists) {
            new MaterialDialog.Builder(outer.owner.mLightningView.getAppActivity()).title(outer.owner.mLightningView.getAppActivity().getString(R.string.title_error) + "!").content(outer.owner.mLightningView.getAppActivity().getString(R.string.err_location_not_found)).positiveText(outer.owner.mLightningView.getAppActivity().getString(R.string.action_ok)).show();
            return;
        }
        if (this.existingTorrentDownloadInfo != null) {
            final Runnable runnable = () -> new StartMergeTrackersTask(this, outer.owner.mLightningView.getAppActivity(), downloadInfo, mainDialog).execute();
            // With the confirmed setting on, trackers are merged without asking. The question
            // dialog has autoDismiss off, so each button dismisses it itself before starting
            // StartMergeTrackersTask or StartExistingTorrentTask.
            if (DownloadUtils.getSettings(outer.owner.mLightningView.getAppActivity()).isConfirmed()) {
                runnable.run();
            }
            else {
                new MaterialDialog.Builder(outer.owner.mLightningView.getAppActivity()).autoDismiss(false).title(R.string.torrent_exists).content(R.string.q_add_trackers).positiveText(R.string.action_yes).negativeText(R.string.action_no).onPositive((d, action) -> { d.dismiss(); runnable.run(); }).onNegative((d, action) -> {
                    d.dismiss();
                    new StartExistingTorrentTask(this, outer.owner.mLightningView.getAppActivity(), this.mainDialog).execute();
                }).show();
            }
        }
        else {
            if (this.downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
                new StartNewTorrentTask(this, outer.owner.mLightningView.getAppActivity()).execute();
                return;
            }
            if (this.urlExists) {
                // Shows the existing-download dialog instead of starting anything; the runnable
                // handed to it closes the browser tab if close-tab-on-download is set.
                DownloadDialogs.showDownloadDialogNoList(DialogTaskHost.of(this.dialog), this.downloadInfo, this.fileExistsInStorage, true, () -> {
                    if (DownloadUtils.getSettings(outer.owner.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
                        outer.owner.mLightningView.getBrowserPresenter().deleteTab(outer.owner.mLightningView);
                    }
                });
                return;
            }
            if (this.fileExists) {
                // The extra update-existing-link entry appears only when the earlier record
                // matches newDownloadInfo and the total size, so indices shift: index 3 means
                // update link in the five-entry list but cancel in the four-entry one.
                // StartOptionClickListener gets the array so it can tell which list was shown.
                final String[] items = (this.existingDownload != null && this.existingDownload.matches(this.newDownloadInfo, this.downloadInfo.getTotalSize())) ? new String[] { outer.owner.mLightningView.getAppActivity().getString(R.string.add_numbered_file), outer.owner.mLightningView.getAppActivity().getString(R.string.overwrite_file), outer.owner.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download), outer.owner.mLightningView.getAppActivity().getString(R.string.update_existing_link), outer.owner.mLightningView.getAppActivity().getString(R.string.action_cancel) } : new String[] { outer.owner.mLightningView.getAppActivity().getString(R.string.add_numbered_file), outer.owner.mLightningView.getAppActivity().getString(R.string.overwrite_file), outer.owner.mLightningView.getAppActivity().getString(R.string.overwrite_file_remove_download), outer.owner.mLightningView.getAppActivity().getString(R.string.action_cancel) };
                // Entry 0 starts selected. Rename dismisses only this dialog and focuses the file
                // name field, leaving the main download dialog open for another start.
                new MaterialDialog.Builder(outer.owner.mLightningView.getAppActivity()).cancelable(false).title(outer.owner.mLightningView.getAppActivity().getString(R.string.file_exists)).content(TextUtils.concat(outer.owner.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (d, view, which, text) -> false).positiveText(outer.owner.mLightningView.getAppActivity().getString(R.string.action_ok)).negativeText(outer.owner.mLightningView.getAppActivity().getString(R.string.action_rename)).onNegative((d, action) -> {
                    d.dismiss();
                    this.fileNameLayout.requestFocusName();
                }).onPositive(new StartOptionClickListener(this, items)).show();
            }
            else if (this.existingDownload != null && this.existingDownload.matches(this.newDownloadInfo, this.downloadInfo.getTotalSize())) {
                final String[] items = { outer.owner.mLightningView.getAppActivity().getString(R.string.new_download), outer.owner.mLightningView.getAppActivity().getString(R.string.update_existing_link), outer.owner.mLightningView.getAppActivity().getString(R.string.action_cancel) };
                new MaterialDialog.Builder(outer.owner.mLightningView.getAppActivity()).cancelable(false).title(outer.owner.mLightningView.getAppActivity().getString(R.string.file_exists)).content(TextUtils.concat(outer.owner.mLightningView.getAppActivity().getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (d, view, which, text) -> false).positiveText(outer.owner.mLightningView.getAppActivity().getString(R.string.action_ok)).onPositive((d, action) -> {
                    // 0: new download, 1: update existing link, otherwise cancel
                    if (d.getSelectedIndex() == 0) {
                        new StartReplaceFileTask(this, outer.owner.mLightningView.getAppActivity(), this.downloadInfo, d, this.mainDialog).execute();
                    }
                    else if (d.getSelectedIndex() == 1) {
                        new StartUpdateLinkTask(this, outer.owner.mLightningView.getAppActivity(), this.downloadInfo, d, this.mainDialog).execute();
                    }
                    else {
                        d.dismiss();
                        this.mainDialog.dismiss();
                        if (DownloadUtils.getSettings(outer.owner.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
                            outer.owner.mLightningView.getBrowserPresenter().deleteTab(outer.owner.mLightningView);
                        }
                    }
                }).show();
            }
            else {
                // Nothing stands in the way, so the download is started directly.
                new StartNewDownloadTask(this, outer.owner.mLightningView.getAppActivity()).execute();
            }
        }
    }

}
