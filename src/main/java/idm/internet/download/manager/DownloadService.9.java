package idm.internet.download.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.aspsine.multithreaddownload.DownloadInfo;
import app.download.AppUtils;
import app.download.TorrentTask;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import app.download.TorrentEventListener;
import app.download.DownloadInfoCache;
import app.download.DownloadUtils;
import app.download.WebsiteDownloadLimit;
import core.DownloadStates;
import app.download.OverlayNotifier;
import app.download.DownloadListener3;
import core.DownloadError;
import core.SortComparator;
import app.download.DownloadManager;
import app.download.DownloadRequest2;
import app.download.Logger;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {
    public final ConcurrentHashMap<String, DownloadListener3> tasks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> downloadRefs = new ConcurrentHashMap<>();
    public final DownloadInfoCache<String, DownloadInfo> infoMap = new DownloadInfoCache<>();

    public OverlayNotifier overlayNotifier;
    public DownloadNotifier notifier;
    public WifiManager.WifiLock wifiLock;

    public final AtomicBoolean foreground = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicLong lastCheckTime = new AtomicLong(0L);
    public final AtomicLong totalBytes = new AtomicLong(0L);
    public final Executor executor = Executors.newCachedThreadPool();
    public Timer statusTimer;

    public volatile DownloadBinder binder;

    public ArrayList<DownloadInfo> infoList;
    public Timer timer;

    public final AtomicBoolean updating = new AtomicBoolean(false);
    public final AtomicBoolean refreshing = new AtomicBoolean(false);
    public final AtomicBoolean checking = new AtomicBoolean(false);
    public final Set<String> pendingIds = new HashSet<>();

    public volatile int sortOrder = -1;
    public volatile DownloadInfo activeInfo;

    public final AtomicBoolean active = new AtomicBoolean(false);

    public Integer pendingId;
    public final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Decides for each given download whether it starts now, stays queued, or only refreshes its
     * state. The list passed in is reordered and refilled in place, so the caller sees the merged
     * and sorted result.
     */
    public final void startDownloads(final int sorting, final List<DownloadInfo> infos, final boolean bool, final boolean paused) {
        if (paused) {
            setPaused(false);
        }

        // An empty list only ends the pending update and returns. The checking and refreshing
        // flags are left untouched in that case.
        if (infos.size() == 0) {
            this.updating.set(false);
            finishUpdate();
            return;
        }

        resetState();

        setCheckingState(true);
        setRefreshing(true);

        // Where a download already has a running task, the task's own info replaces the caller's
        // copy, so the live state is the one that gets sorted and broadcast.
        List<DownloadInfo> interims = new ArrayList<>(infos.size());

        for (DownloadInfo info : infos) {
            try {
                final DownloadListener3 task = tasks.get(info.ۦۛۦ());

                if (task != null) {
                    final DownloadInfo temp = task.getInfo();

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
            if (item.ۦ۠ۡ()) {
                infoList.add(item);
            }
        }

        if (infoList.size() > 0) {
            for (DownloadInfo item : infoList) {
                item.ۦۦ۬(102);
            }

            sendMultiBroadcast(infoList);
            clearPending();
            infoList.clear();
        }

        // Downloads that already have a task are never queued again here. Each one either gets a
        // restart or a notifier refresh, and then a fresh info broadcast.
        for (DownloadInfo info : infos) {
            if (tasks.containsKey(info.ۦۛۦ())) {
                if (info.ۦ۠ۡ()) {
                    DownloadNotifier notifier = this.notifier;

                    if (notifier != null) {
                        // The notifier is refreshed when it does not allow this item, or when the
                        // item's handle is already set.
                        boolean magnet = !notifier.isAllowed(info.ۦۗۖ()) || info.ۦۚۗ().getHandle() != null;

                        if (magnet) {
                            this.notifier.showInfo(info.ۦۧۙ(false));
                        }
                    }
                } else if (!DownloadManager.getInstance().isDownloading(info.ۦۛۦ())) {
                    try {
                        info.ۦۧۙ(false);

                        final DownloadRequest2 request = new DownloadRequest2.Builder()
                                .setInfo(info).build();

                        // The first matching branch decides the start path: the regular download
                        // call, then the magnet start, then plain HTTP.
                        if (info.ۦۜ۫()) {
                            DownloadManager.getInstance().startDownload(this,
                                    request, info.ۦۛۦ(), tasks.get(info.ۦۛۦ()));
                        }
                        else if (info.ۦ۟ۤ(true, true)) {
                            DownloadManager.getInstance()
                                    .startMagnet(this,
                                            request, false, false, info.ۦۛۦ(), tasks.get(info.ۦۛۦ()));
                        }
                        else {
                            DownloadManager.getInstance()
                                    .startHttp(this, request, info.ۦۛۦ(), tasks.get(info.ۦۛۦ()), false);
                        }
                    } catch (Exception ignored) {
                    }
                }

                // This assumes the task is still registered. If it was removed in the meantime,
                // getInfo throws a NullPointerException that nothing in this loop catches.
                DownloadListener3 task = tasks.get(info.ۦۛۦ());
                sendInfoBroadcast(task.getInfo());
                continue;
            }

            try {
                // An id already in infoMap is already waiting in the queue, so it is skipped to
                // avoid adding it twice.
                if (infoMap.containsKey(info.ۦۛۦ())) {
                    continue;
                }
            } catch (Throwable ignored) {
            }

            info.ۦۧۙ(false);

            // When bool is set, the Wi-Fi flag comes from the current network. Otherwise the item
            // keeps its stored value.
            info.ۦۥۚ(bool);
            info.ۦۧۤ(bool ? DownloadUtils.getNetworkInfo(getApplicationContext(),
                    false).isWifi() : info.ۦۢۛ());

            boolean blocked = false;

            // Site limits: the download waits while the hosts in use already reach the lowest limit found
            if (DownloadUtils.getLimits().size() > 0) {
                final String host = DownloadUtils.normalizeHost(info.ۦۛ۟());
                final String referrer = DownloadUtils.normalizeHost(info.ۦۙۜ());
                final String origin = DownloadUtils.normalizeHost(info.ۦۙ۟());
                final List<String> hosts = new ArrayList<>();

                WebsiteDownloadLimit limit;
                // A group of 0 means no limit applies, so the item is never blocked by site
                // limits.
                int group = 0;

                if (!DownloadUtils.isBlank(host) && (limit = DownloadUtils.findLimit(host)) != null) {
                    if (limit.isLimited()) {
                        group = limit.getLimit();
                    }

                    addHosts(hosts, limit.getHosts(), limit.isLimited(), limit.isShared());
                }

                if (!DownloadUtils.isBlank(referrer)) {
                    limit = DownloadUtils.findLimit(referrer);

                    if (limit != null && limit.isShared()) {
                        addHosts(hosts, limit.getHosts(), limit.isLimited(), true);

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
                    limit = DownloadUtils.findLimit(origin);

                    if (limit != null && limit.isShared()) {
                        addHosts(hosts, limit.getHosts(), limit.isLimited(), true);

                        if (limit.getLimit() > 0 && (group <= 0 || limit.getLimit() < group)) {
                            group = limit.getLimit();
                        }
                    }
                }

                if (group > 0 && hosts.size() >= group) {
                    blocked = true;
                }
            }

            // The number of free slots is the configured maximum plus getKeyCount(). Tasks already
            // registered count toward it, including ones started earlier in this same loop.
            if (!blocked && tasks.size() < DownloadUtils.getSettings(getApplicationContext())
                    .getMaxDownloads() + getKeyCount()) {

                if (info.ۦ۠ۡ()) {
                    // Without a notifier, this kind of item is neither started nor queued. It
                    // falls through with no task and no queue entry.
                    if (this.notifier != null) {
                        final TorrentTask task = new TorrentTask(getApplicationContext(),
                                this.notifier, info);

                        // An existing task for the id is kept. downloadRefs is still overwritten
                        // with the new object.
                        if (!tasks.containsKey(info.ۦۛۦ())) {
                            tasks.put(info.ۦۛۦ(), new DownloadTaskImpl(task));
                        }

                        downloadRefs.put(info.ۦۛۦ(), task);
                        this.notifier.showInfo(info);
                    }
                }
                else {
                    // The task is registered before the start call so that callbacks fired during
                    // startup can find it in tasks.
                    final DownloadTask task = new DownloadTask(info, getApplicationContext());

                    if (!tasks.containsKey(info.ۦۛۦ())) {
                        tasks.put(info.ۦۛۦ(), task);
                    }

                    downloadRefs.put(info.ۦۛۦ(), task);
                    final DownloadRequest2 request = new DownloadRequest2.Builder()
                            .setInfo(info).build();

                    try {
                        if (info.ۦۜ۫()) {
                            DownloadManager.getInstance().startDownload(this,
                                    request, info.ۦۛۦ(), task);
                        }
                        else if (info.ۦ۟ۤ(true, true)) {
                            DownloadManager.getInstance().startMagnet(this,
                                    request, false, false, info.ۦۛۦ(), task);
                        }
                        else {
                            DownloadManager.getInstance()
                                    .startHttp(this, request, info.ۦۛۦ(), task, false);
                        }
                    } catch (Exception e) {
                        sendInfoBroadcast(info.ۦۦ۬(130).ۦۤۜ(e.getMessage()));
                    }
                }
            }
            else {
                // No free slot or the site limit is reached: keep the download waiting in the queue
                infoMap.put(info.ۦۛۦ(), info);

                // A queued item must not keep a live task, so any task for the id is cancelled and
                // removed. Otherwise it would keep using a slot.
                if (tasks.containsKey(info.ۦۛۦ())) {
                    tasks.get(info.ۦۛۦ()).cancel();
                    tasks.remove(info.ۦۛۦ());
                }

                // State 116 marks the item as waiting. In this case downloadRefs holds the info
                // itself rather than a task.
                info.ۦۦ۬(116);
                downloadRefs.put(info.ۦۛۦ(), info);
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
     * When bool is true, every stored download is loaded and the keys are ignored. Otherwise only
     * the listed keys are loaded.
     */
    public final void startFromIds(final int sorting,
                              final ArrayList<String> keys, final boolean bool) {
        setPaused(false);
        startDownloads(sorting, bool ? DownloadManager.getInstance()
                        .getAllInfos(getApplicationContext()) :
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

            // Entries are keyed by the info id, so two tasks with the same id collapse into one
            // entry, and the last one wins.
            for (DownloadListener3 task : tasks.values()) {
                states.put(task.getInfo().ۦۘ۬(), new IntegerPair(task.getInfo().ۦۚۤ(), task.getInfo().ۦۙۖ()));
            }

            try {
                infoMap.putStates(new DownloadStates(states));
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
            finishUpdate();
        }
    }

    public final void sendFinishedBroadcast(DownloadInfo info) {
        try {
            final Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.adm.lite:action_download_finished_minimal");
            intent.putExtra("extra_download_info", info.ۦۖۨ(true));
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
            if (!DownloadUtils.getNetworkInfo(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.updateNotification(this, buildNotification(pause,
                        builder, builder2, started), builder, builder2, true,
                        pause.get(), this.downloadRefs, started.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isNotificationEnabled()) {
                AppUtils.updateNotification(this, buildNotification(pause, builder,
                                builder2, started), builder, builder2, false, pause.get(),
                        this.downloadRefs, started.get());
            } else {
                AppUtils.cancelNotification(this, info);
            }
        }

        // The full summary needs both settings to be on. Otherwise the overlay shows only this
        // item.
        if (DownloadUtils.getSettings(getApplicationContext()).isSummaryEnabled(getApplicationContext()) &&
                DownloadUtils.getSettings(getApplicationContext()).isFullSummary()) {
            final StringBuilder builder3 = new StringBuilder();
            final float progress = buildSummary(builder3);

            this.overlayNotifier.updateSummary(Html.fromHtml(builder3.toString()), progress);
        }
        else {
            this.overlayNotifier.update(info);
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
                    states.put(task.ۦۘ۬(), new IntegerPair(task.ۦۚۤ(), task.ۦۙۖ()));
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
        final String msg = reason.describe(this, false, info.ۦۘۧ(), info);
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
        manager.notify(info.ۦۛۦ(), info.ۦۘ۬(), builder.build());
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
            intent.putExtra("extra_download_info", info.ۦۖۨ(true));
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
                if (this.activeInfo.ۦۜۜ()) {
                    builder.setContentTitle(this.activeInfo.ۦۘ۟());

                    if (DownloadUtils.getSettings(getApplicationContext()).isShowPercent()) {
                        // The maximum of 100 means the progress value is read as a percentage. For
                        // example, 45 shows the bar 45% full.
                        builder.setProgress(100, this.activeInfo.ۦۙۨ(), false);
                    }

                    final CharSequence status = this.activeInfo.ۦۘۗ(this);

                    builder.setContentText(status).setStyle(new NotificationCompat.BigTextStyle().bigText(status));
                }
                else if (this.activeInfo.ۦ۟۟()) {
                    builder.setContentTitle(this.activeInfo.ۦۘ۟());

                    if (DownloadUtils.getSettings(getApplicationContext()).isShowPercent()) {
                        builder.setProgress(100, this.activeInfo.ۦۙۨ(), false);
                    }

                    final CharSequence status = this.activeInfo.ۦۘۗ(this);

                    builder.setContentText(status).setStyle(new NotificationCompat.BigTextStyle().bigText(status));
                }
                else if (this.activeInfo.ۦۜۡ()) {
                    // A download that reaches this state is dropped as the active one, so later
                    // refreshes show idle until a new item is set.
                    this.activeInfo = null;
                    builder.setContentTitle(getString(R.string.idle));
                }
                else {
                    builder.setContentTitle(TextUtils.concat(getString(R.string.idle), ": ",
                            this.activeInfo.ۦۘ۟()));
                }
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
}
