package acr.browser.lightning.view;

import android.app.Activity;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import app.download.DialogTaskHost;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

/**
 * Checks behind the add button of the download dialog, as StartCheckTask does for the
 * start button: the form is copied into the download, the location and the stored downloads are
 * checked, and the task that adds it (AddMergeTrackersTask ... AddNewDownloadTask) is picked.
 */
public class AddCheckTask extends DialogTask {
    public final AddButtonCallback outer;
    /** The dialog as the follow-up tasks see it: page listener, download, main dialog. */
    public final DownloadDialogHandler handler;
    public final String location;
    public final String linkText;
    public final MaterialDialog dialog;
    public final DownloadInfo newDownloadInfo;
    public DownloadInfo existingTorrentDownloadInfo;
    public DownloadRecord existingDownload = new DownloadRecord();
    private boolean locationNotExists = false;
    private boolean locationNotWritable = false;
    private boolean urlExists = false;
    private boolean fileExists = false;
    private boolean fileExistsInStorage = false;

    public AddCheckTask(AddButtonCallback outer, Activity activity, String location, String linkText, MaterialDialog dialog, DownloadInfo newDownloadInfo) {
        super(activity, true);
        this.outer = outer;
        this.handler = new DownloadDialogHandler(outer.owner, outer.downloadInfo, outer.fileNameLayout, outer.disableMoveCheck, outer.mainDialog);
        this.location = location;
        this.linkText = linkText;
        this.dialog = dialog;
        this.newDownloadInfo = newDownloadInfo;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        DownloadInfo info = this.outer.downloadInfo;
        info.setFolder(this.location);
        if (!DownloadUtils.urlEquals(this.linkText, info.getUrl())) {
            info.setUrl(this.linkText);
        }
        if (TextUtils.isEmpty(info.getReferer())) {
            info.setReferer(this.linkText);
        }
        if (this.outer.linkInput.isEnabled() && !TextUtils.isEmpty(info.getOriginalUrl())) {
            if (!DownloadUtils.isSameSource(info.getUrl(), info.getOriginalUrl())) {
                info.setTotalSize(0L);
            } else if (info.getTotalSize() == 0L) {
                info.setTotalSize(info.getOriginalContentLength());
            }
        }
        info.setFileName(DownloadUtils.sanitizeFileName(this.outer.fileNameLayout.getFileNameWithExtension()));
        info.setWifiOnly(this.outer.wifiCheck.isChecked());
        info.setRetry(this.outer.retryCheck.isChecked());
        info.setAdvanceDownloadMethod(this.outer.advancedCheck.isChecked());
        info.setMoveFile(!this.outer.disableMoveCheck.isCheckedState());
        info.setProxy(this.outer.proxyCheck.isChecked());
        info.setDefaultThreads(this.outer.threadSeek.getProgress() + 1, true);
        info.setDownloadLimit(DownloadUtils.toSpeedLimit(this.outer.speedSeek.getProgress(), false));
        if (info.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            info.setUploadLimit(DownloadUtils.toSpeedLimit(this.outer.upSpeedSeek.getProgress(), true));
            info.getTorrent().setActive(this.outer.sequentialCheck.isChecked());
        }
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadInfo info = this.outer.downloadInfo;
        StorageFile storageFile = new StorageFile(this.location);
        storageFile.ensureDirectory();
        if (!storageFile.canWrite()) {
            this.locationNotWritable = true;
            return null;
        }
        if (!storageFile.exists()) {
            this.locationNotExists = true;
            return null;
        }
        if (info.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            this.existingTorrentDownloadInfo = DownloadManager.getInstance().getDatabaseHolder().findTorrent(info.getTorrent().getHash());
        } else {
            this.urlExists = !this.outer.existing && DownloadManager.getInstance().hasUrl(info.getUrl());
            this.fileExists = info.isAlreadyDownloaded(this.existingDownload, info.getTotalSize());
            this.fileExistsInStorage = DownloadUtils.fileExists(info.getPath());
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        final Activity activity = this.outer.owner.mLightningView.getAppActivity();
        final DownloadInfo info = this.outer.downloadInfo;
        final Runnable closeTab = () -> {
            if (DownloadUtils.getSettings(activity).shouldCloseTab()) {
                this.outer.owner.mLightningView.getBrowserPresenter().deleteTab(this.outer.owner.mLightningView);
            }
        };
        if (this.locationNotWritable || this.locationNotExists) {
            new MaterialDialog.Builder(activity).title(activity.getString(R.string.title_error) + "!").content(activity.getString(this.locationNotWritable ? R.string.write_access_denied_use_other_location : R.string.err_location_not_found)).positiveText(activity.getString(R.string.action_ok)).show();
        } else if (this.existingTorrentDownloadInfo != null) {
            // The stored torrent takes the trackers of the new one, or stays as it is.
            new MaterialDialog.Builder(activity).title(R.string.torrent_exists).content(R.string.q_add_trackers).positiveText(R.string.action_yes).negativeText(R.string.action_no)
                    .onPositive((d, action) -> new AddMergeTrackersTask(this, activity, info, this.outer.mainDialog).execute())
                    .onNegative((d, action) -> this.outer.mainDialog.dismiss()).show();
        } else if (info.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
            new AddNewTorrentTask(this, activity).execute();
        } else if (this.urlExists) {
            DownloadDialogs.showDownloadDialogNoList(DialogTaskHost.of(this.dialog), info, this.fileExistsInStorage, false, closeTab);
        } else if (this.fileExists) {
            boolean matches = this.existingDownload.matches(this.newDownloadInfo, info.getTotalSize());
            final String[] items = matches ? new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)}
                    : new String[]{activity.getString(R.string.add_numbered_file), activity.getString(R.string.overwrite_file), activity.getString(R.string.overwrite_file_remove_download), activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (d, view, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).negativeText(activity.getString(R.string.action_rename)).onNegative((d, action) -> {
                d.dismiss();
                this.outer.fileNameLayout.requestFocusName();
            }).onPositive(new AddOptionClickListener(this, items)).show();
        } else if (this.existingDownload.matches(this.newDownloadInfo, info.getTotalSize())) {
            final String[] items = {activity.getString(R.string.new_download), activity.getString(R.string.update_existing_link), activity.getString(R.string.action_cancel)};
            new MaterialDialog.Builder(activity).cancelable(false).title(activity.getString(R.string.file_exists)).content(TextUtils.concat(activity.getString(R.string.file_name), ": ", DownloadUtils.formatName(this.existingDownload.getFileName()))).items(items).itemsCallbackSingleChoice(0, (d, view, which, text) -> false).positiveText(activity.getString(R.string.action_ok)).onPositive((d, action) -> {
                if (d.getSelectedIndex() == 0) {
                    new AddAsNewTask(this, activity, info, d, this.outer.mainDialog).execute();
                } else if (d.getSelectedIndex() == 1) {
                    new AddUpdateLinkTask(this, activity, info, d, this.outer.mainDialog).execute();
                } else {
                    d.dismiss();
                    this.outer.mainDialog.dismiss();
                    closeTab.run();
                }
            }).show();
        } else {
            new AddNewDownloadTask(this, activity).execute();
        }
    }
}
