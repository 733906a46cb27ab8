package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.text.Html;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.ConnectTask;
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

/**
 * The "download" button (Connect, then Start) of the list screen's add-download dialog. A link
 * already resolved is prepared, stored and started (ButtonPrepareDownloadTask, after the Wi-Fi
 * prompt through ButtonRunOnDismissListener); any other link is resolved first: a torrent through
 * its loader, a social media page through SocialMediaLinkFetchTask, a plain link through a
 * ConnectTask whose results DownloadConnectListener (progressDialog) shows. The add screen's twin
 * is ClickListener.
 */
public class DownloadButtonListener implements MaterialDialog.SingleButtonCallback {
    public final MainActivity              mainActivity;
    public final DownloadInfo              info;
    public final MaterialEditText          nameField;
    public final CheckBox                  checkBox;
    public final ExecutorService           executor;
    public final DownloadTask.TaskListener progressDialog;
    /**
     * Holds the running ConnectTask, cast when it is cancelled.
     */
    public final AtomicReference           taskRef;
    public final AtomicReference           secure;
    /**
     * Holds the running TorrentLoader, cast when it is cancelled.
     */
    public final AtomicReference           loaderRef;
    public final FetchCallback             fetchCallback;
    public final AtomicBoolean             isMagnet;
    public final MaterialEditText          linkInput;
    public final MaterialEditText          locationInput;
    public final TextView                  statusView;
    public final MaterialProgressBar       progressBar;
    public final MaterialBetterSpinner     spinner;
    public final FileNameView              fileNameView;
    public final CheckBox                  wifiBox;
    public final CheckBox                  retryBox;
    public final CheckBox                  advanceBox;
    public final CheckBox                  moveBox;
    public final SeekBar                   threadsBar;
    public final SeekBar                   speedBar;
    public final SeekBar                   uploadBar;
    public final CheckBox                  sequentialBox;
    public final MaterialEditText          userInput;
    public final MaterialEditText          passInput;
    public final MaterialEditText          keyInput;
    public final MaterialEditText          ivInput;
    public final List<ThreadInfo>          threadInfos;
    public final CheckBox                  savePasswordBox;
    public final CheckBox                  subdomainBox;
    public final AtomicBoolean             credentialsEdited;
    public final boolean                   silent;

    public DownloadButtonListener(MainActivity mainActivity, DownloadInfo info, MaterialEditText nameField, CheckBox checkBox,
                                  ExecutorService executor, DownloadTask.TaskListener progressDialog, AtomicReference taskRef,
                                  AtomicReference secure, AtomicReference loaderRef, FetchCallback fetchCallback, AtomicBoolean isMagnet,
                                  MaterialEditText linkInput, MaterialEditText locationInput, TextView statusView,
                                  MaterialProgressBar progressBar, MaterialBetterSpinner spinner, FileNameView fileNameView,
                                  CheckBox wifiBox, CheckBox retryBox, CheckBox advanceBox, CheckBox moveBox, SeekBar threadsBar,
                                  SeekBar speedBar, SeekBar uploadBar, CheckBox sequentialBox, MaterialEditText userInput,
                                  MaterialEditText passInput, MaterialEditText keyInput, MaterialEditText ivInput,
                                  List<ThreadInfo> threadInfos, CheckBox savePasswordBox, CheckBox subdomainBox,
                                  AtomicBoolean credentialsEdited, boolean silent) {
        this.mainActivity = mainActivity;
        this.info = info;
        this.nameField = nameField;
        this.checkBox = checkBox;
        this.executor = executor;
        this.progressDialog = progressDialog;
        this.taskRef = taskRef;
        this.secure = secure;
        this.loaderRef = loaderRef;
        this.fetchCallback = fetchCallback;
        this.isMagnet = isMagnet;
        this.linkInput = linkInput;
        this.locationInput = locationInput;
        this.statusView = statusView;
        this.progressBar = progressBar;
        this.spinner = spinner;
        this.fileNameView = fileNameView;
        this.wifiBox = wifiBox;
        this.retryBox = retryBox;
        this.advanceBox = advanceBox;
        this.moveBox = moveBox;
        this.threadsBar = threadsBar;
        this.speedBar = speedBar;
        this.uploadBar = uploadBar;
        this.sequentialBox = sequentialBox;
        this.userInput = userInput;
        this.passInput = passInput;
        this.keyInput = keyInput;
        this.ivInput = ivInput;
        this.threadInfos = threadInfos;
        this.savePasswordBox = savePasswordBox;
        this.subdomainBox = subdomainBox;
        this.credentialsEdited = credentialsEdited;
        this.silent = silent;
    }

    /**
     * Clears the tag, as the other error paths do, so the permission tag 119 does not remain.
     */
    private void showError(int messageId) {
        statusView.setText(mainActivity.getString(R.string.title_error) + ": " + mainActivity.getString(messageId));
        statusView.setTag("");
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(final MaterialDialog dialog, DialogAction which) {
        final String url = DownloadUtils.getText(linkInput);
        final String location = DownloadUtils.getText(locationInput);
        // An empty link stops here, before any input is disabled.
        if (url.length() == 0) {
            showError(R.string.err_no_download_link);
            return;
        }
        // A resolved link (connected, connecting or a torrent) is prepared and started; a magnet
        // link only where torrents run (else it is connected, and fails, as ClickListener does).
        if (info.isStrict() || info.isAutoResume() || (isMagnet.get() && DownloadUtils.isTorrentSupported())) {
            // The location is checked only on the prepare path. Resolving a link does not need it.
            if (location.length() == 0) {
                showError(R.string.err_no_download_location);
                return;
            }
            // Wrapped in a Runnable so it can run now or after the Wi-Fi prompt closes.
            final Runnable prepare = () -> new ButtonPrepareDownloadTask(this, mainActivity, true, info, location, spinner, url,
                    fileNameView, wifiBox, retryBox, advanceBox, moveBox, checkBox, threadsBar, speedBar, userInput, passInput,
                    uploadBar, sequentialBox, keyInput, ivInput, false, threadInfos, statusView, dialog, dialog, savePasswordBox,
                    credentialsEdited, subdomainBox, savePasswordBox, silent).execute();
            // The prompt shows only when not silent, the Wi-Fi-only box is checked and Wi-Fi is
            // off. Yes clears the box. prepare is left to the dismiss listener, so it runs after
            // either answer.
            if (!silent && wifiBox.isChecked() && !DownloadUtils.isWifiConnected(mainActivity.getApplicationContext())) {
                new MaterialDialog.Builder(mainActivity)
                        .cancelable(false)
                        .content(Html.fromHtml(mainActivity.getString(R.string.war_wifi_only_but_not_connected,
                                "<b>" + mainActivity.getString(R.string.wifi_only) + "</b>")))
                        .positiveText(mainActivity.getString(R.string.action_yes))
                        .negativeText(mainActivity.getString(R.string.action_no))
                        .onPositive((d, w) -> wifiBox.setChecked(false))
                        .dismissListener(new ButtonRunOnDismissListener(this, prepare))
                        .show();
            } else {
                prepare.run();
            }
            // The resolving steps below are skipped for a link that is already resolved.
            return;
        }
        // Inputs are locked and progress is shown while the link resolves.
        linkInput.setEnabled(false);
        nameField.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText("");
        statusView.setTag("");
        statusView.setVisibility(View.GONE);
        // The URL and credentials go on the info first, because the loader and the task read them
        // from it.
        info.setUrl(url);
        info.applyCredentials(userInput.getText().toString().trim(), passInput.getText().toString().trim());
        if (info.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
            // A loader still running is cancelled before the new one replaces it in loaderRef.
            if (loaderRef.get() != null) {
                ((TorrentLoader) loaderRef.get()).cancel();
            }
            TorrentLoader loader = new TorrentLoader(mainActivity, info.getUrl(), info.getBestName(), info.getTorrent().getDirPath(),
                    fetchCallback, info.isTrackable());
            loaderRef.set(loader);
            executor.execute(loader);
            return;
        }
        // Social media pages use their own fetch task instead of a ConnectTask.
        SocialMediaSite site = ClickListener.getSite(info.getUrl());
        if (site != SocialMediaSite.NONE) {
            new SocialMediaLinkFetchTask(this, site).execute();
            return;
        }
        // Same as for the loader: a previous connect task is cancelled before it is replaced.
        if (taskRef.get() != null) {
            ((ConnectTask) taskRef.get()).cancel();
        }
        ConnectTask task = new ConnectTask(mainActivity, null, info.getUrl(), info.getReferer(), info.getDownloadedBytes(),
                info.getUsername(), info.getPassword(), progressDialog, info.getName(), info.getSourceName(), true,
                checkBox.isChecked(), info.getCookie(), info.getUserAgent(), info.isDefaultFlag(),
                DownloadUtils.resolveUrl(info.getShortName(), new StringBuilder()), info.getPriority(), info.getHeaders());
        // Stored before execute, so taskRef holds this task even if execute throws.
        taskRef.set(task);
        // execute may throw, for example when the executor is shut down. No toast is shown once
        // the activity is destroyed.
        try {
            executor.execute(task);
        } catch (Throwable t) {
            if (!mainActivity.isActivityDestroyed()) {
                DownloadUtils.showToast(mainActivity.getApplicationContext(), t.getMessage());
            }
        }
    }
}
