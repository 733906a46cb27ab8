package idm.internet.download.manager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
import app.download.AppUtils;
import app.download.DownloadStore;
import app.download.BroadcastHelper;
import core.DataUsageLimit;
import core.DownloadCallback;
import core.DownloadListener;
import app.download.DownloadManager;
import app.download.DownloadNotifier;
import core.IndexedMap;
import core.NotificationUtils;
import app.download.OverlayNotifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements DownloadCallback, BroadcastHelper.Callback {
    public OverlayNotifier overlayNotifier;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public DownloadNotifier notifier;
    public Timer timer;
    public volatile DownloadInfo currentDownload;
    public volatile DataUsageLimit wifiLimit;
    public Integer batteryStatus;
    public volatile DataUsageLimit mobileLimit;
    public volatile DataUsageLimit wifiMobileLimit;
    public volatile DownloadBinder binder;
    public Float batteryLevel;
    public Timer statusTimer;
    public ArrayList<DownloadInfo> pendingDownloads;
    /**
     * Listeners and locks are keyed by string and may be used from several threads, which is why
     * they are concurrent maps.
     */
    public final ConcurrentHashMap<String, DownloadListener> listeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    public final IndexedMap<String, DownloadInfo> downloadInfoCache = new IndexedMap<>();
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
     * Broadcast handling runs on this pool. threadPool below is a separate cached pool.
     */
    public final Executor executor = Executors.newCachedThreadPool();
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
     * Called when a download ends. The active count is decremented first, then the service
     * finishes only if there are no listeners and the info cache is empty. With listeners still
     * registered or cached entries, the service stays up even when the count reaches zero.
     */
    private void onDownloadFinished() {
        try {
            activeCount.decrementAndGet();
            if (listeners.size() == 0 && downloadInfoCache.count() == 0) {
                finishIfIdle();
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    private void hideNotifications() {
        NotificationUtils.clearNotifications(getApplicationContext());
    }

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
                            if (DownloadService.getBinder(DownloadService.this) != null) {
                                DownloadService.getBinder(DownloadService.this).pauseOnLowBattery();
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
                        if (DownloadService.getBinder(DownloadService.this) != null) {
                            DownloadService.getBinder(DownloadService.this).refreshConnectivity();
                        }
                        DownloadManager.getInstance().onConnectivityChanged();
                    } catch (Exception ignored) {
                    }
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_APP_RESUMED_OVERLAY_UPDATE") == 0) {
                    // The overlay is shown when the app resumes and hidden when it stops.
                    DownloadService.getOverlayNotifier(DownloadService.this).setVisible(true);
                } else if (action.compareTo("idm.internet.download.manager.adm.lite:ACTION_APP_STOPPED_OVERLAY_UPDATE") == 0) {
                    DownloadService.getOverlayNotifier(DownloadService.this).setVisible(false);
                } else if (AppUtils.isOverlayAction(action)) {
                    AppUtils.handleOverlay(context);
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
                            DownloadStore.getInstance(getApplicationContext()).setSid(ui, false);
                            // If the extra is missing, ediv keeps its current value.
                            DownloadStore.getInstance(getApplicationContext()).setEdiv(intent.getBooleanExtra("ediv", DownloadStore.getInstance(getApplicationContext()).isEdiv()), false);
                            if (intent.getBooleanExtra("extra_delete_file", false)) {
                                // Deleting retires each limit first: setActive(true) is called on
                                // it and the field is nulled. Only then does deleteAll run, after
                                // the 50 ms pause, so the fields never point at limits whose
                                // stored data has been removed.
                                if (DownloadService.getMobileLimit(DownloadService.this) != null) {
                                    DownloadService.getMobileLimit(DownloadService.this).setActive(true);
                                    DownloadService.setMobileLimit(DownloadService.this, null);
                                }
                                if (DownloadService.getWifiLimit(DownloadService.this) != null) {
                                    DownloadService.getWifiLimit(DownloadService.this).setActive(true);
                                    DownloadService.setWifiLimit(DownloadService.this, null);
                                }
                                if (DownloadService.getWifiMobileLimit(DownloadService.this) != null) {
                                    DownloadService.getWifiMobileLimit(DownloadService.this).setActive(true);
                                    DownloadService.setWifiMobileLimit(DownloadService.this, null);
                                }
                                SystemClock.sleep(50);
                                DownloadStore.getInstance(getApplicationContext()).deleteAll();
                            } else {
                                String mobileTag = intent.getStringExtra("ext_mobile");
                                String wifiTag = intent.getStringExtra("ext_wifi");
                                String wifiMobileTag = intent.getStringExtra("ext_wifi_mobile");

                                // A null tag leaves that limit as it is. A tag that findLimit
                                // cannot resolve still clears the field, so after this branch the
                                // field holds either null or the looked-up limit.
                                if (mobileTag != null) {
                                    if (DownloadService.getMobileLimit(DownloadService.this) != null) {
                                        DownloadService.getMobileLimit(DownloadService.this).setActive(true);
                                    }
                                    // The field is nulled before the new limit is reset and saved,
                                    // and the limit is stored only after that. Readers of the
                                    // field see either null or a limit that is already reset,
                                    // enabled and saved.
                                    DownloadService.setMobileLimit(DownloadService.this, null);
                                    DataUsageLimit mobile = DownloadStore.getInstance(getApplicationContext()).findLimit(mobileTag);
                                    if (mobile != null) {
                                        SystemClock.sleep(50);
                                        mobile.reset();
                                        mobile.setEnabled(true);
                                        DownloadStore.getInstance(getApplicationContext()).saveLimit(mobile, DataUsageLimit.SessionScope.BOTH);
                                    }
                                    DownloadService.setMobileLimit(DownloadService.this, mobile);
                                }
                                if (wifiTag != null) {
                                    if (DownloadService.getWifiLimit(DownloadService.this) != null) {
                                        DownloadService.getWifiLimit(DownloadService.this).setActive(true);
                                    }
                                    DownloadService.setWifiLimit(DownloadService.this, null);
                                    DataUsageLimit wifi = DownloadStore.getInstance(getApplicationContext()).findLimit(wifiTag);
                                    if (wifi != null) {
                                        SystemClock.sleep(50);
                                        wifi.reset();
                                        wifi.setEnabled(true);
                                        DownloadStore.getInstance(getApplicationContext()).saveWifiLimit(wifi, DataUsageLimit.SessionScope.BOTH);
                                    }
                                    DownloadService.setWifiLimit(DownloadService.this, wifi);
                                }
                                if (wifiMobileTag != null) {
                                    if (DownloadService.getWifiMobileLimit(DownloadService.this) != null) {
                                        DownloadService.getWifiMobileLimit(DownloadService.this).setActive(true);
                                    }
                                    DownloadService.setWifiMobileLimit(DownloadService.this, null);
                                    DataUsageLimit wifiCombined = DownloadStore.getInstance(getApplicationContext()).findLimit(wifiMobileTag);
                                    if (wifiCombined != null) {
                                        SystemClock.sleep(50);
                                        wifiCombined.reset();
                                        wifiCombined.setEnabled(true);
                                        DownloadStore.getInstance(getApplicationContext()).saveWifiMobileLimit(wifiCombined, DataUsageLimit.SessionScope.BOTH);
                                    }
                                    DownloadService.setWifiMobileLimit(DownloadService.this, wifiCombined);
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
                            if (DownloadService.getMobileLimit(DownloadService.this) != null && (intent.hasExtra("ext_mobile") || intent.hasExtra("ext_mobile2"))) {
                                DownloadService.getMobileLimit(DownloadService.this).setMobileEnabled(intent.getBooleanExtra("ext_mobile", DownloadService.getMobileLimit(DownloadService.this).isMobileEnabled()));
                                DownloadService.getMobileLimit(DownloadService.this).setMobileSecondEnabled(intent.getBooleanExtra("ext_mobile2", DownloadService.getMobileLimit(DownloadService.this).isMobileSecondEnabled()));
                                // SESSION_SETTING is passed here, while change and reset save with
                                // BOTH.
                                DownloadStore.getInstance(getApplicationContext()).saveLimit(DownloadService.getMobileLimit(DownloadService.this), DataUsageLimit.SessionScope.SESSION_SETTING);
                            }
                            if (DownloadService.getWifiLimit(DownloadService.this) != null && (intent.hasExtra("ext_wifi") || intent.hasExtra("ext_wifi2"))) {
                                DownloadService.getWifiLimit(DownloadService.this).setMobileEnabled(intent.getBooleanExtra("ext_wifi", DownloadService.getWifiLimit(DownloadService.this).isMobileEnabled()));
                                DownloadService.getWifiLimit(DownloadService.this).setMobileSecondEnabled(intent.getBooleanExtra("ext_wifi2", DownloadService.getWifiLimit(DownloadService.this).isMobileSecondEnabled()));
                                DownloadStore.getInstance(getApplicationContext()).saveWifiLimit(DownloadService.getWifiLimit(DownloadService.this), DataUsageLimit.SessionScope.SESSION_SETTING);
                            }
                            if (DownloadService.getWifiMobileLimit(DownloadService.this) != null && (intent.hasExtra("ext_wifi_mobile") || intent.hasExtra("ext_wifi_mobile2"))) {
                                DownloadService.getWifiMobileLimit(DownloadService.this).setMobileEnabled(intent.getBooleanExtra("ext_wifi_mobile", DownloadService.getWifiMobileLimit(DownloadService.this).isMobileEnabled()));
                                DownloadService.getWifiMobileLimit(DownloadService.this).setMobileSecondEnabled(intent.getBooleanExtra("ext_wifi_mobile2", DownloadService.getWifiMobileLimit(DownloadService.this).isMobileSecondEnabled()));
                                DownloadStore.getInstance(getApplicationContext()).saveWifiMobileLimit(DownloadService.getWifiMobileLimit(DownloadService.this), DataUsageLimit.SessionScope.SESSION_SETTING);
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
                            if (DownloadService.getMobileLimit(DownloadService.this) != null && intent.getBooleanExtra("ext_mobile", false)) {
                                // setActive(true) on the current limit comes before the field is
                                // cleared, and setActive(false) is called only after the pause.
                                // The same order repeats for the wifi and combined limits below.
                                DownloadService.getMobileLimit(DownloadService.this).setActive(true);
                                DataUsageLimit old = DownloadService.getMobileLimit(DownloadService.this);
                                DownloadService.setMobileLimit(DownloadService.this, null);
                                SystemClock.sleep(50);
                                old.setActive(false);
                                old.reset();
                                old.setEnabled(true);
                                DownloadStore.getInstance(getApplicationContext()).saveLimit(old, DataUsageLimit.SessionScope.BOTH);
                                DownloadService.setMobileLimit(DownloadService.this, old);
                            }
                            if (DownloadService.getWifiLimit(DownloadService.this) != null && intent.getBooleanExtra("ext_wifi", false)) {
                                DownloadService.getWifiLimit(DownloadService.this).setActive(true);
                                DataUsageLimit old = DownloadService.getWifiLimit(DownloadService.this);
                                DownloadService.setWifiLimit(DownloadService.this, null);
                                SystemClock.sleep(50);
                                old.setActive(false);
                                old.reset();
                                old.setEnabled(true);
                                DownloadStore.getInstance(getApplicationContext()).saveWifiLimit(old, DataUsageLimit.SessionScope.BOTH);
                                DownloadService.setWifiLimit(DownloadService.this, old);
                            }
                            if (DownloadService.getWifiMobileLimit(DownloadService.this) != null && intent.getBooleanExtra("ext_wifi_mobile", false)) {
                                DownloadService.getWifiMobileLimit(DownloadService.this).setActive(true);
                                DataUsageLimit old = DownloadService.getWifiMobileLimit(DownloadService.this);
                                DownloadService.setWifiMobileLimit(DownloadService.this, null);
                                SystemClock.sleep(50);
                                old.setActive(false);
                                old.reset();
                                old.setEnabled(true);
                                DownloadStore.getInstance(getApplicationContext()).saveWifiMobileLimit(old, DataUsageLimit.SessionScope.BOTH);
                                DownloadService.setWifiMobileLimit(DownloadService.this, old);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (action.equals("idm.internet.download.manager.adm.lite:action_exit_service_tile")) {
                    // The exit flag is set before the choice below. With no active downloads the
                    // service stops at once; otherwise pauseAll is called and the stop is left to
                    // code that checks the flag.
                    DownloadService.getExitRequested(DownloadService.this).set(true);
                    if (DownloadService.getActiveDownloads(DownloadService.this).size() == 0) {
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
                        DownloadStore.getInstance(context).setMegaSid(intent.getStringExtra("extra_data"));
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
                if (AppUtils.isDataUsageAction(action)) {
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

    /**
     * The static helpers below let other classes reach private members and methods of a given
     * service instance. Each getter returns the live field itself, not a copy, and each setter
     * returns the value it stored.
     */
    public static void callUpdateNotification(DownloadService service, boolean z) {
        service.updateNotification(z);
    }

    public static void callRefreshQueue(DownloadService service, boolean z) {
        service.refreshQueue(z);
    }

    public static void callUpdateNetworkState(DownloadService service, boolean z, boolean z1) {
        service.updateNetworkState(z, z1);
    }

    public static void callRunScheduler(DownloadService service, Scheduler scheduler) {
        service.runScheduler(scheduler);
    }

    public static void callStartDownloads(DownloadService service, int i1, ArrayList list, boolean z) {
        service.startDownloads(i1, list, z);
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

    public static IndexedMap getDownloadInfoCache(DownloadService service) {
        return service.downloadInfoCache;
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

    public static Executor getExecutor(DownloadService service) {
        return service.executor;
    }

    public static void callPauseAll(DownloadService service, boolean z) {
        service.pauseAll(z);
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
        service.startDownload(info, z);
    }

    public static void callCheckQueue(DownloadService service) {
        service.checkQueue();
    }

    public static void callPauseDownload(DownloadService service, DownloadInfo info, boolean z) {
        service.pauseDownload(info, z);
    }

    public static ArrayList getPendingDownloads(DownloadService service) {
        return service.pendingDownloads;
    }

}
