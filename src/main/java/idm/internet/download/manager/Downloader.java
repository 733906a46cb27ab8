package idm.internet.download.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.FileNameView;
import app.download.DownloadCallback;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import idm.internet.download.manager.adm.lite.R;

/**
 * The add-download screen: opened with a link (VIEW data, shared text, the service's data=url, or
 * the clipboard from the tiles), it shows the add-download dialog with the link, name and folder,
 * and stores and starts the download.
 */
public class Downloader extends MyAppCompatActivity implements DownloadCallback {

    /** Set once the user picked a folder of their own instead of the default one. */
    private final AtomicBoolean defaultPathFlag = new AtomicBoolean(false);
    /** Set once the user changed the folder field. */
    private final AtomicBoolean changedFlag = new AtomicBoolean(false);
    private volatile boolean pending;
    private MaterialDialog activeDialog;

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
        setViewVisibility(contentView, !torrent && info != null && threadInfo != null && info.isResumable() ? View.VISIBLE : View.GONE);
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
        DownloadInfo info = new DownloadInfo().generateKey();
        if (!DownloadUtils.isNullOrEmpty(link)) {
            info.setUrl(link);
            info.setFileName(DownloadUtils.getFileName(link));
        }
        info.setFolder(DownloadUtils.getDir());
        info.setSecureUri(intent != null && intent.getBooleanExtra("secure_uri", false));
        startDownload(info, null, new AtomicBoolean(false), false, info.getFileName(), true, new AtomicBoolean(false), true);
    }

    /**
     * Shows the add-download dialog for a download: its link, file name and folder, the parts and
     * speed bars. Start stores the download and hands it to the service, add only stores it;
     * cancel closes the screen.
     */
    public void startDownload(DownloadInfo info, List<ThreadInfo> threadInfos, AtomicBoolean cancelled, boolean silent,
                              String fileName, boolean showDialog, AtomicBoolean finished, boolean allowChangeName) {
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
            } catch (Throwable ignore) {
            }
        }
        View view = getLayoutInflater().inflate(R.layout.new_download, null);
        linkInput = (MaterialEditText) view.findViewById(R.id.link);
        locationInput = (MaterialEditText) view.findViewById(R.id.location);
        fileNameView = (FileNameView) view.findViewById(R.id.file_name_layout);
        statusView = (TextView) view.findViewById(R.id.download_location);
        SeekBar threadsBar = (SeekBar) view.findViewById(R.id.sliderThreadNum);
        SeekBar speedBar = (SeekBar) view.findViewById(R.id.sliderSpeed);
        SeekBar uploadBar = (SeekBar) view.findViewById(R.id.sliderUpSpeed);
        threadsBar.setOnSeekBarChangeListener(new PartsSeekListener(this, (TextView) view.findViewById(R.id.threadText)));
        speedBar.setOnSeekBarChangeListener(new DownloadLimitSeekListener(this, (TextView) view.findViewById(R.id.speedText)));
        uploadBar.setOnSeekBarChangeListener(new UploadLimitSeekListener(this, (TextView) view.findViewById(R.id.upSpeedText)));

        if (info.getUrl() != null) {
            linkInput.setText(info.getUrl());
        }
        if (fileName != null) {
            fileNameView.setFileName(fileName);
        }
        fileNameView.setEnabled(allowChangeName);
        locationInput.setText(info.getFolder());
        locationInput.addTextChangedListener(new UrlTextWatcher2(this, statusView, locationInput, info));
        updateViews(this, view.findViewById(R.id.threadLL), view.findViewById(R.id.upLimitLL), info,
                threadInfos != null && threadInfos.size() > 0 ? threadInfos.get(0) : null);

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_new_download)
                .customView(view, true)
                .autoDismiss(false)
                .positiveText(R.string.start)
                .negativeText(R.string.add)
                .neutralText(R.string.action_cancel)
                .onPositive((d, which) -> new AddTask(info, threadInfos, d, true).execute())
                .onNegative((d, which) -> new AddTask(info, threadInfos, d, false).execute())
                .onNeutral((d, which) -> {
                    d.dismiss();
                    finish();
                })
                .cancelListener(d -> finish())
                .build();
        activeDialog = dialog;
        if (showDialog) {
            dialog.show();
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

    /**
     * Stores the download under the link, name (the link's file name when empty) and folder, and
     * starts it in the service when asked to. Both add-download dialogs (this screen's and the
     * list's) run it off the main thread.
     */
    public static DownloadInfo addDownload(Context context, DownloadInfo info, List<ThreadInfo> threadInfos, boolean start,
                                           String link, String name, String folder) throws Exception {
        if (DownloadUtils.isNullOrEmpty(link)) {
            throw new Exception(context.getString(R.string.err_no_download_link));
        }
        if (DownloadUtils.isNullOrEmpty(folder)) {
            throw new Exception(context.getString(R.string.err_no_download_location));
        }
        info.setUrl(link);
        info.setFileName(DownloadUtils.isNullOrEmpty(name) ? DownloadUtils.getFileName(link) : name);
        info.setFolder(folder);
        if (!DownloadManager.getInstance().getStore().addDownload(info, threadInfos, false)) {
            throw new Exception(context.getString(R.string.some_error_occurred));
        }
        if (start) {
            DownloadService.start(context.getApplicationContext(), info, false);
        }
        return info;
    }

    /**
     * Stores the download with the dialog's link, name and folder, and starts it in the service
     * when asked to.
     */
    public class AddTask extends LoadingTask<DownloadInfo> {

        public final DownloadInfo info;
        public final List<ThreadInfo> threadInfos;
        public final MaterialDialog dialog;
        public final boolean start;
        public String link;
        public String name;
        public String folder;

        public AddTask(DownloadInfo info, List<ThreadInfo> threadInfos, MaterialDialog dialog, boolean start) {
            super(Downloader.this);
            this.info = info;
            this.threadInfos = threadInfos;
            this.dialog = dialog;
            this.start = start;
            this.link = DownloadUtils.getText(linkInput);
            this.name = fileNameView.getFileNameWithExtension();
            this.folder = DownloadUtils.getText(locationInput);
        }

        @Override
        public DownloadInfo doInBackground() throws Throwable {
            return addDownload(Downloader.this, info, threadInfos, start, link, name, folder);
        }

        @Override
        public void onSuccess2(DownloadInfo result) throws Exception {
            try {
                dialog.dismiss();
            } catch (Throwable ignore) {
            }
            finish();
        }
    }
}
