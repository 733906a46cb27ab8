package idm.internet.download.manager;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.Html;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Tracker;
import app.download.AppUtils;
import app.download.TorrentTask;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import app.download.TorrentEventListener;
import app.download.DownloadInfoCache;
import app.download.DownloadUtils;
import app.download.OverlayNotifier;
import app.download.DownloadListener3;
import core.DownloadError;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service that receives torrent task events and reflects each one in the task maps, the
 * notification or status line, the overlay, and the wake and Wi-Fi locks. Task-level callbacks
 * record entries in tasks and taskObjects under task.getId().
 */
public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {

    /**
     * Concurrent maps and atomics let these fields be read and changed from callback threads
     * without extra locking.
     */
    public final DownloadInfoCache<String, DownloadInfo> infoCache = new DownloadInfoCache<>();
    public final ConcurrentHashMap<String, DownloadListener3> tasks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> taskObjects = new ConcurrentHashMap<>();
    public final AtomicBoolean quiet = new AtomicBoolean(false);
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicLong lastUpdate = new AtomicLong(0L);
    public final AtomicInteger totalCount = new AtomicInteger(0);
    public OverlayNotifier overlayNotifier;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public Timer timer;
    public final AtomicInteger runningCount = new AtomicInteger(0);
    public final AtomicLong totalSize = new AtomicLong(0L);
    public DownloadNotifier notifier;

    /**
     * The cached pool creates threads on demand and reuses idle ones, so it has no fixed upper
     * bound on threads.
     */
    public final Executor executor =  Executors.newCachedThreadPool();

    @Override
    public void onDownloadFinish(DownloadInfo downloadInfo, boolean success) {
        // The result of this call is discarded.
        downloadInfo.ۦۛۦ();
        // Computed once, before any removal below, so both branches see whether the task was
        // registered when the callback arrived.
        boolean containsKey = tasks.containsKey(downloadInfo.ۦۛۦ());
        // The locks are reapplied and the flag is set only for a registered download where the
        // first check is false. Quiet mode skips both.
        if (!downloadInfo.ۦ۠ۨ() && containsKey) {
            if (!quiet.get()) {
                downloadInfo.ۦۧۙ(true);
                DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTime());
                DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTime());
            }
        }
        // On failure the task leaves the map, is saved through the queue with false, and loses its
        // overlay entry. The toast appears only when the error setting is on.
        if (!success) {
            if (containsKey) {
                tasks.remove(downloadInfo.ۦۛۦ());
            }
            DownloadManager.getInstance().getTaskQueue().saveTask(downloadInfo, false);
            overlayNotifier.remove(downloadInfo.ۦۛۦ());
            if (DownloadUtils.getSettings(getApplicationContext()).isShowErrors()) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.download_error, downloadInfo.ۦۘ۟()));
            }
        } else {
            // With overlay permission and the overlay setting both on, the overlay shows an HTML
            // summary and the progress value returned by appendHtml. Otherwise it shows this
            // single download.
            if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
                StringBuilder info = new StringBuilder();
                float progress = appendHtml(info);
                overlayNotifier.update(Html.fromHtml(info.toString()), progress);
            } else {
                overlayNotifier.show(downloadInfo);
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
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, true, paused.get(), taskObjects, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, false, paused.get(), taskObjects, errorCount.get());
            } else {
                AppUtils.showStatus(this, downloadInfo);
            }
        }
        // Listeners are notified of the changed info before notifications are refreshed.
        notifyInfoChanged(downloadInfo);
        refreshNotifications();
    }

    @Override
    public void onTaskStart(TorrentTask task) {
        task.getId();
        task.getInfo().ۦۡۤ();
        // The presence check uses the key from the info, but the put uses task.getId(). An entry
        // already found is left untouched.
        if (!tasks.containsKey(task.getInfo().ۦۛۦ())) {
            tasks.put(task.getId(), new DownloadTaskImpl(task));
        }
        if (!taskObjects.containsKey(task.getInfo().ۦۛۦ())) {
            taskObjects.put(task.getId(), task);
        }
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, true, paused.get(), taskObjects, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, false, paused.get(), taskObjects, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = appendHtml(info);
            overlayNotifier.update(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.show(task.getInfo());
        }
        notifyInfoChanged(task.getInfo());
    }

    @Override
    public void onTaskEnd(TorrentTask task, boolean success) {
        task.getId();
        // Same flow as onDownloadFinish, but applied to the info owned by the task.
        boolean containsKey = tasks.containsKey(task.getInfo().ۦۛۦ());
        if (!task.getInfo().ۦ۠ۨ() && containsKey) {
            if (!quiet.get()) {
                task.getInfo().ۦۧۙ(true);
                DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTime());
                DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTime());
            }
        }
        if (!success) {
            if (containsKey) {
                tasks.remove(task.getInfo().ۦۛۦ());
            }
            DownloadManager.getInstance().getTaskQueue().saveTask(task.getInfo(), false);
            // The overlay entry is removed by task id here, where onDownloadFinish uses the key
            // from the info.
            overlayNotifier.remove(task.getId());
            if (DownloadUtils.getSettings(getApplicationContext()).isShowErrors()) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.download_error, task.getInfo().ۦۘ۟()));
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
                StringBuilder info = new StringBuilder();
                float progress = appendHtml(info);
                overlayNotifier.update(Html.fromHtml(info.toString()), progress);
            } else {
                overlayNotifier.show(task.getInfo());
            }
        }
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, true, paused.get(), taskObjects, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, false, paused.get(), taskObjects, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        notifyInfoChanged(task.getInfo());
        refreshNotifications();
    }

    @Override
    public void onMoveFile(TorrentTask task, float progress) {
        // Sets the state and then the move progress. The state value is the same one used in
        // onMoveFileFinish.
        task.getInfo().ۦۦ۬(158);
        task.getInfo().ۦۥۡ(progress);
        logState(task.getInfo(), "onMoveFile()");
    }

    @Override
    public void onStateChanged(TorrentTask task) {
        // Notifications are refreshed only the first time each of these states is reported
        boolean update = false;
        if (task.getInfo().ۦۚۤ() == 133) {
            if (!task.isPausing()) {
                task.setPausing(true);
                update = true;
            }
        } else if (task.getInfo().ۦۚۤ() == 136) {
            if (!task.isStopping()) {
                task.setStopping(true);
                update = true;
            }
        } else if (task.getInfo().ۦۚۤ() == 134) {
            if (!task.isFinishing()) {
                task.setFinishing(true);
                update = true;
            }
        } else if (task.getInfo().ۦۚۤ() == 137) {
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
                    AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, true, paused.get(), taskObjects, errorCount.get());
                }
            } else {
                if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                    AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, false, paused.get(), taskObjects, errorCount.get());
                } else {
                    AppUtils.showStatus(this, task.getInfo());
                }
            }
            notifyInfoChanged(task.getInfo());
        }
    }

    @Override
    public void onMoveFileFinish(TorrentTask task, String dest, String file) {
        task.getInfo().ۦۦ۬(158);
        // Completion forces progress to 100 before the destination and file name are stored.
        task.getInfo().ۦۥۡ(100.0F);
        task.getInfo().ۦۢۡ(dest);
        task.getInfo().ۦۦۜ(file);
        logState(task.getInfo(), "onMoveFileFinish()");
    }

    @Override
    public void onTaskUpdate(TorrentTask task) {
        // Ongoing updates use the idle lock timings. Quiet mode never takes the locks.
        if (!quiet.get()) {
            DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTimeIdle());
            DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTimeIdle());
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = appendHtml(info);
            overlayNotifier.update(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.show(task.getInfo());
        }
    }

    @Override
    public void onTrackersReplaced(TorrentTask task) {
        String uuid = task.getId();
        // The tracker value is set to null before the queue persists the trackers, so the stored
        // record reflects that change.
        task.getInfo().ۦۚۗ().ۦۙۖ(null);
        DownloadManager.getInstance().getTaskQueue().updateTrackers(task.getInfo());
        // Any Throwable while building or sending the broadcast is ignored. The persistence call
        // above has already run by then.
        try {
            ArrayList<Tracker> trackerList = task.getInfo().ۦۚۗ().ۦۗۖ();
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

    @Override
    public void onTaskCreated(TorrentTask task) {
        task.getId();
        // Unlike the other callbacks, creation puts both entries unconditionally, which replaces
        // any existing entries with the same id.
        tasks.put(task.getId(), new DownloadTaskImpl(task));
        taskObjects.put(task.getId(), task);
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, true, paused.get(), taskObjects, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, false, paused.get(), taskObjects, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (!quiet.get()) {
            // The final lock timings apply only when the checked value is zero or negative and the
            // download has not started, and never in quiet mode.
            if (task.getInfo().ۦۗۘ() <= 0L && !task.isDownloadStarted()) {
                DownloadUtils.applyWakeLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWakeTimeFinal());
                DownloadUtils.applyWifiLock(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getWifiTimeFinal());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = appendHtml(info);
            overlayNotifier.update(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.show(task.getInfo());
        }
        notifyInfoChanged(task.getInfo());
    }

    @Override
    public void onTaskError(TorrentTask task, DownloadError error) {
        // All error handling is delegated, so no map, overlay or notification update happens in
        // this method.
        handleError(task.getInfo(), error);
    }

    @Override
    public void onTaskResumed(TorrentTask task) {
        task.getId();
        if (!tasks.containsKey(task.getInfo().ۦۛۦ())) {
            tasks.put(task.getId(), new DownloadTaskImpl(task));
        }
        if (!taskObjects.containsKey(task.getInfo().ۦۛۦ())) {
            taskObjects.put(task.getId(), task);
        }
        // If the state matches any of the three listed values, it is replaced before the
        // notification is built, so the notification shows the new state.
        if (DownloadUtils.matchesState(task.getInfo().ۦۚۤ(), 0, 106, 102)) {
            task.getInfo().ۦۦ۬(134);
        }
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, true, paused.get(), taskObjects, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, false, paused.get(), taskObjects, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = appendHtml(info);
            overlayNotifier.update(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.show(task.getInfo());
        }
        notifyInfoChanged(task.getInfo());
    }

    @Override
    public void onTaskProgress(TorrentTask task) {
        // The result of this call is discarded. Progress only refreshes the notification, the
        // overlay and listeners, and never touches the maps or locks.
        task.getId();
        AtomicBoolean paused = new AtomicBoolean(false);
        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();
        AtomicInteger errorCount = new AtomicInteger(0);
        if (quiet.get()) {
            if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, true, paused.get(), taskObjects, errorCount.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isShowNotifications()) {
                AppUtils.showNotification(this, buildMessage(paused, title, message, errorCount), title, message, false, paused.get(), taskObjects, errorCount.get());
            } else {
                AppUtils.showStatus(this, task.getInfo());
            }
        }
        if (DownloadUtils.getSettings(getApplicationContext()).canShowOverlay(getApplicationContext()) && DownloadUtils.getSettings(getApplicationContext()).isOverlayEnabled()) {
            StringBuilder info = new StringBuilder();
            float progress = appendHtml(info);
            overlayNotifier.update(Html.fromHtml(info.toString()), progress);
        } else {
            overlayNotifier.show(task.getInfo());
        }
        notifyInfoChanged(task.getInfo());
    }

}
