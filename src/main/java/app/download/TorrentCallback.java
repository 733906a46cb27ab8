package app.download;

import acr.browser.lightning.view.FileNameView;

import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.DownloadDialogClickListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The rest of a download dialog press, kept while the link is checked as a torrent: holds the
 * dialog's state of that press and, when run, hands it to the listener's prepare step.
 */
public class TorrentCallback implements Runnable {
    /**
     * The dialog's views are held themselves, not their values, so run passes on the views as they
     * stand when it runs, not as they were at construction.
     */
    public final DownloadDialogClickListener listener;
    public final DownloadInfo downloadInfo;
    public final FileNameView fileNameView;
    public final String link;
    public final TextView errorView;
    public final String location;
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
    /**
     * audio and wifiOnly are plain values, fixed at construction, unlike the views around them.
     */
    public final boolean audio;
    /**
     * The caller's list itself is kept and passed on, not a copy.
     */
    public final List existingFiles;
    public final MaterialDialog dialog;
    public final MaterialDialog mainDialog;
    public final CheckBox MD5;
    /**
     * The caller's AtomicBoolean instance is kept and passed on, so a change made on either side
     * is seen by the other.
     */
    public final AtomicBoolean enabled;
    public final CheckBox rename;
    public final CheckBox clean;
    public final boolean wifiOnly;

    /**
     * Only stores the arguments; nothing is read from the views or checked until run.
     */
    public TorrentCallback(DownloadDialogClickListener listener, DownloadInfo downloadInfo, FileNameView fileNameView,
                           String link, TextView errorView, String location, MaterialBetterSpinner spinner,
                           CheckBox checkBox, CheckBox direct, CheckBox clipboard, CheckBox overwrite,
                           CheckBox unmetered, SeekBar threadsSeekBar, SeekBar priorityBar,
                           MaterialEditText userField, MaterialEditText passField, SeekBar speedLimitBar,
                           CheckBox limitSpeed, MaterialEditText headersField, MaterialEditText partsnum,
                           boolean audio, List existingFiles, MaterialDialog dialog, MaterialDialog mainDialog,
                           CheckBox MD5, AtomicBoolean enabled, CheckBox rename, CheckBox clean, boolean wifiOnly) {
        this.listener = listener;
        this.downloadInfo = downloadInfo;
        this.fileNameView = fileNameView;
        this.link = link;
        this.errorView = errorView;
        this.location = location;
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
        this.mainDialog = mainDialog;
        this.MD5 = MD5;
        this.enabled = enabled;
        this.rename = rename;
        this.clean = clean;
        this.wifiOnly = wifiOnly;
    }

    @Override
    public void run() {
        // Arguments go in the constructor's order. A parameter added to prepareDownload has to be
        // added to the fields, the constructor and this call alike.
        listener.prepareDownload(downloadInfo, fileNameView, link, errorView, location, spinner, checkBox, direct,
                clipboard, overwrite, unmetered, threadsSeekBar, priorityBar, userField, passField, speedLimitBar,
                limitSpeed, headersField, partsnum, audio, existingFiles, dialog, mainDialog, MD5, enabled, rename,
                clean, wifiOnly);
    }
}
