/*
 * Handles the positive button of the add-download dialog. It reads the link and location fields,
 * then takes one of two paths. An entry that is already resolved is handed to a
 * PrepareDownloadTask, after an optional Wi-Fi prompt. Otherwise the link is resolved by one of
 * three tasks: a TorrentLoader (for torrent entries, readable .torrent files and magnet links), a
 * SocialMediaResolveTask (for sites getSite recognises, unless skipSocial is set) or a
 * ConnectTask. The current loader and connect task live in atomic references, and each new one
 * cancels the previous one before it is stored and submitted to the shared executor. torrentFlag,
 * once set, sends the next click straight to preparation.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.ConnectTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.StorageFile;
import app.download.DownloadTask;
import app.download.DownloadUtils;
import app.download.FetchCallback;
import app.download.SocialMediaSite;
import app.download.TorrentLoader;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ClickListener implements MaterialDialog.SingleButtonCallback
{
    /**
     * Read at the top of onClick to choose between preparing and resolving; set to true when a
     * magnet link is recognised.
     */
    public final AtomicBoolean            torrentFlag;
    public final ExecutorService          executor;
    public final MaterialEditText         userInput;
    public final MaterialEditText         passInput;
    public final TextView                 hintView;
    public final MaterialEditText         linkInput;
    public final MaterialEditText         refererInput;
    public final MaterialEditText         cookieInput;
    public final LinearLayout             progressLayout;
    public final LinearLayout             extraLayout;
    public final LinearLayout             optionsLayout;
    public final MaterialEditText         nameInput;
    public final List                     headers;
    /**
     * Combined with the entry's short name through resolveUrl to form the referer given to
     * ConnectTask.
     */
    public final String                   referer;
    /**
     * Holds the ConnectTask submitted by the last click, as a raw reference that is cast back to
     * ConnectTask when it is read, so a new click can cancel it.
     */
    public final AtomicReference          connectRef;
    /**
     * Holds the TorrentLoader submitted by the last click and is filled from the constructor's
     * _ref argument; it is cancelled before a replacement is stored.
     */
    public final AtomicReference          torrentTask;
    /**
     * Its current text is passed to resolveFolder to pick the folder for .torrent files and magnet
     * links.
     */
    public final StringBuilder            builder;
    public final TextView                 errorView;
    public final SeekBar                  startSeek;
    public final SeekBar                  limitSeek;
    public final SeekBar                  speedSeek;
    public final MaterialEditText         locationInput;
    public final CheckBox                 wifiBox;
    public final MaterialProgressBar      progressBar;
    public final FetchCallback            fetchCallback;
    public final DownloadInfo             info;
    public final CheckBox                 sizeBox;
    public final CheckBox                 cancelBox;
    public final CheckBox                 pauseBox;
    public final MaterialBetterSpinner    categorySpinner;
    public final DownloadTask.TaskListener taskListener;
    public final AtomicReference          pendingTask;
    public final CheckBox                 sslBox;
    public final MaterialDialog                activeDialog;
    public final FileNameView             fileNameView;
    public final Downloader               downloader;
    /**
     * When true, links that getSite recognises still go through a plain ConnectTask.
     */
    public final boolean                  skipSocial;
    public final CheckBox                 proxyBox;
    /**
     * Forwarded to the preparation task as its start-immediately argument.
     */
    public final boolean                  autoStart;
    public final CheckBox                 retryBox;
    public final CheckBox                 threadBox;
    public final CheckBox                 notifyBox;

    /**
     * Stores each argument in a field, but not in parameter order or by matching names. _ref fills
     * torrentTask, _rcs fills pendingTask, _seek fills limitSeek, _limit fills speedSeek and
     * _tries fills threadBox, so check the assignments below when adding or reordering arguments.
     */
    public ClickListener(
            final Downloader _downloader,
            final MaterialEditText _link,
            final MaterialEditText _location,
            final DownloadInfo _info,
            final FileNameView _filename,
            final TextView _error,
            final AtomicBoolean _flag,
            final MaterialEditText _name,
            final MaterialProgressBar _progressBar,
            final MaterialEditText _user,
            final MaterialEditText _pass,
            final MaterialDialog _activeDialog,
            final AtomicReference _ref,
            final FetchCallback _fetchCallback,
            final ExecutorService _executor,
            final StringBuilder _stringBuilder,
            final SeekBar _seek,
            final LinearLayout _progressView,
            final CheckBox _cancel,
            final CheckBox _size,
            final CheckBox _pause,
            final TextView _hintView,
            final MaterialBetterSpinner _spinner,
            final LinearLayout _optionsView,
            final LinearLayout _extraView,
            final boolean _skip,
            final AtomicReference _rcs,
            final String _string,
            final AtomicReference connectRef,
            final DownloadTask.TaskListener _listener,
            final CheckBox _proxy,
            final CheckBox _wifi,
            final CheckBox _ssl,
            final SeekBar _start,
            final SeekBar _limit,
            final MaterialEditText _refererInput,
            final MaterialEditText _cookieInput,
            final boolean _autoStart,
            final List headers,
            final CheckBox _retry,
            final CheckBox _tries,
            final CheckBox _notify)
    {
        super();

        this.downloader = _downloader;
        this.linkInput = _link;
        this.locationInput = _location;
        this.info = _info;
        this.fileNameView = _filename;
        this.errorView = _error;
        this.torrentFlag = _flag;
        this.nameInput = _name;
        this.progressBar = _progressBar;
        this.userInput = _user;
        this.passInput = _pass;
        this.activeDialog = _activeDialog;
        this.torrentTask = _ref;
        this.fetchCallback = _fetchCallback;
        this.executor = _executor;
        this.builder = _stringBuilder;
        // _seek becomes limitSeek, the bar onClick sets from the entry's upload limit for torrent
        // entries.
        this.limitSeek = _seek;
        this.progressLayout = _progressView;
        this.cancelBox = _cancel;
        this.sizeBox = _size;
        this.pauseBox = _pause;
        this.hintView = _hintView;
        this.categorySpinner = _spinner;
        this.optionsLayout = _optionsView;
        this.extraLayout = _extraView;
        this.skipSocial = _skip;
        this.pendingTask = _rcs;
        this.referer = _string;
        this.connectRef = connectRef;
        this.taskListener = _listener;
        this.proxyBox = _proxy;
        this.wifiBox = _wifi;
        this.sslBox = _ssl;
        this.startSeek = _start;
        // The _limit parameter fills speedSeek; limitSeek was already taken from _seek.
        this.speedSeek = _limit;
        this.refererInput = _refererInput;
        this.headers = headers;
        this.retryBox = _retry;
        this.threadBox = _tries;
        this.notifyBox = _notify;
        this.cookieInput = _cookieInput;
        this.autoStart = _autoStart;
    }

    /**
     * Builds one PrepareDownloadTask carrying this listener, the downloader, the literal true and
     * every dialog control and option passed in, in the same order prepare received them.
     */
    private void startPrepare(final DownloadInfo _info, final String _location, final MaterialBetterSpinner _spinner, final String _link, final FileNameView _name, final CheckBox _wifi, final CheckBox _size, final CheckBox _pause, final CheckBox _ssl, final CheckBox _proxy, final SeekBar _start, final SeekBar _speed, final MaterialEditText _user, final MaterialEditText _pass, final SeekBar _limit, final CheckBox _cancel, final MaterialEditText _inputReferer, final MaterialEditText _inputCookie, final boolean _startImmediately, final List _headersList, final TextView _error, final MaterialDialog _dialog, final MaterialDialog _activeDialog, final CheckBox _retry, final CheckBox _threadStatus, final CheckBox _notification)
    {
        final PrepareDownloadTask token = new PrepareDownloadTask(this, this.downloader, true, _info, _location, _spinner, _link, _name, _wifi, _size, _pause, _ssl, _proxy, _start, _speed, _user, _pass, _limit, _cancel, _inputReferer, _inputCookie, _startImmediately, _headersList, _error, _dialog, _activeDialog, _retry, _threadStatus, _notification);

        // setEnableErrorToast returns the task, so execute runs on the same instance with its
        // error toast turned off.
        token.setEnableErrorToast(false).execute();
    }

    /**
     * The social site a link belongs to, or NONE. The first matching site wins, so the order of
     * these checks matters for links that match more than one.
     */
    public static SocialMediaSite getSite(String url) {
        if (DownloadUtils.isReddit(url)) {
            return SocialMediaSite.REDDIT;
        } else if (DownloadUtils.isPinterest(url)) {
            return SocialMediaSite.PINTEREST;
        } else if (DownloadUtils.isGoogleImage(url)) {
            return SocialMediaSite.GOOGLE_APP_IMAGE;
        } else if (DownloadUtils.isTikTok(url)) {
            return SocialMediaSite.TIKTOK;
        }
        // Reached when none of the four checks match; onClick then resolves the link with a
        // ConnectTask.
        return SocialMediaSite.NONE;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which)
    {
        // Both values are read once here, and the runnable below captures them, so edits to the
        // link or location made while the Wi-Fi prompt is open are not used.
        final String url = DownloadUtils.getText(this.linkInput);
        final String location = DownloadUtils.getText(this.locationInput);

        // The name field is re-enabled for non-torrent entries, and for torrent entries when
        // downloads are disabled. A torrent entry with downloads enabled keeps its current state
        // here, and the layout step at the end locks it.
        if (!this.info.isTorrentInfo() || !DownloadUtils.isDownloadEnabled())
        {
            this.fileNameView.setEnabled(true);
        }

        // An empty link stops the click with an error shown; nothing else in the dialog changes.
        if (url.length() == 0)
        {
            this.errorView.setText(this.downloader.getString(R.string.title_error) + ": " + this.downloader.getString(R.string.err_no_download_link));
            this.errorView.setTag("");
            this.errorView.setVisibility(View.VISIBLE);

            return;
        }

        // Link already resolved: prepare the download
        if (this.info.isStrict() || this.info.isAutoResume() || this.torrentFlag.get())
        {
            // A location is required only on the prepare path; resolving a link below works
            // without one.
            if (location.length() == 0)
            {
                this.errorView.setText(this.downloader.getString(R.string.title_error) + ": " + this.downloader.getString(R.string.err_no_download_location));
                this.errorView.setTag("");
                this.errorView.setVisibility(View.VISIBLE);

                return;
            }

            // Wrapped in a Runnable so that the same call can run at once or later, from the Wi-Fi
            // prompt's dismiss listener. dialog is the one passed to onClick, while activeDialog
            // is the one stored at construction.
            final Runnable runnable = () -> this.prepare(this.info, location, this.categorySpinner, url, this.fileNameView, this.wifiBox, this.sizeBox, this.pauseBox, this.sslBox, this.proxyBox, this.startSeek, this.speedSeek, this.userInput, this.passInput, this.limitSeek, this.cancelBox, this.refererInput, this.cookieInput, this.autoStart, this.headers, this.errorView, dialog, this.activeDialog, this.retryBox, this.threadBox, this.notifyBox);

            // Wi-Fi only is checked but there is no Wi-Fi connection: ask first, prepare once the dialog is dismissed
            if (this.wifiBox.isChecked() && !DownloadUtils.isWifiConnected(this.downloader.getApplicationContext()))
            {
                // The prompt cannot be cancelled. Yes only unchecks the Wi-Fi only box and No
                // leaves it checked. Either way the runnable is handed to RunOnDismissListener for
                // when the prompt is dismissed, so the answer only decides the checkbox state the
                // preparation sees.
                new MaterialDialog.Builder(this.downloader).cancelable(false).content(Html.fromHtml(this.downloader.getString(R.string.war_wifi_only_but_not_connected, "<b>" + this.downloader.getString(R.string.wifi_only) + "</b>"))).positiveText(this.downloader.getString(R.string.action_yes)).negativeText(this.downloader.getString(R.string.action_no)).onPositive((dialog1, which1) -> wifiBox.setChecked(false)).dismissListener(new RunOnDismissListener(this, runnable)).show();
            }
            else
            {
                runnable.run();
            }

            // Returning here keeps a resolved entry from being resolved a second time by the code
            // below.
            return;
        }

        // Resolution starts: the link and name fields are locked, the progress bar is shown, and
        // any earlier error is cleared and hidden.
        this.linkInput.setEnabled(false);
        this.nameInput.setEnabled(false);
        this.progressBar.setVisibility(View.VISIBLE);
        this.errorView.setText("");
        this.errorView.setTag("");
        this.errorView.setVisibility(View.GONE);
        // The URL and trimmed credentials go into info before any task is built, because the
        // loaders and ConnectTask below read them from info.
        this.info.setUrl(url);
        this.info.applyCredentials(this.userInput.getText().toString().trim(), this.passInput.getText().toString().trim());

        if (DownloadUtils.isDownloadEnabled())
        {
            // An entry already marked as torrent: the dialog buttons become Add and Start, and a
            // new TorrentLoader is run for the entry's URL, name and torrent folder.
            if (this.info.isTorrentInfo())
            {
                this.activeDialog.setActionButton(DialogAction.POSITIVE, this.downloader.getString(R.string.add)); this.activeDialog.setActionButton(DialogAction.NEGATIVE, this.downloader.getString(R.string.start));

                // Cancels the loader from an earlier click so that only the newest one keeps
                // working.
                if (this.torrentTask.get() != null)
                {
                    ((TorrentLoader) this.torrentTask.get()).cancel();
                }

                final TorrentLoader loader = new TorrentLoader(this.downloader, this.info.getUrl(), this.info.getBestName(), this.info.getTorrent().getDirPath(), this.fetchCallback, this.info.isTrackable());

                // Stored before submission so that a later click can cancel it even while it is
                // still queued.
                this.torrentTask.set(loader);

                // If submission throws (for example, an executor that has been shut down rejects
                // the task), the message is shown only when the dialog is no longer showing.
                try
                {
                    this.executor.execute(loader);
                }
                catch (Throwable ignored)
                {
                    if (!this.activeDialog.isShowing())
                    {
                        DownloadUtils.showError(this.downloader.getApplicationContext(), ignored.getMessage());
                    }
                }

                // Returning here skips the layout switch at the end of the method for entries that
                // were already torrents.
                return;
            }
            else
            {
                try
                {
                    // Text that is not a valid URL is tried first as a local file path and then as
                    // a magnet URI.
                    if (!DownloadUtils.isValidUrl(this.info.getUrl()))
                    {
                        final StorageFile downloaded = new StorageFile(this.info.getUrl());

                        // An existing, readable file starts a torrent load only if its name ends
                        // in .torrent, in any letter case. Other readable files start nothing here
                        // and continue to the code after this block.
                        if (downloaded.exists() && downloaded.canRead())
                        {
                            if (downloaded.getName().toLowerCase().endsWith(".torrent"))
                            {
                                final Torrent torrentData = new Torrent();

                                // A fresh Torrent is set active according to the
                                // sequential-download setting.
                                torrentData.setActive(DownloadUtils.getSettings(this.downloader.getApplicationContext()).isSequentialDownload());

                                // The folder comes from resolveFolder with the builder's text, 8
                                // and false. It is then written into the location field with
                                // setTextProgrammatically rather than as user input.
                                this.info.setFolder(DownloadUtils.resolveFolder(this.downloader.getApplicationContext(), this.builder.toString(), 8, false));

                                this.locationInput.setTextProgrammatically(this.info.getFolder());

                                // This must come before the loader is built, because its
                                // constructor reads getTorrent().getDirPath().
                                this.info.setTorrent(torrentData);

                                if (this.torrentTask.get() != null)
                                {
                                    ((TorrentLoader) this.torrentTask.get()).cancel();
                                }

                                final TorrentLoader loader = new TorrentLoader(this.downloader, this.info.getUrl(), this.info.getBestName(), this.info.getTorrent().getDirPath(), this.fetchCallback, this.info.isTrackable());

                                this.torrentTask.set(loader);

                                try
                                {
                                    this.executor.execute(loader);
                                }
                                catch (Throwable ignored)
                                {
                                    if (!this.activeDialog.isShowing())
                                    {
                                        DownloadUtils.showError(this.downloader.getApplicationContext(), ignored.getMessage());
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A non-file string is parsed as a URI. Only the scheme magnet,
                            // compared without regard to case, starts a torrent load; any other
                            // string starts nothing here.
                            final Uri magnet = Uri.parse(this.info.getUrl());

                            if (magnet != null && magnet.getScheme() != null && magnet.getScheme().equalsIgnoreCase("magnet"))
                            {
                                final Torrent torrentData = new Torrent();

                                torrentData.setActive(DownloadUtils.getSettings(this.downloader.getApplicationContext()).isSequentialDownload());

                                this.info.setFolder(DownloadUtils.resolveFolder(this.downloader.getApplicationContext(), this.builder.toString(), 8, false));

                                this.locationInput.setTextProgrammatically(this.info.getFolder());

                                this.info.setTorrent(torrentData);

                                // With the flag set, the next click on this button takes the
                                // prepare path at the top of onClick instead of resolving again.
                                this.torrentFlag.set(true);

                                // Runs on info before the buttons change and before the loader is
                                // built from info's URL and name.
                                DownloadUtils.resolveMagnet(this.info);

                                this.activeDialog.setActionButton(DialogAction.POSITIVE, this.downloader.getString(R.string.add)); this.activeDialog.setActionButton(DialogAction.NEGATIVE, this.downloader.getString(R.string.start));

                                if (this.torrentTask.get() != null)
                                {
                                    ((TorrentLoader) this.torrentTask.get()).cancel();
                                }

                                final TorrentLoader loader = new TorrentLoader(this.downloader, this.info.getUrl(), this.info.getBestName(), this.info.getTorrent().getDirPath(), this.fetchCallback, this.info.isTrackable());

                                this.torrentTask.set(loader);

                                try
                                {
                                    this.executor.execute(loader);
                                }
                                catch (Throwable ignored)
                                {
                                    if (!this.activeDialog.isShowing())
                                    {
                                        DownloadUtils.showError(this.downloader.getApplicationContext(), ignored.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Throwable ignored)
                {
                }
            }
        }

        // Torrent entries with downloads enabled get the torrent layout: the upload-limit bar is
        // set through getProgressValue from the entry's upload limit, the progress and cancel
        // controls are shown, the name is locked, and the size, pause, hint, category, option and
        // extra panels are hidden.
        if (this.info.isTorrentInfo() && DownloadUtils.isDownloadEnabled())
        {
            this.limitSeek.setProgress(DownloadUtils.getProgressValue(this.info.getUploadLimit(), true));
            this.progressLayout.setVisibility(View.VISIBLE);
            this.cancelBox.setVisibility(View.VISIBLE);
            this.fileNameView.setEnabled(false);
            this.sizeBox.setVisibility(View.GONE);
            this.pauseBox.setVisibility(View.GONE);
            this.hintView.setVisibility(View.GONE);
            this.categorySpinner.setVisibility(View.GONE);
            this.optionsLayout.setVisibility(View.GONE);
            this.extraLayout.setVisibility(View.GONE);
        }
        else
        {
            // Every other entry gets the opposite layout and is then resolved by a ConnectTask or
            // a social-media task.
            this.progressLayout.setVisibility(View.GONE);
            this.cancelBox.setVisibility(View.GONE);
            this.fileNameView.setEnabled(true);
            this.sizeBox.setVisibility(View.VISIBLE);
            this.pauseBox.setVisibility(View.VISIBLE);
            this.hintView.setVisibility(View.VISIBLE);
            this.categorySpinner.setVisibility(View.VISIBLE);
            this.optionsLayout.setVisibility(View.VISIBLE);

            // The extra panel appears only for valid URLs, so local paths and magnet text keep it
            // hidden.
            if (DownloadUtils.isValidUrl(this.info.getUrl()))
            {
                this.extraLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                this.extraLayout.setVisibility(View.GONE);
            }

            SocialMediaSite site = getSite(this.info.getUrl());

            // A ConnectTask runs when social handling is skipped or getSite returned NONE. For the
            // four recognised sites, a SocialMediaResolveTask is given this listener and the site.
            if (this.skipSocial || site == SocialMediaSite.NONE)
            {
                if (this.connectRef.get() != null)
                {
                    ((ConnectTask) this.connectRef.get()).cancel();
                }

                // Built from info's current URL, referer, byte count, credentials, names, cookie,
                // user agent, priority and headers. Proxy use comes from the checkbox at click
                // time, and taskListener is passed as the task's listener.
                final ConnectTask task = new ConnectTask(this.downloader, null, this.info.getUrl(), this.info.getReferer(), this.info.getDownloadedBytes(), this.info.getUsername(), this.info.getPassword(), this.taskListener, this.info.getName(), this.info.getSourceName(), true, this.proxyBox.isChecked(), this.info.getCookie(), this.info.getUserAgent(), this.info.isDefaultFlag(), DownloadUtils.resolveUrl(this.info.getShortName(), referer), this.info.getPriority(), this.info.getHeaders());

                // Stored before submission so that the next click can cancel it.
                this.connectRef.set(task);

                // A failed submission is reported the same way as for the torrent loaders, and
                // only when the dialog is no longer showing.
                try
                {
                    this.executor.execute(task);
                }
                catch (Throwable ignored)
                {
                    if (!this.activeDialog.isShowing())
                    {
                        DownloadUtils.showError(this.downloader.getApplicationContext(), ignored.getMessage());
                    }
                }
            }
            else
            {
                final SocialMediaResolveTask resolver = new SocialMediaResolveTask(this, site);

                resolver.execute();
            }
        }
    }

    /**
     * Called by the runnable in onClick; forwards every argument unchanged to startPrepare.
     */
    public void prepare(final DownloadInfo _info, final String _location, final MaterialBetterSpinner _spinner, final String _link, final FileNameView _name, final CheckBox _wifi, final CheckBox _size, final CheckBox _pause, final CheckBox _ssl, final CheckBox _proxy, final SeekBar _start, final SeekBar _speed, final MaterialEditText _user, final MaterialEditText _pass, final SeekBar _limit, final CheckBox _cancel, final MaterialEditText _inputReferer, final MaterialEditText _inputCookie, final boolean _startImmediately, final List _headersList, final TextView _error, final MaterialDialog _dialog, final MaterialDialog _activeDialog, final CheckBox _retry, final CheckBox _threadStatus, final CheckBox _notification)
    {
        this.startPrepare(_info, _location, _spinner, _link, _name, _wifi, _size, _pause, _ssl, _proxy, _start, _speed, _user, _pass, _limit, _cancel, _inputReferer, _inputCookie, _startImmediately, _headersList, _error, _dialog, _activeDialog, _retry, _threadStatus, _notification);
    }

}
