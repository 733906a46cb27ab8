package idm.internet.download.manager;

import acr.browser.lightning.activity.BrowserLauncherInternal;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.app.IDMContextWrapper;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import androidx.core.app.NotificationCompat;
import app.download.AppUtils;
import app.download.ThreadMap;
import app.download.DatabaseHolder;
import app.download.M3u8Segment;
import download.DeviceConfig;
import app.download.AppSettings;
import app.download.BackgroundTask;
import app.download.BroadcastHelper;
import app.download.CallbackWrapper;
import app.download.ConnectTask;
import app.download.mega.CryptoInfo;
import app.download.DownloadError;
import app.download.DownloadInfoCache;
import app.download.DownloadListener3;
import app.download.DownloadManager;
import app.download.DownloadNotifier;
import app.download.DownloadRecord;
import app.download.DownloadRequest2;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.FetchCallback;
import app.download.JsonHelper;
import app.download.Logger;
import app.download.MediaLink;
import app.download.OverlayNotifier;
import app.download.RemoteDownloadService;
import app.download.SocialMediaSite;
import app.download.StorageFile;
import app.download.TorrentEventListener;
import app.download.TorrentLoader;
import app.download.TorrentTask;
import app.download.WebsiteDownloadLimit;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.ip_filter;
import common.NoLinksException;
import app.download.DownloadTask;
import core.SortComparator;
import idm.internet.download.manager.adm.lite.R;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {

    public OverlayNotifier overlayNotifier;

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock=null;
    public DownloadNotifier notifier=null;
    public Timer timer=null;
    public volatile DownloadInfo currentDownload;

    public volatile DeviceConfig wifiLimit;
    public Integer batteryStatus;
    public volatile DeviceConfig mobileLimit;
    public volatile DeviceConfig wifiMobileLimit;

    public volatile DownloadBinder binder;
    public Float batteryLevel;
    public Timer statusTimer;
    public Timer scheduleTimer;
    public ArrayList<DownloadInfo> pendingDownloads;
    /**
     * Listeners and locks are keyed by string and may be used from several threads, which is why
     * they are concurrent maps.
     */
    public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<>();
    /**
     * Everything shown in notifications, including entries parked with state 116 that have no
     * running task in listeners.
     */
    public final ConcurrentHashMap<String,Object> locks=new ConcurrentHashMap<String,Object>();

    /**
     * Concurrent maps and atomics let these fields be read and changed from callback threads
     * without extra locking.
     */
    public final DownloadInfoCache<String, DownloadInfo> infoCache = new DownloadInfoCache<>();

    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean dataPaused = new AtomicBoolean(false);
    public final AtomicBoolean stopping = new AtomicBoolean(false);

    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicLong bytesTotal = new AtomicLong(0L);
    public final AtomicLong bytesDone = new AtomicLong(0L);
    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final AtomicInteger pendingCount = new AtomicInteger(0);
    public final AtomicLong lastUpdate = new AtomicLong(0L);
    /**
     * This is a cached pool, so each start command gets its own worker thread. Several intents can
     * therefore be handled at once, and shared state below must be read and changed with that in
     * mind.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public final AtomicBoolean sessionActive = new AtomicBoolean(false);
    public final AtomicBoolean batteryLow = new AtomicBoolean(false);
    /**
     * This is a plain HashSet; threads sharing it have to coordinate their access through other
     * means.
     */
    public final Set<String> activeUrls = new HashSet<>();
    public final AtomicLong elapsed = new AtomicLong(0L);
    /**
     * -1 is the priority before any value has been set through setPriority.
     */
    public volatile int priority = -1;

    public final AtomicBoolean active = new AtomicBoolean(false);

    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Posts work to the main thread from pool threads.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean wifiConnected = new AtomicBoolean(false);
    public final AtomicBoolean mobileConnected = new AtomicBoolean(false);

    public final Object lock = new Object();
    public final BroadcastHelper broadcastHelper = new BroadcastHelper();

    /**
     * Receives battery, connectivity, overlay, data-usage-limit, exit-tile and sid broadcasts.
     * onReceive does only the checks it must do synchronously and queues everything else.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {

        private void handleAction(String action, Intent intent, Context context) {
            try {
                // compareTo(...) == 0 matches exact string equality here, the same test as equals
                // in the exit branch.
                if (action.compareTo(Intent.ACTION_BATTERY_CHANGED) == 0) {
                    // Level defaults to 0 and scale to 100 when the extras are missing. The
                    // percentage is computed in float: level 45 with scale 200 gives 45 * 100 /
                    // 200 = 22.5.
                    Float level = Float.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
                    Float scale = Float.valueOf(intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
                    batteryLevel = level * 100 / scale;

                    // Status is -1 when the intent carries no status extra.
                    batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    if (isLowBattery(context)) {
                        try {
                            // The binder is checked for null first, but DownloadManager is told
                            // about low battery either way. Any exception from either call is
                            // dropped.
                            if (binder != null) {
                                binder.pauseOnLowBattery();
                            }
                            DownloadManager.getInstance().onBatteryLow();
                        } catch (Exception ignored) {
                        }
                    }
                } else if (action.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                    try {
                        // The binder refresh is skipped when there is no binder, and the manager
                        // is always notified. Exceptions are swallowed so one failing listener
                        // does not stop the other.
                        if (binder != null) {
                            binder.refreshConnectivity();
                        }
                        DownloadManager.getInstance().onConnectivityChanged();
                    } catch (Exception ignored) {
                    }
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_APP_RESUMED_OVERLAY_UPDATE") == 0) {
                    // The overlay is shown when the app resumes and hidden when it stops.
                    DownloadService.getOverlayNotifier(DownloadService.this).setForeground(true);
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_APP_STOPPED_OVERLAY_UPDATE") == 0) {
                    DownloadService.getOverlayNotifier(DownloadService.this).setForeground(false);
                } else if (DownloadUtils.isStorageAction(action)) {
                    DownloadUtils.handleStorageChange(context);
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_CHANGE") == 0) {
                    try {
                        // Below Android M this whole branch does nothing; the sid, ediv and limits
                        // stay unchanged. The same check guards toggle and reset.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String ui = intent.getStringExtra("sid");
                            // An empty sid is stored as null, so an empty string and a missing
                            // extra are handled the same way.
                            if (TextUtils.isEmpty(ui)) {
                                ui = null;
                            }
                            DownloadUtils.getSettings(getApplicationContext()).setSubscriberId(ui, false);
                            // If the extra is missing, ediv keeps its current value.
                            DownloadUtils.getSettings(getApplicationContext()).setCountAllApps(intent.getBooleanExtra("ediv", DownloadUtils.getSettings(getApplicationContext()).isCountAllApps()), false);
                            if (intent.getBooleanExtra("extra_delete_file", false)) {
                                // Deleting retires each limit first: setRunning(true) is called on
                                // it and the field is nulled. Only then does deleteAll run, after
                                // the 50 ms pause, so the fields never point at limits whose
                                // stored data has been removed.
                                if (mobileLimit != null) {
                                    mobileLimit.setRunning(true);
                                    mobileLimit = null;
                                }
                                if (wifiLimit != null) {
                                    wifiLimit.setRunning(true);
                                    wifiLimit = null;
                                }
                                if (wifiMobileLimit != null) {
                                    wifiMobileLimit.setRunning(true);
                                    wifiMobileLimit = null;
                                }
                                SystemClock.sleep(50);
                                DownloadUtils.getSettings(getApplicationContext()).clearLimits();
                            } else {
                                String mobileTag = intent.getStringExtra("ext_mobile");
                                String wifiTag = intent.getStringExtra("ext_wifi");
                                String wifiMobileTag = intent.getStringExtra("ext_wifi_mobile");

                                // A null tag leaves that limit as it is. A tag that findLimit
                                // cannot resolve still clears the field, so after this branch the
                                // field holds either null or the looked-up limit.
                                if (mobileTag != null) {
                                    if (mobileLimit != null) {
                                        mobileLimit.setRunning(true);
                                    }
                                    // The field is nulled before the new limit is reset and saved,
                                    // and the limit is stored only after that. Readers of the
                                    // field see either null or a limit that is already reset,
                                    // enabled and saved.
                                    mobileLimit = null;
                                    DeviceConfig mobile = JsonHelper.getInstance().fromJson(mobileTag, DeviceConfig.class);
                                    if (mobile != null) {
                                        SystemClock.sleep(50);
                                        mobile.restartPeriod();
                                        mobile.setEnabled(true);
                                        DownloadUtils.getSettings(getApplicationContext()).saveMobileLimit(mobile, DeviceConfig.SessionScope.BOTH);
                                    }
                                    mobileLimit = mobile;
                                }
                                if (wifiTag != null) {
                                    if (wifiLimit != null) {
                                        wifiLimit.setRunning(true);
                                    }
                                    wifiLimit = null;
                                    DeviceConfig wifi = JsonHelper.getInstance().fromJson(wifiTag, DeviceConfig.class);
                                    if (wifi != null) {
                                        SystemClock.sleep(50);
                                        wifi.restartPeriod();
                                        wifi.setEnabled(true);
                                        DownloadUtils.getSettings(getApplicationContext()).saveWifiLimit(wifi, DeviceConfig.SessionScope.BOTH);
                                    }
                                    wifiLimit = wifi;
                                }
                                if (wifiMobileTag != null) {
                                    if (wifiMobileLimit != null) {
                                        wifiMobileLimit.setRunning(true);
                                    }
                                    wifiMobileLimit = null;
                                    DeviceConfig wifiCombined = JsonHelper.getInstance().fromJson(wifiMobileTag, DeviceConfig.class);
                                    if (wifiCombined != null) {
                                        SystemClock.sleep(50);
                                        wifiCombined.restartPeriod();
                                        wifiCombined.setEnabled(true);
                                        DownloadUtils.getSettings(getApplicationContext()).saveWifiMobileLimit(wifiCombined, DeviceConfig.SessionScope.BOTH);
                                    }
                                    wifiMobileLimit = wifiCombined;
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_TOGGLE") == 0) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A limit is touched only when it exists and at least one of its two
                            // extras is present. Each getBooleanExtra falls back to the current
                            // value, so a flag whose extra is absent keeps its setting.
                            if (mobileLimit != null && (intent.hasExtra("ext_mobile") || intent.hasExtra("ext_mobile2"))) {
                                mobileLimit.setEnabled(intent.getBooleanExtra("ext_mobile", mobileLimit.isEnabled()));
                                mobileLimit.setIncUpload(intent.getBooleanExtra("ext_mobile2", mobileLimit.isIncUpload()));
                                // SESSION_SETTING is passed here, while change and reset save with
                                // BOTH.
                                DownloadUtils.getSettings(getApplicationContext()).saveMobileLimit(mobileLimit, DeviceConfig.SessionScope.SESSION_SETTING);
                            }
                            if (wifiLimit != null && (intent.hasExtra("ext_wifi") || intent.hasExtra("ext_wifi2"))) {
                                wifiLimit.setEnabled(intent.getBooleanExtra("ext_wifi", wifiLimit.isEnabled()));
                                wifiLimit.setIncUpload(intent.getBooleanExtra("ext_wifi2", wifiLimit.isIncUpload()));
                                DownloadUtils.getSettings(getApplicationContext()).saveWifiLimit(wifiLimit, DeviceConfig.SessionScope.SESSION_SETTING);
                            }
                            if (wifiMobileLimit != null && (intent.hasExtra("ext_wifi_mobile") || intent.hasExtra("ext_wifi_mobile2"))) {
                                wifiMobileLimit.setEnabled(intent.getBooleanExtra("ext_wifi_mobile", wifiMobileLimit.isEnabled()));
                                wifiMobileLimit.setIncUpload(intent.getBooleanExtra("ext_wifi_mobile2", wifiMobileLimit.isIncUpload()));
                                DownloadUtils.getSettings(getApplicationContext()).saveWifiMobileLimit(wifiMobileLimit, DeviceConfig.SessionScope.SESSION_SETTING);
                            }
                        }
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_RESET") == 0) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Reset keeps the same object. It is taken out of the field, marked
                            // inactive, reset and saved, then put back. Only an explicit true
                            // extra triggers it; a missing extra counts as false.
                            if (mobileLimit != null && intent.getBooleanExtra("ext_mobile", false)) {
                                // setRunning(true) on the current limit comes before the field is
                                // cleared, and setRunning(false) is called only after the pause.
                                // The same order repeats for the wifi and combined limits below.
                                mobileLimit.setRunning(true);
                                DeviceConfig old = mobileLimit;
                                mobileLimit = null;
                                SystemClock.sleep(50);
                                old.setRunning(false);
                                old.restartPeriod();
                                old.setEnabled(true);
                                DownloadUtils.getSettings(getApplicationContext()).saveMobileLimit(old, DeviceConfig.SessionScope.BOTH);
                                mobileLimit = old;
                            }
                            if (wifiLimit != null && intent.getBooleanExtra("ext_wifi", false)) {
                                wifiLimit.setRunning(true);
                                DeviceConfig old = wifiLimit;
                                wifiLimit = null;
                                SystemClock.sleep(50);
                                old.setRunning(false);
                                old.restartPeriod();
                                old.setEnabled(true);
                                DownloadUtils.getSettings(getApplicationContext()).saveWifiLimit(old, DeviceConfig.SessionScope.BOTH);
                                wifiLimit = old;
                            }
                            if (wifiMobileLimit != null && intent.getBooleanExtra("ext_wifi_mobile", false)) {
                                wifiMobileLimit.setRunning(true);
                                DeviceConfig old = wifiMobileLimit;
                                wifiMobileLimit = null;
                                SystemClock.sleep(50);
                                old.setRunning(false);
                                old.restartPeriod();
                                old.setEnabled(true);
                                DownloadUtils.getSettings(getApplicationContext()).saveWifiMobileLimit(old, DeviceConfig.SessionScope.BOTH);
                                wifiMobileLimit = old;
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (action.equals("idm.internet.download.manager.adm.lite:action_exit_service_tile")) {
                    // The exit flag is set before the choice below. With no active downloads the
                    // service stops at once; otherwise pauseAll is called and the stop is left to
                    // code that checks the flag.
                    stopRequested.set(true);
                    if (listeners.size() == 0) {
                        // Notifications are cleared before stopSelf so none are left showing for a
                        // stopped service.
                        hideNotifications();
                        stopSelf();
                    } else {
                        DownloadService.callPauseAll(DownloadService.this, true);
                    }
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_SET_MEGA_SID") == 0) {
                    // Without the extra the stored value stays unchanged. An extra that is present
                    // but null is passed through as null.
                    if (intent.hasExtra("extra_data")) {
                        DownloadUtils.getSettings(context).setMegaSid(intent.getStringExtra("extra_data"));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Actions that isDataUsageAction accepts leave before the result code is set and
                // before anything is queued.
                if (DownloadUtils.isEmpty(action)) {
                    return;
                }
                // The result code must be set here, while onReceive is still on the stack; an
                // ordered broadcast reads it as soon as onReceive returns. It reports only that
                // the action was received, not whether the later handling worked.
                if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_CHANGE") == 0 || action.compareTo("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_TOGGLE") == 0 || action.compareTo("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_RESET") == 0) {
                    setResultCode(android.app.Activity.RESULT_OK);
                }
                // The action is handled off the main thread.
                DownloadService.getExecutor(DownloadService.this).execute(() -> {
                    handleAction(action, intent, context);
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Forwards every primary clipboard change to onClipboardChanged.
     */
    public final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            onClipboardChanged();
        }
    };

  public final AtomicBoolean wifiDisableOnExit = new AtomicBoolean(false);

    /** The settings' notification sound, auto-resume and auto-retry switches as last applied. */
    public final AtomicBoolean notificationSound = new AtomicBoolean(false);
    public final AtomicBoolean autoResume = new AtomicBoolean(true);
    public final AtomicBoolean autoRetry = new AtomicBoolean(true);

  public final AtomicBoolean closeAppRequested = new AtomicBoolean(false);

    public final AtomicBoolean destroyed = new AtomicBoolean(false);

  public final AtomicLong lastEventTime = new AtomicLong(0L);

  public volatile int killDelayMillis = -1;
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
    public final AtomicBoolean serviceReady = new AtomicBoolean(false);
    public final AtomicBoolean wakeRequested = new AtomicBoolean(false);
    public final AtomicBoolean idleFlag = new AtomicBoolean(false);
    public final AtomicLong lastId = new AtomicLong(0L);
    public final AtomicInteger counter = new AtomicInteger(0);
    public final AtomicBoolean pausedAll = new AtomicBoolean(false);
    /**
     * A plain HashSet that more than one worker thread can reach. Every access synchronizes on the
     * set itself, and any new access has to do the same.
     */
    public final Set<String> pendingFiles = new HashSet<>();
    public Float speedLimit;

    public final AtomicLong totalBytes = new AtomicLong(0L);
    /**
     * A value of -1 here means no index is set.
     */
    public volatile int pendingIndex = -1;
    public volatile DownloadInfo currentInfo;

    public final AtomicBoolean updating = new AtomicBoolean(false);
    public final AtomicBoolean startedFlag = new AtomicBoolean(false);
    public Integer pendingSort;
    public final AtomicBoolean quiet = new AtomicBoolean(false);
    public final AtomicBoolean running = new AtomicBoolean(false), stopped = new AtomicBoolean(false);
    public final AtomicInteger totalCount = new AtomicInteger(0);
    public final AtomicInteger runningCount = new AtomicInteger(0);
    public final AtomicLong totalSize = new AtomicLong(0L);
    public final AtomicBoolean silent = new AtomicBoolean(false);

    public final AtomicBoolean foreground = new AtomicBoolean(false);
    public final AtomicLong lastCheck = new AtomicLong(0);
    public volatile DownloadInfo titleInfo=null;
    private static final int NOTIFIER_DELAY = 5000;
    private static final int NOTIFY_DELAY = 555;
    public final AtomicBoolean wakeLockEnabled = new AtomicBoolean(false);
    public final AtomicBoolean serviceStarted = new AtomicBoolean(false);
    public final AtomicLong lastCheckTime = new AtomicLong(0L);
    public final AtomicBoolean notifyEnabled = new AtomicBoolean(false);
    public final Object notifierLock = new Object();
    public Integer startId;
    public final AtomicBoolean inForeground = new AtomicBoolean(false);
    public final AtomicLong lastBytes = new AtomicLong(0);

    public final AtomicLong lastTick = new AtomicLong(0L);
    public final AtomicBoolean paused = new AtomicBoolean(false);

    public ArrayList<DownloadInfo> infoList;
    public final AtomicBoolean refreshing = new AtomicBoolean(false);
    public final AtomicBoolean checking = new AtomicBoolean(false);
    public final Set<String> pendingIds = new HashSet<>();

    public volatile int sortOrder = -1;
    public volatile DownloadInfo activeInfo;

    public Integer pendingId;
    public final ExecutorService executorService = Executors.newCachedThreadPool();

    public volatile DeviceConfig deviceConfig;

    public volatile DeviceConfig deviceConfigBackup;

    public Timer watchdogTimer;

    public final AtomicBoolean initialized = new AtomicBoolean(false);

    public final AtomicBoolean loading = new AtomicBoolean(false);

    public final AtomicBoolean closed = new AtomicBoolean(false);

    public final AtomicLong downloadedBytes = new AtomicLong(0L);

    public final AtomicInteger activeTasks = new AtomicInteger(0);

    public final AtomicInteger pendingTasks = new AtomicInteger(0);

    public final AtomicLong startTime = new AtomicLong(0L);
    public final AtomicLong lastRefresh = new AtomicLong(0);
    public final AtomicBoolean serviceStopping = new AtomicBoolean(false);
    public final AtomicBoolean queueChecking = new AtomicBoolean(false);
    public final AtomicLong lastUpdateTime = new AtomicLong(0L);
    public final AtomicLong lastNotifyTime = new AtomicLong(0L);
    public volatile int currentStartId = -1;
    public final AtomicBoolean monitoring = new AtomicBoolean(false);
    public final AtomicBoolean refreshPending = new AtomicBoolean(false);
    public final AtomicLong lastProgress = new AtomicLong(0L);
    public volatile DownloadInfo downloadInfo;
    public volatile int currentNotificationId = -1;
	public final AtomicInteger completedCount = new AtomicInteger(0);

	public final AtomicBoolean notificationShown = new AtomicBoolean(false);

	public Timer retryTimer;

	public Timer pollTimer;
	public Timer notifyTimer;
	public final AtomicBoolean isRunning = new AtomicBoolean(false);
	public final AtomicBoolean isStopping = new AtomicBoolean(false);
	public final AtomicBoolean isStarted = new AtomicBoolean(false);
	public final AtomicBoolean isForeground = new AtomicBoolean(false);
	public final AtomicLong sessionBytes = new AtomicLong(0L);
	public final AtomicInteger queuedCount = new AtomicInteger(0);
	public final AtomicBoolean isTimerStarted = new AtomicBoolean(false);
	public final AtomicBoolean isNotifyTimerStarted = new AtomicBoolean(false);
	public final AtomicBoolean isLockHeld = new AtomicBoolean(false);
	public volatile int lastBatteryLevel = -1;

    /**
     * Called when a download ends. The active count is decremented first, then the service
     * finishes only if there are no listeners and the info cache is empty. With listeners still
     * registered or cached entries, the service stays up even when the count reaches zero.
     */
    private void onDownloadFinished() {
        try {
            activeCount.decrementAndGet();
            if (listeners.size() == 0 && infoCache.size() == 0) {
                stopIfIdle(DownloadService.this);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    private void hideNotifications() {
        AppUtils.clearNotifications(getApplicationContext());
    }

    /**
     * The static helpers below let other classes reach private members and methods of a given
     * service instance. Each getter returns the live field itself, not a copy, and each setter
     * returns the value it stored.
     */
    public static void callUpdateNotification(DownloadService service, boolean z) {
        service.updateForeground(z);
    }

    public static void callRefreshQueue(DownloadService service, boolean z) {
        service.startNextDownload(0);
    }

    public static void callUpdateNetworkState(DownloadService service, boolean z, boolean z1) {
        service.updateNetworkState(z, z1);
    }

    public static void callRunScheduler(DownloadService service, Scheduler scheduler) {
        service.runScheduler(scheduler);
    }

    /**
     * Runs the saved scheduler inside the service at time (replacing the run set before); a time
     * of 0 or less only cancels it.
     */
    public static void scheduleRun(final DownloadService service, long time) {
        synchronized (service.lock) {
            if (service.scheduleTimer != null) {
                service.scheduleTimer.cancel();
                service.scheduleTimer = null;
            }
            if (time <= 0) {
                return;
            }
            service.scheduleTimer = new Timer();
            service.scheduleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        service.runScheduler(DownloadUtils.getSettings(service.getApplicationContext()).getScheduler());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }, Math.max(0L, time - System.currentTimeMillis()));
        }
    }

    /**
     * Starts the downloads marked as scheduled, in the given sort order.
     */
    public static void toggleScheduled(DownloadService service, int sort) {
        ArrayList<String> keys = new ArrayList<>();
        for (DownloadInfo info : DownloadManager.getInstance().getAllInfos(service.getApplicationContext())) {
            if (info.scheduled) {
                keys.add(info.getKey());
            }
        }
        service.startFromIds(sort, keys, false);
    }

    public static void callStartDownloads(DownloadService service, int i1, ArrayList list, boolean z) {
        service.startFromIds(i1, list, list == null || z);
    }

    public static Integer setBatteryStatus(DownloadService service, Integer integer) {
        service.batteryStatus = integer;
        return integer;
    }

    public static BroadcastHelper getBroadcastHelper(DownloadService service) {
        return service.broadcastHelper;
    }

    public static AtomicBoolean getDataPaused(DownloadService service) {
        return service.dataPaused;
    }

    public static AtomicBoolean getReady(DownloadService service) {
        return service.ready;
    }

    public static void callUpdateStatus(DownloadService service, int i1) {
        service.updateStatus(i1);
    }

    public static DownloadInfoCache getDownloadInfoCache(DownloadService service) {
        return service.infoCache;
    }

    public static AtomicInteger getPendingCount(DownloadService service) {
        return service.pendingCount;
    }

    public static Float setBatteryLevel(DownloadService service, Float f1) {
        service.batteryLevel = f1;
        return f1;
    }

    public static Set getActiveUrls(DownloadService service) {
        return service.activeUrls;
    }

    public static AtomicBoolean getMobileConnected(DownloadService service) {
        return service.mobileConnected;
    }

    public static AtomicBoolean getWifiConnected(DownloadService service) {
        return service.wifiConnected;
    }

    public static void callApplyDownloadUpdates(DownloadService service, HashMap map) {
        service.applyDownloadUpdates(map);
    }

    /** The wifi data-usage limit of the service (null when none is set). */
    public static DeviceConfig getWifiHolder(DownloadService service) {
        return service.wifiLimit;
    }

    /** The mobile data-usage limit of the service (null when none is set). */
    public static DeviceConfig getCpuHolder(DownloadService service) {
        return service.mobileLimit;
    }

    /** The combined wifi and mobile data-usage limit of the service (null when none is set). */
    public static DeviceConfig getScreenHolder(DownloadService service) {
        return service.wifiMobileLimit;
    }

    public static boolean setNotificationSound(DownloadService service, boolean enabled) {
        service.notificationSound.set(enabled);
        return enabled;
    }

    public static boolean setAutoResume(DownloadService service, boolean enabled) {
        service.autoResume.set(enabled);
        return enabled;
    }

    public static boolean setAutoRetry(DownloadService service, boolean enabled) {
        service.autoRetry.set(enabled);
        return enabled;
    }

    /**
     * The timer's periodic work: refreshes the foreground notification when notify is set, then
     * publishes the download states (force: the full broadcast even when nothing changed).
     */
    public static void runPeriodicCheck(DownloadService service, boolean notify, boolean force) {
        if (notify) {
            service.updateForegroundNotification();
        }
        service.broadcastStates(force);
    }

    /** Gives every queued download (not yet running) the status given and publishes the states. */
    public final void updateStatus(int status) {
        for (DownloadInfo info : infoCache.values()) {
            if (!listeners.containsKey(info.getKey())) {
                info.setStatus(status);
            }
        }
        broadcastStates(false);
    }

    /**
     * Applies a map of download id to (status, retry count) pairs, as putUuidHashPair fills it, to
     * the running and queued downloads with those ids, then publishes the states.
     */
    public final void applyDownloadUpdates(HashMap map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        List<DownloadInfo> infos = new ArrayList<>(infoCache.values());
        for (DownloadListener3 task : listeners.values()) {
            infos.add(task.getDownloadInfo());
        }
        for (DownloadInfo info : infos) {
            Object value = map.get(info.getId());
            if (value instanceof IntegerPair) {
                info.setStatus(((IntegerPair) value).getState()).setRetryCount(((IntegerPair) value).getRetries());
            }
        }
        broadcastStates(false);
    }

    /**
     * The action chosen for when downloads finish (-1: none). Once nothing runs or waits any more,
     * a set action ends the service the way the exit tile does.
     */
    public final void runFinishAction(int action) {
        if (action <= 0 || listeners.size() > 0 || infoCache.size() > 0) {
            return;
        }
        sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_exit_service_tile"));
    }

    /**
     * Starts the stored downloads that are neither completed nor running, at most limit of them,
     * through startDownloads in the given sort order.
     */
    public final void startTasks(int sort, int limit, boolean force, boolean paused) {
        List<DownloadInfo> picked = new ArrayList<>();
        for (DownloadInfo info : DownloadManager.getInstance().getAllInfos(getApplicationContext())) {
            if (picked.size() >= limit) {
                break;
            }
            if (!info.isCompleted() && !info.isRunningOrStopping() && !listeners.containsKey(info.getKey())) {
                picked.add(info);
            }
        }
        startDownloads(sort, picked, force, paused);
    }

    public static Executor getExecutor(DownloadService service) {
        return service.executor;
    }

    public static void callPauseAll(DownloadService service, boolean z) {
        service.stopAll(z);
    }

    public static int setPriority(DownloadService service, int i1) {
        service.priority = i1;
        return i1;
    }

    public static AtomicBoolean getSessionActive(DownloadService service) {
        return service.sessionActive;
    }

    public static AtomicBoolean getStopRequested(DownloadService service) {
        return service.stopRequested;
    }

    public static OverlayNotifier getOverlayNotifier(DownloadService service) {
        return service.overlayNotifier;
    }

    public static void callStartDownload(DownloadService service, DownloadInfo info, boolean z) {
        service.enqueue(info, z);
    }

    public static void callCheckQueue(DownloadService service) {
        service.startNextDownload(0);
    }

    public static void callPauseDownload(DownloadService service, DownloadInfo info, boolean z) {
        service.updateDownloadState(info, z);
    }

    public static ArrayList getPendingDownloads(DownloadService service) {
        return service.pendingDownloads;
    }

  public static void startAll(Context context, int sort) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class)
        .setAction("idm.internet.download.manager.adm.lite:action_start_all").putExtra("sort", sort));
  }

  public static void pauseAll(Context context) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_pause_all"));
  }

  public static void removeQueue(Context context, ArrayList<String> ids) {
    try {
      // Nothing is sent when the service is not running, so the removal request is dropped rather
      // than starting the service.
      if(!AppUtils.isServiceRunning(context)) return;
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_remove_queue");
      // A null ids list sends the action with no id extra.
      if(ids != null) {
        intent.putExtra("extra_download_info_ids", ids);
      }
      AppUtils.buildContextMenu(context, intent);
    } catch(Throwable ignore) {}
  }

  public static void setSmartDownload(Context context, boolean s) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_toggle_smart_download").putExtra("extra_data", s));
  }

  public static void toggleAll(Context context) {
    AppUtils.buildContextMenu(context, new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_toggle_all"));
  }

  public static void pauseDownload(Context context, DownloadInfo info) {
    try {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_pause");
      intent.putExtra("extra_download_info_uuid", info.getKey());
      AppUtils.buildContextMenu(context, intent);
    } catch(Throwable ignore) {}
  }

  public static void removeNonRunningTorrents(Context context, HashMap<String, String> map) {
    try {
      // Like removeQueue, this is skipped when the service is not running; failures are printed,
      // not thrown.
      if(!AppUtils.isServiceRunning(context)) return;
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:ACTION_REMOVE_NON_RUNNING_TORRENTS");
      intent.putExtra("extra_uuid_hash_pairs", map);
      AppUtils.buildContextMenu(context, intent);
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }

  public static void putUuidHashPair(Map m, DownloadInfo info) {
    // The key comes from one accessor and the value pairs the fixed 116 with another; both must
    // match how the map is read later.
    m.put(info.getId(), new IntegerPair(116, info.getRetryCount()));
  }

  public static void refreshDomainPartLimit(Context context) {
    if(AppUtils.isServiceRunning(context)) {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_refresh_domain_part_limit");
      AppUtils.buildContextMenu(context, intent);
    }
  }

  public static void refreshWebsiteLimit(Context context) {
    if(AppUtils.isServiceRunning(context)) {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_refresh_website_limit");
      AppUtils.buildContextMenu(context, intent);
    }
  }

  public static void refreshCredentials(Context context) {
    if(AppUtils.isServiceRunning(context)) {
      Intent intent = new Intent(context, DownloadService.class);
      intent.setAction("idm.internet.download.manager.adm.lite:action_refresh_credentials");
      AppUtils.buildContextMenu(context, intent);
    }
  }

  private void handleError(boolean wasMain, Throwable throwable) {
    // Vibration and toast are decided independently, so one error can trigger either, both or
    // neither.
    if(DownloadUtils.getSettings(getApplicationContext()).isVibrateOnErrorEnabled(true)) {
      DownloadUtils.vibrate(getApplicationContext(), 200L);
    }
    // A toast is always shown for errors off the main path; main-path errors are toasted only when
    // suppression is off.
    if(!wasMain || !DownloadUtils.getSettings(getApplicationContext()).isErrorToastSuppressed()) {
      DownloadUtils.showToast(getApplicationContext(), throwable.getMessage());
    }
  }

  private void attachBroadcastHelper() {
    try {
      // Attach failures are ignored, so the service keeps running without the helper.
      broadcastHelper.load(this, null);
    } catch(Throwable ignore) {}
  }

  private void stopDownloadNotifier() {
    try {
      // A local copy is taken so the null check and stop() use the same reference even if the
      // field changes meanwhile.
      DownloadNotifier notifier = this.notifier;
      if(notifier != null) {
        notifier.stop();
        notifier = null;
      }
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }

  private void refreshStatus() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusTask() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusCallback() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusRunnable() {
    AppUtils.refreshState(getApplicationContext());
  }

  private void refreshStatusOnMain() {
    AppUtils.refreshState(getApplicationContext());
  }

  @Override
  public boolean isDataUsageExceededLimitInCurrentSession() {
    return isOverDataLimit(getDataUsageSession());
  }

  @Override
  public boolean isLowBattery(Context context) {
    // Low battery needs known level and status, a threshold above zero and a status other than 2;
    // a threshold of 0 disables the check.
    return (batteryStatus != null && batteryLevel != null && DownloadUtils.getSettings(context).getLowBatteryThreshold() > 0 && batteryStatus != 2 && batteryLevel < DownloadUtils.getSettings(context).getLowBatteryThreshold());
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null if bound before onCreate has assigned the binder.
    return binder;
  }

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(IDMContextWrapper.wrap(base, DownloadUtils.getSettings(base).getLanguage()));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Flags are reset before any receiver or listener is registered, so callbacks never see state
    // left over from an earlier instance.
    DownloadUtils.serviceCreated = true;
    BrowserApp.initApp(getApplication(), getApplicationContext());
    closeAppRequested.set(false);
    active.set(false);
    destroyed.set(false);
    // Foreground mode is entered before the receiver and notifications are set up.
    updateForeground(true);
    binder = new DownloadBinder();
    overlayNotifier = new OverlayNotifier(this);
    IntentFilter f = new IntentFilter();
    f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_APP_RESUMED_OVERLAY_UPDATE");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_APP_STOPPED_OVERLAY_UPDATE");
    f.addAction(Intent.ACTION_BATTERY_CHANGED);
    f.addAction(Intent.ACTION_MEDIA_MOUNTED);
    f.addAction(Intent.ACTION_MEDIA_REMOVED);
    f.addAction(Intent.ACTION_MEDIA_EJECT);
    f.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
    f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_CHANGE");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_TOGGLE");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_DATA_USAGE_LIMIT_RESET");
    f.addAction("idm.internet.download.manager.adm.lite:action_exit_service_tile");
    f.addAction("idm.internet.download.manager.adm.lite:ACTION_SET_MEGA_SID");
    // The receiver registered here must be unregistered in onDestroy; it covers connectivity,
    // battery, storage media and app-specific actions.
    registerReceiver(receiver, f);
    try {
      // Clipboard monitoring is optional, and failing to attach the listener does not stop the
      // service from starting.
      if(DownloadUtils.getSettings(getApplicationContext()).isClipboardMonitoringEnabled()) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(clipListener);
      }
    } catch(Throwable ignore) {}
    startTimer();
    // Links older than the automation setting's days go (only finished ones when so chosen).
    DownloadManager.getInstance().getStore().purgeDownloads(DownloadUtils.getSettings(getApplicationContext()).getDeleteLinksAfterDays(), DownloadUtils.getSettings(getApplicationContext()).isDeleteOnlyFinishedLinks());
    sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_service_started"));
    // The tile update broadcast is sent only on Android N and later.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_tile_update"));
    }
  }

  @Override
  public void onDestroy() {
    // Clearing battery state makes isLowBattery return false until new ACTION_BATTERY_CHANGED data
    // arrives.
    batteryLevel = null;
    batteryStatus = null;
    destroyed.set(true);
    active.set(false);
    lastEventTime.set(0L);
    super.onDestroy();
    // A stop request without a close-app request hands off to shutdownWhenIdle, and no
    // service-stopped broadcast is sent on that path.
    if(stopRequested.get() && !closeAppRequested.get()) {
      stopIfIdle(DownloadService.this);
    } else {
      // close_app is true only when closing the app was requested and the close-on-exit preference
      // is on; that preference defaults to false.
      sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:action_service_stopped").putExtra("close_app", closeAppRequested.get() && DownloadUtils.getPreferences(getApplicationContext()).getBoolean("idm_pref_close_app_on_exit_click", false)));
    }
    // Wi-Fi is switched off only when both this flag and the network setting ask for it; any
    // failure here is swallowed so teardown continues.
    if(wifiDisableOnExit.get()) {
      try {
        if(DownloadUtils.getNetworkSettings(getApplicationContext(), false).isWifiOff()) {
          ((WifiManager) getSystemService(WIFI_SERVICE)).setWifiEnabled(false);
        }
      } catch(Throwable ignore) {}
    }
    try {
      if(timer != null) {
        timer.cancel();
        timer = null;
      }
    } catch(Exception ignore) {}
    if(notifier != null) {
      notifier.release();
      notifier = null;
    }
    // overlayNotifier is created unconditionally in onCreate, so it is not null-checked here,
    // unlike notifier and timer.
    overlayNotifier.postClear();
    releaseWakeLock(false);
    releaseWifiLock(false);
    try {
      // Unregistering can throw if the receiver was never registered; that is ignored so the
      // remaining teardown still runs.
      unregisterReceiver(receiver);
    } catch(Throwable ignore) {}
    try {
      // shutdownNow interrupts running tasks and drops queued ones; the executor cannot be reused
      // after this.
      executor.shutdownNow();
    } catch(Throwable ignore) {}
    stopForeground(true);
    // Kill the process after the requested delay, or once 3 s have passed since the recorded exit time
    int delay = killDelayMillis;
    // A positive killDelayMillis takes precedence over the exit-time rule; the process is killed
    // that many milliseconds after teardown, from the main looper.
    if(delay > 0) {
      mainHandler.postDelayed(() -> Process.killProcess(Process.myPid()), delay);
    } else if(DownloadUtils.exitTime.get() > 0L) {
      // Example: exit recorded 1200 ms ago gives elapsed 1200, so the kill is posted 1800 ms
      // later, keeping the 3000 ms total.
      long elapsed = System.currentTimeMillis() - DownloadUtils.exitTime.get();
      if(elapsed >= 3000L) {
        Process.killProcess(Process.myPid());
      } else {
        mainHandler.postDelayed(() -> Process.killProcess(Process.myPid()), 3000L - elapsed);
      }
    } else {
      // With no delay and no recorded exit time the process dies at once, so any work still posted
      // to mainHandler or the executor never runs.
      Process.killProcess(Process.myPid());
    }
  }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Clears every callback still pending on the main-thread mainHandler. A delayed task from
            // an earlier command can then no longer act after a new command has arrived.
            mainHandler.removeCallbacksAndMessages(null);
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
                    updateForeground(true);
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
                            manager.removePrimaryClipChangedListener(clipListener);
                        } catch (Throwable ignore) {
                        }
                        if (DownloadUtils.getSettings(getApplicationContext()).isSmartDownload()) {
                            manager.addPrimaryClipChangedListener(clipListener);
                        }
                    } catch (Throwable ignore) {
                    }
                }

                @Override
                public void run() {
                    // Counts the commands that are still being processed. The count is lowered at
                    // the end of run(), on every path, because the catch covers the whole body.
                    // The service only stops itself when the count drops to zero.
                    runningCount.incrementAndGet();
                    DownloadManager.getInstance().init(getApplicationContext());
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
                        if (!initialized.get()) {
                            initialized.set(true);
                            try {
                                // The wifi, wake and notification-sound settings, and the holders
                                // that follow, are only applied on API 23 and above. On older
                                // devices this whole block is skipped.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    updateWifiLock(DownloadUtils.getSettings(getApplicationContext()).isWifiLockEnabled());
                                    setWakeLock(DownloadUtils.getSettings(getApplicationContext()).isWakeLockEnabled());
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
                                                synchronized (pendingFiles) {
                                                    pendingFiles.add(filePath);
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
                                        updateForeground(false);
                                        break;
                                    case ACTION_CANCEL_ALL_NOTIFICATION:
                                        AppUtils.clearNotifications(getApplicationContext());
                                        paused.set(true);
                                        break;
                                    case ACTION_DELETE_LIST: {
                                        // The start flag is set before the list is resolved. If
                                        // nothing resolves, the else branch clears it again.
                                        startedFlag.set(true);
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
                                                    DownloadListener3 de = listeners.get(item.getKey());
                                                    if (de != null && de.getDownloadInfo() != null) {
                                                        running = true;
                                                        item = de.getDownloadInfo();
                                                    }
                                                    // Cancelling also covers items that are only queued
                                                    // in the binder. Errors are swallowed so the rest of
                                                    // the list is still handled.
                                                    binder.cancel(item.getKey());
                                                } catch (Throwable ignore) {
                                                }
                                                if (running) {
                                                    // A running item is fully deleted, and the
                                                    // persistence steps below are skipped for it.
                                                    deleteDownload(item, deleteFile, false, false);
                                                    continue;
                                                }
                                                try {
                                                    DownloadInfo info =
                                                            DownloadManager.getInstance()
                                                                    .getDao().
                                                                            findDownload(item.getTorrentSummary(), item.getKey());
                                                    if (info == null) {
                                                        DownloadUtils.deleteDownloadFiles(getApplicationContext(), item, deleteFile);
                                                    } else {
                                                        // The item is only handled again when both compared
                                                        // fields are different from the stored record. If
                                                        // just one of them matches, nothing is done here.
                                                        if (!info.getFolder().equals(item.getFolder()) && !info.getFileName().equals(item.getFileName())) {
                                                            DownloadUtils.deleteDownloadFiles(getApplicationContext(), item, deleteFile);
                                                        }
                                                    }

                                                } catch (Exception ignore) {
                                                }
                                                // Every item that is not running is added to the
                                                // batch save and persisted, even when the lookup
                                                // above threw an exception.
                                                uuidList.add(item.getKey());
                                                AppUtils.cancelNotification(DownloadService.this.getApplicationContext(), item);
                                            }
                                            // One batch save of all collected uuids. It runs after
                                            // the loop so the database is written once, not once
                                            // per item.
                                            DownloadManager.getInstance().saveAll(uuidList);
                                            uuidList.clear();
                                            infoList.clear();
                                            startedFlag.set(false);
                                        } else {
                                            startedFlag.set(false);
                                            updateForeground(false);
                                        }
                                        break;
                                    }
                                    case ACTION_EXIT_SERVICE:
                                        // The exit flag is set first. If downloads are still
                                        // running, they are paused, and the flag is left for later
                                        // code to finish the shutdown.
                                        stopRequested.set(true);
                                        // With no running listeners the service stops at once, and
                                        // its notifications are cleared.
                                        if (listeners.size() == 0) {
                                            AppUtils.clearNotifications(getApplicationContext());
                                            stopSelf();
                                        } else {
                                            stopAll(true);
                                        }
                                        break;
                                    case ACTION_MAIN_APP_STARTED:
                                        mainAppActive.set(true);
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
                                        broadcastHelper.load(DownloadService.this, intent.getStringExtra("extra_file_path"));
                                        break;
                                    case ACTION_STOP_ALL_NOTIFICATION:
                                        stopping.set(true);
                                        stopAll(true);
                                        break;
                                    case ACTION_PAUSE_ALL:
                                        stopAll(true);
                                        break;
                                    case ACTION_RESUME_ALL_NOTIFICATION: {
                                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Cancels the summary notification with the fixed id 1
                                        // before the downloads start again.
                                        manager.cancel(1);
                                        // When the ids extra is missing, null is passed, which is
                                        // the same value START_ALL uses to mean every download.
                                        callStartDownloads(DownloadService.this, AppUtils.getSortOrder(getApplicationContext(), -1), intent.getStringArrayListExtra("ids"), false);
                                        break;
                                    }
                                    case ACTION_START_ALL:
                                        startedFlag.set(true);
                                        callStartDownloads(DownloadService.this, intent.getIntExtra("sort", AppUtils.getSortOrder(getApplicationContext(), -1)), null, false);
                                        break;
                                    case ACTION_TOGGLE_ALL:
                                        // Works as a toggle. If nothing is running and nothing is
                                        // queued in the binder, everything starts. Otherwise
                                        // everything is paused. The quick-settings tile is asked
                                        // to redraw either way.
                                        if (listeners.size() <= 0 && binder.getCount() <= 0) {
                                            startedFlag.set(true);
                                            callStartDownloads(DownloadService.this, intent.getIntExtra("sort", AppUtils.getSortOrder(getApplicationContext(), -1)), null, false);
                                        } else {
                                            stopAll(true);
                                        }
                                        sendBroadcast(new Intent(ACTION_TILE_UPDATE));
                                        break;
                                    case ACTION_TOGGLE_SCHEDULED:
                                        if (listeners.size() <= 0 && binder.getCount() <= 0) {
                                            startedFlag.set(true);
                                            // Unlike START_ALL, the default sort here is -1 and
                                            // not the saved sort order.
                                            toggleScheduled(DownloadService.this, intent.getIntExtra("sort", -1));
                                        } else {
                                            stopAll(true);
                                        }
                                        sendBroadcast(new Intent(ACTION_TILE_UPDATE));
                                        break;
                                    case ACTION_TOGGLE_SMART_DOWNLOAD:
                                        if (intent.hasExtra("extra_data")) {
                                            DownloadUtils.getSettings(getApplicationContext()).setSmartDownload(
                                                    intent.getBooleanExtra("extra_data", DownloadUtils.getSettings(getApplicationContext()).isSmartDownload()), true);
                                            updateClipboardListener();
                                            updateForeground(false);
                                        }
                                        break;
                                    case ACTION_REMOVE_QUEUE: {
                                        ArrayList<String> infoIds = intent.getStringArrayListExtra("extra_download_info_ids");
                                        // Torrents are removed first. A null id list clears the
                                        // whole binder queue, while a list, even an empty one,
                                        // only cancels the ids it holds.
                                        if (notifier != null) {
                                            notifier.removeTorrents(infoIds);
                                        }
                                        if (infoIds == null) {
                                            binder.clearAll();
                                        } else {
                                            for (String infoId : infoIds) {
                                                binder.cancel(infoId);
                                            }
                                        }
                                    }
                                    break;
                                    // Only changes the app-top state when the extra is there. A
                                    // state broadcast is always sent.
                                    case ACTION_GET_STATE:
                                        if (intent.hasExtra("app_top")) {
                                            overlayNotifier.setForeground(intent.getBooleanExtra("app_top", overlayNotifier.isForeground()));
                                        }
                                        sendStates(true, false);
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
                                            overlayNotifier.postRefresh();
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
                                            if (notifier != null) {
                                                // All torrents are removed, presumably so that later
                                                // starts pick up the new settings. A failure is
                                                // ignored so the rest of the refresh still runs.
                                                notifier.removeAll();
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        overlayNotifier.postRefresh();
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
                                        int size = listeners.size();
                                        int c = binder.getCount();
                                        // The slots are the configured slot count plus the
                                        // reserved ones. Example: with 2 listeners, 3 queued, 3
                                        // configured and 1 reserved slot, i goes from 2 to 3.
                                        // Since 2+3 is greater than both, updateNotifications runs
                                        // twice.
                                        int slots = DownloadUtils.getSettings(getApplicationContext()).getSlotCount() + getExtraSlots();
                                        for (int i = size; i < slots; i++) {
                                            if ((size + c > i)) {
                                                updateForeground(false);
                                            }
                                        }
                                        break;
                                    }
                                    case ACTION_DOWNLOAD_LIST: {
                                        startedFlag.set(true);
                                        // Leaves the foreground state before starting the list.
                                        updateForeground(false);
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
                                            startDownloads(sort, infoList, false, false);
                                        } else {
                                            startedFlag.set(true);
                                            updateForeground(false);
                                        }
                                        break;
                                    }
                                    case ACTION_FORCE_DOWNLOAD_LIST: {
                                        startedFlag.set(true);
                                        updateForeground(false);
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
                                            startDownloads(sort, infoList, false, false);
                                        } else {
                                            startedFlag.set(true);
                                            updateForeground(false);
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
                                                addLinks(clip, true);
                                            } else if (DownloadUtils.isTumblr(clip)) {
                                                fetchLinks(clip, SocialMediaSite.TUMBLR, secureUri, true);
                                            } else if (DownloadUtils.isReddit(clip)) {
                                                fetchLinks(clip, SocialMediaSite.REDDIT, secureUri, true);
                                            } else if (DownloadUtils.isTwitter(clip)) {
                                                fetchLinks(clip, SocialMediaSite.TWITTER, secureUri, true);
                                            } else if (DownloadUtils.isPinterest(clip)) {
                                                addSiteLink(clip, SocialMediaSite.PINTEREST, secureUri, true);
                                            } else if (DownloadUtils.isGoogleAppImage(clip)) {
                                                addSiteLink(clip, SocialMediaSite.GOOGLE_APP_IMAGE, secureUri, true);
                                            } else if (DownloadUtils.isTikTok(clip)) {
                                                addSiteLink(clip, SocialMediaSite.TIKTOK, secureUri, true);
                                            } else if (!DownloadUtils.isSupportedSite(clip)) {
                                                final List<String> titles = intent.getStringArrayListExtra("extra_title");
                                                final String cookies = intent.getStringExtra("extra_cookies");
                                                final String userAgent = intent.getStringExtra("extra_useragent");
                                                final String referrer = intent.getStringExtra("extra_referer");
                                                final String headers = intent.getStringExtra("extra_headers");
                                                startTask(uris, titles, cookies, referrer, headers, false, userAgent, secureUri, true);
                                            }
                                        } else {
                                            final List<String> titles = intent.getStringArrayListExtra("extra_title");
                                            final String cookies = intent.getStringExtra("extra_cookies");
                                            final String userAgent = intent.getStringExtra("extra_useragent");
                                            final String referrer = intent.getStringExtra("extra_referer");
                                            final String headers = intent.getStringExtra("extra_headers");
                                            startTask(uris, titles, cookies, referrer, headers, false, userAgent, secureUri, true);
                                        }
                                        break;
                                    }
                                    case ACTION_MAIN_APP_STOPPED: {
                                        // Marking the main app inactive is done first. The
                                        // settings it sent are then applied, if there are any.
                                        mainAppActive.set(false);
                                        final HashMap<String, String> items = (HashMap<String, String>) intent.getSerializableExtra("items");
                                        if (items != null) {
                                            DownloadUtils.getSettings(getApplicationContext()).applyItems(getApplicationContext(), items);
                                        }
                                        overlayNotifier.setForeground(false);
                                        try {
                                            // Only now are the files queued by
                                            // DELETE_FILE_BROAD_CAST deleted, after the main app
                                            // has stopped. The set is emptied whatever happens to
                                            // each delete.
                                            synchronized (pendingFiles) {
                                                for (String filePath : pendingFiles) {
                                                    StorageFile file = new StorageFile(filePath);
                                                    file.delete();
                                                }
                                                pendingFiles.clear();
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        updateForeground(false);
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
                                                        DownloadListener3 de = listeners.get(intentUuid);
                                                        if (de != null) {
                                                            download = de.getDownloadInfo();
                                                            download.syncTorrent(db);
                                                            db = download;
                                                        }
                                                        download = db;
                                                    } catch (Throwable ignore) {
                                                    }
                                                } else {
                                                    try {
                                                        DownloadListener3 de = listeners.get(intentUuid);
                                                        if (de != null) {
                                                            download = de.getDownloadInfo();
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
                                                DownloadListener3 de = listeners.get(source.getKey());
                                                if (de != null) {
                                                    download = de.getDownloadInfo();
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
                                                    if (download.isCancelable()) {
                                                        decryptFile(DownloadService.this, download);
                                                    } else if (download.isPostProcessState(true, true)) {
                                                        mergeFiles(DownloadService.this, download, intent.getBooleanExtra("extra_use_phone_storage", false),
                                                                intent.getBooleanExtra("extra_skip_missing_parts", false));
                                                    } else {
                                                        // one handed over unstored (the browser's start) joins the list
                                                        DownloadManager.getInstance().getStore().addDownload(download, null, false);
                                                        download.setForceDisabled(true);
                                                        forcedKeys.add(download.getKey());
                                                        enqueue(download, true);
                                                    }
                                                } else {
                                                    updateForeground(false);
                                                }
                                                break;
                                            case ACTION_DOWNLOAD:
                                            case ACTION_RESUME_NOTIFICATION:
                                                if (download != null) {
                                                    if (download.isCancelable()) {
                                                        decryptFile(DownloadService.this, download);
                                                    } else if (download.isPostProcessState(true, true)) {
                                                        mergeFiles(DownloadService.this, download, intent.getBooleanExtra("extra_use_phone_storage", false),
                                                                intent.getBooleanExtra("extra_skip_missing_parts", false));
                                                    } else {
                                                        enqueue(download, true);
                                                    }
                                                } else {
                                                    updateForeground(false);
                                                }
                                                break;
                                            case ACTION_PAUSE:
                                            case ACTION_PAUSE_NOTIFICATION:
                                                if (download != null) {
                                                    updateDownloadState(download, true);
                                                } else {
                                                    updateForeground(false);
                                                }
                                                break;
                                            case ACTION_STOP_NOTIFICATION:
                                                if (download != null) {
                                                    // The item is changed by the call, with true, before
                                                    // it is paused, which marks this as a stop and not a
                                                    // plain pause.
                                                    updateDownloadState(download.setPreview(true), true);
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
                                                    updateForeground(false);
                                                }
                                                break;
                                            case ACTION_DELETE:
                                                if (download != null) {
                                                    deleteDownload(download, intent.getBooleanExtra("extra_delete_file", false), true, true);
                                                } else {
                                                    updateForeground(false);
                                                }
                                                break;
                                            case ACTION_TORRENT_APPLY_CHANGE:
                                                // Nothing is done without torrent data. No broadcast
                                                // is sent in that case.
                                                if (download != null && download.getTorrent() != null) {
                                                    download.getTorrent().setReady(intent.getBooleanExtra("ext_resume_file_change", false));
                                                    enqueue(download, true);
                                                }
                                                break;
                                            case ACTION_TORRENT_FORCE_RECHECK:
                                                // The torrent manager is prepared before it is used
                                                // below. Any failure is reported through the status
                                                // broadcast, not thrown.
                                                initNotifier();
                                                try {
                                                    if (download != null && !TextUtils.isEmpty(download.getTorrentSummary())) {
                                                        updateForeground(false);
                                                        final boolean success = notifier.recheck(download);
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
                                                if (notifier != null) {
                                                    try {
                                                        // Every outcome sends exactly one status broadcast.
                                                        // A false result and a missing torrent both give the
                                                        // same message.
                                                        if (download != null && download.getTorrent() != null) {
                                                            final boolean success = notifier.announce(download.getTorrentSummary());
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
                    runningCount.decrementAndGet();
                    try {
                        // The service only stops itself when this was the last active command, the
                        // intent had an action, and nothing is running or queued.
                        if (runningCount.get() <= 0) {
                            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                                if (listeners.size() == 0 && binder.getCount() == 0) {
                                    stopIfIdle(DownloadService.this);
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

    public void onDownloadFinish(DownloadInfo downloadInfo, boolean success) {
        // The result of this call is discarded.
        downloadInfo.getKey();
        // Computed once, before any removal below, so both branches see whether the task was
        // registered when the callback arrived.
        boolean containsKey = listeners.containsKey(downloadInfo.getKey());
        // The locks are reapplied and the flag is set only for a registered download where the
        // first check is false. Quiet mode skips both.
        if (!downloadInfo.isRestarted() && containsKey) {
            if (!quiet.get()) {
                downloadInfo.setRestarted(true);
                DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTime());
                DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTime());
            }
        }
        // On failure the task leaves the map, is saved through the queue with false, and loses its
        // overlay entry. The toast appears only when the error setting is on.
        if (!success) {
            if (containsKey) {
                listeners.remove(downloadInfo.getKey());
            }
            DownloadManager.getInstance().getTaskQueue().saveTask(downloadInfo, false);
            overlayNotifier.postDismiss(downloadInfo.getKey());
            if (DownloadUtils.getSettings(getApplicationContext()).isShowErrors()) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.download_error, downloadInfo.getFileName()));
            }
        } else {
            // With overlay permission, the overlay on and its windows combined, the overlay shows
            // an HTML summary and the progress value returned by appendHtml. Otherwise it shows
            // this single download.
            if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
                StringBuilder info = new StringBuilder();
                float progress = buildSpeedSummary(info);
                overlayNotifier.postCombined(Html.fromHtml(info.toString()), progress);
            } else {
                overlayNotifier.postDownload(downloadInfo);
            }
        }
        // These holders are new on every call. buildMessage fills them, and because Java evaluates
        // arguments left to right, paused.get() and errorCount.get() read the filled values.
        // Moving those reads before the buildMessage call would pass the initial false and 0.
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        // In quiet mode a notification is posted, with the quiet flag true, only when the
        // notification manager is not disabled. Otherwise the settings choose between a
        // notification and the plain status line.
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, false, paused.get(), locks, errorCount.get());
            } else {
                AppUtils.showStatus(this, downloadInfo);
            }
        }
        // Listeners are notified of the changed info before notifications are refreshed.
        sendInfoBroadcast(downloadInfo);
        updateForegroundNotification();
    }

    public void onTaskStart(TorrentTask task) {
        task.getInfo().getKey();
        task.getInfo().resetRetries();
        // The presence check uses the key from the info, but the put uses task.getInfo().getKey(). An entry
        // already found is left untouched.
        if (!listeners.containsKey(task.getInfo().getKey())) {
            listeners.put(task.getInfo().getKey(), new ServiceListenerAdapter(task));
        }
        if (!locks.containsKey(task.getInfo().getKey())) {
            locks.put(task.getInfo().getKey(), task);
        }
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, false, paused.get(), locks, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = buildSpeedSummary(info);
            overlayNotifier.postCombined(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.postDownload(task.getInfo());
        }
        sendInfoBroadcast(task.getInfo());
    }

    public void onTaskEnd(TorrentTask task, boolean success) {
        task.getInfo().getKey();
        // Same flow as onDownloadFinish, but applied to the info owned by the task.
        boolean containsKey = listeners.containsKey(task.getInfo().getKey());
        if (!task.getInfo().isRestarted() && containsKey) {
            if (!quiet.get()) {
                task.getInfo().setRestarted(true);
                DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTime());
                DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTime());
            }
        }
        if (!success) {
            if (containsKey) {
                listeners.remove(task.getInfo().getKey());
            }
            DownloadManager.getInstance().getTaskQueue().saveTask(task.getInfo(), false);
            // The overlay entry is removed by task id here, where onDownloadFinish uses the key
            // from the info.
            overlayNotifier.postDismiss(task.getInfo().getKey());
            if (DownloadUtils.getSettings(getApplicationContext()).isShowErrors()) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.download_error, task.getInfo().getFileName()));
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
                StringBuilder info = new StringBuilder();
                float progress = buildSpeedSummary(info);
                overlayNotifier.postCombined(Html.fromHtml(info.toString()), progress);
            } else {
                overlayNotifier.postDownload(task.getInfo());
            }
        }
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, false, paused.get(), locks, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        sendInfoBroadcast(task.getInfo());
        updateForegroundNotification();
    }

    public void onMoveFile(TorrentTask task, float progress) {
        // Sets the state and then the move progress. The state value is the same one used in
        // onMoveFileFinish.
        task.getInfo().setStatus(158);
        task.getInfo().setRatio(progress);
        Logger.debug("DownloadService", "onMoveFile()");
    }

    public void onStateChanged(TorrentTask task) {
        // Notifications are refreshed only the first time each of these states is reported
        boolean update = false;
        if (task.getInfo().getStatus() == 133) {
            if (!task.isPausing()) {
                task.setPausing(true);
                update = true;
            }
        } else if (task.getInfo().getStatus() == 136) {
            if (!task.isStopping()) {
                task.setStopping(true);
                update = true;
            }
        } else if (task.getInfo().getStatus() == 134) {
            if (!task.isFinishing()) {
                task.setFinishing(true);
                update = true;
            }
        } else if (task.getInfo().getStatus() == 137) {
            if (!task.isVerifying()) {
                task.setVerifying(true);
                update = true;
            }
        }
        if (update) {
            AtomicBoolean paused = new AtomicBoolean(false);
            StringBuilder title = new StringBuilder();
            StringBuilder message = new StringBuilder();
            AtomicInteger errorCount = new AtomicInteger(0);
            if (quiet.get()) {
                if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
                }
            } else {
                if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                    AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, false, paused.get(), locks, errorCount.get());
                } else {
                    AppUtils.showStatus(this, task.getInfo());
                }
            }
            sendInfoBroadcast(task.getInfo());
        }
    }

    public void onMoveFileFinish(TorrentTask task, String dest, String file) {
        task.getInfo().setStatus(158);
        // Completion forces progress to 100 before the destination and file name are stored.
        task.getInfo().setRatio(100.0F);
        task.getInfo().setFolder(dest);
        task.getInfo().setFileName(file);
        Logger.debug("DownloadService", "onMoveFileFinish()");
    }

    public void onTaskUpdate(TorrentTask task) {
        // Ongoing updates use the idle lock timings. Quiet mode never takes the locks.
        if (!quiet.get()) {
            DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTimeIdle());
            DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTimeIdle());
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = buildSpeedSummary(info);
            overlayNotifier.postCombined(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.postDownload(task.getInfo());
        }
    }

    public void onTrackersReplaced(TorrentTask task) {
        String uuid = task.getInfo().getKey();
        // The tracker value is set to null before the queue persists the trackers, so the stored
        // record reflects that change.
        task.getInfo().getTorrent().setTrackerUrls(null);
        DownloadManager.getInstance().getTaskQueue().updateTrackers(task.getInfo());
        // Any Throwable while building or sending the broadcast is ignored. The persistence call
        // above has already run by then.
        try {
            ArrayList<Tracker> trackerList = task.getInfo().getTorrent().getTrackerList();
            Intent i = new Intent("idm.internet.download.manager.adm.lite:ACTION_TRACKER_REPLACED");
            i.putExtra("extra_download_info_uuid", uuid);
            i.putExtra("extra_tracker_list", trackerList);
            sendBroadcast(i);
            // The list is cleared only after sendBroadcast returns.
            trackerList.clear();
        } catch (Throwable e) {
            /* Ignore */
        }
    }

    public void onTaskCreated(TorrentTask task) {
        task.getInfo().getKey();
        // Unlike the other callbacks, creation puts both entries unconditionally, which replaces
        // any existing entries with the same id.
        listeners.put(task.getInfo().getKey(), new ServiceListenerAdapter(task));
        locks.put(task.getInfo().getKey(), task);
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, false, paused.get(), locks, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (!quiet.get()) {
            // The final lock timings apply only when the checked value is zero or negative and the
            // download has not started, and never in quiet mode.
            if (task.getInfo().getDownloadedBytes() <= 0L && !task.isDownloadStarted()) {
                DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTimeFinal());
                DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTimeFinal());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = buildSpeedSummary(info);
            overlayNotifier.postCombined(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.postDownload(task.getInfo());
        }
        sendInfoBroadcast(task.getInfo());
    }

    public void onTaskError(TorrentTask task, DownloadError error) {
        // All error handling is delegated, so no map, overlay or notification update happens in
        // this method.
        handleError(task.getInfo(), error);
    }

    /**
     * A download that failed: it takes the error's code as its state and its text as message,
     * leaves the running list, is stored and published, and the next queued download starts.
     */
    public final void handleError(DownloadInfo info, DownloadError error) {
        info.setStatus(error.getErrorCode()).setMessage(error.getMessage());
        listeners.remove(info.getKey());
        try {
            DownloadManager.getInstance().getDao().update(info);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        overlayNotifier.postDismiss(info.getKey());
        sendInfoBroadcast(info);
        startNextDownload(0);
    }

    public void onTaskResumed(TorrentTask task) {
        task.getInfo().getKey();
        if (!listeners.containsKey(task.getInfo().getKey())) {
            listeners.put(task.getInfo().getKey(), new ServiceListenerAdapter(task));
        }
        if (!locks.containsKey(task.getInfo().getKey())) {
            locks.put(task.getInfo().getKey(), task);
        }
        // If the state matches any of the three listed values, it is replaced before the
        // notification is built, so the notification shows the new state.
        if (DownloadUtils.matchesState(task.getInfo().getStatus(), 0, 106, 102)) {
            task.getInfo().setStatus(134);
        }
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, false, paused.get(), locks, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = buildSpeedSummary(info);
            overlayNotifier.postCombined(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.postDownload(task.getInfo());
        }
        sendInfoBroadcast(task.getInfo());
    }

    public void onTaskProgress(TorrentTask task) {
        // The result of this call is discarded. Progress only refreshes the notification, the
        // overlay and listeners, and never touches the maps or locks.
        task.getInfo().getKey();
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, false, paused.get(), locks, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = buildSpeedSummary(info);
            overlayNotifier.postCombined(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.postDownload(task.getInfo());
        }
        sendInfoBroadcast(task.getInfo());
    }

    /**
     * A finished download or torrent: the sound and vibration the notification page chooses, with
     * the complete-all ringtone once nothing else runs or waits.
     */
    private void triggerCompletionAlert() {
        DownloadUtils.triggerCompletionAlert(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getCompletionAlert(), DownloadUtils.getSettings(getApplicationContext()).getAlertRingtone(listeners.size() == 0 && infoCache.size() == 0 ? "complete_all" : "complete"));
    }

    public void onTorrentFinished(final TorrentTask torrent, boolean useNormal) {
        DownloadNotifier.hashOf(torrent.getInfo());
        // The listener is removed before the summary is built, so this torrent is no longer
        // counted as active in it.
        listeners.remove(torrent.getInfo().getKey());
        torrent.getInfo().resetProgress();
        // Stored before any notification or file handling, so a later exception below still leaves
        // the store updated.
        DownloadManager.getInstance().getStore().updateInfo(torrent.getInfo(), false);
        final AtomicBoolean interrupted = new AtomicBoolean(false);
        final StringBuilder fileName = new StringBuilder();
        final StringBuilder fileTitle = new StringBuilder();
        final AtomicInteger progress = new AtomicInteger(0);
        if (silent.get()) {
            if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), locks, progress.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                if (DownloadUtils.getSettings(getApplicationContext()).isHideFinishedNotification()) {
                    AppUtils.clearSummaryNotification(getApplicationContext());
                } else {
                    AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), locks, progress.get());
                }
            } else {
                if (DownloadUtils.getSettings(getApplicationContext()).isHideFinishedNotification()) {
                    AppUtils.cancelNotification(getApplicationContext(), torrent.getInfo());
                } else {
                    AppUtils.updateNotification(this, torrent.getInfo());
                }
            }
            if (DownloadUtils.getSettings(getApplicationContext()).isToastOnComplete()) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.download_complete, torrent.getInfo().getFileName()));
            }
        }
        // dismissed unless the setting asks to wait until nothing is queued or running
        boolean refresh = true;
        // When the setting is on, the overlay stays until the queue cache is empty and no listener
        // remains; otherwise it is dismissed for every finished torrent.
        if (DownloadUtils.getSettings(getApplicationContext()).isDismissWhenIdle()) {
            refresh = false;
            if (infoCache.size() == 0) {
                refresh = true;
            }
            // The listener for this torrent was already removed at the top of this method, so it
            // does not count against the idle check here.
            refresh = (refresh && listeners.size() == 0);
        }
        if (refresh) {
            overlayNotifier.postDismiss(DownloadNotifier.hashOf(torrent.getInfo()));
        }
        sendInfoBroadcast(torrent.getInfo());
        int promptId = -1;
        // The finish action and completion alert run only for user-visible, non-"normal"
        // completions; promptId stays -1 otherwise and is passed on to runFinishAction as is.
        if (!silent.get() && !useNormal) {
            promptId = DownloadUtils.resolveFinishAction(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getFinishAction());
            triggerCompletionAlert();
        }
        // Any failure starting the media scanner is swallowed so that it cannot stop the cleanup
        // and finish action that follow.
        try {
            if (!torrent.getInfo().isFromCache() && !useNormal) {
                AppUtils.startServiceCompat(getApplicationContext(), new Intent(getApplicationContext(), MediaScannerService.class).setAction("idm.internet.download.manager.adm.lite:action_media_scanner").putExtra("path", new StorageFile(torrent.getInfo().getFolder(), torrent.getInfo().getFileName()).getPath()));
            }
        } catch (final Throwable t) {
        }
        // With this preference set, the two files from getTorrent() are deleted and the task is removed
        // instead of being marked completed; the info is still published once more so observers
        // see status 107.
        if (DownloadUtils.getPreferences(getApplicationContext()).getBoolean("idm_pref_remove_link_download_finish")) {
            DownloadUtils.deleteFile(torrent.getInfo().getTorrent().getBaseName());
            DownloadUtils.deleteFile(torrent.getInfo().getTorrent().getDirPath());
            torrent.remove(false);
            DownloadManager.getInstance().removeTask(torrent.getInfo().getKey());
            torrent.getInfo().setSubStatus(torrent.getInfo().getStatus());
            torrent.getInfo().setStatus(107);
            sendInfoBroadcast(torrent.getInfo());
        } else {
            markCompleted(torrent.getInfo());
        }
        // Runs on both branches above, after the task is either removed or marked completed.
        startNextDownload(0);
        runFinishAction(promptId);
    }

    @Override
    public ip_filter getIpFilter() {
        return broadcastHelper.getFilter();
    }

    @Override
    public void onResult(final boolean loaded, final String path) {
        new StringBuilder().append(DownloadUtils.isEmpty(path) ? "null" : path).append(": ").append(loaded).toString();
        // The running notifier gets the current filter whether loading succeeded or not.
        if (notifier != null && notifier.isRunning()) {
            notifier.setIpFilter(broadcastHelper.getFilter());
        }
        // A filter that failed to load is stored as the new path, and a reload is queued off this
        // thread, only when the path is non-empty and differs from the saved one. Requiring a
        // different path stops the same failing path from queuing a reload again on each callback.
        if (!loaded && !DownloadUtils.isEmpty(path) && (DownloadUtils.isEmpty(DownloadUtils.getSettings(getApplicationContext()).getIpFilterPath()) || !path.equals(DownloadUtils.getSettings(getApplicationContext()).getIpFilterPath()))) {
            DownloadUtils.getSettings(getApplicationContext()).setIpFilterPath(path);
            DownloadUtils.getPreferences(getApplicationContext()).putString("prev_ip_filter_path", path);
            JsonHelper.getInstance().execute(() -> broadcastHelper.load(DownloadService.this, path));
        }
    }

    public void onTorrentStopped(TorrentTask torrent, boolean skipNotify) {
        // Only acts when the caller skips the notify step or the torrent reports itself stopped;
        // otherwise the call does nothing.
        if ((skipNotify || torrent.isStopped())) {
            DownloadNotifier.hashOf(torrent.getInfo());
            // Read before any change, so the store and notification work below happens only for a
            // torrent this service was still tracking, while the overlay is dismissed in every
            // case.
            boolean isListener = listeners.containsKey(torrent.getInfo().getKey());
            overlayNotifier.postDismiss(DownloadNotifier.hashOf(torrent.getInfo()));
            if (isListener) {
                torrent.getInfo().onTorrentStopped();
                // A failure to save progress must not block the listener removal and notification
                // update below.
                try {
                    DownloadManager.getInstance().getStore().updateProgress(torrent.getInfo().getKey(), torrent.getInfo().getStatus());
                } catch (final Throwable t) {
                }
                listeners.remove(torrent.getInfo().getKey());
                torrent.getInfo().resetRetries();
                final AtomicBoolean interrupted = new AtomicBoolean(false);
                final StringBuilder fileName = new StringBuilder();
                final StringBuilder fileTitle = new StringBuilder();
                final AtomicInteger progress = new AtomicInteger(0);
                if (silent.get()) {
                    if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), locks, progress.get());
                    }
                } else {
                    if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                        AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), locks, progress.get());
                    } else {
                        AppUtils.updateNotification(this, torrent.getInfo());
                    }
                }
                sendInfoBroadcast(torrent.getInfo());
            }
            // Runs even for torrents that were not tracked, so queued work can move forward after
            // any stop.
            startNextDownload(0);
        }
    }

    public void onTorrentError(TorrentTask listener) {
        DownloadNotifier.hashOf(listener.getInfo());
        // All tracking for the failed torrent is dropped before the summary is built, so it no
        // longer counts as active there.
        listeners.remove(listener.getInfo().getKey());
        listener.getInfo().resetRetries();
        listener.getInfo().setStatus(107);
        try {
            locks.remove(listener.getInfo().getKey());
        } catch (final Exception ex) {
        }
        final AtomicBoolean interrupted = new AtomicBoolean(false);
        final StringBuilder fileName = new StringBuilder();
        final StringBuilder fileTitle = new StringBuilder();
        final AtomicInteger progress = new AtomicInteger(0);
        if (silent.get()) {
            if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), locks, progress.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), locks, progress.get());
            } else {
                AppUtils.cancelNotification(this, listener.getInfo());
            }
        }
        // Removed from the manager only after notifications are handled, then the overlay,
        // observers and the ended hook follow, and pending downloads are checked last.
        DownloadManager.getInstance().removeTask(listener.getInfo().getKey());
        overlayNotifier.postDismiss(DownloadNotifier.hashOf(listener.getInfo()));
        sendInfoBroadcast(listener.getInfo());
        startNextDownload(0);
        startNextDownload(0);
    }

    public final void startDownload(final DownloadInfo info) {
        // Null info and keys already in listeners or in the queue cache are ignored, so repeated
        // calls never start a second task for one key.
        if (info != null && !listeners.containsKey(info.getKey())) {
            if (!infoCache.containsKey(info.getKey())) {
                updateForeground(false);
                final DownloadListener2 listener = new DownloadListener2(info, getApplicationContext());
                // The task is registered in both maps before download() is called, so callbacks it
                // fires right away can find it.
                listeners.put(info.getKey(), listener);
                locks.put(info.getKey(), listener);
                final DownloadRequest2 downloadRequest = new DownloadRequest2.Builder().setInfo(info).build();
                try {
                    DownloadManager.getInstance().download(this, downloadRequest, info.getKey(), new CallbackWrapper(listener));
                } catch (final Exception ex) {
                    sendInfoBroadcast(info.setStatus(130).setMessage(ex.getMessage()));
                }
            }
        }
    }

    public final void stopDownload(final DownloadInfo info, final boolean deleteTorrent, final boolean prompt, final boolean notify) {
        // Unlike startDownload, info must not be null here; its key is read at once.
        final boolean inListeners = listeners.containsKey(info.getKey());
        if (inListeners) {
            DownloadManager.getInstance().cancel(info.getKey());
            listeners.get(info.getKey()).getDownloadInfo().setAutoStart(true);
        }
        // Three paths follow: a queued entry is dropped straight from the cache, an entry with
        // isTorrentInfo() set goes through the torrent notifier, and anything else goes through
        // DownloadManager.
        final boolean inQueue = infoCache.containsKey(info.getKey());
        // Looked up before resetRetries() is called on info, so the stored copy can be compared with the
        // current one.
        final DownloadInfo prevInfo = DownloadManager.getInstance().getStore().find(info.getTorrentSummary(), info.getKey());
        info.resetRetries();
        if (inQueue) {
            infoCache.remove(info.getKey());
            try {
                // Files are deleted when no stored copy exists, or when both the value from getFolder()
                // and the value from getFileName() differ from the stored copy.
                if (prevInfo != null) {
                    if (!prevInfo.getFolder().equals(info.getFolder()) && !prevInfo.getFileName().equals(info.getFileName())) {
                        DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                    }
                } else {
                    DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                }
            } catch (final Exception ex2) {
            }
            DownloadManager.getInstance().removeTask(info.getKey());
            info.setStatus(107);
            if (notify) {
                sendInfoBroadcast(info);
            }
            startNextDownload(0);
            try {
                locks.remove(info.getKey());
            } catch (final Exception ex3) {
            }
            final AtomicBoolean interrupted = new AtomicBoolean(false);
            final StringBuilder fileName = new StringBuilder();
            final StringBuilder fileTitle = new StringBuilder();
            final AtomicInteger progress = new AtomicInteger(0);
            if (silent.get()) {
                if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), locks, progress.get());
                }
            } else {
                if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                    AppUtils.showSummaryNotification(this, buildNotificationText(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), locks, progress.get());
                } else {
                    AppUtils.updateNotification(this, info);
                }
            }
            overlayNotifier.postDismiss(info.getKey());
        } else {
            if (info.isTorrentInfo()) {
                boolean b = false;
                // A torrent still held by the notifier is marked 113 and handed to removeTorrent,
                // which is expected to finish the stop; only when the notifier does not hold it is
                // the cleanup done here.
                if (notifier != null && notifier.hasTorrent(info.getKey(), DownloadNotifier.hashOf(info))) {
                    b = true;
                }
                if (b) {
                    // The tracked listener's own info is marked as well, since it can be a
                    // different object from the info passed in.
                    if (listeners.containsKey(info.getKey())) {
                        listeners.get(info.getKey()).getDownloadInfo().setStatus(113);
                    }
                    info.setStatus(113);
                    if (notify) {
                        sendInfoBroadcast(info);
                    }
                    notifier.removeTorrent(info, deleteTorrent);
                } else {
                    listeners.remove(info.getKey());
                    try {
                        if (prevInfo != null) {
                            if (!prevInfo.getFolder().equals(info.getFolder()) && !prevInfo.getFileName().equals(info.getFileName())) {
                                DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                            }
                        } else {
                            DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                        }
                    } catch (final Exception ex4) {
                    }
                    DownloadManager.getInstance().removeTask(info.getKey());
                    info.setStatus(107);
                    overlayNotifier.postDismiss(info.getKey());
                    if (notify) {
                        sendInfoBroadcast(info);
                    }
                    startNextDownload(0);
                    boolean contains;
                    // Membership is read before removal, so a later grouped summary is shown only
                    // for a task that was tracked in locks; otherwise the single notification
                    // is cancelled.
                    try {
                        contains = locks.containsKey(info.getKey());
                    }
                    catch (final Exception ex5) {
                        contains = false;
                    }
                    if (contains) {
                        try {
                            locks.remove(info.getKey());
                        } catch (final Exception ex5) {
                        }
                    }
                    final AtomicBoolean interrupted2 = new AtomicBoolean(false);
                    final StringBuilder fileName2 = new StringBuilder();
                    final StringBuilder fileTitle2 = new StringBuilder();
                    final AtomicInteger progress2 = new AtomicInteger(0);
                    if (silent.get()) {
                        if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                            AppUtils.showSummaryNotification(this, buildNotificationText(interrupted2, fileName2, fileTitle2, progress2), fileName2, fileTitle2, true, interrupted2.get(), locks, progress2.get());
                        }
                    } else {
                        if (contains && DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                            AppUtils.showSummaryNotification(this, buildNotificationText(interrupted2, fileName2, fileTitle2, progress2), fileName2, fileTitle2, false, interrupted2.get(), locks, progress2.get());
                        } else {
                            AppUtils.cancelNotification(getApplicationContext(), info);
                        }
                    }
                }
            } else {
                // A task that the manager is not running is cleaned up here right away; a running
                // one is only marked 113 and left to DownloadManager.stop to end.
                if (!DownloadManager.getInstance().isRunning(info.getKey())) {
                    listeners.remove(info.getKey());
                    try {
                        // Files are deleted here without comparing against the stored copy.
                        DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                    } catch (final Exception ex6) {
                    }
                    DownloadManager.getInstance().removeTask(info.getKey());
                    info.setStatus(107);
                    overlayNotifier.postDismiss(info.getKey());
                    if (notify) {
                        sendInfoBroadcast(info);
                    }
                    startNextDownload(0);
                    boolean contains2;
                    try {
                        contains2 = locks.containsKey(info.getKey());
                    }
                    catch (final Exception ex7) {
                        contains2 = false;
                    }
                    if (contains2) {
                        try {
                            locks.remove(info.getKey());
                        } catch (final Exception ex7) {
                        }
                    }
                    final AtomicBoolean interrupted3 = new AtomicBoolean(false);
                    final StringBuilder fileName3 = new StringBuilder();
                    final StringBuilder fileTitle3 = new StringBuilder();
                    final AtomicInteger progress3 = new AtomicInteger(0);
                    if (silent.get()) {
                        if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                            AppUtils.showSummaryNotification(this, buildNotificationText(interrupted3, fileName3, fileTitle3, progress3), fileName3, fileTitle3, true, interrupted3.get(), locks, progress3.get());
                        }
                    } else {
                        if (contains2 && DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                            AppUtils.showSummaryNotification(this, buildNotificationText(interrupted3, fileName3, fileTitle3, progress3), fileName3, fileTitle3, false, interrupted3.get(), locks, progress3.get());
                        } else {
                            AppUtils.cancelNotification(getApplicationContext(), info);
                        }
                    }
                } else {
                    if (listeners.containsKey(info.getKey())) {
                        listeners.get(info.getKey()).getDownloadInfo().setStatus(113);
                    }
                    info.setStatus(113);
                    if (notify) {
                        sendInfoBroadcast(info);
                    }
                    DownloadManager.getInstance().stop(info.getKey(), deleteTorrent);
                }
            }
        }
        // Pending downloads are checked only when prompt is true, so callers stopping several
        // tasks in a row can check once at the end.
        if (prompt) {
            startNextDownload(0);
        }
    }

    /**
     * Builds the notification body and returns the short text. The builder, titleBuilder and
     * progressHolder arguments are outputs and are cleared on entry; error is only ever set to
     * true here, never reset. Any Throwable is swallowed, and whatever text was built so far is
     * returned, possibly the empty string.
     */
    public final String buildNotificationText(final AtomicBoolean error, final StringBuilder builder, final StringBuilder titleBuilder, final AtomicInteger progressHolder) {
        String text = "";
        builder.setLength(0);
        progressHolder.set(0);
        final boolean detail=DownloadUtils.getSettings(getApplicationContext()).isDetailed();
        try {
            // With nothing tracked, returns "" and leaves titleBuilder untouched.
            if (locks.size() <= 0) return text;
            long done=0;
            float progressSum=0;
            long speedSum=0;
            long totalSize=0;
            long estimateSum=0;
            long downloadSpeed=0;
            long uploadSpeed=0;
            boolean hasTorrentActive=false;
            int completedCount=0;
            int waitingCount=0;
            int activeCount=0;
            int queuedCount=0;
            int finishedCount=0;
            int pausedCount=0;
            int totalActive=0;
            StringBuilder completedBuilder = new StringBuilder();
            StringBuilder activeBuilder = new StringBuilder();
            StringBuilder queuedBuilder = new StringBuilder();
            Iterator<Object> iterator=locks.values().iterator();
            while (iterator.hasNext()) {
                Object info=iterator.next();
                         if(info!=null) {
                             DownloadInfo down=null;
                             if(info instanceof DownloadListener3) {
                                 down = ((DownloadListener3) info).getDownloadInfo();
                             }else     if(info instanceof  DownloadInfo) {
                                 down=(DownloadInfo) info;
                             }else     if(info instanceof TorrentTask) {
                                 down = ((TorrentTask) info).getInfo();
                             }
                             if (down != null ) {
                                 if ((!down.isDirectOnly())) {
                                     // Entries passing this test add a fractional progress from
                                     // getProgress(); all others add bytes to done and totalSize. The two
                                     // sums are merged into one percent further down.
                                     if (down.isSegmented() && !down.isCompleted() && (!down.isPostProcessState(true,true)) ) {
                                         totalActive++;

                                         progressSum += down.getProgress();

                                         speedSum += (long) down.getTotalCount();
                                         estimateSum += (long) down.getEffectiveCompletedCount();

                                     } else {
                                         // When the size from getTotalSize() is zero or negative, the bytes
                                         // done from getDownloadedBytes() are counted as the size. That entry
                                         // then shows as complete in the byte share instead of
                                         // dividing by zero.
                                         totalSize += down.getTotalSize() > 0 ? down.getTotalSize() : down.getDownloadedBytes();
                                         done += down.getDownloadedBytes();
                                     }
                                     activeCount++;
                                 }
                                if (down.isPostProcessing())
                                    error.set(true);
                                 if(down.isDownloadingOrMagnet()) {
                                     // Torrent entries report separate download and upload rates,
                                     // but only while torrents are enabled; otherwise only the
                                     // plain rate from getSpeed() is counted.
                                     if (down.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
                                         downloadSpeed += down.getTorrent().getDownloadRate();
                                         uploadSpeed += down.getTorrent().getUploadRate();
                                         hasTorrentActive = true;
                                     } else {
                                         downloadSpeed += down.getSpeed();
                                     }
                                 }
                                 // Detailed mode fills the per-file sections. The else branch only
                                 // counts entries and picks the first one to use as the title.
                                 if(detail){
                                     boolean added=false;
                                     if(!down.isFinishedOrRunning()){
                                         if(down.isCompleted()) {
                                             completedCount++;
                                             added=true;
                                         }
                                         else if(down.isActiveState()){
                                             pausedCount++;
                                             added=true;
                                         }
                                         else if(down.isUnknownSize()) {
                                             waitingCount++;
                                             added=true;
                                         }
                                         else if(down.isDirectOnly()) {
                                             finishedCount++;
                                             added=true;
                                         }
                                     }
                                     else {
                                         queuedCount++;
                                         if (down.isDownloadable()) {
                                             activeBuilder.append("\n\n");
                                             activeBuilder.append(down.getFileName());
                                             activeBuilder.append("\n");
                                             activeBuilder.append(down.getStatusLine(this));
                                         }else {
                                             queuedBuilder.append("\n\n");
                                             queuedBuilder.append(down.getFileName());
                                             queuedBuilder.append("\n");
                                             queuedBuilder.append(down.getStatusLine(this));
                                         }
                                     }

                                     if(added){
                                         completedBuilder.append("\n\n");
                                         completedBuilder.append(down.getFileName());
                                         completedBuilder.append("\n");
                                         completedBuilder.append(down.getStatusLine(this));
                                     }
                                 }else {
                                     if (down.isFinishedOrRunning()) {
                                         queuedCount++;
                                         // Only the first queued entry becomes the title. If later
                                         // code finds more than one, it clears the title again.
                                         if (titleBuilder.length() == 0) {
                                             if (DownloadUtils.getSettings(getApplicationContext()).isShowTitle()) {
                                                 titleBuilder.append(down.getFileName());
                                                 titleInfo = down;
                                             }
                                         }
                                     }else if(down.isUnknownSize()) {
                                         waitingCount++;
                                     }
                                 }
                             }
                         }
                }
            int downloadCount=listeners.size();

            // With no listeners registered, any reported speed comes from parked entries, so it is
            // shown as zero.
            if (downloadCount == 0) {
                downloadSpeed = 0;
                uploadSpeed = 0;
            }

            // averages the simple downloads' progress with the byte progress of the others
            int percent = 0;
            if (totalActive > 0 && totalSize > 0) {
                // Gives equal weight to both groups no matter how many files each has. For
                // example, two tracked downloads at 0.5 and 0.7 average 60%, and 300 of 1000 bytes
                // is 30%, so the result is (60+30)/2 = 45.
                percent = (int) ((progressSum * 100 / totalActive + done * 100D / totalSize) / 2);
            } else if(totalActive > 0){
                percent = (int) (progressSum * 100 / totalActive);
            }else if (totalSize > 0) {
                percent = (int) (done * 100D / totalSize);
            }
            // Both terms can exceed 100 when bytes done outrun the known size, so the result is
            // capped; it is not floored at zero.
            if (percent > 100) {
                percent = 100;
            }
            progressHolder.set(percent);
            if(detail){
               text = getString(R.string.detailed_notification_format, String.valueOf(locks.size()), String.valueOf(completedCount), String.valueOf(queuedCount), String.valueOf(waitingCount),String.valueOf(finishedCount),pausedCount+" | "+DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive, estimateSum, speedSum));
            }else {
                // When more than one download is queued, the shared notification must not carry
                // the name of just one file.
                if(queuedCount>1) {
                    titleBuilder.setLength(0);
                    titleInfo=null;
                }
                // In the compact mode these returns skip the builder and titleBuilder updates
                // below, so builder stays empty.
                if (queuedCount > 0 || waitingCount>0) {
                    if (hasTorrentActive) {
                        return getString(R.string.total)+": " + activeCount + " | " + DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive,estimateSum, speedSum) + " | " + Html.fromHtml(DownloadUtils.formatSpeed(true,downloadSpeed, 1) + "/s<big>↓</big> " + DownloadUtils.formatSpeed(true,uploadSpeed, 1) + "/s<big>↑</big>");
                    } else {
                        return getString(R.string.total)+": " + activeCount + " | " +DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive,estimateSum,speedSum) + " | " + DownloadUtils.formatSpeed(true,downloadSpeed, 2) + "/s";
                    }
                } else{
                    return getString(R.string.total)+": " + activeCount + " | " + DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive, estimateSum, speedSum);
                }
            }
            // This is reached only in detailed mode. Sections are appended as active, then queued,
            // then completed/paused/waiting/finished.
            builder.append(text);
            builder.append(activeBuilder);
            builder.append(queuedBuilder);
            builder.append(completedBuilder);
            activeBuilder.setLength(0);
            completedBuilder.setLength(0);
            queuedBuilder.setLength(0);
            // While anything is queued or waiting, the title becomes a speed line and replaces any
            // file name. Otherwise the title falls back to idle only if it is still empty.
            if(queuedCount+waitingCount>0) {
                titleBuilder.setLength(0);
                titleBuilder.append(getString(R.string.downloading_files) + " - ");
                if (hasTorrentActive)
                    titleBuilder.append(Html.fromHtml(DownloadUtils.formatSpeed(true,downloadSpeed, 1) + "/s<big>↓</big> " + DownloadUtils.formatSpeed(true,uploadSpeed, 1) + "/s<big>↑</big>"));
                else {
                    titleBuilder.append(Html.fromHtml(DownloadUtils.formatSpeed(true,downloadSpeed, 2) + "/s"));
                }
            }
            else if(titleBuilder.length()==0)
                titleBuilder.append(getString(R.string.idle));
        }catch (Throwable e){

        }
        return text;
    }

    /**
     * Returns overall progress as a fraction from 0 to 1 and writes a one-line summary into
     * builder. Returns 0 with an empty builder when nothing is tracked or when iterating fails.
     */
    public final float buildSpeedSummary(final StringBuilder builder) {
        builder.setLength(0);
        long done=0;
        long totalSize=0;
        float progressSum=0;
        long speedSum=0;
        long estimateSum=0;
        long downloadSpeed=0;
        long uploadSpeed=0;
        boolean hasTorrentActive=false;
        int totalActive=0;
        int activeCount=0;
        try {
        if (locks.size() <= 0)
            return 0;
        Iterator<Object> iterator=locks.values().iterator();
        while (iterator.hasNext()) {
                Object info=iterator.next();
                if(info!=null) {
                    DownloadInfo down=null;
                    if(info instanceof DownloadListener3) {
                        down = ((DownloadListener3) info).getDownloadInfo();
                    }else     if(info instanceof  DownloadInfo) {
                        down=(DownloadInfo) info;
                    }else     if(info instanceof TorrentTask){
                        down=((TorrentTask) info).getInfo();
                    }
                    if(down!=null) {
                        if (down.isSegmented() && !down.isCompleted() && (!down.isPostProcessState(true,true)) ) {

                            totalActive++;
                            progressSum += down.getProgress();
                            speedSum += (long) down.getTotalCount();

                            estimateSum += (long) down.getEffectiveCompletedCount();

                        } else {
                            totalSize += down.getTotalSize() > 0 ? down.getTotalSize() : down.getDownloadedBytes();
                            done += down.getDownloadedBytes();
                        }
                        activeCount++;
                        // Speed here is gated by isStoppable(), not isDownloadingOrMagnet() as in buildNotificationText, so
                        // the two texts can count different entries.
                        if (down.isStoppable()) {
                            if ( down.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {
                                downloadSpeed += down.getTorrent().getDownloadRate();
                                uploadSpeed += down.getTorrent().getUploadRate();
                                hasTorrentActive = true;
                            }
                            else {
                                downloadSpeed += down.getSpeed();
                            }
                        }
                    }
                }
        }
        } catch (Throwable e) {
            return 0;
        }
        // averages the simple downloads' progress with the byte progress of the others
        int percent = 0;
        if (totalActive > 0 && totalSize > 0) {
            percent = (int) ((progressSum * 100 / totalActive + done * 100D / totalSize) / 2);
        } else if(totalActive > 0){
            percent = (int) (progressSum * 100 / totalActive);
        }else if (totalSize > 0) {
            percent = (int) (done * 100D / totalSize);
        }
        if (percent > 100) {
            percent = 100;
        }
        try {
        builder.append(getString(R.string.files)+": " + activeCount + " | ");
        builder.append(DownloadUtils.formatProgress(this,(float) percent, done, totalSize, totalActive,estimateSum,speedSum));
        builder.append(" | ");

        if (hasTorrentActive) {
            builder.append(DownloadUtils.formatSpeed(true,downloadSpeed, 1));
            builder.append("/s<big>↓</big> ");
            builder.append(DownloadUtils.formatSpeed(true,uploadSpeed, 1));
            builder.append("/s<big>↑</big>");
        }
        else{
            // Unlike the torrent branch, this uses formatSpeedValue. The "<big>" markup in the
            // torrent branch is left raw for the caller to interpret.
            builder.append(DownloadUtils.formatSpeedValue(true,downloadSpeed));
            builder.append("/s");
        }
        // The time remaining is shown only when every entry is tracked by bytes. The estimate is
        // remaining bytes divided by speed, for example 6 MB left at 2 MB/s gives 3 s. A zero
        // speed or an unknown size shows "unknown" instead. When speed is known but done has
        // passed totalSize, only the separator is appended.
        if(totalActive==0){
            if(totalSize<=0||totalSize!=done){
                builder.append(" | ");
                if(downloadSpeed>0&&totalSize>0) {
                    if(totalSize>done)
                    builder.append(DownloadUtils.formatTime((double) (totalSize - done) / downloadSpeed));
                }
                else
                    builder.append(getString(R.string.unknown));
            }
        }
        } catch (Throwable e) {
        }

        return ((float)percent)/100F;
    }

    /**
     * Starts or queues one download. A key already present in listeners is resumed rather than
     * duplicated. When the website connection limit or the global task limit is reached, the entry
     * is parked in infoCache and locks with state 116 and no task.
     */
    public final void enqueue(final DownloadInfo newEntry,boolean sendToObservers) {
        stopRequested.set(false);
        started.set(true);
        updateWifiLock(true);
        notifyEnabled.set(false);
        // The torrent state set next to this is written to disk before any task exists, so the
        // entry survives if starting fails.
        newEntry.setRestarted(false);
        if(newEntry.isTorrentInfo()){
            initNotifier();
            newEntry.setStatus(102);
            sendInfoBroadcast(newEntry);
            DownloadManager.getInstance().getStore().update(newEntry);
        }
        boolean waitingForPeers = false;
        // This path ends with listeners.get(...).getDownloadInfo(), which assumes the key still maps to a task
        // after the check above.
        if (listeners.containsKey(newEntry.getKey())) {
            if(newEntry.isTorrentInfo()) {
                if (notifier != null)
                    notifier.addTorrent(newEntry);
            }
            else if (!DownloadManager.getInstance().isRunning(newEntry.getKey())) {
                try {
                    DownloadRequest2 taskRequest = new DownloadRequest2.Builder().setInfo(newEntry).build();
                    DownloadManager.getInstance().start(this, taskRequest, newEntry.getKey(), new CallbackWrapper(listeners.get(newEntry.getKey())), false);
                }catch (Exception ignored){}
            }
            sendInfoBroadcast(listeners.get(newEntry.getKey()).getDownloadInfo());
            return;
        }
        // Limits are matched on three hosts from the entry. The smallest positive maximum wins,
        // and host3 is skipped when it is the same host as host2. The first host's limit applies
        // only when enabled; the other two apply only when active.
        if (DownloadUtils.getWebsiteLimits().size() > 0) {
            WebsiteDownloadLimit downloadLimit = null;
            String host1 = DownloadUtils.normalizeHost(newEntry.getUrl());
            String host2 = DownloadUtils.normalizeHost(newEntry.getReferer());
            String host3 = DownloadUtils.normalizeHost(newEntry.getPageUrl());
            int maxConnection = 0;
            List<String> urls = new ArrayList<>();
            if (!DownloadUtils.isEmpty(host1)) {
                downloadLimit = DownloadUtils.findWebsiteLimit(host1);
                if (downloadLimit != null) {
                    if (downloadLimit.isDownloadLink())
                        maxConnection = downloadLimit.getLimit();
                    addHosts(urls, downloadLimit.getDomain(), downloadLimit.isDownloadLink(), downloadLimit.isRefererLink());
                }
            }
            if (!DownloadUtils.isEmpty(host2)) {
                WebsiteDownloadLimit item = DownloadUtils.findWebsiteLimit(host2);
                if (item != null && item.isRefererLink()) {
                    addHosts(urls, item.getDomain(), item.isDownloadLink(), true);
                    if (item.getLimit() > 0 && (maxConnection<=0 || item.getLimit() < maxConnection))
                        maxConnection = item.getLimit();
                }
            }
            if (!DownloadUtils.isEmpty(host3) && !DownloadUtils.isSameHost(host3, host2)) {
                WebsiteDownloadLimit item = DownloadUtils.findWebsiteLimit(host3);
                if (item != null && item.isRefererLink()) {
                    addHosts(urls, item.getDomain(), item.isDownloadLink(), true);
                    if (item.getLimit() > 0 && (maxConnection<=0 || item.getLimit() < maxConnection))
                        maxConnection = item.getLimit();
                }
            }
            // The entries collected by addHostEntries are compared with the cap. Reaching the cap
            // parks the entry even when the global slots are free.
            if (maxConnection > 0 && urls.size() >= maxConnection) {
                waitingForPeers = true;
            }
        }
        // The global limit is the configured maximum plus getExtraSlots(), and it is counted
        // against listeners only.
        if (waitingForPeers || listeners.size() >= DownloadUtils.getSettings(getApplicationContext()).getMaxTasks()+getExtraSlots()) {
            infoCache.put(newEntry.getKey(), newEntry);
            // This cannot be true after the early return above, so it never runs here.
            if(listeners.containsKey(newEntry.getKey())) {
                DownloadManager.getInstance().stop(newEntry.getKey());
                listeners.remove(newEntry.getKey());
            }
            newEntry.setStatus(116);
            locks.put(newEntry.getKey(), newEntry);
            if(sendToObservers)sendInfoBroadcast(newEntry);
            final AtomicBoolean errorState=new AtomicBoolean(false);
            final StringBuilder message=new StringBuilder();
            final StringBuilder title=new StringBuilder();
            final AtomicInteger percent=new AtomicInteger(0);
            // The notification is rebuilt at once so the parked entry shows up. A foreground
            // service checks the notification manager, while a background one checks the user
            // setting.
            if (foreground.get()) {
                if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled())
                    AppUtils.showNotification(DownloadService.this, buildNotificationText(errorState,message,title,percent), message, title, true, errorState.get(), locks,percent.get());
            } else if (DownloadUtils.getSettings(getApplicationContext()).isNotificationEnabled())
                AppUtils.showNotification(DownloadService.this, buildNotificationText(errorState,message,title,percent), message, title, false, errorState.get(), locks,percent.get());
        } else {
            DownloadListener3 downloadListener;
            if(newEntry.isTorrentInfo()){
                // Without a notifier the torrent entry is dropped quietly: it is neither
                // registered in listeners nor marked as failed.
                if(notifier!=null) {
                    TorrentTask torrentTask = new TorrentTask(getApplicationContext(), notifier, newEntry);
                    if (!listeners.containsKey(newEntry.getKey()))
                        listeners.put(newEntry.getKey(), new ServiceListenerAdapter(torrentTask));

                    locks.put(newEntry.getKey(), torrentTask);
                    notifier.addTorrent(newEntry);
                }
            }
            else {
                infoCache.remove(newEntry.getKey());
                downloadListener = new DownloadListener2(newEntry, getApplicationContext());
                if(!listeners.containsKey(newEntry.getKey()))
                    listeners.put(newEntry.getKey(), downloadListener);
                locks.put(newEntry.getKey(), downloadListener);
                DownloadRequest2 taskRequest = new DownloadRequest2.Builder().setInfo(newEntry).build();
                try{
                    DownloadManager.getInstance().start(this, taskRequest, newEntry.getKey(), new CallbackWrapper(downloadListener), false);
                }catch (Exception e){
                    sendInfoBroadcast(newEntry.setStatus(130).setMessage(e.getMessage()));
                }
            }
        }
    }

    /**
     * Acquiring needs either the keep-Wi-Fi setting or foreground mode, and the lock is created
     * once and reused. Calling it twice does not acquire the lock twice, and release does nothing
     * when the lock is not held. Errors from the system service are swallowed.
     */
    public final void updateWifiLock(boolean acquire) {
        try {
            if (acquire) {
                if (DownloadUtils.getSettings(getApplicationContext()).isKeepWifi() || foreground.get()) {
                    if (wifiLock == null || !wifiLock.isHeld()) {
                        if (wifiLock == null)
                            wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IDML");
                        wifiLock.acquire();
                    }
                }
            } else {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Acquired without a timeout, so it stays held until setWakeLock(false) is called; every
     * enable path needs a matching disable.
     */
    @SuppressLint("WakelockTimeout")
    public final void setWakeLock(final boolean enabled) {
        try {
            if (enabled) {
                // When keep-awake is off in settings and wakeLockEnabled is false, nothing is
                // acquired; either flag alone is enough to take the lock.
                if (!DownloadUtils.getSettings(getApplicationContext()).shouldKeepAwake() && !wakeLockEnabled.get()) {
                    return;
                }
                // The lock is created once and reused; acquire runs only when it is not already
                // held, so repeated calls never stack holds.
                if (wakeLock == null || !wakeLock.isHeld()) {
                    if (wakeLock == null) {
                        final PowerManager powerManager =
                                (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                        this.wakeLock =
                                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "idml:wakelock");
                    }
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (final Throwable ignore) {
        }
    }

    public final void initNotifier() {
        try {
            if (notifier == null || notifier.isReleased()) {
                if (AppUtils.isNotifierAllowed()) {
                    synchronized (notifierLock) {
                        // Second check under notifierLock so two threads that both saw a null or
                        // released notifier create only one instance.
                        if (notifier == null || notifier.isReleased()) {
                            (this.notifier = DownloadNotifier.create()).init(getApplicationContext());
                            notifier.setListener(this);
                            // The timeout callback is scheduled NOTIFIER_DELAY (5000 ms) after
                            // creation, once per new notifier.
                            notifier.postDelayed(NOTIFIER_DELAY, this::onDownloadTimeout);
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public final void collectMatchingTasks(final List<String> dest, final String normalizedPath,
                                           final boolean byFolder, final boolean byFilename) {
        try {
            // A blank path, or neither match mode requested, adds nothing to dest.
            if (AppUtils.isBlank(normalizedPath) || !(byFolder || byFilename)) {
                return;
            }
            for (final DownloadListener3 listener : listeners.values()) {
                final DownloadInfo info = listener.getDownloadInfo();
                // Entries without info are skipped, as are those for which isTorrentInfo() is true.
                if (info == null || info.isTorrentInfo()) {
                    continue;
                }
                // A folder match takes precedence; the filename checks run only when byFolder is
                // false or the folder did not match.
                if (byFolder && !AppUtils.isBlank(info.getUrl())
                        && AppUtils.normalize(info.getUrl()).equals(normalizedPath)) {
                    // dest is checked before adding, so each key appears at most once even if
                    // several fields match.
                    if (!dest.contains(listener.getDownloadInfo().getKey())) {
                        dest.add(listener.getDownloadInfo().getKey());
                    }
                } else if (byFilename) {
                    if (!AppUtils.isBlank(info.getPageUrl())
                            && AppUtils.normalize(info.getPageUrl()).equals(normalizedPath)) {
                        if (!dest.contains(listener.getDownloadInfo().getKey())) {
                            dest.add(listener.getDownloadInfo().getKey());
                        }
                    } else if (!AppUtils.isBlank(info.getReferer())
                            && AppUtils.normalize(info.getReferer()).equals(normalizedPath)) {
                        if (!dest.contains(listener.getDownloadInfo().getKey())) {
                            dest.add(listener.getDownloadInfo().getKey());
                        }
                    }
                }
            }
        } catch (final Throwable ignore) {
        }
    }

    public final int countActive() {
        int count = 0;
        try {
            for (final DownloadListener3 listener : listeners.values()) {
                final DownloadInfo info = listener.getDownloadInfo();
                if (info == null) {
                    continue;
                }
                // A task counts as active when its status is 158, 160 or 170, or either of the two
                // boolean checks holds; each listener counts at most once.
                if (info.getStatus() == 158 || info.getStatus() == 160
                        || info.getStatus() == 170 || info.isPostProcessState(false, false) || info.isMagnetResolving()) {
                    count++;
                }
            }
        } catch (final Throwable ignore) {
        }
        return count;
    }

    public final int getNetworkType() {
        try {
            final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo network = manager.getActiveNetworkInfo();
            // With no active network getActiveNetworkInfo returns null; the resulting exception
            // falls through to 0, which equals ConnectivityManager.TYPE_MOBILE, so "no network" is
            // indistinguishable from mobile.
            return network.getType();
        } catch (final Throwable ignore) {
        }
        return 0;
    }

    public final int getNetworkMode() {
        // 1 means wifi only, 2 means any network.
        return DownloadUtils.getSettings(getApplicationContext()).isWifiOnly()
                ? 1 : 2;
    }

    public void initBattery(final Context context) {
        // Battery values are read only once; after both are set, later calls do not refresh them.
        if (batteryLevel == null || batteryStatus == null) {
            if (Build.VERSION.SDK_INT >= 26) {
                final BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                // BATTERY_PROPERTY_CAPACITY is already a percentage, e.g. 87 becomes 87.0f.
                this.batteryLevel = (float) manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                this.batteryStatus = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
            } else {
                final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
                // without subscribing to future updates.
                final Intent batteryStatus = context.registerReceiver(null, intentFilter);
                if (batteryStatus != null) {
                    // Level is scaled to a percentage: level 45 with scale 50 gives 90.0f. If the
                    // intent lacks it, level defaults to 0 and scale to 100.
                    this.batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0f
                            / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    this.batteryStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                }
            }
        }
    }

    /**
     * Synchronized with the null check so only one Timer is ever created; the task then runs every
     * NOTIFY_DELAY (555 ms) starting immediately.
     */
    public final synchronized void startTimer() {
        if (timer == null) {
            (this.timer = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        runPeriodicCheck(DownloadService.this, true, false);
                        // Data-limit checks only run on API 23+ and only when at least one limit
                        // is configured.
                        if (Build.VERSION.SDK_INT >= 23 && (mobileLimit != null
                                || wifiLimit != null || wifiMobileLimit != null)) {
                            // Limit checks are throttled to at most one per 1000 ms, since the
                            // timer fires about every 555 ms.
                            if (System.currentTimeMillis() - lastCheckTime.get() >= 1000) {
                                if (listeners.size() > 0
                                        || running.get()) {
                                    final int networkType = getNetworkType();
                                    // Limits are switched off for the current network type: wifi
                                    // clears the wifi limit, mobile the mobile limit, and either
                                    // clears the shared limit.
                                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                                        if (wifiLimit != null) {
                                            try {
                                                wifiLimit.setRunning(false);
                                            } catch (final Throwable ignore) {
                                            }
                                        }
                                    }
                                    if (networkType == ConnectivityManager.TYPE_MOBILE) {
                                        if (mobileLimit != null) {
                                            try {
                                                mobileLimit.setRunning(false);
                                            } catch (final Throwable ignore) {
                                            }
                                        }
                                    }
                                    if (networkType == ConnectivityManager.TYPE_WIFI
                                            || networkType == ConnectivityManager.TYPE_MOBILE) {
                                        if (wifiMobileLimit != null) {
                                            try {
                                                wifiMobileLimit.setRunning(false);
                                            } catch (final Throwable ignore) {
                                            }
                                        }
                                    }
                                    try {
                                        refreshDataUsage();
                                        if (needsRefresh(networkType)) {
                                            // A download the limit stopped is paused as a pause
                                            // from its row is, its row saying why (162).
                                            for (String key : DownloadManager.getInstance().refresh()) {
                                                DownloadListener3 stopped = listeners.get(key);
                                                if (stopped != null) {
                                                    updateDownloadState(stopped.getDownloadInfo(), false);
                                                    DownloadManager.getInstance().getDatabase().updateStatus(key, 162);
                                                    sendInfoBroadcast(stopped.getDownloadInfo().setStatus(162));
                                                }
                                            }
                                            if (notifier != null) {
                                                notifier.cancel();
                                            }
                                        }
                                    } catch (final Throwable ignore) {
                                    }
                                    // The check time is advanced only when locks exist or the
                                    // service is running; otherwise the next tick checks again.
                                    lastCheckTime.set(System.currentTimeMillis());
                                }
                            }
                        }
                        if (listeners.size() > 0) {
                            // The first tick with active locks only records the time, so elapsed
                            // is never measured from zero.
                            if (lastNotifyTime.get() == 0) {
                                lastNotifyTime.set(System.currentTimeMillis());
                                return;
                            }
                            final long elapsed = (System.currentTimeMillis()) - lastNotifyTime.get();
                            // Notification updates happen at most every 500 ms; at a 555 ms period
                            // this is normally every tick after the first.
                            if (elapsed >= 500L) {
                                for (final Map.Entry<String, DownloadListener3> taskEntry : listeners.entrySet()) {
                                    final DownloadInfo info = taskEntry.getValue().getDownloadInfo();
                                    if (!info.isStoppable() || info.isAutoStart()) {
                                        // Entries failing either check have their counter reset to
                                        // 0 and skip all notification work for this tick.
                                        info.setSampleBytes(info.getDownloadedBytes()).setSpeed(0);
                                        continue;
                                    }
                                    if (!info.isUnknownSize() && (!info.isTorrentInfo() || !AppUtils.isNotifierAllowed())) {
                                        // elapsed is passed in so the info can compute rate over
                                        // the real interval rather than the timer period.
                                        info.updateSpeed(elapsed);
                                        final long downloadedSize = DownloadManager.getInstance().getDownloadedSize(info.getKey());
                                        // A size of 0 or less from the manager is ignored so an
                                        // existing value is not overwritten.
                                        if (downloadedSize > 0) {
                                            info.setActiveTime(downloadedSize);
                                        }
                                    }
                                    if (!info.isDownloading()) {
                                        info.setSampleBytes(info.getDownloadedBytes()).setSpeed(0);
                                    }
                                    final AtomicBoolean shown = new AtomicBoolean(false);
                                    final StringBuilder toShow = new StringBuilder();
                                    final StringBuilder toAdd = new StringBuilder();
                                    final AtomicInteger numActive = new AtomicInteger(0);
                                    if (notifyEnabled.get()) {
                                        if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false)
                                                .isNotificationDisabled()) {
                                            // The same notification is rebuilt once per active
                                            // task in the loop; buildNotifyContent fills shown,
                                            // toShow, toAdd and numActive before they are read as
                                            // arguments.
                                            AppUtils.showNotification(DownloadService.this,
                                                    buildNotificationText(shown, toShow, toAdd, numActive), toShow, toAdd,
                                                    true, shown.get(), locks, numActive.get());
                                        }
                                    } else {
                                        if (DownloadUtils.getSettings(DownloadService.this.getApplicationContext()).isOverlayOn()) {
                                            AppUtils.showNotification(DownloadService.this,
                                                    buildNotificationText(shown, toShow, toAdd, numActive), toShow, toAdd,
                                                    false, shown.get(), locks, numActive.get());
                                        } else {
                                            AppUtils.showDownloadNotification(DownloadService.this, info);
                                        }
                                    }
                                    if (DownloadUtils.getSettings(DownloadService.this.getApplicationContext()).isSummaryShown(DownloadService.this.getApplicationContext())) {
                                        if (DownloadUtils.getSettings(DownloadService.this.getApplicationContext()).isHtmlEnabled()) {
                                            final StringBuilder builder = new StringBuilder();
                                            // The returned progress is shown alongside the HTML
                                            // summary text.
                                            final float progress = buildSpeedSummary(builder);
                                            getOverlayNotifier(DownloadService.this).postCombined(Html.fromHtml(builder.toString()), progress);
                                        } else {
                                            getOverlayNotifier(DownloadService.this).postDownload(info);
                                        }
                                    } else {
                                        getOverlayNotifier(DownloadService.this).postDownload(info);
                                    }
                                }
                                // The notify time is refreshed only after a full pass, so a thrown
                                // exception causes the next tick to retry straight away.
                                lastNotifyTime.set(System.currentTimeMillis());
                            }
                        }
                    } catch (final Throwable ignore) {
                    }
                }
            }, 0, NOTIFY_DELAY);
        }
    }

    public boolean needsRefresh(final int networkType) {
        try {
            // Before API 23 this never requests a refresh.
            if (Build.VERSION.SDK_INT >= 23) {
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    if (wifiLimit != null) {
                        // A refresh is requested while a limit's period has not yet elapsed; wifi
                        // checks the wifi then shared limit, mobile the mobile then shared limit.
                        if (!wifiLimit.isPeriodElapsed()) {
                            return true;
                        }
                    }
                    if (wifiMobileLimit != null) {
                        if (!wifiMobileLimit.isPeriodElapsed()) {
                            return true;
                        }
                    }
                }
                if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    if (mobileLimit != null) {
                        if (!mobileLimit.isPeriodElapsed()) {
                            return true;
                        }
                    }
                    if (wifiMobileLimit != null) {
                        if (!wifiMobileLimit.isPeriodElapsed()) {
                            return true;
                        }
                    }
                }
            }
        } catch (final Throwable ignore) {
        }
        return false;
    }

    public final boolean hasPauseAction(final int notifId) {
        // Only API 26+ can list active notifications; older versions always get false.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            for (final StatusBarNotification pendingNotification : manager.getActiveNotifications()) {
                if (pendingNotification.getId() == notifId) {
                    if (pendingNotification.getNotification() != null
                            && pendingNotification.getNotification().actions != null) {
                        for (final Notification.Action action : pendingNotification.getNotification().actions) {
                            if (action.getExtras() != null && action.getExtras().getBoolean("pause")) {
                                // Returns false when the matching notification already carries a
                                // pause action, true when it exists without one, and false when no
                                // notification has that id.
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void stopAll(final boolean complete) {
        if (complete) {
            // Notifications are cancelled first only for a complete stop.
            hideNotifications();
        }
        // Set before any task is cancelled so callbacks raised during the stop can see it.
        stopping.set(true);
        final List<String> all = new ArrayList<>();
        // Listener infos are appended to the queued ones, so a task in both collections is
        // processed twice below.
        final List<DownloadInfo> infos = infoCache.values();
        for (final DownloadListener3 listener : listeners.values()) {
            infos.add(listener.getDownloadInfo());
        }
        try {
            // Every queued task still present in locks is marked 106.
            for (final String key : infoCache.keys()) {
                // locks may hold a callback, a raw info or a QueuedTask; each form is unwrapped to
                // its DownloadInfo.
                if (locks.containsKey(key)) {
                    final Object o = locks.get(key);
                    DownloadInfo info = null;
                    if (o instanceof DownloadListener3) {
                        info = ((DownloadListener3) o).getDownloadInfo();
                    } else if (o instanceof DownloadInfo) {
                        info = (DownloadInfo) o;
                    } else if (o instanceof TorrentTask) {
                        info = ((TorrentTask) o).getInfo();
                    }
                    if (info != null) {
                        info.setStatus(106);
                    }
                }
            }
            for (final String key : ((AbstractMap<String, DownloadListener3>) listeners).keySet()) {
                if (locks.containsKey(key)) {
                    final Object o = locks.get(key);
                    DownloadInfo info = null;
                    if (o instanceof DownloadListener3) {
                        info = ((DownloadListener3) o).getDownloadInfo();
                    } else if (o instanceof DownloadInfo) {
                        info = (DownloadInfo) o;
                    } else if (o instanceof TorrentTask) {
                        info = ((TorrentTask) o).getInfo();
                    }
                    // Taken before the status changes below, since they overwrite the value being
                    // tested.
                    boolean confirm = info != null && info.getStatus() == 111;
                    if (o instanceof ServiceListenerAdapter || o instanceof TorrentTask) {
                        if (info != null) {
                            if (notifier != null) {
                                // The task the notifier currently owns gets 112; the others get
                                // 106.
                                if (notifier.hasTorrent(DownloadNotifier.hashOf(info))) {
                                    info.setStatus(112);
                                } else {
                                    info.setStatus(106);
                                }
                            } else {
                                info.setStatus(106);
                            }
                        }
                    } else if (!DownloadManager.getInstance().isDownloading(key)) {
                        if (info != null) {
                            info.setStatus(106);
                        }
                    } else {
                        if (info != null) {
                            info.setStatus(112);
                        }
                    }
                    if (confirm && info != null) {
                        if (info.isPaused() && !wakeLockEnabled.get()) {
                            if (!DownloadUtils.getSettings(getApplicationContext()).isOverlayOn()) {
                                AppUtils.showDownloadNotification(this, info);
                            }
                        }
                    }
                }
            }
            final AtomicBoolean shown = new AtomicBoolean(false);
            final StringBuilder toShow = new StringBuilder();
            final StringBuilder toAdd = new StringBuilder();
            final AtomicInteger numActive = new AtomicInteger(0);
            // The summary notification is posted before locks is cleared because it reads locks.
            if (wakeLockEnabled.get()) {
                if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showNotification(this,
                            buildNotificationText(shown, toShow, toAdd, numActive), toShow, toAdd,
                            true, shown.get(), locks, numActive.get());
                }
            } else {
                if (DownloadUtils.getSettings(getApplicationContext()).isOverlayOn()) {
                    AppUtils.showNotification(this,
                            buildNotificationText(shown, toShow, toAdd, numActive), toShow, toAdd,
                            false, shown.get(), locks, numActive.get());
                }
            }
            // Cleared even if posting the notification failed earlier in this block is skipped by
            // an exception, since the throw exits before this line.
            locks.clear();
        } catch (final Throwable ignore) {
        }
        for (final DownloadInfo info : infos) {
            boolean started = false;
            // Started locks are paused as a row's Pause pauses them (each part keeps its position)
            // and their row updated individually; the rest are collected and updated in one batch
            // at the end.
            if (listeners.containsKey(info.getKey())) {
                DownloadManager.getInstance().stop(info.getKey());
                started = true;
            }
            // Read before any removal so the queued state reflects the start of this pass.
            final boolean delayed = infoCache.contains(info.getKey());
            if (started) {
                try {
                    DownloadManager.getInstance().getDatabase()
                            .updateStatus(info.getKey(), 106);
                } catch (final Throwable ignore) {
                }
            } else {
                all.add(info.getKey());
            }
            info.resetRetries();
            // Queued locks are removed from the queue and marked 106, never sent to the manager.
            if (delayed) {
                infoCache.remove(info.getKey());
                info.setStatus(106);
            } else if (info.isTorrentInfo()) {
                // The task the notifier owns reports 112 and is removed from the notifier; other
                // matching locks drop their listener with 106.
                if (notifier != null && notifier.hasTorrent(info.getKey(), DownloadNotifier.hashOf(info))) {
                    if (listeners.containsKey(info.getKey())) {
                        // The listener's info is preferred over the collected one so the status
                        // reaches the object observers hold.
                        sendInfoBroadcast(listeners.get(info.getKey()).getDownloadInfo().setStatus(112));
                    } else {
                        sendInfoBroadcast(info.setStatus(112));
                    }
                    notifier.removeTorrent(info, false);
                } else {
                    if (listeners.containsKey(info.getKey())) {
                        listeners.remove(info.getKey());
                        info.setStatus(106);
                    }
                }
            } else {
                if (!DownloadManager.getInstance().isDownloading(info.getKey())) {
                    if (listeners.containsKey(info.getKey())) {
                        listeners.remove(info.getKey());
                        info.setStatus(106);
                    }
                } else {
                    if (listeners.containsKey(info.getKey())) {
                        sendInfoBroadcast(listeners.get(info.getKey()).getDownloadInfo().setStatus(112));
                    } else {
                        sendInfoBroadcast(info.setStatus(112));
                    }
                    // Stop is requested after the 112 status has been reported.
                    DownloadManager.getInstance().stop(info.getKey());
                }
            }
        }
        // Batch update for every task that had no listener.
        DownloadManager.getInstance().updateStatus(all, 106);
        all.clear();
        // overlayNotifier must be set before stopAll is called; a null value throws here.
        overlayNotifier.postClear();
        updateForeground(false);
    }

    /**
     * -1 is passed through as stopTasks' argument to cover all locks.
     */
    public void stopAllTasks() {
        stopAll(true);
    }

    public final void startTask(final DownloadInfo info, final boolean confirmed, final boolean pause) {
        if (info != null) {
            // A key already listened to or queued is ignored, so a task is never started twice.
            if (listeners.containsKey(info.getKey()) || infoCache.contains(info.getKey())) {
                return;
            }
            // Foreground is prepared before the task is registered and the download begins.
            updateForeground(false);
            // Create locks
            final DownloadListener2 task = new DownloadListener2(info, getApplicationContext());
            // Registered in both maps before startDownload so callbacks fired during start can
            // find the task.
            listeners.put(info.getKey(), task);
            locks.put(info.getKey(), task);
            // Start download
            final DownloadRequest2 request2 =
                    new DownloadRequest2.Builder().setInfo(info).build();
            try {
                DownloadManager.getInstance().startMagnet(this, request2, confirmed, pause, info.getKey(), new CallbackWrapper(task));
            } catch (final Exception e) {
                // A failed start reports status 130 with the exception message; the task stays
                // registered in both maps.
                sendInfoBroadcast(info.setStatus(130).setMessage(e.getMessage()));
            }
        }
    }

    public void updateForeground(boolean force) {
        try {
            // currentInfo is cleared on every call, even when no notification is shown afterwards.
            currentInfo = null;
            // The forced path ignores the notification and Wi-Fi-only settings and only needs
            // permission to show notifications. It returns whether or not startForeground ran.
            if (force) {
                if (AppUtils.canShowNotification(getApplicationContext())) {
                    int flags = DownloadUtils.getFlags(PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), AppUtils.getNotificationChannelId(this));
                    notification.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.idm_notification_white : R.mipmap.ic_launcher);
                    if (DownloadUtils.getAppSettings(getApplicationContext()).isColorIcon()) {
                        notification.setColor(0xFFFFFFFF);
                    }
                    notification.setWhen(System.currentTimeMillis());
                    notification.setContentTitle(getString(R.string.started));
                    notification.setOngoing(true);
                    NotificationCompat.Action cancel = new NotificationCompat.Action(R.drawable.ic_action_ic_close,
                            getString(R.string.exit).toUpperCase(),
                            PendingIntent.getService(getApplicationContext(), 6,
                                    new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_exit_service"), flags));
                    NotificationCompat.Action start = new NotificationCompat.Action(R.drawable.ic_action_ic_start,
                            getString(R.string.start_all).toUpperCase(),
                            PendingIntent.getService(getApplicationContext(), 7,
                                    new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_start_all"), flags));
                    NotificationCompat.Action stop = new NotificationCompat.Action(R.drawable.ic_action_ic_stop,
                            getString(R.string.stop_all).toUpperCase(),
                            PendingIntent.getService(getApplicationContext(), 8,
                                    new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_stop_all_notification"), flags));
                    // Exit and stop-all carry pause=true. Start-all does not.
                    if (cancel.getExtras() != null) {
                        cancel.getExtras().putBoolean("pause", true);
                    }
                    if (stop.getExtras() != null) {
                        stop.getExtras().putBoolean("pause", true);
                    }
                    notification.addAction(cancel);
                    notification.addAction(start);
                    notification.addAction(stop);
                    if (!DownloadUtils.getSettings(getApplicationContext()).isShowActionButtons()) notification.clearActions();
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    // A new action string on each build makes the content intent differ from
                    // earlier ones, so a previous PendingIntent is not reused.
                    i.setAction(Long.toString(System.currentTimeMillis()));
                    notification.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, i, DownloadUtils.getFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
                    // Both paths post with id 1, the same id cancelled below, so the foreground
                    // notification replaces the earlier one rather than stacking.
                    startForeground(1, notification.build());
                    active.set(true);
                }
                return;
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            boolean b = DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled() && !DownloadUtils.getAppSettings(getApplicationContext()).isWifiOnly();
            if (!b) {
                return;
            }
            int flags = DownloadUtils.getFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), AppUtils.getNotificationChannelId(this));
            notification.setContentTitle(getString(R.string.started))
                    .setOngoing(true)
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.idm_notification_white : R.mipmap.ic_launcher);
            if (DownloadUtils.getAppSettings(getApplicationContext()).isColorIcon()) {
                notification.setColor(0xFFFFFFFF);
            }
            NotificationCompat.Action cancel = new NotificationCompat.Action(R.drawable.ic_action_ic_close,
                    getString(R.string.exit).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 9,
                            new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_exit_service"), flags));
            NotificationCompat.Action start = new NotificationCompat.Action(R.drawable.ic_action_ic_start,
                    getString(R.string.start_all).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 10,
                            new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_start_all"), flags));
            NotificationCompat.Action stop = new NotificationCompat.Action(R.drawable.ic_action_ic_stop,
                    getString(R.string.stop_all).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 11,
                            new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_stop_all_notification"), flags));
            if (cancel.getExtras() != null) {
                cancel.getExtras().putBoolean("pause", true);
            }
            if (stop.getExtras() != null) {
                stop.getExtras().putBoolean("pause", true);
            }
            notification.addAction(cancel);
            notification.addAction(start);
            notification.addAction(stop);
            if (!DownloadUtils.getSettings(getApplicationContext()).isShowActionButtons()) notification.clearActions();
            // setWhen(0) keeps a fixed timestamp on the non-forced notification, unlike the forced
            // one, which uses the current time.
            notification.setWhen(0);
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setAction(Long.toString(System.currentTimeMillis()));
            notification.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, i, DownloadUtils.getFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
            startForeground(1, notification.build());
            active.set(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true as soon as the unmetered-only setting is on, without reading the path, and
     * limited is not touched then. Otherwise limited receives isPathAllowed for the extracted name
     * and the result is its opposite. A path whose name cannot be extracted gives false.
     */
    public final boolean isAllowed(String filePath, AtomicBoolean limited) {
        if(DownloadUtils.getAppSettings(getApplicationContext()).isUnmeteredOnly()) {
            return true;
        }
        StringBuilder builder = new StringBuilder();
        if(DownloadUtils.extractName(filePath, builder)) {
            limited.set(DownloadUtils.getAppSettings(getApplicationContext()).isPathAllowed(builder.toString()));
            return !limited.get();
        }
        return false;
    }

    /**
     * The broadcast failing, including on a null info, is swallowed so the caller is not
     * interrupted.
     */
    public final void sendRemoveFromCache(DownloadInfo info) {
        try {
            Intent broadcast = new Intent();
            broadcast.setAction("idm.internet.download.manager.adm.lite:ACTION_REMOVE_FILENAME_FROM_CACHE");
            broadcast.putExtra("extra_data", info.getFolder());
            broadcast.putExtra("extra_title", info.getFileName());
            sendBroadcast(broadcast);
        } catch (Throwable err) {
        }
    }

    public void startNextDownload(int delay) {
        DownloadInfo info = null;
        try {
            // With nothing running and nothing queued, a positive delay schedules startQueued
            // instead of stopping now. Zero or a negative delay goes straight to stopIfIdle.
            if(listeners.size() == 0 && infoCache.size() == 0) {
                if(delay > 0) {
                    JsonHelper.getInstance().postDelayed(() -> startNextDownload(0), delay);
                } else {
                    stopIfIdle(DownloadService.this);
                }
                return;
            }
            // take the next queued download if a slot is free
            if(infoCache.size() > 0 && (listeners.size() < DownloadUtils.getAppSettings(getApplicationContext()).getMaxThreads() + getExtraSlots())) {
                Map.Entry<String, DownloadInfo> e = infoCache.firstEntry();
                if(e != null) {
                    info = e.getValue();
                }
            }
        } catch (Throwable ignored) {
        }
        // The next download starts through a service intent carrying only the uuid, not by a
        // direct call. The intent is built outside the try above, so a lookup failure there just
        // leaves info null.
        if(info != null) {
            final DownloadInfo nxtInfo = info;
            try {
                Intent service = new Intent(getApplicationContext(), DownloadService.class);
                service.setAction("idm.internet.download.manager.adm.lite:action_download");
                service.putExtra("extra_download_info_uuid", nxtInfo.getKey());
                AppUtils.startDownloadAction(getApplicationContext(), service);
            } catch (Throwable e) {
            }
        }
    }

    public final void updateDownloadState(DownloadInfo info, boolean sendUpdate) {
        // The status is read before the database and info calls below, so a cancelled download
        // (111) still shows as failed later even after its status is set to 106.
        boolean cancelled = info.getStatus() == 111;
        try {
            DownloadManager.getInstance().getDatabase().updateStatus(info.getKey(), 106);
        } catch (Throwable error) {
        }
        // The listener is stopped here but stays in listeners on the queued branch. The stop
        // branches below remove it explicitly.
        if (listeners.containsKey(info.getKey())) {
            DownloadManager.getInstance().stop(info.getKey());
        }
        // Membership in infoCache is checked before info.resetRetries() runs, so a download that was only
        // queued takes this branch and never reaches the resume or stop paths.
        boolean shouldResume = infoCache.contains(info.getKey());
        info.resetRetries();
        if(shouldResume) {
            infoCache.remove(info.getKey());
            info.setStatus(106);
            if(sendUpdate) {
                sendInfoBroadcast(info);
            }
            // locks keeps the stopped info so the progress notification can still count it.
            locks.put(info.getKey(), info);
            AtomicBoolean limited = new AtomicBoolean(false);
            StringBuilder text = new StringBuilder();
            StringBuilder file = new StringBuilder();
            AtomicInteger running = new AtomicInteger(0);
            // In the foreground the progress notification is shown unless notifications are
            // disabled. In the background, Wi-Fi-only mode shows progress and otherwise a
            // per-download notice is posted.
            if (inForeground.get()) {
                if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showProgressNotification(DownloadService.this,
                            buildNotificationText(limited, text, file, running),
                            text, file, true, limited.get(),
                            locks, running.get());
                }
            } else {
                if(DownloadUtils.getAppSettings(getApplicationContext()).isWifiOnly()) {
                    AppUtils.showProgressNotification(DownloadService.this,
                            buildNotificationText(limited, text, file, running),
                            text, file, false, limited.get(),
                            locks, running.get());
                } else {
                    // As on the stop paths below: one waiting for a retry shows as failed, any
                    // other queued download as stopped.
                    if (cancelled) AppUtils.showFailedNotification(this, info); else AppUtils.showStoppedNotification(getApplicationContext(), info);
                }
            }
            overlayNotifier.postDismiss(info.getKey());
        } else if(info.isTorrentInfo()) {
            DownloadNotifier notifier = this.notifier;
            // The field is copied to a local for the null and canResume checks, but resume below
            // reads this.notifier again.
            if (notifier != null && notifier.hasTorrent(info.getKey(), DownloadNotifier.hashOf(info))) {
                if(listeners.containsKey(info.getKey())) {
                    // Status 112 is set on both the listener's own DownloadInfo and this one,
                    // since they may be separate objects.
                    listeners.get(info.getKey()).getDownloadInfo().setStatus(112);
                }
                info.setStatus(112);
                if (sendUpdate) {
                    sendInfoBroadcast(info);
                }
                this.notifier.addTorrent(info);
            } else {
                // cannot be resumed: mark it as stopped
                listeners.remove(info.getKey());
                info.setStatus(106);
                locks.put(info.getKey(), info);
                AtomicBoolean limited = new AtomicBoolean(false);
                StringBuilder text = new StringBuilder();
                StringBuilder file = new StringBuilder();
                AtomicInteger running = new AtomicInteger(0);
                if (inForeground.get()) {
                    if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showProgressNotification(DownloadService.this,
                                buildNotificationText(limited, text, file, running),
                                text, file, true, limited.get(),
                                locks, running.get());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).isWifiOnly()) {
                        AppUtils.showProgressNotification(DownloadService.this,
                                buildNotificationText(limited, text, file, running),
                                text, file, false, limited.get(),
                                locks, running.get());
                    } else {
                        // A cancel (status 111 on entry) shows as failed. Any other stop shows as
                        // stopped.
                        if (cancelled) {
                            AppUtils.showFailedNotification(DownloadService.this, info);
                        } else {
                            AppUtils.showStoppedNotification(getApplicationContext(), info);
                        }
                    }
                }
                overlayNotifier.postDismiss(info.getKey());
                if(sendUpdate) {
                    sendInfoBroadcast(info);
                }
            }
        } else if(!DownloadManager.getInstance().isDownloading(info.getKey())) {
            // not running in the download manager: mark it as stopped
            listeners.remove(info.getKey());
            info.setStatus(106);
            locks.put(info.getKey(), info);
            AtomicBoolean limited = new AtomicBoolean(false);
            StringBuilder text = new StringBuilder();
            StringBuilder file = new StringBuilder();
            AtomicInteger running = new AtomicInteger(0);
            if(inForeground.get()) {
                if(!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showProgressNotification(DownloadService.this,
                            buildNotificationText(limited, text, file, running),
                            text, file, true, limited.get(),
                            locks, running.get());
                }
            } else {
                if (DownloadUtils.getAppSettings(getApplicationContext()).isWifiOnly()) {
                    AppUtils.showProgressNotification(DownloadService.this,
                            buildNotificationText(limited, text, file, running),
                            text, file, false, limited.get(),
                            locks, running.get());
                } else {
                    if (cancelled) {
                        AppUtils.showFailedNotification(DownloadService.this, info);
                    } else {
                        AppUtils.showStoppedNotification(getApplicationContext(), info);
                    }
                }
            }
            overlayNotifier.postDismiss(info.getKey());
            if(sendUpdate) {
                sendInfoBroadcast(info);
            }
        } else {
            // A download still running only moves to 112 here. DownloadManager.stop is asked to
            // end it, and the listener stays registered.
            if(listeners.containsKey(info.getKey())) {
                listeners.get(info.getKey()).getDownloadInfo().setStatus(112);
            }
            info.setStatus(112);
            if(sendUpdate) {
                sendInfoBroadcast(info);
            }
            DownloadManager.getInstance().stop(info.getKey());
        }
        // Runs on every branch, so each state change gives the queue a chance to move on.
        startNextDownload(0);
    }

    /**
     * Decides for each given download whether it starts now, stays queued, or only refreshes its
     * state. The list passed in is reordered and refilled in place, so the caller sees the merged
     * and sorted result.
     */
    public final void startDownloads(final int sorting, final List<DownloadInfo> infos, final boolean bool, final boolean paused) {
        if (paused) {
            DownloadService.this.paused.set(false);
        }

        // An empty list only ends the pending update and returns. The checking and refreshing
        // flags are left untouched in that case.
        if (infos.size() == 0) {
            this.updating.set(false);
            updating.set(false);
            return;
        }

        stopRequested.set(false);

        checking.set(true);
        refreshing.set(true);

        // Where a download already has a running task, the task's own info replaces the caller's
        // copy, so the live state is the one that gets sorted and broadcast.
        List<DownloadInfo> interims = new ArrayList<>(infos.size());

        for (DownloadInfo info : infos) {
            try {
                final DownloadListener3 task = listeners.get(info.getKey());

                if (task != null) {
                    final DownloadInfo temp = task.getDownloadInfo();

                    if (temp != null) {
                        interims.add(temp);
                        continue;
                    }
                }
            } catch (Throwable ignored) {
            }

            interims.add(info);
        }

        // The caller's list is replaced only when something was collected. Since every input adds
        // one entry, that is every non-empty input.
        if (interims.size() > 0) {
            infos.clear();
            infos.addAll(interims);
            interims.clear();
        }

        // A sorting value of -1 keeps the input order. A comparator failure also leaves the order
        // as it was, without aborting the start.
        if (sorting != -1) {
            try {
                Collections.sort(infos, new SortComparator(sorting));
            } catch (Throwable ignored) {
            }
        }

        final ArrayList<DownloadInfo> infoList = new ArrayList<>();

        // Items passing this check are collected, stamped with state 102 and sent together in one
        // multi broadcast before the main loop runs.
        for (DownloadInfo item : infos) {
            if (item.isTorrentInfo()) {
                infoList.add(item);
            }
        }

        if (infoList.size() > 0) {
            for (DownloadInfo item : infoList) {
                item.setStatus(102);
            }

            sendMultiBroadcast(infoList);
            startNextDownload(0);
            infoList.clear();
        }

        // Downloads that already have a task are never queued again here. Each one either gets a
        // restart or a notifier refresh, and then a fresh info broadcast.
        for (DownloadInfo info : infos) {
            if (listeners.containsKey(info.getKey())) {
                if (info.isTorrentInfo()) {
                    DownloadNotifier notifier = this.notifier;

                    if (notifier != null) {
                        // The notifier is refreshed when it does not allow this item, or when the
                        // item's handle is already set.
                        boolean magnet = !notifier.hasTorrent(DownloadNotifier.hashOf(info)) || info.getTorrent().getHash() != null;

                        if (magnet) {
                            this.notifier.addTorrent(info.setRestarted(false));
                        }
                    }
                } else if (!DownloadManager.getInstance().isDownloading(info.getKey())) {
                    try {
                        info.setRestarted(false);

                        final DownloadRequest2 request = new DownloadRequest2.Builder()
                                .setInfo(info).build();

                        // The first matching branch decides the start path: the regular download
                        // call, then the magnet start, then plain HTTP.
                        if (info.isCancelable()) {
                            DownloadManager.getInstance().startDownload(this,
                                    request, info.getKey(), new CallbackWrapper(listeners.get(info.getKey())));
                        }
                        else if (info.isPostProcessState(true, true)) {
                            DownloadManager.getInstance()
                                    .startMagnet(this,
                                            request, false, false, info.getKey(), new CallbackWrapper(listeners.get(info.getKey())));
                        }
                        else {
                            DownloadManager.getInstance()
                                    .start(this, request, info.getKey(), new CallbackWrapper(listeners.get(info.getKey())), false);
                        }
                    } catch (Exception ignored) {
                    }
                }

                // This assumes the task is still registered. If it was removed in the meantime,
                // getInfo throws a NullPointerException that nothing in this loop catches.
                DownloadListener3 task = listeners.get(info.getKey());
                sendInfoBroadcast(task.getDownloadInfo());
                continue;
            }

            try {
                // An id already in infoCache is already waiting in the queue, so it is skipped to
                // avoid adding it twice.
                if (infoCache.containsKey(info.getKey())) {
                    continue;
                }
            } catch (Throwable ignored) {
            }

            info.setRestarted(false);

            // When bool is set, the Wi-Fi flag comes from the current network. Otherwise the item
            // keeps its stored value.
            info.setUseCustomFlag(bool);
            info.setCustomFlag(bool ? DownloadUtils.isWifi(getApplicationContext()) : info.isDefaultFlag());

            boolean blocked = false;

            // Site limits: the download waits while the hosts in use already reach the lowest limit found
            if (DownloadUtils.getWebsiteLimits().size() > 0) {
                final String host = DownloadUtils.normalizeHost(info.getUrl());
                final String referrer = DownloadUtils.normalizeHost(info.getReferer());
                final String origin = DownloadUtils.normalizeHost(info.getPageUrl());
                final List<String> hosts = new ArrayList<>();

                WebsiteDownloadLimit limit;
                // A group of 0 means no limit applies, so the item is never blocked by site
                // limits.
                int group = 0;

                if (!DownloadUtils.isBlank(host) && (limit = DownloadUtils.findWebsiteLimit(host)) != null) {
                    if (limit.isDownloadLink()) {
                        group = limit.getLimit();
                    }

                    addHosts(hosts, limit.getDomain(), limit.isDownloadLink(), limit.isRefererLink());
                }

                if (!DownloadUtils.isBlank(referrer)) {
                    limit = DownloadUtils.findWebsiteLimit(referrer);

                    if (limit != null && limit.isRefererLink()) {
                        addHosts(hosts, limit.getDomain(), limit.isDownloadLink(), true);

                        // Only a positive limit can tighten the group, and only downward. A
                        // referrer limit of 0 never lifts an existing cap.
                        if (limit.getLimit() > 0 && (group <= 0 || limit.getLimit() < group)) {
                            group = limit.getLimit();
                        }
                    }
                }

                // When the origin is the same host as the referrer it is skipped, so one site's
                // hosts are not added twice.
                if (!DownloadUtils.isBlank(origin) && !DownloadUtils.isSameHost(origin, referrer)) {
                    limit = DownloadUtils.findWebsiteLimit(origin);

                    if (limit != null && limit.isRefererLink()) {
                        addHosts(hosts, limit.getDomain(), limit.isDownloadLink(), true);

                        if (limit.getLimit() > 0 && (group <= 0 || limit.getLimit() < group)) {
                            group = limit.getLimit();
                        }
                    }
                }

                if (group > 0 && hosts.size() >= group) {
                    blocked = true;
                }
            }

            // The number of free slots is the configured maximum plus getExtraSlots(). Tasks already
            // registered count toward it, including ones started earlier in this same loop.
            if (!blocked && listeners.size() < DownloadUtils.getSettings(getApplicationContext())
                    .getMaxDownloads() + getExtraSlots()) {

                if (info.isTorrentInfo()) {
                    // The torrent session is prepared first, as enqueue does.
                    initNotifier();
                    // Without a notifier, this kind of item is neither started nor queued. It
                    // falls through with no task and no queue entry.
                    if (this.notifier != null) {
                        final TorrentTask task = new TorrentTask(getApplicationContext(),
                                this.notifier, info);

                        // An existing task for the id is kept. locks is still overwritten
                        // with the new object.
                        if (!listeners.containsKey(info.getKey())) {
                            listeners.put(info.getKey(), new ServiceListenerAdapter(task));
                        }

                        locks.put(info.getKey(), task);
                        this.notifier.addTorrent(info);
                    }
                }
                else {
                    // The task is registered before the start call so that callbacks fired during
                    // startup can find it in listeners.
                    final DownloadListener2 task = new DownloadListener2(info, getApplicationContext());

                    if (!listeners.containsKey(info.getKey())) {
                        listeners.put(info.getKey(), task);
                    }

                    locks.put(info.getKey(), task);
                    final DownloadRequest2 request = new DownloadRequest2.Builder()
                            .setInfo(info).build();

                    try {
                        if (info.isCancelable()) {
                            DownloadManager.getInstance().startDownload(this,
                                    request, info.getKey(), new CallbackWrapper(task));
                        }
                        else if (info.isPostProcessState(true, true)) {
                            DownloadManager.getInstance().startMagnet(this,
                                    request, false, false, info.getKey(), new CallbackWrapper(task));
                        }
                        else {
                            DownloadManager.getInstance()
                                    .start(this, request, info.getKey(), new CallbackWrapper(task), false);
                        }
                    } catch (Exception e) {
                        sendInfoBroadcast(info.setStatus(130).setMessage(e.getMessage()));
                    }
                }
            }
            else {
                // No free slot or the site limit is reached: keep the download waiting in the queue
                infoCache.put(info.getKey(), info);

                // A queued item must not keep a live task, so any task for the id is cancelled and
                // removed. Otherwise it would keep using a slot.
                if (listeners.containsKey(info.getKey())) {
                    DownloadManager.getInstance().cancel(info.getKey());
                    listeners.remove(info.getKey());
                }

                // State 116 marks the item as waiting. In this case locks holds the info
                // itself rather than a task.
                info.setStatus(116);
                locks.put(info.getKey(), info);
            }
        }

        // A full state broadcast is sent at the end. It also calls finishUpdate.
        broadcastStates(false);
    }

    /**
     * Any failure to launch the activity, including a missing activity, is shown as a toast
     * instead of crashing the service.
     */
    public final void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Throwable e) {
            DownloadUtils.showToast(this, e.getMessage());
        }
    }

    /**
     * When bool is true, every stored download not finished is loaded and the keys are ignored.
     * Otherwise only the listed keys are loaded.
     */
    public final void startFromIds(final int sorting,
                              final ArrayList<String> keys, final boolean bool) {
        paused.set(false);
        startDownloads(sorting, bool ? DownloadManager.getInstance()
                        .getInfos(getApplicationContext(), null) :
                DownloadManager.getInstance().getInfos(getApplicationContext(),
                        keys), bool, false);
    }

    /**
     * force selects the minimal broadcast action, and bool also ends the pending update. The
     * updating flag is cleared first, even if building the broadcast fails.
     */
    public final void sendStates(boolean force, boolean bool) {
        this.updating.set(false);

        try {
            final Map<Integer, IntegerPair> states = new HashMap<>();

            // Entries are keyed by the info id, so two listeners with the same id collapse into one
            // entry, and the last one wins.
            for (DownloadListener3 task : listeners.values()) {
                states.put(task.getDownloadInfo().getId(), new IntegerPair(task.getDownloadInfo().getStatus(), task.getDownloadInfo().getRetryCount()));
            }

            try {
                for (DownloadInfo queued : infoCache.values()) {
                    IntegerPair state = states.get(queued.getId());
                    if (state != null) {
                        queued.setStatus(state.getState()).setRetryCount(state.getRetries());
                    }
                }
            } catch (Throwable ignored) {
            }

            final Intent intent = new Intent();

            if (force) {
                intent.setAction("idm.internet.download.manager.adm.lite:action_download_state_broad_cast_minimal");
            } else {
                intent.setAction("idm.internet.download.manager.adm.lite:action_download_state_broad_cast");
            }

            final Bundle bundle = new Bundle();
            // The three arrays run in parallel, so index k of ids, states and retries all describe
            // the same download. The index starts at -1 and is incremented before each write.
            final int[] ids = new int[states.size()];
            final int[] states2 = new int[states.size()];
            final int[] retries = new int[states.size()];

            int i = -1;

            for (Map.Entry<Integer, IntegerPair> entry : states.entrySet()) {
                i++;
                ids[i] = entry.getKey();
                states2[i] = entry.getValue().getState();
                retries[i] = entry.getValue().getRetries();
            }

            bundle.putIntArray("ids", ids);
            bundle.putIntArray("states", states2);
            bundle.putIntArray("retries", retries);

            intent.putExtra("result", bundle);
            sendBroadcast(intent);

            states.clear();
        } catch (Throwable ignored) {
        }

        if (bool) {
            updating.set(false);
        }
    }

    public final void sendFinishedBroadcast(DownloadInfo info) {
        try {
            final Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.adm.lite:action_download_finished_minimal");
            intent.putExtra("extra_download_info", info.copy(true));
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    public final void broadcastStates(boolean force) {
        sendStates(force, true);
    }

    public final void notifyProgress(DownloadInfo info, String msg) {
        Logger.log("DownloadService", msg);

        // These holders are filled in by buildNotification. They are read back only after it
        // returns, so the argument order of the call matters.
        final AtomicBoolean pause = new AtomicBoolean(false);
        final StringBuilder builder = new StringBuilder();
        final StringBuilder builder2 = new StringBuilder();
        final AtomicInteger started = new AtomicInteger(0);

        // In the foreground, the notification is skipped only when the network info disables it.
        // In the background, the notification setting decides, and if it is off the item's
        // notification is cancelled.
        if (this.foreground.get()) {
            if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.updateNotification(this, buildNotificationText(pause,
                        builder, builder2, started), builder, builder2, true,
                        pause.get(), this.locks, started.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isNotificationEnabled()) {
                AppUtils.updateNotification(this, buildNotificationText(pause, builder,
                                builder2, started), builder, builder2, false, pause.get(),
                        this.locks, started.get());
            } else {
                AppUtils.cancelNotification(this, info);
            }
        }

        // The full summary needs both settings to be on. Otherwise the overlay shows only this
        // item.
        if (DownloadUtils.getSettings(getApplicationContext()).isSummaryEnabled(getApplicationContext()) &&
                DownloadUtils.getSettings(getApplicationContext()).isFullSummary()) {
            final StringBuilder builder3 = new StringBuilder();
            final float progress = buildSpeedSummary(builder3);

            this.overlayNotifier.postCombined(Html.fromHtml(builder3.toString()), progress);
        }
        else {
            this.overlayNotifier.postDownload(info);
        }

        sendInfoBroadcast(info);
    }

    /**
     * Sends the buffered infoList states once as a minimal broadcast, then empties the buffer, so
     * each batch is sent only once. A null or empty buffer sends nothing.
     */
    public final void sendInfoStates() {
        try {
            if (this.infoList == null || this.infoList.size() == 0) {
                return;
            }

            try {
                final Map<Integer, IntegerPair> states = new HashMap<>();

                for (DownloadInfo task : this.infoList) {
                    states.put(task.getId(), new IntegerPair(task.getStatus(), task.getRetryCount()));
                }

                final Intent intent = new Intent("idm.internet.download.manager.adm.lite:action_download_state_broad_cast_minimal");
                final Bundle bundle = new Bundle();
                final int[] ids = new int[states.size()];
                final int[] states2 = new int[states.size()];
                final int[] retries = new int[states.size()];

                int i = -1;

                for (Map.Entry<Integer, IntegerPair> entry : states.entrySet()) {
                    i++;
                    ids[i] = entry.getKey();
                    states2[i] = entry.getValue().getState();
                    retries[i] = entry.getValue().getRetries();
                }

                bundle.putIntArray("ids", ids);
                bundle.putIntArray("states", states2);
                bundle.putIntArray("retries", retries);

                intent.putExtra("result", bundle);
                sendBroadcast(intent);

                states.clear();
            } catch (Throwable ignored) {
            }

            this.infoList.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void showCompletionNotification(DownloadInfo info, DownloadError reason) {
        final String msg = reason.getErrorMessage(this, false, info.getTotalSize(), info);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), AppUtils.getChannelId(this));

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        if (DownloadUtils.getSettings(getApplicationContext()).isLowPriority()) {
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        builder.setContentTitle(getString(R.string.move_files_download_completion))
                .setContentText(msg).setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.drawable.idm_notification_white : R.mipmap.ic_launcher).setOngoing(false)
                .setAutoCancel(true).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis());

        final NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag and id together identify the notification, so a later completion for the same
        // download replaces the earlier one.
        manager.notify(info.getKey(), info.getId(), builder.build());
    }

    public final void sendMultiBroadcast(ArrayList<DownloadInfo> infoList) {
        try {
            final Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.adm.lite:action_download_broad_cast_multi");
            intent.putParcelableArrayListExtra("extra_download_info_list", infoList);
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    public final void sendInfoBroadcast(DownloadInfo info) {
        try {
            final Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.adm.lite:action_download_broad_cast");
            intent.putExtra("extra_download_info", info.copy(true));
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * When notifications are not allowed, the service leaves the foreground and active is cleared.
     * Otherwise it posts foreground notification 1 and sets active.
     */
    public void updateForegroundNotification() {
        if (AppUtils.canNotify(getApplicationContext())) {
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), AppUtils.getForegroundChannelId(this));

            builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    R.drawable.idm_notification_white : R.mipmap.ic_launcher);

            builder.setWhen(System.currentTimeMillis());

            if (DownloadUtils.getSettings(getApplicationContext()).isLowPriority()) {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }

            if (DownloadUtils.getSettings(getApplicationContext()).isNotificationEnabled() &&
                    !DownloadUtils.getSettings(getApplicationContext()).isHideNotification() &&
                    DownloadUtils.getSettings(getApplicationContext()).isShowInNotification() &&
                    this.activeInfo != null) {
                if (this.activeInfo.isCompleted()) {
                    builder.setContentTitle(this.activeInfo.getFileName());

                    if (DownloadUtils.getSettings(getApplicationContext()).isShowPercent()) {
                        // The maximum of 100 means the progress value is read as a percentage. For
                        // example, 45 shows the bar 45% full.
                        builder.setProgress(100, this.activeInfo.getProgressPercent(), false);
                    }

                    final CharSequence status = this.activeInfo.getStatusLine(this);

                    builder.setContentText(status).setStyle(new NotificationCompat.BigTextStyle().bigText(status));
                }
                else if (this.activeInfo.isPaused()) {
                    builder.setContentTitle(this.activeInfo.getFileName());

                    if (DownloadUtils.getSettings(getApplicationContext()).isShowPercent()) {
                        builder.setProgress(100, this.activeInfo.getProgressPercent(), false);
                    }

                    final CharSequence status = this.activeInfo.getStatusLine(this);

                    builder.setContentText(status).setStyle(new NotificationCompat.BigTextStyle().bigText(status));
                }
                else if (this.activeInfo.isFailed()) {
                    // A download that reaches this state is dropped as the active one, so later
                    // refreshes show idle until a new item is set.
                    this.activeInfo = null;
                    builder.setContentTitle(getString(R.string.idle));
                }
                else {
                    builder.setContentTitle(TextUtils.concat(getString(R.string.idle), ": ",
                            this.activeInfo.getFileName()));
                }
            }
            else if (!listeners.isEmpty()) {
                // While downloads run this is the summary their callbacks post under the same id,
                // so the two don't take turns.
                AtomicBoolean paused = new AtomicBoolean(false);
                StringBuilder title = new StringBuilder();
                StringBuilder message = new StringBuilder();
                AtomicInteger errorCount = new AtomicInteger(0);
                AppUtils.showNotification(this, buildNotificationText(paused, title, message, errorCount), title, message, true, paused.get(), locks, errorCount.get());
                active.set(true);
                return;
            }
            else {
                builder.setContentTitle(getString(R.string.idle));
            }

            builder.setOnlyAlertOnce(true);

            // Request codes 3, 4 and 5 keep the three service PendingIntents separate, so
            // FLAG_UPDATE_CURRENT does not merge them.
            final NotificationCompat.Action exit = new NotificationCompat.Action(R.drawable.ic_action_ic_close,
                    getString(R.string.exit).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 3, new Intent(getApplicationContext(),
                            DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_exit_service"),
                            DownloadUtils.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
            final NotificationCompat.Action start = new NotificationCompat.Action(R.drawable.ic_action_ic_start,
                    getString(R.string.start_all).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 4, new Intent(getApplicationContext(),
                            DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_start_all"),
                            DownloadUtils.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)));
            final NotificationCompat.Action stop = new NotificationCompat.Action(R.drawable.ic_action_ic_stop,
                    getString(R.string.stop_all).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 5,
                            new Intent(getApplicationContext(), DownloadService.class)
                            .setAction("idm.internet.download.manager.adm.lite:action_stop_all_notification"),
                            DownloadUtils.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)));

            // getExtras can return null here, so the pause flag is only added when a bundle
            // exists.
            if (exit.getExtras() != null) {
                exit.getExtras().putBoolean("pause", true);
            }

            if (stop.getExtras() != null) {
                stop.getExtras().putBoolean("pause", true);
            }

            builder.addAction(exit);
            builder.addAction(start);
            builder.addAction(stop);
            if (!DownloadUtils.getSettings(getApplicationContext()).isShowActionButtons()) builder.clearActions();

            // The action is the current time, which makes each Intent distinct. That way
            // FLAG_UPDATE_CURRENT does not reuse an earlier PendingIntent for request code 0.
            final Intent startIntent = new Intent(getApplicationContext(), MainActivity.class)
                    .setAction(Long.toString(System.currentTimeMillis()));
            final PendingIntent startPending = PendingIntent.getActivity(getApplicationContext(), 0, startIntent,
                    DownloadUtils.pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT));

            builder.setContentIntent(startPending);

            startForeground(1, builder.build());
            active.set(true);
        }
        else {
            stopForeground(true);
            active.set(false);
        }
    }

    /**
     * Queues each link in urls on the thread pool. fileNames is matched to urls by index and may
     * be shorter; links past its end get a null name. Each link raises activeTasks by one. That
     * count is lowered exactly once on each path: when the link is skipped, from the connect or
     * torrent callbacks, or after the 3500 ms delay that follows a message. When activeTasks drops
     * and no listeners or download infos remain, the service checks whether it can stop.
     */
    public void startTask(List<String> urls, List<String> fileNames, String cookies, String referrer, String headers,
            boolean isTorrent, String userAgent, boolean secureUri, boolean silent) {
        try {
            // This outer count is held for the whole loop and released in the finally block, so
            // the service cannot be judged idle while later links in the list are still being
            // queued.
            activeTasks.incrementAndGet();
            // messages are only shown when a single link is added
            boolean single = urls.size() <= 1;
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                String fileName = i < fileNames.size() ? fileNames.get(i) : null;
                // This is the per-link count. Every branch below must lower it once. Otherwise the
                // service never reaches the idle check, or reaches it early if it is lowered
                // twice.
                activeTasks.incrementAndGet();
                try {
                    // An empty entry is dropped right away. It must give back its own count here,
                    // because no task or callback will run for it.
                    if (DownloadUtils.isEmpty(url)) {
                        activeTasks.decrementAndGet();
                        if (this.listeners.size() == 0 && this.infoCache.size() == 0) {
                            stopIfIdle(DownloadService.this);
                        }
                        continue;
                    }
                    try {
                        // The scheme decides how the link is read. A magnet link is always treated
                        // as a torrent. A file link is reduced to its path. A content link is
                        // replaced by the name resolved from the Uri. In the last two cases, a
                        // name ending in .torrent marks the link as a torrent. Any error while
                        // parsing is ignored, and the link goes on as it stands.
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme() != null) {
                            if (uri.getScheme().equalsIgnoreCase("magnet")) {
                                isTorrent = true;
                            } else if (uri.getScheme().equalsIgnoreCase("file")) {
                                url = uri.getPath();
                                if (!DownloadUtils.isEmpty(url) && url.toLowerCase().endsWith(".torrent")) {
                                    isTorrent = true;
                                }
                            } else if (uri.getScheme().equalsIgnoreCase("content")) {
                                url = StorageFile.getFilePath(getApplicationContext(), uri);
                                if (!DownloadUtils.isEmpty(url) && url.toLowerCase().endsWith(".torrent")) {
                                    isTorrent = true;
                                }
                            }
                        } else {
                            StorageFile file = new StorageFile(url);
                            if (file.exists()
                                    && (file.isFile() && file.getName().toLowerCase().endsWith(".torrent"))) {
                                isTorrent = true;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // Checked again because resolving a file or content Uri can leave url empty.
                    // An empty result is dropped with the same count release as above.
                    if (DownloadUtils.isEmpty(url)) {
                        activeTasks.decrementAndGet();
                        if (this.listeners.size() == 0 && this.infoCache.size() == 0) {
                            stopIfIdle(DownloadService.this);
                        }
                        continue;
                    }
                    // Values that apply to every link are set first: cookies, secure flag, user
                    // agent, referrer, headers, folder, and the values read from the settings
                    // object. The connect result later overwrites the fields it reports.
                    DownloadInfo info = new DownloadInfo(true);
                    info.setSourceName(cookies).setNonSeekable(secureUri);
                    info.setHeadersJson(headers);
                    info.setReferer(referrer);
                    info.setUserAgent(userAgent);
                    info.setFolder(DownloadUtils.resolveFolder(getApplicationContext(),
                            DownloadUtils.getPrefs(getApplicationContext()).getPath(), 7, false));
                    info.setDefaultFlag(DownloadUtils.getSettings(getApplicationContext(), false).isWifiOnly())
                            .setUrl(url)
                            .setAutoRetry(DownloadUtils.getSettings(getApplicationContext(), false).isAutoRetryEnabled())
                            .setSourceType(DownloadUtils.getSettings(getApplicationContext(), false).getTimeout())
                            .setTrackable(DownloadUtils.getSettings(getApplicationContext(), false).isWifiOnly())
                            .setDefaultThreads(DownloadUtils.getSettings(getApplicationContext(), false).getBuffer(), true)
                            .refreshLimits(getApplicationContext());
                    // Links already known to be torrents get the torrent folder (kind 8) and a
                    // Torrent object before any network access. This routes them to the loader
                    // further down instead of the connect task.
                    if (isTorrent) {
                        Torrent torrent = new Torrent();
                        torrent.setActive(DownloadUtils.getPrefs(getApplicationContext()).isSequentialDownload());
                        info.setFolder(DownloadUtils.resolveFolder(getApplicationContext(),
                                DownloadUtils.getPrefs(getApplicationContext()).getPath(), 8, false));
                        info.setTorrent(torrent);
                    }
                    // Shared by the early torrent path and by a connect response that turns out to
                    // be a torrent file. Every outcome ends by lowering activeTasks after 3500 ms,
                    // so the count is released whether the fetch succeeds, fails, or finds a
                    // duplicate hash.
                    FetchCallback torrentCallback = new FetchCallback() {
                        @Override
                        public void onResult(String url, String hash, TorrentInfo torrentInfo, String name,
                                long size, String[] files, FetchCallback.Status result, String error) {
                            if (result == FetchCallback.Status.SUCCESS) {
                                // A hash already stored in the database is not added a second
                                // time. The user is told only when a single link was added and
                                // silent mode does not hide it.
                                if (!DownloadUtils.isEmpty(hash)
                                        && DownloadManager.getInstance().getDao().hasTorrent(hash)) {
                                    JsonHelper.getInstance().runOnMain(() -> {
                                        if (single) {
                                            if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(true)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                DownloadUtils.showToast(DownloadService.this.getApplicationContext(),
                                                        DownloadService.this.getString(R.string.torrent_exists));
                                            }
                                        }
                                        // The count is released after a delay rather than at once.
                                        // This keeps the service alive while the message is still
                                        // showing.
                                        JsonHelper.getInstance().postDelayed(() -> {
                                            try {
                                                activeTasks.decrementAndGet();
                                                if (listeners.size() == 0
                                                        && infoCache
                                                        .size() == 0) {
                                                    stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                } else {
                                    // The fetched metadata replaces the connect-time values: url,
                                    // name, size and hash. The torrent type and folder are set
                                    // again, because this callback can also be reached from a
                                    // plain HTTP response.
                                    info.setUrl(url);
                                    info.setFileName(name);
                                    info.setTotalSize(size);
                                    info.getTorrent().setHash(hash);
                                    info.setFileType(8);
                                    info.getTorrent().setActive(DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                            .isSequentialDownload());
                                    info.setFolder(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(),
                                            DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).getPath(),
                                            8, false));
                                    // The record is stored before the download starts, so the
                                    // started task finds a saved entry. The delayed setting
                                    // decides between starting through the skip-editor route and
                                    // starting directly.
                                    DownloadManager.getInstance().getDao().insert(info, false, single);
                                    if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).isDelayed()) {
                                        DownloadService.startWithSkipEditor(DownloadService.this, info, true);
                                    } else {
                                        enqueue(info, true);
                                    }
                                    JsonHelper.getInstance().runOnMain(() -> {
                                        if (single) {
                                            // The short pause runs only when no positive delay is
                                            // in effect, or the delayed mode is off, and the flag
                                            // is set.
                                            if ((DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .getDelay() <= 0L
                                                    || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isDelayed())
                                                    && DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(false)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                        .isDelayed()) {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.downloading_file,
                                                            info.getFileName()));
                                                } else {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.added_file,
                                                            info.getFileName()));
                                                }
                                            }
                                        }
                                        JsonHelper.getInstance().postDelayed(() -> {
                                            try {
                                                activeTasks.decrementAndGet();
                                                if (listeners.size() == 0
                                                        && infoCache
                                                        .size() == 0) {
                                                    stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                }
                            } else {
                                // A failed torrent fetch shows the error text it was given. It
                                // still releases the count after the same delay.
                                JsonHelper.getInstance().runOnMain(() -> {
                                    if (single) {
                                        if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                .isFlag(true)) {
                                            DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                        }
                                        if (!silent || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                .isSilent()) {
                                            DownloadUtils.showToast(DownloadService.this.getApplicationContext(), error);
                                        }
                                    }
                                    JsonHelper.getInstance().postDelayed(() -> {
                                        try {
                                            activeTasks.decrementAndGet();
                                            if (listeners.size() == 0
                                                    && infoCache
                                                    .size() == 0) {
                                                stopIfIdle(DownloadService.this);
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }, 3500L);
                                });
                            }
                        }
                    };
                    DownloadTask.TaskListener listener = new DownloadTask.TaskListener() {

                        @Override
                        public boolean isDataUsageExceededLimitInCurrentSession() {
                            return DownloadService.this.isDataUsageExceededLimitInCurrentSession();
                        }

                        @Override
                        public boolean isLowBattery(Context context) {
                            return DownloadService.this.isLowBattery(context);
                        }

                        // Canceling or pausing a connect ends the link with no further callback.
                        // The count is released here directly, with no delay.
                        @Override
                        public void onConnectCanceled() {
                            activeTasks.decrementAndGet();
                            if (listeners.size() == 0
                                    && infoCache.size() == 0) {
                                stopIfIdle(DownloadService.this);
                            }
                        }

                        @Override
                        public void onConnectPaused() {
                            activeTasks.decrementAndGet();
                            if (listeners.size() == 0
                                    && infoCache.size() == 0) {
                                stopIfIdle(DownloadService.this);
                            }
                        }

                        @Override
                        public void onM3u8Connected(List<M3u8Segment> segments, long index, int count,
                                String pathname, int position, int length) {
                            // Only the first segment is passed on. An empty or null list is
                            // ignored and nothing is released here.
                            if (segments != null && segments.size() > 0) {
                                M3u8Segment target = segments.get(0);
                                onConnected(target.getBaseUrl(true), target.getBaseRedirectUrl(true), referrer, index,
                                        target.getEstimatedSize(), target.isResumable(), target.getFileName(),
                                        target.getTrackType(), target.getContentType(), null, target.getThreads(),
                                        true, null, count, pathname, position, length, null, target.merged,
                                        target.getSpeed(), false, target.isLive(), target.isEncrypted(),
                                        target.getThreadCount(), target.getTitle(), target.getExtra(),
                                        target.isSeekable(), null, null);
                            }
                        }

                        @Override
                        public void onConnected(String url, String physicalPath, String referrer,
                                long length, long contentLength, boolean resumable, String fileName, int downloadType,
                                String mime, String hashMd5, ArrayList<ThreadInfo> threadInfos,
                                boolean m3u8, String headers, int httpTimeout, String cookies, int mode,
                                int multiThreading, String extra, boolean live, double fileRatio,
                                boolean unsupportedResponseCode, boolean autoCheck, boolean staySubscribePage,
                                int buffer, String remoteStatLength, String userAgent, boolean resume,
                                String saveName, String type) {
                            info.setUrl(url).setSourceName(cookies);
                            info.setTag(physicalPath);
                            info.setMetaInfo(hashMd5);
                            info.setUserAgent(referrer);
                            info.setFileType(downloadType).setPostConvert(live).setDuration(fileRatio).setSegmented(m3u8)
                                    .setMetadataJson(remoteStatLength).setHeadersJson(userAgent).setConfirmed(resume).setInitialUrl(saveName)
                                    .setResponseHeadersJson(type);
                            if (!TextUtils.isEmpty(headers)) {
                                info.setReferer(headers);
                            }
                            info.setPriority(httpTimeout).setMode(mode).setStreamType(multiThreading);
                            info.setLive(autoCheck).setConverting(staySubscribePage).setTotalCount(buffer);
                            // A response whose name ends in .torrent, or whose MIME type is
                            // application/x-bittorrent, is sent to the torrent loader instead of
                            // being saved as a plain file. This only happens when torrent support
                            // is enabled.
                            if (DownloadUtils.isTorrentEnabled() && (!DownloadUtils.isEmpty(fileName)
                                    && fileName.toLowerCase().endsWith(".torrent")
                                    || !DownloadUtils.isEmpty(mime)
                                    && mime.equalsIgnoreCase("application/x-bittorrent"))) {
                                // The torrent setup is added only if the info was not already set
                                // up as a torrent before the connect. This avoids replacing a
                                // Torrent object made earlier.
                                if (!info.isTorrentInfo()) {
                                    Torrent torrent1 = new Torrent();
                                    torrent1.setActive(DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                            .isSequentialDownload());
                                    info.setFileType(8);
                                    info.setFolder(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(),
                                            DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).getPath(),
                                            8, false));
                                    info.setTorrent(torrent1);
                                }
                                TorrentLoader loader = new TorrentLoader(DownloadService.this, info.getUrl(),
                                        info.getBestName(), info.getTorrent().getDirPath(), torrentCallback, info.isTrackable()).setCancelled(true);
                                threadPool.execute(loader);
                            } else {
                                // A folder is chosen only when none is set yet. An empty path in
                                // the preferences falls back to the default folder.
                                if (DownloadUtils.isEmpty(info.getFileName())) {
                                    if (DownloadUtils.isEmpty(DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                            .getPath())) {
                                        info.setFolder(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(),
                                                DownloadUtils.getDefaultFolder(), info.getFileType(), info.isFromCache()));
                                    } else {
                                        info.setFolder(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(),
                                                DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                .getPath(), info.getFileType(), info.isFromCache()));
                                    }
                                }
                                info.resetDownload(true, false);
                                info.setFileName(fileName);
                                info.setResumable(resumable);
                                info.setTotalSize(contentLength);
                                info.setResumable(resumable);
                                info.setMimeType(mime);
                                // Each thread entry is updated from the info before the entries
                                // are handed on with it.
                                if (threadInfos != null) {
                                    for (ThreadInfo threadInfo : threadInfos) {
                                        threadInfo.setKey(info.getKey());
                                    }
                                }
                                // linkExists checks the database for this url. fileExists checks
                                // the target file. confirm is true when the link exists and either
                                // mode 0 is set, or mode 1 is set and the alternate value is not
                                // valid.
                                boolean linkExists = DatabaseHolder.getInstance().isDownloaded(url);
                                boolean fileExists = info.isAlreadyDownloaded(new DownloadRecord(), 0L);
                                boolean alternate = DownloadUtils.isValid(info.getPath());
                                boolean confirm = linkExists
                                        && (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).getMode(0)
                                        || DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).getMode(1)
                                        && !alternate);
                                // The editor screen is opened only when exactly one link was
                                // given. For a batch, an existing link is skipped and an existing
                                // file is renamed, so nothing is asked of the user.
                                if (urls.size() == 1 && (confirm || fileExists
                                        && DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).getMode(2))) {
                                    Intent intent = new Intent(DownloadService.this.getApplicationContext(),
                                            DownloaderForSkipEditor.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(url))
                                            .putExtra("secure_uri", secureUri);
                                    intent.putExtra("extra_download_info", info);
                                    intent.putExtra("extra_thread_infos", threadInfos);
                                    intent.putExtra("extra_download_link_exists", linkExists);
                                    // When the prompt comes from a duplicate link, this extra
                                    // carries the alternate check. Otherwise it carries the file
                                    // check.
                                    intent.putExtra("extra_file_exists", confirm ? alternate : fileExists);
                                    intent.putExtra("extra_download_file", true);
                                    startActivitySafely(intent);
                                    JsonHelper.getInstance().postDelayed(() -> {
                                        try {
                                            activeTasks.decrementAndGet();
                                            if (listeners.size() == 0
                                                    && infoCache
                                                    .size() == 0) {
                                                stopIfIdle(DownloadService.this);
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }, 3500L);
                                } else if (linkExists) {
                                    JsonHelper.getInstance().runOnMain(() -> {
                                        if (single) {
                                            if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(true)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                DownloadUtils.showToast(DownloadService.this.getApplicationContext(),
                                                        DownloadService.this.getString(R.string.download_exists));
                                            }
                                        }
                                        JsonHelper.getInstance().postDelayed(() -> {
                                            try {
                                                activeTasks.decrementAndGet();
                                                if (listeners.size() == 0
                                                        && infoCache
                                                        .size() == 0) {
                                                    stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                } else {
                                    // An existing target file is not overwritten. The record gets
                                    // a unique name before it is stored.
                                    if (fileExists) {
                                        info.setFileName(DownloadUtils.getUniqueFileName(DownloadService.this.getApplicationContext(),
                                                info, true));
                                    }
                                    DownloadManager.getInstance().getDao().insert(info, false, single);
                                    if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).isDelayed()) {
                                        DownloadService.startWithSkipEditor(DownloadService.this, info, true);
                                    } else {
                                        enqueue(info, true);
                                    }
                                    JsonHelper.getInstance().runOnMain(() -> {
                                        if (single) {
                                            if ((DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .getDelay() <= 0L
                                                    || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isDelayed())
                                                    && DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(false)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                        .isDelayed()) {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.downloading_file,
                                                            info.getFileName()));
                                                } else {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.added_file,
                                                            info.getFileName()));
                                                }
                                            }
                                        }
                                        JsonHelper.getInstance().postDelayed(() -> {
                                            try {
                                                activeTasks.decrementAndGet();
                                                if (listeners.size() == 0
                                                        && infoCache
                                                        .size() == 0) {
                                                    stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                }
                            }
                        }

                        @Override
                        public void onConnectFailed(DownloadError error, int code, long current) {
                            JsonHelper.getInstance().runOnMain(() -> {
                                // For code 117 with the browser setting on, the link is opened in
                                // the in-app browser instead of showing an error. The browser
                                // opens only for a single link, but the count is still released
                                // after the delay either way. The return skips the toast below.
                                if (code == 117) {
                                    if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).isBrowser()) {
                                        if (single) {
                                            if (DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(true)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(),
                                                        DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                                        .getPauseDelay());
                                            }
                                            startActivitySafely(new Intent(DownloadService.this.getApplicationContext(),
                                                    BrowserLauncherInternal.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    .putExtra("extra_called_from_within_app", true)
                                                    .putExtra("extra_download_info_list",
                                                    new ArrayList<>(Collections.singletonList(info.copy(true)))));
                                        }
                                        JsonHelper.getInstance().postDelayed(() -> {
                                            try {
                                                activeTasks.decrementAndGet();
                                                if (listeners.size() == 0
                                                        && infoCache
                                                        .size() == 0) {
                                                    stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                        return;
                                    }
                                    if (single && DownloadUtils.getPrefs(DownloadService.this.getApplicationContext())
                                            .isFlag(true)) {
                                        DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                    }
                                } else if (single
                                        && DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).isFlag(true)) {
                                    DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                }
                                // The error text is rendered from HTML before being shown as a
                                // toast.
                                if (single && (!silent
                                        || !DownloadUtils.getPrefs(DownloadService.this.getApplicationContext()).isSilent())) {
                                    DownloadUtils.showToast(DownloadService.this.getApplicationContext(),
                                            Html.fromHtml(error.getErrorMessage(DownloadService.this, false, current, info)));
                                }
                                JsonHelper.getInstance().postDelayed(() -> {
                                    try {
                                        activeTasks.decrementAndGet();
                                        if (listeners.size() == 0
                                                && infoCache
                                                .size() == 0) {
                                            stopIfIdle(DownloadService.this);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }, 3500L);
                            });
                        }

                        // These callbacks are not needed while only adding links, so they are left
                        // empty.
                        @Override
                        public void onConnectTorrent(String callId) {
                        }

                        @Override
                        public void onConnecting() {
                        }

                        @Override
                        public void onCreateFile(long localLength, long contentLength) {
                        }

                        @Override
                        public void onResourcesNotFetched(int contentLength, Set<String> urls, boolean needInit) {
                        }

                        @Override
                        public void onResponse(String url, int level, int count, int total, String path,
                                String referrer, String thisUrl, String lastModifiedTime, String mime, String status,
                                long time, boolean okay, String remoteFilename, String localName,
                                List<M3u8Segment> segments, String range, boolean head, String folder, int retries,
                                int buffer, int limit, String saveName, boolean cancelled, String lastUrl,
                                String title) {
                        }
                    };
                    // A link that is already a torrent skips the connect task, because its
                    // metadata comes from the loader. The count is released through
                    // torrentCallback, so continue must not release it here.
                    if (DownloadUtils.isTorrentEnabled() && info.isTorrentInfo()) {
                        TorrentLoader loader = new TorrentLoader(this, info.getUrl(), info.getBestName(), info.getTorrent().getDirPath(),
                                torrentCallback, info.isTrackable()).setCancelled(true);
                        threadPool.execute(loader);
                        continue;
                    }
                    // Retry is off for the first connect. A failure is reported through
                    // onConnectFailed instead of being retried.
                    ConnectTask task = new ConnectTask(this, null, info.getUrl(), info.getReferer(), info.getDownloadedBytes(), info.getUsername(),
                            info.getPassword(), listener, info.getName(), info.getSourceName(), true, info.isTrackable(), info.getCookie(),
                            info.getUserAgent(), info.isDefaultFlag(), fileName, info.getPriority(), info.getHeaders()).setRetry(false);
                    threadPool.execute(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (single) {
                        JsonHelper.getInstance().runOnMain(() -> handleError(silent, e));
                    }
                    JsonHelper.getInstance().postDelayed(() -> hideNotifications(), 3500L);
                }
            }
        } finally {
            // Releases the outer count taken at the start. If nothing else is pending, the idle
            // check runs.
            activeTasks.decrementAndGet();
            if (this.listeners.size() == 0 && this.infoCache.size() == 0) {
                stopIfIdle(DownloadService.this);
            }
        }
    }


    /**
     * Refreshes the notification before any task is started, then starts up to the thread count
     * configured in the download manager.
     */
    public final void startDownloads(int resId) {
        updateForeground(false);
        startTasks(resId, DownloadManager.getInstance().getThreadCount(getApplicationContext()), false, false);
    }

    public void addSiteLink(String url, SocialMediaSite site, boolean silent, boolean quiet) {
        // Counts this request as pending until finish() runs, so the service is not stopped while
        // links are still being resolved in the background.
        pendingCount.incrementAndGet();
        boolean startNow = DownloadUtils.getAppSettings(getApplicationContext()).isStartNow();
        new BackgroundTask<Void>() {
            public int count = 0;
            public Throwable error;

            @Override
            public Void doInBackground() {
                try {
                    // Pinterest and Google image links have their own resolvers; every other site
                    // goes through getMediaLink. A null result is reported as "no links" rather
                    // than as an error.
                    MediaLink mediaLink = site == SocialMediaSite.PINTEREST ? DownloadUtils.parsePinterestLink(url, null) : (site == SocialMediaSite.GOOGLE_APP_IMAGE ? DownloadUtils.parseGoogleImageLink(url, null) : DownloadUtils.parseGenericLink(url, null, true));
                    if (mediaLink == null) {
                        throw new NoLinksException();
                    }
                    Set<String> keys = DownloadManager.getInstance().getDatabase().getKeys();
                    DownloadInfo di = null;
                    // A URL already stored in the database is skipped without error, leaving count
                    // at 0, so the user sees the "0 links" result. A null key set means no
                    // duplicate check is made.
                    if (keys == null || !keys.contains(mediaLink.getUrl())) {
                        di = new DownloadInfo(true).setFolder(DownloadUtils.resolveFolder(getApplicationContext(), DownloadUtils.getAppSettings(getApplicationContext()).getDownloadDir(), 7, false));
                        di.setDefaultFlag(DownloadUtils.getDownloadSettings(getApplicationContext(), false).isCreateSubfolder())
                                .setUrl(mediaLink.getUrl()).setAutoRetry(DownloadUtils.getDownloadSettings(getApplicationContext(), false).isAutoRetryEnabled()).setNonSeekable(silent)
                                .setSourceType(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getRetryCount())
                                .setTrackable(DownloadUtils.getDownloadSettings(getApplicationContext(), false).isWifiOnly())
                                .setDefaultThreads(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getDefaultThreads(), true).refreshLimits(getApplicationContext()).setReferer(mediaLink.getFileName()).setShortName(mediaLink.getTitle());
                        if (!startNow) {
                            di.setDisplayName(mediaLink.getTitle());
                        }
                        // If the database refuses the task, di is cleared so the task is neither
                        // started nor counted.
                        if (!DownloadManager.getInstance().getDatabase().addTask(di, null)) {
                            di = null;
                        }
                        if (di != null) {
                            if (startNow) {
                                enqueue(di, true);
                            }
                            count++;
                        }
                    }
                } catch (Throwable e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The order of branches matters. "No links" comes first, then a success count,
                // then any other error that has a message, and last a plain "0 links" result. An
                // error without a message falls through to that last case.
                if (error instanceof NoLinksException) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    // The message is hidden only when the caller asks for quiet and quiet mode is
                    // also on in the app settings. Either one being false is enough to show it.
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        // Any site other than Pinterest or Google is named as TikTok in the login
                        // hint.
                        int resId = site == SocialMediaSite.PINTEREST ? R.string.pinterest : (site == SocialMediaSite.GOOGLE_APP_IMAGE ? R.string.google : R.string.tiktok);
                        DownloadUtils.showMessage(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(resId), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                    }
                } else if (count > 0) {
                    // The short wait uses shouldPause(false) and happens only when no download has
                    // ever run or the links were only queued. The failure branches check
                    // shouldPause(true) instead.
                    if ((DownloadUtils.getAppSettings(getApplicationContext()).getLastDownloadTime() <= 0 || !startNow) && DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(false)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, count));
                    }
                } else if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showMessage(getApplicationContext(), error.getMessage());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, 0));
                    }
                }
                // finish() runs 3.5 s later, so the result message stays up before the service may
                // stop itself.
                JsonHelper.getInstance().postDelayed(() -> finish(), 3500);
            }

            // Releases this request and stops the service once nothing is left running.
            private void finish() {
                try {
                    // Releases the count taken at the start. The service is stopped only when no
                    // task is active and the binder also reports none.
                    getPendingCount(DownloadService.this).decrementAndGet();
                    if (listeners.size() == 0 && binder.getCount() == 0) {
                        stopIfIdle(DownloadService.this);
                    }
                } catch (Throwable ignored) {
                }
            }
        }.execute();
    }

    public void addLinks(String links, boolean silent) {
        // Counts this request as pending. See addSiteLink for how the count is released.
        pendingCount.incrementAndGet();
        boolean startNow = DownloadUtils.getAppSettings(getApplicationContext()).isStartNow();
        new BackgroundTask<Void>() {
            public int count = 0;
            public Throwable error;

            @Override
            public Void doInBackground() {
                try {
                    boolean subfolder = DownloadUtils.getDownloadSettings(getApplicationContext(), false).isCreateSubfolder();
                    boolean wifi = DownloadUtils.getDownloadSettings(getApplicationContext(), false).isWifiOnly();
                    DownloadInfo di;
                    String downloadDir = DownloadUtils.getAppSettings(getApplicationContext()).getDownloadDir();
                    List<DownloadInfo> dil = new ArrayList<>();
                    // The raw links text can expand into several entries. A null or empty list is
                    // treated as "no links".
                    List<CryptoInfo> cryptoInfos = DownloadUtils.getCryptoList(DownloadService.this, links, wifi, null);
                    if (cryptoInfos == null || cryptoInfos.size() == 0) {
                        throw new NoLinksException();
                    }
                    Set<String> keys = DownloadManager.getInstance().getDatabase().getKeys();
                    // Each new task gets its own timestamp, one millisecond apart. For example,
                    // with three links and a start of 1000 they get 1000, 1001 and 1002, which
                    // keeps the date_asc order used below the same as the input order.
                    long createdAt = System.currentTimeMillis();
                    for (CryptoInfo cryptoInfo : cryptoInfos) {
                        // Entries whose URL is already stored are skipped, and skipped entries do
                        // not use up a timestamp.
                        if (keys != null && keys.contains(cryptoInfo.getUrl())) {
                            continue;
                        }
                        di = new DownloadInfo(true)
                                .setFolder(downloadDir + "/" + cryptoInfo.getFolderName());
                        di.setDefaultFlag(subfolder)
                                .setUrl(cryptoInfo.getUrl())
                                .setFileType(DownloadUtils.getFileType(cryptoInfo.getName(), null))
                                .setResumable(true)
                                .setTotalSize(cryptoInfo.getSize())
                                .setFileName(cryptoInfo.getName())
                                .setReferer(cryptoInfo.getUrl())
                                .setFileType(DownloadUtils.getFileType(cryptoInfo.getName(), null))
                                .setAutoRetry(DownloadUtils.getDownloadSettings(getApplicationContext(), false).isAutoRetryEnabled())
                                .setSourceType(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getRetryCount())
                                .setTrackable(wifi)
                                .setTimestamp(createdAt++)
                                .setDefaultThreads(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getDefaultThreads(), true).refreshLimits(getApplicationContext())
                                .setResponseHeadersJson(DownloadUtils.encryptParams(DownloadUtils.createParams("key", cryptoInfo.getKey(), "iv", cryptoInfo.getIv())));
                        // The size text is worked out from the DownloadInfo itself, so this must
                        // run after the fields above are set.
                        di.setFileName(DownloadUtils.getSizeText(getApplicationContext(), di, false));
                        // Only tasks the database accepted are counted and started.
                        if (DownloadManager.getInstance().getDatabase().insertTask(di, null, false)) {
                            dil.add(di);
                        }
                    }
                    if (dil.size() > 0) {
                        if (startNow) {
                            // The new tasks start together, ordered by their creation time, only
                            // when the settings say to start at once. Otherwise they stay queued.
                            startDownloads(getApplicationContext(), dil, false, R.id.date_asc);
                        }
                        count = dil.size();
                        // The insert broadcast is sent only when at least one row was added.
                        sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED"));
                    }
                } catch (Throwable e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error instanceof NoLinksException) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    // Here the silent flag also acts as the quiet request. The message is hidden
                    // only when it is set and quiet mode is on.
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showMessage(getApplicationContext(), getString(R.string.no_download_links));
                    }
                } else if (count > 0) {
                    if ((DownloadUtils.getAppSettings(getApplicationContext()).getLastDownloadTime() <= 0 || !startNow) && DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(false)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, count));
                    }
                } else if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showMessage(getApplicationContext(), error.getMessage());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, 0));
                    }
                }
                // Same delayed release as in addSiteLink.
                JsonHelper.getInstance().postDelayed(() -> finish(), 3500);
            }

            // Releases this request and stops the service once nothing is left running.
            private void finish() {
                try {
                    getPendingCount(DownloadService.this).decrementAndGet();
                    if (listeners.size() == 0 && binder.getCount() == 0) {
                        stopIfIdle(DownloadService.this);
                    }
                } catch (Throwable ignored) {
                }
            }
        }.execute();
    }

    public void fetchLinks(final String youtubeUrl, final SocialMediaSite socialMediaSite, final boolean addToQueue, final boolean silent) {
        // Counts this fetch as running work. It is only decremented in finishTask, 3.5 s after the
        // result is handled, and the service only considers stopping at that point.
        activeTasks.incrementAndGet();

        // Read once on the calling thread. It decides both whether the found links start at once
        // and which count message is shown.
        final boolean nativeNotifications = DownloadUtils.getSettings(this.getApplicationContext()).isAutoStart();
        (new BackgroundTask<Void>() {
            public Throwable exception;

            public int links = 0;

            @Override
            public Void doInBackground() {
                try {
                    final StringBuilder errorMessage = new StringBuilder();
                    final AtomicInteger responseCode = new AtomicInteger(0);
                    // Twitter links are parsed from the URL alone, so no page is fetched. The
                    // empty string keeps the replace below from seeing null.
                    String htmlFile = (socialMediaSite == SocialMediaSite.TWITTER) ? "" :
                            DownloadUtils.fetchPage(youtubeUrl, null, null,
                                    DownloadUtils.getSettings(DownloadService.this.getApplicationContext()).isProxyEnabled(),
                                    30000, DownloadUtils.getUserAgent(DownloadService.this.getApplicationContext()), null, null, responseCode, errorMessage, null, false, null);
                    // Any positive response code counts as a failure. A 404 becomes
                    // NoLinksException so the user gets the site login hint; other codes report
                    // the collected error text.
                    if (responseCode.get() > 0) {
                        if (responseCode.get() == 404) {
                            exception = new NoLinksException();
                        } else {
                            exception = new Exception(errorMessage.toString());
                        }
                        return null;
                    }
                    // For the other sites an empty page ends the task with no exception and zero
                    // links. onPostExecute then shows the generic zero-count message.
                    if (TextUtils.isEmpty(htmlFile) && socialMediaSite != SocialMediaSite.TWITTER) {
                        return null;
                    }
                    // Turns HTML-escaped quotes back into real quotes before the site parsers read
                    // the page.
                    htmlFile = htmlFile.replace("&quot;", "\"");
                    final StringBuilder resultsSummary = new StringBuilder();
                    final StringBuilder title = new StringBuilder();
                    final Map<String, ?> videoTypes;
                    if (socialMediaSite == SocialMediaSite.TUMBLR) {
                        videoTypes = DownloadUtils.parseTumblrLinks(htmlFile, youtubeUrl);
                    } else if (socialMediaSite == SocialMediaSite.REDDIT) {
                        videoTypes = DownloadUtils.parseRedditLinks(htmlFile, youtubeUrl, title);
                    } else if (socialMediaSite == SocialMediaSite.TWITTER) {
                        videoTypes = DownloadUtils.parseTwitterLinks(youtubeUrl, null);
                    } else {
                        videoTypes = null;
                    }
                    // Both a null result (a site with no parser) and an empty map are reported as
                    // no links.
                    if (videoTypes == null || videoTypes.size() == 0) {
                        throw new NoLinksException();
                    }
                    final List<DownloadInfo> pendingDownloads = new ArrayList<>();
                    // Skipped URLs are still counted below, so the title numbers follow each
                    // link's position in the map, not the number of links added.
                    final Set<String> unwantedFormats = DownloadManager.getInstance().getDatabase().getSkippedUrls();
                    // Each entry gets a distinct timestamp one millisecond apart. For example,
                    // three links found at t get t, t+1 and t+2, so sorting by date ascending
                    // keeps the parser's order.
                    long dateAdded = System.currentTimeMillis();
                    int count = 0;
                    for (final String url : videoTypes.keySet()) {
                        ++count;
                        if (unwantedFormats == null || !unwantedFormats.contains(url)) {
                            final DownloadInfo downloadInfo = new DownloadInfo(true)
                                    .setFolder(DownloadUtils.resolveFolder(
                                            DownloadService.this.getApplicationContext(),
                                            DownloadUtils.getSettings(DownloadService.this.getApplicationContext()).getDownloadFolder(),
                                            7, false));
                            downloadInfo.setDefaultFlag(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).isWifiOnly())
                                    .setUrl(url)
                                    .setAutoRetry(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).isAutoRetryEnabled())
                                    .setTimestamp(dateAdded)
                                    .setSourceType(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).getRetryCount())
                                    .setTrackable(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).isWifiOnly())
                                    .setDefaultThreads(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).getSpeedLimit(), true)
                                    .refreshLimits(DownloadService.this.getApplicationContext())
                                    .setReferer(youtubeUrl)
                                    .setNonSeekable(addToQueue);

                            dateAdded += 1;
                            // Only the Reddit parser fills the title. When several links exist
                            // each one gets a position suffix, for example "Clip - 2"; a single
                            // link uses the bare title.
                            if (title.length() > 0) {
                                downloadInfo.setDisplayName((count > 0 && videoTypes.size() > 1) ?
                                        TextUtils.concat(title, " - ", String.valueOf(count)).toString() : title.toString());
                            }
                            // Only rows the database accepts are kept, counted and started.
                            if (DownloadManager.getInstance().getDatabase().addDownload(downloadInfo, null, false)) {
                                pendingDownloads.add(downloadInfo);
                            }
                        }
                    }
                    if (pendingDownloads.size() > 0) {
                        if (nativeNotifications) {
                            startDownloads(getApplicationContext(), pendingDownloads, false, R.id.date_asc);
                        }
                        links = pendingDownloads.size();
                        // Sent whenever rows were added, even if they were not started, so lists
                        // showing downloads can refresh.
                        sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED"));
                    } else {
                        if (resultsSummary.length() > 0) {
                            throw new Exception(resultsSummary.toString());
                        }
                    }
                } catch (final Throwable e) {
                    exception = e;
                }

                return null;
            }

            @Override
            public void onPostExecute(final Void result) {
                super.onPostExecute(result);

                // A missing link vibrates by default, but only the three supported sites get the
                // login-and-reboot message.
                if (exception instanceof NoLinksException) {
                    if (DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    // The silent flag hides the toast only while silent mode is also turned on in
                    // settings. Vibration does not depend on it.
                    if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                        if (socialMediaSite == SocialMediaSite.TUMBLR) {
                            DownloadUtils.showErrorToast(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(R.string.tumblr), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                        } else if (socialMediaSite == SocialMediaSite.REDDIT) {
                            DownloadUtils.showErrorToast(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(R.string.reddit), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                        } else if (socialMediaSite == SocialMediaSite.TWITTER) {
                            DownloadUtils.showErrorToast(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(R.string.twitter), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                        }
                    }
                } else {
                    if (links > 0) {
                        // On success, vibrate only if the downloads were not started or would
                        // start with no delay.
                        if ((DownloadUtils.getSettings(getApplicationContext()).getStartDelay() <= 0L || !nativeNotifications)
                                && DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(false)) {
                            DownloadUtils.vibrate(getApplicationContext(), 200L);
                        }
                        if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                            DownloadUtils.showToast(getApplicationContext(), getString(nativeNotifications ? R.string.n_links_downloaded : R.string.n_links_added, links));
                        }
                    } else if (exception != null && !TextUtils.isEmpty(exception.getMessage())) {
                        if (DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(true)) {
                            DownloadUtils.vibrate(getApplicationContext(), 200L);
                        }
                        if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                            DownloadUtils.showErrorToast(getApplicationContext(), exception.getMessage());
                        }
                    } else {
                        if (DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(true)) {
                            DownloadUtils.vibrate(getApplicationContext(), 200L);
                        }
                        if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                            DownloadUtils.showErrorToast(getApplicationContext(), getString(nativeNotifications ? R.string.n_links_downloaded : R.string.n_links_added, 0));
                        }
                    }
                }

                // The task stays counted as busy for 3.5 s after the result is shown before it is
                // released.
                JsonHelper.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishTask();
                    }
                }, 3500L);
            }

            // Stopping is requested only when no download has a listener and the info cache is
            // empty. Any error here is swallowed so that releasing the task cannot throw on the
            // handler.
            private void finishTask() {
                try {
                    counter.decrementAndGet();
                    if (listeners.size() == 0
                            && infoCache.size() == 0) {
                        stopIfIdle(DownloadService.this);
                    }
                } catch (final Throwable ignore) {

                }
            }
        }).execute();
    }

    public void onConnected() {}

    public void onMessage(String message) {}

    // ---- Members the pieces call that none of them holds, written from their callers.

    /**
     * The keys of downloads started through the force actions: they run beyond the configured
     * number of parallel downloads.
     */
    public final Set<String> forcedKeys = java.util.Collections.synchronizedSet(new HashSet<String>());
    public final AtomicBoolean mainAppActive = new AtomicBoolean(false);

    /**
     * Starts one download: force starts it beyond the configured number of parallel downloads.
     */
    public static void startDownload(Context context, DownloadInfo info, boolean force) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(force ? "idm.internet.download.manager.adm.lite:action_force_download" : "idm.internet.download.manager.adm.lite:action_download");
        intent.putExtra("extra_download_info", info);
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Restarts a download from the beginning: its progress is reset (resetSize also drops the
     * known total size, resetCounters the segment counters) and it is started again.
     */
    public static void restartDownloadService(Context context, DownloadInfo info, boolean resetSize, boolean resetCounters) {
        info.resetDownload(resetSize, resetCounters);
        // The stored parts and state go too, so the engine does not resume the finished parts.
        DownloadManager.getInstance().getStore().deleteThreadsByTag(info.getKey());
        DownloadManager.getInstance().getStore().update(info);
        startDownload(context, info, false);
    }

    public static void start(Context context, DownloadInfo info, boolean force) {
        startDownload(context, info, force);
    }

    /**
     * Starts the stored download with the given id.
     */
    public static void start(Context context, int id) {
        startDownloads(context, new int[]{id}, false, -1);
    }

    /**
     * Starts the stored downloads with the given ids, in the given sort order.
     */
    public static void startDownloads(Context context, int[] ids, boolean force, int sort) {
        Bundle bundle = new Bundle();
        bundle.putIntArray("ids", ids);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(force ? "idm.internet.download.manager.adm.lite:action_force_download_list" : "idm.internet.download.manager.adm.lite:action_download_list");
        intent.putExtra("extra_download_info_ids", bundle);
        intent.putExtra("sort", sort);
        AppUtils.startServiceCompat(context, intent);
    }

    public static void startDownloads(Context context, List<DownloadInfo> infos, boolean force, int sort) {
        int[] ids = new int[infos.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = infos.get(i).getId();
        }
        startDownloads(context, ids, force, sort);
    }

    /**
     * Resumes the stored download with the given key.
     */
    public static void resumeDownload(Context context, String key) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("idm.internet.download.manager.adm.lite:action_download");
        intent.putExtra("extra_download_info_uuid", key);
        AppUtils.startServiceCompat(context, intent);
    }

    public static void resumeDownload(Context context, int id) {
        start(context, id);
    }

    /**
     * Removes the stored download with the given id from the list; its file stays.
     */
    public static void removeDownload(Context context, int id) {
        Bundle bundle = new Bundle();
        bundle.putIntArray("ids", new int[]{id});
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("idm.internet.download.manager.adm.lite:action_delete_list");
        intent.putExtra("extra_download_info_ids", bundle);
        intent.putExtra("extra_delete_file", false);
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Starts the downloads the scheduler would start (tile "start scheduled"); when downloads run
     * already they are paused.
     */
    public static void startScheduled(Context context) {
        AppUtils.startServiceCompat(context, new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_toggle_scheduled"));
    }

    public static void pauseTorrent(Context context, DownloadInfo info) {
        pauseDownload(context, info);
    }

    public static void resumeTorrent(Context context, DownloadInfo info, boolean force) {
        startDownload(context, info, force);
    }

    /**
     * Deletes a torrent download: the record always, its files when deleteFiles is set.
     */
    public static void deleteTorrent(Context context, DownloadInfo info, boolean deleteFiles) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("idm.internet.download.manager.adm.lite:action_delete");
        intent.putExtra("extra_download_info_uuid", info.getKey());
        intent.putExtra("extra_delete_file", deleteFiles);
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Sends a torrent action (force recheck, force announce ...) for this download to the
     * service; the result comes back as an action_torrent_announce_recheck_status broadcast.
     */
    public static void sendTorrentAction(Context context, DownloadInfo info, String action) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(action);
        intent.putExtra("extra_download_info_uuid", info.getKey());
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Tells the service that a torrent's saved settings changed (limits, trackers, files): it loads
     * the stored record into the running download. resumeFileChange marks a changed file selection.
     */
    public static void updateTorrent(Context context, DownloadInfo info, boolean resumeFileChange) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("idm.internet.download.manager.adm.lite:action_torrent_apply_change");
        intent.putExtra("extra_download_info_uuid", info.getKey());
        intent.putExtra("ext_resume_file_change", resumeFileChange);
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Loads the IP filter file at path into the torrent session (null or empty: no filter).
     */
    public static void applyIpFilter(Context context, String path) {
        if (!AppUtils.isServiceRunning(context)) return;
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("idm.internet.download.manager.adm.lite:action_torrent_enable_ip_filter");
        intent.putExtra("extra_file_path", path);
        AppUtils.startServiceCompat(context, intent);
    }

    /**
     * Opens the skip-editor screen for a download found by the service (it asks only what it
     * must, then starts the download).
     */
    public static void startWithSkipEditor(DownloadService service, DownloadInfo info, boolean downloadFile) {
        Intent intent = new Intent(service.getApplicationContext(), DownloaderForSkipEditor.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("extra_download_info", info)
                .putExtra("extra_download_file", downloadFile);
        service.startActivitySafely(intent);
    }

    /**
     * Stops the service once no command is being handled, no download runs and none is queued;
     * with the persistent notification chosen it stays until an exit asks it to stop.
     */
    public static void stopIfIdle(DownloadService service) {
        try {
            if (service.runningCount.get() <= 0 && service.listeners.size() == 0 && service.infoCache.size() == 0
                    && (service.binder == null || !service.binder.hasActiveDownloads())
                    && (service.stopRequested.get() || !DownloadUtils.getSettings(service.getApplicationContext()).isShowPersistentNotification())) {
                service.stopSelf();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Downloads started beyond the configured number of parallel downloads (forced ones still
     * running).
     */
    public final int getExtraSlots() {
        synchronized (forcedKeys) {
            forcedKeys.retainAll(listeners.keySet());
            return forcedKeys.size();
        }
    }

    public final int getStartResult() {
        return START_STICKY;
    }

    /**
     * The session whose data-usage limit applies on the current network: the Wi-Fi or mobile
     * limit, else the combined one.
     */
    public final DeviceConfig getDataUsageSession() {
        int type = getNetworkType();
        DeviceConfig limit = type == ConnectivityManager.TYPE_WIFI ? wifiLimit : type == ConnectivityManager.TYPE_MOBILE ? mobileLimit : null;
        if (limit == null || !limit.isEnabled()) {
            limit = wifiMobileLimit;
        }
        return limit;
    }

    /** The current network's data usage is read once a pass, before the downloads' limit checks. */
    public final void refreshDataUsage() {
        DeviceConfig limit = getDataUsageSession();
        if (limit != null) {
            limit.refresh(false);
        }
    }

    public final boolean isOverDataLimit(DeviceConfig limit) {
        boolean over = limit != null && !limit.isWithinLimit();
        dataPaused.set(over);
        return over;
    }

    public final void releaseWakeLock(boolean keepFlag) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Throwable ignored) {
        }
    }

    public final void releaseWifiLock(boolean keepFlag) {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        } catch (Throwable ignored) {
        }
    }

    /**
     * The session's first notifier check, once the notifier may run: the torrent session starts
     * five seconds after the service when torrents are allowed.
     */
    public final void onDownloadTimeout() {
        if (notifier != null && notifier.isRunning()) {
            notifier.setIpFilter(broadcastHelper.getFilter());
        }
        broadcastHelper.load(this, null);
    }

    /**
     * Reads the primary clip when smart download is on; a link in it is resolved and offered for
     * download unless its extension is excluded in the settings.
     */
    public final void onClipboardChanged() {
        try {
            if (!DownloadUtils.getSettings(getApplicationContext()).isSmartDownload()) return;
            ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager == null || !manager.hasPrimaryClip() || manager.getPrimaryClip() == null || manager.getPrimaryClip().getItemCount() == 0) return;
            CharSequence text = manager.getPrimaryClip().getItemAt(0).coerceToText(getApplicationContext());
            if (text == null) return;
            String url = text.toString().trim();
            if (DownloadUtils.isValidUrl(url) && !DownloadUtils.getSettings(getApplicationContext()).isSmartDownloadExcluded(url)) {
                new UriCopyTask(url, false).execute();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs one schedule: inside its window every stored download starts (Wi-Fi switched on
     * first when asked), outside it all downloads stop (Wi-Fi switched off at exit when asked, with
     * the automation setting only when none was left running or waiting).
     */
    public void runScheduler(Scheduler scheduler) {
        if (scheduler == null || !scheduler.isValid()) return;
        java.util.Calendar now = java.util.Calendar.getInstance();
        int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        int start = scheduler.getStart();
        int stop = scheduler.getStop();
        boolean inWindow;
        if (stop < 0) {
            inWindow = minute >= start;
        } else if (start <= stop) {
            inWindow = minute >= start && minute < stop;
        } else {
            inWindow = minute >= start || minute < stop;
        }
        if (inWindow) {
            if (scheduler.isWifiOn()) {
                try {
                    ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
                } catch (Throwable ignored) {
                }
            }
            startFromIds(AppUtils.getSortOrder(getApplicationContext(), -1), null, true);
        } else {
            wifiDisableOnExit.set(scheduler.isWifiOff() && (listeners.size() == 0 && infoCache.size() == 0 || !DownloadUtils.getSettings(getApplicationContext()).isWifiOffOnlyAllFinished()));
            stopAll(true);
        }
    }

    /**
     * Downloads removed from the list elsewhere (null: all): their transfers end and they leave
     * the running list.
     */
    public final void onDownloadsRemoved(List<String> keys) {
        List<String> running = keys != null ? keys : new ArrayList<>(listeners.keySet());
        for (String key : running) {
            try {
                DownloadManager.getInstance().cancel(key);
            } catch (Throwable ignored) {
            }
            listeners.remove(key);
            locks.remove(key);
        }
        startNextDownload(0);
    }

    /**
     * Adds to hosts the keys of the running downloads that a site limit on domain counts: those
     * whose link (downloadLink) or whose referring page (refererLink) is on that domain.
     */
    public final void addHosts(List<String> hosts, String domain, boolean downloadLink, boolean refererLink) {
        if (DownloadUtils.isBlank(domain)) return;
        for (DownloadListener3 listener : listeners.values()) {
            DownloadInfo running = listener.getDownloadInfo();
            if (running == null || hosts.contains(running.getKey())) continue;
            boolean counted = downloadLink && DownloadUtils.isSameHost(DownloadUtils.normalizeHost(DownloadUtils.getHost(running.getUrl())), domain);
            if (!counted && refererLink && !DownloadUtils.isBlank(running.getReferer())) {
                counted = DownloadUtils.isSameHost(DownloadUtils.normalizeHost(DownloadUtils.getHost(running.getReferer())), domain);
            }
            if (counted) {
                hosts.add(running.getKey());
            }
        }
    }

    /**
     * Records which networks are connected and lets the binder re-check limits and the queue.
     */
    public final void updateNetworkState(boolean wifi, boolean mobile) {
        wifiConnected.set(wifi);
        mobileConnected.set(mobile);
        if (binder != null) {
            binder.refreshConnectivity();
        }
    }

    /**
     * A finished torrent: stored and published as completed (state 105).
     */
    public final void markCompleted(DownloadInfo info) {
        info.setStatus(105);
        try {
            DownloadManager.getInstance().getDao().update(info);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        sendInfoBroadcast(info);
    }

    /**
     * Decrypting is a step of the download's own task (state 170 and its failure 171): the
     * download is queued again and its task takes the step up from the stored state.
     */
    public static void decryptFile(DownloadService service, DownloadInfo info) {
        if (info == null) {
            service.updateForeground(false);
            return;
        }
        service.enqueue(info, true);
    }

    /**
     * Joining the parts is a step of the download's own task (states 144 to 156): the download is
     * queued again and its task takes the step up from the stored state.
     */
    public static void mergeFiles(DownloadService service, DownloadInfo info, boolean usePhoneStorage, boolean skipMissingParts) {
        if (info == null) {
            service.updateForeground(false);
            return;
        }
        service.enqueue(info, true);
    }

    /**
     * Deletes a download: it is stopped (its files deleted when deleteFile is set) and its record
     * and parts leave the store.
     */
    public final void deleteDownload(DownloadInfo info, boolean deleteFile, boolean prompt, boolean notify) {
        stopDownload(info, deleteFile, prompt, notify);
        try {
            DownloadManager.getInstance().remove(info.getKey());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // ---- TorrentEventListener: the torrent session's events, each handled by the member above
    // that does that work.

    @Override
    public void onTorrentAdded(TorrentTask task) {
        onTaskCreated(task);
    }

    @Override
    public void onTorrentResumed(TorrentTask task) {
        onTaskResumed(task);
    }

    @Override
    public void onTorrentError(TorrentTask task, DownloadError code) {
        onTaskError(task, code);
    }

    @Override
    public void onTorrentStopped(TorrentTask task) {
        onTorrentStopped(task, false);
    }

    @Override
    public void onTorrentFinished(TorrentTask task) {
        onTorrentFinished(task, false);
    }

    @Override
    public void onTorrentComplete(TorrentTask task) {
        onTaskEnd(task, true);
    }

    @Override
    public void onTorrentRemoved(TorrentTask task) {
        onTorrentError(task);
    }

    @Override
    public void onTorrentChecking(TorrentTask task) {
        onStateChanged(task);
    }

    @Override
    public void onTorrentStateChanged(TorrentTask task, boolean seeding) {
        task.setSeeding(seeding);
        onStateChanged(task);
    }

    @Override
    public void onTorrentSeedingChanged(TorrentTask task, boolean seeding) {
        task.setSeeding(seeding);
        onTaskProgress(task);
    }

    @Override
    public void onTorrentAutoManaged(TorrentTask task, boolean auto) {
        onTaskUpdate(task);
    }

    @Override
    public void onTorrentMoving(TorrentTask task) {
        onMoveFileFinish(task, task.getSavePath(), task.getName());
    }

    @Override
    public void onTorrentProgress(TorrentTask task, float progressPercent) {
        onTaskProgress(task);
    }

    @Override
    public void onTorrentMessage(TorrentTask task, String level, String message) {
        Logger.debug("DownloadService", level + ": " + message);
    }

    @Override
    public void onDownloadInfoUpdated(DownloadInfo downloadInfo, boolean completed) {
        onDownloadFinish(downloadInfo, completed);
    }

    @Override
    public void onSessionError(String error) {
        Logger.warn("DownloadService", error);
        onMessage(error);
    }

    @Override
    public void onSessionStopped() {
        onConnected();
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * These calls arrive through the remote interface. Each one catches its own errors and returns
     * null, false or an empty list rather than throwing across the process boundary.
     */
    public class DownloadBinder extends RemoteDownloadService.Stub {
        /**
         * Downloads waiting in the queue for a free slot.
         */
        public int getCount() {
            return infoCache.size();
        }

        /**
         * Takes a waiting download out of the queue; it is marked paused (106) and its state sent.
         */
        public void cancel(String key) {
            DownloadInfo info = infoCache.remove(key);
            if (info != null) {
                locks.remove(key);
                sendInfoBroadcast(info.setStatus(106));
            }
        }

        public void clearAll() {
            for (String key : infoCache.keys()) {
                cancel(key);
            }
        }

        /**
         * The battery fell below the set threshold: every download stops until it is charged.
         */
        public void pauseOnLowBattery() {
            stopAll(true);
        }

        /**
         * The network changed: the data-usage limit of the new network is checked and the
         * torrent session told, and waiting downloads get another chance to start.
         */
        public void refreshConnectivity() {
            refreshDataUsage();
            isOverDataLimit(getDataUsageSession());
            if (notifier != null) {
                notifier.cancel();
            }
            startNextDownload(0);
        }

        @Override
        public DownloadInfo getDownload(final String id) {
            try {
                // A download with a live listener is read from it first. Otherwise the cached info
                // is used, and an unknown id gives null.
                if (listeners.containsKey(id)) {
                    return listeners.get(id).getDownloadInfo();
                } else {
                    return infoCache.get(id);
                }
            } catch (final Throwable e) {
                return null;
            }
        }

        @Override
        public DownloadInfo getDownloadCopy(final String id) {
            // Returns a separate object built from the stored one, not the live instance. It is
            // null when the id is unknown.
            final DownloadInfo info = this.getDownload(id);
            if (info != null) {
                final DownloadInfo output = info.copy(true);
                output.getTorrent().setTrackers(info.getTorrent().getTrackers());
                output.getTorrent().setPeers(info.getTorrent().getPeers());
                return output;
            }

            return null;
        }

        @Override
        public List<DownloadInfo> getActiveDownloads() {
            final List<DownloadInfo> infos = new ArrayList<>();
            try {
                // A failing listener is left out of the result without stopping the loop over the
                // others.
                for (final DownloadListener3 listener : listeners.values()) {
                    try {
                        if (listener.getDownloadInfo() != null) {
                            infos.add(listener.getDownloadInfo().copy(true));
                        }
                    } catch (final Throwable ignore) {

                    }
                }
            } catch (final Throwable ignore) {
            }
            return infos;
        }

        @Override
        public boolean hasActiveDownloads() {
            // A download counts as active when it has a listener or is still in the info cache.
            return listeners.size() > 0
                    || infoCache.size() > 0;
        }

        @Override
        public void removeDownloads(final List<String> info) {
            try {
                // A null list means remove everything. The removal handler is told with null, then
                // the whole cache is cleared.
                if (info == null) {
                    onDownloadsRemoved(null);
                    infoCache.clear();
                } else {
                    onDownloadsRemoved(info);
                    // Each listed id is dropped from the cache after the handler has been told.
                    for (final String id : info) {
                        infoCache.remove(id);
                    }
                }
            } catch (final Throwable ignore) {
            }
        }

        @Override
        public boolean checkDownload(final String id) {
            try {
                final DownloadInfo info = this.getDownload(id);
                // False both for an unknown id and for any error thrown while checking.
                return info != null && info.isRunningStatus();
            } catch (final Throwable ignore) {
                return false;
            }
        }

        @Override
        public boolean exportDownload(final String id, final String path, final boolean copyArrays) {
            try {
                final DownloadInfo info = this.getDownload(id);
                if (info != null) {
                    if (copyArrays) {
                        final DownloadInfo output = info.copy(true);
                        output.getTorrent().setTrackers(info.getTorrent().getTrackers());
                        output.getTorrent().setPeers(info.getTorrent().getPeers());
                        return (new StorageFile(path)).writeBytes(DownloadUtils.getGson().toJson(output).getBytes());
                    } else {
                        return (new StorageFile(path)).writeBytes(DownloadUtils.getGson().toJson(info).getBytes());
                    }
                }
            } catch (final Throwable ignore) {
            }
            return false;
        }
    }

	// Listener that only reports the task's info and settings; all other events are ignored.
	public class ServiceListenerAdapter implements DownloadListener3 {
		public final TorrentTask task;

		public ServiceListenerAdapter(TorrentTask task) {
			this.task = task;
		}

		/**
		 * Torrent state reaches the service through the session's events; here the torrent's
		 * info is refreshed from its handle.
		 */
		@Override
		public void onBackgroundTask() {
			if (task != null) {
				task.refreshState();
			}
		}

		@Override
		public void onBackgroundTaskDownloadStart(String hash, String name, long size, boolean overwrite, String savePath, String location, int noOfFiles,
				String magnet, String comment, int pieces, int pieceLength, String creator, String createdBy, DownloadInfo downloadInfo) {

		}

		@Override
		public void onBackgroundTaskFileListReady(ArrayList<String> fileList, boolean overwrite) throws Exception {

		}

		@Override
		public void onBackgroundTaskRedirect(String torrentFile, String saveDir, int destination) {

		}

		@Override
		public void onBackgroundTaskFailure(DownloadError error) {
		}

		@Override
		public void onBackgroundTaskSpeedChanged(float speed) {

		}

		@Override
		public void onBackgroundTaskRatioChanged(float speed) {

		}

		@Override
		public void onBackgroundTaskFinish() {
		}

		@Override
		public boolean isBackgroundTaskStopped() {
			// Always reports not paused; this adapter holds no pause state of its own.
			return false;
		}

		@Override
		public void onBackgroundTaskCancel() {
		}

		@Override
		public void onBackgroundTaskNetworkState(boolean wifiOnly,
				boolean mobileAllowed, boolean notifyComplete) {
		}

		@Override
		public boolean isDataUsageExceededLimitInCurrentSession() {
			// Delegates to the enclosing service so every task shares one session data-usage
			// decision.
			return DownloadService.this.isDataUsageExceededLimitInCurrentSession();
		}

		@Override
		public boolean isLowBattery(Context context) {
			// Battery state is judged by the enclosing service, not per task.
			return DownloadService.this.isLowBattery(context);
		}

		@Override
		public void onBackgroundTaskStarted() {
		}

		@Override
		public void onBackgroundTaskSizeUpdate(long currentBytes, long fullSize, long redirectLength) {

		}

		@Override
		public DownloadInfo getDownloadInfo() {
			// A null task yields null rather than throwing, so callers must handle a missing info.
			return task == null ? null : task.getInfo();
		}

		@Override
		public void onBackgroundTaskThreadFinished(int defaultThreads, boolean resumable) {
			try {
				if (task == null || task.getInfo() == null)
					return;
				// Settings are applied only when both the task and its info exist; any exception
				// while applying them is swallowed, so a failed update leaves the previous thread
				// settings in place.
				task.getInfo().setDefaultThreads(defaultThreads, false).setResumable(resumable).setResumable(resumable).setForceBrowser(true);
			} catch (Exception e) {
			}
		}

		@Override
		public void onBackgroundTaskFileNameChanged(String caller, String message) {
		}

		@Override
		public void onCreateFile(long fileSize, long savedSize) {
		}

		public void clearCallbacks() {
		}

		@Override
		public void onBackgroundTaskInfo(long currentBytes, long fullSize, TreeMap<Integer, Float> pieceMap, int connections, int seeds, int leechers, long downloadSpeed, long uploadSpeed) {
		}

		@Override
		public void onBackgroundTaskProgress(float progressPercent) {
		}

		@Override
		public void onBackgroundTaskThreadProgress(int peers, long totalSize, long useTotalRead, long useTotalWrote) {
		}

		@Override
		public void onBackgroundTaskProgress(int peerId, float progressPercent) {
		}

		@Override
		public void onBackgroundTaskError(DownloadError error, int requestCount, long elapsed, int taskId) {
		}

		@Override
		public void onConnecting() {
		}

		@Override
		public void onConnectTorrent(String url) {
		}

		@Override
		public void onBackgroundTaskPrepare() {
		}
	}

	/**
	 * Resolves a URI in the background, then either starts a download directly or opens the
	 * Downloader screen, depending on the show-dialog preference.
	 */
	public class UriCopyTask extends BackgroundTask<Void> {
		public final StringBuilder url;
		public final boolean secure;
		public boolean success = false;

		public UriCopyTask(String uri, boolean secure) {
			// A StringBuilder so resolveUrl can rewrite the URL in place; the resolved value is
			// read in onPostExecute.
			this.url = new StringBuilder(uri);
			this.secure = secure;
		}

		@Override
		public Void doInBackground() {
			try {
				success = DownloadUtils.resolveUrl(DownloadService.this.getApplicationContext(), url);
			} catch (Exception e) {
				// Any exception counts as failure, and onPostExecute then does nothing.
				success = false;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void value) {
			if (success) {
				if (DownloadUtils.getPreferences(DownloadService.this.getApplicationContext()).isShowDialog()) {
					DownloadService.this.startTask(Collections.singletonList(url.toString()), Collections.singletonList(""), null, null, null, false, null, secure, false);
				} else {
					Uri uri = Uri.parse(url.toString());
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
					// context.
					Intent intent = new Intent(DownloadService.this.getApplicationContext(), Downloader.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.setData(uri)
							.putExtra("secure_uri", secure);
					startActivitySafely(intent);
				}
			}
		}
	}


    /**
     * Receives the callbacks for one DownloadInfo. A callback only takes effect while the
     * service's listeners map still holds an entry under this info's id.
     * The engine reaches it through CallbackWrapper, which sends each event by its status: 101
     * onBackgroundTaskStarted, 103 onBackgroundTaskDownloadStart, 104 onBackgroundTaskInfo, 105
     * (completed) onBackgroundTaskSizeUpdate, 106 (paused) onBackgroundTaskFinish, 107
     * (cancelled) onBackgroundTaskCancel, 158 onBackgroundTaskSpeedChanged, 159
     * onBackgroundTaskFailure, 170 onBackgroundTaskProgress(float).
     */
    public class DownloadListener2 implements DownloadListener3 {
        public final Context context;
        public final DownloadInfo info;

        public final Handler handler;
        public Runnable callback;

        /**
         * Each listener starts its own named handler thread, so its callbacks run off the main
         * thread and one download's callbacks do not wait on another's.
         */
        public DownloadListener2(final DownloadInfo info, final Context context) {
            this.context = context;
            this.info = info;

            final HandlerThread handlerThread = new HandlerThread("DownloadCallBack-" + info.getId());
            handlerThread.start();

            this.handler = new Handler(handlerThread.getLooper());
        }

        /**
         * The download counts as stopped once its listener is no longer registered with the
         * service (paused, cancelled, finished or removed).
         */
        @Override
        public boolean isBackgroundTaskStopped() {
            return !listeners.containsKey(info.getKey());
        }

        /**
         * The transfer reports a change of its state without new values: the current info is
         * broadcast to the screens.
         */
        @Override
        public void onBackgroundTask() {
            broadcastInfo(info);
        }

        /**
         * The download was stopped or removed while it ran: it leaves the running list, its state
         * is broadcast and the next queued download may start.
         */
        public final void handleStopped() {
            listeners.remove(info.getKey());
            locks.remove(info.getKey());
            broadcastInfo(info);
            startNextDownload(0);
        }

        /**
         * Sends the finished download on the app's finished action.
         */
        public final void broadcastFinished(DownloadInfo info) {
            try {
                Intent intent = new Intent();
                intent.setAction("idm.internet.download.manager.adm.lite:action_download_finished");
                intent.putExtra("extra_download_info", info.copy(true));
                context.sendBroadcast(intent);
            } catch (Throwable e) {
            }
        }

        /**
         * Unregisters the download's transfer task once it no longer runs; a task that still
         * runs (connecting, retrying its parts) stays registered.
         */
        public final void removeTask(DownloadInfo info) {
            if (!DownloadManager.getInstance().isRunning(info.getKey())) {
                DownloadManager.getInstance().removeTask(info.getKey());
            }
        }
        public Runnable retryRunnable;


        @Override
        public void onConnectTorrent(String hash) {
            Logger.d("DownloadService", "onConnectTorrent()");
            initNotifier();
            // Without a torrent manager there is nothing to hand the torrent to, so the call is
            // ignored.
            if (notifier == null) {
                return;
            }
            // Any HTTP-side download running under this hash is cancelled before the torrent
            // engine takes over.
            DownloadManager.getInstance().cancel(hash);
            DownloadInfo torrentInfo = DownloadManager.getInstance().getDatabase().findTorrent(info.getTorrentSummary(), hash);
            // 140 and 141 are states of a torrent that is already known; take over its stored data
            if (torrentInfo != null && (torrentInfo.getStatus() == 140 || torrentInfo.getStatus() == 141)) {
                String name = info.getUrl();
                long size = info.getTimestamp();
                info.copyFrom(torrentInfo, false);
                info.setUrl(name);
                info.setTimestamp(size);
                info.setStatus(torrentInfo.getStatus());
                clearCallbacks();
                // The known torrent replaces this entry. Listener, lock and overlay entries under
                // this id are dropped so none of them keeps pointing at the old task.
                listeners.remove(info.getKey());
                locks.remove(info.getKey());
                DownloadService.getOverlayNotifier(DownloadService.this).postDismiss(info.getKey());
                removeTask(info);
            } else {
                Torrent torrent = new Torrent();
                torrent.setActive(DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isSequentialDownload());
                info.refreshLimits(DownloadService.this.getApplicationContext());
                // An invalid target folder is replaced. The configured download folder is used
                // when one is set, otherwise the default download folder.
                if (DownloadUtils.isFolderInvalid(DownloadService.this.getApplicationContext(), info.getFolder(), info.isFromCache())) {
                    if (DownloadUtils.isEmpty(DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getDownloadFolder())) {
                        info.setFolder(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(), DownloadUtils.getDefaultDownloadFolder(), 8,
                                info.isFromCache()));
                    } else {
                        info.setFolder(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(),
                                DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getDownloadFolder(), 8, info.isFromCache()));
                    }
                }
                info.setTorrent(torrent);
                // State 134 is set before the task is built and handed to the torrent manager.
                info.setStatus(134);
                clearCallbacks();
                TorrentTask task = new TorrentTask(DownloadService.this.getApplicationContext(),
                        notifier, info);
                // Old listener and lock entries are removed before the new ones are put in their
                // place. The TorrentTask itself serves as the lock object for this id.
                listeners.remove(info.getKey());
                listeners.put(info.getKey(), new ServiceListenerAdapter(task));
                locks.remove(info.getKey());
                locks.put(info.getKey(), task);
                // The torrent is added only after the listener and lock are registered, so
                // callbacks from the torrent manager can find them.
                notifier.addTorrent(info);
            }
        }

        @Override
        public void onConnecting() {
            try {
                // Callbacks for a download that has no registered listener, or whose info check is
                // true, are ignored. An exception during this check is swallowed, and the callback
                // then goes on as if the check had passed.
                if (!listeners.containsKey(info.getKey()) || info.isCompletedOrOtherState()) {
                    return;
                }
            } catch (Throwable t) {
            }

            // A download waiting to retry (111) stays in that state. A connect event must not move
            // it back to 102.
            if (info.getStatus() == 111) {
                return;
            }
            Logger.d("DownloadService", "onConnecting()");
            info.setStatus(102);
            AtomicBoolean vibrate = new AtomicBoolean(false);
            StringBuilder message = new StringBuilder();
            StringBuilder details = new StringBuilder();
            AtomicInteger notificationId = new AtomicInteger(0);

            if (dataPaused.get()) {
                if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, notificationId), message, details, true, vibrate.get(), locks, notificationId.get());
                }
            } else {
                if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                    AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, notificationId), message, details, false, vibrate.get(), locks, notificationId.get());
                } else {
                    AppUtils.showFailedNotification(DownloadService.this, info);
                }
            }

            // The summary overlay is shown only when the network is usable and the combine row is
            // enabled. In every other case the overlay shows this download's own progress.
            if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isNetworkOk(DownloadService.this.getApplicationContext()) && DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isAutoFallback()) {
                StringBuilder statusBuilder = new StringBuilder();
                float progress = buildSpeedSummary(statusBuilder);
                DownloadService.getOverlayNotifier(DownloadService.this).postCombined(Html.fromHtml(statusBuilder.toString()), progress);
            } else {
                DownloadService.getOverlayNotifier(DownloadService.this).postDownload(info);
            }

            removeTask(info);
        }

        @Override
        public void onCreateFile(long fileSize, long inputLength) {
            try {
                // Same guard as in onConnecting: a callback for a download that has no listener
                // does nothing.
                if (!listeners.containsKey(info.getKey()) || info.isCompletedOrOtherState()) {
                    return;
                }
            } catch (Throwable t) {
            }

            Logger.d("DownloadService", "onCreateFile()");
            // Both the file size and the input length are recorded together with state 131, before
            // the status is broadcast.
            info.setStatus(131);
            info.setTotalSize(fileSize);
            info.setElapsed(inputLength);
            sendInfoBroadcast(info);
        }

        @Override
        public boolean isDataUsageExceededLimitInCurrentSession() {
            return DownloadService.this.isDataUsageExceededLimitInCurrentSession();
        }

        @Override
        public boolean isLowBattery(Context context) {
            return DownloadService.this.isLowBattery(context);
        }

        /**
         * Runs when a retry is due. If the listener is still registered and the info's check
         * passes, the download restarts in resume mode. If the listener is gone or that check
         * fails, the download is settled the same way as a failed download in onError.
         */
        private void restartDownload(int errorCode, DownloadError error) {
            if (listeners.containsKey(info.getKey())) {
                if (!info.isInactive()) {
                    try {
                        info.incrementRetryCount();
                        DownloadManager.getInstance().start(DownloadService.this, new DownloadRequest2.Builder().setInfo(info).setResume(true).build(), info.getKey(), new CallbackWrapper(this), true);
                    } catch (Exception e) {
                        clearCallbacks();
                        info.resetRetries();
                        listeners.remove(info.getKey());
                        Logger.d("DownloadService", "onFailed()");
                        info.setStatus(errorCode);
                        AtomicBoolean vibrate = new AtomicBoolean(false);
                        StringBuilder message = new StringBuilder();
                        StringBuilder details = new StringBuilder();
                        AtomicInteger taskId = new AtomicInteger(0);
                        if (dataPaused.get()) {
                            if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                                AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, true, vibrate.get(), locks, taskId.get());
                            }
                        } else {
                            if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                                AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, false, vibrate.get(), locks, taskId.get());
                            } else {
                                AppUtils.showFailedNotification(DownloadService.this, info);
                            }
                            if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isErrorNotificationEnabled()) {
                                DownloadUtils.showToast(DownloadService.this.getApplicationContext(), getString(R.string.download_error, info.getFileName()) + ". " + error.getMessage());
                            }
                        }

                        DownloadService.getOverlayNotifier(DownloadService.this).postDismiss(info.getKey());
                        removeTask(info);
                    }
                    return;
                }
            }

            // Reached when the listener was already removed or the info declined a restart. The
            // stored state then decides whether this counts as stopped, finished or failed.
            clearCallbacks();
            info.resetRetries();
            if (info.getStatus() == 112) {
                handleStopped();
            } else if (info.getStatus() == 113) {
                handleStopped();
            } else if (info.getStatus() != 106 && info.getStatus() != 107) {
                listeners.remove(info.getKey());
                Logger.d("DownloadService", "onFailed()");
                info.resetRetries();
                info.setStatus(errorCode);
                AtomicBoolean vibrate = new AtomicBoolean(false);
                StringBuilder message = new StringBuilder();
                StringBuilder details = new StringBuilder();
                AtomicInteger taskId = new AtomicInteger(0);
                if (dataPaused.get()) {
                    if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, true, vibrate.get(), locks, taskId.get());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                        AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, false, vibrate.get(), locks, taskId.get());
                    } else {
                        AppUtils.showFailedNotification(DownloadService.this, info);
                    }
                    if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isErrorNotificationEnabled()) {
                        DownloadUtils.showToast(DownloadService.this.getApplicationContext(), getString(R.string.download_error, info.getFileName()) + ". " + error.getMessage());
                    }
                }

                DownloadService.getOverlayNotifier(DownloadService.this).postDismiss(info.getKey());
                removeTask(info);
            }

            // This runs on every path except a successful restart, which returns before reaching
            // it. It lets the service re-evaluate itself after this download has settled.
            startNextDownload(0);
        }

        public void onBackgroundTaskError(DownloadError de, int errorCode, long bytesDownloaded, int retryAfter) {
            boolean isTransientError = DownloadUtils.isTransientError(errorCode, true);
            // For a transient error, the error code is stored separately and the state is set to
            // 145. Further down, the failure path keeps state 145 instead of replacing it with the
            // raw error code.
            if (isTransientError) {
                info.setSubStatus(errorCode);
                info.setStatus(145);
            }
            // This block runs only when the data limit has not been hit. It marks the info and
            // re-applies the maximum speed and connection count from the current settings before
            // any retry.
            if (!info.isRestarted()) {
                if (listeners.containsKey(info.getKey()) && !info.isInactive()) {
                    if (!dataPaused.get()) {
                        info.setRestarted(true);
                        DownloadUtils.applyWakeLock(DownloadService.this.getApplicationContext(), DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getMaxSpeed());
                        DownloadUtils.setMaxConnections(DownloadService.this.getApplicationContext(), DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getConnections());
                    }
                }
            }

            info.setMessage(de.getMessage());
            // A retry happens only while a listener is still registered for this download. Then
            // any one of these is enough: the info's own retry check against the configured
            // maximum, a code the settings list as retryable, code 127 when the file is available
            // and fewer than 13 retries have been made, or code 127 or 117 on a MEGA file.
            if (listeners.containsKey(info.getKey()) && (info.shouldRetry(errorCode, DownloadUtils.getDownloadSettings(DownloadService.this.getApplicationContext(), false).getMaxRetries()) || DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isRetryableCode(errorCode) || errorCode == 127 && DownloadUtils.isFileAvailable(info.getUrl(), info.getReferer(), info.getPageUrl()) && info.getRetryCount() < 13 || (errorCode == 127 || errorCode == 117) && DownloadUtils.getMediaType(DownloadUtils.getFileType(info.getReferer(), info.getUrl())) == SocialMediaSite.MEGA_FILE)) {
                Logger.d("DownloadService", "onRetry()");
                // State 111 marks the download as waiting to retry. onConnecting returns early in
                // that state, so a late connect callback cannot overwrite it.
                info.setReason(errorCode).setStatus(111);
                AtomicBoolean vibrate = new AtomicBoolean(false);
                StringBuilder message = new StringBuilder();
                StringBuilder details = new StringBuilder();
                AtomicInteger taskId = new AtomicInteger(0);
                if (dataPaused.get()) {
                    if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, true, vibrate.get(), locks, taskId.get());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                        AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, false, vibrate.get(), locks, taskId.get());
                    } else {
                        AppUtils.showFailedNotification(DownloadService.this, info);
                    }
                }

                if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isNetworkOk(DownloadService.this.getApplicationContext()) && DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isAutoFallback()) {
                    StringBuilder statusBuilder = new StringBuilder();
                    float progress = buildSpeedSummary(statusBuilder);
                    DownloadService.getOverlayNotifier(DownloadService.this).postCombined(Html.fromHtml(statusBuilder.toString()), progress);
                } else {
                    DownloadService.getOverlayNotifier(DownloadService.this).postDownload(info);
                }

                removeTask(info);
                // The runnable is created on the first retry and then reused. It keeps the error
                // code and error from that first failure, so later calls to restartDownload still
                // report those values.
                if (retryRunnable == null) {
                    retryRunnable = () -> restartDownload(errorCode, de);
                }
                int retryDelay = DownloadUtils.getDownloadSettings(DownloadService.this.getApplicationContext(), false).getRetryDelay() * 1000;
                // Status codes 429 and 509 mean the server asked the client to slow down. Here the
                // wait grows with the retry count and never falls below the configured retry
                // delay.
                if (de.getSubCode() == 429 || de.getSubCode() == 509) {
                    // Rate limited by the server: wait 10 s per retry so far, up to 30 retries' worth
                    int retryBase = Math.min(Math.max(1, info.getRetryCount()), 30) * 10000;
                    retryDelay = Math.max(retryBase, retryDelay);
                } else if (retryDelay < 5000 && (errorCode == 128 || errorCode == 129)) {
                    retryDelay = 5000;
                }

                // A retry-after value from the caller only ever lengthens the wait. It never
                // shortens a delay that was already computed.
                if (retryAfter > retryDelay) {
                    retryDelay = retryAfter;
                }

                // Before a delayed retry is posted, everything pending on this handler is cleared,
                // so only one delayed retry is queued at a time. A zero or negative delay posts
                // the retry at once and leaves pending callbacks in place.
                if (retryDelay > 0) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(retryRunnable, retryDelay);
                } else {
                    handler.post(retryRunnable);
                }
            } else {
                // Failure path: the listener is removed first, so any callback still pending for
                // this download fails its containsKey check and does nothing.
                clearCallbacks();
                listeners.remove(info.getKey());
                Logger.d("DownloadService", "onFailed()");
                info.resetRetries();
                // A download that was stopped (112) or finished (113) while the error arrived is
                // handled as that outcome, not as a failure. States 106 and 107 get no failure
                // notification either.
                if (info.getStatus() == 112) {
                    handleStopped();
                } else if (info.getStatus() == 113) {
                    handleStopped();
                } else if (info.getStatus() != 106 && info.getStatus() != 107) {
                    if (!isTransientError) {
                        info.setStatus(errorCode);
                    }
                    AtomicBoolean vibrate = new AtomicBoolean(false);
                    StringBuilder message = new StringBuilder();
                    StringBuilder details = new StringBuilder();
                    AtomicInteger taskId = new AtomicInteger(0);
                    if (dataPaused.get()) {
                        if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                            AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, true, vibrate.get(), locks, taskId.get());
                        }
                    } else {
                        if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                            AppUtils.showNotification(DownloadService.this, buildNotificationText(vibrate, message, details, taskId), message, details, false, vibrate.get(), locks, taskId.get());
                        } else {
                            AppUtils.showFailedNotification(DownloadService.this, info);
                        }
                        if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isErrorNotificationEnabled()) {
                            DownloadUtils.showToast(DownloadService.this.getApplicationContext(), getString(R.string.download_error, info.getFileName()) + ". " + de.getMessage());
                        }
                    }
                    DownloadUtils.playAlertSound(getApplicationContext(), "error");

                    DownloadService.getOverlayNotifier(DownloadService.this).postDismiss(info.getKey());
                    removeTask(info);
                }
                startNextDownload(0);
            }
        }

		public Runnable runnable;

		/**
		 * Copies the connection results into the tracked DownloadInfo, sets status 103 and posts
		 * notifications. The per-download fields below are taken from downloadInfo2, the object
		 * passed in by the caller, not from the tracked one.
		 */
		@Override
		public void onBackgroundTaskDownloadStart(final String url, String path, final long totalLength, final boolean isSupportRanges, String etag, final String contentDisposition, final int defaultPieces, String lastModified, String userAgent, int minBufferSize, int bufferSize, String alternateLink, String statusText, final DownloadInfo downloadInfo2) {

			try {
				// Every guarded callback returns early once its download's key has been removed
				// from the listener map (onDownloadPaused removes it), so late events from a
				// paused download do not overwrite its state or notifications. Exceptions thrown
				// by the guard are swallowed and the callback goes on as if the guard had passed.
				if (!listeners.containsKey(info.getKey()) || info.isCompletedOrOtherState()) {
					return;
				}
			} catch (Throwable ignore) {
			}
			// This counter is reset to 0 on connect and again on pause.
			info.setReason(0);
			Logger.debug("DownloadService", "onConnected()");


			info.setStatus(103);
			info.resetRetries();
			DownloadUtils.playAlertSound(getApplicationContext(), "start");


			info.setUrl(url).setSourceName(alternateLink);
			info.setTag(path);

			info.setResumable(isSupportRanges);
			info.setTotalSize(totalLength);

			info.setMaxThreads(bufferSize);
			info.setMimeType(lastModified);
			info.setFileType(defaultPieces);
			info.setFileName(contentDisposition);
			info.setFolder(etag);
			info.setUserAgent(downloadInfo2.getUserAgent());
			info.setMetaInfo(userAgent);
			info.setDefaultThreads(minBufferSize, false);

			info.setLive(downloadInfo2.isLive())
					.setSegmented(downloadInfo2.isSegmented())
					.setConverting(downloadInfo2.isConverting())
					.setMode(downloadInfo2.getMode())
					.setStreamType(downloadInfo2.getStreamType());
			info.setTotalCount(downloadInfo2.getTotalCount())
					.setCompletedCount(downloadInfo2.getCompletedCount())
					.setSegmentProgress(downloadInfo2.getSegmentProgress())
					.setPriority(downloadInfo2.getPriority());
			info.setPostConvert(downloadInfo2.isPostConvert())
					.setDuration(downloadInfo2.getDuration())
					.setMetadataJson(downloadInfo2.getMetadataJson())
					.setHeadersJson(downloadInfo2.getHeadersJson())
					.setConfirmed(downloadInfo2.isConfirmed())
					.setInitialUrl(downloadInfo2.getInitialUrl())
					.setResponseHeadersJson(downloadInfo2.getResponseHeadersJson());


			// An empty or null status text leaves the previous status text in place.
			if (!TextUtils.isEmpty(statusText)) {
				info.setReferer(statusText);
			}

			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			// When the flag is set, the notification is shown unless the notification settings
			// disable it. Otherwise it depends on the app-level setting, and a plain notification
			// is the fallback. The same branch is repeated in the other status callbacks.
			if (notifyEnabled.get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					// createNotificationView fills isError, both builders and count, so it is
					// evaluated before isError.get() and count.get() are read. Java evaluates
					// arguments left to right, so this order must be kept.
					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), locks, count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), locks, count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, info);
				}
			}


			// Without a network, or with the combine row off, the notifier gets the plain
			// per-download progress. Otherwise it gets an HTML summary, and buildHtmlSummary
			// returns the overall progress it shows.
			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				overlayNotifier.postDownload(info);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildSpeedSummary(result);
				overlayNotifier.postCombined(Html.fromHtml(result.toString()), progress);

			}


			sendInfoBroadcast(info);
		}

		@Override
		public DownloadInfo getDownloadInfo() {
			return info;
		}


		@Override
		public void onBackgroundTaskPrepare() {
			Logger.debug("DownloadService", "onM3u8ProcessingStarted()");

			updateForegroundNotification();
		}

		@Override
		public void onBackgroundTaskFailure(DownloadError error) {
			onBackgroundTaskError(error, error.getErrorCode(), info.getDownloadedBytes(), 0);
		}

		@Override
		public void onBackgroundTaskFileListReady(final ArrayList<String> filePaths, final boolean isFastTempDeletion) throws Exception {

			Intent intent = new Intent(getApplicationContext(), TempFilesDeletionService.class);
			intent.setAction("idm.internet.download.manager.adm.lite:ACTION_DELETE_TEMP_FILES");
			intent.putExtra("extra_file_paths", filePaths);
			intent.putExtra("extra_fast_file_delete", isFastTempDeletion);
			AppUtils.startTempFileService(getApplicationContext(), intent);
		}

		/**
		 * Decrypt progress sets status 170 and only logs; it does not rebuild the notification.
		 */
		@Override
		public void onBackgroundTaskProgress(final float percent) {

			try {
				if (!listeners.containsKey(info.getKey()) || info.isFinishedGroup()) {
					return;
				}
			} catch (Throwable ignore) {
			}
			info.setStatus(170);
			info.setRatio(percent);
			Logger.debug("DownloadService", "onDecryptFile()");
		}

		/**
		 * Status comes from the caller rather than being fixed. A fileSize of 0 or less keeps the
		 * stored size, while the estimated size and segment count are always overwritten.
		 */
		@Override
		public void onBackgroundTaskThreadProgress(final int status, final long totalSegments, final long estimatedFileSize, final long fileSize) {

			try {
				if (!listeners.containsKey(info.getKey()) || info.isCompletedState()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			Logger.debug("DownloadService", "onM3U8MergeAndConversionStart()");
			info.setSubStatus(0);
			// Only a positive size is stored, so an unknown size, reported as 0 or as a negative
			// value, does not erase a known one.
			if (fileSize > 0) {
				info.setFinishTime(fileSize);
			}

			info.setStatus(status);
			info.setDownloaded(estimatedFileSize);
			info.setTotalSize(totalSegments);


			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (notifyEnabled.get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), locks, count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), locks, count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, info);
				}
			}


			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				overlayNotifier.postDownload(info);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildSpeedSummary(result);
				overlayNotifier.postCombined(Html.fromHtml(result.toString()), progress);

			}

			sendInfoBroadcast(info);
		}

		public boolean isMergeNotificationEnabled() {
			return DownloadUtils.getAppSettings(getApplicationContext()).isMergeNotificationAllowed();
		}

		@Override
		public void onBackgroundTaskStarted() {


			try {
				if (!listeners.containsKey(info.getKey()) || info.isCompletedOrError()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			// Status 111 makes onStart a no-op, so a download already carrying that status keeps
			// it and no start notification is posted for it.
			if (info.getStatus() == 111) {
				return;
			}

			Logger.debug("DownloadService", "onStart()");
			info.setStatus(101);

			// The last URL and path are saved only when the flag is clear and this value is 0 or
			// less.
			if (!notifyEnabled.get() && info.getDownloadedBytes() <= 0) {
				DownloadUtils.saveLastUrl(getApplicationContext(), DownloadUtils.getAppSettings(getApplicationContext()).getLastUrl());
				DownloadUtils.saveLastPath(getApplicationContext(), DownloadUtils.getAppSettings(getApplicationContext()).getLastPath());
			}


			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (notifyEnabled.get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), locks, count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), locks, count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, info);
				}
			}


			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				overlayNotifier.postDownload(info);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildSpeedSummary(result);
				overlayNotifier.postCombined(Html.fromHtml(result.toString()), progress);

			}
		}


		/**
		 * Same flow as merge start, but only the status and percentage change, and the stored
		 * sizes stay as they are.
		 */
		@Override
		public void onBackgroundTaskProgress(final int status, float percent) {


			try {
				if (!listeners.containsKey(info.getKey()) || info.isCompletedState()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			Logger.debug("DownloadService", "onM3U8MergeAndConversionProgress()");
			info.setSubStatus(0);

			info.setStatus(status);
			info.setRatio(percent);


			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (notifyEnabled.get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), locks, count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), locks, count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, info);
				}
			}


			if (!DownloadUtils.getAppSettings(getApplicationContext()).isNetworkAvailable(getApplicationContext()) || !DownloadUtils.getAppSettings(getApplicationContext()).shouldShowProgress()) {
				overlayNotifier.postDownload(info);
			} else {

				StringBuilder result = new StringBuilder();
				final float progress = buildSpeedSummary(result);
				overlayNotifier.postCombined(Html.fromHtml(result.toString()), progress);

			}

			sendInfoBroadcast(info);
		}

		/**
		 * Move progress and the move finish both use status 158; the finish also pins the
		 * percentage at 100 and records the final name and hash.
		 */
		@Override
		public void onBackgroundTaskSpeedChanged(float percentage) {


			try {
				if (!listeners.containsKey(info.getKey()) || info.isFinishedGroup()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			info.setStatus(158);
			info.setRatio(percentage);
			Logger.debug("DownloadService", "onMoveFile()");
		}

		/**
		 * No listener-map guard here, so a file update is applied even after the download has been
		 * paused and removed.
		 */
		@Override
		public void onBackgroundTaskRedirect(String responseFileName, String responseFilePath, int responseStatus) {


			info.setFolder(responseFileName);
			info.setFileName(responseFilePath);
			info.setFileType(responseStatus);

			sendInfoBroadcast(info);
		}


		@Override
		public void onBackgroundTaskRatioChanged(final float percent) {


			try {
				if (!listeners.containsKey(info.getKey()) || info.isCompletedOrOtherState()) {
					return;
				}
			} catch (Throwable ignore) {
			}
			info.setStatus(160);
			info.setRatio(percent);
			Logger.debug("DownloadService", "onDecompressFile()");
		}

		/**
		 * This runs without the listener-map guard. Any exception is ignored, so a failure part
		 * way through the chain can leave only some of these fields set.
		 */
		@Override
		public void onBackgroundTaskThreadFinished(final int default_piece_count, boolean supportRanges) {

			try {
				if (info != null) {
					info.setDefaultThreads(default_piece_count, false).setResumable(supportRanges).setResumable(supportRanges).setForceBrowser(true);
				}
			} catch (Exception ignore) {

			}

		}

		@Override
		public void onBackgroundTaskFileNameChanged(String fileName, String fileHash) {


			try {
				if (!listeners.containsKey(info.getKey()) || info.isFinishedGroup()) {
					return;
				}
			} catch (Throwable ignore) {
			}

			info.setStatus(158);
			info.setRatio(100.0F);
			info.setFolder(fileName);
			info.setFileName(fileHash);
			Logger.debug("DownloadService", "onMoveFileFinish()");
		}

		/**
		 * Pause handler. It is unguarded, so it always runs, and it removes the listener itself.
		 */
		@Override
		public void onBackgroundTaskFinish() {

			info.setReason(0);

			clearCallbacks();


			try {
				// The downloader is told about the pause before the listener is removed and before
				// status 106 is set locally; a failure there is ignored so that the local cleanup
				// and notification refresh still run.
				DownloadManager.getInstance().getDownloader().updateStatus(info.getKey(), 106);
			} catch (Throwable ignore) {

			}


			// Removing the key makes every later guarded callback for this download return early,
			// so the order matters: anything that must run for a paused download has to come
			// before this removal or be unguarded.
			listeners.remove(info.getKey());


			Logger.debug("DownloadService", "onDownloadPaused()");
			info.resetRetries();
			info.setStatus(106);

			final AtomicBoolean isError = new AtomicBoolean(false);
			final StringBuilder statusBuilder = new StringBuilder();
			final StringBuilder summaryBuilder = new StringBuilder();

			final AtomicInteger count = new AtomicInteger(0);


			if (notifyEnabled.get()) {
				if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, true, isError.get(), locks, count.get());

				}
			} else {
				if (DownloadUtils.getAppSettings(getApplicationContext()).isNotificationEnabled()) {

					AppUtils.showNotification(DownloadService.this, buildNotificationText(isError, statusBuilder, summaryBuilder, count), statusBuilder, summaryBuilder, false, isError.get(), locks, count.get());

				} else {
					AppUtils.showPlainNotification(DownloadService.this, info);
				}
			}

			// The per-download notification is removed after the summary notification has been
			// rebuilt, so the paused download is no longer shown on its own.
			overlayNotifier.postDismiss(info.getKey());

			sendInfoBroadcast(info);
			updateForegroundNotification();
		}


		@Override
		public void onBackgroundTaskCancel() {
			// Pending handler messages are dropped first so a queued progress update cannot
			// overwrite the cancelled state set below.
			clearCallbacks();
			// Removed from the listener map before the state change so the service no longer
			// counts this download as live when stopIfIdle runs at the end.
			listeners.remove(info.getKey());
			Logger.log("DownloadService", "onDownloadCanceled()");
			info.resetRetries();
			info.setStatus(107);
			try {
				// Removal from the pending map is best effort; an exception here must not stop the
				// notification and broadcast that follow.
				locks.remove(info.getKey());
			} catch (Exception e) {
			}
			// Fresh holders that buildMessage fills in; hasError and errorCount are read only
			// after that call, which runs first as an argument.
			AtomicBoolean hasError = new AtomicBoolean(false);
			StringBuilder message = new StringBuilder();
			StringBuilder error = new StringBuilder();
			AtomicInteger errorCount = new AtomicInteger(0);
			// While the active flag is set, one summary notification is shown, and only if
			// notifications are enabled in settings; otherwise the notification style depends on
			// the Wi-Fi-only preference.
			if (active.get()) {
				if (!DownloadUtils.getSettings(getApplicationContext(), false).isNotificationDisabled()) {
					AppUtils.showNotification(DownloadService.this, buildNotificationText(hasError, message,
							error, errorCount), message, error, true, hasError.get(), locks, errorCount.get());
				}
			} else {
				if (DownloadUtils.getPreferences(getApplicationContext()).isWifiOnly()) {
					AppUtils.showNotification(DownloadService.this, buildNotificationText(hasError, message,
							error, errorCount), message, error, false, hasError.get(), locks, errorCount.get());
				} else {
					AppUtils.showDownloadNotification(getApplicationContext(), info);
				}
			}
			// Queue removal, broadcast and persistence happen after the state change so observers
			// and storage see the final state.
			infoCache.remove(info.getKey());
			broadcastInfo(info);
			DownloadManager.getInstance().getStore().update(info);
			// Last step, so the idle check sees this download already gone from the listeners and
			// the queue.
			stopIfIdle(DownloadService.this);
		}

		@Override
		public void onBackgroundTaskInfo(long currentBytes, long fullSize,
				TreeMap<Integer, Float> pieceMap, int connections, int seeds,
				int leechers, long downloadSpeed, long uploadSpeed) {
			// Sets state 104 only when the info does not already report that state, avoiding a
			// rewrite on every progress tick.
			if (!info.isCompletedOrOtherState())
				info.setStatus(104);
			// The total size is taken from the first positive fullSize and is not overwritten
			// afterwards.
			if (info.getTotalSize() <= 0 && fullSize > 0)
				info.setTotalSize(fullSize);
			// Remaining bytes, e.g. fullSize 1000 and currentBytes 250 give 750.
			info.setRemainingBytes(fullSize - currentBytes);
			info.setThreadProgress(pieceMap);
			info.setDownloaded(currentBytes);
			info.setTotalCount(connections);
			info.setCompletedCount(seeds);
			info.setSegmentProgress(leechers);
			info.setActiveTime(downloadSpeed);
			info.setRemainingMs(uploadSpeed);
		}

		@Override
		public void onBackgroundTaskNetworkState(boolean wifiOnly, boolean mobileAllowed, boolean notifyComplete) {
			Logger.log("DownloadService", "onDownloadInfoFieldsChange()");
			info.setIgnoreSize(wifiOnly)
					.setCanResume(mobileAllowed)
					.setMirrored(notifyComplete);
			// Broadcast so open screens pick up the changed Wi-Fi, mobile and completion-notify
			// flags.
			broadcastInfo(info);
		}

		@Override
		public void onBackgroundTaskSizeUpdate(long fileSize, long currentSize, long redirectLength) {
			clearCallbacks();
			listeners.remove(info.getKey());
			Logger.log("DownloadService", "onCompleted()");
			// Sizes reported by the completion are used only where the info holds no positive
			// value yet.
			if (info.getTimestamp() <= 0)
				info.setTimestamp(currentSize);
			// A redirect length is recorded only when positive.
			if (redirectLength > 0)
				info.setFinishTime(redirectLength);
			if (info.getTotalSize() <= 0) {
				info.setTotalSize(fileSize);
			}
			info.resetProgress();
			AtomicBoolean hasError = new AtomicBoolean(false);
			StringBuilder message = new StringBuilder();
			StringBuilder error = new StringBuilder();
			AtomicInteger errorCount = new AtomicInteger(0);
			if (active.get()) {
				if (!DownloadUtils.getSettings(getApplicationContext(), false).isNotificationDisabled()) {
					AppUtils.showNotification(DownloadService.this, buildNotificationText(hasError, message,
							error, errorCount), message, error, true, hasError.get(), locks, errorCount.get());
				}
				// The download's own notification, which the timer kept at its progress, says it
				// finished.
				AppUtils.showFinishedNotification(DownloadService.this, info);
			} else {
				if (DownloadUtils.getPreferences(getApplicationContext()).isWifiOnly()) {
					if (DownloadUtils.getPreferences(getApplicationContext()).isMobileAllowed()) {
						AppUtils.showQuietNotification(getApplicationContext());
					} else {
						AppUtils.showNotification(DownloadService.this, buildNotificationText(hasError, message,
								error, errorCount), message, error, false, hasError.get(), locks, errorCount.get());
					}
				} else {
					if (DownloadUtils.getPreferences(getApplicationContext()).isMobileAllowed()) {
						AppUtils.showDownloadNotification(getApplicationContext(), info);
					} else {
						AppUtils.showFinishedNotification(DownloadService.this, info);
					}
				}
				if (DownloadUtils.getPreferences(getApplicationContext()).isNotifyComplete())
					DownloadUtils.showToast(getApplicationContext(),
							getString(R.string.download_complete, info.getFileName()));
			}
			// With notify-on-idle set, the download leaves the queue only when the task counter is
			// zero and no listeners remain; otherwise it always leaves.
			boolean notifyIdle = true;
			if (DownloadUtils.getPreferences(getApplicationContext()).isNotifyOnIdle()) {
				notifyIdle = counter.get() == 0;
				if (notifyIdle) {
					if (listeners.size() != 0) {
						notifyIdle = false;
					}
				}
			}
			if (notifyIdle)
				infoCache.remove(info.getKey());
			// Stays -1 while the active flag is set; otherwise it holds the priority value passed
			// on to stopIfIdleWithPriority.
			int streamId = -1;
			if (!active.get()) {
				streamId = DownloadUtils.getPriorityValue(getApplicationContext(), DownloadUtils.getPreferences(getApplicationContext()).getPriority());
				DownloadUtils.setSpeedLimit(getApplicationContext(), DownloadUtils.getPreferences(getApplicationContext()).getSpeedLimit());
			}
			// The media scan is best effort; any Throwable is ignored so completion handling
			// continues.
			try {
				if (!info.isFromCache()) {
					AppUtils.startMediaScan(getApplicationContext(), new Intent(getApplicationContext(), MediaScannerService.class)
							.setAction("idm.internet.download.manager.adm.lite:action_media_scanner").putExtra("path",
									new StorageFile(info.getFolder(), info.getFileName()).getPath()));
				}
			} catch (Throwable e) {
			}
			// With this preference the entry is removed from the download manager and the info is
			// switched to state 107 before broadcasting, so receivers see it as removed rather
			// than finished.
			if (DownloadUtils.getPrefsStore(getApplicationContext()).getBoolean("idm_pref_remove_link_download_finish")) {
				DownloadManager.getInstance().remove(info.getKey());
				info.setSubStatus(info.getStatus());
				info.setStatus(107);
				broadcastInfo(info);
			} else {
				broadcastFinished(info);
			}
			// Persisted after the final broadcast so the stored state matches what receivers were
			// sent.
			DownloadManager.getInstance().getStore().update(info);
			triggerCompletionAlert();
			startNextDownload(0);
		}

		/**
		 * Sends the info on the app's broadcast action; any failure is swallowed so an event
		 * handler never throws from here.
		 */
		public final void broadcastInfo(DownloadInfo info) {
			try {
				Intent intent = new Intent();
				intent.setAction("idm.internet.download.manager.adm.lite:action_download_broad_cast");
				intent.putExtra("extra_download_info", info.copy(true));
				context.sendBroadcast(intent);
			} catch (Throwable e) {
			}
		}

		public void clearCallbacks() {
			try {
				// A null token removes every pending callback and message on this handler, not
				// only ones this listener posted.
				handler.removeCallbacksAndMessages(null);
			} catch (Throwable e) {
			}
		}
    }
}
