package idm.internet.download.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.ReadAloud;
import acr.browser.lightning.view.FileNameView;
import app.download.ActivityResultHost;
import app.download.ActivityResultListener;
import app.download.DownloadCallback;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.MegaLinksDialog;
import app.download.SocialMediaSite;
import app.download.StorageFile;
import carbon.widget.CheckBox;
import idm.internet.download.manager.adm.lite.R;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * The add-download screen: opened with a link (VIEW data, shared text, the service's data=url, or
 * the clipboard from the tiles), it shows the add-download dialog with the link, name and folder;
 * the dialog's classes probe the link and then store and start the download.
 */
public class Downloader extends MyAppCompatActivity implements DownloadCallback, ActivityResultHost {

    /** Set once the user picked a folder of their own instead of the default one. */
    private final AtomicBoolean defaultPathFlag = new AtomicBoolean(false);
    /** Set once the user changed the folder field. */
    private final AtomicBoolean changedFlag = new AtomicBoolean(false);
    private volatile boolean pending;
    private MaterialDialog activeDialog;
    private ActivityResultListener activityResultListener;

    public MaterialEditText linkInput;
    public MaterialEditText locationInput;
    public FileNameView fileNameView;
    public TextView statusView;

    public static AtomicBoolean getDefaultPathFlag(Downloader downloader) {
        return downloader.defaultPathFlag;
    }

    public static AtomicBoolean getChangedFlag(Downloader downloader) {
        return downloader.changedFlag;
    }

    public static void setPending(Downloader downloader, boolean pending) {
        downloader.pending = pending;
    }

    public static boolean isPending(Downloader downloader) {
        return downloader.pending;
    }

    public static void setActiveDialog(Downloader downloader, MaterialDialog dialog) {
        downloader.activeDialog = dialog;
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The parts row (content) is shown for a link that takes ranges, the upload row (footer) for a
     * torrent; a link not yet probed shows neither.
     */
    public static void updateViews(Downloader downloader, View contentView, View footerView, DownloadInfo info, ThreadInfo threadInfo) {
        boolean torrent = info != null && info.isTorrentInfo();
        setViewVisibility(contentView, !torrent && info != null && info.isResumable() ? View.VISIBLE : View.GONE);
        setViewVisibility(footerView, torrent ? View.VISIBLE : View.GONE);
    }

    public static void showFileInfo(Downloader downloader, View infoPanel, View actionPanel, DownloadInfo info, ThreadInfo threadInfo) {
        updateViews(downloader, infoPanel, actionPanel, info, threadInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent(intent);
    }

    @Override
    public void onDestroy() {
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
            } catch (Throwable ignore) {
            }
            activeDialog = null;
        }
        super.onDestroy();
    }

    /** The link of the launching intent: its data, the shared text, else the clipboard when a tile asks. */
    public String getLink(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        if (data != null) {
            return data.toString();
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!DownloadUtils.isNullOrEmpty(text)) {
            return text.trim();
        }
        if (intent.getBooleanExtra("extra_url_list_from_clipboard", false)
                || intent.getBooleanExtra("extra_read_aloud_url_from_clipboard", false)) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
                if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                    return clip.getItemAt(0).getText().toString().trim();
                }
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    public final void processIntent(Intent intent) {
        String link = getLink(intent);
        if (intent != null && intent.getBooleanExtra("extra_read_aloud_url_from_clipboard", false)) {
            readAloud(link);
            return;
        }
        DownloadInfo info = new DownloadInfo().generateKey();
        if (!DownloadUtils.isNullOrEmpty(link)) {
            info.setUrl(link);
        }
        info.setFolder(DownloadUtils.getDir());
        info.setSecureUri(intent != null && intent.getBooleanExtra("secure_uri", false));
        startDownload(info, null, new AtomicBoolean(false), false, info.getFileName(), true, new AtomicBoolean(true), true);
    }

    /**
     * The tile "Read webpage aloud": the page of the copied link is read and its text spoken
     * (ReadAloud, as the browser reads its shown page); the screen then closes.
     */
    private void readAloud(final String link) {
        if (DownloadUtils.isNullOrEmpty(link) || !DownloadUtils.startsWithAny(link.toLowerCase(java.util.Locale.ROOT), "http://", "https://")) {
            DownloadUtils.showError(getApplicationContext(), getString(R.string.err_invalid_url));
            finish();
            return;
        }
        JsonHelper.getInstance().execute(() -> {
            final String html = DownloadUtils.fetchPage(link, null, null, DownloadUtils.getProxyConfig(), 30000, null, null, null, true, null);
            runOnUiThread(() -> {
                ReadAloud.speak(Downloader.this, html);
                finish();
            });
        });
    }

    /**
     * Shows the add-download dialog for a download and sets its classes going: the link, name and
     * credential watchers, the user-agent list, the folder and option boxes, Connect/Start
     * (ClickListener: probe, then PrepareDownloadTask) and Add (DownloadClickListener:
     * DownloadSetupTask). A link that is not yet probed is probed at once: a MEGA link lists its
     * files in MegaLinksDialog, a social post goes through FetchMediaTask, any other link as the
     * Connect button does. A download handed over with its parts (a stream picked in the options
     * dialog) counts as probed. finishFlag closes the screen with the dialog while it is set.
     */
    public void startDownload(DownloadInfo info, List<ThreadInfo> threadInfos, AtomicBoolean torrentFlag, boolean skipExisting,
                              String fileName, boolean showDialog, AtomicBoolean finishFlag, boolean allowChangeName) {
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
            } catch (Throwable ignore) {
            }
        }
        View view = getLayoutInflater().inflate(R.layout.new_download, null);
        // The link's copy and share buttons belong to the browser's download dialog.
        view.findViewById(R.id.linkCopy).setVisibility(View.GONE);
        view.findViewById(R.id.linkShare).setVisibility(View.GONE);
        linkInput = (MaterialEditText) view.findViewById(R.id.link);
        locationInput = (MaterialEditText) view.findViewById(R.id.location);
        fileNameView = (FileNameView) view.findViewById(R.id.file_name_layout);
        statusView = (TextView) view.findViewById(R.id.download_location);
        MaterialEditText refererInput = view.findViewById(R.id.referer);
        MaterialEditText userInput = view.findViewById(R.id.user);
        MaterialEditText passInput = view.findViewById(R.id.pass);
        MaterialEditText keyInput = view.findViewById(R.id.decryption_key);
        MaterialEditText ivInput = view.findViewById(R.id.decryption_iv);
        View keySection = view.findViewById(R.id.decryption_section);
        TextView errorView = view.findViewById(R.id.error);
        TextView sizeView = view.findViewById(R.id.size);
        TextView linkText = view.findViewById(R.id.linkText);
        TextView hintView = view.findViewById(R.id.categoryHead);
        SeekBar threadsBar = (SeekBar) view.findViewById(R.id.sliderThreadNum);
        SeekBar speedBar = (SeekBar) view.findViewById(R.id.sliderSpeed);
        SeekBar uploadBar = (SeekBar) view.findViewById(R.id.sliderUpSpeed);
        LinearLayout threadSection = view.findViewById(R.id.threadLL);
        LinearLayout uploadSection = view.findViewById(R.id.upLimitLL);
        LinearLayout optionsSection = view.findViewById(R.id.optionsLL);
        LinearLayout extraSection = view.findViewById(R.id.extraLL);
        CheckBox cbSequential = view.findViewById(R.id.cbSequential);
        CheckBox cbAdvanceOption = view.findViewById(R.id.cbAdvanceOption);
        CheckBox cbWifi = view.findViewById(R.id.cbWifi);
        CheckBox cbRetry = view.findViewById(R.id.cbRetry);
        CheckBox cbAdvanceDownload = view.findViewById(R.id.cbAdvanceDownload);
        CheckBox cbProxy = view.findViewById(R.id.cbProxy);
        CheckBox cbHidden = view.findViewById(R.id.cbHidden);
        CheckBox cbSdcard = view.findViewById(R.id.cbSdcard);
        CheckBox cbAuth = view.findViewById(R.id.auth_head);
        CheckBox cbSavePassword = view.findViewById(R.id.savepassword);
        CheckBox cbSubdomains = view.findViewById(R.id.use4Subdomain);
        ImageView fmDestBrowse = view.findViewById(R.id.fmDestBrowse);
        ImageView fmDestRecent = view.findViewById(R.id.fmDestRecent);
        MaterialBetterSpinner spinner = view.findViewById(R.id.category);
        AppCompatButton filesButton = view.findViewById(R.id.select_torrent_files);
        AppCompatButton trackersButton = view.findViewById(R.id.edit_trackers);
        MaterialProgressBar progressBar = view.findViewById(R.id.progressWheel);
        threadsBar.setOnSeekBarChangeListener(new PartsSeekListener(this, (TextView) view.findViewById(R.id.threadText)));
        speedBar.setOnSeekBarChangeListener(new DownloadLimitSeekListener(this, (TextView) view.findViewById(R.id.speedText)));
        uploadBar.setOnSeekBarChangeListener(new UploadLimitSeekListener(this, (TextView) view.findViewById(R.id.upSpeedText)));
        threadsBar.setProgress(Math.max(0, DownloadUtils.getSettings(getApplicationContext()).getDefaultThreads() - 1));
        speedBar.setProgress(DownloadUtils.toProgress(info.getDownloadLimitValue(), false));
        cbWifi.setChecked(info.isDefaultFlag());
        cbRetry.setChecked(info.isAutoRetry());
        cbAdvanceDownload.setChecked(info.isIgnoreSizeFlag());

        if (info.getUrl() != null) {
            linkInput.setText(info.getUrl());
        }
        if (fileName != null) {
            fileNameView.setFileName(fileName);
        }
        fileNameView.setEnabled(allowChangeName);
        List<ThreadInfo> threadList = threadInfos != null ? threadInfos : new ArrayList<>();
        info.setStrict(info.isStrict() || threadInfos != null);
        updateViews(this, threadSection, uploadSection, info, threadList.size() > 0 ? threadList.get(0) : null);

        final StringBuilder baseDir = new StringBuilder(DownloadUtils.getSettings(this).getDownloadDirectory());
        final StringBuilder storageDir = new StringBuilder(baseDir);
        ExecutorService executor = Executors.newCachedThreadPool();
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicReference httpCallRef = new AtomicReference();
        AtomicReference loaderRef = new AtomicReference();
        AtomicReference connectRef = new AtomicReference();
        String pageUrl = info.getUrl();

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_new_download)
                .customView(view, false)
                .autoDismiss(false)
                .positiveText(info.isStrict() ? R.string.start : R.string.connect)
                .negativeText(R.string.add)
                .neutralText(R.string.action_cancel)
                .onNeutral((d, which) -> d.dismiss())
                .dismissListener(new DialogDismissListener(this, httpCallRef, loaderRef, connectRef, executor, finishFlag))
                .build();
        DownloadFetchCallback fetchCallback = new DownloadFetchCallback(this, info, handler, dialog, linkInput, refererInput,
                threadList, trackersButton, filesButton, sizeView, progressBar, errorView, fileNameView, threadSection, uploadSection);
        ConnectListener connectListener = new ConnectListener(this, info, dialog, finishFlag, handler, pageUrl, cbProxy, cbWifi,
                cbRetry, cbHidden, cbAdvanceDownload, threadsBar, refererInput, linkInput, keySection, baseDir, locationInput,
                uploadBar, uploadSection, cbSequential, fileNameView, hintView, spinner, optionsSection, extraSection, loaderRef,
                fetchCallback, executor, threadList, sizeView, linkText, progressBar, errorView, threadSection, uploadSection,
                filesButton, trackersButton);
        ClickListener clickListener = new ClickListener(this, linkInput, locationInput, info, fileNameView, errorView, torrentFlag,
                refererInput, progressBar, userInput, passInput, dialog, loaderRef, fetchCallback, executor, baseDir, uploadBar,
                uploadSection, cbSequential, cbRetry, cbAdvanceDownload, hintView, spinner, optionsSection, extraSection, false,
                httpCallRef, pageUrl, connectRef, connectListener, cbProxy, cbWifi, cbHidden, threadsBar, speedBar, keyInput, ivInput,
                skipExisting, threadList, cbAuth, cbSavePassword, cbSubdomains);
        dialog.getBuilder().onPositive(clickListener).onNegative(new DownloadClickListener(this, linkInput, locationInput, info,
                fileNameView, errorView, spinner, cbWifi, cbRetry, cbAdvanceDownload, cbHidden, cbProxy, threadsBar, speedBar,
                userInput, passInput, uploadBar, cbSequential, keyInput, ivInput, skipExisting, threadList, dialog, cbAuth,
                cbSavePassword, cbSubdomains, baseDir));

        linkInput.addTextChangedListener(new UrlTextWatcher(this, linkInput, info, torrentFlag, threadList, keySection, linkText,
                filesButton, trackersButton, dialog, sizeView, fileNameView, userInput, passInput, cbSubdomains));
        refererInput.addTextChangedListener(new FileNameTextWatcher(this, refererInput, info));
        userInput.addTextChangedListener(new AutoCheckWatcher(this, userInput, cbAuth));
        passInput.addTextChangedListener(new AutoCheckWatcherAlt(this, passInput, cbAuth));
        locationInput.addTextChangedListener(new FolderTextWatcher(this, statusView, locationInput, info));
        locationInput.setText(info.getFolder());
        cbAdvanceOption.setOnCheckedChangeListener(new VisibilityToggleListener(this, view.findViewById(R.id.advanceSection)));
        cbHidden.setOnCheckedChangeListener(new SpinnerCheckListener(this, info, baseDir, storageDir, spinner, locationInput,
                fmDestBrowse, fmDestRecent));
        Integer[] types = DownloadUtils.setFolderTypes(this, spinner, info);
        spinner.setOnItemClickListener((parent, v, position, id) -> {
            if (DownloadUtils.selectFolderType(this, types, spinner, baseDir, info, locationInput, position)) {
                defaultPathFlag.set(false);
            }
        });
        if (DownloadUtils.getSettings(this).isSdcardEnabled()) {
            cbSdcard.setVisibility(View.VISIBLE);
            cbSdcard.setOnCheckedChangeListener(new DefaultPathListener(this, spinner, info, baseDir, storageDir, locationInput));
        }
        cbProxy.setOnClickListener(new UpgradeClickListener(this, cbProxy));
        MaterialBetterSpinner userAgents = view.findViewById(R.id.user_agent);
        userAgents.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new String[]{getString(R.string.agent_default),
                getString(R.string.agent_desktop), getString(R.string.agent_mobile), getString(R.string.agent_custom)}));
        userAgents.setOnItemClickListener(new AdapterSelectListener(this, info));
        fmDestRecent.setOnClickListener(v -> DownloadUtils.showRecentFolders(this, v, new DialogItemListener(this, locationInput)));
        // The picker opens at the typed folder when it exists, else at the storage root.
        fmDestBrowse.setOnClickListener(v -> startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 140)
                .putExtra("path", new StorageFile(DownloadUtils.getText(locationInput)).exists()
                        ? DownloadUtils.getText(locationInput) : storageDir.toString()), 123));
        filesButton.setOnClickListener(v -> DownloadDialogs.showTorrentFiles(this, dialog, info, sizeView));
        trackersButton.setOnClickListener(v -> DownloadDialogs.showTrackersDialog(this, info, null, null));
        activityResultListener = (requestCode, resultCode, data) -> {
            if (requestCode != 123) {
                return false;
            }
            String folder = resultCode == RESULT_OK && data != null ? data.getStringExtra("result") : null;
            if (!DownloadUtils.isNullOrEmpty(folder)) {
                locationInput.setEnabled(true);
                locationInput.setText(folder);
                DownloadManager.getInstance().getDatabase().addRecentFolder(folder);
            }
            return true;
        };
        activeDialog = dialog;
        if (!showDialog) {
            return;
        }
        dialog.show();
        if (!info.isStrict() && !DownloadUtils.isNullOrEmpty(info.getUrl())) {
            SocialMediaSite site = DownloadUtils.getSiteType(info.getUrl());
            if (site == SocialMediaSite.MEGA_FOLDER || site == SocialMediaSite.MEGA_FILE) {
                new MegaLinksDialog(info.getUrl(), cbProxy.isChecked(), this).load(this);
            } else if (site == SocialMediaSite.REDDIT || site == SocialMediaSite.PINTEREST
                    || site == SocialMediaSite.GOOGLE_APP_IMAGE || site == SocialMediaSite.TIKTOK) {
                new FetchMediaTask(this, site, info, httpCallRef, info.getUrl(), connectRef, refererInput, connectListener,
                        executor, dialog, cbProxy).execute();
            } else {
                clickListener.onClick(dialog, DialogAction.POSITIVE);
            }
        }
    }

    @Override
    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    /** A folder picked in FolderPicker goes to the dialog that asked for it. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = activityResultListener;
        if (listener == null || !listener.onResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A link picked in a media or multi-post dialog opens the add-download dialog for it. */
    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> threadInfos, String fileName, boolean allowChangeName) {
        startDownload(info, threadInfos, new AtomicBoolean(false), false, fileName, true, new AtomicBoolean(false), allowChangeName);
    }

    /** Downloads added from a multi-post dialog end this screen's work. */
    @Override
    public void onFinish(boolean success) {
        if (success) {
            finish();
        }
    }

    /** A cancelled link dialog leaves an open add-download dialog in place; with none, the screen closes. */
    @Override
    public void onCancel() {
        if (activeDialog == null || !activeDialog.isShowing()) {
            finish();
        }
    }

    /** Closing the link dialog also closes the screen, as the connect callback does. */
    @Override
    public void onDismiss() {
        finish();
    }
}
