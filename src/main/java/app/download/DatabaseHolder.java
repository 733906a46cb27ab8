/*
 * Keeps an in-memory registry of live download tasks keyed by URL, also called tag, and forwards
 * persistence queries to a DownloadDatabase. Each start path calls canStart, wraps the listener in
 * a CallbackWrapper, builds a DownloadTask5 with the store and this holder as its callback,
 * registers it, then starts it. onFinished removes the entry when a task reports back, and pause,
 * cancel and isRunning can also drop entries. The database field must be set by init or
 * getDatabase before the methods that read it directly, or they throw NullPointerException.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseHolder implements DownloadTask2.Callback {
    /**
     * Created lazily by getInstance using double-checked locking.
     */
    public static DatabaseHolder instance;
    /**
     * ConcurrentHashMap lets stopAll, resumeAll and releaseAll iterate while entries are removed
     * without ConcurrentModificationException.
     */
    public final ConcurrentHashMap<String, DownloadTask2> tasks;
    public DownloadDatabase database;

    public DatabaseHolder() {
        tasks = new ConcurrentHashMap<>();
    }

    public static DatabaseHolder getInstance() {
        if (null == instance) {
            synchronized (DatabaseHolder.class) {
                if (null == instance) {
                    instance = new DatabaseHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Returns -1 when no task is registered for the tag, or when the cast to DownloadTask5 or the
     * lookup throws. Otherwise it returns the byte count from that task's DownloadInfo.
     */
    public long getDownloadedSize(String tag) {
        long length = -1;
        try {
            DownloadTask2 task = tasks.get(tag);
            if (task != null) {
                length = ((DownloadTask5) task).downloadInfo.getDownloadedBytes();
            }
        } catch (Throwable ignored) {}
        return length;
    }

    public List<DownloadInfo> getDownloadInfos(Context context, ArrayList<String> tags) {
        return database.getDownloadInfosFor(context, tags);
    }

    public List<DownloadInfo> getAllDownloadInfos(Context context) {
        return database.getDownloadInfosFrom(context);
    }

    /**
     * This has a side effect: an entry that is present but not running gets shutdownAll and is
     * removed, so a later canStart for that tag succeeds. If anything throws, the result falls
     * back to whether the key is present.
     */
    public boolean isRunning(String tag) {
        try {
            if (tasks.containsKey(tag)) {
                DownloadTask2 task = tasks.get(tag);
                if (task != null && task.isRunning()) {
                    return true;
                } else {
                    if (task != null) {
                        task.shutdownAll();
                    }
                    tasks.remove(tag);
                }
            }
        } catch (Throwable ignored) {
            return tasks.containsKey(tag);
        }
        return false;
    }

    public List<DownloadInfo> getDownloadInfosByTags(List<String> tags) {
        return database.getDownloadInfos(tags);
    }

    public List<DownloadInfo> getDownloadInfosByIds(int[] ids, boolean b) {
        return database.getDownloadInfosByIds(ids, b);
    }

    public Set<Integer> getDownloadIds(String tag, String state) {
        return database.getThreadIds(tag, state);
    }

    public DownloadInfo getDownloadInfo(String sourceUri) {
        return database.getDownloadInfo(sourceUri);
    }

    public List<DownloadInfo> getDownloadInfos(boolean isError) {
        return database.getDownloadInfoList(isError);
    }

    public void deleteDownloadInfo(String sourceUri) {
        database.deleteDownload(sourceUri);
    }

    public void deleteDownloadInfos(List<String> sourceUris) {
        database.deleteDownloads(sourceUris);
    }

    /**
     * Calls canStart with restart false, so a stale registered task makes this throw rather than
     * return quietly.
     */
    public void enqueue(Context context, DownloadRequest2 options, String url, DownloadListener3 listener) {
        if (canStart(url, false)) {
            CallbackWrapper callbackWrapper = new CallbackWrapper(listener);
            DownloadTask5 task = new DownloadTask5(
                    context, options,
                    callbackWrapper,
                    DownloadStore.getInstance(context),
                    url,
                    this);
            tasks.put(url, task);
            // Here the new task is started, as in start and startWithThreads.
            task.start();
        }
    }

    public List<DownloadRecord> getDownloadRecords(String tag) {
        return database.getDownloadRecords(tag);
    }

    public TreeMap<String, DownloadRecord> getDownloadRecordMap(String tag, String itemTag) {
        return database.getRecordMap(tag, itemTag);
    }

    /**
     * With restart true, a registered task that is not running makes canStart return false instead
     * of throwing, so nothing new starts.
     */
    public void start(Context context, DownloadRequest2 options, String url, DownloadListener3 listener, boolean restart) {
        if (canStart(url, restart)) {
            CallbackWrapper callbackWrapper = new CallbackWrapper(listener);
            DownloadTask2 task = new DownloadTask5(
                    context, options,
                    callbackWrapper,
                    DownloadStore.getInstance(context),
                    url,
                    this);
            tasks.put(url, task);
            task.start();
        }
    }

    public DownloadDatabase getDatabase() {
        if (database == null) {
            database = DownloadDatabase.getInstance(DownloadUtils.getAppContext());
        }
        return database;
    }

    /**
     * Returns true only when a non-null task was cancelled. The entry is removed in either case.
     */
    public boolean cancelTask(String tag, boolean interrupt) {
        boolean isCancelled = false;
        if (tasks.containsKey(tag)) {
            DownloadTask2 task = tasks.get(tag);
            if (task != null) {
                task.cancel(interrupt);
                isCancelled = true;
            }
            tasks.remove(tag);
        }
        return isCancelled;
    }

    @Override
    public void onFinished(String tag, DownloadTask2 task) {
        tasks.remove(tag);
    }

    /**
     * Cases: with no entry it returns true; with a running entry it logs and returns false; with a
     * stopped entry and restart true it returns false; with a stopped entry and restart false it
     * throws IllegalStateException. For example, tag present, isRunning false and restart false
     * throws.
     */
    public final boolean canStart(String tag, boolean restart) {
        DownloadTask2 task;
        if (tasks.containsKey(tag)) {
            task = tasks.get(tag);
            if (task != null) {
                if (task.isRunning() || restart) {
                    Logger.info("DatabaseHolder", "Task has been started!");
                    return false;
                } else {
                    throw new IllegalStateException("Downloader instance with same tag has not been destroyed!");
                }
            }
        }
        return true;
    }

    /**
     * Goes through getDatabase, so this works before init, unlike the methods that read the field
     * directly.
     */
    public boolean isDownloaded(String url) {
        return getDatabase().dao.hasDownloadWithUri(url);
    }

    public void stopAll() {
        for (DownloadTask2 task : tasks.values()) {
            task.pauseAll();
        }
    }

    public void resumeAll() {
        for (DownloadTask2 task : tasks.values()) {
            task.resumeAll();
        }
    }

    public void releaseAll() {
        for (DownloadTask2 task : tasks.values()) {
            task.shutdownAll();
        }
    }

    public void setThreadCount(List<String> urls, int threadCount) {
        database.setThreadCount(urls, threadCount);
    }

    public void setThreadCount(String url, int threadCount) {
        database.setThreadCount(url, threadCount);
    }

    /**
     * The entry is removed even when the task was not running. True is returned only if a running
     * task was actually paused.
     */
    public boolean pauseTask(String tag) {
        boolean isPaused = false;
        if (tasks.containsKey(tag)) {
            DownloadTask2 downloadTask = tasks.get(tag);
            if (downloadTask != null && downloadTask.isRunning()) {
                downloadTask.pause();
                isPaused = true;
            }
            tasks.remove(tag);
        }
        return isPaused;
    }

    public void removeTask(String tag) {
        try {
            tasks.remove(tag);
        } catch (Exception ignored) {}
    }

    public void init(Context context) {
        database = DownloadDatabase.getInstance(context);
    }

    public void startWithThreads(Context context, DownloadRequest2 downloadOptions,
                                 boolean restart, boolean forceSingleThread,
                                 String url, DownloadListener3 listener) {
        // canStart always gets false here, whatever restart is. The restart flag only reaches
        // startWithThreadCount.
        if (canStart(url, false)) {
            CallbackWrapper callbackWrapper = new CallbackWrapper(listener);
            DownloadTask5 task = new DownloadTask5(
                    context, downloadOptions,
                    callbackWrapper,
                    DownloadStore.getInstance(context),
                    url,
                    this);
            tasks.put(url, task);
            // Any range support other than NO uses the configured maximum. For example,
            // rangeSupport NO with defaultThreads 1 starts one thread.
            int threadCount = downloadOptions.getInfo().getRangeSupport() != TriState.NO
                    ? downloadOptions.getConfig().getMaxThreads()
                    : downloadOptions.getInfo().getDefaultThreads();
            task.startWithThreadCount(threadCount, restart, forceSingleThread);
        }
    }
}
