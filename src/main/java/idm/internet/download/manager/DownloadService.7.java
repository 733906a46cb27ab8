package idm.internet.download.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.Html;

import com.aspsine.multithreaddownload.DownloadInfo;
import app.download.AppUtils;
import core.DataLimit;
import core.DownloadCallback;
import core.DownloadEvents;
import app.download.DownloadManager;
import app.download.DownloadNotifier;
import app.download.DownloadRequest2;
import core.NotificationHelper;
import app.download.OverlayNotifier;
import core.QueueMap;
import core.QueuedTask;
import core.StatusMonitor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service
        implements DownloadEvents, StatusMonitor.Listener {
    private static final int NOTIFIER_DELAY = 5000;
    private static final int NOTIFY_DELAY = 555;

    /**
     * Tasks with listener
     */
    public final ConcurrentHashMap<String, DownloadCallback> taskListeners =
            new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> tasks =
            new ConcurrentHashMap<>();
    /**
     * Waiting
     */
    public final QueueMap<String, DownloadInfo>
            downloadInfos = new QueueMap<>();

    public volatile DataLimit wifiLimit;
    public volatile DataLimit mobileLimit;
    public volatile DataLimit sharedLimit;

    public PowerManager.WakeLock wakeLock;

    public Timer timer;
    public volatile DownloadBinder binder;
    public final AtomicBoolean wakeLockEnabled = new AtomicBoolean(false);
    public final AtomicBoolean serviceStarted = new AtomicBoolean(false);
    public final AtomicInteger pendingCount = new AtomicInteger(0);
    public final AtomicLong lastCheckTime = new AtomicLong(0);
    public final Executor threadPool = Executors.newCachedThreadPool();
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean active = new AtomicBoolean(false);
    public DownloadNotifier downloadNotifier;
    public OverlayNotifier overlayNotifier;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean notifyEnabled = new AtomicBoolean(false);
    public final Object notifierLock = new Object();
    public Float batteryLevel;
    public Integer batteryStatus;
    public final ClipboardManager.OnPrimaryClipChangedListener clipListener = () -> {
        onClipChanged();
    };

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
                if (!AppUtils.getSettings(getApplicationContext()).shouldKeepAwake() && !wakeLockEnabled.get()) {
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
            if (downloadNotifier == null || downloadNotifier.isReleased()) {
                if (AppUtils.isNotifierAllowed()) {
                    synchronized (notifierLock) {
                        // Second check under notifierLock so two threads that both saw a null or
                        // released notifier create only one instance.
                        if (downloadNotifier == null || downloadNotifier.isReleased()) {
                            (this.downloadNotifier = DownloadNotifier.create()).init(getApplicationContext());
                            downloadNotifier.setListener(this);
                            // The timeout callback is scheduled NOTIFIER_DELAY (5000 ms) after
                            // creation, once per new notifier.
                            downloadNotifier.postDelayed(NOTIFIER_DELAY, this::onDownloadTimeout);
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
            for (final DownloadCallback listener : taskListeners.values()) {
                final DownloadInfo info = listener.getInfo();
                // Entries without info are skipped, as are those for which ۦ۠ۡ() is true.
                if (info == null || info.ۦ۠ۡ()) {
                    continue;
                }
                // A folder match takes precedence; the filename checks run only when byFolder is
                // false or the folder did not match.
                if (byFolder && !AppUtils.isBlank(info.ۦۛ۟())
                        && AppUtils.normalize(info.ۦۛ۟()).equals(normalizedPath)) {
                    // dest is checked before adding, so each key appears at most once even if
                    // several fields match.
                    if (!dest.contains(listener.getInfo().ۦۛۦ())) {
                        dest.add(listener.getInfo().ۦۛۦ());
                    }
                } else if (byFilename) {
                    if (!AppUtils.isBlank(info.ۦۙ۟())
                            && AppUtils.normalize(info.ۦۙ۟()).equals(normalizedPath)) {
                        if (!dest.contains(listener.getInfo().ۦۛۦ())) {
                            dest.add(listener.getInfo().ۦۛۦ());
                        }
                    } else if (!AppUtils.isBlank(info.ۦۙۜ())
                            && AppUtils.normalize(info.ۦۙۜ()).equals(normalizedPath)) {
                        if (!dest.contains(listener.getInfo().ۦۛۦ())) {
                            dest.add(listener.getInfo().ۦۛۦ());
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
            for (final DownloadCallback listener : taskListeners.values()) {
                final DownloadInfo info = listener.getInfo();
                if (info == null) {
                    continue;
                }
                // A task counts as active when its status is 158, 160 or 170, or either of the two
                // boolean checks holds; each listener counts at most once.
                if (info.ۦۚۤ() == 158 || info.ۦۚۤ() == 160
                        || info.ۦۚۤ() == 170 || info.ۦ۟ۤ(false, false) || info.ۦ۠ۛ()) {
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
        return AppUtils.getSettings(getApplicationContext()).isWifiOnly()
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
                        if (Build.VERSION.SDK_INT >= 23 && (getMobileLimit(DownloadService.this) != null
                                || getWifiLimit(DownloadService.this) != null || getSharedLimit(DownloadService.this) != null)) {
                            // Limit checks are throttled to at most one per 1000 ms, since the
                            // timer fires about every 555 ms.
                            if (System.currentTimeMillis() - getLastCheckTime(DownloadService.this).get() >= 1000) {
                                if (getActiveTasks(DownloadService.this).size() > 0
                                        || getRunning(DownloadService.this).get()) {
                                    final int networkType = getNetState(DownloadService.this);
                                    // Limits are switched off for the current network type: wifi
                                    // clears the wifi limit, mobile the mobile limit, and either
                                    // clears the shared limit.
                                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                                        if (getWifiLimit(DownloadService.this) != null) {
                                            try {
                                                getWifiLimit(DownloadService.this).setActive(false);
                                            } catch (final Throwable ignore) {
                                            }
                                        }
                                    }
                                    if (networkType == ConnectivityManager.TYPE_MOBILE) {
                                        if (getMobileLimit(DownloadService.this) != null) {
                                            try {
                                                getMobileLimit(DownloadService.this).setActive(false);
                                            } catch (final Throwable ignore) {
                                            }
                                        }
                                    }
                                    if (networkType == ConnectivityManager.TYPE_WIFI
                                            || networkType == ConnectivityManager.TYPE_MOBILE) {
                                        if (getSharedLimit(DownloadService.this) != null) {
                                            try {
                                                getSharedLimit(DownloadService.this).setActive(false);
                                            } catch (final Throwable ignore) {
                                            }
                                        }
                                    }
                                    try {
                                        if (needsRefresh(networkType)) {
                                            DownloadManager.getInstance().refresh();
                                            if (getDownloadNotifier(DownloadService.this) != null) {
                                                getDownloadNotifier(DownloadService.this).cancel();
                                            }
                                        }
                                    } catch (final Throwable ignore) {
                                    }
                                    // The check time is advanced only when tasks exist or the
                                    // service is running; otherwise the next tick checks again.
                                    getLastCheckTime(DownloadService.this).set(System.currentTimeMillis());
                                }
                            }
                        }
                        if (getActiveTasks(DownloadService.this).size() > 0) {
                            // The first tick with active tasks only records the time, so elapsed
                            // is never measured from zero.
                            if (getLastNotifyTime(DownloadService.this).get() == 0) {
                                getLastNotifyTime(DownloadService.this).set(System.currentTimeMillis());
                                return;
                            }
                            final long elapsed = (System.currentTimeMillis()) - getLastNotifyTime(DownloadService.this).get();
                            // Notification updates happen at most every 500 ms; at a 555 ms period
                            // this is normally every tick after the first.
                            if (elapsed >= 500L) {
                                for (final Map.Entry<String, DownloadCallback> taskEntry : getActiveTasks(DownloadService.this).entrySet()) {
                                    final DownloadInfo info = taskEntry.getValue().getInfo();
                                    if (!info.ۦۜۢ() || info.ۦۜ۟()) {
                                        // Entries failing either check have their counter reset to
                                        // 0 and skip all notification work for this tick.
                                        info.ۦۤۧ(info.ۦۗۘ()).ۦۦ۫(0);
                                        continue;
                                    }
                                    if (!info.ۦ۠ۢ() && (!info.ۦ۠ۡ() || !AppUtils.isNotifierAllowed())) {
                                        // elapsed is passed in so the info can compute rate over
                                        // the real interval rather than the timer period.
                                        info.ۦۖۧ(elapsed);
                                        final long downloadedSize = DownloadManager.getInstance().getDownloadedSize(info.ۦۛۦ());
                                        // A size of 0 or less from the manager is ignored so an
                                        // existing value is not overwritten.
                                        if (downloadedSize > 0) {
                                            info.ۦۡۧ(downloadedSize);
                                        }
                                    }
                                    if (!info.ۦۜۘ()) {
                                        info.ۦۤۧ(info.ۦۗۘ()).ۦۦ۫(0);
                                    }
                                    final AtomicBoolean shown = new AtomicBoolean(false);
                                    final StringBuilder toShow = new StringBuilder();
                                    final StringBuilder toAdd = new StringBuilder();
                                    final AtomicInteger numActive = new AtomicInteger(0);
                                    if (getNotifyEnabled(DownloadService.this).get()) {
                                        if (!AppUtils.getNotificationPrefs(DownloadService.this.getApplicationContext(), false)
                                                .isNotificationDisabled()) {
                                            // The same notification is rebuilt once per active
                                            // task in the loop; buildNotifyContent fills shown,
                                            // toShow, toAdd and numActive before they are read as
                                            // arguments.
                                            NotificationHelper.showNotification(DownloadService.this,
                                                    buildNotifyContent(DownloadService.this, shown, toShow, toAdd, numActive), toShow, toAdd,
                                                    true, shown.get(), getNotifyParams(DownloadService.this), numActive.get());
                                        }
                                    } else {
                                        if (AppUtils.getSettings(DownloadService.this.getApplicationContext()).isOverlayOn()) {
                                            NotificationHelper.showNotification(DownloadService.this,
                                                    buildNotifyContent(DownloadService.this, shown, toShow, toAdd, numActive), toShow, toAdd,
                                                    false, shown.get(), getNotifyParams(DownloadService.this), numActive.get());
                                        } else {
                                            NotificationHelper.showDownloadNotification(DownloadService.this, info);
                                        }
                                    }
                                    if (AppUtils.getSettings(DownloadService.this.getApplicationContext()).isSummaryShown(DownloadService.this.getApplicationContext())) {
                                        if (AppUtils.getSettings(DownloadService.this.getApplicationContext()).isHtmlEnabled()) {
                                            final StringBuilder builder = new StringBuilder();
                                            // The returned progress is shown alongside the HTML
                                            // summary text.
                                            final float progress = buildHtmlSummary(DownloadService.this, builder);
                                            getOverlayNotifier(DownloadService.this).showSummary(Html.fromHtml(builder.toString()), progress);
                                        } else {
                                            getOverlayNotifier(DownloadService.this).showInfo(info);
                                        }
                                    } else {
                                        getOverlayNotifier(DownloadService.this).showInfo(info);
                                    }
                                }
                                // The notify time is refreshed only after a full pass, so a thrown
                                // exception causes the next tick to retry straight away.
                                getLastNotifyTime(DownloadService.this).set(System.currentTimeMillis());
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
                    if (sharedLimit != null) {
                        if (!sharedLimit.isPeriodElapsed()) {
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
                    if (sharedLimit != null) {
                        if (!sharedLimit.isPeriodElapsed()) {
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
            cancelNotifications(false, true);
        }
        // Set before any task is cancelled so callbacks raised during the stop can see it.
        stopping.set(true);
        final List<String> all = new ArrayList<>();
        // Listener infos are appended to the queued ones, so a task in both collections is
        // processed twice below.
        final List<DownloadInfo> infos = downloadInfos.getAll();
        for (final DownloadCallback listener : taskListeners.values()) {
            infos.add(listener.getInfo());
        }
        try {
            // Every queued task still present in tasks is marked 106.
            for (final String key : downloadInfos.getKeys()) {
                // tasks may hold a callback, a raw info or a QueuedTask; each form is unwrapped to
                // its DownloadInfo.
                if (tasks.containsKey(key)) {
                    final Object o = tasks.get(key);
                    DownloadInfo info = null;
                    if (o instanceof DownloadCallback) {
                        info = ((DownloadCallback) o).getInfo();
                    } else if (o instanceof DownloadInfo) {
                        info = (DownloadInfo) o;
                    } else if (o instanceof QueuedTask) {
                        info = ((QueuedTask) o).getTask();
                    }
                    if (info != null) {
                        info.ۦۦ۬(106);
                    }
                }
            }
            for (final String key : ((AbstractMap<String, DownloadCallback>) taskListeners).keySet()) {
                if (tasks.containsKey(key)) {
                    final Object o = tasks.get(key);
                    DownloadInfo info = null;
                    if (o instanceof DownloadCallback) {
                        info = ((DownloadCallback) o).getInfo();
                    } else if (o instanceof DownloadInfo) {
                        info = (DownloadInfo) o;
                    } else if (o instanceof QueuedTask) {
                        info = ((QueuedTask) o).getTask();
                    }
                    // Taken before the status changes below, since they overwrite the value being
                    // tested.
                    boolean confirm = info != null && info.ۦۚۤ() == 111;
                    if (o instanceof DownloadTaskImpl || o instanceof QueuedTask) {
                        if (info != null) {
                            if (downloadNotifier != null) {
                                // The task the notifier currently owns gets 112; the others get
                                // 106.
                                if (downloadNotifier.isSame(info.ۦۗۖ())) {
                                    info.ۦۦ۬(112);
                                } else {
                                    info.ۦۦ۬(106);
                                }
                            } else {
                                info.ۦۦ۬(106);
                            }
                        }
                    } else if (!DownloadManager.getInstance().isDownloading(key)) {
                        if (info != null) {
                            info.ۦۦ۬(106);
                        }
                    } else {
                        if (info != null) {
                            info.ۦۦ۬(112);
                        }
                    }
                    if (confirm && info != null) {
                        if (info.ۦ۟۟() && !wakeLockEnabled.get()) {
                            if (!AppUtils.getSettings(getApplicationContext()).isOverlayOn()) {
                                NotificationHelper.showDownloadNotification(this, info);
                            }
                        }
                    }
                }
            }
            final AtomicBoolean shown = new AtomicBoolean(false);
            final StringBuilder toShow = new StringBuilder();
            final StringBuilder toAdd = new StringBuilder();
            final AtomicInteger numActive = new AtomicInteger(0);
            // The summary notification is posted before tasks is cleared because it reads tasks.
            if (wakeLockEnabled.get()) {
                if (!AppUtils.getNotificationPrefs(getApplicationContext(), false).isNotificationDisabled()) {
                    NotificationHelper.showNotification(this,
                            buildContentMap(shown, toShow, toAdd, numActive), toShow, toAdd,
                            true, shown.get(), tasks, numActive.get());
                }
            } else {
                if (AppUtils.getSettings(getApplicationContext()).isOverlayOn()) {
                    NotificationHelper.showNotification(this,
                            buildContentMap(shown, toShow, toAdd, numActive), toShow, toAdd,
                            false, shown.get(), tasks, numActive.get());
                }
            }
            // Cleared even if posting the notification failed earlier in this block is skipped by
            // an exception, since the throw exits before this line.
            tasks.clear();
        } catch (final Throwable ignore) {
        }
        for (final DownloadInfo info : infos) {
            boolean started = false;
            // Started tasks are cancelled and their row updated individually; the rest are
            // collected and updated in one batch at the end.
            if (taskListeners.containsKey(info.ۦۛۦ())) {
                taskListeners.get(info.ۦۛۦ()).cancel();
                started = true;
            }
            // Read before any removal so the queued state reflects the start of this pass.
            final boolean delayed = downloadInfos.contains(info.ۦۛۦ());
            if (started) {
                try {
                    DownloadManager.getInstance().getDatabase()
                            .updateStatus(info.ۦۛۦ(), 106);
                } catch (final Throwable ignore) {
                }
            } else {
                all.add(info.ۦۛۦ());
            }
            info.ۦۡۤ();
            // Queued tasks are removed from the queue and marked 106, never sent to the manager.
            if (delayed) {
                downloadInfos.removeEntry(info.ۦۛۦ());
                info.ۦۦ۬(106);
            } else if (info.ۦ۠ۡ()) {
                // The task the notifier owns reports 112 and is removed from the notifier; other
                // matching tasks drop their listener with 106.
                if (downloadNotifier != null && downloadNotifier.isMatch(info.ۦۛۦ(), info.ۦۗۖ())) {
                    if (taskListeners.containsKey(info.ۦۛۦ())) {
                        // The listener's info is preferred over the collected one so the status
                        // reaches the object observers hold.
                        notifyStatus(taskListeners.get(info.ۦۛۦ()).getInfo().ۦۦ۬(112));
                    } else {
                        notifyStatus(info.ۦۦ۬(112));
                    }
                    downloadNotifier.remove(info);
                } else {
                    if (taskListeners.containsKey(info.ۦۛۦ())) {
                        taskListeners.remove(info.ۦۛۦ());
                        info.ۦۦ۬(106);
                    }
                }
            } else {
                if (!DownloadManager.getInstance().isDownloading(info.ۦۛۦ())) {
                    if (taskListeners.containsKey(info.ۦۛۦ())) {
                        taskListeners.remove(info.ۦۛۦ());
                        info.ۦۦ۬(106);
                    }
                } else {
                    if (taskListeners.containsKey(info.ۦۛۦ())) {
                        notifyStatus(taskListeners.get(info.ۦۛۦ()).getInfo().ۦۦ۬(112));
                    } else {
                        notifyStatus(info.ۦۦ۬(112));
                    }
                    // Stop is requested after the 112 status has been reported.
                    DownloadManager.getInstance().stop(info.ۦۛۦ());
                }
            }
        }
        // Batch update for every task that had no listener.
        DownloadManager.getInstance().updateStatus(all, 106);
        all.clear();
        // overlayNotifier must be set before stopAll is called; a null value throws here.
        overlayNotifier.hide();
        refreshForeground(false);
    }

    /**
     * -1 is passed through as stopTasks' argument to cover all tasks.
     */
    public void stopAllTasks() {
        stopTasks(-1);
    }

    public final void startTask(final DownloadInfo info, final boolean confirmed, final boolean pause) {
        if (info != null) {
            // A key already listened to or queued is ignored, so a task is never started twice.
            if (taskListeners.containsKey(info.ۦۛۦ()) || downloadInfos.contains(info.ۦۛۦ())) {
                return;
            }
            // Foreground is prepared before the task is registered and the download begins.
            prepareForeground(false);
            // Create tasks
            final DownloadTask task = new DownloadTask(info, getApplicationContext());
            // Registered in both maps before startDownload so callbacks fired during start can
            // find the task.
            taskListeners.put(info.ۦۛۦ(), task);
            tasks.put(info.ۦۛۦ(), task);
            // Start download
            final DownloadRequest2 request2 =
                    new DownloadRequest2.Builder().setInfo(info).build();
            try {
                DownloadManager.getInstance().startDownload(this, request2, confirmed, pause, info.ۦۛۦ(), task);
            } catch (final Exception e) {
                // A failed start reports status 130 with the exception message; the task stays
                // registered in both maps.
                notifyStatus(info.ۦۦ۬(130).ۦۤۜ(e.getMessage()));
            }
        }
    }

}
