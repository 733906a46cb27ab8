package idm.internet.download.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.otto.Subscribe;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import acr.browser.lightning.activity.BrowserLauncherInternal;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.dialog.DataUsageDialog;
import acr.browser.lightning.utils.AppCloseEvent;
import acr.browser.lightning.utils.RecreateDownloadListEvent;
import acr.browser.lightning.view.FileNameView;
import app.RefreshTimer;
import app.download.AppUtils;
import app.download.BackgroundTask;
import app.download.DownloadCallback;
import app.download.DownloadInfoComparator;
import app.download.DownloadManager;
import app.download.DownloadSpinnerListener;
import app.download.DownloadUtils;
import app.download.ItemPopupMenu;
import app.download.LoadingTask;
import app.download.MainActivityMembersInjector;
import app.download.RemoteDownloadService;
import app.download.SocialMediaSite;
import app.download.StorageFile;
import app.download.TimePickerDialog;
import carbon.widget.CheckBox;
import carbon.widget.RadioButton;
import idm.internet.download.manager.adm.lite.R;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * The launcher screen: the list of stored downloads with their live state, size and progress, its
 * own add-download dialog, the edit dialog of a saved download, and the way to the app's other
 * screens. Rows follow the service's broadcasts, and each refresh takes a running download's state
 * from the bound DownloadService.
 */
public class MainActivity extends MyAppCompatActivity implements DownloadCallback {

    /**
     * All actions below are registered together in onCreate; on API 33 and up the receiver isn't
     * exported, so only this app's broadcasts reach it.
     */
    public static final String ACTION_DOWNLOAD_BROAD_CAST = "idm.internet.download.manager.adm.lite:action_download_broad_cast";
    public static final String ACTION_DOWNLOAD_BROAD_CAST_MULTI = "idm.internet.download.manager.adm.lite:action_download_broad_cast_multi";
    public static final String ACTION_DOWNLOAD_FINISHED = "idm.internet.download.manager.adm.lite:action_download_finished";
    public static final String ACTION_DOWNLOAD_FINISHED_MINIMAL = "idm.internet.download.manager.adm.lite:action_download_finished_minimal";
    public static final String ACTION_DOWNLOAD_STATE = "idm.internet.download.manager.adm.lite:action_download_state_broad_cast";
    public static final String ACTION_DOWNLOAD_STATE_MINIMAL = "idm.internet.download.manager.adm.lite:action_download_state_broad_cast_minimal";
    public static final String ACTION_DOWNLOAD_ROW_INSERTED = "idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED";
    public static final String ACTION_SERVICE_STOPPED = "idm.internet.download.manager.adm.lite:action_service_stopped";

    public HistoryDatabase historyDatabase;

    /**
     * Cleared each time an add dialog is built and when the spinner sets a type folder;
     * LocationTextWatcher sets it on a user edit.
     */
    private final AtomicBoolean urlEdited = new AtomicBoolean(false);
    private final AtomicInteger updateAttempts = new AtomicInteger(0);
    /**
     * volatile, so a file set on one thread is seen by a read on another.
     */
    private volatile StorageFile downloadFile;
    /**
     * startDownload sets this to each new dialog; reopenDialog opens a dialog again only once it
     * is set back to null.
     */
    private MaterialDialog pendingDialog;
    public DownloadMenu downloadMenu;
    /**
     * Guards onDestroy, so the receiver is unregistered at most once.
     */
    private boolean receiverRegistered;
    /** The home tabs saved in the settings (AppUtils.getDownloadTabs); the picked one filters the list. */
    public com.google.android.material.tabs.TabLayout tabLayout;
    /**
     * Written on the UI thread by the tab listener and read by RefreshTask on its worker thread,
     * hence volatile.
     */
    public volatile app.download.DownloadTab currentTab;

    /** The running service, bound without starting it; null while it doesn't run. */
    public volatile RemoteDownloadService remoteService;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = RemoteDownloadService.Stub.asInterface(service);
            // Rows shown before the bind hold only stored values; this refresh swaps in the
            // service's live copies.
            new RefreshTask(false).execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no service, refreshRunning does nothing and RefreshTask shows the stored
            // downloads only.
            remoteService = null;
        }
    };

    /** While the screen is resumed, the running downloads' rows take the service's progress each second. */
    public final RefreshTimer refreshTimer = new RefreshTimer(this::refreshRunning, 1000, 1000);

    public void refreshRunning() {
        // Read once into a local, so a disconnect between the null check and the call can't leave
        // the call on null.
        RemoteDownloadService service = remoteService;
        if (service == null || downloadMenu == null) {
            return;
        }
        // The service is asked on the calling thread; only the row updates are posted to the UI
        // thread. Any failure skips this tick, and the next tick tries again.
        try {
            List<DownloadInfo> running = service.getActiveDownloads();
            runOnUiThread(() -> {
                for (DownloadInfo info : running) {
                    downloadMenu.updateItem(info);
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /** The flag the add-download dialog's fields set once the user chose a folder of their own. */
    public static AtomicBoolean getUrlEditedFlag(MainActivity activity) {
        return activity.urlEdited;
    }

    public static void updateThreadViews(MainActivity activity, View leftRow, View rightRow, DownloadInfo info, ThreadInfo threadInfo) {
        activity.updateThreadView(leftRow, rightRow, info, threadInfo);
    }

    /**
     * The parts row (left) is shown for a link that takes ranges (a plain link has no part yet), the
     * upload row (right) for a torrent; a link not yet connected shows neither.
     */
    public void updateThreadView(View leftRow, View rightRow, DownloadInfo info, ThreadInfo threadInfo) {
        // A null info counts as no torrent, so both rows end up hidden.
        boolean torrent = info != null && info.isTorrentInfo();
        if (leftRow != null) {
            // Shown only for a non-null, non-torrent download that is resumable.
            leftRow.setVisibility(!torrent && info != null && info.isResumable() ? View.VISIBLE : View.GONE);
        }
        if (rightRow != null) {
            rightRow.setVisibility(torrent ? View.VISIBLE : View.GONE);
        }
    }

    public StorageFile getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(StorageFile downloadFile) {
        this.downloadFile = downloadFile;
    }

    public AtomicInteger getUpdateAttempts() {
        return updateAttempts;
    }

    /** The update download goes on while this screen lives. */
    public boolean isUpdateEnabled() {
        return !isActivityDestroyed() && !isFinishing();
    }

    public void setPendingDialog(MaterialDialog dialog) {
        this.pendingDialog = dialog;
    }

    /** Opens this screen's add-download dialog again, when no dialog is pending. */
    public void reopenDialog() {
        // Any non-null pending dialog blocks a reopen, and so does a destroyed screen.
        if (pendingDialog != null || isActivityDestroyed()) {
            return;
        }
        showNewDownloadDialog();
    }

    /**
     * The download-location spinner: the chosen type is kept as the spinner's tag and the type's
     * folder under the chosen base folder goes to the location field.
     */
    public void onDownloadSpinnerItemClick(Integer[] types, MaterialBetterSpinner spinner, StringBuilder firstBuilder,
                                           StringBuilder secondBuilder, DownloadInfo info, MaterialEditText editText,
                                           AdapterView adapterView, View view, int position, long id) {
        // A true result means the spinner just filled in its own folder, which replaces any folder
        // the user typed, so the flag goes back to false.
        if (DownloadUtils.selectFolderType(getApplicationContext(), types, spinner, firstBuilder, info, editText, position)) {
            urlEdited.set(false);
        }
    }

    // ---------------------------------------------------------------- the list's add-download dialog

    public MaterialDialog addDialog;
    /** The add dialog's location field, which a folder picked in FolderPicker goes to. */
    private MaterialEditText folderInput;
    public DownloadButtonListener downloadButton;
    public DownloadDialogClickListener addButton;

    /** A new download with an empty link, in the download folder of the settings. */
    public void showNewDownloadDialog() {
        DownloadInfo info = new DownloadInfo().generateKey();
        info.setFolder(DownloadUtils.getDir());
        // Not silent, not a start, shown and with an editable name; the cancel flag is a fresh
        // false one, so the dialog is always built.
        startDownload(info, null, new AtomicBoolean(false), false, null, null, true, true, true);
    }

    /**
     * Shows this screen's add-download dialog for a download: Connect (then Start) goes through
     * DownloadButtonListener, Add through DownloadDialogClickListener; the fields are watched by
     * the dialog's own listeners. A download given with a link that isn't resolved yet is checked
     * at once. A silent call runs the button without showing the dialog (start: Start, else Add);
     * a cancelled flow shows nothing, and a null url keeps the download's own link.
     */
    public void startDownload(final DownloadInfo info, List<ThreadInfo> threadInfos, AtomicBoolean cancelled, boolean silent,
                              String url, String fileName, boolean start, boolean showDialog, boolean allowChangeName) {
        // Checked first, so a cancelled flow changes neither the info nor the open dialog.
        if (cancelled != null && cancelled.get()) {
            return;
        }
        if (url != null) {
            // A url given replaces the download's link before any field is filled from it.
            info.setUrl(url);
        }
        // Only one add dialog at a time: the previous one is dismissed, which runs its dismiss
        // listener. A failure while dismissing is ignored so the new dialog is still built.
        if (addDialog != null) {
            try {
                addDialog.dismiss();
            } catch (Throwable ignore) {
            }
        }
        // An empty or null folder falls back to the download folder of the settings.
        if (DownloadUtils.isNullOrEmpty(info.getFolder())) {
            info.setFolder(DownloadUtils.getDir());
        }
        // The dialog's listeners get their own list; a null list becomes an empty one.
        final List<ThreadInfo> threads = threadInfos != null ? new ArrayList<>(threadInfos) : new ArrayList<>();
        View view = getLayoutInflater().inflate(R.layout.download_dialog, null);
        final MaterialEditText linkInput = (MaterialEditText) view.findViewById(R.id.link);
        final MaterialEditText nameInput = (MaterialEditText) view.findViewById(R.id.name);
        final MaterialEditText locationInput = (MaterialEditText) view.findViewById(R.id.location);
        final FileNameView fileNameView = (FileNameView) view.findViewById(R.id.file_name_layout);
        final TextView statusView = (TextView) view.findViewById(R.id.status);
        final TextView linkLabel = (TextView) view.findViewById(R.id.label);
        final TextView resumeView = (TextView) view.findViewById(R.id.linkText);
        final TextView sizeView = (TextView) view.findViewById(R.id.size);
        final TextView saveAsLabel = (TextView) view.findViewById(R.id.save_as_label);
        final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.progressWheel);
        final MaterialBetterSpinner spinner = (MaterialBetterSpinner) view.findViewById(R.id.category);
        final LinearLayout keyRow = (LinearLayout) view.findViewById(R.id.content);
        final MaterialEditText keyInput = (MaterialEditText) view.findViewById(R.id.decryption_key);
        final MaterialEditText ivInput = (MaterialEditText) view.findViewById(R.id.decryption_iv);
        final AppCompatButton filesButton = (AppCompatButton) view.findViewById(R.id.select_torrent_files);
        final AppCompatButton trackersButton = (AppCompatButton) view.findViewById(R.id.edit_trackers);
        final LinearLayout threadRow = (LinearLayout) view.findViewById(R.id.threadLL);
        final LinearLayout uploadRow = (LinearLayout) view.findViewById(R.id.upLimitLL);
        final SeekBar threadsBar = (SeekBar) view.findViewById(R.id.sliderThreadNum);
        final SeekBar speedBar = (SeekBar) view.findViewById(R.id.sliderSpeed);
        final SeekBar uploadBar = (SeekBar) view.findViewById(R.id.sliderUpSpeed);
        final CheckBox sequentialBox = (CheckBox) view.findViewById(R.id.cbSequential);
        final CheckBox wifiBox = (CheckBox) view.findViewById(R.id.cbWifi);
        final CheckBox retryBox = (CheckBox) view.findViewById(R.id.cbRetry);
        final CheckBox advanceBox = (CheckBox) view.findViewById(R.id.cbAdvanceDownload);
        final CheckBox moveBox = (CheckBox) view.findViewById(R.id.cbDisableFileMove);
        final CheckBox proxyBox = (CheckBox) view.findViewById(R.id.cbProxy);
        final CheckBox hiddenBox = (CheckBox) view.findViewById(R.id.cbHidden);
        final CheckBox defaultPathBox = (CheckBox) view.findViewById(R.id.cbSdcard);
        final MaterialEditText userInput = (MaterialEditText) view.findViewById(R.id.username);
        final MaterialEditText passInput = (MaterialEditText) view.findViewById(R.id.password);
        final CheckBox savePasswordBox = (CheckBox) view.findViewById(R.id.savepassword);
        final CheckBox subdomainBox = (CheckBox) view.findViewById(R.id.use4Subdomain);
        final ImageView browseIcon = (ImageView) view.findViewById(R.id.fmDestBrowse);
        final ImageView recentIcon = (ImageView) view.findViewById(R.id.fmDestRecent);
        view.findViewById(R.id.number_of_parts).setVisibility(View.GONE);

        // Each dialog has its own pool; the buttons, connect listener and dismiss listener all
        // receive this same executor.
        final ExecutorService executor = Executors.newCachedThreadPool();
        // These holders are shared by the buttons, the connect listener and the dismiss listener,
        // so what one stores another can reach.
        final AtomicReference httpCallRef = new AtomicReference();
        final AtomicReference loaderRef = new AtomicReference();
        final AtomicReference connectRef = new AtomicReference();
        final AtomicBoolean isMagnet = new AtomicBoolean(false);
        final AtomicBoolean connecting = new AtomicBoolean(false);
        final AtomicBoolean credentialsEdited = new AtomicBoolean(false);
        final AtomicBoolean advancedOpened = new AtomicBoolean(false);
        // The base folder from the settings; folderBuilder starts as a copy with the same text,
        // and the listeners can change the two apart.
        final StringBuilder pathBuilder = new StringBuilder(DownloadUtils.getSettings(getApplicationContext()).getDefaultPath(true));
        final StringBuilder folderBuilder = new StringBuilder(pathBuilder);
        // The watchers are attached only after the fields are filled below, so filling them
        // doesn't set the flag again.
        urlEdited.set(false);

        if (info.getUrl() != null) {
            linkInput.setTextProgrammatically(info.getUrl());
        }
        // A file name passed in wins over the one stored in the info.
        if (fileName != null) {
            fileNameView.setFileName(fileName);
        } else if (!DownloadUtils.isNullOrEmpty(info.getFileName())) {
            fileNameView.setFileName(info.getFileName());
        }
        fileNameView.setEnabled(allowChangeName);
        locationInput.setTextProgrammatically(info.getFolder());
        // Checked before its listener is attached, so the initial state doesn't run
        // DefaultPathCheckListener.
        defaultPathBox.setChecked(true);
        // The Wi-Fi box takes its default from the settings, the retry box from the download.
        wifiBox.setChecked(DownloadUtils.getSettings(getApplicationContext()).isWifiOnly());
        retryBox.setChecked(info.isAutoRetry());
        Integer[] types = DownloadUtils.setFolderTypes(this, spinner, info);
        spinner.setOnItemClickListener(new DownloadSpinnerListener(this, types, spinner, pathBuilder, folderBuilder, info, locationInput));
        // The bar holds the part count minus one: a setting of 8 gives progress 7, and a setting
        // of 0 or less gives 0.
        threadsBar.setMax(31);
        // The listener is attached before setProgress, so a value that changes the progress also
        // updates the label.
        threadsBar.setOnSeekBarChangeListener(new PartsSeekBarListener(this, (TextView) view.findViewById(R.id.threadText)));
        threadsBar.setProgress(Math.max(0, DownloadUtils.getSettings(getApplicationContext()).getDefaultThreads() - 1));
        speedBar.setOnSeekBarChangeListener(new SpeedLimitSeekBarListener(this, (TextView) view.findViewById(R.id.speedText)));
        speedBar.setProgress(speedBar.getMax());
        uploadBar.setOnSeekBarChangeListener(new UploadSpeedSeekListener(this, (TextView) view.findViewById(R.id.upSpeedText)));
        uploadBar.setProgress(uploadBar.getMax());
        nameInput.addTextChangedListener(new DownloadNameWatcher(this, nameInput, info));
        locationInput.addTextChangedListener(new LocationTextWatcher(this, (TextView) view.findViewById(R.id.download_location), locationInput, info));
        userInput.addTextChangedListener(new AutoCheckWatcherOne(this, userInput, savePasswordBox));
        passInput.addTextChangedListener(new AutoCheckWatcherTwo(this, passInput, savePasswordBox));
        // The flag follows the box as it is ticked or unticked.
        savePasswordBox.setOnCheckedChangeListener((box, checked) -> credentialsEdited.set(checked));
        hiddenBox.setOnCheckedChangeListener(new ToggleCheckListener(this, info, pathBuilder, folderBuilder, spinner, locationInput, browseIcon, recentIcon));
        defaultPathBox.setOnCheckedChangeListener(new DefaultPathCheckListener(this, spinner, info, pathBuilder, folderBuilder, locationInput));
        // The picker opens at the typed folder when it exists, else at the download folder.
        browseIcon.setOnClickListener(v -> startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 140)
                .putExtra("path", new StorageFile(DownloadUtils.getText(locationInput)).exists()
                        ? DownloadUtils.getText(locationInput) : folderBuilder.toString()), 123));
        // The recent folders' popup puts the picked folder in the field (ItemPickListener).
        recentIcon.setOnClickListener(v -> DownloadUtils.showRecentFolders(this, v, new ItemPickListener(null, locationInput)));
        // The folder the browse icon's picker returns (request 123) goes to this field in
        // onActivityResult; a newer add dialog moves it to its own field.
        folderInput = locationInput;
        ((CheckBox) view.findViewById(R.id.cbAdvanceOption)).setOnCheckedChangeListener(new FlagVisibilityToggleListener(this, (LinearLayout) view.findViewById(R.id.advanceSection), advancedOpened));
        // The proxy is a feature of the paid version: the box stays off and asks for the upgrade.
        proxyBox.setChecked(false);
        proxyBox.setOnClickListener(new UpgradeRequiredListener(this, proxyBox));
        view.findViewById(R.id.edit_link).setOnClickListener(new UrlHistoryHandler(linkInput, true));
        // With no parts, updateThreadView gets null for the part.
        updateThreadView(threadRow, uploadRow, info, threads.size() > 0 ? threads.get(0) : null);

        // autoDismiss is off, so Connect, Start and Add close the dialog themselves. The lambdas
        // read downloadButton and addButton at click time, so they reach the listeners assigned
        // after the dialog is built.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_new_download)
                .customView(view, false)
                .autoDismiss(false)
                .positiveText(info.isStrict() ? R.string.start : R.string.connect)
                .negativeText(R.string.add)
                .neutralText(R.string.action_cancel)
                .onPositive((d, which) -> downloadButton.onClick(d, which))
                .onNegative((d, which) -> addButton.onClick(d, which))
                .onNeutral((d, which) -> d.dismiss())
                .dismissListener(new TaskCleanupDismissListener(this, httpCallRef, loaderRef, connectRef, executor, new AtomicBoolean(false)))
                .build();
        // The callback and listeners are made after the dialog because they each take it.
        TorrentMetadataCallback fetchCallback = new TorrentMetadataCallback(this, info, dialog, false, nameInput, linkInput, threads,
                filesButton, trackersButton, sizeView, progressBar, statusView, fileNameView, threadRow, uploadRow);
        DownloadConnectListener connectListener = new DownloadConnectListener(this, info, dialog, connecting, info.getUrl(),
                wifiBox, retryBox, advanceBox, moveBox, proxyBox, threadsBar, nameInput, linkInput, keyRow, filesButton, trackersButton,
                pathBuilder, locationInput, uploadBar, uploadRow, sequentialBox, fileNameView, saveAsLabel, spinner,
                (LinearLayout) view.findViewById(R.id.size_layout), (LinearLayout) view.findViewById(R.id.location_layout),
                loaderRef, fetchCallback, executor, true, resumeView, progressBar, statusView, threads, sizeView, threadRow, uploadRow);
        downloadButton = new DownloadButtonListener(this, info, nameInput, proxyBox, executor, connectListener, connectRef, httpCallRef,
                loaderRef, fetchCallback, isMagnet, linkInput, locationInput, statusView, progressBar, spinner, fileNameView, wifiBox,
                retryBox, advanceBox, moveBox, threadsBar, speedBar, uploadBar, sequentialBox, userInput, passInput, keyInput, ivInput,
                threads, savePasswordBox, subdomainBox, credentialsEdited, silent);
        addButton = new DownloadDialogClickListener(this, linkInput, locationInput, info, fileNameView,
                statusView, spinner, wifiBox, retryBox, advanceBox, moveBox, proxyBox, threadsBar, speedBar, userInput, passInput, uploadBar,
                sequentialBox, keyInput, ivInput, false, threads, dialog, savePasswordBox, credentialsEdited, subdomainBox, savePasswordBox,
                false, pathBuilder);
        // Attached after the link field was filled, so the initial link doesn't fire this watcher.
        linkInput.addTextChangedListener(new MagnetInputWatcher(this, linkInput, info, isMagnet, true, threads, keyRow, linkLabel,
                filesButton, trackersButton, dialog, sizeView, fileNameView, userInput, passInput, savePasswordBox));
        // Kept so the next startDownload can dismiss it, and so reopenDialog sees a dialog as
        // pending.
        addDialog = dialog;
        setPendingDialog(dialog);
        // A silent call never shows the dialog, even with showDialog set.
        if (showDialog && !silent) {
            dialog.show();
        }
        // Without showing anything, start runs Start and otherwise Add, on the dialog that was
        // just built.
        if (silent) {
            if (start) {
                downloadButton.onClick(dialog, DialogAction.POSITIVE);
            } else {
                addButton.onClick(dialog, DialogAction.NEGATIVE);
            }
        } else if (!info.isStrict() && !DownloadUtils.isNullOrEmpty(info.getUrl())) {
            // A link handed in is checked at once; a social media page is resolved first.
            SocialMediaSite site = ClickListener.getSite(info.getUrl());
            if (site == SocialMediaSite.NONE) {
                downloadButton.onClick(dialog, DialogAction.POSITIVE);
            } else {
                new MediaResolveTask(this, site, info, httpCallRef, connectRef, nameInput, connectListener, executor, dialog, proxyBox).execute();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 123 with RESULT_OK and data gives a folder; anything else leaves the field
        // as it is.
        String folder = requestCode == 123 && resultCode == RESULT_OK && data != null ? data.getStringExtra("result") : null;
        if (folderInput != null && !DownloadUtils.isNullOrEmpty(folder)) {
            folderInput.setEnabled(true);
            folderInput.setText(folder);
            // The picked folder is kept as a recent folder, which the recent icon's popup offers
            // later.
            DownloadManager.getInstance().getDatabase().addRecentFolder(folder);
        }
    }

    /** A link picked in a media or multi-post dialog opens this screen's add-download dialog. */
    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> threadInfos, String fileName, boolean allowChangeName) {
        // Shown, not silent, not a start; the url stays the info's own.
        startDownload(info, threadInfos, new AtomicBoolean(false), false, null, fileName, false, true, allowChangeName);
    }

    /** Downloads added from a multi-post dialog show up in the list at once. */
    @Override
    public void onFinish(boolean success) {
        if (success) {
            // No progress bar and no scroll: the list just takes in the added rows.
            new RefreshTask(false, false).execute();
        }
    }

    /** The list stays as it is when a link dialog is cancelled or closed. */
    @Override
    public void onCancel() {
        if (downloadMenu != null) {
            downloadMenu.setLoading(false);
        }
    }

    @Override
    public void onDismiss() {
        if (downloadMenu != null) {
            downloadMenu.setLoading(false);
        }
    }

    // ---------------------------------------------------------------- the edit dialog of a saved download

    /**
     * Edits a saved download's link, file name, folder and options: Save stores it
     * (EditDownloadClickListener), Start stores and starts it (StartDownloadClickListener). The
     * link field's history icon offers the links used before.
     */
    public void showEditDialog(DownloadInfo source) {
        // The dialog edits a copy, so Cancel leaves the list's download as it was.
        final DownloadInfo info = source.copy(true);
        View view = getLayoutInflater().inflate(R.layout.download_dialog, null);
        final MaterialEditText linkInput = (MaterialEditText) view.findViewById(R.id.link);
        final MaterialEditText nameInput = (MaterialEditText) view.findViewById(R.id.name);
        final MaterialEditText locationInput = (MaterialEditText) view.findViewById(R.id.location);
        // The edit dialog shares the add dialog's layout; the parts it doesn't use are hidden.
        for (int id : new int[]{R.id.file_name_layout, R.id.save_as_label, R.id.size, R.id.size_layout, R.id.cbSdcard, R.id.cbHidden,
                R.id.fmDestBrowse, R.id.fmDestRecent, R.id.threadLL, R.id.sliderSpeed, R.id.speedText, R.id.username,
                R.id.password, R.id.savepassword, R.id.use4Subdomain, R.id.cbDisableFileMove, R.id.number_of_parts}) {
            view.findViewById(id).setVisibility(View.GONE);
        }
        // The advanced section is always open here, and the box that toggles it is hidden.
        view.findViewById(R.id.advanceSection).setVisibility(View.VISIBLE);
        view.findViewById(R.id.cbAdvanceOption).setVisibility(View.GONE);
        nameInput.setHint(R.string.file_name);
        linkInput.setText(info.getUrl());
        nameInput.setText(info.getFileName());
        locationInput.setText(info.getFolder());
        view.findViewById(R.id.edit_link).setOnClickListener(new UrlHistoryHandler(linkInput, false));
        CheckBox wifiBox = (CheckBox) view.findViewById(R.id.cbWifi);
        CheckBox retryBox = (CheckBox) view.findViewById(R.id.cbRetry);
        CheckBox advanceBox = (CheckBox) view.findViewById(R.id.cbAdvanceDownload);
        CheckBox proxyBox = (CheckBox) view.findViewById(R.id.cbProxy);
        CheckBox partsBox = (CheckBox) view.findViewById(R.id.number_of_parts);
        wifiBox.setChecked(info.isWifiOnly());
        retryBox.setChecked(info.isAutoRetry());
        advanceBox.setChecked(info.isIgnoreSizeFlag());
        proxyBox.setChecked(false);
        proxyBox.setOnClickListener(new UpgradeRequiredListener(this, proxyBox));
        partsBox.setValue(info.getDisplayTotal());
        // The stored parts are read here and handed to both listeners.
        List<ThreadInfo> parts = DownloadManager.getInstance().getStore().getThreadInfos(info.getKey());
        final EditDownloadClickListener saveListener = new EditDownloadClickListener(this, nameInput, locationInput, info,
                wifiBox, retryBox, advanceBox, proxyBox, partsBox, parts);
        final StartDownloadClickListener startListener = new StartDownloadClickListener(this, nameInput, locationInput, info,
                wifiBox, retryBox, advanceBox, proxyBox, partsBox, parts);
        new MaterialDialog.Builder(this)
                .title(R.string.action_edit)
                .customView(view, false)
                .autoDismiss(false)
                .positiveText(R.string.start)
                .negativeText(R.string.action_save)
                .neutralText(R.string.action_cancel)
                .onPositive((d, which) -> {
                    // The link is read only when a button is pressed, so both paths store what is
                    // in the field then.
                    info.setUrl(DownloadUtils.getText(linkInput));
                    startListener.onClick(d, which);
                })
                .onNegative((d, which) -> {
                    info.setUrl(DownloadUtils.getText(linkInput));
                    saveListener.onClick(d, which);
                })
                .onNeutral((d, which) -> d.dismiss())
                .dismissListener(d -> new RefreshTask(false).execute())
                .show();
    }

    // ---------------------------------------------------------------- scheduler, SD card, logs, app data

    /**
     * The scheduler: on or off, and the start and stop time of the window in which the downloads
     * marked as scheduled run. Saved as idm_pref_scheduler; the service then sets its next run.
     */
    public void showSchedulerDialog() {
        final Scheduler current = DownloadUtils.getSettings(getApplicationContext()).getScheduler();
        final CheckBox enabledBox = new CheckBox(this);
        enabledBox.setText(R.string.scheduler);
        enabledBox.setChecked(current.isEnabled());
        final TextView startView = new TextView(this);
        final TextView stopView = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(enabledBox);
        layout.addView(startView);
        layout.addView(stopView);
        // The tags hold the start and stop time in minutes; a negative value means unset, and the
        // text is then left empty.
        startView.setTag(current.getStart());
        stopView.setTag(current.getStop());
        startView.setHint(R.string.start);
        stopView.setHint(R.string.stop);
        if (current.getStart() >= 0) {
            startView.setText(DownloadUtils.formatTime(current.getStart()));
        }
        if (current.getStop() >= 0) {
            stopView.setText(DownloadUtils.formatTime(current.getStop()));
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.scheduler)
                .customView(layout, false)
                .positiveText(R.string.action_save)
                .negativeText(R.string.action_cancel)
                .onPositive((d, which) -> {
                    // Only the enabled box and the two times come from the dialog; every other
                    // setting is carried over from the saved scheduler.
                    Scheduler scheduler = new Scheduler(enabledBox.isChecked(), (Integer) startView.getTag(), (Integer) stopView.getTag(),
                            current.isAlarmClock(), current.isWifi(), current.isWifiOn(), current.isWifiOff(), current.isNotificationDisabled(),
                            current.isVibration(), current.isSound(), current.getRingtone(), current.getRetryCount());
                    DownloadUtils.prefs(getApplicationContext()).putString("idm_pref_scheduler", DownloadUtils.getGson().toJson(scheduler));
                    // The service is told to run the scheduler, so the new window takes effect.
                    AppUtils.startServiceCompat(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("run_scheduler"));
                })
                .build();
        // Each field has its own listener class, one for start and one for stop.
        startView.setOnClickListener(v -> pickTime(dialog, startView, new TimeSelectionListener(downloadMenu, startView)));
        stopView.setOnClickListener(v -> pickTime(dialog, stopView, new AltTimeSelectionListener(downloadMenu, stopView)));
        dialog.show();
    }

    /** A time picker for the target; closing the scheduler closes it too. */
    private void pickTime(MaterialDialog owner, TextView target, TimePickerDialog.Listener listener) {
        // Unset or non-integer tags start the picker at 0:00; 570 minutes opens it at 9:30.
        int minutes = target.getTag() instanceof Integer && (Integer) target.getTag() >= 0 ? (Integer) target.getTag() : 0;
        TimePickerDialog picker = new TimePickerDialog(this, minutes / 60, minutes % 60, listener);
        // This replaces the scheduler's dismiss listener, so only the latest picker is tied to it.
        owner.setOnDismissListener(new PromptDismissListener(this, picker.dialog));
        picker.show();
    }

    /**
     * The SD card's path: the card shows as a storage choice once a path was set; Set asks for the
     * path and checks it (SdCardPathDialogListener).
     */
    public void showSdCardDialog() {
        final RadioButton cardButton = new RadioButton(this);
        String path = DownloadUtils.prefs(getApplicationContext()).getString("external_card_path");
        cardButton.setText(path);
        // With no path saved, the card's button is hidden and only Set is offered.
        cardButton.setVisibility(DownloadUtils.isNullOrEmpty(path) ? View.GONE : View.VISIBLE);
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.set_sdcard_path)
                .customView(cardButton, false)
                .autoDismiss(false)
                .positiveText(R.string.set_sdcard_path)
                .negativeText(R.string.close)
                .onPositive(new SdCardPathDialogListener(this, cardButton))
                .onNegative((d, which) -> d.dismiss())
                .build();
        dialog.show();
    }

    // ---------------------------------------------------------------- the service's broadcasts

    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that come before the list exists are dropped; the next refresh reads the
            // stored state anyway.
            if (action == null || downloadMenu == null) {
                return;
            }
            try {
                if (ACTION_DOWNLOAD_BROAD_CAST.equals(action) || ACTION_DOWNLOAD_FINISHED.equals(action)
                        || ACTION_DOWNLOAD_FINISHED_MINIMAL.equals(action)) {
                    // A progress or finish update replaces the one row in place without reading
                    // the store again.
                    DownloadInfo info = intent.getParcelableExtra("extra_download_info");
                    if (info != null) {
                        downloadMenu.updateItem(info);
                    }
                } else if (ACTION_DOWNLOAD_BROAD_CAST_MULTI.equals(action)) {
                    ArrayList<Parcelable> list = intent.getParcelableArrayListExtra("extra_download_info_list");
                    if (list != null) {
                        for (Parcelable item : list) {
                            downloadMenu.updateItem((DownloadInfo) item);
                        }
                    }
                } else if (ACTION_DOWNLOAD_STATE.equals(action) || ACTION_DOWNLOAD_STATE_MINIMAL.equals(action)
                        || ACTION_DOWNLOAD_ROW_INSERTED.equals(action)) {
                    // A state change or a new row may change which rows are shown and their order,
                    // so the whole list is read again.
                    new RefreshTask(false).execute();
                } else if (ACTION_SERVICE_STOPPED.equals(action)) {
                    // The service asks for the screen to close only with close_app set; without it
                    // the list is read again.
                    if (intent.getBooleanExtra("close_app", false)) {
                        finish();
                    } else {
                        new RefreshTask(false).execute();
                    }
                }
            } catch (Throwable e) {
                // A bad broadcast is logged and doesn't stop the receiver.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If injection fails, historyDatabase stays null.
            MainActivityMembersInjector.create(BrowserApp.getAppComponent().provider(HistoryDatabase.class)).injectMembers(this);
        } catch (Throwable ignore) {
        }
        setContentView(R.layout.activity_main);
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_app_name);
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignore) {
        }
        tabLayout = (com.google.android.material.tabs.TabLayout) findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
                currentTab = (app.download.DownloadTab) tab.getTag();
                new RefreshTask(true).execute();
            }

            @Override
            public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            }
        });
        // A tab selected here starts a RefreshTask; its result is dropped while downloadMenu is
        // still null.
        showTabs();
        // After a recreation the fragment manager already holds the list, and it is reused;
        // otherwise a new one is added with commitNow, so it is in place at once.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.download_list);
        if (fragment instanceof DownloadMenu) {
            downloadMenu = (DownloadMenu) fragment;
        } else {
            downloadMenu = new DownloadMenu();
            getSupportFragmentManager().beginTransaction().replace(R.id.download_list, downloadMenu).commitNow();
        }
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_BROAD_CAST);
        filter.addAction(ACTION_DOWNLOAD_BROAD_CAST_MULTI);
        filter.addAction(ACTION_DOWNLOAD_FINISHED);
        filter.addAction(ACTION_DOWNLOAD_FINISHED_MINIMAL);
        filter.addAction(ACTION_DOWNLOAD_STATE);
        filter.addAction(ACTION_DOWNLOAD_STATE_MINIMAL);
        filter.addAction(ACTION_DOWNLOAD_ROW_INSERTED);
        filter.addAction(ACTION_SERVICE_STOPPED);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        receiverRegistered = true;
        try {
            BrowserApp.getBus(this).register(this);
        } catch (Throwable ignore) {
        }
        // Only on the first creation, not after a recreation or rotation.
        if (savedInstanceState == null) {
            // the sync of settings and filter lists, once a start
            app.download.AppUtils.startServiceSafely(this, new Intent(this, CheckAppVersion.class));
        }
    }

    /** Shows the selected home tabs in their saved order, keeping the picked one when it stays. */
    public void showTabs() {
        List<app.download.DownloadTab> shown = new ArrayList<>();
        int picked = 0;
        for (app.download.DownloadTab tab : AppUtils.getDownloadTabs(this)) {
            if (tab.isSelected()) {
                // The picked tab is matched by key, because the tabs are newly read from the
                // settings each time.
                if (currentTab != null && currentTab.getKey().equals(tab.getKey())) {
                    picked = shown.size();
                }
                shown.add(tab);
            }
        }
        // Cleared before the tabs are added, so the selected tab's listener sets it again and
        // refreshes; with no tab selected it stays null and nothing is filtered out.
        currentTab = null;
        tabLayout.removeAllTabs();
        for (int i = 0; i < shown.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(shown.get(i).getName(this)).setTag(shown.get(i)), i == picked);
        }
        // With no selected tab the bar is hidden and the list shows every download.
        tabLayout.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Settings that change the rows (progress height, full names, home tabs ...) rebuild the list. */
    @Subscribe
    public void onRecreateDownloadList(RecreateDownloadListEvent event) {
        if (event.themeChanged) {
            // the theme's toolbar, window and bar colours are read when the screen is made
            recreate();
            return;
        }
        showTabs();
        if (downloadMenu != null && downloadMenu.listView != null) {
            // A new adapter drops the old row views, so the rows are built again with the new
            // settings.
            downloadMenu.adapter = downloadMenu.new DownloadAdapter();
            downloadMenu.listView.setAdapter(downloadMenu.adapter);
        }
        new RefreshTask(false).execute();
    }

    /** Exit app (browser menu or strip) closes the download list too. */
    @Subscribe
    public void onAppClose(AppCloseEvent event) {
        finish();
    }

    /** Binds to the download service when it runs (flags 0 do not start it). */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // A failed bind leaves remoteService null and the list shows stored values.
            bindService(new Intent().setClassName(getPackageName(), DownloadService.class.getName()), serviceConnection, 0);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onStop() {
        try {
            unbindService(serviceConnection);
        } catch (Throwable ignore) {
        }
        // Cleared even when unbind threw, so no call goes to a service this screen no longer
        // holds.
        remoteService = null;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, since the service may have changed downloads while the
        // screen was hidden.
        new RefreshTask(false).execute();
        refreshTimer.resume();
    }

    @Override
    public void onPause() {
        // The timer is paused before super, so no tick runs on a paused screen.
        refreshTimer.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Throwable ignore) {
            }
            receiverRegistered = false;
        }
        try {
            BrowserApp.getBus(this).unregister(this);
        } catch (Throwable ignore) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Context context = getApplicationContext();
        if (id == R.id.action_add_download) {
            showNewDownloadDialog();
        } else if (id == R.id.action_start_all) {
            // All downloads start in the sort order of the settings.
            DownloadService.startAll(context, DownloadUtils.getSettings(context).getSortOrder(false));
        } else if (id == R.id.action_stop_all) {
            DownloadService.pauseAll(context);
        } else if (id == R.id.action_toggle_all) {
            DownloadService.toggleAll(context);
        } else if (id == R.id.action_view_browser || id == R.id.action_open_incognito_tab) {
            startActivity(new Intent(this, BrowserLauncherInternal.class).putExtra("extra_called_from_within_app", true)
                    .putExtra("extra_data", id == R.id.action_view_browser ? "MainActivity" : "IncognitoActivity"));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, IDMSettingsActivity.class));
        } else if (id == R.id.action_saved_passwords) {
            startActivity(new Intent(this, SavedPasswords.class));
        } else if (id == R.id.action_limit) {
            startActivity(new Intent(this, WebsiteDownloadLimit.class));
        } else if (id == R.id.action_domain_part_limit) {
            startActivity(new Intent(this, DomainPartLimitActivity.class));
        } else if (id == R.id.action_hosts_management) {
            startActivity(new Intent(this, HostsManagement.class));
        } else if (id == R.id.action_archive) {
            startActivity(new Intent(this, Archive.class));
        } else if (id == R.id.action_data_usage) {
            new DataUsageDialog(this).show();
        } else if (id == R.id.action_scheduler) {
            showSchedulerDialog();
        } else if (id == R.id.action_save_log) {
            new SaveLogTask(this, this, true, R.string.please_wait).execute();
        } else if (id == R.id.action_sdcard_path) {
            showSdCardDialog();
        } else if (id == R.id.action_clear_app_data) {
            new MaterialDialog.Builder(this)
                    .title(R.string.clear_app_data)
                    .content(R.string.q_delete_all_records)
                    .positiveText(R.string.action_yes)
                    .negativeText(R.string.action_no)
                    .onPositive((d, which) -> new ClearAppDataTask(this, this, true, R.string.please_wait).execute())
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reads the stored downloads off the UI thread and shows them in the list; a download the
     * service holds (running or waiting) shows the service's copy, with its live state and sizes.
     * With showLoader the list shows its progress bar meanwhile.
     */
    public class RefreshTask extends BackgroundTask<List<DownloadInfo>> {

        public final boolean scrollToTop;
        public final boolean showLoader;

        public RefreshTask(boolean scrollToTop) {
            this(scrollToTop, false);
        }

        public RefreshTask(boolean scrollToTop, boolean showLoader) {
            this.scrollToTop = scrollToTop;
            this.showLoader = showLoader;
        }

        @Override
        public void onPreExecute() {
            if (showLoader && downloadMenu != null) {
                downloadMenu.setLoading(true);
            }
        }

        @Override
        public List<DownloadInfo> doInBackground() throws Throwable {
            // A copy, so replacing and removing items below leaves the manager's list alone.
            List<DownloadInfo> infos = new ArrayList<>(DownloadManager.getInstance().getAllInfos(getApplicationContext()));
            // Read once, so a disconnect during the loop can't make it null halfway through.
            RemoteDownloadService service = remoteService;
            if (service != null) {
                for (int i = 0; i < infos.size(); i++) {
                    DownloadInfo live = service.getDownload(infos.get(i).getKey());
                    if (live != null) {
                        infos.set(i, live.copy(true));
                    }
                }
            }
            // Filtered after the live copies are merged, so a tab tests the live state; the tab is
            // read once for the same reason.
            app.download.DownloadTab tab = currentTab;
            if (tab != null) {
                for (java.util.Iterator<DownloadInfo> it = infos.iterator(); it.hasNext(); ) {
                    if (!tab.accepts(it.next())) {
                        it.remove();
                    }
                }
            }
            // Sorted last, on the filtered list, in the sort order of the settings.
            Collections.sort(infos, new DownloadInfoComparator(DownloadUtils.getSettings(getApplicationContext()).getSortOrder(false)));
            return infos;
        }

        @Override
        public void onPostExecute(List<DownloadInfo> infos) {
            // A result that comes after the screen is gone is dropped.
            if (isActivityDestroyed() || downloadMenu == null) {
                return;
            }
            downloadMenu.setLoading(false);
            downloadMenu.setItems(infos, scrollToTop);
        }

        @Override
        public void onError(Throwable throwable) {
            if (downloadMenu != null) {
                downloadMenu.setLoading(false);
            }
            throwable.printStackTrace();
        }
    }

    /**
     * Handler of the URL-history popup of a link field: shows the stored links for the field and
     * puts the picked one into it. In the add dialog (markEdited) a picked link counts as the
     * user's own (DialogItemCallback); in the edit dialog it is put in as it is (DialogListCallback).
     */
    public class UrlHistoryHandler implements View.OnClickListener {

        public final MaterialEditText input;
        public final boolean markEdited;

        public UrlHistoryHandler(MaterialEditText input, boolean markEdited) {
            this.input = input;
            this.markEdited = markEdited;
        }

        @Override
        public void onClick(View view) {
            new LoadingTask<List<String>>(MainActivity.this) {
                @Override
                public List<String> doInBackground() throws Throwable {
                    List<String> urls = new ArrayList<>();
                    java.util.Set<String> removed = DownloadManager.getInstance().getDatabase().getRemovedUrls();
                    for (DownloadInfo info : DownloadManager.getInstance().getAllInfos(getApplicationContext())) {
                        String url = info.getUrl();
                        // Empty links, duplicates and links marked removed are skipped; the first
                        // occurrence keeps its place.
                        if (!DownloadUtils.isNullOrEmpty(url) && !urls.contains(url) && !removed.contains(url)) {
                            urls.add(url);
                        }
                    }
                    return urls;
                }

                @Override
                public void onSuccess2(List<String> urls) throws Exception {
                    // With no link to offer, a toast says so and no popup opens.
                    if (urls == null || urls.isEmpty()) {
                        DownloadUtils.showToast(getApplicationContext(), getString(R.string.no_records_found));
                        return;
                    }
                    new ItemPopupMenu(MainActivity.this, view, urls, null, markEdited
                            ? new DialogItemCallback(MainActivity.this, input)
                            : new DialogListCallback(UrlHistoryHandler.this, input)).show();
                }
            }.execute();
        }
    }

    /**
     * The download list and the menu of each row: start, pause, restart, edit, the HLS key, the
     * scheduled mark, details and delete of one download. A torrent row opens its details screen.
     */
    public static class DownloadMenu extends Fragment {

        public final List<DownloadInfo> items = new ArrayList<>();
        public ListView listView;
        public TextView emptyView;
        public ProgressBar progressBar;
        public DownloadAdapter adapter;

        public static void refresh(DownloadMenu menu, boolean scrollToTop, boolean showLoader) {
            Activity activity = menu.getLifecycleActivity();
            // Only a live MainActivity can refresh; from a detached or destroyed screen this does
            // nothing.
            if (activity instanceof MainActivity && !((MainActivity) activity).isActivityDestroyed()) {
                ((MainActivity) activity).new RefreshTask(scrollToTop, showLoader).execute();
            }
        }

        public Activity getLifecycleActivity() {
            return getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.download_list, container, false);
            listView = (ListView) view.findViewById(R.id.list);
            emptyView = (TextView) view.findViewById(R.id.empty);
            progressBar = (ProgressBar) view.findViewById(R.id.progressWheel);
            adapter = new DownloadAdapter();
            listView.setAdapter(adapter);
            listView.setEmptyView(emptyView);
            listView.setOnItemClickListener((parent, row, position, id) -> onRowClick(row, adapter.getItem(position)));
            return view;
        }

        public void setLoading(boolean loading) {
            if (progressBar != null) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }

        public void setItems(List<DownloadInfo> infos, boolean scrollToTop) {
            items.clear();
            if (infos != null) {
                items.addAll(infos);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (scrollToTop && listView != null) {
                    listView.setSelection(0);
                }
            }
        }

        /** Puts the service's copy of a download in place of the shown one (same key). */
        public void updateItem(DownloadInfo info) {
            Activity activity = getLifecycleActivity();
            // A download that no longer fits the current tab makes the whole list reload, so its
            // row drops out.
            if (activity instanceof MainActivity && ((MainActivity) activity).currentTab != null
                    && !((MainActivity) activity).currentTab.accepts(info)) {
                refresh(this, false, false);
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                // Matched by key, since the service sends its own object, not the one in the list.
                if (DownloadUtils.isSameText(items.get(i).getKey(), info.getKey())) {
                    items.set(i, info);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
            // No row with this key yet: the list is read again to add it.
            refresh(this, false, false);
        }

        /** A torrent row opens its details screen; any other row shows its menu. */
        public void onRowClick(View row, DownloadInfo info) {
            if (info.isTorrentInfo()) {
                startActivity(new Intent(getLifecycleActivity(), TorrentDetails.class)
                        .putExtra("extra_download_info_uuid", info.getKey()).putExtra("extra_title", info.getDisplayName()));
            } else {
                showMenu(row, info);
            }
        }

        /** The row menu, with the items that fit the download's state. */
        public PopupMenu showMenu(View anchor, DownloadInfo info) {
            PopupMenu popup = new PopupMenu(getLifecycleActivity(), anchor);
            popup.getMenuInflater().inflate(R.menu.menu_download_row, popup.getMenu());
            Menu menu = popup.getMenu();
            boolean running = info.isInProgress();
            menu.findItem(R.id.action_pause).setVisible(running);
            menu.findItem(R.id.action_start).setVisible(!running && !info.isCompleted());
            menu.findItem(R.id.action_edit).setVisible(!running);
            menu.findItem(R.id.action_decryption_key).setVisible(info.isLive());
            menu.findItem(R.id.action_schedule).setVisible(!info.isCompleted());
            // The schedule item shows a tick that reflects the current mark.
            menu.findItem(R.id.action_schedule).setCheckable(true).setChecked(info.scheduled);
            menu.findItem(R.id.action_details).setVisible(info.isTorrentInfo());
            popup.setOnMenuItemClickListener(item -> onMenuItemClick(item, info));
            popup.show();
            return popup;
        }

        public boolean onMenuItemClick(MenuItem item, DownloadInfo info) {
            MainActivity activity = (MainActivity) getLifecycleActivity();
            int id = item.getItemId();
            if (id == R.id.action_start) {
                start(activity, info);
            } else if (id == R.id.action_restart) {
                // A running download is restarted at once; a stopped one asks first.
                if (info.isInProgress()) {
                    new MenuRestartDownloadTask(this, activity, true, info).execute();
                } else {
                    new Confirmation(this).confirm(info, true);
                }
            } else if (id == R.id.action_pause) {
                DownloadService.pauseDownload(activity, info);
                refresh(this, false, false);
            } else if (id == R.id.action_edit) {
                activity.showEditDialog(info);
            } else if (id == R.id.action_decryption_key) {
                new LoadKeyTask(this, activity, info, item).execute();
            } else if (id == R.id.action_schedule) {
                // The mark flips on the row's object first, then is saved off the UI thread.
                info.setScheduled(!info.scheduled);
                new LoadingTask<Void>(activity) {
                    @Override
                    public Void doInBackground() throws Throwable {
                        DownloadManager.getInstance().getStore().update(info);
                        // A running row is a copy of the service's download: that one takes the mark too.
                        RemoteDownloadService service = activity.remoteService;
                        DownloadInfo live = service != null ? service.getDownload(info.getKey()) : null;
                        if (live != null) {
                            live.setScheduled(info.scheduled);
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void v) {
                        refresh(DownloadMenu.this, false, false);
                    }
                }.execute();
            } else if (id == R.id.action_details) {
                // Only torrent rows show Details, and the torrent path of onRowClick doesn't use
                // the row, so null is fine here.
                onRowClick(null, info);
            } else if (id == R.id.action_delete) {
                confirmDelete(activity, info);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Starts a stopped download: one that can't resume its bytes asks first (it starts over);
         * a Wi-Fi only download without Wi-Fi asks whether to drop the rule, and starts once it is.
         */
        public void start(MainActivity activity, DownloadInfo info) {
            // A download with bytes it can't resume would start over, so it asks first.
            if (info.getDownloadedBytes() > 0 && !info.isResumable()) {
                new Confirmation(this).confirm(info, false);
            } else if (info.isWifiOnly() && !DownloadUtils.isWifiConnected(activity.getApplicationContext())) {
                // Not cancelable, so the dialog closes only through Yes or No, and the dismiss
                // listener runs in both cases.
                new MaterialDialog.Builder(activity)
                        .cancelable(false)
                        .content(Html.fromHtml(getString(R.string.war_wifi_only_but_not_connected, "<b>" + getString(R.string.wifi_only) + "</b>")))
                        .positiveText(R.string.action_yes)
                        .negativeText(R.string.action_no)
                        .onPositive((d, which) -> info.setWifiOnly(false).setDefaultFlag(false))
                        .dismissListener(new DismissRunnableListener(activity, () -> {
                            // Only a "Yes" (the rule dropped) starts it; "No" leaves it as it was.
                            if (!info.isWifiOnly()) {
                                new MenuStartDownloadTask(this, activity, false, info).execute();
                            }
                        }))
                        .show();
            } else {
                new MenuStartDownloadTask(this, activity, false, info).execute();
            }
        }

        /** Deletes the download after asking; the ticked item deletes its file from storage too. */
        public void confirmDelete(MainActivity activity, DownloadInfo info) {
            new MaterialDialog.Builder(activity)
                    .title(R.string.confirm)
                    .content(getString(R.string.delete_download, info.getDisplayName()))
                    .items(new String[]{getString(R.string.delete_file_from_storage)})
                    .itemsCallbackMultiChoice(null, (dialog, which, text) -> true)
                    .positiveText(R.string.action_delete)
                    .negativeText(R.string.action_no)
                    .onPositive((dialog, which) -> {
                        // Any ticked item means the file is deleted from storage too.
                        boolean deleteFile = dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0;
                        new LoadingTask<Void>(activity) {
                            @Override
                            public Void doInBackground() {
                                // With the service running the deletion goes through it, so a
                                // running transfer stops first.
                                if (AppUtils.isServiceRunning(activity.getApplicationContext())) {
                                    DownloadService.deleteTorrent(activity, info, deleteFile);
                                } else {
                                    DownloadUtils.deleteDownloadFiles(activity, info, deleteFile);
                                    DownloadManager.getInstance().getDatabase().deleteThreadsAndDownloads(java.util.Arrays.asList(info.getKey()));
                                }
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void v) {
                                // The row goes away at once, without reading the list again.
                                items.remove(info);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    })
                    .show();
        }

        /**
         * Asks before a download is started over (restart, or a start that can't resume); the
         * answer goes to the service.
         */
        public static class Confirmation {

            public final DownloadMenu menu;

            public Confirmation(DownloadMenu menu) {
                this.menu = menu;
            }

            public void confirm(DownloadInfo info, boolean restart) {
                Action action = new Action(this);
                Activity activity = menu.getLifecycleActivity();
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                        .title(info.getDisplayName())
                        .content(restart ? menu.getString(R.string.restart) : menu.getString(R.string.statusText115) + "\n\n" + menu.getString(R.string.start))
                        .positiveText(menu.getString(R.string.action_yes))
                        .negativeText(menu.getString(R.string.action_no));
                if (restart) {
                    builder.onPositive(new ServiceRestartListener(action, info));
                } else {
                    builder.onPositive(new ConfirmStartListener(action, info));
                }
                builder.show();
            }

            /** One confirmed action; its listeners reach the list through confirmation.menu. */
            public static class Action {

                public final Confirmation confirmation;

                public Action(Confirmation confirmation) {
                    this.confirmation = confirmation;
                }
            }
        }

        /** Rows of the list: name, progress bar and the status line (size, progress, state). */
        public class DownloadAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public DownloadInfo getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is the download's id.
                return items.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused; every field is set again below, so no old value stays.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.download_row, parent, false);
                DownloadInfo info = getItem(position);
                TextView name = (TextView) row.findViewById(R.id.name);
                ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress);
                TextView status = (TextView) row.findViewById(R.id.status);
                name.setText(info.getDisplayName());
                // Long names stay on one line unless the settings ask for full names.
                name.setSingleLine(!DownloadUtils.getSettings(parent.getContext()).isShowFullName());
                progress.setProgress(info.getProgressPercent());
                CharSequence line;
                try {
                    line = info.getStatusLine(parent.getContext());
                } catch (Throwable e) {
                    // If the status line fails, the row still shows the size text.
                    line = info.getSizeText();
                }
                status.setText(line);
                return row;
            }
        }
    }
}
