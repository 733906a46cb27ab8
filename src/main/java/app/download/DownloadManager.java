package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download engine's single entry point: it owns the store (the SQLite layer) and the running
 * HTTP(S) transfers, one per download key. A transfer is registered when it starts and drops out
 * when it reports it has finished.
 */
public class DownloadManager implements DownloadTask2.Callback {

    public static volatile DownloadManager instance;

    public final ConcurrentHashMap<String, DownloadTask2> tasks = new ConcurrentHashMap<>();

    public volatile DownloadStore store;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public static DownloadManager get() {
        return getInstance();
    }

    /**
     * Opens the store with the given context; otherwise the first use opens it with the
     * application context.
     */
    public void init(Context context) {
        store = DownloadStore.getInstance(context);
    }

    // ---- the store, under the names its callers use

    public DownloadStore getStore() {
        DownloadStore current = store;
        if (current == null) {
            current = DownloadStore.getInstance(DownloadUtils.getAppContext());
            store = current;
        }
        return current;
    }

    public DownloadStore getDatabase() {
        return getStore();
    }

    public DownloadStore getDao() {
        return getStore();
    }

    public DownloadStore getDownloadStore() {
        return getStore();
    }

    public DownloadStore getDatabaseHolder() {
        return getStore();
    }

    public DownloadStore getHolder() {
        return getStore();
    }

    public DownloadStore getPasswordStore() {
        return getStore();
    }

    public DownloadStore getDomainStore() {
        return getStore();
    }

    public DownloadStore getTaskQueue() {
        return getStore();
    }

    public DownloadStore getWhitelistHolder() {
        return getStore();
    }

    public DownloadStore getDownloader() {
        return getStore();
    }

    // ---- starting transfers

    /**
     * Starts a transfer for the request's download under its key, unless one is already running
     * for that key. A registered task that no longer runs is replaced.
     */
    public void startDownload(Context context, DownloadRequest2 request, String key, DownloadListener2 listener) {
        DownloadTask2 current = tasks.get(key);
        if (current != null) {
            if (current.isRunning()) {
                return;
            }
            tasks.remove(key, current);
        }
        DownloadTask5 task = new DownloadTask5(context, request, listener, getStore(), key, this);
        tasks.put(key, task);
        task.start();
    }

    public void download(Context context, DownloadRequest2 request, String key, DownloadListener2 listener) {
        startDownload(context, request, key, listener);
    }

    /**
     * Starts the transfer; with resume false a still registered task for the key is cancelled
     * first, so the download starts over from its stored parts.
     */
    public void start(Context context, DownloadRequest2 request, String key, DownloadListener2 listener, boolean resume) {
        if (!resume) {
            cancelTask(key);
        }
        startDownload(context, request, key, listener);
    }

    /**
     * Starts the transfer as DatabaseHolder.startWithThreads does: restart cancels a registered
     * task for the key first, and forceSingleThread runs the download in one part.
     */
    public void startMagnet(Context context, DownloadRequest2 request, boolean restart, boolean forceSingleThread,
                            String key, DownloadListener2 listener) {
        if (forceSingleThread && request.getInfo() != null) {
            request.getInfo().setDefaultThreads(1, true);
        }
        start(context, request, key, listener, !restart);
    }

    /** How many downloads run at the same time (the max downloads setting). */
    public int getThreadCount(Context context) {
        return DownloadUtils.getSettings(context).getMaxDownloads();
    }

    @Override
    public void onFinished(String key, DownloadTask2 task) {
        tasks.remove(key, task);
    }

    // ---- running transfers

    public boolean isDownloading(String key) {
        DownloadTask2 task = key != null ? tasks.get(key) : null;
        return task != null && task.isRunning();
    }

    /**
     * A registered task that has stopped running is unregistered here.
     */
    public boolean isRunning(String key) {
        DownloadTask2 task = key != null ? tasks.get(key) : null;
        if (task == null) {
            return false;
        }
        if (task.isRunning()) {
            return true;
        }
        tasks.remove(key, task);
        return false;
    }

    /**
     * The active time (ms) of the transfer running under the key, which the service's timer keeps
     * as the download's active time; -1 when none runs for the key or reading it fails.
     */
    public long getDownloadedSize(String key) {
        long length = -1;
        try {
            DownloadTask2 task = key != null ? tasks.get(key) : null;
            if (task instanceof DownloadTask5) {
                length = ((DownloadTask5) task).downloadInfo.getActiveTime();
            }
        } catch (Throwable ignored) {
        }
        return length;
    }

    /** The battery is low: every running transfer pauses its parts (DatabaseHolder.stopAll). */
    public void onBatteryLow() {
        for (DownloadTask2 task : tasks.values()) {
            task.pauseAll();
        }
    }

    /** The network changed: the paused parts of every running transfer go on (DatabaseHolder.resumeAll). */
    public void onConnectivityChanged() {
        for (DownloadTask2 task : tasks.values()) {
            task.resumeAll();
        }
    }

    /**
     * The service's data-limit check: unregisters every task that no longer runs, as isRunning
     * does for one key, and stops (pauses) every running transfer whose owner reports the
     * data-usage limit of the session as reached; gives the keys of those it stopped.
     */
    public List<String> refresh() {
        List<String> stopped = new ArrayList<>();
        for (Map.Entry<String, DownloadTask2> entry : tasks.entrySet()) {
            if (!entry.getValue().isRunning()) {
                tasks.remove(entry.getKey(), entry.getValue());
            } else if (entry.getValue() instanceof DownloadTask5 && ((DownloadTask5) entry.getValue()).isDataUsageExceededLimitInCurrentSession()) {
                stop(entry.getKey());
                stopped.add(entry.getKey());
            }
        }
        return stopped;
    }

    public void removeTask(String key) {
        if (key != null) {
            tasks.remove(key);
        }
    }

    /**
     * Cancels the transfer running under the key, keeping its files, and unregisters it. True
     * when a task was cancelled.
     */
    public boolean cancelTask(String key) {
        DownloadTask2 task = key != null ? tasks.remove(key) : null;
        if (task != null) {
            task.cancel(false);
            return true;
        }
        return false;
    }

    public boolean cancel(String key) {
        return cancelTask(key);
    }

    /**
     * Pauses the transfer running under the key; its parts stay saved for a resume.
     */
    public void stop(String key) {
        DownloadTask2 task = key != null ? tasks.remove(key) : null;
        if (task != null) {
            task.pause();
        }
    }

    /**
     * Stops the transfer under the key; with deleteFiles it is cancelled and its files deleted,
     * otherwise it is paused.
     */
    public void stop(String key, boolean deleteFiles) {
        if (deleteFiles) {
            DownloadTask2 task = key != null ? tasks.remove(key) : null;
            if (task != null) {
                task.cancel(true);
            }
        } else {
            stop(key);
        }
    }

    /**
     * Cancels the transfer under the key and deletes the files it wrote.
     */
    public void deleteFile(String key) {
        DownloadTask2 task = key != null ? tasks.remove(key) : null;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Takes the download out of the manager: its transfer is cancelled and its rows (the download
     * and its parts) are deleted from the store.
     */
    public void remove(String key) {
        cancelTask(key);
        getStore().remove(key);
    }

    public void removeById(String key) {
        remove(key);
    }

    public void removeDownload(String key) {
        remove(key);
    }

    /**
     * An edited unfinished download keeps the part it holds: where its name or folder differ from
     * the stored ones, the file written so far moves to the new place (when nothing is there).
     */
    public void movePart(DownloadInfo edited) {
        DownloadInfo stored = getDownload(edited.getKey());
        if (stored != null && !stored.isCompleted() && stored.getDownloadedBytes() > 0L) {
            StorageFile part = new StorageFile(stored.getFolder(), stored.getFileName());
            StorageFile target = new StorageFile(edited.getFolder(), edited.getFileName());
            if (part.exists() && !target.exists() && new StorageFile(edited.getFolder()).ensureDirectory()) {
                part.moveTo(target.getFile());
            }
        }
    }

    /** Takes every stored download with this URL out of the manager (see remove). */
    public void removeByUrl(String url) {
        if (url == null) {
            return;
        }
        for (DownloadInfo info : getStore().getDownloads()) {
            if (url.equals(info.getUrl())) {
                remove(info.getKey());
            }
        }
    }

    // ---- stored downloads

    public DownloadInfo getDownload(String key) {
        return getStore().getDownloadInfoByTag(key);
    }

    public List<DownloadInfo> getDownloads(int[] ids, boolean flag) {
        return getStore().getDownloadInfos(ids, flag);
    }

    public List<DownloadInfo> getInfos(Context context, ArrayList<String> keys) {
        return getStore().getDownloadsByTags(context, keys);
    }

    public List<DownloadInfo> getAllInfos(Context context) {
        return getStore().getDownloads(false);
    }

    /** Whether a stored download has this URL. */
    public boolean hasUrl(String url) {
        return getStore().hasDownloadWithUri(url);
    }

    public boolean containsUrl(String url) {
        return getStore().hasDownloadWithUri(url);
    }

    public boolean exists(String url) {
        return getStore().hasDownloadWithUri(url);
    }

    public boolean hasDownload(String url) {
        return getStore().hasDownloadWithUri(url);
    }

    public List<DownloadRecord> getRecordsByName(String name) {
        return getStore().getRecordsByName(name);
    }

    public TreeMap<String, DownloadRecord> getRecordsByFolder(String path, String exceptKey) {
        return getStore().getRecordsByPath(path, exceptKey);
    }

    /** Hashes of the file names stored for the folder, leaving out the download with exceptKey. */
    public Set<Integer> getFileNameHashes(String path, String exceptKey) {
        return getStore().getNamesByPath(path, exceptKey);
    }

    /** Sets the state of every listed download. */
    public void updateStatus(List<String> keys, int state) {
        getStore().updateDownloadStates(keys, state);
    }

    /** Deletes the stored rows (downloads and their parts) of every listed key at once. */
    public void saveAll(List<String> keys) {
        getStore().deleteThreadsAndDownloads(keys);
    }
}
