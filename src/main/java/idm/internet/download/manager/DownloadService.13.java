package idm.internet.download.manager;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.Html;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import app.download.AppUtils;
import app.download.TorrentTask;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import app.download.TorrentEventListener;
import app.download.DownloadInfoCache;
import app.download.DownloadUtils;
import app.download.SocialMediaSite;
import app.download.OverlayNotifier;
import app.download.DownloadListener3;
import app.download.DownloadError;
import app.download.DownloadManager;
import app.download.DownloadRequest2;
import app.download.Logger;

import idm.internet.download.manager.adm.lite.R;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {
    public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    public final DownloadInfoCache<String, DownloadInfo> downloadInfoCache = new DownloadInfoCache<>();
    public final AtomicBoolean serviceStopping = new AtomicBoolean(false);
    public final AtomicBoolean serviceStarted = new AtomicBoolean(false);
    public final AtomicLong totalBytes = new AtomicLong(0L);
    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final AtomicLong lastUpdateTime = new AtomicLong(0L);
    public final AtomicBoolean refreshPending = new AtomicBoolean(false);
    public final AtomicLong lastProgress = new AtomicLong(0L);
    public volatile DownloadInfo downloadInfo;
    public OverlayNotifier overlayNotifier;
    public DownloadNotifier downloadNotifier;
    public WifiManager.WifiLock wifiLock;
    public volatile DownloadBinder binder;
    public Timer timer;
    public volatile int currentNotificationId = -1;
    public final ClipboardManager.OnPrimaryClipChangedListener clipListener =
            () -> onClipChanged();

    /**
     * Receives the callbacks for one DownloadInfo. A callback only takes effect while the
     * service's listeners map still holds an entry under this info's id.
     */
    public class DownloadListener2 implements DownloadListener3 {
        public final Context context;
        public final DownloadInfo info;
        public final Handler handler;
        public Runnable retryRunnable;

        /**
         * The application context is kept rather than the caller's context, because this listener
         * can outlive the component that created it.
         */
        private DownloadListener2(Context context, DownloadInfo info, Handler handler) {
            this.info = info;
            this.context = context.getApplicationContext();
            this.handler = handler;
        }

        @Override
        public void onConnectTorrent(String hash) {
            Logger.d("DownloadService", "onConnectTorrent()");
            // Without a torrent manager there is nothing to hand the torrent to, so the call is
            // ignored.
            if (DownloadService.getTorrentManager(DownloadService.this) == null) {
                return;
            }
            // Any HTTP-side download running under this hash is cancelled before the torrent
            // engine takes over.
            DownloadManager.getInstance().cancel(hash);
            DownloadInfo torrentInfo = DownloadManager.getInstance().getDatabase().findTorrent(info.ۦۗۖ(), hash);
            // 140 and 141 are states of a torrent that is already known; take over its stored data
            if (torrentInfo != null && (torrentInfo.ۦۚۤ() == 140 || torrentInfo.ۦۚۤ() == 141)) {
                String name = info.ۦۛ۟();
                long size = info.ۦۖۛ();
                info.ۦۖ۬(torrentInfo, false);
                info.ۦۨ۟(name);
                info.ۦۡۨ(size);
                info.ۦۦ۬(torrentInfo.ۦۚۤ());
                clearState();
                // The known torrent replaces this entry. Listener, lock and overlay entries under
                // this id are dropped so none of them keeps pointing at the old task.
                DownloadService.getListeners(DownloadService.this).remove(info.ۦۛۦ());
                DownloadService.getLocks(DownloadService.this).remove(info.ۦۛۦ());
                DownloadService.getOverlayNotifier(DownloadService.this).remove(info.ۦۛۦ());
                removeTask(info);
            } else {
                Torrent torrent = new Torrent();
                torrent.ۦۚۧ(DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getTorrentOptions());
                info.ۦۢۢ(DownloadService.this.getApplicationContext());
                // An invalid target folder is replaced. The configured download folder is used
                // when one is set, otherwise the default download folder.
                if (DownloadUtils.isFolderInvalid(DownloadService.this.getApplicationContext(), info.ۦۗۥ(), info.ۦ۟ۖ())) {
                    if (DownloadUtils.isEmpty(DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getDownloadFolder())) {
                        info.ۦۢۡ(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(), DownloadUtils.getDefaultDownloadFolder(), 8,
                                info.ۦ۟ۖ()));
                    } else {
                        info.ۦۢۡ(DownloadUtils.resolveFolder(DownloadService.this.getApplicationContext(),
                                DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getDownloadFolder(), 8, info.ۦ۟ۖ()));
                    }
                }
                info.ۦۨۜ(torrent);
                // State 134 is set before the task is built and handed to the torrent manager.
                info.ۦۦ۬(134);
                clearState();
                TorrentTask task = new TorrentTask(DownloadService.this.getApplicationContext(),
                        DownloadService.getTorrentManager(DownloadService.this), info);
                // Old listener and lock entries are removed before the new ones are put in their
                // place. The TorrentTask itself serves as the lock object for this id.
                DownloadService.getListeners(DownloadService.this).remove(info.ۦۛۦ());
                DownloadService.getListeners(DownloadService.this).put(info.ۦۛۦ(), new DownloadTaskImpl(task));
                DownloadService.getLocks(DownloadService.this).remove(info.ۦۛۦ());
                DownloadService.getLocks(DownloadService.this).put(info.ۦۛۦ(), task);
                // The torrent is added only after the listener and lock are registered, so
                // callbacks from the torrent manager can find them.
                DownloadService.getTorrentManager(DownloadService.this).addTorrent(info);
            }
        }

        @Override
        public void onConnecting() {
            try {
                // Callbacks for a download that has no registered listener, or whose info check is
                // true, are ignored. An exception during this check is swallowed, and the callback
                // then goes on as if the check had passed.
                if (!DownloadService.getListeners(DownloadService.this).containsKey(info.ۦۛۦ()) || info.ۦ۠۬()) {
                    return;
                }
            } catch (Throwable t) {
            }

            // A download waiting to retry (111) stays in that state. A connect event must not move
            // it back to 102.
            if (info.ۦۚۤ() == 111) {
                return;
            }
            Logger.d("DownloadService", "onConnecting()");
            info.ۦۦ۬(102);
            AtomicBoolean vibrate = new AtomicBoolean(false);
            StringBuilder message = new StringBuilder();
            StringBuilder details = new StringBuilder();
            AtomicInteger notificationId = new AtomicInteger(0);

            if (DownloadService.getDataLimitExceeded(DownloadService.this).get()) {
                if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, notificationId), message, details, true, vibrate.get(), DownloadService.getLocks(DownloadService.this), notificationId.get());
                }
            } else {
                if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                    AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, notificationId), message, details, false, vibrate.get(), DownloadService.getLocks(DownloadService.this), notificationId.get());
                } else {
                    AppUtils.showFailedNotification(DownloadService.this, info);
                }
            }

            // The summary overlay is shown only when the network is usable and auto fallback is
            // enabled. In every other case the overlay shows this download's own progress.
            if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isNetworkOk(DownloadService.this.getApplicationContext()) && DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isAutoFallback()) {
                StringBuilder statusBuilder = new StringBuilder();
                float progress = DownloadService.buildProgressText(DownloadService.this, statusBuilder);
                DownloadService.getOverlayNotifier(DownloadService.this).showOverlay(Html.fromHtml(statusBuilder.toString()), progress);
            } else {
                DownloadService.getOverlayNotifier(DownloadService.this).showProgress(info);
            }

            removeTask(info);
        }

        @Override
        public void onCreateFile(long fileSize, long inputLength) {
            try {
                // Same guard as in onConnecting: a callback for a download that has no listener
                // does nothing.
                if (!DownloadService.getListeners(DownloadService.this).containsKey(info.ۦۛۦ()) || info.ۦ۠۬()) {
                    return;
                }
            } catch (Throwable t) {
            }

            Logger.d("DownloadService", "onCreateFile()");
            // Both the file size and the input length are recorded together with state 131, before
            // the status is broadcast.
            info.ۦۦ۬(131);
            info.ۦۤ۫(fileSize);
            info.ۦۢ۟(inputLength);
            DownloadService.notifyStatus(DownloadService.this, info, "onCreateFile()");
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
            if (DownloadService.getListeners(DownloadService.this).containsKey(info.ۦۛۦ())) {
                if (!info.ۦ۠۫()) {
                    try {
                        info.ۦۛۜ();
                        DownloadManager.getInstance().start(DownloadService.this, new DownloadRequest2.Builder().setInfo(info).setResume(true).build(), info.ۦۛۦ(), this, true);
                    } catch (Exception e) {
                        clearState();
                        info.ۦۡۤ();
                        DownloadService.getListeners(DownloadService.this).remove(info.ۦۛۦ());
                        Logger.d("DownloadService", "onFailed()");
                        info.ۦۦ۬(errorCode);
                        AtomicBoolean vibrate = new AtomicBoolean(false);
                        StringBuilder message = new StringBuilder();
                        StringBuilder details = new StringBuilder();
                        AtomicInteger taskId = new AtomicInteger(0);
                        if (DownloadService.getDataLimitExceeded(DownloadService.this).get()) {
                            if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                                AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, true, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                            }
                        } else {
                            if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                                AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, false, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                            } else {
                                AppUtils.showFailedNotification(DownloadService.this, info);
                            }
                            if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isErrorNotificationEnabled()) {
                                DownloadUtils.showToast(DownloadService.this.getApplicationContext(), getString(R.string.download_error, info.ۦۘ۟()) + ". " + error.getMessage());
                            }
                        }

                        DownloadService.getOverlayNotifier(DownloadService.this).remove(info.ۦۛۦ());
                        removeTask(info);
                    }
                    return;
                }
            }

            // Reached when the listener was already removed or the info declined a restart. The
            // stored state then decides whether this counts as stopped, finished or failed.
            clearState();
            info.ۦۡۤ();
            if (info.ۦۚۤ() == 112) {
                handleStopped();
            } else if (info.ۦۚۤ() == 113) {
                handleFinished();
            } else if (info.ۦۚۤ() != 106 && info.ۦۚۤ() != 107) {
                DownloadService.getListeners(DownloadService.this).remove(info.ۦۛۦ());
                Logger.d("DownloadService", "onFailed()");
                info.ۦۡۤ();
                info.ۦۦ۬(errorCode);
                AtomicBoolean vibrate = new AtomicBoolean(false);
                StringBuilder message = new StringBuilder();
                StringBuilder details = new StringBuilder();
                AtomicInteger taskId = new AtomicInteger(0);
                if (DownloadService.getDataLimitExceeded(DownloadService.this).get()) {
                    if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, true, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                        AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, false, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                    } else {
                        AppUtils.showFailedNotification(DownloadService.this, info);
                    }
                    if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isErrorNotificationEnabled()) {
                        DownloadUtils.showToast(DownloadService.this.getApplicationContext(), getString(R.string.download_error, info.ۦۘ۟()) + ". " + error.getMessage());
                    }
                }

                DownloadService.getOverlayNotifier(DownloadService.this).remove(info.ۦۛۦ());
                removeTask(info);
            }

            // This runs on every path except a successful restart, which returns before reaching
            // it. It lets the service re-evaluate itself after this download has settled.
            DownloadService.this.refreshService();
        }

        public void onError(DownloadError de, int errorCode, long bytesDownloaded, int retryAfter) {
            boolean isTransientError = DownloadUtils.isTransientError(errorCode, true);
            // For a transient error, the error code is stored separately and the state is set to
            // 145. Further down, the failure path keeps state 145 instead of replacing it with the
            // raw error code.
            if (isTransientError) {
                info.ۦۥ۬(errorCode);
                info.ۦۦ۬(145);
            }
            // This block runs only when the data limit has not been hit. It marks the info and
            // re-applies the maximum speed and connection count from the current settings before
            // any retry.
            if (!info.ۦ۠ۨ()) {
                if (DownloadService.getListeners(DownloadService.this).containsKey(info.ۦۛۦ()) && !info.ۦ۠۫()) {
                    if (!DownloadService.getDataLimitExceeded(DownloadService.this).get()) {
                        info.ۦۧۙ(true);
                        DownloadUtils.setMaxSpeed(DownloadService.this.getApplicationContext(), DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getMaxSpeed());
                        DownloadUtils.setMaxConnections(DownloadService.this.getApplicationContext(), DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).getConnections());
                    }
                }
            }

            info.ۦۤۜ(de.getMessage());
            // A retry happens only while a listener is still registered for this download. Then
            // any one of these is enough: the info's own retry check against the configured
            // maximum, a code the settings list as retryable, code 127 when the file is available
            // and fewer than 13 retries have been made, or code 127 or 117 on a MEGA file.
            if (DownloadService.getListeners(DownloadService.this).containsKey(info.ۦۛۦ()) && (info.ۦۧۥ(errorCode, DownloadUtils.getDownloadSettings(DownloadService.this.getApplicationContext(), false).getMaxRetries()) || DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isRetryableCode(errorCode) || errorCode == 127 && DownloadUtils.isFileAvailable(info.ۦۛ۟(), info.ۦۙۜ(), info.ۦۙ۟()) && info.ۦۙۖ() < 13 || (errorCode == 127 || errorCode == 117) && DownloadUtils.getMediaType(DownloadUtils.getFileType(info.ۦۙۜ(), info.ۦۛ۟())) == SocialMediaSite.MEGA_FILE)) {
                Logger.d("DownloadService", "onRetry()");
                // State 111 marks the download as waiting to retry. onConnecting returns early in
                // that state, so a late connect callback cannot overwrite it.
                info.ۦۤۖ(errorCode).ۦۦ۬(111);
                AtomicBoolean vibrate = new AtomicBoolean(false);
                StringBuilder message = new StringBuilder();
                StringBuilder details = new StringBuilder();
                AtomicInteger taskId = new AtomicInteger(0);
                if (DownloadService.getDataLimitExceeded(DownloadService.this).get()) {
                    if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, true, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                        AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, false, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                    } else {
                        AppUtils.showFailedNotification(DownloadService.this, info);
                    }
                }

                if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isNetworkOk(DownloadService.this.getApplicationContext()) && DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isAutoFallback()) {
                    StringBuilder statusBuilder = new StringBuilder();
                    float progress = DownloadService.buildProgressText(DownloadService.this, statusBuilder);
                    DownloadService.getOverlayNotifier(DownloadService.this).showOverlay(Html.fromHtml(statusBuilder.toString()), progress);
                } else {
                    DownloadService.getOverlayNotifier(DownloadService.this).showProgress(info);
                }

                removeTask(info);
                // The runnable is created on the first retry and then reused. It keeps the error
                // code and error from that first failure, so later calls to restartDownload still
                // report those values.
                if (retryRunnable == null) {
                    retryRunnable = () -> restartDownload(errorCode, de);
                }
                int retryDelay = DownloadUtils.getDownloadSettings(DownloadService.this.getApplicationContext(), false).getRetryDelay();
                // Status codes 429 and 509 mean the server asked the client to slow down. Here the
                // wait grows with the retry count and never falls below the configured retry
                // delay.
                if (de.getStatusCode() == 429 || de.getStatusCode() == 509) {
                    // Rate limited by the server: wait 10 s per retry so far, up to 30 retries' worth
                    int retryBase = Math.min(Math.max(1, info.ۦۙۖ()), 30) * 10000;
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
                clearState();
                DownloadService.getListeners(DownloadService.this).remove(info.ۦۛۦ());
                Logger.d("DownloadService", "onFailed()");
                info.ۦۡۤ();
                // A download that was stopped (112) or finished (113) while the error arrived is
                // handled as that outcome, not as a failure. States 106 and 107 get no failure
                // notification either.
                if (info.ۦۚۤ() == 112) {
                    handleStopped();
                } else if (info.ۦۚۤ() == 113) {
                    handleFinished();
                } else if (info.ۦۚۤ() != 106 && info.ۦۚۤ() != 107) {
                    if (!isTransientError) {
                        info.ۦۦ۬(errorCode);
                    }
                    AtomicBoolean vibrate = new AtomicBoolean(false);
                    StringBuilder message = new StringBuilder();
                    StringBuilder details = new StringBuilder();
                    AtomicInteger taskId = new AtomicInteger(0);
                    if (DownloadService.getDataLimitExceeded(DownloadService.this).get()) {
                        if (!DownloadUtils.getNotificationSettings(DownloadService.this.getApplicationContext(), false).isNotificationDisabled()) {
                            AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, true, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                        }
                    } else {
                        if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isOnWifi()) {
                            AppUtils.showNotification(DownloadService.this, DownloadService.buildMessage(DownloadService.this, vibrate, message, details, taskId), message, details, false, vibrate.get(), DownloadService.getLocks(DownloadService.this), taskId.get());
                        } else {
                            AppUtils.showFailedNotification(DownloadService.this, info);
                        }
                        if (DownloadUtils.getAppSettings(DownloadService.this.getApplicationContext()).isErrorNotificationEnabled()) {
                            DownloadUtils.showToast(DownloadService.this.getApplicationContext(), getString(R.string.download_error, info.ۦۘ۟()) + ". " + de.getMessage());
                        }
                    }

                    DownloadService.getOverlayNotifier(DownloadService.this).remove(info.ۦۛۦ());
                    removeTask(info);
                }
                DownloadService.this.refreshService();
            }
        }
    }
}
