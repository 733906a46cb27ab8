/*
 * Checks the chosen download folder when the user confirms the download dialog, then hands the
 * rest of the work to AddPrecheckTask. That task reads the form controls later through this
 * object's public fields. The constructor only stores references, and onClick holds all the logic.
 * An empty location stops with an error dialog; otherwise the current tab's download info is
 * looked up and the precheck task is started. Any exception along the way is shown in an error
 * dialog rather than thrown back to the dialog library.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.LightningView;

import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

/**
 * Confirm callback of the download dialog: captures every form control so the settings can be read
 * back into downloadInfo when the user confirms.
 */
public class AddClickListener
implements MaterialDialog.SingleButtonCallback {
    public final BrowserActivity activity;
    public final MaterialEditText locationView;
    public final MaterialEditText link;
    public final DownloadInfo downloadInfo;
    public final FileNameView file_name_layout;
    public final CheckBox wifi;
    public final CheckBox retry;
    public final CheckBox cbAdvanceDownload;
    /**
     * AddPrecheckTask reads this box inverted: it passes the negation of isCheckedState to
     * setMoveFile, so a checked box turns file moving off.
     */
    public final CheckBox cbDisableFileMove;
    public final CheckBox proxy;
    /**
     * The progress starts at zero and AddPrecheckTask adds one when setting the thread count, so
     * progress 0 gives one thread and progress 7 gives eight.
     */
    public final SeekBar threadNum;
    public final SeekBar speed;
    /**
     * These two fields are read only when downloadInfo reports an encrypted M3U8 stream; their
     * trimmed text is then copied into the thread infos.
     */
    public final MaterialEditText decryption_key;
    public final MaterialEditText decryption_iv;
    /**
     * AddPrecheckTask treats this raw list as ThreadInfo elements, and the list is saved together
     * with downloadInfo when a download starts.
     */
    public final List threadInfos;
    /**
     * When true, the precheck skips the lookup of this URL among the downloads the manager already
     * holds.
     */
    public final boolean existing;
    public final MaterialDialog mainDialog;

    public AddClickListener(BrowserActivity browserActivity, MaterialEditText location, MaterialEditText link, DownloadInfo downloadInfo, FileNameView fileNameView, CheckBox wifi, CheckBox retry, CheckBox cbAdvanceDownload, CheckBox cbDisableFileMove, CheckBox proxy, SeekBar threadNum, SeekBar speed, MaterialEditText decryptionKey, MaterialEditText decryptionIv, List threadInfos, boolean existing, MaterialDialog mainDialog) {
        this.activity = browserActivity;
        this.locationView = location;
        this.link = link;
        this.downloadInfo = downloadInfo;
        this.file_name_layout = fileNameView;
        this.wifi = wifi;
        this.retry = retry;
        this.cbAdvanceDownload = cbAdvanceDownload;
        this.cbDisableFileMove = cbDisableFileMove;
        this.proxy = proxy;
        this.threadNum = threadNum;
        this.speed = speed;
        this.decryption_key = decryptionKey;
        this.decryption_iv = decryptionIv;
        this.threadInfos = threadInfos;
        this.existing = existing;
        this.mainDialog = mainDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            String path = DownloadUtils.getTrimmedText(this.locationView);
            // The trimmed location is checked here, before any background work, so the precheck
            // task never starts with an empty folder path.
            if (DownloadUtils.isEmptyText(path)) {
                new MaterialDialog.Builder(this.activity).title(this.activity.getString(R.string.title_error) + "!").content(this.activity.getString(R.string.err_no_download_location)).positiveText(this.activity.getString(R.string.action_ok)).show();
                return;
            }
            try {
                LightningView currentTab = this.activity.mTabsManager.getCurrentTab();
                // With no current tab the precheck receives null, and that null is what
                // existingDownload.matches compares against later.
                DownloadInfo selectedTabInfo = currentTab != null ? currentTab.getDownloadInfo() : null;
                new AddPrecheckTask(this, this.activity, true, path, dialog, selectedTabInfo).execute();
            }
            catch (Throwable throwable) {
                new MaterialDialog.Builder(this.activity).title(this.activity.getString(R.string.title_error) + "!").content(throwable.getMessage()).positiveText(this.activity.getString(R.string.action_ok)).show();
            }
        }
        catch (Throwable throwable) {
            // The throwable's own message becomes the dialog content, so a failure ends in a
            // visible error instead of leaving the callback.
            new MaterialDialog.Builder(this.activity).title(this.activity.getString(R.string.title_error) + "!").content(throwable.getMessage()).positiveText(this.activity.getString(R.string.action_ok)).show();
        }
    }

}
