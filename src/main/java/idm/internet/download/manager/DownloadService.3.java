package idm.internet.download.manager;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import app.download.AppUtils;
import app.download.BroadcastHelper;
import app.download.DownloadInfoCache;
import idm.internet.download.manager.DownloadListener2;
import app.download.DownloadManager;
import app.download.DownloadNotifier;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.SocialMediaSite;
import app.download.StorageFile;
import app.download.TorrentEventListener;
import app.download.UsageLimit;
import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives control intents through onStartCommand and does the work of each one on a background
 * executor, so the main thread returns right away. Every action string carries the same package
 * prefix, and an intent has to use the exact constant to be matched.
 */
public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {
    private static final String ACTION_TOGGLE_ALL = "idm.internet.download.manager.adm.lite:action_toggle_all";
    private static final String ACTION_EXIT_SERVICE = "idm.internet.download.manager.adm.lite:action_exit_service";
    private static final String ACTION_TOGGLE_SCHEDULED = "idm.internet.download.manager.adm.lite:action_toggle_scheduled";
    private static final String ACTION_GET_STATE = "idm.internet.download.manager.adm.lite:action_get_state";
    private static final String ACTION_DOWNLOAD_LIST = "idm.internet.download.manager.adm.lite:action_download_list";
    private static final String ACTION_FORCE_DOWNLOAD_LIST = "idm.internet.download.manager.adm.lite:action_force_download_list";
    private static final String ACTION_DELETE_LIST = "idm.internet.download.manager.adm.lite:action_delete_list";
    private static final String ACTION_REFRESH_SETTINGS = "idm.internet.download.manager.adm.lite:action_refresh_settings";
    private static final String ACTION_REFRESH_OVERLAY_SETTINGS = "idm.internet.download.manager.adm.lite:action_overlay_refresh_settings";
    private static final String ACTION_TOGGLE_SMART_DOWNLOAD = "idm.internet.download.manager.adm.lite:action_toggle_smart_download";
    private static final String ACTION_REMOVE_QUEUE = "idm.internet.download.manager.adm.lite:action_remove_queue";
    private static final String ACTION_AUTO_DOWNLOAD = "idm.internet.download.manager.adm.lite:action_auto_download";
    private static final String ACTION_DELETE_FILE_BROAD_CAST = "idm.internet.download.manager.adm.lite:action_delete_file_broad_cast";
    private static final String ACTION_START_ALL = "idm.internet.download.manager.adm.lite:action_start_all";
    private static final String ACTION_RESUME_ALL_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_resume_all_notification";
    private static final String ACTION_STOP_ALL_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_stop_all_notification";
    private static final String ACTION_PAUSE_ALL = "idm.internet.download.manager.adm.lite:action_pause_all";
    private static final String ACTION_CANCEL_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_cancel_notification";
    private static final String ACTION_CANCEL_ALL_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_cancel_all_notification";
    private static final String ACTION_MAIN_APP_STARTED = "idm.internet.download.manager.adm.lite:action_main_app_started";
    private static final String ACTION_MAIN_APP_STOPPED = "idm.internet.download.manager.adm.lite:action_main_app_stopped";
    private static final String ACTION_REFRESH_CREDENTIALS = "idm.internet.download.manager.adm.lite:action_refresh_credentials";
    private static final String ACTION_REFRESH_WEBSITE_LIMIT = "idm.internet.download.manager.adm.lite:action_refresh_website_limit";
    private static final String ACTION_REFRESH_DOMAIN_PART_LIMIT = "idm.internet.download.manager.adm.lite:action_refresh_domain_part_limit";
    private static final String ACTION_TORRENT_FORCE_ANNOUNCE = "idm.internet.download.manager.adm.lite:action_torrent_force_announce";
    private static final String ACTION_TORRENT_FORCE_RECHECK = "idm.internet.download.manager.adm.lite:action_torrent_force_recheck";
    private static final String ACTION_TORRENT_APPLY_CHANGE = "idm.internet.download.manager.adm.lite:action_torrent_apply_change";
    private static final String ACTION_TORRENT_ENABLE_IP_FILTER = "idm.internet.download.manager.adm.lite:action_torrent_enable_ip_filter";
    private static final String ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS = "idm.internet.download.manager.adm.lite:action_torrent_announce_recheck_status";
    private static final String ACTION_TILE_UPDATE = "idm.internet.download.manager.adm.lite:action_tile_update";
    private static final String ACTION_DECRYPT_FILE = "idm.internet.download.manager.adm.lite:ACTION_DECRYPT_FILE";
    private static final String ACTION_MERGE_FILES = "idm.internet.download.manager.adm.lite:ACTION_MERGE_FILES";
    private static final String ACTION_FORCE_DOWNLOAD = "idm.internet.download.manager.adm.lite:action_force_download";
    private static final String ACTION_RESUME_FORCE_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_resume_force_notification";
    private static final String ACTION_DOWNLOAD = "idm.internet.download.manager.adm.lite:action_download";
    private static final String ACTION_RESUME_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_resume_notification";
    private static final String ACTION_PAUSE = "idm.internet.download.manager.adm.lite:action_pause";
    private static final String ACTION_PAUSE_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_pause_notification";
    private static final String ACTION_STOP_NOTIFICATION = "idm.internet.download.manager.adm.lite:action_stop_notification";
    private static final String ACTION_DELETE = "idm.internet.download.manager.adm.lite:action_delete";
    /**
     * This is a single reference that is kept for good. The clipboard code takes it off before
     * putting it back, and removal only works when it gets the same listener object it was given.
     */
    public final ClipboardManager.OnPrimaryClipChangedListener mPrimaryClipChangedListener = this::onClipboardChanged;
    public WifiManager.WifiLock mWifiLock;
    public PowerManager.WakeLock mWakeLock;

    public final ConcurrentHashMap<String, DownloadListener2> listeners = new ConcurrentHashMap<>();
    public final DownloadInfoCache<String, DownloadInfo> infoCache = new DownloadInfoCache<>();
    public final AtomicBoolean serviceReady = new AtomicBoolean(false);
    public final AtomicBoolean wakeRequested = new AtomicBoolean(false);
    public final AtomicBoolean idleFlag = new AtomicBoolean(false);
    public final AtomicLong lastId = new AtomicLong(0L);
    public final AtomicInteger counter = new AtomicInteger(0);
    /**
     * This is a cached pool, so each start command gets its own worker thread. Several intents can
     * therefore be handled at once, and shared state below must be read and changed with that in
     * mind.
     */
    public final Executor executor = Executors.newCachedThreadPool();
    public final AtomicBoolean pausedAll = new AtomicBoolean(false);
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * A plain HashSet that more than one worker thread can reach. Every access synchronizes on the
     * set itself, and any new access has to do the same.
     */
    public final Set<String> pendingFiles = new HashSet<>();
    public Float speedLimit;
    public volatile DownloadBinder binder;
    public final AtomicLong totalBytes = new AtomicLong(0L);
    public Timer timer;
    public DownloadNotifier notifier;
    public volatile UsageLimit usageLimit;
    public volatile UsageLimit secondaryUsageLimit;
    public ArrayList<DownloadInfo> pendingListeners;
    /**
     * A value of -1 here means no index is set.
     */
    public volatile int pendingIndex = -1;
    public volatile DownloadInfo currentInfo;
    public final AtomicBoolean active = new AtomicBoolean(false);
    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean updating = new AtomicBoolean(false);
    public final AtomicBoolean startedFlag = new AtomicBoolean(false);

    public final Object lock = new Object();
    public final BroadcastHelper broadcastHelper = new BroadcastHelper();
    public Integer pendingSort;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Clears every callback still pending on the main-thread handler. A delayed task from
            // an earlier command can then no longer act after a new command has arrived.
            handler.removeCallbacksAndMessages(null);
            // Once the service is destroyed, new commands are ignored. The usual start result is
            // still returned, so the system sees the same restart policy.
            if (destroyed.get()) {
                return getStartResult();
            }
            // A new command means the service is in use, so it stops counting as idle.
            idleFlag.set(false);
            // From Android O onward, a service started in the background must call startForeground
            // soon after it starts. This is done here on the calling thread, before the work is
            // handed off, and it is skipped when the service is already active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!active.get()) {
                    setForeground(true);
                }
            }
            executor.execute(new Runnable() {
                // Clears the clipboard listener and adds it back only if smart download is turned
                // on. Removing first means the listener is never registered twice. Any failure is
                // swallowed, because this step is not needed for handling the command.
                private void updateClipboardListener() {
                    try {
                        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        try {
                            manager.removePrimaryClipChangedListener(getClipListener(DownloadService.this));
                        } catch (Throwable ignore) {
                        }
                        if (DownloadUtils.getSettings(getApplicationContext()).isSmartDownload()) {
                            manager.addPrimaryClipChangedListener(getClipListener(DownloadService.this));
                        }
                    } catch (Throwable ignore) {
                    }
                }

                @Override
                public void run() {
                    // Counts the commands that are still being processed. The count is lowered at
                    // the end of run(), on every path, because the catch covers the whole body.
                    // The service only stops itself when the count drops to zero.
                    getRunningCount(DownloadService.this).incrementAndGet();
                    attachService(DownloadService.this);
                    try {
                        // Wait until the app-wide initialization has finished.
                        while (!DownloadUtils.initialized.get()) {
                            try {
                                synchronized (DownloadService.this) {
                                    DownloadService.this.wait(20L);
                                }
                            } catch (InterruptedException ignore) {
                            }
                        }
                        // The lock and sound setup runs one time per process, on whichever command
                        // gets here first. The check and the set are two separate steps, not a
                        // compare-and-set, so two workers that start together could both run it.
                        if (!getInitialized(DownloadService.this).get()) {
                            getInitialized(DownloadService.this).set(true);
                            try {
                                // The wifi, wake and notification-sound settings, and the holders
                                // that follow, are only applied on API 23 and above. On older
                                // devices this whole block is skipped.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    setWifiLockEnabled(DownloadService.this, DownloadUtils.getSettings(getApplicationContext()).isWifiLockEnabled());
                                    setWakeLockEnabled(DownloadService.this, DownloadUtils.getSettings(getApplicationContext()).isWakeLockEnabled());
                                    setNotificationSound(DownloadService.this, DownloadUtils.getSettings(getApplicationContext()).isNotificationSoundEnabled());
                                    if (getWifiHolder(DownloadService.this) != null) {
                                        getWifiHolder(DownloadService.this).setEnabled(true);
                                    }
                                    if (getCpuHolder(DownloadService.this) != null) {
                                        getCpuHolder(DownloadService.this).setEnabled(true);
                                    }
                                    if (getScreenHolder(DownloadService.this) != null) {
                                        getScreenHolder(DownloadService.this).setEnabled(true);
                                    }
                                }
                            } catch (Throwable error) {
                                // A failure here is only logged. Command handling goes on without
                                // the locks.
                                error.printStackTrace();
                            }
                        }
                        if (intent != null) {
                            String action = intent.getAction();
                            if (!DownloadUtils.isEmpty(action)) {
                                // This is checked before the switch and has no case of its own.
                                // The intent still reaches the switch, falls into the default
                                // branch, matches no inner case, and does nothing more there.
                                if (action.equals("idm.internet.download.manager.adm.lite:ACTION_REMOVE_NON_RUNNING_TORRENTS")) {
                                    try {
                                        // An unchecked cast of the serializable extra. If the
                                        // extra has some other type, the exception is caught and
                                        // logged.
                                        removeNonRunningTorrents(DownloadService.this, (HashMap<String, String>) intent.getSerializableExtra("extra_uuid_hash_pairs"));
                                    } catch (Throwable error) {
                                        error.printStackTrace();
                                    }
                                }
                                switch (action) {
                                    case ACTION_DELETE_FILE_BROAD_CAST:
                                        try {
                                            final String filePath = intent.getStringExtra("extra_file_path");
                                            if (!DownloadUtils.isEmpty(filePath)) {
                                                // The set is locked because another worker may be
                                                // going through it when the main app stops.
                                                synchronized (getPendingFiles(DownloadService.this)) {
                                                    getPendingFiles(DownloadService.this).add(filePath);
                                                }
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        break;
                                    case ACTION_CANCEL_NOTIFICATION:
                                        try {
                                            // Zero and negative ids, including the default of -1
                                            // when the extra is missing, are ignored.
                                            int id = intent.getIntExtra("id", -1);
                                            if (id > 0) {
                                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                manager.cancel(id);
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        // The notifications are refreshed even when cancelling
                                        // failed.
                                        updateNotifications();
                                        break;
                                    case ACTION_CANCEL_ALL_NOTIFICATION:
                                        AppUtils.clearNotifications(getApplicationContext());
                                        setPaused(DownloadService.this, true);
                                        break;
                                    case ACTION_DELETE_LIST: {
                                        // The start flag is set before the list is resolved. If
                                        // nothing resolves, the else branch clears it again.
                                        getStartFlag(DownloadService.this).set(true);
                                        boolean deleteFile = intent.getBooleanExtra("extra_delete_file", false);
                                        Bundle bundle = intent.getBundleExtra("extra_download_info_ids");
                                        List<DownloadInfo> infoList = null;
                                        if (bundle != null) {
                                            int[] intArray = bundle.getIntArray("ids");
                                            infoList = DownloadManager.getInstance().getDownloads(intArray, false);
                                            // The bundle is cleared once the ids have been read,
                                            // so the same ids are not handled again.
                                            bundle.clear();
                                        }
                                        if (infoList != null && infoList.size() > 0) {
                                            List<String> uuidList = new ArrayList<>();
                                            for (DownloadInfo item : infoList) {
                                                boolean running = false;
                                                try {
                                                    // A download that is currently running is replaced
                                                    // by its live listener item, so the delete acts on
                                                    // its current state and not on the stored copy.
                                                    DownloadListener2 de = getListeners(DownloadService.this).get(item.ۦۛۦ());
                                                    if (de != null && de.getDownloadItem() != null) {
                                                        running = true;
                                                        item = de.getDownloadItem();
                                                    }
                                                    // Cancelling also covers items that are only queued
                                                    // in the binder. Errors are swallowed so the rest of
                                                    // the list is still handled.
                                                    getBinder(DownloadService.this).cancel(item.ۦۛۦ());
                                                } catch (Throwable ignore) {
                                                }
                                                if (running) {
                                                    // A running item is fully deleted, and the
                                                    // persistence steps below are skipped for it.
                                                    deleteDownload(DownloadService.this, item, deleteFile, false, false);
                                                    continue;
                                                }
                                                try {
                                                    DownloadInfo info =
                                                            DownloadManager.getInstance()
                                                                    .getDao().
                                                                            findDownload(item.ۦۗۖ(), item.ۦۛۦ());
                                                    if (info == null) {
                                                        DownloadUtils.handleDownloadInfo(getApplicationContext(), item, deleteFile);
                                                    } else {
                                                        // The item is only handled again when both compared
                                                        // fields are different from the stored record. If
                                                        // just one of them matches, nothing is done here.
                                                        if (!info.ۦۗۥ().equals(item.ۦۗۥ()) && !info.ۦۘ۟().equals(item.ۦۘ۟())) {
                                                            DownloadUtils.handleDownloadInfo(getApplicationContext(), item, deleteFile);
                                                        }
                                                    }

                                                } catch (Exception ignore) {
                                                }
                                                // Every item that is not running is added to the
                                                // batch save and persisted, even when the lookup
                                                // above threw an exception.
                                                uuidList.add(item.ۦۛۦ());
                                                AppUtils.persist(DownloadService.this.getApplicationContext(), item);
                                            }
                                            // One batch save of all collected uuids. It runs after
                                            // the loop so the database is written once, not once
                                            // per item.
                                            DownloadManager.getInstance().saveAll(uuidList);
                                            uuidList.clear();
                                            infoList.clear();
                                            setBusy(DownloadService.this, false);
                                        } else {
                                            getStartFlag(DownloadService.this).set(false);
                                            updateNotifications();
                                        }
                                        break;
                                    }
                                    case ACTION_EXIT_SERVICE:
                                        // The exit flag is set first. If downloads are still
                                        // running, they are paused, and the flag is left for later
                                        // code to finish the shutdown.
                                        getExitFlag(DownloadService.this).set(true);
                                        // With no running listeners the service stops at once, and
                                        // its notifications are cleared.
                                        if (getListeners(DownloadService.this).size() == 0) {
                                            AppUtils.clearNotifications(getApplicationContext());
                                            stopSelf();
                                        } else {
                                            pauseAll(DownloadService.this, true);
                                        }
                                        break;
                                    case ACTION_MAIN_APP_STARTED:
                                        getMainAppActive(DownloadService.this).set(true);
                                        break;
                                    case ACTION_REFRESH_CREDENTIALS:
                                        DownloadUtils.refreshCredentials(true);
                                        break;
                                    case ACTION_REFRESH_WEBSITE_LIMIT:
                                        DownloadUtils.refreshWebsiteLimit(true);
                                        break;
                                    case ACTION_REFRESH_DOMAIN_PART_LIMIT:
                                        DownloadUtils.refreshDomainPartLimit(true);
                                        break;
                                    case ACTION_TORRENT_ENABLE_IP_FILTER:
                                        getIpFilterManager(DownloadService.this).enableIpFilter(DownloadService.this, DownloadUtils.parseIpFilter(intent.getStringExtra("extra_file_path")));
                                        break;
                                    case ACTION_STOP_ALL_NOTIFICATION:
                                        getStopAll(DownloadService.this).set(true);
                                        pauseAll(DownloadService.this, true);
                                        break;
                                    case ACTION_PAUSE_ALL:
                                        pauseAll(DownloadService.this, true);
                                        break;
                                    case ACTION_RESUME_ALL_NOTIFICATION: {
                                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Cancels the summary notification with the fixed id 1
                                        // before the downloads start again.
                                        manager.cancel(1);
                                        // When the ids extra is missing, null is passed, which is
                                        // the same value START_ALL uses to mean every download.
                                        startDownloads(DownloadService.this, AppUtils.getSortOrder(getApplicationContext(), -1), intent.getStringArrayListExtra("ids"), false);
                                        break;
                                    }
                                    case ACTION_START_ALL:
                                        getStartFlag(DownloadService.this).set(true);
                                        startDownloads(DownloadService.this, intent.getIntExtra("sort", AppUtils.getSortOrder(getApplicationContext(), -1)), null, false);
                                        break;
                                    case ACTION_TOGGLE_ALL:
                                        // Works as a toggle. If nothing is running and nothing is
                                        // queued in the binder, everything starts. Otherwise
                                        // everything is paused. The quick-settings tile is asked
                                        // to redraw either way.
                                        if (getListeners(DownloadService.this).size() <= 0 && getBinder(DownloadService.this).getCount() <= 0) {
                                            getStartFlag(DownloadService.this).set(true);
                                            startDownloads(DownloadService.this, intent.getIntExtra("sort", AppUtils.getSortOrder(getApplicationContext(), -1)), null, false);
                                        } else {
                                            pauseAll(DownloadService.this, true);
                                        }
                                        sendBroadcast(new Intent(ACTION_TILE_UPDATE));
                                        break;
                                    case ACTION_TOGGLE_SCHEDULED:
                                        if (getListeners(DownloadService.this).size() <= 0 && getBinder(DownloadService.this).getCount() <= 0) {
                                            getStartFlag(DownloadService.this).set(true);
                                            // Unlike START_ALL, the default sort here is -1 and
                                            // not the saved sort order.
                                            toggleScheduled(DownloadService.this, intent.getIntExtra("sort", -1));
                                        } else {
                                            pauseAll(DownloadService.this, true);
                                        }
                                        sendBroadcast(new Intent(ACTION_TILE_UPDATE));
                                        break;
                                    case ACTION_TOGGLE_SMART_DOWNLOAD:
                                        if (intent.hasExtra("extra_data")) {
                                            DownloadUtils.getSettings(getApplicationContext()).setSmartDownload(
                                                    intent.getBooleanExtra("extra_data", DownloadUtils.getSettings(getApplicationContext()).isSmartDownload()));
                                            updateNotifications();
                                        }
                                        break;
                                    case ACTION_REMOVE_QUEUE: {
                                        ArrayList<String> infoIds = intent.getStringArrayListExtra("extra_download_info_ids");
                                        // Torrents are removed first. A null id list clears the
                                        // whole binder queue, while a list, even an empty one,
                                        // only cancels the ids it holds.
                                        if (getTorrentManager(DownloadService.this) != null) {
                                            getTorrentManager(DownloadService.this).removeTorrents(infoIds);
                                        }
                                        if (infoIds == null) {
                                            getBinder(DownloadService.this).clearAll();
                                        } else {
                                            for (String infoId : infoIds) {
                                                getBinder(DownloadService.this).cancel(infoId);
                                            }
                                        }
                                    }
                                    break;
                                    // Only changes the app-top state when the extra is there. A
                                    // state broadcast is always sent.
                                    case ACTION_GET_STATE:
                                        if (intent.hasExtra("app_top")) {
                                            getAppState(DownloadService.this).setAppTop(intent.getBooleanExtra("app_top", getAppState(DownloadService.this).isAppTop()));
                                        }
                                        sendState(DownloadService.this, true, false);
                                        break;
                                    case "run_scheduler":
                                        try {
                                            // Schedules the next service alarm and then the run
                                            // inside the service. If the first call throws, only
                                            // the run inside the service is scheduled, and it uses
                                            // the other next-run variant.
                                            DownloadUtils.scheduleService(getApplicationContext(),
                                                    DownloadUtils.getNextRun(getApplicationContext(), true),
                                                    MainActivity.class,
                                                    DownloadService.class, true);
                                            scheduleRun(DownloadService.this, DownloadUtils.getNextRun(getApplicationContext(), false));
                                        } catch (Exception ignore) {
                                            scheduleRun(DownloadService.this, DownloadUtils.getNextRun(getApplicationContext(), true));
                                        }
                                        break;
                                    case ACTION_REFRESH_OVERLAY_SETTINGS: {
                                        HashMap<String, String> items = (HashMap<String, String>) intent.getSerializableExtra("items");
                                        // A missing or empty map changes nothing. This is unlike
                                        // REFRESH_SETTINGS, where a null map resets all settings.
                                        if (items != null && items.size() > 0) {
                                            DownloadUtils.getSettings(getApplicationContext()).applyOverlayItems(items);
                                            getAppState(DownloadService.this).refresh();
                                        }
                                        break;
                                    }
                                    case ACTION_REFRESH_SETTINGS: {
                                        HashMap<String, String> items = (HashMap<String, String>) intent.getSerializableExtra("items");
                                        if (items != null) {
                                            DownloadUtils.getSettings(getApplicationContext()).applyItems(getApplicationContext(), items);
                                        } else {
                                            // A missing map means a full reset of the settings.
                                            DownloadUtils.resetSettings(getApplicationContext(), true);
                                        }
                                        try {
                                            if (getTorrentManager(DownloadService.this) != null) {
                                                // All torrents are removed, presumably so that later
                                                // starts pick up the new settings. A failure is
                                                // ignored so the rest of the refresh still runs.
                                                getTorrentManager(DownloadService.this).removeAll();
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        getAppState(DownloadService.this).refresh();
                                        // These two settings can only be turned off from here.
                                        // Turning them on happens somewhere else.
                                        if (!DownloadUtils.getSettings(getApplicationContext()).isAutoResumeEnabled()) {
                                            setAutoResume(DownloadService.this, false);
                                        }
                                        if (!DownloadUtils.getSettings(getApplicationContext()).isAutoRetryEnabled()) {
                                            setAutoRetry(DownloadService.this, false);
                                        }
                                        try {
                                            // Clipboard registration is moved to another executor
                                            // so this worker does not wait on it.
                                            JsonHelper.getInstance().execute(this::updateClipboardListener);
                                        } catch (Throwable ignore) {
                                        }
                                        int size = getListeners(DownloadService.this).size();
                                        int c = getBinder(DownloadService.this).getCount();
                                        // The slots are the configured slot count plus the
                                        // reserved ones. Example: with 2 listeners, 3 queued, 3
                                        // configured and 1 reserved slot, i goes from 2 to 3.
                                        // Since 2+3 is greater than both, updateNotifications runs
                                        // twice.
                                        int slots = DownloadUtils.getSettings(getApplicationContext()).getSlotCount() + getReservedSlots(DownloadService.this);
                                        for (int i = size; i < slots; i++) {
                                            if ((size + c > i)) {
                                                updateNotifications();
                                            }
                                        }
                                        break;
                                    }
                                    case ACTION_DOWNLOAD_LIST: {
                                        getStartFlag(DownloadService.this).set(true);
                                        // Leaves the foreground state before starting the list.
                                        setForeground(false);
                                        Bundle bundle = intent.getBundleExtra("extra_download_info_ids");
                                        List<DownloadInfo> infoList = null;
                                        if (bundle != null) {
                                            int[] intArray = bundle.getIntArray("ids");
                                            infoList = DownloadManager.getInstance().getDownloads(intArray, false);
                                            bundle.clear();
                                        }
                                        // A null list leaves the start flag set, which is unlike
                                        // DELETE_LIST. An empty list, though not null, is still
                                        // passed on to startSorted.
                                        if (infoList != null) {
                                            final int sort = intent.getIntExtra("sort", -1);
                                            startSorted(DownloadService.this, sort, infoList, false, false);
                                        } else {
                                            getStartFlag(DownloadService.this).set(true);
                                            updateNotifications();
                                        }
                                        break;
                                    }
                                    case ACTION_FORCE_DOWNLOAD_LIST: {
                                        getStartFlag(DownloadService.this).set(true);
                                        setForeground(false);
                                        Bundle bundle = intent.getBundleExtra("extra_download_info_ids");
                                        List<DownloadInfo> infoList = null;
                                        if (bundle != null) {
                                            int[] intArray = bundle.getIntArray("ids");
                                            // The only difference from DOWNLOAD_LIST is that true
                                            // is passed to getDownloads.
                                            infoList = DownloadManager.getInstance().getDownloads(intArray, true);
                                            bundle.clear();
                                        }
                                        if (infoList != null) {
                                            final int sort = intent.getIntExtra("sort", -1);
                                            startSorted(DownloadService.this, sort, infoList, false, false);
                                        } else {
                                            getStartFlag(DownloadService.this).set(true);
                                            updateNotifications();
                                        }
                                        break;
                                    }
                                    case ACTION_AUTO_DOWNLOAD: {
                                        // The uri list is not checked for null. A missing extra
                                        // throws, and the outer catch takes it.
                                        ArrayList<String> uris = intent.getStringArrayListExtra("extra_download_uri");
                                        boolean secureUri = intent.getBooleanExtra("secure_uri", false);
                                        // A single uri is first matched against the known sites,
                                        // in this order. A supported site that matches none of the
                                        // checks is dropped without a word. Lists of any other
                                        // size go straight to downloadUris.
                                        if (uris.size() == 1) {
                                            final String clip = uris.get(0);
                                            if (DownloadUtils.getSiteType(clip) == SocialMediaSite.MEGA_FOLDER) {
                                                downloadMegaFolder(clip, true);
                                            } else if (DownloadUtils.isTumblr(clip)) {
                                                downloadSite(clip, SocialMediaSite.TUMBLR, secureUri, true);
                                            } else if (DownloadUtils.isReddit(clip)) {
                                                downloadSite(clip, SocialMediaSite.REDDIT, secureUri, true);
                                            } else if (DownloadUtils.isTwitter(clip)) {
                                                downloadSite(clip, SocialMediaSite.TWITTER, secureUri, true);
                                            } else if (DownloadUtils.isPinterest(clip)) {
                                                downloadSocial(clip, SocialMediaSite.PINTEREST, secureUri, true);
                                            } else if (DownloadUtils.isGoogleAppImage(clip)) {
                                                downloadSocial(clip, SocialMediaSite.GOOGLE_APP_IMAGE, secureUri, true);
                                            } else if (DownloadUtils.isTikTok(clip)) {
                                                downloadSocial(clip, SocialMediaSite.TIKTOK, secureUri, true);
                                            } else if (!DownloadUtils.isSupportedSite(clip)) {
                                                final List<String> titles = intent.getStringArrayListExtra("extra_title");
                                                final String cookies = intent.getStringExtra("extra_cookies");
                                                final String userAgent = intent.getStringExtra("extra_useragent");
                                                final String referrer = intent.getStringExtra("extra_referer");
                                                final String headers = intent.getStringExtra("extra_headers");
                                                downloadUris(uris, titles, cookies, userAgent, referrer, false, headers, secureUri, true);
                                            }
                                        } else {
                                            final List<String> titles = intent.getStringArrayListExtra("extra_title");
                                            final String cookies = intent.getStringExtra("extra_cookies");
                                            final String userAgent = intent.getStringExtra("extra_useragent");
                                            final String referrer = intent.getStringExtra("extra_referer");
                                            final String headers = intent.getStringExtra("extra_headers");
                                            downloadUris(uris, titles, cookies, userAgent, referrer, false, headers, secureUri, true);
                                        }
                                        break;
                                    }
                                    case ACTION_MAIN_APP_STOPPED: {
                                        // Marking the main app inactive is done first. The
                                        // settings it sent are then applied, if there are any.
                                        getMainAppActive(DownloadService.this).set(false);
                                        final HashMap<String, String> items = (HashMap<String, String>) intent.getSerializableExtra("items");
                                        if (items != null) {
                                            DownloadUtils.getSettings(getApplicationContext()).applyItems(getApplicationContext(), items);
                                        }
                                        getAppState(DownloadService.this).setAppTop(false);
                                        try {
                                            // Only now are the files queued by
                                            // DELETE_FILE_BROAD_CAST deleted, after the main app
                                            // has stopped. The set is emptied whatever happens to
                                            // each delete.
                                            synchronized (getPendingFiles(DownloadService.this)) {
                                                for (String filePath : getPendingFiles(DownloadService.this)) {
                                                    StorageFile file = new StorageFile(filePath);
                                                    file.delete();
                                                }
                                                getPendingFiles(DownloadService.this).clear();
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        updateNotifications();
                                        break;
                                    }
                                    default: {
                                        // Actions that target a single download, given either directly or by its uuid.
                                        DownloadInfo source = intent.getParcelableExtra("extra_download_info");
                                        DownloadInfo download = null;
                                        if (source == null) {
                                            String intentUuid = intent.getStringExtra("extra_download_info_uuid");
                                            if (!DownloadUtils.isEmpty(intentUuid)) {
                                                // For torrent changes the stored record is loaded,
                                                // and if the download is running it is merged into
                                                // the live item, so the change reaches the running
                                                // download.
                                                if (action.equals(ACTION_TORRENT_APPLY_CHANGE)) {
                                                    try {
                                                        DownloadInfo db = DownloadManager.getInstance().getDownload(intentUuid);
                                                        DownloadListener2 de = getListeners(DownloadService.this).get(intentUuid);
                                                        if (de != null) {
                                                            download = de.getDownloadItem();
                                                            download.ۦۖۢ(db);
                                                            db = download;
                                                        }
                                                        download = db;
                                                    } catch (Throwable ignore) {
                                                    }
                                                } else {
                                                    try {
                                                        DownloadListener2 de = getListeners(DownloadService.this).get(intentUuid);
                                                        if (de != null) {
                                                            download = de.getDownloadItem();
                                                        }
                                                    } catch (Throwable ignore) {
                                                    }
                                                    if (download == null) {
                                                        try {
                                                            download = DownloadManager.getInstance().getDownload(intentUuid);
                                                        } catch (Throwable ignore) {
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            try {
                                                DownloadListener2 de = getListeners(DownloadService.this).get(source.ۦۛۦ());
                                                if (de != null) {
                                                    download = de.getDownloadItem();
                                                }
                                            } catch (Throwable ignore) {
                                            }
                                            // If nothing is running, the item that came with the
                                            // intent is used as it is.
                                            if (download == null) {
                                                download = source;
                                            }
                                        }
                                        switch (action) {
                                            case ACTION_DECRYPT_FILE:
                                                // Decrypt and merge are given the download even when
                                                // it is null.
                                                decryptFile(DownloadService.this, download);
                                                break;
                                            case ACTION_MERGE_FILES:
                                                mergeFiles(DownloadService.this, download,
                                                        intent.getBooleanExtra("extra_use_phone_storage", false),
                                                        intent.getBooleanExtra("extra_skip_missing_parts", false));
                                                break;
                                            case ACTION_FORCE_DOWNLOAD:
                                            case ACTION_RESUME_FORCE_NOTIFICATION:
                                                if (download != null) {
                                                    // The checks run in order: decrypt comes first, then
                                                    // merge, and only after those a normal start. A
                                                    // forced start differs from a plain start only by
                                                    // the call before startDownload.
                                                    if (download.ۦۜ۫()) {
                                                        decryptFile(DownloadService.this, download);
                                                    } else if (download.ۦ۟ۤ(true, true)) {
                                                        mergeFiles(DownloadService.this, download, intent.getBooleanExtra("extra_use_phone_storage", false),
                                                                intent.getBooleanExtra("extra_skip_missing_parts", false));
                                                    } else {
                                                        download.ۦۤۛ(true);
                                                        startDownload(DownloadService.this, download, true);
                                                    }
                                                } else {
                                                    updateNotifications();
                                                }
                                                break;
                                            case ACTION_DOWNLOAD:
                                            case ACTION_RESUME_NOTIFICATION:
                                                if (download != null) {
                                                    if (download.ۦۜ۫()) {
                                                        decryptFile(DownloadService.this, download);
                                                    } else if (download.ۦ۟ۤ(true, true)) {
                                                        mergeFiles(DownloadService.this, download, intent.getBooleanExtra("extra_use_phone_storage", false),
                                                                intent.getBooleanExtra("extra_skip_missing_parts", false));
                                                    } else {
                                                        startDownload(DownloadService.this, download, true);
                                                    }
                                                } else {
                                                    updateNotifications();
                                                }
                                                break;
                                            case ACTION_PAUSE:
                                            case ACTION_PAUSE_NOTIFICATION:
                                                if (download != null) {
                                                    pauseDownload(DownloadService.this, download, true);
                                                } else {
                                                    updateNotifications();
                                                }
                                                break;
                                            case ACTION_STOP_NOTIFICATION:
                                                if (download != null) {
                                                    // The item is changed by the call, with true, before
                                                    // it is paused, which marks this as a stop and not a
                                                    // plain pause.
                                                    pauseDownload(DownloadService.this, download.ۦۥۙ(true), true);
                                                } else {
                                                    try {
                                                        // With no download, the notification is cancelled by
                                                        // its id, so that one left over from a missing
                                                        // download is still cleared.
                                                        int id = intent.getIntExtra("id", -1);
                                                        if (id > 0) {
                                                            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                            manager.cancel(id);
                                                        }
                                                    } catch (Throwable ignore) {
                                                    }
                                                    updateNotifications();
                                                }
                                                break;
                                            case ACTION_DELETE:
                                                if (download != null) {
                                                    deleteDownload(DownloadService.this, download, intent.getBooleanExtra("extra_delete_file", false), true, true);
                                                } else {
                                                    updateNotifications();
                                                }
                                                break;
                                            case ACTION_TORRENT_APPLY_CHANGE:
                                                // Nothing is done without torrent data. No broadcast
                                                // is sent in that case.
                                                if (download != null && download.ۦۚۗ() != null) {
                                                    download.ۦۚۗ().ۦۙۢ(intent.getBooleanExtra("ext_resume_file_change", false));
                                                    startDownload(DownloadService.this, download, true);
                                                }
                                                break;
                                            case ACTION_TORRENT_FORCE_RECHECK:
                                                // The torrent manager is prepared before it is used
                                                // below. Any failure is reported through the status
                                                // broadcast, not thrown.
                                                prepareTorrent(DownloadService.this);
                                                try {
                                                    if (download != null && !TextUtils.isEmpty(download.ۦۗۖ())) {
                                                        setForeground(false);
                                                        final boolean success = getTorrentManager(DownloadService.this).recheck(download);
                                                        if (success) {
                                                            sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                                    .putExtra("success", true)
                                                                    .putExtra("message", getString(R.string.success_action)));
                                                        } else {
                                                            sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                                    .putExtra("success", false)
                                                                    .putExtra("message", getString(R.string.torrent_link_invalid)));
                                                        }
                                                    } else {
                                                        sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                                .putExtra("success", false)
                                                                .putExtra("message", getString(R.string.torrent_link_invalid)));
                                                    }
                                                } catch (Throwable ex) {
                                                    sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                            .putExtra("success", false)
                                                            .putExtra("message", getString(R.string.some_error_occurred_try_again)));
                                                }
                                                break;
                                            case ACTION_TORRENT_FORCE_ANNOUNCE:
                                                if (getTorrentManager(DownloadService.this) != null) {
                                                    try {
                                                        // Every outcome sends exactly one status broadcast.
                                                        // A false result and a missing torrent both give the
                                                        // same message.
                                                        if (download != null && download.ۦۚۗ() != null) {
                                                            final boolean success = getTorrentManager(DownloadService.this).announce(download.ۦۗۖ());
                                                            if (success) {
                                                                sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                                        .putExtra("success", true)
                                                                        .putExtra("message", getString(R.string.success_action)));
                                                            } else {
                                                                sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                                        .putExtra("success", false)
                                                                        .putExtra("message", getString(R.string.torrent_not_running)));
                                                            }
                                                        } else {
                                                            sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                                    .putExtra("success", false)
                                                                    .putExtra("message", getString(R.string.torrent_not_running)));
                                                        }
                                                    } catch (Throwable ex) {
                                                        sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                                .putExtra("success", false)
                                                                .putExtra("message", getString(R.string.some_error_occurred_try_again)));
                                                    }
                                                } else {
                                                    sendBroadcast(new Intent(ACTION_TORRENT_ANNOUNCE_RECHECK_STATUS)
                                                            .putExtra("success", false)
                                                            .putExtra("message", getString(R.string.torrent_not_running)));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                    // Always lowered after processing, even when an exception was thrown, because
                    // the catch above swallows everything.
                    getRunningCount(DownloadService.this).decrementAndGet();
                    try {
                        // The service only stops itself when this was the last active command, the
                        // intent had an action, and nothing is running or queued.
                        if (getRunningCount(DownloadService.this).get() <= 0) {
                            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                                if (getListeners(DownloadService.this).size() == 0 && getBinder(DownloadService.this).getCount() == 0) {
                                    stopSelfIfIdle(DownloadService.this);
                                }
                            }
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
            });
            // Returns at once. The real work goes on in the executor, and the start result is the
            // same on every path.
            return getStartResult();
        } catch (Throwable error) {

        }
        return getStartResult();
    }


}
