package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.TorrentAlert;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.error_code;
import com.frostwire.jlibtorrent.swig.ip_filter;
import com.frostwire.jlibtorrent.swig.remove_flags_t;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The torrent session the download service holds: one jlibtorrent SessionManager, the torrents it
 * runs (one TorrentTask per info hash) and the service as listener of their events. Torrent
 * downloads are added, resumed, rechecked, announced and removed through it; TorrentTask uses it
 * as its DownloadSession.
 */
public class DownloadNotifier implements DownloadSession {
    public final SessionManager session = new SessionManager();
    public final Map<String, TorrentTask> tasks = new ConcurrentHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Context context;
    public volatile TorrentEventListener listener;
    public volatile boolean released;

    public final AlertListener alertListener = new AlertListener() {
        @Override
        public int[] types() {
            return null;
        }

        @Override
        public void alert(Alert<?> alert) {
            try {
                onAlert(alert);
            } catch (Throwable t) {
                Logger.error("DownloadNotifier", t.getMessage(), t);
            }
        }
    };

    public static DownloadNotifier create() {
        return new DownloadNotifier();
    }

    /**
     * Starts the session. Returns this for chaining.
     */
    public DownloadNotifier init(Context context) {
        this.context = context.getApplicationContext();
        session.addListener(alertListener);
        session.start();
        released = false;
        return this;
    }

    public void setListener(TorrentEventListener listener) {
        this.listener = listener;
    }

    public void postDelayed(long delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }

    public boolean isRunning() {
        return !released && session.isRunning();
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Stops the session; its torrents keep their resume data through TorrentTask.
     */
    public void release() {
        if (released) return;
        released = true;
        handler.removeCallbacksAndMessages(null);
        try {
            for (TorrentTask task : tasks.values()) {
                task.saveResumeData(true);
            }
        } catch (Throwable ignored) {
        }
        try {
            session.removeListener(alertListener);
            session.stop();
        } catch (Throwable t) {
            Logger.error("DownloadNotifier", t.getMessage(), t);
        }
        tasks.clear();
    }

    public void stop() {
        release();
    }

    /**
     * Pauses every running torrent whose owner reports the data-usage limit of the session as
     * reached or the battery as low.
     */
    public void cancel() {
        TorrentEventListener l = listener;
        if (l == null) return;
        boolean limited = l.isDataUsageExceededLimitInCurrentSession() || (context != null && l.isLowBattery(context));
        if (!limited) return;
        for (TorrentTask task : tasks.values()) {
            if (!task.isStopped()) {
                task.pause();
            }
        }
    }

    public void setIpFilter(ip_filter filter) {
        if (filter != null && session.swig() != null) {
            session.swig().set_ip_filter(filter);
        }
    }

    public static String hashOf(DownloadInfo info) {
        return info != null && info.getTorrent() != null ? info.getTorrent().getHash() : null;
    }

    public boolean hasTorrent(String hash) {
        return !TextUtils.isEmpty(hash) && tasks.containsKey(hash.toLowerCase());
    }

    public boolean hasTorrent(String key, String hash) {
        if (hasTorrent(hash)) return true;
        if (key == null) return false;
        for (TorrentTask task : tasks.values()) {
            if (task.getInfo() != null && key.equals(task.getInfo().getKey())) return true;
        }
        return false;
    }

    public TorrentTask getTask(String hash) {
        return TextUtils.isEmpty(hash) ? null : tasks.get(hash.toLowerCase());
    }

    /**
     * Starts the torrent of a download: resumes it when the session holds it, otherwise adds it
     * from its magnet link or .torrent file into the download's folder.
     */
    public void addTorrent(DownloadInfo info) {
        String hash = hashOf(info);
        TorrentTask task = getTask(hash);
        if (task != null && task.getHandle() != null && task.getHandle().isValid()) {
            task.updateInfo(info);
            task.resume(false);
            return;
        }
        if (task == null) {
            task = new TorrentTask(context, this, info);
            if (!TextUtils.isEmpty(hash)) tasks.put(hash.toLowerCase(), task);
        }
        String source = info.getUrl();
        File saveDir = new File(info.getFolder());
        if (!saveDir.exists()) saveDir.mkdirs();
        if (source != null && source.startsWith("magnet:")) {
            error_code ec = new error_code();
            add_torrent_params params = add_torrent_params.parse_magnet_uri(source, ec);
            if (ec.value() != 0) throw new IllegalArgumentException(ec.message());
            params.setSave_path(saveDir.getAbsolutePath());
            if (TextUtils.isEmpty(hash)) {
                tasks.put(params.getInfo_hash().to_hex().toLowerCase(), task);
            }
            session.swig().async_add_torrent(params);
        } else {
            TorrentInfo torrentInfo = new TorrentInfo(new File(source));
            if (TextUtils.isEmpty(hash)) {
                tasks.put(torrentInfo.infoHash().toHex().toLowerCase(), task);
            }
            session.download(torrentInfo, saveDir);
        }
    }

    /**
     * Removes the torrent of a download from the session, with its files when asked.
     */
    public void removeTorrent(DownloadInfo info, boolean deleteFiles) {
        String hash = hashOf(info);
        TorrentTask task = TextUtils.isEmpty(hash) ? null : tasks.remove(hash.toLowerCase());
        if (task != null) {
            task.remove(deleteFiles);
        }
    }

    public void removeTorrents(List<String> keys) {
        List<String> hashes = new ArrayList<>();
        for (Map.Entry<String, TorrentTask> e : tasks.entrySet()) {
            DownloadInfo info = e.getValue().getInfo();
            if (keys == null || (info != null && keys.contains(info.getKey()))) {
                hashes.add(e.getKey());
            }
        }
        for (String hash : hashes) {
            TorrentTask task = tasks.remove(hash);
            if (task != null) task.remove(false);
        }
    }

    public void removeAll() {
        removeTorrents(null);
    }

    public boolean recheck(DownloadInfo info) {
        TorrentTask task = getTask(hashOf(info));
        if (task == null || task.getHandle() == null) return false;
        task.recheck(false);
        return true;
    }

    public boolean announce(String hash) {
        TorrentTask task = getTask(hash);
        return task != null && task.reannounce();
    }

    // ---- DownloadSession

    @Override
    public boolean isPaused() {
        return session.isPaused();
    }

    @Override
    public boolean isStarted() {
        return session.isRunning();
    }

    @Override
    public void remove(TorrentHandle torrentHandle) {
        session.remove(torrentHandle);
    }

    @Override
    public void remove(TorrentHandle torrentHandle, remove_flags_t flags) {
        session.swig().remove_torrent(torrentHandle.swig(), flags);
    }

    // ---- session events to the listener

    public void onAlert(Alert<?> alert) {
        TorrentEventListener l = listener;
        if (l == null) return;
        AlertType type = alert.type();
        if (type == AlertType.SESSION_ERROR || type == AlertType.LISTEN_FAILED) {
            l.onSessionError(alert.message());
            return;
        }
        if (!(alert instanceof TorrentAlert)) return;
        TorrentHandle handle = ((TorrentAlert<?>) alert).handle();
        if (handle == null || !handle.isValid()) {
            if (type == AlertType.TORRENT_REMOVED) {
                Sha1Hash removed = ((com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert) alert).infoHash();
                TorrentTask task = removed == null ? null : tasks.remove(removed.toHex().toLowerCase());
                if (task != null) l.onTorrentRemoved(task);
            }
            return;
        }
        String hash = handle.infoHash().toHex().toLowerCase();
        TorrentTask task = tasks.get(hash);
        if (task == null) return;
        switch (type) {
            case ADD_TORRENT:
                task.setHandle(handle);
                l.onTorrentAdded(task);
                break;
            case TORRENT_RESUMED:
                l.onTorrentResumed(task);
                break;
            case TORRENT_PAUSED:
                l.onTorrentStopped(task);
                break;
            case TORRENT_FINISHED:
                l.onTorrentFinished(task);
                break;
            case TORRENT_CHECKED:
                l.onTorrentChecking(task);
                break;
            case STATE_CHANGED:
                l.onTorrentStateChanged(task, task.isSeeding());
                break;
            case STORAGE_MOVED:
                l.onTorrentMoving(task);
                break;
            case TORRENT_ERROR:
                l.onTorrentError(task, null);
                break;
            case TORRENT_LOG:
            case TRACKER_REPLY:
                l.onTorrentMessage(task, type.name(), alert.message());
                break;
            default:
                break;
        }
    }
}
