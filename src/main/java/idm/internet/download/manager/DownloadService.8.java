package idm.internet.download.manager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.aspsine.multithreaddownload.DownloadInfo;
import app.download.AppUtils;
import app.download.BroadcastHelper;
import app.download.DownloadInfoCache;
import app.download.DownloadListener3;
import app.download.DownloadManager;
import app.download.DownloadNotifier;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.NotificationHelper;
import app.download.OverlayNotifier;
import app.download.TorrentEventListener;

import idm.internet.download.manager.adm.lite.R;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {
    public OverlayNotifier overlayNotifier;
    public WifiManager.WifiLock wifiLock;
    public DownloadNotifier notifier;
    public volatile DownloadInfo currentInfo;
    public Integer startId;
    public Timer timer;
    public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> downloadMap = new ConcurrentHashMap<>();
    public final DownloadInfoCache<String, DownloadInfo> infoCache = new DownloadInfoCache<>();
    public final AtomicBoolean inForeground = new AtomicBoolean(false);
    public final AtomicLong lastBytes = new AtomicLong(0);
    public final AtomicLong lastTick = new AtomicLong(0);
    public final AtomicLong lastCheck = new AtomicLong(0);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean active = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public void updateForeground(boolean force) {
        try {
            // currentInfo is cleared on every call, even when no notification is shown afterwards.
            currentInfo = null;
            // The forced path ignores the notification and Wi-Fi-only settings and only needs
            // permission to show notifications. It returns whether or not startForeground ran.
            if (force) {
                if (AppUtils.canShowNotification(getApplicationContext())) {
                    int flags = DownloadUtils.getFlags(PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationHelper.Builder notification = new NotificationHelper.Builder(getApplicationContext(), AppUtils.getNotificationChannelId(this));
                    notification.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.idm_notification_white : R.mipmap.ic_launcher);
                    if (DownloadUtils.getAppSettings(getApplicationContext()).isColorIcon()) {
                        notification.setColor(0xFFFFFFFF);
                    }
                    notification.setWhen(System.currentTimeMillis());
                    notification.setContentTitle(getString(R.string.started));
                    notification.setOngoing(true);
                    NotificationHelper.Action cancel = new NotificationHelper.Action(R.drawable.ic_action_ic_close,
                            getString(R.string.exit).toUpperCase(),
                            PendingIntent.getService(getApplicationContext(), 6,
                                    new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_exit_service"), flags));
                    NotificationHelper.Action start = new NotificationHelper.Action(R.drawable.ic_action_ic_start,
                            getString(R.string.start_all).toUpperCase(),
                            PendingIntent.getService(getApplicationContext(), 7,
                                    new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_start_all"), flags));
                    NotificationHelper.Action stop = new NotificationHelper.Action(R.drawable.ic_action_ic_stop,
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
            NotificationHelper.Builder notification = new NotificationHelper.Builder(getApplicationContext(), AppUtils.getNotificationChannelId(this));
            notification.setContentTitle(getString(R.string.started))
                    .setOngoing(true)
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.idm_notification_white : R.mipmap.ic_launcher);
            if (DownloadUtils.getAppSettings(getApplicationContext()).isColorIcon()) {
                notification.setColor(0xFFFFFFFF);
            }
            NotificationHelper.Action cancel = new NotificationHelper.Action(R.drawable.ic_action_ic_close,
                    getString(R.string.exit).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 9,
                            new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_exit_service"), flags));
            NotificationHelper.Action start = new NotificationHelper.Action(R.drawable.ic_action_ic_start,
                    getString(R.string.start_all).toUpperCase(),
                    PendingIntent.getService(getApplicationContext(), 10,
                            new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_start_all"), flags));
            NotificationHelper.Action stop = new NotificationHelper.Action(R.drawable.ic_action_ic_stop,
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
            broadcast.putExtra("extra_data", info.ۦۗۥ());
            broadcast.putExtra("extra_title", info.ۦۘ۟());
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
                    JsonHelper.getInstance().postDelayed(this::startQueued, delay);
                } else {
                    stopIfIdle();
                }
                return;
            }
            // take the next queued download if a slot is free
            if(infoCache.size() > 0 && (listeners.size() < DownloadUtils.getAppSettings(getApplicationContext()).getMaxThreads() + getActiveCount())) {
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
                service.putExtra("extra_download_info_uuid", nxtInfo.ۦۛۦ());
                AppUtils.startDownloadAction(getApplicationContext(), service);
            } catch (Throwable e) {
            }
        }
    }

    public final void updateDownloadState(DownloadInfo info, boolean sendUpdate) {
        // The status is read before the database and info calls below, so a cancelled download
        // (111) still shows as failed later even after its status is set to 106.
        boolean cancelled = info.ۦۚۤ() == 111;
        try {
            DownloadManager.getInstance().getDatabase().updateStatus(info.ۦۛۦ(), 106);
        } catch (Throwable error) {
        }
        // The listener is stopped here but stays in listeners on the queued branch. The stop
        // branches below remove it explicitly.
        if (listeners.containsKey(info.ۦۛۦ())) {
            listeners.get(info.ۦۛۦ()).stop();
        }
        // Membership in infoCache is checked before info.ۦۡۤ() runs, so a download that was only
        // queued takes this branch and never reaches the resume or stop paths.
        boolean shouldResume = infoCache.contains(info.ۦۛۦ());
        info.ۦۡۤ();
        if(shouldResume) {
            infoCache.remove(info.ۦۛۦ());
            info.ۦۦ۬(106);
            if(sendUpdate) {
                notifyInfoChanged(info);
            }
            // downloadMap keeps the stopped info so the progress notification can still count it.
            downloadMap.put(info.ۦۛۦ(), info);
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
                            buildNotificationTitle(limited, text, file, running),
                            text, file, true, limited.get(),
                            downloadMap, running.get());
                }
            } else {
                if(DownloadUtils.getAppSettings(getApplicationContext()).isWifiOnly()) {
                    AppUtils.showProgressNotification(DownloadService.this,
                            buildNotificationTitle(limited, text, file, running),
                            text, file, false, limited.get(),
                            downloadMap, running.get());
                } else {
                    // On this queued path the failed notification is shown whether or not the
                    // download was cancelled.
                    AppUtils.showFailedNotification(this, info);
                }
            }
            overlayNotifier.hide(info.ۦۛۦ());
        } else if(info.ۦ۠ۡ()) {
            DownloadNotifier notifier = this.notifier;
            // The field is copied to a local for the null and canResume checks, but resume below
            // reads this.notifier again.
            if (notifier != null && notifier.canResume(info.ۦۛۦ(), info.ۦۗۖ())) {
                if(listeners.containsKey(info.ۦۛۦ())) {
                    // Status 112 is set on both the listener's own DownloadInfo and this one,
                    // since they may be separate objects.
                    listeners.get(info.ۦۛۦ()).getDownloadInfo().ۦۦ۬(112);
                }
                info.ۦۦ۬(112);
                if (sendUpdate) {
                    notifyInfoChanged(info);
                }
                this.notifier.resume(info);
            } else {
                // cannot be resumed: mark it as stopped
                listeners.remove(info.ۦۛۦ());
                info.ۦۦ۬(106);
                downloadMap.put(info.ۦۛۦ(), info);
                AtomicBoolean limited = new AtomicBoolean(false);
                StringBuilder text = new StringBuilder();
                StringBuilder file = new StringBuilder();
                AtomicInteger running = new AtomicInteger(0);
                if (inForeground.get()) {
                    if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showProgressNotification(DownloadService.this,
                                buildNotificationTitle(limited, text, file, running),
                                text, file, true, limited.get(),
                                downloadMap, running.get());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).isWifiOnly()) {
                        AppUtils.showProgressNotification(DownloadService.this,
                                buildNotificationTitle(limited, text, file, running),
                                text, file, false, limited.get(),
                                downloadMap, running.get());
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
                overlayNotifier.hide(info.ۦۛۦ());
                if(sendUpdate) {
                    notifyInfoChanged(info);
                }
            }
        } else if(!DownloadManager.getInstance().isDownloading(info.ۦۛۦ())) {
            // not running in the download manager: mark it as stopped
            listeners.remove(info.ۦۛۦ());
            info.ۦۦ۬(106);
            downloadMap.put(info.ۦۛۦ(), info);
            AtomicBoolean limited = new AtomicBoolean(false);
            StringBuilder text = new StringBuilder();
            StringBuilder file = new StringBuilder();
            AtomicInteger running = new AtomicInteger(0);
            if(inForeground.get()) {
                if(!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showProgressNotification(DownloadService.this,
                            buildNotificationTitle(limited, text, file, running),
                            text, file, true, limited.get(),
                            downloadMap, running.get());
                }
            } else {
                if (DownloadUtils.getAppSettings(getApplicationContext()).isWifiOnly()) {
                    AppUtils.showProgressNotification(DownloadService.this,
                            buildNotificationTitle(limited, text, file, running),
                            text, file, false, limited.get(),
                            downloadMap, running.get());
                } else {
                    if (cancelled) {
                        AppUtils.showFailedNotification(DownloadService.this, info);
                    } else {
                        AppUtils.showStoppedNotification(getApplicationContext(), info);
                    }
                }
            }
            overlayNotifier.hide(info.ۦۛۦ());
            if(sendUpdate) {
                notifyInfoChanged(info);
            }
        } else {
            // A download still running only moves to 112 here. DownloadManager.stop is asked to
            // end it, and the listener stays registered.
            if(listeners.containsKey(info.ۦۛۦ())) {
                listeners.get(info.ۦۛۦ()).getDownloadInfo().ۦۦ۬(112);
            }
            info.ۦۦ۬(112);
            if(sendUpdate) {
                notifyInfoChanged(info);
            }
            DownloadManager.getInstance().stop(info.ۦۛۦ());
        }
        // Runs on every branch, so each state change gives the queue a chance to move on.
        refreshQueue();
    }
}
