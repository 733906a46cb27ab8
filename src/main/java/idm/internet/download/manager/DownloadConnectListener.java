/*
 * Reacts to a download task's connection events for one connect dialog, keeping a shared
 * DownloadInfo and the dialog's widgets in step with what the connection reports. Each callback
 * first sets the info's auto-resume flag: true when connecting starts, false for a completed,
 * failed, paused, canceled or M3U8 connection. Widget work is posted to the UI thread through
 * mainActivity, either as a lambda or as a ConnectedTask, ConnectFailedTask or DownloadStarter
 * built with this listener. The public apply methods pass their arguments unchanged to the private
 * show and open methods. A connected result takes one of two paths: the regular path that fills in
 * the download options, or the torrent path that starts a TorrentLoader on the executor.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.FileNameView;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.ConnectFailedTask;
import app.download.ConnectedTask;
import app.download.DownloadError;
import app.download.DownloadOptionsDialog;
import app.download.DownloadTask;
import app.download.DownloadUtils;
import app.download.FetchCallback;
import app.download.DownloadStarter;
import app.download.M3u8Segment;
import app.download.TorrentLoader;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Holds the widgets and state that the constructor receives and passes them to the UI-thread
 * tasks. The private methods take the same objects as parameters, which hide these fields inside
 * their bodies, so they work on whatever the caller passes in.
 */
public class DownloadConnectListener implements DownloadTask.TaskListener {

    /**
     * Used to post work with runOnUiThread, to load string resources and to get the application
     * context for settings and toasts.
     */
    public final MainActivity mainActivity;
    public final DownloadInfo info;
    public final MaterialDialog dialog;
    /**
     * Flag shared with the code that created this listener; in this class only onM3u8Connected
     * writes it, clearing it to false.
     */
    public final AtomicBoolean connecting;
    public final String url;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final SeekBar threadSeekBar;
    public final MaterialEditText nameEdit;
    public final MaterialEditText urlEdit;
    public final View sizeRow;
    public final AppCompatButton primaryButton;
    public final AppCompatButton secondaryButton;
    public final StringBuilder urlBuilder;
    public final MaterialEditText savePathEdit;
    public final SeekBar torrentSeekBar;
    public final LinearLayout torrentLayout;
    public final CheckBox torrentCheckBox;
    public final FileNameView fileNameView;
    public final TextView extraLabel;
    public final MaterialBetterSpinner spinner;
    public final LinearLayout sectionLayout1;
    public final LinearLayout sectionLayout2;
    /**
     * Holds the TorrentLoader started most recently, so showConnected can cancel it before it
     * starts a new one.
     */
    public final AtomicReference loaderRef;
    public final FetchCallback fetchCallback;
    public final ExecutorService executor;
    public final boolean allowResume;
    public final TextView resumeView;
    public final MaterialProgressBar progressBar;
    public final TextView statusView;
    /**
     * Filled by showConnected with the ThreadInfo objects from the latest connection; its first
     * element drives the thread rows in the failed and paused views.
     */
    public final List threadList;
    public final TextView sizeView;
    public final View leftRow;
    public final View rightRow;

    /**
     * Stores each reference as given, with no copying or null checks, so the listener shares these
     * widgets and objects with the dialog that built it.
     */
    public DownloadConnectListener(MainActivity mainActivity, DownloadInfo info, MaterialDialog dialog,
                                   AtomicBoolean connecting, String url, CheckBox checkBox1, CheckBox checkBox2,
                                   CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5,
                                   SeekBar threadSeekBar, MaterialEditText nameEdit, MaterialEditText urlEdit,
                                   View sizeRow, AppCompatButton primaryButton, AppCompatButton secondaryButton,
                                   StringBuilder urlBuilder, MaterialEditText savePathEdit, SeekBar torrentSeekBar,
                                   LinearLayout torrentLayout, CheckBox torrentCheckBox, FileNameView fileNameView,
                                   TextView extraLabel, MaterialBetterSpinner spinner, LinearLayout sectionLayout1,
                                   LinearLayout sectionLayout2, AtomicReference loaderRef, FetchCallback fetchCallback,
                                   ExecutorService executor, boolean allowResume, TextView resumeView,
                                   MaterialProgressBar progressBar, TextView statusView, List threadList,
                                   TextView sizeView, View leftRow, View rightRow) {
        this.mainActivity = mainActivity;
        this.info = info;
        this.dialog = dialog;
        this.connecting = connecting;
        this.url = url;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.threadSeekBar = threadSeekBar;
        this.nameEdit = nameEdit;
        this.urlEdit = urlEdit;
        this.sizeRow = sizeRow;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.urlBuilder = urlBuilder;
        this.savePathEdit = savePathEdit;
        this.torrentSeekBar = torrentSeekBar;
        this.torrentLayout = torrentLayout;
        this.torrentCheckBox = torrentCheckBox;
        this.fileNameView = fileNameView;
        this.extraLabel = extraLabel;
        this.spinner = spinner;
        this.sectionLayout1 = sectionLayout1;
        this.sectionLayout2 = sectionLayout2;
        this.loaderRef = loaderRef;
        this.fetchCallback = fetchCallback;
        this.executor = executor;
        this.allowResume = allowResume;
        this.resumeView = resumeView;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.threadList = threadList;
        this.sizeView = sizeView;
        this.leftRow = leftRow;
        this.rightRow = rightRow;
    }

    @Override
    public void onConnected(String url, String cookies, String referer, long length, long totalLength,
                            boolean resumeSupported, String fileName, int segmentCount, String contentType,
                            String mimeType, ArrayList<ThreadInfo> threads, boolean secure,
                            String alternateName, int maxConnections, String userAgent, int connectTimeout,
                            int readTimeout, String detail, boolean followRedirects, double ratio,
                            boolean enabled, boolean notify, boolean autoStart, int priority, String scheme,
                            String host, boolean trustAll, String path, String query) {
        // Auto-resume is cleared here, on the callback's thread, before the UI work is queued.
        info.setAutoResume(false);
        // After this listener, the arguments follow showConnected's parameter order, not the order
        // of this callback's parameters. The callback's threads list goes in as threads, and the
        // field threadList as the list to refill.
        mainActivity.runOnUiThread(new ConnectedTask(this, dialog, info, url, userAgent, cookies,
                referer, mimeType, alternateName, nameEdit, maxConnections, connectTimeout,
                readTimeout, followRedirects, ratio, secure, scheme, host, trustAll, path, query,
                notify, autoStart, priority, urlEdit, sizeRow, primaryButton, secondaryButton,
                fileName, contentType, urlBuilder, savePathEdit, torrentSeekBar, torrentLayout,
                torrentCheckBox, fileNameView, checkBox3, checkBox5, extraLabel, spinner,
                sectionLayout1, sectionLayout2, loaderRef, fetchCallback, executor, allowResume,
                resumeSupported, totalLength, segmentCount, resumeView, progressBar, statusView,
                threadList, threads, sizeView, leftRow, rightRow));
    }

    /**
     * Has no body, so plain responses change neither the info nor the dialog.
     */
    @Override
    public void onResponse(String url, int responseCode, int maxConnections, int segmentCount,
                           String fileName, String contentType, String mimeType, String cookies,
                           String referer, String userAgent, long totalLength, boolean resumeSupported,
                           String alternateName, String scheme, List<M3u8Segment> segments, String host,
                           boolean trustAll, String path, int connectTimeout, int readTimeout, int priority,
                           String query, boolean notify, String hash, String extra) {
    }


    /**
     * Has no body; file creation leaves the dialog unchanged.
     */
    @Override
    public void onCreateFile(long totalBytes, long remainingBytes) {
    }

    /**
     * The only callback that sets auto-resume to true. It also labels the dialog buttons start and
     * add, the same labels showConnected sets on its regular path.
     */
    @Override
    public void onConnecting() {
        info.setAutoResume(true);
        mainActivity.runOnUiThread(() -> {
            dialog.setActionButton(DialogAction.POSITIVE, mainActivity.getString(R.string.start));
            dialog.setActionButton(DialogAction.NEGATIVE, mainActivity.getString(R.string.add));
        });
    }

    /**
     * Only clears auto-resume; no widget changes and nothing is posted to the UI thread.
     */
    @Override
    public void onConnectCanceled() {
        info.setAutoResume(false);
    }

    @Override
    public void onConnectFailed(DownloadError error, int statusCode, long errorTime) {
        // Cleared before the failure view is posted, so it is already false when the UI task runs.
        info.setAutoResume(false);
        mainActivity.runOnUiThread(new ConnectFailedTask(this, dialog, urlEdit, nameEdit,
                progressBar, statusCode, info, statusView, error, errorTime, primaryButton,
                secondaryButton, leftRow, rightRow, threadList));
    }

    @Override
    public void onConnectPaused() {
        // Unlike the connected and failed cases, this posts a lambda that calls the private
        // showConnectPaused directly, passing in this listener's fields.
        info.setAutoResume(false);
        mainActivity.runOnUiThread(() -> showConnectPaused(
                dialog, urlEdit, nameEdit, progressBar, statusView, primaryButton, secondaryButton,
                leftRow, rightRow, info, threadList));
    }

    /**
     * Has no body; magnet links reported here are ignored by this listener.
     */
    @Override
    public void onConnectTorrent(String magnet) {
    }

    @Override
    public void onM3u8Connected(List<M3u8Segment> segments, long totalSize, int threadCount,
                                String savePath, int bufferSize, int timeout) {
        info.setAutoResume(false);
        // Clears the shared connecting flag on the callback's thread before the starter is queued,
        // so the flag is already false when the options dialog opens.
        connecting.set(false);
        // DownloadStarter calls back into applyOptions, which opens the options dialog in place
        // of this one.
        mainActivity.runOnUiThread(new DownloadStarter(this, segments, info, url,
                checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, threadSeekBar,
                threadCount, savePath, bufferSize, timeout, dialog));
    }

    /**
     * Has no body, so resource fetch errors, fatal or not, produce no feedback here.
     */
    @Override
    public void onResourcesNotFetched(int errorCode, Set<String> errors, boolean isFatal) {
    }

    /**
     * Always returns false, whatever the session's data use.
     */
    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        return false;
    }

    /**
     * Always returns false; the context is not read.
     */
    @Override
    public boolean isLowBattery(Context context) {
        return false;
    }

    /**
     * Applies a successful connection to the info and the dialog. It copies the connection values
     * into the info, then picks the torrent or the regular path from the file name and content
     * type. Every widget call happens inside one try block, so any failure ends the update
     * part-way and shows a toast.
     */
    private void showConnected(MaterialDialog dialog, DownloadInfo info, String url, String userAgent,
                               String cookies, String referer, String mimeType, String alternateName,
                               MaterialEditText nameEdit, int maxConnections, int connectTimeout,
                               int readTimeout, boolean followRedirects, double ratio, boolean secure,
                               String scheme, String host, boolean trustAll, String path, String query,
                               boolean notify, boolean autoStart, int priority, MaterialEditText urlEdit,
                               View sizeRow, AppCompatButton primaryButton, AppCompatButton secondaryButton,
                               String fileName, String contentType, StringBuilder urlBuilder,
                               MaterialEditText savePathEdit, SeekBar torrentSeekBar,
                               LinearLayout torrentLayout, CheckBox torrentCheckBox,
                               FileNameView fileNameView, CheckBox checkBox3, CheckBox checkBox5,
                               TextView extraLabel, MaterialBetterSpinner spinner, LinearLayout sectionLayout1,
                               LinearLayout sectionLayout2, AtomicReference loaderRef,
                               FetchCallback fetchCallback, ExecutorService executor, boolean allowResume,
                               boolean resumeSupported, long totalLength, int segmentCount,
                               TextView resumeView, MaterialProgressBar progressBar, TextView statusView,
                               List threadList, ArrayList threads, TextView sizeView, View leftRow,
                               View rightRow) {
        // Any Throwable is caught and its message is shown to the user as a toast.
        try {
            // Results that arrive after the dialog was dismissed, or with no dialog at all, are
            // dropped without touching the info.
            if (dialog == null || !dialog.isShowing()) {
                return;
            }

            // Values go to setters whose names differ from the parameter names: userAgent goes to
            // setSourceName, cookies to setTag, referer to setUserAgent and mimeType to
            // setMetaInfo.
            info.setUrl(url).setSourceName(userAgent);
            info.setTag(cookies);
            info.setUserAgent(referer);
            info.setMetaInfo(mimeType);

            // An empty or null alternateName leaves both the info's referer and the name field as
            // they were. A non-empty one is stored through setReferer and also replaces the text
            // in the name field.
            if (!TextUtils.isEmpty(alternateName)) {
                info.setReferer(alternateName);
                nameEdit.setTextProgrammatically(alternateName);
            }

            // Same pattern of crossed names: for example maxConnections goes to setPriority,
            // secure to setSegmented and trustAll to setConfirmed. The size row below reads that
            // last value back through isConfirmed.
            info.setPriority(maxConnections).setMode(connectTimeout)
                    .setStreamType(readTimeout).setPostConvert(followRedirects)
                    .setDuration(ratio).setSegmented(secure).setMetadataJson(scheme)
                    .setHeadersJson(host).setConfirmed(trustAll).setInitialUrl(path).setResponseHeadersJson(query);

            info.setLive(notify).setConverting(autoStart).setTotalCount(priority);
            urlEdit.setTextProgrammatically(url);

            // The size row is shown or hidden from info.isConfirmed(), before the branch, so it applies to
            // torrents too.
            MyAppCompatActivity.setVisibility(sizeRow, info.isConfirmed() ? View.VISIBLE : View.GONE);
            // Both extra buttons are hidden before the branch, so they stay hidden on the regular
            // and the torrent path alike.
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);

            // Torrent files are handed to the torrent loader instead of the regular download options
            if (!DownloadUtils.isTorrentSupported() ||
                    !(!DownloadUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(".torrent") ||
                            !DownloadUtils.isEmpty(contentType) && contentType.equalsIgnoreCase("application/x-bittorrent"))) {
                // The regular path, taken when torrent support is off or neither test matches. A
                // name like clip.TORRENT, or a content type of application/x-bittorrent in any
                // letter case, sends the flow to the else branch instead. These lines undo any
                // hiding and disabling the torrent branch did on an earlier connection.
                torrentLayout.setVisibility(View.GONE);
                torrentCheckBox.setVisibility(View.GONE);
                fileNameView.setEnabled(true);
                checkBox3.setVisibility(View.VISIBLE);
                checkBox5.setVisibility(View.VISIBLE);
                extraLabel.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                sectionLayout1.setVisibility(View.VISIBLE);
                sectionLayout2.setVisibility(View.VISIBLE);
                urlEdit.setEnabled(true);
                nameEdit.setEnabled(true);
                // The info is reset first, then the resume, size, type and file-type values from
                // this response are written on top. Range support and resumability both come from
                // the same resumeSupported flag.
                info.resetDownload(true, allowResume);
                info.setStrict(true);
                info.setResumable(resumeSupported);
                info.setTotalSize(totalLength);
                info.setRangeSupported(resumeSupported);
                info.setMimeType(contentType);
                info.setFileType(segmentCount);

                // The yes or no answer is wrapped in a font tag and rendered through
                // Html.fromHtml. Yes uses the link color and no the disabled color.
                if (resumeSupported) {
                    resumeView.setText(Html.fromHtml(mainActivity.getString(R.string.link_resume,
                            "<font color='" + DownloadUtils.getLinkColor(mainActivity.getApplicationContext()) + "'>" +
                                    mainActivity.getString(R.string.action_yes) + "</font>")));
                } else {
                    resumeView.setText(Html.fromHtml(mainActivity.getString(R.string.link_resume,
                            "<font color='" + DownloadUtils.getDisabledColor(mainActivity.getApplicationContext()) + "'>" +
                                    mainActivity.getString(R.string.action_no) + "</font>")));
                }

                // Clears progress and status left from an earlier attempt, including the tag that
                // showConnectFailed may have set to -9999.
                progressBar.setVisibility(View.GONE);
                statusView.setText("");
                statusView.setTag("");
                statusView.setVisibility(View.GONE);

                // Combines the user's file name with the server's. An empty field takes the server
                // name whole. A field with no dot gets the server name's last extension, so video
                // plus archive.tar.gz becomes video.gz. A field that already has a dot is kept as
                // it is.
                String input = fileNameView.getFileNameWithExtension();
                if (input.length() <= 0) {
                    fileNameView.setFileName(fileName);
                } else if (!input.contains(".") && !DownloadUtils.isEmpty(fileName) && fileName.contains(".")) {
                    int index = fileName.lastIndexOf('.');
                    fileNameView.setFileName(input + fileName.substring(index));
                }

                // The stored name is read back from the view after the merge above, then
                // sanitized, so the info matches what the dialog shows.
                info.setFileName(DownloadUtils.sanitizeFileName(fileNameView.getFileNameWithExtension()));
                // The shared list is emptied even when threads is null, so an old connection's
                // threads never remain. Each new ThreadInfo is stamped with the info's key as it
                // is added.
                threadList.clear();

                if (threads != null) {
                    for (Object item : threads) {
                        ((ThreadInfo) item).setKey(info.getKey());
                        threadList.add((ThreadInfo) item);
                    }
                }

                // The thread count is 0 when no threads came back. The estimate is still computed
                // from the list as it was received.
                AppUtils.updateProgressText(sizeView, info.getTotalSize(),
                        info.estimateTime(threads),
                        threads != null ? threads.size() : 0,
                        info.getDuration());

                // Only the first thread drives the left and right rows; with no threads null is
                // passed.
                ThreadInfo threadInfo = threads != null && threads.size() > 0 ? (ThreadInfo) threads.get(0) : null;
                MainActivity.updateThreadViews(mainActivity, leftRow, rightRow, info, threadInfo);

                dialog.setActionButton(DialogAction.POSITIVE, mainActivity.getString(R.string.start));
                dialog.setActionButton(DialogAction.NEGATIVE, mainActivity.getString(R.string.add));
            } else {
                // The torrent settings are built only while info.isTorrentInfo() is false, so reconnecting
                // does not overwrite a save path or torrent the user has already set.
                if (!info.isTorrentInfo()) {
                    // The torrent's active flag comes from the sequential-download setting and is
                    // mirrored into the checkbox below. The folder is resolved from the URL text
                    // gathered in urlBuilder.
                    Torrent torrent = new Torrent();
                    torrent.setActive(DownloadUtils.getSettings(mainActivity.getApplicationContext())
                            .isSequentialDownload());
                    info.setFolder(DownloadUtils.resolveFolder(
                            mainActivity.getApplicationContext(), urlBuilder.toString(),
                            8, false));
                    savePathEdit.setTextProgrammatically(info.getFolder());
                    info.setTorrent(torrent);
                    // The upload limit is converted to a seek bar position by computeProgress.
                    torrentSeekBar.setProgress(DownloadUtils.computeProgress(info.getUploadLimit(), true));
                    torrentLayout.setVisibility(View.VISIBLE);
                    torrentCheckBox.setChecked(info.getTorrent().isActive());
                    torrentCheckBox.setVisibility(View.VISIBLE);
                }

                // Hides the controls that only apply to regular downloads and locks the file name,
                // since the torrent supplies it.
                fileNameView.setEnabled(false);
                checkBox3.setVisibility(View.GONE);
                checkBox5.setVisibility(View.GONE);
                extraLabel.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                sectionLayout1.setVisibility(View.GONE);
                sectionLayout2.setVisibility(View.GONE);

                // Cancels the loader from an earlier connection, so a reconnect does not leave two
                // loaders feeding the same callback.
                if (loaderRef.get() != null) {
                    ((TorrentLoader) loaderRef.get()).cancel();
                }

                // The new loader is stored in loaderRef before it is submitted, so a later
                // connection can cancel it even while it is still queued.
                TorrentLoader torrentLoader = new TorrentLoader(
                        mainActivity, info.getUrl(), info.getBestName(),
                        info.getTorrent().getDirPath(), fetchCallback,
                        info.isTrackable());
                loaderRef.set(torrentLoader);

                // ExecutorService.execute can throw, for example when the executor has been shut
                // down. The message is shown only while the dialog is still open.
                try {
                    executor.execute(torrentLoader);
                } catch (Throwable e) {
                    if (dialog.isShowing()) {
                        DownloadUtils.showToast(mainActivity.getApplicationContext(), e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            DownloadUtils.showToast(mainActivity.getApplicationContext(), e.getMessage());
        }
    }

    /**
     * Opens the download options dialog from the connect dialog's current choices, then closes the
     * connect dialog. The new dialog is shown before the old one is dismissed, and a failed
     * dismiss is ignored.
     */
    private void openOptions(List threadList, DownloadInfo info, String url, CheckBox checkBox1,
                             CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4,
                             CheckBox checkBox5, SeekBar threadSeekBar, int maxConnections,
                             String savePath, int bufferSize, int timeout, MaterialDialog dialog) {
        // The thread count is the seek bar progress plus one, so progress 0 means one thread and
        // progress 7 means eight. The name shown is resolved from the info's short name and the
        // URL.
        new DownloadOptionsDialog(mainActivity, threadList, DownloadUtils.resolveName(info.getShortName(), url),
                info.getName(), info.getReferer(), checkBox1.isChecked(), checkBox2.isChecked(),
                checkBox3.isChecked(), checkBox4.isChecked(), checkBox5.isChecked(),
                threadSeekBar.getProgress() + 1, maxConnections, savePath, bufferSize,
                timeout, info.isNonSeekable(), new DownloadAddListener(this)).show();
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Puts the dialog into its failed state: inputs usable again, an error message, and a connect
     * button for retrying. Any Throwable is swallowed without a toast, unlike in showConnected.
     */
    private void showConnectFailed(MaterialDialog dialog, MaterialEditText urlEdit, MaterialEditText nameEdit,
                                   MaterialProgressBar progressBar, int statusCode, DownloadInfo info,
                                   TextView statusView, DownloadError error, long errorTime,
                                   AppCompatButton primaryButton, AppCompatButton secondaryButton,
                                   View leftRow, View rightRow, List threadList) {
        try {
            if (dialog == null || !dialog.isShowing()) {
                return;
            }

            // Re-enables the URL and name fields so the user can edit them before trying again.
            urlEdit.setEnabled(true);
            nameEdit.setEnabled(true);
            progressBar.setVisibility(View.GONE);

            // The listed codes get a shorter message. When info.isNonSeekable() is false, that message has
            // its trailing period removed and an open-in-browser hint added.
            if (DownloadUtils.equalsAny(statusCode, 109, 108, 110,
                    117, 121, 122, 127, 157)) {
                if (!info.isNonSeekable()) {
                    statusView.setText(Html.fromHtml(TextUtils.concat(mainActivity.getString(R.string.title_error), ": ",
                            DownloadUtils.trimEnd(error.getErrorMessage(mainActivity, false,
                                    errorTime, info).trim(), ".").trim(),
                            " (", mainActivity.getString(R.string.tap_open_browser), ")").toString()));
                    // In this file -9999 is set only here; every other path resets the tag to an
                    // empty string. Example: a message of "Not found. " is trimmed to "Not found"
                    // and gets the browser hint in parentheses.
                    statusView.setTag("-9999");
                } else {
                    statusView.setText(Html.fromHtml(TextUtils.concat(mainActivity.getString(R.string.title_error), ": ",
                            error.getErrorMessage(mainActivity, false, errorTime, info)).toString()));
                    statusView.setTag("");
                }
            } else {
                // Every other status code asks getErrorMessage for its fuller form by passing true
                // instead of false.
                statusView.setText(Html.fromHtml(mainActivity.getString(R.string.title_error) + ": " +
                        error.getErrorMessage(mainActivity, true, errorTime, info)));
                statusView.setTag("");
            }

            statusView.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);

            // Uses the first thread kept by the last successful connection, or null when the list
            // is null or empty.
            ThreadInfo threadInfo = threadList != null && threadList.size() > 0 ? (ThreadInfo) threadList.get(0) : null;
            MainActivity.updateThreadViews(mainActivity, leftRow, rightRow, info, threadInfo);

            // The positive button becomes connect for a retry. For codes 117 and 127 the negative
            // button is removed by setting its text to null; for all other codes it stays as add.
            dialog.setActionButton(DialogAction.POSITIVE, mainActivity.getString(R.string.connect));
            if (statusCode == 117 || statusCode == 127) {
                dialog.setActionButton(DialogAction.NEGATIVE, null);
            } else {
                dialog.setActionButton(DialogAction.NEGATIVE, mainActivity.getString(R.string.add));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the dialog to its idle, ready-to-connect state. It clears the status, hides the
     * progress and extra buttons, and labels the actions connect and add. Failures are swallowed.
     */
    private void showConnectPaused(MaterialDialog dialog, MaterialEditText urlEdit, MaterialEditText nameEdit,
                                   MaterialProgressBar progressBar, TextView statusView,
                                   AppCompatButton primaryButton, AppCompatButton secondaryButton,
                                   View leftRow, View rightRow, DownloadInfo info, List threadList) {
        try {
            if (dialog == null || !dialog.isShowing()) {
                return;
            }

            urlEdit.setEnabled(true);
            nameEdit.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            statusView.setText("");
            statusView.setTag("");
            statusView.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);

            ThreadInfo threadInfo = threadList != null && threadList.size() > 0 ? (ThreadInfo) threadList.get(0) : null;
            MainActivity.updateThreadViews(mainActivity, leftRow, rightRow, info, threadInfo);

            dialog.setActionButton(DialogAction.POSITIVE, mainActivity.getString(R.string.connect));
            dialog.setActionButton(DialogAction.NEGATIVE, mainActivity.getString(R.string.add));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Public entry to the private showConnected; every argument is passed through in the same
     * order.
     */
    public void applyConnected(MaterialDialog dialog, DownloadInfo info, String url, String userAgent,
                               String cookies, String referer, String mimeType, String alternateName,
                               MaterialEditText nameEdit, int maxConnections, int connectTimeout,
                               int readTimeout, boolean followRedirects, double ratio, boolean secure,
                               String scheme, String host, boolean trustAll, String path, String query,
                               boolean notify, boolean autoStart, int priority, MaterialEditText urlEdit,
                               View sizeRow, AppCompatButton primaryButton, AppCompatButton secondaryButton,
                               String fileName, String contentType, StringBuilder urlBuilder,
                               MaterialEditText savePathEdit, SeekBar torrentSeekBar,
                               LinearLayout torrentLayout, CheckBox torrentCheckBox,
                               FileNameView fileNameView, CheckBox checkBox3, CheckBox checkBox5,
                               TextView extraLabel, MaterialBetterSpinner spinner, LinearLayout sectionLayout1,
                               LinearLayout sectionLayout2, AtomicReference loaderRef,
                               FetchCallback fetchCallback, ExecutorService executor, boolean allowResume,
                               boolean resumeSupported, long totalLength, int segmentCount,
                               TextView resumeView, MaterialProgressBar progressBar, TextView statusView,
                               List threadList, ArrayList threads, TextView sizeView, View leftRow,
                               View rightRow) {
        showConnected(dialog, info, url, userAgent, cookies, referer, mimeType, alternateName,
                nameEdit, maxConnections, connectTimeout, readTimeout, followRedirects, ratio, secure,
                scheme, host, trustAll, path, query, notify, autoStart, priority, urlEdit, sizeRow,
                primaryButton, secondaryButton, fileName, contentType, urlBuilder, savePathEdit,
                torrentSeekBar, torrentLayout, torrentCheckBox, fileNameView, checkBox3, checkBox5,
                extraLabel, spinner, sectionLayout1, sectionLayout2, loaderRef, fetchCallback,
                executor, allowResume, resumeSupported, totalLength, segmentCount, resumeView,
                progressBar, statusView, threadList, threads, sizeView, leftRow, rightRow);
    }

    /**
     * Public entry for DownloadStarter to reach openOptions.
     */
    public void applyOptions(List threadList, DownloadInfo info, String url, CheckBox checkBox1,
                             CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4,
                             CheckBox checkBox5, SeekBar threadSeekBar, int maxConnections,
                             String savePath, int bufferSize, int timeout, MaterialDialog dialog) {
        // Passes every argument through to openOptions in the same order.
        openOptions(threadList, info, url, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5,
                threadSeekBar, maxConnections, savePath, bufferSize, timeout, dialog);
    }

    /**
     * Public entry to the private showConnectFailed; every argument is passed through in the same
     * order.
     */
    public void applyConnectFailed(MaterialDialog dialog, MaterialEditText urlEdit, MaterialEditText nameEdit,
                                   MaterialProgressBar progressBar, int statusCode, DownloadInfo info,
                                   TextView statusView, DownloadError error, long errorTime,
                                   AppCompatButton primaryButton, AppCompatButton secondaryButton,
                                   View leftRow, View rightRow, List threadList) {
        showConnectFailed(dialog, urlEdit, nameEdit, progressBar, statusCode, info, statusView,
                error, errorTime, primaryButton, secondaryButton, leftRow, rightRow, threadList);
    }
}
