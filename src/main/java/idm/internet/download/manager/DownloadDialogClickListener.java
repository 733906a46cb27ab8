/*
 * Handles the confirm click of the download dialog by reading the link and save-location text and
 * running DialogTorrentLinkTask, with a TorrentCallback that carries this listener and all the
 * dialog's widgets and options. prepareDownload is the public way back in and forwards to
 * checkAndPrepare. checkAndPrepare reports an empty link or location in errorView and stops there.
 * Otherwise it starts a DialogPrepareTask with the same widgets. Each widget and option is set
 * once in the constructor as a final field, so every click reads the same view objects and their
 * current state.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.TorrentCallback;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import com.afollestad.materialdialogs.DialogAction;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadDialogClickListener implements MaterialDialog.SingleButtonCallback {
    public final MainActivity activity;
    public final MaterialEditText linkInput;
    public final MaterialEditText locationInput;
    public final DownloadInfo downloadInfo;
    public final FileNameView fileNameView;
    public final TextView errorView;
    public final MaterialBetterSpinner spinner;
    public final CheckBox checkBox;
    public final CheckBox direct;
    public final CheckBox clipboard;
    public final CheckBox overwrite;
    public final CheckBox unmetered;
    public final SeekBar threadsSeekBar;
    public final SeekBar priorityBar;
    public final MaterialEditText userField;
    public final MaterialEditText passField;
    public final SeekBar speedLimitBar;
    public final CheckBox limitSpeed;
    public final MaterialEditText headersField;
    public final MaterialEditText partsnum;
    public final boolean audio;
    /**
     * A raw List of existing files, handed unchanged to each task and callback.
     */
    public final List existingFiles;
    /**
     * The stored dialog, which later methods receive as mainDialog next to the dialog that was
     * clicked.
     */
    public final MaterialDialog dialog;
    public final CheckBox MD5;
    /**
     * One shared AtomicBoolean object, so every task given it sees the same flag.
     */
    public final AtomicBoolean enabled;
    public final CheckBox rename;
    public final CheckBox clean;
    public final boolean wifiOnly;
    public final StringBuilder builder;

    public DownloadDialogClickListener(MainActivity activity, MaterialEditText linkInput, MaterialEditText locationInput, DownloadInfo downloadInfo, FileNameView fileNameView, TextView errorView, MaterialBetterSpinner spinner, CheckBox checkBox, CheckBox direct, CheckBox clipboard, CheckBox overwrite, CheckBox unmetered, SeekBar threadsSeekBar, SeekBar priorityBar, MaterialEditText userField, MaterialEditText passField, SeekBar speedLimitBar, CheckBox limitSpeed, MaterialEditText headersField, MaterialEditText partsnum, boolean audio, List existingFiles, MaterialDialog dialog, CheckBox MD5, AtomicBoolean enabled, CheckBox rename, CheckBox clean, boolean wifiOnly, StringBuilder builder) {
        this.activity = activity;
        this.linkInput = linkInput;
        this.locationInput = locationInput;
        this.downloadInfo = downloadInfo;
        this.fileNameView = fileNameView;
        this.errorView = errorView;
        this.spinner = spinner;
        this.checkBox = checkBox;
        this.direct = direct;
        this.clipboard = clipboard;
        this.overwrite = overwrite;
        this.unmetered = unmetered;
        this.threadsSeekBar = threadsSeekBar;
        this.priorityBar = priorityBar;
        this.userField = userField;
        this.passField = passField;
        this.speedLimitBar = speedLimitBar;
        this.limitSpeed = limitSpeed;
        this.headersField = headersField;
        this.partsnum = partsnum;
        this.audio = audio;
        this.existingFiles = existingFiles;
        this.dialog = dialog;
        this.MD5 = MD5;
        this.enabled = enabled;
        this.rename = rename;
        this.clean = clean;
        this.wifiOnly = wifiOnly;
        this.builder = builder;
    }

    /**
     * Runs on each prepare pass, and each pass may start a new DialogPrepareTask. The link
     * parameter here is the value prepareDownload calls referer.
     */
    private void checkAndPrepare(final DownloadInfo downloadInfo, final FileNameView fileNameView, final String link, final TextView errorView, final String location, final MaterialBetterSpinner spinner, final CheckBox checkBox, final CheckBox direct, final CheckBox clipboard, final CheckBox overwrite, final CheckBox unmetered, final SeekBar threadsLimitBar, final SeekBar priorityBar, final MaterialEditText userField, final MaterialEditText passField, final SeekBar speedLimitBar, final CheckBox limitSpeed, final MaterialEditText headersField, final MaterialEditText partsnum, final boolean audio, final List existingFiles, final MaterialDialog dialog, final MaterialDialog mainDialog, CheckBox MD5, AtomicBoolean enabled, CheckBox rename, CheckBox clean, boolean wifiOnly) {
        // The file name field is unlocked unless the entry is a torrent and the device is online.
        // In that case it stays as it was, probably because the name can still be filled in over
        // the network.
        if (!downloadInfo.isTorrentInfo() || !DownloadUtils.isOnline()) {
            fileNameView.setEnabled(true);
        }
        // An empty link is checked before the location, so if both are empty only the missing-link
        // error appears.
        if (link.length() == 0) {
            errorView.setText(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_link));
            // Both empty-input branches set an empty tag and show the view, then return before any
            // task is created.
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        if (location.length() == 0) {
            errorView.setText(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_location));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // setEnableErrorToast returns the task, so the flag is set before execute starts it. The
        // true argument and both dialogs go in unchanged.
        new DialogPrepareTask(DownloadDialogClickListener.this, activity, true, downloadInfo, location, spinner, link, fileNameView, checkBox, direct, clipboard, overwrite, unmetered, threadsLimitBar, priorityBar, userField, passField, speedLimitBar, limitSpeed, headersField, partsnum, audio, existingFiles, errorView, dialog, mainDialog, MD5, enabled, rename, clean, wifiOnly).setEnableErrorToast(false).execute();
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // link and referer hold the same text, and only link is passed on from here.
        final String referer = DownloadUtils.getText(linkInput);
        String link = referer;
        String location = DownloadUtils.getText(locationInput);
        // The link is first run through DialogTorrentLinkTask. TorrentCallback carries every option, so
        // the flow can go on to prepareDownload once that check finishes. It receives both the
        // dialog that was clicked and the stored main dialog.
        new DialogTorrentLinkTask(DownloadDialogClickListener.this, activity, link, new TorrentCallback(DownloadDialogClickListener.this, downloadInfo, fileNameView, link, errorView, location, spinner, checkBox, direct, clipboard, overwrite, unmetered, threadsSeekBar, priorityBar, userField, passField, speedLimitBar, limitSpeed, headersField, partsnum, audio, existingFiles, dialog, this.dialog, MD5, enabled, rename, clean, wifiOnly)).execute();

    }

    /**
     * Takes the same arguments in the same order as checkAndPrepare and adds no work of its own.
     * Its referer argument becomes the link that is checked for emptiness.
     */
    public void prepareDownload(DownloadInfo downloadInfo, FileNameView fileNameView, String referer, TextView errorView, String location, MaterialBetterSpinner spinner, CheckBox checkBox, CheckBox direct, CheckBox clipboard, CheckBox overwrite, CheckBox unmetered, SeekBar threadsSeekBar, SeekBar priorityBar, MaterialEditText userField, MaterialEditText passField, SeekBar speedLimitBar, CheckBox limitSpeed, MaterialEditText headersField, MaterialEditText partsnum, boolean audio, List existingFiles, MaterialDialog dialog, MaterialDialog mainDialog, CheckBox MD5, AtomicBoolean enabled, CheckBox rename, CheckBox clean, boolean wifiOnly) {
        checkAndPrepare(downloadInfo, fileNameView, referer, errorView, location, spinner, checkBox, direct, clipboard, overwrite, unmetered, threadsSeekBar, priorityBar, userField, passField, speedLimitBar, limitSpeed, headersField, partsnum, audio, existingFiles, dialog, mainDialog, MD5, enabled, rename, clean, wifiOnly);
    }
}
