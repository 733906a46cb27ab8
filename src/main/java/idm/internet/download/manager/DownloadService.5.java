package idm.internet.download.manager;
import android.app.Service;
import android.content.Intent;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.frostwire.jlibtorrent.swig.ip_filter;
import app.download.AppUtils;
import app.download.TorrentTask;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import app.download.JsonHelper;
import app.download.TorrentEventListener;
import app.download.DownloadInfoCache;
import app.download.DownloadUtils;
import app.download.OverlayNotifier;
import app.download.DownloadListener3;
import app.download.DownloadManager;
import app.download.DownloadRequest2;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {
    public OverlayNotifier overlayNotifier;
    public DownloadNotifier downloadNotifier;
    public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<String, DownloadListener3>();
    public final ConcurrentHashMap<String, Object> taskRefs = new ConcurrentHashMap<String, Object>();
    public final DownloadInfoCache<String, DownloadInfo> infoCache = new DownloadInfoCache<String, DownloadInfo>();
    public final AtomicBoolean silent = new AtomicBoolean(false);
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicLong counter = new AtomicLong(0);
    public final BroadcastHelper broadcastHelper = new BroadcastHelper();

    @Override
    public void onTorrentFinished(final TorrentTask torrent, boolean useNormal) {
        torrent.getHash();
        // The listener is removed before the summary is built, so this torrent is no longer
        // counted as active in it.
        listeners.remove(torrent.getInfo().ۦۛۦ());
        torrent.getInfo().ۦۖۦ();
        // Stored before any notification or file handling, so a later exception below still leaves
        // the store updated.
        DownloadManager.getInstance().getStore().update(torrent.getInfo(), false);
        final AtomicBoolean interrupted = new AtomicBoolean(false);
        final StringBuilder fileName = new StringBuilder();
        final StringBuilder fileTitle = new StringBuilder();
        final AtomicInteger progress = new AtomicInteger(0);
        if (silent.get()) {
            if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), taskRefs, progress.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                if (DownloadUtils.getSettings(getApplicationContext()).isHideFinishedNotification()) {
                    AppUtils.clearSummaryNotification(getApplicationContext());
                } else {
                    AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), taskRefs, progress.get());
                }
            } else {
                if (DownloadUtils.getSettings(getApplicationContext()).isHideFinishedNotification()) {
                    AppUtils.cancelNotification(getApplicationContext(), torrent.getInfo());
                } else {
                    AppUtils.updateNotification(this, torrent.getInfo());
                }
            }
            if (DownloadUtils.getSettings(getApplicationContext()).isToastOnComplete()) {
                DownloadUtils.showToast(getApplicationContext(), getString(R.string.download_complete, torrent.getInfo().ۦۘ۟()));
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
            overlayNotifier.dismiss(torrent.getHash());
        }
        publishUpdate(torrent.getInfo());
        int promptId = -1;
        // The finish action and completion alert run only for user-visible, non-"normal"
        // completions; promptId stays -1 otherwise and is passed on to runFinishAction as is.
        if (!silent.get() && !useNormal) {
            promptId = DownloadUtils.resolveFinishAction(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getFinishAction());
            DownloadUtils.triggerCompletionAlert(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getCompletionAlert());
        }
        // Any failure starting the media scanner is swallowed so that it cannot stop the cleanup
        // and finish action that follow.
        try {
            if (!torrent.getInfo().ۦ۟ۖ() && !useNormal) {
                AppUtils.startServiceCompat(getApplicationContext(), new Intent(getApplicationContext(), MediaScannerService.class).setAction("idm.internet.download.manager.adm.lite:action_media_scanner").putExtra("path", new StorageFile(torrent.getInfo().ۦۗۥ(), torrent.getInfo().ۦۘ۟()).getPath()));
            }
        } catch (final Throwable t) {
        }
        // With this preference set, the two files from ۦۚۗ() are deleted and the task is removed
        // instead of being marked completed; the info is still published once more so observers
        // see status 107.
        if (DownloadUtils.getPreferences(getApplicationContext()).getBoolean("idm_pref_remove_link_download_finish")) {
            DownloadUtils.deleteFile(torrent.getInfo().ۦۚۗ().ۦۗۛ());
            DownloadUtils.deleteFile(torrent.getInfo().ۦۚۗ().ۦۗۗ());
            torrent.remove();
            DownloadManager.getInstance().removeTask(torrent.getInfo().ۦۛۦ());
            torrent.getInfo().ۦۥ۬(torrent.getInfo().ۦۚۤ());
            torrent.getInfo().ۦۦ۬(107);
            publishUpdate(torrent.getInfo());
        } else {
            markCompleted(torrent.getInfo());
        }
        // Runs on both branches above, after the task is either removed or marked completed.
        onDownloadEnded(torrent.getInfo());
        runFinishAction(promptId);
    }

    @Override
    public ip_filter getIpFilter() {
        return broadcastHelper.getIpFilter();
    }

    @Override
    public void onIpFilterChanged(final boolean loaded, final String path) {
        new StringBuilder().append(DownloadUtils.isEmpty(path) ? "null" : path).append(": ").append(loaded).toString();
        // The running notifier gets the current filter whether loading succeeded or not.
        if (downloadNotifier != null && downloadNotifier.isRunning()) {
            downloadNotifier.setIpFilter(broadcastHelper.getIpFilter());
        }
        // A filter that failed to load is stored as the new path, and a reload is queued off this
        // thread, only when the path is non-empty and differs from the saved one. Requiring a
        // different path stops the same failing path from queuing a reload again on each callback.
        if (!loaded && !DownloadUtils.isEmpty(path) && (DownloadUtils.isEmpty(DownloadUtils.getSettings(getApplicationContext()).getIpFilterPath()) || !path.equals(DownloadUtils.getSettings(getApplicationContext()).getIpFilterPath()))) {
            DownloadUtils.getSettings(getApplicationContext()).setIpFilterPath(path);
            DownloadUtils.getPreferences(getApplicationContext()).putString("prev_ip_filter_path", path);
            JsonHelper.getInstance().execute(() -> reloadIpFilter());
        }
    }

    @Override
    public void onTorrentStopped(TorrentTask torrent, boolean skipNotify) {
        // Only acts when the caller skips the notify step or the torrent reports itself stopped;
        // otherwise the call does nothing.
        if ((skipNotify || torrent.isStopped())) {
            torrent.getHash();
            // Read before any change, so the store and notification work below happens only for a
            // torrent this service was still tracking, while the overlay is dismissed in every
            // case.
            boolean isListener = listeners.containsKey(torrent.getInfo().ۦۛۦ());
            overlayNotifier.dismiss(torrent.getHash());
            if (isListener) {
                torrent.getInfo().ۦۨ۫();
                // A failure to save progress must not block the listener removal and notification
                // update below.
                try {
                    DownloadManager.getInstance().getStore().updateProgress(torrent.getInfo().ۦۛۦ(), torrent.getInfo().ۦۚۤ());
                } catch (final Throwable t) {
                }
                listeners.remove(torrent.getInfo().ۦۛۦ());
                torrent.getInfo().ۦۡۤ();
                final AtomicBoolean interrupted = new AtomicBoolean(false);
                final StringBuilder fileName = new StringBuilder();
                final StringBuilder fileTitle = new StringBuilder();
                final AtomicInteger progress = new AtomicInteger(0);
                if (silent.get()) {
                    if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                        AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), taskRefs, progress.get());
                    }
                } else {
                    if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                        AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), taskRefs, progress.get());
                    } else {
                        AppUtils.updateNotification(this, torrent.getInfo());
                    }
                }
                publishUpdate(torrent.getInfo());
            }
            // Runs even for torrents that were not tracked, so queued work can move forward after
            // any stop.
            checkPendingDownloads();
        }
    }

    @Override
    public void onTorrentError(TorrentTask listener) {
        listener.getHash();
        // All tracking for the failed torrent is dropped before the summary is built, so it no
        // longer counts as active there.
        listeners.remove(listener.getInfo().ۦۛۦ());
        listener.getInfo().ۦۡۤ();
        listener.getInfo().ۦۦ۬(107);
        try {
            taskRefs.remove(listener.getInfo().ۦۛۦ());
        } catch (final Exception ex) {
        }
        final AtomicBoolean interrupted = new AtomicBoolean(false);
        final StringBuilder fileName = new StringBuilder();
        final StringBuilder fileTitle = new StringBuilder();
        final AtomicInteger progress = new AtomicInteger(0);
        if (silent.get()) {
            if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), taskRefs, progress.get());
            }
        } else {
            if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), taskRefs, progress.get());
            } else {
                AppUtils.cancelNotification(this, listener.getInfo());
            }
        }
        // Removed from the manager only after notifications are handled, then the overlay,
        // observers and the ended hook follow, and pending downloads are checked last.
        DownloadManager.getInstance().removeTask(listener.getInfo().ۦۛۦ());
        overlayNotifier.dismiss(listener.getHash());
        publishUpdate(listener.getInfo());
        onDownloadEnded(listener.getInfo());
        checkPendingDownloads();
    }

    public final void startDownload(final DownloadInfo info) {
        // Null info and keys already in listeners or in the queue cache are ignored, so repeated
        // calls never start a second task for one key.
        if (info != null && !listeners.containsKey(info.ۦۛۦ())) {
            if (!infoCache.containsKey(info.ۦۛۦ())) {
                prepareStart(false);
                final DownloadTask listener = new DownloadTask(info, getApplicationContext());
                // The task is registered in both maps before download() is called, so callbacks it
                // fires right away can find it.
                listeners.put(info.ۦۛۦ(), listener);
                taskRefs.put(info.ۦۛۦ(), listener);
                final DownloadRequest2 downloadRequest = new DownloadRequest2.Builder().setInfo(info).build();
                try {
                    DownloadManager.getInstance().download(this, downloadRequest, info.ۦۛۦ(), listener);
                } catch (final Exception ex) {
                    publishUpdate(info.ۦۦ۬(130).ۦۤۜ(ex.getMessage()));
                }
            }
        }
    }

    public final void stopDownload(final DownloadInfo info, final boolean deleteTorrent, final boolean prompt, final boolean notify) {
        // Unlike startDownload, info must not be null here; its key is read at once.
        final boolean inListeners = listeners.containsKey(info.ۦۛۦ());
        if (inListeners) {
            listeners.get(info.ۦۛۦ()).cancel();
            listeners.get(info.ۦۛۦ()).getInfo().ۦۢ۠(true);
        }
        // Three paths follow: a queued entry is dropped straight from the cache, an entry with
        // ۦ۠ۡ() set goes through the torrent notifier, and anything else goes through
        // DownloadManager.
        final boolean inQueue = infoCache.containsKey(info.ۦۛۦ());
        // Looked up before ۦۡۤ() is called on info, so the stored copy can be compared with the
        // current one.
        final DownloadInfo prevInfo = DownloadManager.getInstance().getStore().find(info.ۦۗۖ(), info.ۦۛۦ());
        info.ۦۡۤ();
        if (inQueue) {
            infoCache.remove(info.ۦۛۦ());
            try {
                // Files are deleted when no stored copy exists, or when both the value from ۦۗۥ()
                // and the value from ۦۘ۟() differ from the stored copy.
                if (prevInfo != null) {
                    if (!prevInfo.ۦۗۥ().equals(info.ۦۗۥ()) && !prevInfo.ۦۘ۟().equals(info.ۦۘ۟())) {
                        DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                    }
                } else {
                    DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                }
            } catch (final Exception ex2) {
            }
            DownloadManager.getInstance().removeTask(info.ۦۛۦ());
            info.ۦۦ۬(107);
            if (notify) {
                publishUpdate(info);
            }
            onDownloadEnded(info);
            try {
                taskRefs.remove(info.ۦۛۦ());
            } catch (final Exception ex3) {
            }
            final AtomicBoolean interrupted = new AtomicBoolean(false);
            final StringBuilder fileName = new StringBuilder();
            final StringBuilder fileTitle = new StringBuilder();
            final AtomicInteger progress = new AtomicInteger(0);
            if (silent.get()) {
                if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                    AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, true, interrupted.get(), taskRefs, progress.get());
                }
            } else {
                if (DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                    AppUtils.showSummaryNotification(this, buildSummary(interrupted, fileName, fileTitle, progress), fileName, fileTitle, false, interrupted.get(), taskRefs, progress.get());
                } else {
                    AppUtils.updateNotification(this, info);
                }
            }
            overlayNotifier.dismiss(info.ۦۛۦ());
        } else {
            if (info.ۦ۠ۡ()) {
                boolean b = false;
                // A torrent still held by the notifier is marked 113 and handed to removeTorrent,
                // which is expected to finish the stop; only when the notifier does not hold it is
                // the cleanup done here.
                if (downloadNotifier != null && downloadNotifier.hasTorrent(info.ۦۛۦ(), info.ۦۗۖ())) {
                    b = true;
                }
                if (b) {
                    // The tracked listener's own info is marked as well, since it can be a
                    // different object from the info passed in.
                    if (listeners.containsKey(info.ۦۛۦ())) {
                        listeners.get(info.ۦۛۦ()).getInfo().ۦۦ۬(113);
                    }
                    info.ۦۦ۬(113);
                    if (notify) {
                        publishUpdate(info);
                    }
                    downloadNotifier.removeTorrent(info, deleteTorrent);
                } else {
                    listeners.remove(info.ۦۛۦ());
                    try {
                        if (prevInfo != null) {
                            if (!prevInfo.ۦۗۥ().equals(info.ۦۗۥ()) && !prevInfo.ۦۘ۟().equals(info.ۦۘ۟())) {
                                DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                            }
                        } else {
                            DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                        }
                    } catch (final Exception ex4) {
                    }
                    DownloadManager.getInstance().removeTask(info.ۦۛۦ());
                    info.ۦۦ۬(107);
                    overlayNotifier.dismiss(info.ۦۛۦ());
                    if (notify) {
                        publishUpdate(info);
                    }
                    onDownloadEnded(info);
                    boolean contains;
                    // Membership is read before removal, so a later grouped summary is shown only
                    // for a task that was tracked in taskRefs; otherwise the single notification
                    // is cancelled.
                    try {
                        contains = taskRefs.containsKey(info.ۦۛۦ());
                    }
                    catch (final Exception ex5) {
                        contains = false;
                    }
                    if (contains) {
                        try {
                            taskRefs.remove(info.ۦۛۦ());
                        } catch (final Exception ex5) {
                        }
                    }
                    final AtomicBoolean interrupted2 = new AtomicBoolean(false);
                    final StringBuilder fileName2 = new StringBuilder();
                    final StringBuilder fileTitle2 = new StringBuilder();
                    final AtomicInteger progress2 = new AtomicInteger(0);
                    if (silent.get()) {
                        if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                            AppUtils.showSummaryNotification(this, buildSummary(interrupted2, fileName2, fileTitle2, progress2), fileName2, fileTitle2, true, interrupted2.get(), taskRefs, progress2.get());
                        }
                    } else {
                        if (contains && DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                            AppUtils.showSummaryNotification(this, buildSummary(interrupted2, fileName2, fileTitle2, progress2), fileName2, fileTitle2, false, interrupted2.get(), taskRefs, progress2.get());
                        } else {
                            AppUtils.cancelNotification(getApplicationContext(), info);
                        }
                    }
                }
            } else {
                // A task that the manager is not running is cleaned up here right away; a running
                // one is only marked 113 and left to DownloadManager.stop to end.
                if (!DownloadManager.getInstance().isRunning(info.ۦۛۦ())) {
                    listeners.remove(info.ۦۛۦ());
                    try {
                        // Files are deleted here without comparing against the stored copy.
                        DownloadUtils.deleteDownloadFiles(getApplicationContext(), info, deleteTorrent);
                    } catch (final Exception ex6) {
                    }
                    DownloadManager.getInstance().removeTask(info.ۦۛۦ());
                    info.ۦۦ۬(107);
                    overlayNotifier.dismiss(info.ۦۛۦ());
                    if (notify) {
                        publishUpdate(info);
                    }
                    onDownloadEnded(info);
                    boolean contains2;
                    try {
                        contains2 = taskRefs.containsKey(info.ۦۛۦ());
                    }
                    catch (final Exception ex7) {
                        contains2 = false;
                    }
                    if (contains2) {
                        try {
                            taskRefs.remove(info.ۦۛۦ());
                        } catch (final Exception ex7) {
                        }
                    }
                    final AtomicBoolean interrupted3 = new AtomicBoolean(false);
                    final StringBuilder fileName3 = new StringBuilder();
                    final StringBuilder fileTitle3 = new StringBuilder();
                    final AtomicInteger progress3 = new AtomicInteger(0);
                    if (silent.get()) {
                        if (!DownloadUtils.getNotificationSettings(getApplicationContext(), false).isNotificationDisabled()) {
                            AppUtils.showSummaryNotification(this, buildSummary(interrupted3, fileName3, fileTitle3, progress3), fileName3, fileTitle3, true, interrupted3.get(), taskRefs, progress3.get());
                        }
                    } else {
                        if (contains2 && DownloadUtils.getSettings(getApplicationContext()).isGroupNotifications()) {
                            AppUtils.showSummaryNotification(this, buildSummary(interrupted3, fileName3, fileTitle3, progress3), fileName3, fileTitle3, false, interrupted3.get(), taskRefs, progress3.get());
                        } else {
                            AppUtils.cancelNotification(getApplicationContext(), info);
                        }
                    }
                } else {
                    if (listeners.containsKey(info.ۦۛۦ())) {
                        listeners.get(info.ۦۛۦ()).getInfo().ۦۦ۬(113);
                    }
                    info.ۦۦ۬(113);
                    if (notify) {
                        publishUpdate(info);
                    }
                    DownloadManager.getInstance().stop(info.ۦۛۦ(), deleteTorrent);
                }
            }
        }
        // Pending downloads are checked only when prompt is true, so callers stopping several
        // tasks in a row can check once at the end.
        if (prompt) {
            checkPendingDownloads();
        }
    }

}
