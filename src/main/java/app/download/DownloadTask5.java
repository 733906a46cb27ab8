package app.download;

import android.content.Context;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class DownloadTask5 implements DownloadTask2, DownloadTask.TaskListener, ThreadTask.ThreadListener {

    public static class TaskException extends Exception {
        public TaskException(Throwable e) {
            super(e);
        }
    }

    public DownloadException downloadError;
    public DownloadTask connectTask;
    public volatile int state;
    public ExecutorService threadPool;
    public ExecutorService monitorExecutor;
    public ExecutorService fileExecutor;
    public ExecutorService controlExecutor;
    public final DownloadInfoCache<Integer, ThreadTask> threadMap = new DownloadInfoCache<>();
    public final Map<Integer, Long> threadProgress = new HashMap<>();
    public boolean stopFlag = false;
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public boolean waiting = false;
    public final TreeMap<Integer, Float> progressFloats = new TreeMap<>();
    public volatile long bytesA = 0L;
    public volatile long bytesB = 0L;
    public volatile int connectMode = 1;
    public boolean cancelPending = false;
    public final Map<Integer, Long> progressLongs = new TreeMap<>();
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
    public final AtomicBoolean canceled = new AtomicBoolean(false);
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final Object monitor = new Object();
    public boolean pendingFlag = false;
    public boolean discardProgress = false;
    public long systemTime = 0L;
    public int initialCount = 0;
    public boolean retryable = false;
    public final AtomicBoolean startedFlag = new AtomicBoolean(false);

    // Periodically flushes the collected per-thread progress to the store while the task runs.
    public final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The loop ends as soon as the state leaves the running set or any stop flag is
                // set. Every failure inside is swallowed, so one bad save does not end monitoring.
                while (isRunning() && !shutdown.get() && !canceled.get() && !finished.get()) {
                    try {
                        synchronized (monitor) {
                            try {
                                // Waits at most 10 seconds per round. A notifyAll from cancel or
                                // stopAndReset wakes it early so the loop re-checks its flags
                                // without waiting out the timeout.
                                monitor.wait(10000L);
                            } catch (Exception e) {
                            }
                        }
                        if (!canceled.get() && !finished.get()) {
                            // Takes a snapshot and clears the shared map while holding its lock.
                            // Writers can keep adding entries during the slower store write that
                            // follows, and nothing collected before the clear is saved twice.
                            Map<Integer, Long> map = new HashMap<>();
                            synchronized (progressLongs) {
                                if (progressLongs.size() > 0) {
                                    map.putAll(progressLongs);
                                    progressLongs.clear();
                                }
                            }
                            if (map.size() > 0) {
                                store.saveThreadProgress(info.ۦۛۦ(), map);
                            }
                            checkProgress();
                        }
                    } catch (Throwable e) {
                    }
                }
            } catch (Throwable e) {
            }
        }
    };

    public final DownloadRequest2 options;
    public final WeakReference<Context> contextRef;
    public final DownloadListener2 listener;
    public final DownloadStore store;
    public final String tag;
    public final DownloadTask2.Callback callback;
    public final List<ThreadTask> threadTasks;
    public final DownloadInfo info;

    public DownloadTask5(Context context, DownloadRequest2 options, DownloadListener2 listener, DownloadStore store,
            String tag, DownloadTask2.Callback callback) {
        this.options = options;
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.store = store;
        this.tag = tag;
        this.callback = callback;
        this.threadTasks = new LinkedList<>();
        this.info = options.getInfo();
        this.initialize();
    }

    /**
     * When discardProgress is set, null is stored in place of the per-thread progress list.
     */
    private void savePartialProgress() {
        try {
            store.saveInfo(info, discardProgress ? null : DownloadUtils.serialize(progressFloats.values()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets finished and wakes the monitor so its loop ends, then moves to state 0 without
     * notifying.
     */
    private void stopAndReset() {
        this.waiting = false;
        this.finished.set(true);
        try {
            synchronized (this.monitor) {
                this.monitor.notifyAll();
            }
        } catch (Exception e) {
        }
        this.updateState(0, false, false);
    }

    private void changeState(int state, boolean notify, boolean force) {
        this.updateState(state, notify, force);
    }

    private void reportProgress(AtomicLong lastTime, long total, ProgressCounter progressCounter) {
        int currentState;
        int count;
        try {
            // report at most once per second
            if (System.currentTimeMillis() - lastTime.get() < 1000L) {
                return;
            }
            lastTime.set(System.currentTimeMillis());
            currentState = state;
            count = progressCounter.getCount();
        } catch (Throwable ex) {
            return;
        }
        // Integer count times the double 100.0 is computed in floating point, so a huge count
        // can't overflow an int. A total of zero gives Infinity or NaN here rather than throwing.
        float percent = (float) (count * 100.0 / total);
        try {
            this.updateProgress(currentState, percent);
        } catch (Throwable ex) {
        }
    }

    /**
     * Any DownloadException marks the task as failed, not retryable. Its state is stored and
     * passed to the listener.
     */
    private void runDownload() {
        try {
            prepareFile(this.info.ۦۖۙ());
            prepareThreads();
            completeTask(true);
        } catch (DownloadException e) {
            waiting = false;
            retryable = false;
            state = e.getState();
            info.ۦۦ۬(state);
            notifyFailed(true);
            listener.onFailed(e, state, 0);
        }
    }

    // Decompresses a gzip/deflate-encoded download into a new file.
    public final void inflateStream() {
        // Runs only when the content encoding names gzip or deflate and the first info check is
        // false.
        if (!info.ۦ۠ۖ() && DownloadUtils.matchesAny(info.ۦۗۡ(), "gzip", "deflate")) {
            StorageFile source = null;
            StorageFile target = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                source = new StorageFile(info.ۦۗۥ(), info.ۦۘ۟());
                target = new StorageFile(info.ۦۗۥ(), DownloadUtils.getTempName(getContext(), info, false));
                final CountingInputStream cis = new CountingInputStream(source.openStream());
                if ("gzip".equalsIgnoreCase(info.ۦۗۡ())) {
                    is = new GZIPInputStream(cis);
                } else {
                    is = new InflaterInputStream(cis, new Inflater(true));
                }
                os = target.getOutputStream();
                final byte[] buffer = new byte[8192];
                long total = source.getLength(false);
                long lastProgressTime = 0L;
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                    // report progress at most once per second
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 1000L) {
                        // The ratio is of compressed bytes read to the source length, so it tracks
                        // input consumed, not bytes written. Integer division truncates, e.g. 512
                        // of 2048 bytes gives 25. A zero or negative length reports 0.
                        float progress = total > 0L ? cis.getCount() * 100L / total : 0.0F;
                        // Clamped at 100 in case more bytes are counted than the reported source
                        // length.
                        listener.onProgress(progress > 100.0F ? 100.0F : progress);
                        lastProgressTime = now;
                    }
                }
                source.close();
                // The rename result gates the store update. While the target is still non-null, a
                // later exception closes it through the catch block.
                if (!target.checkName(source.getName())) {
                    String url = info.ۦۗۥ();
                    String oldName = info.ۦۘ۟();
                    info.ۦۢۡ(target.getSize());
                    info.ۦۦۜ(target.getName());
                    // Clearing target keeps the catch block from closing the file that now backs
                    // the saved info.
                    target = null;
                    store.update(info);
                    DownloadUtils.markComplete(url, oldName, true);
                    listener.onComplete(info.ۦۗۥ(), info.ۦۘ۟(), info.ۦۛۥ());
                }
            } catch (Throwable e) {
                e.printStackTrace();
                DownloadUtils.closeFile(target);
                if (source != null) {
                    // After a failed decompression, an alternate name derived from the encoding
                    // may be applied to the source file. It is only kept when it differs from the
                    // current name and the rename succeeds.
                    String newName = DownloadUtils.getAltName(info.ۦۗۡ(), source.getName());
                    if (!DownloadUtils.matchesAny(newName, source.getName()) && source.checkName(newName)) {
                        info.ۦۦۜ(newName);
                        info.ۦۨ۠(1);
                        store.update(info);
                        listener.onComplete(info.ۦۗۥ(), info.ۦۘ۟(), info.ۦۛۥ());
                    }
                }
            } finally {
                DownloadUtils.closeStream(is);
                DownloadUtils.closeStream(os);
            }
        }
    }

    @Override
    public void cancel(boolean deleteFile) {
        // While the task is in any of these running states, cancel does nothing. Cancellation then
        // only applies before or between those phases.
        if (this.state != 149 && this.state != 150 && this.state != 144 && this.state != 152 && this.state != 151
                && this.state != 153 && this.state != 160 && this.state != 158 && this.state != 170) {
            this.canceled.set(true);
            // notify any waiting threads so they can re-check flags and exit quickly
            try {
                synchronized (this.monitor) {
                    this.monitor.notifyAll();
                }
            } catch (Exception e) {
            }
            // Remembers whether files should be deleted. onConnectCanceled acts on this later.
            this.cancelPending = deleteFile;
            this.bytesB = 0L;
            this.bytesA = 0L;
            info.ۦۤۙ(0L);
            this.downloadError = null;
            this.stopFlag = false;
            this.stopRequested.set(false);
            this.startedFlag.set(false);
            this.waiting = false;
            this.retryable = false;
            DownloadTask task = this.connectTask;
            if (task != null) {
                task.cancel();
            }
            // cancel all thread tasks to stop parallel IO
            for (ThreadTask threadTask : threadTasks) {
                threadTask.cancel();
            }
            // Resources are kept during states 104 and 131. The other states in this range release
            // them right away.
            if (this.state != 104 && this.state != 131) {
                this.releaseResources();
            }
        }
    }

    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        return listener.isDataUsageExceededLimitInCurrentSession();
    }

    @Override
    public boolean isLowBattery(Context context) {
        return listener.isLowBattery(context);
    }

    @Override
    public boolean isRunning() {
        return this.state == 101 || this.state == 102 || this.state == 103 || this.state == 104 || this.state == 131
                || this.state == 149 || this.state == 150 || this.state == 144 || this.state == 152
                || this.state == 151 || this.state == 153 || this.state == 160 || this.state == 158
                || this.state == 170;
    }

    @Override
    public void onConnectCanceled() {
        if (cancelPending) {
            deleteFiles();
        }
        cleanUp();
        state = 107;
        info.ۦۦ۬(state);
        notifyFailed(false);
        listener.onConnectCanceled();
    }

    @Override
    public void onConnectFailed(DownloadException error, int failureStatus, long length) {
        bytesB = 0L;
        bytesA = 0L;
        info.ۦۤۙ(0L);
        // Cancel and pause are checked before the failure is reported. A connection stopped on
        // purpose therefore never reaches onConnectFailed.
        if (connectTask.isCanceled()) {
            onConnectCanceled();
        } else if (connectTask.isPaused()) {
            handlePaused();
        } else {
            state = failureStatus;
            info.ۦۦ۬(state);
            notifyFailed(true);
            listener.onConnectFailed(error, state, length);
        }
    }

    @Override
    public void onConnectPaused() {
        handlePaused();
    }

    @Override
    public void onConnectTorrent(String filePath) {
        state = 139;
        info.ۦۦ۬(state);
        listener.onConnectTorrent(filePath);
    }

    @Override
    public void onConnected(String resourceName, String taskKey, String charset, long totalLength, long length,
            boolean chunked, String extension, int statusCode, String contentType, String etag,
            ArrayList<ThreadInfo> threadInfos, boolean register, String taskName, int maxErrorCount, String signal,
            int statusCode2, int retryCount, String saveLocation, boolean resumable, double version,
            boolean sequenceDownload, boolean maxThreadsD, boolean concurrentDownload, int maxThreads,
            String lastModified, String charset1, boolean hasTransferEncoding, String referrer, String userAgent) {
        systemTime = System.currentTimeMillis();
        initialCount = info.ۦۛۨ();
        info.ۦۤ۠(statusCode2).ۦۧۖ(retryCount).ۦۢ۫(resumable).ۦۧ۠(version).ۦۥۜ(lastModified).ۦۡۡ(charset1)
                .ۦۤ۟(hasTransferEncoding).ۦۥۖ(referrer).ۦۡۜ(userAgent);
        info.ۦۨۗ(charset);
        info.ۦۢۤ(etag);
        options.getInfo().ۦۨ۟(resourceName).ۦۢۨ(signal);
        options.getInfo().ۦۡ۟(taskKey);
        if (!TextUtils.isEmpty(taskName)) {
            options.getInfo().ۦۥۥ(taskName);
        }
        // The count is copied into the info only when it equals exactly 13.
        if (maxErrorCount == 13) {
            options.getInfo().ۦۨۙ(maxErrorCount);
        }
        if (!connectTask.isCanceled()) {
            if (threadInfos != null) {
                for (ThreadInfo threadInfo : threadInfos) {
                    // Stamps every thread record with this download's id before the records are
                    // saved or used.
                    threadInfo.O(info.ۦۛۦ());
                }
            }
            state = 103;
            info.ۦۦ۬(state);
            AtomicBoolean shouldStop = new AtomicBoolean(false);
            AtomicBoolean useExisting = new AtomicBoolean(false);
            AtomicInteger threadCountHolder = new AtomicInteger();
            boolean splitTask = prepareChunks(length, chunked, threadInfos, shouldStop, useExisting,
                    threadCountHolder, sequenceDownload);
            // prepareChunks may ask to stop. The 145 state is set only when the task was split,
            // and every other stop returns silently.
            if (shouldStop.get()) {
                if (splitTask) {
                    stopWithState(145, false, false);
                }
                return;
            }
            // Freshly computed chunking resets the concurrency settings and both counters to 0.
            // Reused chunk data keeps the stored values.
            if (!useExisting.get()) {
                info.ۦۦۨ(concurrentDownload).ۦۨۚ(maxThreads).ۦۨۛ(0).ۦۤۢ(0);
            }
            listener.onConnectedInfo(resourceName, totalLength, info.ۦۘۧ(), chunked, options.getInfo().ۦۗۥ(),
                    options.getInfo().ۦۘ۟(), options.getInfo().ۦۛۥ(), contentType, etag, info.ۦۚۖ(), taskName,
                    options.getInfo().ۦۛ۠(), info.ۦۚ۠(), options.getInfo().ۦۗۧ(), info);
            state = 104;
            info.ۦۦ۬(104);
            int threadCount;
            // A split task may not run more threads than the info allows.
            if (splitTask && threadCountHolder.get() > info.ۦۘ۠()) {
                threadCount = info.ۦۘ۠();
            } else {
                threadCount = threadCountHolder.get();
            }
            ExecutorService service = threadPool;
            // A pool is built only when none exists or the old one was shut down, so a running
            // pool is reused as it is.
            if (service == null || service.isShutdown() || threadPool.isTerminated()) {
                try {
                    if (info.ۦۚۡ() > 0) {
                        // A positive configured limit lowers the thread count. If the first chunk
                        // fails validation, the count is set to that limit.
                        if (info.ۦۚۡ() < threadCount) {
                            threadCount = info.ۦۚۡ();
                        } else if (splitTask && threadTasks.size() > 0) {
                            ThreadInfo threadInfo = threadTasks.get(0).getInfo();
                            if (threadInfo != null && !validateChunk(new AtomicInteger(-1),
                                    DownloadUtils.getRange(threadInfo.ۦۗ۬(), threadInfo.ۦۖۗ()), sequenceDownload)) {
                                threadCount = info.ۦۚۡ();
                            }
                        }
                    }
                } catch (Throwable e) {
                }
                try {
                    int maxThreadCount = DownloadUtils.MAX_THREADS;
                    if (threadCount > maxThreadCount) {
                        threadCount = maxThreadCount;
                    }
                    // The count is capped by MAX_THREADS and then by the number of tasks, so the
                    // pool never has idle core threads. It stays fixed at threadCount workers with
                    // an unbounded queue.
                    if (threadCount > threadTasks.size()) {
                        threadCount = threadTasks.size();
                    }
                    threadPool = new ThreadPoolExecutor(threadCount, threadCount, 2L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>());
                } catch (Throwable e) {
                    // If the fixed pool can't be built, for example because threadCount is 0 and
                    // the constructor throws, this falls back to an unbounded cached pool.
                    threadPool = Executors.newCachedThreadPool();
                }
            }
            // Thread infos are persisted before the tasks are submitted, but only when they were
            // newly created.
            if (!useExisting.get() && threadInfos != null && threadInfos.size() > 0) {
                store.saveThreadInfos(info.ۦۛۦ(), threadInfos);
            }
            for (ThreadTask task : threadTasks) {
                // Submission stops as soon as a cancel or shutdown arrives, which leaves the
                // remaining tasks unsubmitted.
                if (this.canceled.get() || this.shutdown.get()) {
                    break;
                }
                task.setFuture(threadPool.submit(task));
            }
            // Monitoring starts after the tasks. Its loop exits once the state is no longer
            // running.
            getMonitorExecutor().execute(monitorRunnable);
            return;
        }
        onConnectCanceled();
    }

    @Override
    public void onConnecting() {
        state = 102;
        info.ۦۦ۬(state);
        listener.onConnecting();
    }

    @Override
    public void onCreateFile(long length, long total) {
        state = 131;
        info.ۦۦ۬(state);
        listener.onCreateFile(length, total);
    }

    @Override
    public void pause() {
        this.setPaused(true);
    }

    @Override
    public void start() {
        // Resets every per-run flag and counter before the state is set to 101 and listeners are
        // told. A restart after cancel or failure then begins clean.
        this.bytesB = 0L;
        this.bytesA = 0L;
        info.ۦۤۙ(0L);
        this.downloadError = null;
        this.stopFlag = false;
        this.stopRequested.set(false);
        this.waiting = false;
        this.startedFlag.set(false);
        this.retryable = false;
        state = 101;
        info.ۦۦ۬(state);
        this.listener.onStart();
        this.launchTasks();
    }

    @Override
    public boolean isResumable() {
        return this.info.ۦۧۨ();
    }

    @Override
    public synchronized void shutdownAll() {
        try {
            // Tasks are released in reverse order. Each step catches its own errors, so one
            // failing release or executor doesn't stop the rest.
            for (int i = threadTasks.size() - 1; i >= 0; i--) {
                try {
                    threadTasks.get(i).release();
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }
        try {
            // threadPool is not null-checked. If it is null, the catch swallows the error and the
            // other executors still shut down.
            threadPool.shutdownNow();
        } catch (Throwable e) {
        }
        try {
            ExecutorService service = this.fileExecutor;
            if (service != null) {
                service.shutdownNow();
            }
        } catch (Throwable e) {
        }
        try {
            ExecutorService service = this.controlExecutor;
            if (service != null) {
                service.shutdownNow();
            }
        } catch (Throwable e) {
        }
        try {
            ExecutorService service = this.monitorExecutor;
            if (service != null) {
                service.shutdownNow();
            }
        } catch (Throwable e) {
        }
    }
}
