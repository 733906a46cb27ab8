/*
 * Runs one download from connection to finished file: start queues a ConnectTask whose callbacks
 * lead to onConnected, where prepareThreads splits the byte range or segment list into ThreadInfo
 * records and RangeDownloadTask workers, which run on a sized pool while monitorRunnable flushes
 * their progress to the store. Workers report back through onProgress, onError, scheduleNext,
 * onPaused and onCancelled. Once every worker is complete, scheduleNext decrypts or inflates a
 * single file, or, through stopAndReset and handleState, joins, decrypts and converts part files
 * with FFmpeg. The volatile status code, the flag fields and threadTasks are shared across these
 * threads. finish persists the info, shuts every executor down and tells the callback.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.InputStream;
import java.io.FileNotFoundException;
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
import com.aspsine.multithreaddownload.R$string;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.Statistics;
import java.io.BufferedOutputStream;
import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DownloadTask5 implements DownloadTask2, DownloadTask.TaskListener, ThreadTask.ThreadListener {

    public static class TaskException extends Exception {
        public TaskException(Throwable e) {
            super(e);
        }
    }

    /**
     * Assigned in connect() before the ConnectTask is queued, so cancel() and pause() can reach
     * it; both check it for null. onConnected and onConnectFailed read it without a check, because
     * they run only as callbacks of that task. In those callbacks its own canceled or paused state
     * wins over the result being reported.
     */
    public DownloadTask connectTask;

    /**
     * Fraction from 0 to 1 of each worker's block, keyed by thread id. onProgress fills it only
     * when the total size is known. resetState seeds it from the info's saved map, and
     * finish(true) copies it back into the info before the store update, so a resumed task starts
     * from the last reported fractions.
     */
    public final TreeMap<Integer, Float> threadProgress = new TreeMap<>();
    public boolean stopFlag = false;
    /**
     * Cleared by start() and cancel() together with the other per-run flags.
     */
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public boolean waiting = false;
    /**
     * Its values, in ascending key order, are what savePartialProgress serializes into the store,
     * unless discardProgress is set.
     */
    public final TreeMap<Integer, Float> progressFloats = new TreeMap<>();
    /**
     * Holds the deleteFile argument of the last cancel(); onConnectCanceled deletes the download's
     * files only when it is true.
     */
    public boolean cancelPending = false;
    /**
     * Together with canceled, finished and pauseRequested, this forms the exit test of the
     * monitorRunnable loop.
     */
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
    public final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Set by stopAndReset, and by the compareAndSet in scheduleNext, which lets only one caller
     * start the join of a segmented download when the last parts end together.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * monitorRunnable waits on this object between flushes. cancel, pause and stopAndReset call
     * notifyAll on it so the loop re-checks its flags at once instead of sleeping out the ten
     * seconds.
     */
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
                // The loop ends as soon as the state leaves the running set or any stop flag (a
                // pause request too) is set. Every failure inside is swallowed, so one bad save
                // does not end monitoring.
                while (isRunning() && !shutdown.get() && !canceled.get() && !finished.get() && !pauseRequested.get()) {
                    try {
                        synchronized (monitor) {
                            try {
                                // Wait of up to 10 seconds, so the store sees progress at most
                                // about every ten seconds. A notifyAll from cancel, pause or
                                // stopAndReset ends the wait early, and an interrupt is swallowed,
                                // so the loop condition is re-tested either way.
                                monitor.wait(10000L);
                            } catch (Exception e) {
                            }
                        }
                        // The lock on progressBytes is held only to copy and clear the map; the
                        // store write happens outside it, so onProgress, which writes the same map
                        // under the same lock, is not blocked by disk work. Only the latest
                        // blockDone per thread between two flushes reaches the store.
                        if (!canceled.get() && !finished.get()) {
                            Map<Integer, Long> map = new HashMap<>();
                            synchronized (progressBytes) {
                                if (progressBytes.size() > 0) {
                                    map.putAll(progressBytes);
                                    progressBytes.clear();
                                }
                            }
                            if (map.size() > 0) {
                                store.updateThreadsFinished(downloadInfo.getKey(), map);
                            }
                            // Runs on every cycle, even when no worker reported bytes since the
                            // last flush, so the serialized fractions are rewritten each time.
                            savePartialProgress();
                        }
                    } catch (Throwable e) {
                    }
                }
            } catch (Throwable e) {
            }
        }
    };

    /**
     * Weak, so this task does not keep an Activity alive; getContext falls back to the application
     * context once it is cleared.
     */
    public final WeakReference<Context> contextRef;
    public final DownloadListener2 listener;
    public final DownloadStore store;
    public final String tag;
    public final DownloadTask2.Callback callback;
    /**
     * A LinkedList, so the get(i) calls in shutdownAll, onError and the staggering loop walk the
     * list each time. prepareThreads clears and rebuilds it, and scheduleNext replaces entries in
     * place with copies.
     */
    public final List<ThreadTask> threadTasks;

    /**
     * Fields are set before resetState runs, because resetState reads the info's download limit
     * and saved thread progress.
     */
    public DownloadTask5(Context context, DownloadRequest2 options, DownloadListener2 listener, DownloadStore store,
            String tag, DownloadTask2.Callback callback) {
        this.request = options;
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.store = store;
        this.tag = tag;
        this.callback = callback;
        this.threadTasks = new LinkedList<>();
        this.downloadInfo = options.getInfo();
        // Picks the throttle divisor from the download limit and clears all per-run counters and
        // flags.
        this.resetState();
    }

    /**
     * Passes null instead of serialized fractions when discardProgress is set. Failures are
     * printed and not rethrown, so the monitor loop that calls it every cycle keeps going after a
     * bad save.
     */
    private void savePartialProgress() {
        try {
            store.updateProgress(downloadInfo, discardProgress ? null : DownloadUtils.serialize(progressFloats.values()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the run finished and wakes the monitor so its loop exits, then calls handleState with
     * state 0. Zero leaves status unchanged, skips checkFiles, and reaches handleState's final
     * branch, which chooses 144 or 149 from the converting and post-convert flags and joins the
     * parts from scratch.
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
        this.handleState(0, false, false);
    }

    private void changeState(int state, boolean notify, boolean force) {
        this.handleState(state, notify, force);
    }

    /**
     * Reports at most once per second: a call within 1000 ms of lastTime returns at once. Example:
     * count 512 of total 2048 gives 512 * 100.0 / 2048 = 25.0, published with the status read at
     * that moment. Any failure reading the counter, and any failure of publishProgress, is
     * swallowed.
     */
    private void reportProgress(AtomicLong lastTime, long total, ProgressCounter progressCounter) {
        int currentState;
        long count;
        try {
            // report at most once per second
            if (System.currentTimeMillis() - lastTime.get() < 1000L) {
                return;
            }
            lastTime.set(System.currentTimeMillis());
            currentState = status;
            count = progressCounter.getCount();
        } catch (Throwable ex) {
            return;
        }
        // The count times the double 100.0 is computed in floating point. A total of zero gives
        // Infinity or NaN here rather than throwing.
        float percent = (float) (count * 100.0 / total);
        try {
            this.publishProgress(currentState, percent);
        } catch (Throwable ex) {
        }
    }

    /**
     * Runs the decrypting copy with the info's additional fields, then the optional move to
     * another folder, then markDownloading(true), which persists status 105 and calls
     * finish(false). A DownloadError, such as the 171 thrown by download(Map), is turned into the
     * task's status; finish(true) then saves progress and releases workers before the listener
     * hears of the failure.
     */
    private void runDownload() {
        try {
            download(this.downloadInfo.getAdditionalFieldsMap());
            moveFinishedFiles();
            markDownloading(true);
        } catch (DownloadError e) {
            waiting = false;
            retryable = false;
            status = e.getErrorCode();
            downloadInfo.setStatus(status);
            finish(true);
            listener.onFailed(e, status, 0);
        }
    }

    // Decompresses a gzip/deflate-encoded download into a new file.
    public final void inflateStream() {
        // Runs only for a download that is not segmented and whose meta info names gzip or
        // deflate; any other info leaves the file untouched. The inflated data goes to a temporary
        // name in the same folder, which then replaces the original.
        if (!downloadInfo.isSegmented() && DownloadUtils.matchesAny(downloadInfo.getMetaInfo(), "gzip", "deflate")) {
            StorageFile source = null;
            StorageFile target = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                source = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
                target = new StorageFile(downloadInfo.getFolder(), DownloadUtils.getTempName(getContext(), downloadInfo, false));
                // The counting stream sits under the decompressor, so the count is compressed
                // bytes consumed. That is why progress is measured against the source file's
                // length rather than the inflated output.
                final CountingInputStream cis = new CountingInputStream(source.openInputStream());
                if ("gzip".equalsIgnoreCase(downloadInfo.getMetaInfo())) {
                    is = new GZIPInputStream(cis);
                } else {
                    is = new InflaterInputStream(cis, new Inflater(true));
                }
                os = target.openOutputStream();
                final byte[] buffer = new byte[8192];
                long total = source.getLength(false);
                long lastProgressTime = 0L;
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                    // report progress at most once per second
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 1000L) {
                        // Integer arithmetic on the compressed count: 300 bytes read of a
                        // 1200-byte source gives 300 * 100 / 1200 = 25. An unknown length of 0
                        // reports 0, and the value is capped at 100 before it reaches the
                        // listener.
                        float progress = total > 0L ? cis.getCount() * 100L / total : 0.0F;
                        listener.onProgressPercent(progress > 100.0F ? 100.0F : progress);
                        lastProgressTime = now;
                    }
                }
                // The source is deleted first so the target can take its name. When that rename
                // fails, the info is pointed at the target's folder and name, the store is
                // updated, the old name is passed to removeOldFile, and the listener gets the new
                // location. target is set to null so the catch block below cannot close it.
                source.delete();
                if (!target.renameTo(source.getName())) {
                    String url = downloadInfo.getFolder();
                    String oldName = downloadInfo.getFileName();
                    downloadInfo.setFolder(target.getParent());
                    downloadInfo.setFileName(target.getName());
                    target = null;
                    store.update(downloadInfo);
                    DownloadUtils.removeOldFile(url, oldName, true);
                    listener.onServerInfo(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getFileType());
                }
            } catch (Throwable e) {
                e.printStackTrace();
                DownloadUtils.closeFile(target);
                if (source != null) {
                    String newName = DownloadUtils.getAltName(downloadInfo.getMetaInfo(), source.getName());
                    if (!DownloadUtils.matchesAny(newName, source.getName()) && source.renameTo(newName)) {
                        downloadInfo.setFileName(newName);
                        downloadInfo.setFileType(1);
                        store.update(downloadInfo);
                        listener.onServerInfo(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getFileType());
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
        // Ignored while status is one of the codes the file-processing steps set, such as 149 in
        // prepareFiles, 152 in convertMedia, 158 in moveFinishedFiles or 170 in download; a join
        // or conversion in progress cannot be cancelled through here.
        if (this.status != 149 && this.status != 150 && this.status != 144 && this.status != 152 && this.status != 151
                && this.status != 153 && this.status != 160 && this.status != 158 && this.status != 170) {
            // Setting canceled and waking the monitor first makes the flush loop stop before the
            // per-run fields below are reset.
            this.canceled.set(true);
            // notify any waiting threads so they can re-check flags and exit quickly
            try {
                synchronized (this.monitor) {
                    this.monitor.notifyAll();
                }
            } catch (Exception e) {
            }
            // Remembered so that onConnectCanceled, which runs when the connect task reports the
            // cancel, knows whether to delete the files.
            this.cancelPending = deleteFile;
            this.lastSpeedBytes = 0L;
            this.lastSpeedTime = 0L;
            // Zeroing the resume offset together with lastSpeedBytes and lastSpeedTime restarts
            // the throttle window from scratch on the next run.
            downloadInfo.setResumeOffset(0L);
            this.lastError = null;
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
            // In status 104, set in onConnected just before workers are submitted, and in 131, set
            // by onCreateFile, the executors are left running; only the per-worker cancel calls
            // above stop the work in those states.
            if (this.status != 104 && this.status != 131) {
                this.shutdownAll();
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

    /**
     * True for the connect-phase codes 101 to 104, for 131 and for the file-processing codes that
     * cancel and pause refuse to interrupt. monitorRunnable keeps flushing only while this holds.
     */
    @Override
    public boolean isRunning() {
        return this.status == 101 || this.status == 102 || this.status == 103 || this.status == 104 || this.status == 131
                || this.status == 149 || this.status == 150 || this.status == 144 || this.status == 152
                || this.status == 151 || this.status == 153 || this.status == 160 || this.status == 158
                || this.status == 170;
    }

    /**
     * Shared end of a cancelled connection: it deletes files only if cancel(true) asked for it,
     * then uses status 107, the same code onPaused ends with. finish(false) skips the store
     * update, so no progress is written for a cancelled run.
     */
    @Override
    public void onConnectCanceled() {
        if (cancelPending) {
            deleteFiles();
        }
        shutdownAll();
        status = 107;
        downloadInfo.setStatus(status);
        finish(false);
        listener.onConnectCanceled();
    }

    @Override
    public void onConnectFailed(DownloadError error, int failureStatus, long length) {
        // Throttle state is reset before anything else, so a later start does not inherit the
        // failed run's window.
        lastSpeedBytes = 0L;
        lastSpeedTime = 0L;
        downloadInfo.setResumeOffset(0L);
        // A failure reported after the user cancelled or paused is reported as that cancel or
        // pause, not as an error; only a real failure stores its status and reaches
        // onConnectFailed of the listener.
        if (connectTask.isCanceled()) {
            onConnectCanceled();
        } else if (connectTask.isPaused()) {
            onPaused();
        } else {
            status = failureStatus;
            downloadInfo.setStatus(status);
            finish(true);
            listener.onConnectFailed(error, status, length);
        }
    }

    @Override
    public void onConnectPaused() {
        onPaused();
    }

    /**
     * Only records status 139 and forwards the file path; finish is not called, so workers and
     * executors are left as they are.
     */
    @Override
    public void onConnectTorrent(String filePath) {
        status = 139;
        downloadInfo.setStatus(status);
        listener.onConnectTorrent(filePath);
    }

    @Override
    public void onConnected(String resourceName, String taskKey, String charset, long totalLength, long length,
            boolean chunked, String extension, int statusCode, String contentType, String etag,
            ArrayList<ThreadInfo> threadInfos, boolean register, String taskName, int maxErrorCount, String signal,
            int statusCode2, int retryCount, String saveLocation, boolean resumable, double version,
            boolean sequenceDownload, boolean maxThreadsD, boolean concurrentDownload, int maxThreads,
            String lastModified, String charset1, boolean hasTransferEncoding, String referrer, String userAgent) {
        // Start time and completed count of this run are captured before the info is updated with
        // the connect results.
        systemTime = System.currentTimeMillis();
        initialCount = downloadInfo.getEffectiveCompletedCount();
        // Copies the connection's findings into the info and the request's info before any thread
        // is prepared, so prepareThreads, the listener call and the stored rows all see them.
        downloadInfo.setLinkType(statusCode2).setStreamType(retryCount).setPostConvert(resumable).setDuration(version).setMetadataJson(lastModified).setHeadersJson(charset1)
                .setConfirmed(hasTransferEncoding).setInitialUrl(referrer).setResponseHeadersJson(userAgent);
        downloadInfo.setUserAgent(charset);
        downloadInfo.setContentEncoding(etag);
        request.getInfo().setUrl(resourceName).setSourceName(signal);
        request.getInfo().setTag(taskKey);
        if (!TextUtils.isEmpty(taskName)) {
            request.getInfo().setReferer(taskName);
        }
        if (maxErrorCount == 13) {
            request.getInfo().setPriority(maxErrorCount);
        }
        // A cancel that arrived while the connection was being set up falls through to
        // onConnectCanceled at the end of the method instead of starting workers.
        if (!connectTask.isCanceled()) {
            if (threadInfos != null) {
                // Each record gets this download's key before prepareThreads and the later insert
                // persist them, so the rows are found again by key.
                for (ThreadInfo threadInfo : threadInfos) {
                    threadInfo.setKey(downloadInfo.getKey());
                }
            }
            status = 103;
            downloadInfo.setStatus(status);
            AtomicBoolean shouldStop = new AtomicBoolean(false);
            AtomicBoolean useExisting = new AtomicBoolean(false);
            AtomicInteger threadCountHolder = new AtomicInteger();
            // prepareThreads rebuilds threadTasks and returns whether the parts carry their own
            // links. It sets shouldStop when the download already finished or failed, and
            // useExisting when stored records were resumed, and it puts the chosen worker count in
            // threadCountHolder.
            boolean splitTask = prepareThreads(length, chunked, threadInfos, shouldStop, useExisting,
                    threadCountHolder, sequenceDownload);
            if (shouldStop.get()) {
                if (splitTask) {
                    // For a split with links, the only way shouldStop is set is that every part
                    // was already complete; prepareThreads leaves the join to this caller, which
                    // starts it through handleState with 145.
                    handleState(145, false, false);
                }
                return;
            }
            if (!useExisting.get()) {
                // A fresh split resets the converting flag, the total and completed counts and
                // segment progress; a resumed one keeps the stored values.
                downloadInfo.setConverting(concurrentDownload).setTotalCount(maxThreads).setCompletedCount(0).setSegmentProgress(0);
            }
            listener.onDownloadInfo(resourceName, totalLength, length, chunked, request.getInfo().getFolder(),
                    request.getInfo().getFileName(), request.getInfo().getFileType(), contentType, etag, downloadInfo.getDefaultThreads(), taskName,
                    request.getInfo().getPriority(), downloadInfo.getMaxThreads(), request.getInfo().getSourceName(), downloadInfo);
            status = 104;
            downloadInfo.setStatus(104);
            int threadCount;
            // A split with links uses at most getRetryCountOverride workers at once; otherwise the
            // count prepareThreads chose is used.
            if (splitTask && threadCountHolder.get() > downloadInfo.getRetryCountOverride()) {
                threadCount = downloadInfo.getRetryCountOverride();
            } else {
                threadCount = threadCountHolder.get();
            }
            ExecutorService service = threadExecutor;
            // A pool is built only when none is usable, so a live pool from an earlier run keeps
            // its size.
            if (service == null || service.isShutdown() || threadExecutor.isTerminated()) {
                try {
                    // A selected index above 0 lowers the count to that index. For a split with
                    // links it also applies when checkHostLimit does not recognise the host of the
                    // first part's link.
                    if (downloadInfo.getSelectedIndex() > 0) {
                        if (downloadInfo.getSelectedIndex() < threadCount) {
                            threadCount = downloadInfo.getSelectedIndex();
                        } else if (splitTask && threadTasks.size() > 0) {
                            ThreadInfo threadInfo = threadTasks.get(0).getInfo();
                            if (threadInfo != null && !checkHostLimit(new AtomicInteger(-1),
                                    DownloadUtils.getRange(threadInfo.getUriResoluted(), threadInfo.getUrl()), sequenceDownload)) {
                                threadCount = downloadInfo.getSelectedIndex();
                            }
                        }
                    }
                } catch (Throwable e) {
                }
                try {
                    // Clamped to MAX_THREADS and then to the number of workers; 16 requested with
                    // 5 workers gives a fixed pool of 5. With no workers the size becomes 0,
                    // ThreadPoolExecutor rejects a maximum of 0 with IllegalArgumentException, and
                    // the catch falls back to a cached pool.
                    int maxThreadCount = DownloadUtils.MAX_THREADS;
                    if (threadCount > maxThreadCount) {
                        threadCount = maxThreadCount;
                    }
                    if (threadCount > threadTasks.size()) {
                        threadCount = threadTasks.size();
                    }
                    threadExecutor = new ThreadPoolExecutor(threadCount, threadCount, 2L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>());
                } catch (Throwable e) {
                    threadExecutor = Executors.newCachedThreadPool();
                }
            }
            // Records from the connection are stored only for a fresh split; a resumed download
            // already has its rows.
            if (!useExisting.get() && threadInfos != null && threadInfos.size() > 0) {
                store.insertThreadsWithTag(downloadInfo.getKey(), threadInfos);
            }
            // Submission stops as soon as a cancel or shutdown is seen, so a cancel during this
            // loop leaves the remaining workers unsubmitted.
            for (ThreadTask task : threadTasks) {
                if (this.canceled.get() || this.shutdown.get()) {
                    break;
                }
                task.setFuture(threadExecutor.submit(task));
            }
            // The flush loop starts only after the workers were submitted, on the single
            // background thread.
            getBgExecutor().execute(monitorRunnable);
            return;
        }
        onConnectCanceled();
    }

    @Override
    public void onConnecting() {
        status = 102;
        downloadInfo.setStatus(status);
        listener.onConnecting();
    }

    @Override
    public void onCreateFile(long length, long total) {
        status = 131;
        downloadInfo.setStatus(status);
        listener.onCreateFile(length, total);
    }

    @Override
    public void pause() {
        // A user pause: pause(true) also clears lastError and the stopped flag.
        this.pause(true);
    }

    /**
     * Starts the task with at most threadCount parts; restart marks the run as a start over, and
     * forceSingleThread runs it over one connection.
     */
    public void startWithThreadCount(int threadCount, boolean restart, boolean forceSingleThread) {
        downloadInfo.setMaxThreads(threadCount);
        this.singleThread = forceSingleThread;
        this.restarting = restart;
        start();
    }

    @Override
    public void start() {
        this.lastSpeedBytes = 0L;
        this.lastSpeedTime = 0L;
        downloadInfo.setResumeOffset(0L);
        this.lastError = null;
        this.stopFlag = false;
        this.stopRequested.set(false);
        this.waiting = false;
        this.startedFlag.set(false);
        this.retryable = false;
        status = 101;
        downloadInfo.setStatus(status);
        this.listener.onDownloadStarted();
        this.connect();
    }

    @Override
    public boolean isResumable() {
        return this.downloadInfo.hasDownloadLimit();
    }

    @Override
    public synchronized void shutdownAll() {
        try {
            for (int i = threadTasks.size() - 1; i >= 0; i--) {
                try {
                    threadTasks.get(i).release();
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }
        try {
            threadExecutor.shutdownNow();
        } catch (Throwable e) {
        }
        try {
            ExecutorService service = this.cachedExecutor;
            if (service != null) {
                service.shutdownNow();
            }
        } catch (Throwable e) {
        }
        try {
            ExecutorService service = this.executor;
            if (service != null) {
                service.shutdownNow();
            }
        } catch (Throwable e) {
        }
        try {
            ExecutorService service = this.bgExecutor;
            if (service != null) {
                service.shutdownNow();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Minimum delay given to a worker resubmitted by onError.
     */
    private static final int THREAD_RETRY_DELAY_MS = 3000;
    /**
     * HTTP status 416, seen as an error's sub-code.
     */
    private static final int RANGE_NOT_SATISFIABLE_CODE = 416;
    /**
     * Multiplied by the download limit in throttle to give the byte allowance of one half-second
     * window.
     */
    private static final long MIN_BYTES_PER_THREAD = 512L;
    /**
     * Upper bound written as the user thread count after a failed run with more than this many
     * workers.
     */
    private static final int FALLBACK_THREAD_COUNT = 4;

    public final DownloadInfo downloadInfo;
    public final DownloadRequest2 request;
    /**
     * Workers waiting for a retry, keyed by thread index; onError adds them, and scheduleNext
     * restarts the first one each time it is called.
     */
    public final DownloadInfoCache<Integer, ThreadTask> pendingThreads = new DownloadInfoCache<>();
    /**
     * Length of every part that was already complete when prepareThreads ran, keyed by thread id;
     * getBytesBefore and hasDataBefore count these parts, which have no worker. finish clears it.
     */
    public final Map<Integer, Long> completedBytes = new HashMap<>();

    public ExecutorService threadExecutor;
    public ExecutorService cachedExecutor;
    public ExecutorService pollExecutor;
    public ExecutorService resumeExecutor;
    /**
     * Volatile because workers, the monitor loop and the executor threads read and write it.
     */
    public volatile int status;
    public DownloadError lastError;
    public boolean rangeNotSatisfiable = false;
    public final AtomicBoolean failed = new AtomicBoolean(false);
    public boolean retryPending = false;
    /**
     * Start time and resume-offset value of the current throttle window, reset to 0 by start,
     * cancel and pause.
     */
    public volatile long lastSpeedTime = 0L;
    public volatile long lastSpeedBytes = 0L;
    /**
     * Divides every amount throttle returns; resetState sets it from the download limit.
     */
    public volatile int speedDivisor = 1;

    public boolean deleteOnStop = false;
    /**
     * Latest blockDone per thread id since the last monitor flush; it is its own lock for
     * onProgress and monitorRunnable.
     */
    public final Map<Integer, Long> progressBytes = new TreeMap<>();
    /**
     * When set, getBytesBefore answers 0 and hasDataBefore answers true; resetState and a manual
     * pause clear it.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    public boolean singleThread = false;
    public long speedStartTime = 0L;
    public int speedStartBytes = 0;
    public boolean errorRaised = false;
    public final AtomicBoolean progressed = new AtomicBoolean(false);

    @Override
    public void scheduleNext() {
        // In single-thread mode the listener first hears the completed count.
        if (singleThread)
            listener.onStatusChanged(downloadInfo.getCompletedCount());

        // A worker parked for retry is restarted before anything else, and the method returns. The
        // completion check below runs only on a call where no retry was pending or the parked
        // worker no longer sits in threadTasks.
        try {
            // Restart a thread that was queued for retry, if any.
            if (pendingThreads.size() > 0) {
                Map.Entry<Integer, ThreadTask> entry = pendingThreads.removeFirst();

                if (entry != null) {
                    ThreadTask pending = entry.getValue();
                    int pos = threadTasks.indexOf(pending);

                    if (pos != -1) {
                        // A fresh copy takes the old worker's slot, so iteration and indexOf
                        // elsewhere see the new worker, and the finished one is never submitted
                        // again.
                        ThreadTask fresh = pending.copy();
                        threadTasks.set(pos, fresh);
                        fresh.setFuture(threadExecutor.submit(fresh));
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            // A failed restart is kept as lastError, so the failure branch at the end can report
            // it once no worker is active.
            lastError = new DownloadError(t);
        }

        // allCompleted is also true when threadTasks is empty.
        if (allCompleted()) {
            if (singleThread) {
                // The decrypting copy runs off this thread on the cached executor.
                getCachedExecutor().execute(() -> runDownload());
            } else if (downloadInfo.isSegmented()) {
                // The parts of a stream sit in their own files: join (and decrypt) them, once,
                // though the last parts may end at the same time.
                if (finished.compareAndSet(false, true)) getCachedExecutor().execute(() -> stopAndReset());
            } else {
                Map<String, String> headers = downloadInfo.getAdditionalFieldsMap();

                // Decryption runs only when the info's additional fields hold a key or an iv.
                // Otherwise inflateStream runs, and it changes nothing unless the meta info names
                // gzip or deflate.
                if (headers == null || headers.size() <= 0 || (TextUtils.isEmpty(headers.get("key")) && TextUtils.isEmpty(headers.get("iv")))) {
                    inflateStream();
                } else {
                    try {
                        download(headers);
                    } catch (DownloadError e) {
                        retryPending = false;
                        errorRaised = false;
                        status = e.getErrorCode();
                        downloadInfo.setStatus(status);
                        finish(true);
                        listener.onFailed(e, status, 0);
                        return;
                    }
                }

                // After a successful decrypt or inflate, the file may be moved, and
                // markDownloading(true) stores status 105 and finishes the task.
                moveFinishedFiles();
                markDownloading(true);
            }

            return;
        }

        // canRecover(0) is true only when no worker is active, because its first branch needs
        // error code 121. The stored error is then reported once: with its own code for a local
        // source or a fatal code, otherwise as 108.
        if (canRecover(0) && lastError != null) {
            retryPending = false;
            errorRaised = false;
            status = DownloadUtils.isLocalSource(downloadInfo.getUrl(), downloadInfo.getReferer()) || DownloadUtils.isFatalError(lastError.getErrorCode()) ? lastError.getErrorCode() : 108;
            downloadInfo.setStatus(status);
            finish(true);
            listener.onFailed(new DownloadError(lastError), status, 0);
            lastError = null;
        }
    }

    /** The bytes the download's other parts hold: with a part's own, the download's. */
    @Override
    public long getBytesBefore(int threadId) {
        if (singleThread || stopped.get())
            return 0L;

        // Example: completedBytes {0: 100}, worker 1 holds 40 and worker 2 holds 60; for threadId
        // 2 the total is 100 + 40 = 140. Entries of 0 or less are skipped.
        long total = 0L;

        for (Map.Entry<Integer, Long> entry : completedBytes.entrySet()) {
            if (entry.getKey() != threadId && entry.getValue() > 0L)
                total += entry.getValue();
        }

        for (ThreadTask thread : threadTasks) {
            if (thread.getIndex() != threadId && thread.getDownloadedBytes() > 0L)
                total += thread.getDownloadedBytes();
        }

        return total;
    }

    @Override
    public boolean hasProgressed() {
        return progressed.get();
    }

    @Override
    public boolean hasDataBefore(int threadId) {
        // Single-thread mode, a stopped task and thread 0 always count as having data before them.
        if (singleThread || stopped.get())
            return true;

        if (threadId == 0)
            return true;

        // Otherwise the part just before must hold bytes: either as a complete part in
        // completedBytes, or as the worker with index threadId - 1. It is false when that worker
        // has downloaded nothing or no worker has that index.
        Long prev = completedBytes.get(threadId - 1);

        if (prev != null && prev > 0L)
            return true;

        for (ThreadTask t : threadTasks) {
            if (t.getIndex() == threadId - 1)
                return t.getDownloadedBytes() > 0L;
        }

        return false;
    }

    @Override
    public synchronized ChunkWriter createFile(String basePath, String fileName, long size) throws Exception {
        new StorageFile(basePath).ensureDirectory();
        ChunkWriter rf = new StorageFile(basePath, fileName).openRandomAccess(getContext(), true);
        rf.setLength(size);
        return rf;
    }

    @Override
    public void pauseAll() {
        for (ThreadTask thread : threadTasks)
            thread.pause();
    }

    @Override
    public void startTask() {
        // Submits the workers from the single-thread executor, after whatever was queued there
        // before.
        getExecutor().execute(() -> runSingle());
    }

    @Override
    public void cancelAll() {
        for (ThreadTask thread : threadTasks)
            thread.cancel();
    }

    public static class DownloadException extends Exception {

        public DownloadException(Throwable throwable) {
            super(throwable);
        }
    }

    @Override
    public void onProgress(int threadId, long blockDone, long blockTotal, long done, long total, long speedDelta) {
        // Synchronized on the task, so progress from several workers is applied one at a time.
        synchronized (this) {
            progressed.set(true);

            if (downloadInfo.getTotalSize() > 0L) {
                float progress = 0.0F;
                // Example: 750 of 1000 block bytes gives 0.75, a block at or past its total gives
                // 1.0, and an unknown block total leaves 0. Nothing is recorded while the
                // download's total size is unknown.
                if (blockTotal > 0L) {
                    if (blockDone >= blockTotal) {
                        progress = 1.0F;
                    } else {
                        double ratio = (double) blockDone / blockTotal;
                        progress = (float) ratio;
                    }
                }
                threadProgress.put(threadId, progress);
            }

            long now = System.currentTimeMillis();
            // Adds the time since the previous progress call to the active time.
            updateDownloaded(now);

            if (singleThread) {
                // Remaining time from the completed count: starting at 10 of 100 and reaching 30
                // four seconds later gives 70 * 4000 / 20 = 14000 ms. It stays at -1 until the
                // count has moved, and whenever no total count is known.
                if (downloadInfo.getTotalCount() > 0) {
                    if (speedStartTime == 0L) {
                        speedStartTime = now;
                        speedStartBytes = downloadInfo.getEffectiveCompletedCount();
                        downloadInfo.setRemainingMs(-1L);
                    } else {
                        int received = downloadInfo.getEffectiveCompletedCount();
                        int receivedDelta = received - speedStartBytes;
                        int remaining = downloadInfo.getTotalCount() - received;
                        long timeDelta = now - speedStartTime;

                        if (receivedDelta > 0 && timeDelta > 0L) {
                            downloadInfo.setRemainingMs(remaining * timeDelta / receivedDelta);
                        } else {
                            downloadInfo.setRemainingMs(-1L);
                        }
                    }
                } else {
                    downloadInfo.setRemainingMs(-1L);
                }
            }

            // The resume offset grows by every reported delta and serves throttle as the running
            // byte counter.
            downloadInfo.setResumeOffset(downloadInfo.getResumeOffset() + speedDelta);
            synchronized (progressBytes) {
                // Latest block position for the monitor flush; an earlier value for the same
                // thread that was not flushed yet is overwritten.
                progressBytes.put(threadId, blockDone);
            }

            listener.onStatistics(done, total, threadProgress, speedDelta, downloadInfo.getActiveTime(), downloadInfo.getRemainingMs());
        }
    }

    @Override
    public void onError(DownloadError error, int errorCode, ThreadTask thread) {
        // Once a run failed with 157, later errors from other workers are ignored.
        if (failed.get())
            return;

        if (error.getSubCode() == RANGE_NOT_SATISFIABLE_CODE) {
            rangeNotSatisfiable = true;
        }

        try {
            // Code 157 and fatal codes stop every worker, last to first.
            if (errorCode == 157 || DownloadUtils.isFatalError(error.getErrorCode())) {
                int count = threadTasks.size() - 1;

                for (int i = count; i >= 0; i--) {
                    try {
                        threadTasks.get(i).abort();
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable t) {
        }

        // The 157 path keeps the error and pauses without clearing it, because pause(false) leaves
        // lastError alone; onCancelled reports it as status 157 once all workers have stopped.
        if (errorCode == 157) {
            lastError = error;
            failed.set(true);
            pause(false);
            return;
        }

        boolean retryable = canRecover(error.getErrorCode());

        // Only the first recoverable error ends the run; retryPending keeps later ones from
        // finishing and reporting twice.
        if (retryable && !retryPending) {
            retryPending = true;

            status = errorCode;
            downloadInfo.setStatus(status);

            // When a split download that is not segmented gets 416 before any byte arrived, and
            // only one item is selected, the info is reset to one connection without resume or
            // ranges before the failure is reported, so the next start downloads it whole.
            if (!downloadInfo.isSegmented() && threadTasks.size() > 1 && rangeNotSatisfiable
                    && !downloadInfo.hasMultipleSelected() && downloadInfo.getDownloadedBytes() <= 0L) {
                downloadInfo.resetDownload(false, false);
                downloadInfo.setDefaultThreads(1, false).setResumable(false).setRangeSupported(false).setForceBrowser(true);
                listener.onRetry(1, false);
                store.update(downloadInfo);
            }

            finish(true);
            listener.onFailed(error, errorCode, 0);
            return;
        }

        // A network error that cannot end the run yet is retried per worker, unless it is 416, 429
        // or 509, a stream or local source, not allowed by the info, or single-thread mode.
        if (!retryable && thread != null
                && error.getSubCode() != RANGE_NOT_SATISFIABLE_CODE && error.getSubCode() != 429 && error.getSubCode() != 509
                && DownloadUtils.isNetworkError(error.getErrorCode())
                && !DownloadUtils.isStreamSource(downloadInfo.getUrl(), downloadInfo.getReferer(), downloadInfo.getPageUrl())
                && !DownloadUtils.isLocalSource(downloadInfo.getUrl(), downloadInfo.getReferer())
                && downloadInfo.isAllowedBy(getContext())
                && !singleThread) {

            if (thread.canRetry()) {
                try {
                    // The worker is resubmitted with a delay of at least 3000, and any stale
                    // parked entry is removed. If submission fails or the worker may not retry, it
                    // is parked for scheduleNext.
                    thread.setRetryDelay(Math.max(thread.getRetryDelay(), THREAD_RETRY_DELAY_MS));
                    pendingThreads.remove(thread.getIndex());
                    thread.setFuture(threadExecutor.submit(thread));
                } catch (Throwable t) {
                    if (!pendingThreads.containsKey(thread.getIndex()))
                        pendingThreads.put(thread.getIndex(), thread);
                }
            } else {
                if (!pendingThreads.containsKey(thread.getIndex()))
                    pendingThreads.put(thread.getIndex(), thread);
            }
        } else {
            // A fatal lastError is kept over a later non-fatal one: with a fatal error stored, a
            // new non-fatal error is dropped, while any fatal error replaces it.
            if (lastError == null || !DownloadUtils.isFatalError(lastError.getErrorCode()) || DownloadUtils.isFatalError(error.getErrorCode()))
                lastError = error;
        }
    }

    @Override
    public long getSpeed() {
        // Reports the accumulated active time that updateDownloaded maintains.
        return updateDownloaded(System.currentTimeMillis());
    }

    @Override
    public synchronized int throttle(int requested) {
        // The first call only opens a window and allows nothing.
        if (lastSpeedTime == 0L) {
            lastSpeedTime = System.currentTimeMillis();
            return 0;
        }

        // Byte allowance for one window. Within the window, lastSpeedBytes is the resume offset at
        // the window's start, so accumulated is the allowance minus the bytes read since then.
        // Example: a limit of 4 gives 2048; after 1500 bytes, 548 remain, an 8192-byte request
        // gets 548 / 96 = 5 with the divisor set for that limit, and past the allowance the result
        // is 0 or below.
        long waitTime = downloadInfo.getDownloadLimit() * MIN_BYTES_PER_THREAD;
        long now = System.currentTimeMillis();

        // Within the current half-second window only the remaining allowance may be read.
        if (now - lastSpeedTime < 500L) {
            long accumulated = lastSpeedBytes - downloadInfo.getResumeOffset() + waitTime;
            return accumulated > (long) requested
                    ? requested / speedDivisor
                    : (int) (accumulated / speedDivisor);
        }

        // After 500 ms a new window starts at the current offset, and the full request divided by
        // the divisor is allowed.
        lastSpeedBytes = downloadInfo.getResumeOffset();
        lastSpeedTime = now;
        return requested / speedDivisor;
    }

    @Override
    public void onCancelled() {
        // Acts only when the last worker stopped; earlier calls return without doing anything.
        if (!allThreadsStopped())
            return;

        if (failed.get()) {
            retryPending = false;
            errorRaised = false;
            status = 157;
            downloadInfo.setStatus(status);

            // After a failure with more than four workers and a selected index above four, four is
            // stored as the user thread count for the next run.
            if (threadTasks.size() > FALLBACK_THREAD_COUNT && downloadInfo.getSelectedIndex() > FALLBACK_THREAD_COUNT)
                downloadInfo.setThreadCountUser(FALLBACK_THREAD_COUNT);

            finish(true);

            // The stored error is reported when there is one, otherwise a new 157 error with a
            // message from resources.
            DownloadError err = lastError != null
                    ? new DownloadError(lastError)
                    : new DownloadError(157, getContext().getString(R$string.ۦۖ۫));
            listener.onFailed(err, status, 0);
        } else {
            // Without a failure, all workers stopping counts as completion with status 106.
            retryPending = false;
            errorRaised = false;
            status = 106;
            downloadInfo.setStatus(status);
            finish(true);
            listener.onComplete();
        }
    }

    @Override
    public void onPaused() {
        // Runs only once no worker is active, so the last worker to pause ends the task.
        if (!noneActive())
            return;

        retryPending = false;
        errorRaised = false;
        // With deleteOnStop set, the files and the store entry are removed before the final status
        // is set.
        if (deleteOnStop) {
            deleteFiles();
            removeFromStore();
        }

        status = 107;
        downloadInfo.setStatus(status);
        // finish(false), so a paused run writes nothing to the store here; progress kept so far is
        // what the monitor flushed.
        finish(false);
        listener.onFinished();
    }

    @Override
    public void resumeAll() {
        for (ThreadTask thread : threadTasks)
            thread.resume();
    }

    public final ExecutorService getCachedExecutor() {
        // Built again after shutdownAll, so join and decrypt steps can be queued after an earlier
        // run released its executors.
        if (cachedExecutor == null || cachedExecutor.isShutdown() || cachedExecutor.isTerminated())
            cachedExecutor = Executors.newCachedThreadPool();
        return cachedExecutor;
    }

    /**
     * Removes each file in the list and publishes progress under the given state. Example: 10
     * files, with the counter at i = 3 when a second has passed, gives 30%. Each delete's own
     * failure is ignored; any other failure comes back as a DownloadException.
     */
    public final void downloadFiles(int stateCode, List<StorageFile> files, AtomicLong lastNotify) throws DownloadException {
        try {
            downloadInfo.setStatus(status = stateCode);
            store.updateDownloadState(downloadInfo.getKey(), status);
            publishProgress(status, 0.0F);

            int count = files.size();

            for (int i = 0; i < count; i++) {
                StorageFile file = files.get(i);

                if (System.currentTimeMillis() - lastNotify.get() >= 1000L) {
                    lastNotify.set(System.currentTimeMillis());
                    float pct = i * 100.0F / count;
                    publishProgress(status, pct);
                }

                try {
                    file.delete();
                } catch (Throwable ignored) {
                }
            }

            publishProgress(status, 100.0F);
        } catch (Throwable e) {
            throw new DownloadException(e);
        }
    }

    public final int checkFiles(List<ThreadInfo> infos, StorageFile dest, StorageFile first, StorageFile last, int defaultStatus) {
        // Chooses the state handleState resumes at, from which outputs of an earlier run exist.
        // With no thread records, the given state stands.
        if (infos == null || infos.size() == 0)
            return defaultStatus;

        ThreadInfo firstInfo = infos.get(0);
        ThreadInfo lastInfo = infos.get(infos.size() - 1);

        if (first != null && last != null) {
            int brokenIndex = -1;
            // Index of the first part of split type 1, or -1; the mirrored branch looks at the
            // part just before it, the resume branch at the part itself.
            for (int i = 0; i < infos.size(); i++) {
                if (infos.get(i).getSplitFileType() == 1) {
                    brokenIndex = i;
                    break;
                }
            }

            StorageFile firstFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);

            // A target file for the last part means the join already ran: 154 when the first
            // part's target file also exists, otherwise 150.
            if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
                return firstFinal.exists() ? 154 : 150;

            // Temp files of the decoded parts come next: 155 when the first one also exists, 151
            // otherwise. A joined video temp together with a joined audio output also gives 155.
            if (downloadInfo.isIgnoreSize() || (downloadInfo.isMirrored() && downloadInfo.isCanResume())) {
                StorageFile firstTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                    return firstTemp.exists() ? 155 : 151;

                if (hasTempFile(first) && hasOutputFile(last))
                    return 155;
            } else if (downloadInfo.isMirrored()) {
                if (brokenIndex > 0) {
                    StorageFile prevTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                    StorageFile prevInfo = DownloadUtils.getTempFile(downloadInfo, infos.get(brokenIndex - 1));
                    if (prevInfo.exists())
                        return prevTemp.exists() ? 155 : 151;
                }

                if (hasTempFile(first))
                    return 155;
            } else if (downloadInfo.isCanResume()) {
                if (brokenIndex >= 0) {
                    StorageFile prevTemp = DownloadUtils.getTempFile(downloadInfo, infos.get(brokenIndex));
                    if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                        return prevTemp.exists() ? 155 : 151;
                }

                if (hasOutputFile(last))
                    return 155;
            }

            // 156 is chosen only when the destination is writable neither by path nor by
            // File.canWrite and a converted output already waits in a cache folder, so only the
            // copy to the destination is left.
            if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite() && chooseOutputFile(first, last) != null)
                return 156;

            return defaultStatus;
        }

        // Video without audio: a joined video temp gives 155, and so does an existing video file
        // on other storage than the destination.
        if (first != null) {
            StorageFile firstFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);
            if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
                return firstFinal.exists() ? 154 : 150;

            if (downloadInfo.isMirrored()) {
                StorageFile firstTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                    return firstTemp.exists() ? 155 : 151;

                if (hasTempFile(first))
                    return 155;
            }

            if (first.exists() && !DownloadUtils.isSameStorage(first.getPath(), dest.getPath()))
                return 155;

            if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite() && chooseOutputFile(first, last) != null)
                return 156;

            return defaultStatus;
        }

        // Audio without video follows the same order, with the resume-mode checks and the joined
        // audio output.
        if (last != null) {
            StorageFile lastFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);
            if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
                return lastFinal.exists() ? 154 : 150;

            if (downloadInfo.isCanResume()) {
                StorageFile lastTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                    return lastTemp.exists() ? 155 : 151;

                if (hasOutputFile(last))
                    return 155;
            }

            if (last.exists() && !DownloadUtils.isSameStorage(last.getPath(), dest.getPath()))
                return 155;

            if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite() && chooseOutputFile(first, last) != null)
                return 156;

            return defaultStatus;
        }

        // No separate tracks: only the parts' target files and the destination's writability
        // decide.
        StorageFile firstFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);
        if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
            return firstFinal.exists() ? 155 : 151;

        if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite())
            return 156;

        return defaultStatus;
    }

    public final void deleteFiles() {
        // Deletes everything of the download, including the file itself; cleanTempFiles passes
        // false and keeps the downloaded file.
        DownloadUtils.deleteDownloadFiles(getContext(), downloadInfo, true);
    }

    public final void removeFromStore() {
        store.remove(tag);
    }

    public final AtomicBoolean started = new AtomicBoolean(false);

    public long startTime = 0L;
    public int retryCount = 0;
    public boolean merged = false;

    public final void download(Map<String, String> info) throws DownloadError {
        StorageFile src = null;
        StorageFile dst = null;
        OutputStream dstf = null;
        InputStream srcf = null;
        try {
            // Status 170 is stored before reading starts; cancel and pause refuse to act while it
            // is set.
            downloadInfo.setStatus(status = 170);
            store.updateStatus(downloadInfo.getTag(), status);
            src = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
            dst = new StorageFile(downloadInfo.getFolder(), DownloadUtils.buildFileName(getContext(), downloadInfo, false));
            CountingInputStream cis = new CountingInputStream(src.openInputStream());
            // The source is first decompressed according to the info's content encoding, then
            // decrypted.
            if ("gzip".equalsIgnoreCase(downloadInfo.getContentEncoding())) {
                srcf = new GZIPInputStream(cis);// support for gzip stream
            } else if ("deflate".equalsIgnoreCase(downloadInfo.getContentEncoding())) {
                srcf = new InflaterInputStream(cis, new Inflater(true));// raw deflate
            } else {
                srcf = cis;
            }
            dstf = dst.openOutputStream();
            byte[] block = new byte[8192];
            int len;
            long fil;
            long lop = 0;
            long len2 = src.getLength(false);
            Cipher aes;
            // Transformation, key algorithm and iv come from the additional fields, with defaults
            // when a field is absent. The key and iv are hex strings turned into bytes.
            aes = Cipher.getInstance(DownloadUtils.valueOrDefault(info.get("trans"), "AES/CTR/NoPadding"));
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DownloadUtils.hexToBytes(info.get("key")),
                    DownloadUtils.valueOrDefault(info.get("algo"), "AES")),
                    new IvParameterSpec(DownloadUtils.hexToBytes(DownloadUtils.valueOrDefault(info.get("iv"), "00000000000000000000000000000000"))));
            while ((len = srcf.read(block)) != -1) {

                // update may return null while it buffers a partial block, hence the null check;
                // in a stream mode such as the default CTR it returns output for every input.
                byte[] out = aes.update(block, 0, len);
                if (out != null) dstf.write(out, 0, out.length);
                fil = System.currentTimeMillis();
                if (fil - lop >= 1000) {
                    // Progress is compressed bytes consumed over the source length: 250 of 1000
                    // gives 25, capped at 100.
                    float progress = len2 > 0 ? cis.getCount() * 100L / len2 : 0f;
                    if (progress > 100f) progress = 100f;
                    listener.onProgressPercent(progress);
                    lop = fil;
                }
            }
            // Any trailing output of doFinal is written; a failure there, such as a padding error,
            // is ignored and the output so far is kept.
            try {
                byte[] out = aes.doFinal();
                if (out != null) dstf.write(out, 0, out.length);
            } catch (Throwable ignored) {
            }
            // The decrypted file replaces the source under the source's name. If the rename fails,
            // the info is pointed at the decrypted file, the store is updated, and the old name is
            // handed to replaceFile.
            src.delete();
            boolean fixSize = !dst.renameTo(src.getName());
            if (fixSize) {
                String prevFolder = downloadInfo.getFolder();
                String prevFile = downloadInfo.getFileName();
                downloadInfo.setFolder(dst.getParent());
                downloadInfo.setFileName(dst.getName());
                dst = null;
                store.update(downloadInfo);
                DownloadUtils.replaceFile(prevFolder, prevFile, true);
                listener.onServerInfo(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getFileType());
            }

        } catch (Throwable ex) {
            // Any failure removes the partial output and becomes error 171, which runDownload and
            // scheduleNext turn into the task's status.
            ex.printStackTrace();
            DownloadUtils.deleteFile(dst);
            throw new DownloadError(171, ex);
        } finally {
            DownloadUtils.closeQuietly(srcf);
            DownloadUtils.closeQuietly(dstf);
        }
    }

    public final List<StorageFile> prepareFiles(List<ThreadInfo> threads, StorageFile videoInput, StorageFile audioInput,
                                             List<StorageFile> videoChunks, List<StorageFile> audioChunks,
                                             AtomicLong lop, boolean canMergeFast) throws Throwable {
        try {
            // Status 149 is stored and cancel and pause refuse to act until a later step changes
            // it. Parts of split type 2 make up the video track and type 1 the audio track; with
            // only one track, every part is used.
            downloadInfo.setStatus(status = 149);
            store.updateStatus(downloadInfo.getTag(), status);
            List<StorageFile> extraFiles = new ArrayList<>(threads.size());
            float percent = 0f;
            publishProgress(status, percent);
            if (videoInput != null && audioInput != null) {
                // In ignore-size mode, every part is decoded to its own file, and both tracks end
                // up as lists for FFmpeg's concat input.
                if (downloadInfo.isIgnoreSize()) {
                    percent = copyThreadFiles(threads, 2, extraFiles, videoChunks, percent, lop, canMergeFast);
                    copyThreadFiles(threads, 1, extraFiles, audioChunks, percent, lop, canMergeFast);
                } else {
                    boolean update = false;
                    // A mode flag that is not set yet is switched on when scanForKeywords finds a
                    // keyword in the track's parts. Both flags are persisted with one SQL update
                    // and reported to the listener.
                    if (downloadInfo.isMirrored() || scanForKeywords(threads, 2, false, canMergeFast)) {
                        if (!downloadInfo.isMirrored()) {
                            downloadInfo.setMirrored(true);
                            update = true;
                        }
                    }
                    if (downloadInfo.isCanResume() || scanForKeywords(threads, 1, false, canMergeFast)) {
                        if (!downloadInfo.isCanResume()) {
                            downloadInfo.setCanResume(true);
                            update = true;
                        }
                    }
                    if (update) {
                        store.getWritableDatabase().execSQL("update downloads set ffmpeg_concat_required_audio = 1, ffmpeg_concat_required_video = 1 where tag = ?",
                                new Object[]{downloadInfo.getTag()});
                        listener.onStateChanged(downloadInfo.isIgnoreSize(), downloadInfo.isCanResume(), downloadInfo.isMirrored());
                    }
                    // In a mode whose flag is set, the track's parts are decoded into separate
                    // files; otherwise writeThreadFiles concatenates them into one input file. The
                    // returned part count is passed on so the progress percentage continues over
                    // the second track.
                    percent = downloadInfo.isMirrored() ? copyThreadFiles(threads, 2, extraFiles, videoChunks, 0, lop, canMergeFast)
                            : writeThreadFiles(threads, 2, videoInput, extraFiles, percent, lop, canMergeFast);
                    if (downloadInfo.isCanResume()) {
                        copyThreadFiles(threads, 1, extraFiles, audioChunks, percent, lop, canMergeFast);
                    } else {
                        writeThreadFiles(threads, 1, audioInput, extraFiles, percent, lop, canMergeFast);
                    }
                }
            } else if (audioInput != null) {
                // Audio only: a keyword hit or a stored resume flag selects per-part files,
                // otherwise one concatenated file.
                if (downloadInfo.isCanResume() || scanForKeywords(threads, 0, true, canMergeFast)) {
                    if (!downloadInfo.isCanResume()) {
                        downloadInfo.setCanResume(true);
                        store.getWritableDatabase().execSQL("update downloads set ffmpeg_concat_required_audio = 1 where tag = ?",
                                new Object[]{downloadInfo.getTag()});
                        listener.onStateChanged(downloadInfo.isIgnoreSize(), downloadInfo.isCanResume(), downloadInfo.isMirrored());
                    }
                    copyThreadFiles(threads, 0, extraFiles, audioChunks, percent, lop, canMergeFast);
                } else {
                    writeThreadFiles(threads, 0, audioInput, extraFiles, percent, lop, canMergeFast);
                }
            } else if (videoInput != null) {
                if (downloadInfo.isMirrored() || scanForKeywords(threads, 0, false, canMergeFast)) {
                    if (!downloadInfo.isMirrored()) {
                        downloadInfo.setMirrored(true);
                        store.getWritableDatabase().execSQL("update downloads set ffmpeg_concat_required_video = 1 where tag = ?",
                                new Object[]{downloadInfo.getTag()});
                        listener.onStateChanged(downloadInfo.isIgnoreSize(), downloadInfo.isCanResume(), downloadInfo.isMirrored());
                    }
                    copyThreadFiles(threads, 0, extraFiles, videoChunks, percent, lop, canMergeFast);
                } else {
                    writeThreadFiles(threads, 0, videoInput, extraFiles, percent, lop, canMergeFast);
                }
            }
            // The returned list holds the part files that are no longer needed once the inputs are
            // written.
            publishProgress(status, 100f);
            return extraFiles;
        } catch (Throwable th) {
            // On failure, status 154 is set and both partial inputs are removed before the error
            // is rethrown, so handleState reports it with that status.
            downloadInfo.setStatus(status = 154);
            DownloadUtils.deleteFile(videoInput);
            DownloadUtils.deleteFile(audioInput);
            throw th;
        }
    }

    public final void merge(int status, List<StorageFile> sources, boolean fast, AtomicLong lop) throws DownloadException {
        // The fast path also requires FFmpeg to be enabled in the preferences.
        fast = fast && DownloadUtils.getPreferences(getContext()).isFfmpegEnabled();
        if (!listener.isStopped()) {
            downloadInfo.setStatus(this.status = status);
            store.updateStatus(downloadInfo.getTag(), this.status);
            publishProgress(this.status, 0f);
            try {
                sources.get(0).delete();
                if (sources.size() > 1) sources.get(sources.size() - 1).delete();
                // Paths go to the listener in batches of 2000: 4500 files give calls with 2000,
                // 2000 and 500 paths. Progress is published at most once a second, for example 100
                // * 1500 / 4500 = 33.3%.
                final int total = sources.size();
                ArrayList<String> files = new ArrayList<>(2000);
                StorageFile tmp;
                for (int i = 0; i < total; i++) {
                    tmp = sources.get(i);
                    if (files.size() >= 2000) {
                        listener.onFilesReady(files, fast);
                        files.clear();
                    }
                    files.add(tmp.getPath());
                    if (System.currentTimeMillis() - lop.get() >= 1000) {
                        lop.set(System.currentTimeMillis());
                        publishProgress(this.status, 100f * i / total);
                    }
                }
                if (files.size() > 0) {
                    listener.onFilesReady(files, fast);
                    files.clear();
                }
                publishProgress(this.status, 100f);
                return;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // When the listener is stopped or the batches fail, the files are deleted instead, through
        // downloadFiles on the fast path or copyFiles otherwise.
        if (fast) {
            downloadFiles(status, sources, lop);
        } else {
            copyFiles(status, sources, lop);
        }
    }

    /**
     * Deletes each file in the list and publishes progress as i / total under the given state.
     * Single delete failures are ignored; other failures are wrapped in a DownloadException.
     */
    public final void copyFiles(int status, List<StorageFile> sources, AtomicLong lop) throws DownloadException {
        try {
            downloadInfo.setStatus(this.status = status);
            store.updateStatus(downloadInfo.getTag(), this.status);
            publishProgress(this.status, 0f);
            StorageFile tmp;
            final int total = sources.size();
            for (int i = 0; i < total; i++) {
                tmp = sources.get(i);
                if (System.currentTimeMillis() - lop.get() >= 1000) {
                    lop.set(System.currentTimeMillis());
                    publishProgress(this.status, 100f * i / total);
                }
                try {
                    tmp.delete();
                } catch (Throwable ex) {
                    // ignored
                }
            }
            publishProgress(this.status, 100f);
        } catch (Throwable ex) {
            throw new DownloadException(ex);
        }
    }

    public final void copyTree(StorageFile src, StorageFile dst, AtomicLong lop, AtomicLong copied) throws Exception {
        // Copying a path onto itself does nothing; a directory is copied child by child,
        // recursively.
        if (src.getPath().equals(dst.getPath())) return;
        if (src.isDirectory()) {
            dst.ensureDirectory();
            List<StorageFile> files = src.listChildren();
            if (files != null) {
                for (StorageFile f : files) {
                    copyTree(f, new StorageFile(dst.getFile(), f.getName()), lop, copied);
                }
            }
        } else {
            InputStream dsr = null;
            OutputStream outr = null;
            // An existing file at the destination is deleted before it is written.
            dst.delete();
            try {
                dsr = src.openInputStream();
                outr = dst.openOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = dsr.read(buffer)) != -1) {
                    outr.write(buffer, 0, n);
                    // The counter is shared across the whole tree, so the percentage is against
                    // the download's total size: 3 MiB copied of 12 MiB gives 25. An unknown total
                    // reports 0.
                    copied.addAndGet(n);
                    long fil = System.currentTimeMillis();
                    if (fil - lop.get() >= 1000) {
                        lop.set(fil);
                        listener.onProgressPercent(downloadInfo.getTotalSize() > 0 ? 100L * copied.get() / downloadInfo.getTotalSize() : 0f);
                    }
                }
            } finally {
                DownloadUtils.closeQuietly(dsr);
                DownloadUtils.closeQuietly(outr);
            }
        }
    }

    public final void connect() {
        // The assignment inside execute runs before the task is queued, so cancel and pause can
        // reach connectTask as soon as this returns. Connection work runs on the single-thread
        // executor, after anything queued earlier.
        startTime = 0L;
        downloadInfo.setTimestamp(System.currentTimeMillis());
        getExecutor().execute(connectTask = new ConnectTask(getContext(), downloadInfo, downloadInfo.getUrl(), request.getConfig().getReferer(),
                downloadInfo.getDownloadedBytes(), downloadInfo.getUsername(), downloadInfo.getPassword(), this, downloadInfo.getName(),
                downloadInfo.getSourceName(), true, false, request.getConfig().getCookies(), request.getConfig().getUserAgent(),
                downloadInfo.isDefaultFlag(), downloadInfo.getMimeType(), request.getConfig().getPriority(), request.getConfig().getHeaders()));
    }
    public long lastUpdate = 0;

    public final StorageFile convertMedia(StorageFile tempVideoFile, StorageFile tempAudioFile, List<StorageFile> videoList, List<StorageFile> audioList, StorageFile outputFile, AtomicLong id) throws Throwable {
        StorageFile localTempVideoFile = null;
        StorageFile localTempAudioFile = null;
        boolean outputInCache = false;
        boolean deleteTempVideo = true;
        boolean deleteTempAudio = true;
        try {
            // Without FFmpeg, the catch below sets 155, deletes the output and rethrows.
            if (!DownloadUtils.isFfmpegAvailable(false)) {
                throw new Exception("FFmpeg not found");
            }
            // Status 152 is stored, so cancel and pause refuse to act while a conversion runs.
            status = 152;
            downloadInfo.setStatus(152);
            store.updateDownloadState(downloadInfo.getKey(), status);
            publishProgress(status, 0);

            boolean canAccessPath = DownloadUtils.canAccessPath(getContext(), outputFile.getPath());
            String ext = null;
            // When the destination can be written neither through the path check nor
            // File.canWrite, FFmpeg writes to the cache folder, and the file is returned for the
            // caller to copy.
            outputInCache = !canAccessPath && !outputFile.getFile().canWrite();
            // The info's duration is in seconds: 12.5 gives 12500 ms, the scale onStatistics
            // divides by.
            long duration = (long) (downloadInfo.getDuration() * 1000.0);
            // only one conversion runs at a time
            while (DownloadUtils.converting.get()) {
                SystemClock.sleep(20);
            }
            DownloadUtils.converting.set(true);
            // Preference, true by default. When an audio-only or video-only conversion fails, it
            // decides whether the source is kept as a .ts download instead of the task failing.
            boolean ffmpegError = DownloadUtils.getSettings(getContext()).getBoolean("idm_convert_ts_files_ffmpeg_error", true);
            try {
                Config.enableRedirection();
                // convert media
                try {
                    if (duration > 0)
                        Config.enableStatisticsCallback(stats -> onStatistics(id, duration, stats));
                    if (tempAudioFile != null) {
                        // pick the output extension from the audio codec
                        try {
                            // The first parseable of up to three list files, or the single temp
                            // file, is probed. The first audio stream with a codec name sets the
                            // extension: "mp3" gives ".mp3", "vorbis" gives ".ogg".
                            MediaInfo info = audioList.size() > 0 ? findMediaInfo(audioList) : MediaParser.parse(tempAudioFile.getPath());
                            if (info != null && info.getStreams() != null) {
                                for (StreamInfo stream : info.getStreams()) {
                                    if (DownloadUtils.isEqual(stream.getCodecType(), "audio") && !TextUtils.isEmpty(stream.getCodecName())) {
                                        ext = stream.getCodecName().equalsIgnoreCase("vorbis") ? ".ogg" : "." + stream.getCodecName().toLowerCase();
                                        break;
                                    }
                                }
                            } else if (!tempAudioFile.isUri())
                                localTempAudioFile = createAudioOutput(tempAudioFile);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (ext == null) ext = ".aac";
                    // Audio-only output never keeps an .eac3 or .ac3 extension.
                    if (tempVideoFile == null && DownloadUtils.endsWithAny(ext, ".eac3", ".ac3")) {
                        ext = ".aac";
                    }
                    if (outputInCache) {
                        // The cache name, the key plus "_ofile" plus .mp4 or the audio extension,
                        // is the one chooseOutputFile looks for on a later resume.
                        outputFile = new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.getKey() + "_ofile" + (tempVideoFile != null ? ".mp4" : ext));
                    } else if (tempVideoFile == null && !DownloadUtils.isEqual(downloadInfo.getExtension(), ext)) {
                        // Audio-only output whose extension differs is renamed; the new name is
                        // stored and reported before FFmpeg writes it.
                        String newPath = outputFile.getNewPath(ext);
                        outputFile = new StorageFile(outputFile.getParent(), newPath);
                        downloadInfo.setFileName(newPath);
                        downloadInfo.setFileName(DownloadUtils.getOutputPath(getContext(), downloadInfo, false));
                        store.update(downloadInfo);
                        listener.onServerInfo(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getFileType());
                    }
                    // An old output is removed first so FFmpeg writes a fresh file.
                    outputFile.delete();
                    int rc;
                    if (tempVideoFile != null && tempAudioFile != null) {
                        // audio file
                        if (audioList.size() > 0) {
                            localTempAudioFile = DownloadUtils.canAccessPath(getContext(), tempAudioFile.getPath()) || tempAudioFile.getFile().canWrite() ? new StorageFile(tempAudioFile.getPath() + ext) : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.getKey() + "_ofile_a" + ext);
                        } else if (localTempAudioFile == null && tempAudioFile.isUri()) {
                            localTempAudioFile = DownloadUtils.canAccessPath(getContext(), tempAudioFile.getPath()) || tempAudioFile.getFile().canWrite() ? new StorageFile(tempAudioFile.getPath() + ext) : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.getKey() + "_ofile_a" + ext);
                        } else if (localTempAudioFile == null) {
                            localTempAudioFile = createAudioOutput(tempAudioFile);
                        }
                        // video file
                        if (videoList.size() > 0) {
                            localTempVideoFile = DownloadUtils.canAccessPath(getContext(), tempVideoFile.getPath()) || tempVideoFile.getFile().canWrite() ? new StorageFile(tempVideoFile.getPath() + ".mp4") : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.getKey() + "_ofile_v.mp4");
                        } else if (tempVideoFile.isUri()) {
                            localTempVideoFile = DownloadUtils.canAccessPath(getContext(), tempVideoFile.getPath()) || tempVideoFile.getFile().canWrite() ? new StorageFile(tempVideoFile.getPath() + ".mp4") : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.getKey() + "_ofile_v.mp4");
                        } else {
                            localTempVideoFile = createVideoOutput(tempVideoFile);
                        }
                        // join the audio segments
                        int audioRc = 0;
                        if (audioList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                // FFmpeg concat list: each line is file '<path>', with a single
                                // quote in the path written as '\''. Readability is tested on the
                                // first file only; when it fails, each file is given as its
                                // descriptor path under /proc.
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                boolean canRead = audioList.get(0).getFile().canRead();
                                for (StorageFile file : audioList) {
                                    os.write(prefix);
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                os.flush();
                                DownloadUtils.closeStream(os);
                                // -safe 0 lets the list hold absolute paths, and the audio is
                                // copied without re-encoding. A second run without the
                                // aac_adtstoasc filter follows a failure, since that filter only
                                // accepts AAC.
                                audioRc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", localTempAudioFile.getPath()});
                                if (audioRc != 0) {
                                    localTempAudioFile.delete();
                                    audioRc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", localTempAudioFile.getPath()});
                                }
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            // Without a list, the temp audio is used as it is: a URI temp
                            // directly, a local one through the wrapper made above.
                            // deleteTempAudio is cleared so the finally block keeps it.
                            if (tempAudioFile.isUri()) localTempAudioFile = tempAudioFile;
                            deleteTempAudio = false;
                        }
                        // A failed audio join removes both partial outputs before failing the
                        // conversion.
                        if (audioRc != 0) {
                            Log.e("FFmpeg", Config.getLastCommandOutput());
                            if (localTempVideoFile != null) localTempVideoFile.delete();
                            if (deleteTempAudio) localTempAudioFile.delete();
                            throw new Exception("Error converting Audio");
                        }
                        // join the video segments
                        int videoRc = 0;
                        if (videoList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                boolean canRead = videoList.get(0).getFile().canRead();
                                for (StorageFile file : videoList) {
                                    os.write(prefix);
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                os.flush();
                                DownloadUtils.closeStream(os);
                                // Video parts are joined by stream copy with no retry.
                                videoRc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:v", "copy", localTempVideoFile.getPath()});
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            if (tempVideoFile.isUri()) localTempVideoFile = tempVideoFile;
                            deleteTempVideo = false;
                        }
                        if (videoRc != 0) {
                            Log.e("FFmpeg", Config.getLastCommandOutput());
                            if (deleteTempVideo) localTempVideoFile.delete();
                            if (deleteTempAudio) localTempAudioFile.delete();
                            throw new Exception("Error converting Video");
                        }
                        // Once both joins succeeded, the part files are handed to merge, and the
                        // joined temps are kept from the finally deletes; they are deleted below
                        // only after a successful mux.
                        if (videoList.size() > 0 || audioList.size() > 0) {
                            deleteTempVideo = false;
                            deleteTempAudio = false;
                            merge(151, DownloadUtils.mergeLists(videoList, audioList), true, id);
                        }
                        // mux video and audio
                        rc = FFmpegRunner.execute(new String[]{"-y", "-i", localTempVideoFile.getFile().canRead() ? localTempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempVideoFile.getFd("r")), "-i", localTempAudioFile.getFile().canRead() ? localTempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempAudioFile.getFd("r")), "-c", "copy", "-map", "0:v:0", "-map", "1:a:0", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                        if (rc != 0) {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", localTempVideoFile.getFile().canRead() ? localTempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempVideoFile.getFd("r")), "-i", localTempAudioFile.getFile().canRead() ? localTempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempAudioFile.getFd("r")), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                        }
                        if (rc != 0) {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", localTempVideoFile.getFile().canRead() ? localTempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempVideoFile.getFd("r")), "-i", localTempAudioFile.getFile().canRead() ? localTempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempAudioFile.getFd("r")), "-c", "copy", "-f", "mp4", outputFile.getPath()});
                        }
                        // The joined temps are removed only after a successful mux; on failure,
                        // the finally block decides by the delete flags.
                        if (rc == 0) {
                            localTempVideoFile.delete();
                            localTempAudioFile.delete();
                        }
                    } else if (tempAudioFile != null) {
                        if (audioList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                boolean canRead = audioList.get(0).getFile().canRead();
                                for (StorageFile file : audioList) {
                                    os.write(prefix);
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                os.flush();
                                DownloadUtils.closeStream(os);
                                // A joined audio list goes straight to the output, again with and
                                // then without the AAC filter.
                                rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", outputFile.getPath()});
                                if (rc != 0) {
                                    rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", outputFile.getPath()});
                                }
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempAudioFile.getFile().canRead() ? tempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempAudioFile.getFd("r")), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", outputFile.getPath()});
                            if (rc != 0) {
                                rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempAudioFile.getFile().canRead() ? tempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempAudioFile.getFd("r")), "-c:a", "copy", outputFile.getPath()});
                            }
                            // an output clearly shorter than the input counts as broken
                            boolean tooShort = false;
                            if (rc == 0) {
                                try {
                                    MediaInfo input = MediaParser.parse(tempAudioFile.getPath());
                                    if (input != null) {
                                        MediaInfo output = MediaParser.parse(outputFile.getPath());
                                        // An output below 90% of the input's duration counts as
                                        // broken: an input of 100 s and an output of 85 s sets
                                        // tooShort. An output duration of 0 or one that cannot be
                                        // parsed is not judged.
                                        if (output != null && (DownloadUtils.parseDouble(output.getDuration(), 0.0) > 0.0 && DownloadUtils.parseDouble(output.getDuration(), 0.0) < DownloadUtils.parseDouble(input.getDuration(), 0.0) * 0.9)) {
                                            tooShort = true;
                                        }
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                            // After success, only a too-short output triggers the fallback; after
                            // failure, the preference decides.
                            if (rc == 0 ? tooShort : ffmpegError) {
                                // keep the source file as a .ts download
                                outputFile.delete();
                                String directory = downloadInfo.getFolder();
                                String oldName = downloadInfo.getFileName();
                                String tsName = downloadInfo.getNameFor(".ts");
                                String newName = DownloadUtils.getUniqueFileName(downloadInfo.getFolder(), tsName);
                                File file = new File(downloadInfo.getFolder(), newName);
                                // If the temp audio already is that file, only the name changes.
                                // With the output in the cache, the temp file itself is returned
                                // for copying. Otherwise the info points at the temp file's folder
                                // and name.
                                if (tempAudioFile.matchesFile(file.getAbsolutePath())) {
                                    downloadInfo.setFileName(newName);
                                    if (outputInCache)
                                        outputFile = new StorageFile(file);
                                } else if (outputInCache) {
                                    downloadInfo.setFileName(newName);
                                    outputFile = new StorageFile(tempAudioFile.getFile());
                                } else {
                                    // move directory
                                    downloadInfo.setFolder(tempAudioFile.getParent());
                                    downloadInfo.setFileName(tempAudioFile.getName());
                                }
                                store.update(downloadInfo);
                                DownloadUtils.renameFile(directory, oldName, true);
                                listener.onServerInfo(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getFileType());
                                tempAudioFile = null;
                                rc = 0;
                            }
                        }
                    } else {
                        if (tempVideoFile == null) {
                            // Reached with neither track, so the conversion fails.
                            throw new Exception("Audio or Video not found");
                        }
                        if (videoList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                boolean canRead = videoList.get(0).getFile().canRead();
                                for (StorageFile file : videoList) {
                                    os.write(prefix);
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                os.flush();
                                DownloadUtils.closeStream(os);
                                // Video parts are joined and remuxed to mp4 in one run, with and
                                // then without the AAC filter.
                                rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                                if (rc != 0) {
                                    rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c", "copy", "-f", "mp4", outputFile.getPath()});
                                }
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempVideoFile.getFile().canRead() ? tempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempVideoFile.getFd("r")), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                            if (rc != 0) {
                                rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempVideoFile.getFile().canRead() ? tempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempVideoFile.getFd("r")), "-c", "copy", "-f", "mp4", outputFile.getPath()});
                            }
                            // For a single video file, only a failed remux triggers the .ts
                            // fallback, and only when the preference allows it.
                            if (rc != 0 && ffmpegError) {
                                // keep the source file as a .ts download
                                outputFile.delete();
                                String directory = downloadInfo.getFolder();
                                String oldName = downloadInfo.getFileName();
                                String tsName = downloadInfo.getNameFor(".ts");
                                String newName = DownloadUtils.getUniqueFileName(downloadInfo.getFolder(), tsName);
                                File file = new File(downloadInfo.getFolder(), newName);
                                if (tempVideoFile.matchesFile(file.getAbsolutePath())) {
                                    downloadInfo.setFileName(newName);
                                    if (outputInCache)
                                        outputFile = new StorageFile(file);
                                } else if (outputInCache) {
                                    downloadInfo.setFileName(newName);
                                    outputFile = new StorageFile(tempVideoFile.getFile());
                                } else {
                                    // move directory
                                    downloadInfo.setFolder(tempVideoFile.getParent());
                                    downloadInfo.setFileName(tempVideoFile.getName());
                                }
                                store.update(downloadInfo);
                                DownloadUtils.renameFile(directory, oldName, true);
                                listener.onServerInfo(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getFileType());
                                tempVideoFile = null;
                                rc = 0;
                            }
                        }
                    }
                    // Success removes whatever temp inputs remain; the .ts fallback set its own to
                    // null so it survives.
                    if (rc == 0) {
                        publishProgress(status, 100);
                        DownloadUtils.deleteFile(tempVideoFile);
                        DownloadUtils.deleteFile(tempAudioFile);
                    } else {
                        String type = tempVideoFile != null ? "Video" : "Audio";
                        Log.e("FFmpeg", Config.getLastCommandOutput());
                        throw new Exception("Error converting " + type);
                    }
                } finally {
                    // Statistics and the callback are reset so the next conversion does not report
                    // through this one's counter.
                    Config.resetStatistics();
                    Config.enableStatisticsCallback(null);
                }
            } finally {
                DownloadUtils.converting.set(false);
            }
        } catch (Throwable th) {
            // A DownloadException, which merge throws, leaves status 151; anything else leaves
            // 155. checkFiles can later resume from either.
            downloadInfo.setStatus(status = th instanceof DownloadException ? 151 : 155);
            outputFile.delete();
            throw th;
        } finally {
            // Joined temps the method made itself are removed unless they were kept as inputs for
            // the mux.
            if (deleteTempVideo) DownloadUtils.deleteFile(localTempVideoFile);
            if (deleteTempAudio) DownloadUtils.deleteFile(localTempAudioFile);
        }
        // Non-null only when the output went to the cache; handleState then copies it to the
        // info's path.
        return outputInCache ? outputFile : null;
    }
    // 任务编号
    public volatile int taskId;
    // 进度状态
    public boolean progressSent = false;

    public final Context getContext() {
        // A cleared weak reference falls back to the application context, so file and preference
        // calls keep working.
        if (this.contextRef.get() == null) {
            return DownloadUtils.getAppContext();
        }
        return this.contextRef.get();
    }

    /**
     * 是否存在临时文件
     */
    public final boolean hasTempFile(StorageFile threadFile) {
        // A joined video temp counts when the file exists or findExistingFile finds exactly one
        // matching file in a cache folder.
        if (threadFile.exists() || (findExistingFile(threadFile) != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否存在已下载文件（包含合并后文件）
     */
    public final boolean hasOutputFile(StorageFile threadFile) {
        // A joined audio output counts when the file exists or findCachedFile finds a non-empty
        // mp4 next to it or in a cache folder.
        if (threadFile.exists() || (findCachedFile(threadFile) != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否所有线程均已停止
     */
    public final boolean allThreadsStopped() {
        // Tests isRunning of each worker, while noneActive tests isActive; onCancelled waits on
        // this one, onPaused on the other.
        for (ThreadTask t : threadTasks) {
            if (t.isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按条件查找文件集合，同时按线程类型收集对应的解码文件
     *
     * @param secondaryFiles 类型 2 线程的解码文件集合
     * @param primaryFiles   类型 1 线程的解码文件集合
     * @param isMain         类型 0 线程是否归入类型 1 集合
     * @param skipIncomplete 是否跳过未下载完成的文件
     */
    public final List<StorageFile> splitThreadFiles(List<ThreadInfo> infos, List<StorageFile> secondaryFiles, List<StorageFile> primaryFiles, boolean isMain, boolean skipIncomplete) throws Throwable {
        // In ignore-size mode, parts of split type 0 are put in neither decoded list; only types 2
        // and 1 are sorted.
        List<StorageFile> files = new ArrayList<>(infos.size());
        StorageFile f;
        for (ThreadInfo info : infos) {
            f = DownloadUtils.getThreadFile(this.downloadInfo, info);
            if (skipIncomplete && !f.exists()) {
                continue;
            }
            files.add(f);
            if (downloadInfo.isIgnoreSize()) {
                if (info.getSplitFileType() == 2) {
                    secondaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
                } else if (info.getSplitFileType() == 1) {
                    primaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
                }
                continue;
            }
            // Outside ignore-size mode, each mode flag adds its own track's decoded files, and
            // isMain sends type-0 parts to the primary list instead of the secondary one.
            if (downloadInfo.isMirrored() && (info.getSplitFileType() == 2 || info.getSplitFileType() == 0 && !isMain)) {
                secondaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
            }
            if (downloadInfo.isCanResume() && (info.getSplitFileType() == 1 || info.getSplitFileType() == 0 && isMain)) {
                primaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
            }
        }
        return files;
    }

    /**
     * 按条件查找文件集合
     *
     * @param skipIncomplete 是否跳过未下载完成的文件
     */
    public final List<StorageFile> listThreadFiles(List<ThreadInfo> infos, boolean skipIncomplete) throws Throwable {
        // Lists each part's file in record order, skipping files that are not there only when
        // asked.
        List<StorageFile> files = new ArrayList<>(infos.size());
        StorageFile f;
        for (ThreadInfo info : infos) {
            f = DownloadUtils.getThreadFile(this.downloadInfo, info);
            if (skipIncomplete && !f.exists()) {
                continue;
            }
            files.add(f);
        }
        return files;
    }

    /**
     * 数据解密
     */
    public final float writeThreadFiles(List<ThreadInfo> infos, int priority, StorageFile outputFile, List<StorageFile> deleteFiles, float progress, AtomicLong lastProgress, boolean skipIncomplete) throws Exception {
        // Concatenates the parts of one split type (1 or 2, or all parts for any other priority)
        // into outputFile. Each finished part is added to deleteFiles. The returned running part
        // count lets a second call continue the same percentage.
        InputStream is = null;
        OutputStream os = null;
        int len = 0;
        byte[] buff = new byte[1 << 13];
        int size = infos.size();
        Cipher cp;
        ThreadInfo info;
        StorageFile f;
        int oldSize = -1;
        try {
            byte[] m4aFirstBytes = new byte[6], aacFirstBytes = new byte[2], mp3FirstBytes = new byte[4];
            // A track file goes to the download folder's .tmp, which may not exist yet.
            new StorageFile(outputFile.getParent()).ensureDirectory();
            os = outputFile.openOutputStream();
            for (int i = 0; i < infos.size(); i++) {
                info = infos.get(i);
                if (priority == 1 || priority == 2) {
                    if (priority != info.getSplitFileType()) {
                        continue;
                    }
                }
                f = DownloadUtils.getThreadFile(this.downloadInfo, info);
                // For the audio track, the first part's id becomes the base of the segment index
                // passed to createCipher; other tracks use each part's id directly. Example: base
                // 50 and id 57 give index 7.
                if (priority == 1 && oldSize == -1) {
                    oldSize = info.getId();
                }
                if (skipIncomplete && !f.exists()) {
                    continue;
                }
                cp = null;
                is = f.openInputStream(info.getContentEncoding());
                try {
                    if (downloadInfo.isLive()) {
                        cp = DownloadUtils.createCipher(info.getM3u8Key(), info.getM3u8Iv(), oldSize > 0 ? (info.getId() - oldSize) : info.getId());
                    }
                } catch (Throwable e) {
                    // 创建失败时按未加密处理
                }
                try {
                    byte[] finalFirstBytes;
                    // 已识别的文件头前缀不写入输出文件
                    if (downloadInfo.isSegmented() && (!downloadInfo.isLive())) {
                        // A segmented, non-live part may open with a header that must not reach
                        // the joined file. Six bytes are read first, then two and four more as
                        // needed, and the 6-, 8- or 12-byte prefix is dropped when one of the
                        // checks matches. Any bytes read that are not dropped are written before
                        // the rest of the part.
                        int m4aFirstBytesLen = is.read(m4aFirstBytes);
                        if (!DownloadUtils.isHeaderPrefix(m4aFirstBytes)) {
                            if (m4aFirstBytesLen > 0) {
                                int aacFirstBytesLen = is.read(aacFirstBytes);
                                if (DownloadUtils.isHeaderPrefix8(m4aFirstBytes, aacFirstBytes)) {
                                    // 跳过该前缀
                                } else if (aacFirstBytesLen <= 0) {
                                    os.write(m4aFirstBytes, 0, m4aFirstBytesLen);
                                } else {
                                    int mp3FirstBytesLen = is.read(mp3FirstBytes);
                                    if (DownloadUtils.isHeaderPrefix12(m4aFirstBytes, aacFirstBytes, mp3FirstBytes)) {
                                        // 跳过该前缀
                                    } else {
                                        os.write(m4aFirstBytes, 0, m4aFirstBytesLen);
                                        os.write(aacFirstBytes, 0, aacFirstBytesLen);
                                        if (mp3FirstBytesLen > 0) {
                                            os.write(mp3FirstBytes, 0, mp3FirstBytesLen);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Live parts pass through the part's cipher; others are copied as they are.
                    while ((len = is.read(buff)) != -1) {
                        if (cp != null) {
                            finalFirstBytes = cp.update(buff, 0, len);
                            if (finalFirstBytes != null) {
                                os.write(finalFirstBytes, 0, finalFirstBytes.length);
                            }
                        } else {
                            os.write(buff, 0, len);
                        }
                    }
                    if (cp != null) {
                        try {
                            finalFirstBytes = cp.doFinal();
                            if (finalFirstBytes != null) {
                                os.write(finalFirstBytes, 0, finalFirstBytes.length);
                            }
                        } catch (Throwable e) {
                            // 忽略
                        }
                    }
                    os.flush();
                    // 添加需要删除的文件
                    deleteFiles.add(f);
                } finally {
                    DownloadUtils.closeQuietly(is);
                }
                // Progress counts parts over the size of the whole record list: 3 parts done of 10
                // records gives 30%. It is published under taskId at most once a second.
                progress++;
                if ((System.currentTimeMillis() - lastProgress.get()) >= 1000) {
                    lastProgress.set(System.currentTimeMillis());
                    this.publishProgress(this.taskId, 100.0F * progress / size);
                }
            }
        } finally {
            DownloadUtils.closeQuietly(os);
        }
        return progress;
    }

    /**
     * 将加密或压缩的线程文件解码为新文件，其余文件直接使用
     */
    public final float copyThreadFiles(List<ThreadInfo> infos, int priority, List<StorageFile> srcFiles, List<StorageFile> decryptFiles, float progress, AtomicLong lastProgress, boolean skipIncomplete) throws Exception {
        int len = 0;
        byte[] buff = new byte[1 << 13];
        int size = infos.size();
        Cipher cp;
        ThreadInfo info;
        StorageFile f, df;
        int oldSize = -1;
        for (int i = 0; i < infos.size(); i++) {
            info = infos.get(i);
            if (priority == 1 || priority == 2) {
                if (priority != info.getSplitFileType()) {
                    continue;
                }
            }
            f = DownloadUtils.getThreadFile(this.downloadInfo, info);
            // A part that is neither live nor gzip- or deflate-encoded is used in place, with no
            // copy. A missing part is still counted for progress.
            if (!downloadInfo.isLive() && (!DownloadUtils.matchesAny(info.getContentEncoding(), "gzip", "deflate"))) {
                if (skipIncomplete && !f.exists()) {
                    progress++;
                    continue;
                }
                // 未加密且未压缩的文件直接加入结果文件集合
                decryptFiles.add(f);
                progress++;
                if ((System.currentTimeMillis() - lastProgress.get()) >= 1000) {
                    lastProgress.set(System.currentTimeMillis());
                    this.publishProgress(this.taskId, 100.0F * progress / size);
                }
                continue;
            }
            // The base id is taken from the first audio part that needs decoding, so plain parts
            // before it do not shift the index.
            if (priority == 1 && oldSize == -1) {
                oldSize = info.getId();
            }
            if (skipIncomplete && !f.exists()) {
                progress++;
                continue;
            }
            // The decoded file is written next to the part; the part goes to srcFiles for removal
            // and the decoded file to the result list.
            df = DownloadUtils.getDecodedFile(this.downloadInfo, info);
            InputStream is = f.openInputStream(info.getContentEncoding());
            OutputStream os = df.openOutputStream();
            cp = null;
            try {
                if (downloadInfo.isLive()) {
                    cp = DownloadUtils.createCipher(info.getM3u8Key(), info.getM3u8Iv(), oldSize > 0 ? (info.getId() - oldSize) : info.getId());
                }
            } catch (Throwable e) {
                // 创建失败时按未加密处理
            }
            try {
                byte[] finalFirstBytes;
                while ((len = is.read(buff)) != -1) {
                    if (cp != null) {
                        finalFirstBytes = cp.update(buff, 0, len);
                        if (finalFirstBytes != null) {
                            os.write(finalFirstBytes, 0, finalFirstBytes.length);
                        }
                    } else {
                        os.write(buff, 0, len);
                    }
                }
                if (cp != null) {
                    try {
                        finalFirstBytes = cp.doFinal();
                        if (finalFirstBytes != null) {
                            os.write(finalFirstBytes, 0, finalFirstBytes.length);
                        }
                    } catch (Throwable e) {
                        // 忽略
                    }
                }
                os.flush();
                // 将源文件加入需要删除或重命名的文件集合，解码后的文件加入结果文件集合
                srcFiles.add(f);
                decryptFiles.add(df);
            } finally {
                DownloadUtils.closeQuietly(os);
                DownloadUtils.closeQuietly(is);
            }
            // Skipped, plain and decoded parts all add one to the count, so the percentage reaches
            // its end even when parts are missing.
            progress++;
            if ((System.currentTimeMillis() - lastProgress.get()) >= 1000) {
                lastProgress.set(System.currentTimeMillis());
                this.publishProgress(this.taskId, 100.0F * progress / size);
            }
        }
        return progress;
    }

    /**
     * 查找下载临时目录（包含合并后临时文件）
     */
    public final StorageFile findExistingFile(StorageFile file) {
        // A sibling named after the file plus a dot and any extension, other than .mp4, with
        // content, counts only when it is the only such file. Otherwise the cache folders on both
        // storage roots and the app cache are searched for key plus "_ofile_a.", again requiring
        // exactly one match.
        String mainKey = file.getName() + ".";
        String fKey = file.getName() + ".mp4";
        List<StorageFile> files = (new StorageFile(file.getParent())).listFiles(p -> (p.getName().startsWith(mainKey) && !p.getName().equals(fKey) && p.length() > 0));
        if (files != null && files.size() == 1) {
            return files.get(0);
        }
        String key = downloadInfo.getKey() + "_ofile_a.";
        String dp = DownloadUtils.getStorageRoot(this.getContext(), false);
        if (!TextUtils.isEmpty(dp)) {
            dp = dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            files = (new StorageFile(dp)).listFiles(p -> (p.getName().startsWith(key) && p.length() > 0));
            if (files != null && files.size() == 1) {
                return files.get(0);
            }
        }
        dp = DownloadUtils.getStorageRoot(this.getContext(), true);
        if (!TextUtils.isEmpty(dp)) {
            dp = dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            files = (new StorageFile(dp)).listFiles(p -> (p.getName().startsWith(key) && p.length() > 0));
            if (files != null && files.size() == 1) {
                return files.get(0);
            }
        }
        dp = this.getContext().getCacheDir().getAbsolutePath() + "/.tmp";
        files = (new StorageFile(dp)).listFiles(p -> (p.getName().startsWith(key) && p.length() > 0));
        if (files != null && files.size() == 1) {
            return files.get(0);
        }
        return null;
    }

    /**
     * 查找合并后文件
     */
    public final StorageFile chooseOutputFile(StorageFile outputFile, StorageFile tempFile) {
        // Looks for a non-empty key plus "_ofile" output, .mp4 when outputFile is given and
        // otherwise the info's extension, in the cache folders of both storage roots and then the
        // app cache.
        StorageFile nf = null;
        String dp = DownloadUtils.getStorageRoot(this.getContext(), false);
        if (!TextUtils.isEmpty(dp)) {
            nf = new StorageFile(dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp", this.downloadInfo.getKey() + "_ofile" + (outputFile != null ? ".mp4" : this.downloadInfo.getExtension()));
            if (!nf.exists() || nf.getLength(false) == 0) {
                nf = null;
            }
        }
        if (nf == null) {
            dp = DownloadUtils.getStorageRoot(this.getContext(), true);
            if (!TextUtils.isEmpty(dp)) {
                nf = new StorageFile(dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp", this.downloadInfo.getKey() + "_ofile" + (outputFile != null ? ".mp4" : this.downloadInfo.getExtension()));
                if (!nf.exists() || nf.getLength(false) == 0) {
                    nf = null;
                }
            }
        }
        if (nf == null) {
            nf = new StorageFile(this.getContext().getCacheDir().getAbsolutePath() + "/.tmp", this.downloadInfo.getKey() + "_ofile" + (outputFile == null ? this.downloadInfo.getExtension() : ".mp4"));
            if (!nf.exists() || nf.getLength(false) == 0) {
                nf = null;
            }
        }
        // With no cached output and one of the two files missing, an existing tempFile or
        // outputFile is returned instead. With both given and nothing cached, the answer is null.
        if (nf == null && (tempFile == null || outputFile == null)) {
            return (tempFile != null && tempFile.exists()) ? tempFile : ((outputFile != null && outputFile.exists()) ? outputFile : null);
        } else {
            return nf;
        }
    }

    /**
     * 存储进度信息
     */
    public long updateDownloaded(long progress) {
        // Adds the time since the previous call to the active time: pausedTime 1000 and now 1500
        // add 500. The first call, with pausedTime 0, only records the time.
        long length = downloadInfo.getPausedTime();
        if (length > 0L && progress > length) {
            downloadInfo.setActiveTime(downloadInfo.getActiveTime() + progress - length);
        }
        downloadInfo.setPausedTime(progress);
        return downloadInfo.getActiveTime();
    }

    /**
     * 关键词扫描
     */
    public final boolean scanForKeywords(List<ThreadInfo> infos, int priority, boolean isMain, boolean skipIncomplete) {
        // Never finds anything in secondary mode.
        if (this.downloadInfo.isSecondaryMode()) {
            return false;
        }
        InputStream is = null;
        Cipher cp;
        int len;
        int count = 0;
        int hsm = 0;
        String text, key;
        ThreadInfo info;
        byte[] buff = new byte[1 << 13];
        // The primary keyword map is used for isMain or the audio track, the secondary one
        // otherwise. With no keywords the answer is false.
        Map<String, Boolean> keywords = (isMain || priority == 1) ? DownloadUtils.primaryKeywords : DownloadUtils.secondaryKeywords;
        if (keywords == null || keywords.size() == 0) return false;
        int keyLength = 0, maxKeyLength = 0, keyTotalLength = 0, oldSize = -1;
        for (String k : keywords.keySet()) {
            if (k != null) {
                keyLength = k.length();
                keyTotalLength += keyLength;
                maxKeyLength = Math.max(maxKeyLength, keyLength);
            }
        }
        // A read buffer longer than the total keyword length, at least 1000 characters, is cut to
        // its last maxKeyLength characters. A keyword split across two reads is still found: with
        // keys of 4 and 10 characters, 1500 buffered characters are cut to the last 10.
        int minKeyTotalLength = 1000;
        keyTotalLength = Math.max(minKeyTotalLength, keyTotalLength);
        StringBuilder sb = new StringBuilder();
        StorageFile f;
        for (int i = 0; i < infos.size(); i++) {
            info = infos.get(i);
            if (!((priority == 1 || priority == 2) && priority != info.getSplitFileType())) {
                try {
                    is = null;
                    if (oldSize == -1) {
                        oldSize = info.getId();
                    }
                    f = DownloadUtils.getThreadFile(this.downloadInfo, info);
                    if (skipIncomplete && !f.exists()) {
                        continue;
                    }
                    is = f.openInputStream(info.getContentEncoding());
                    cp = null;
                    try {
                        if (this.downloadInfo.isLive()) {
                            cp = DownloadUtils.createCipher(info.getM3u8Key(), info.getM3u8Iv(), oldSize > 0 ? (info.getId() - oldSize) : info.getId());
                        }
                    } catch (Throwable e) {
                        // 创建失败时按未加密处理
                    }
                    while ((len = is.read(buff)) != -1) {
                        if (cp != null) {
                            byte[] bytes = cp.update(buff, 0, len);
                            if (bytes != null) {
                                sb.append(new String(bytes, 0, bytes.length));
                            }
                        } else {
                            sb.append(new String(buff, 0, len));
                        }
                        text = sb.toString();
                        text = text.trim();
                        boolean isEnd = false;
                        for (Map.Entry<String, Boolean> en : keywords.entrySet()) {
                            key = en.getKey();
                            if (TextUtils.isEmpty(key)) continue;
                            // A key mapped to true must start the trimmed text, and if it does
                            // not, the rest of this part is not scanned. A key mapped to false or
                            // null may appear anywhere.
                            if (en.getValue() != null) {
                                if (en.getValue()) {
                                    if (text.startsWith(key)) {
                                        sb.setLength(0);
                                        return true;
                                    } else {
                                        isEnd = true;
                                        break;
                                    }
                                } else {
                                    if (text.contains(key)) {
                                        sb.setLength(0);
                                        return true;
                                    }
                                }
                            } else {
                                if (text.contains(key)) {
                                    sb.setLength(0);
                                    return true;
                                }
                            }
                        }
                        if (isEnd) {
                            break;
                        }
                        hsm = sb.length();
                        if (hsm > keyTotalLength) {
                            sb.replace(0, hsm - maxKeyLength, "");
                        }
                    }
                    if (cp != null) {
                        try {
                            byte[] bytes = cp.doFinal();
                            if (bytes != null) {
                                sb.append(new String(bytes, 0, bytes.length));
                            }
                        } catch (Throwable e) {
                            // 忽略
                        }
                    }
                    DownloadUtils.closeQuietly(is);
                    // At most five parts that could be opened are examined. The fifth returns
                    // false before its own final check runs.
                    if (++count >= 5) {
                        sb.setLength(0);
                        return false;
                    }
                    // The final check covers the buffer, including any doFinal output, once the
                    // part is fully read.
                    text = sb.toString();
                    text = text.trim();
                    for (Map.Entry<String, Boolean> en : keywords.entrySet()) {
                        key = en.getKey();
                        if (TextUtils.isEmpty(key)) continue;
                        if (en.getValue() != null) {
                            if (en.getValue()) {
                                if (text.startsWith(key)) {
                                    sb.setLength(0);
                                    return true;
                                }
                            } else {
                                if (text.contains(key)) {
                                    sb.setLength(0);
                                    return true;
                                }
                            }
                        } else {
                            if (text.contains(key)) {
                                sb.setLength(0);
                                return true;
                            }
                        }
                    }
                    sb.setLength(0);
                } catch (Throwable e) {
                    // 读取失败时跳过该线程文件
                    sb.setLength(0);
                } finally {
                    DownloadUtils.closeQuietly(is);
                }
            }
        }
        return false;
    }

    public final void publishProgress(int taskId, float progress) {
        this.listener.onPercent(taskId, progress);
        // Only the first progress of the task also sends onConnected; progressSent is never reset.
        if (!this.progressSent) {
            this.progressSent = true;
            this.listener.onConnected();
        }
    }

	public boolean restarting = false;
	public final AtomicBoolean active = new AtomicBoolean(false);
	public boolean busy = false;

	public boolean connecting = false;

	/**
	 * 是否已请求暂停
	 */
	public final AtomicBoolean pauseRequested = new AtomicBoolean(false);

	public boolean loading = false;

	/**
	 * 结束任务：同步状态，merge 为 true 时保存线程进度并写库，然后释放资源并通知回调。
	 */
	public void finish(boolean merge) {
		downloadInfo.setStatus(status);
		// When the size was unknown or secondary mode is on, a completed download takes its
		// downloaded byte count as its total.
		if (downloadInfo.isSecondaryMode() || (downloadInfo.getTotalSize() <= 0L && !downloadInfo.isSegmented())) {
			if (downloadInfo.isCompleted()) {
				downloadInfo.setTotalSize(downloadInfo.getDownloadedBytes());
			}
		}
		if (merge) {
			try {
				// Only a finish that merges writes thread fractions and the info to the store.
				downloadInfo.setThreadProgress(new TreeMap<>(threadProgress));
			} catch (Throwable error) {
				error.printStackTrace();
			}
			store.update(downloadInfo);
		}
		completedBytes.clear();
		shutdownAll();
		// The callback is told last, after every executor is shut down.
		callback.onFinished(tag, this);
	}

	public void pause(boolean manual) {
		// Ignored during the file-processing codes, like cancel.
		if (status == 149
				|| status == 150
				|| status == 144
				|| status == 152
				|| status == 151
				|| status == 153
				|| status == 160
				|| status == 158
				|| status == 170
		) {
			return;
		}
		pauseRequested.set(true);
		// 唤醒可能在等待的线程
		try {
			synchronized (monitor) {
				monitor.notifyAll();
			}
		} catch (Exception e) {
		}
		lastSpeedBytes = 0L;
		lastSpeedTime = 0L;
		downloadInfo.setResumeOffset(0L);
		// A manual pause clears lastError and stopped; pause(false) from onError keeps the error
		// so onCancelled can report it.
		if (manual) {
			lastError = null;
			stopped.set(false);
		}
		restarting = false;
		connecting = false;
		active.set(false);
		loading = false;
		if (connectTask != null) {
			connectTask.pause();
		}
		for (ThreadTask task : threadTasks) {
			task.pause();
		}
		// As in cancel, the executors stay up in 104 and 131, and only the per-worker pause calls
		// above act.
		if (status != 104 && status != 131) {
			shutdownAll();
		}
	}

	public final void markDownloading(boolean finished) {
		connecting = false;
		status = 105;
		downloadInfo.setStatus(105);
		// Start and finish times are set only when not set yet, so a rerun keeps the original
		// values.
		if (downloadInfo.getTimestamp() <= 0L) {
			downloadInfo.setTimestamp(System.currentTimeMillis());
		}
		if (downloadInfo.getFinishTime() <= 0L) {
			downloadInfo.setFinishTime(System.currentTimeMillis());
		}
		if (downloadInfo.isSecondaryMode() || downloadInfo.getTotalSize() <= 0L && !downloadInfo.isSegmented()) {
			if (downloadInfo.isCompleted()) {
				downloadInfo.setTotalSize(downloadInfo.getDownloadedBytes());
			}
		}

		// Status 105 and the times are persisted before finish(false), which does not write the
		// store.
		store.update(downloadInfo);

		if (finished) {
			finish(false);
		}
		listener.onProgress(downloadInfo.getDownloadedBytes(), downloadInfo.getTimestamp(), downloadInfo.getFinishTime());
	}

	/**
	 * 上报进度，首次上报时额外通知开始。
	 */
	public final void reportProgress(int state, long downloaded, long total, long elapsedTime) {
		listener.onSegmentProgress(state, downloaded, total, elapsedTime);
		// loading is reset in handleState's finally block, so each join can send onConnected once
		// more.
		if (!loading) {
			loading = true;
			listener.onConnected();
		}
	}

	/**
	 * 按状态整理分段文件并结束下载；出错时回写状态并通知错误。
	 */
	public final void handleState(int state, boolean makeTemp, boolean update) {
		try {
			// State 0, used by stopAndReset, keeps the current status.
			if (state > 0) {
				this.status = state;
				listener.onConnected();
			}
			String savePath = downloadInfo.getFolder();
			String fileName = downloadInfo.getFileName();
			try {
				String mixSavePath = savePath;
				String mixFileName = fileName;
				// The folder and name are swapped into the info only for buildFileName to compute
				// the name under the other save folder, then restored. After a successful run the
				// info points at the new place and finalizeFile handles the old one.
				if (makeTemp) {
					mixSavePath = DownloadUtils.buildSaveDir(getContext(), DownloadUtils.getStorage(getContext()).getRoot(true), downloadInfo.getFileType(), downloadInfo.isFromCache());
					StorageFile tempDir = new StorageFile(mixSavePath + "/.tmp");
					tempDir.ensureDirectory();
					downloadInfo.setFolder(mixSavePath);
					downloadInfo.setFileName(DownloadUtils.buildFileName(getContext(), downloadInfo, false));
					mixFileName = downloadInfo.getFileName();
					downloadInfo.setFolder(savePath);
					downloadInfo.setFileName(fileName);
				}
				AtomicLong startTime = new AtomicLong(System.currentTimeMillis());
				StorageFile targetFile;
				StorageFile videoFile;
				StorageFile audioFile;
				List<ThreadInfo> threadInfos;
				int old = state;
				try {
					targetFile = new StorageFile(mixSavePath, mixFileName);
					videoFile = targetFile;
					audioFile = null;
					// Converting keeps both tracks in .tmp as key plus "_v.ts" and "_a.ts".
					// Post-convert keeps one, audio for file type 3 and video otherwise. Without
					// either flag, the target itself is the video file and there is no audio.
					if (downloadInfo.isConverting()) {
						videoFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.getKey() + "_v.ts");
						audioFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.getKey() + "_a.ts");
					} else if (downloadInfo.isPostConvert()) {
						if (downloadInfo.getFileType() == 3) {
							audioFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.getKey() + "_a.ts");
							videoFile = null;
						} else {
							videoFile = new StorageFile(mixSavePath + "/.tmp", downloadInfo.getKey() + "_v.ts");
						}
					}
					threadInfos = store.getThreadInfos(downloadInfo.getKey());
					long amount = 0L;
					for (ThreadInfo threadInfo : threadInfos) {
						amount += threadInfo.getFinished();
					}
					// The total size is resynced from the sum of the thread records whenever the
					// two differ, in the info and in the store's length column.
					if (downloadInfo.getTotalSize() != amount) {
						downloadInfo.setTotalSize(amount);
						store.updateLength(downloadInfo.getKey(), amount);
					}
					// checkFiles may move a converting run on to a later step whose output from an
					// earlier run exists; a changed state is stored.
					if (state > 0 && (downloadInfo.isConverting() || downloadInfo.isPostConvert())) {
						state = checkFiles(threadInfos, targetFile, videoFile, audioFile, state);
						if (state != old) {
							this.status = state;
							downloadInfo.setStatus(state);
							store.updateDownloadState(downloadInfo.getKey(), this.status);
						}
					}
				} catch (Throwable error) {
					// 失败时按当前状态设置回退状态后抛出
					if (state == 149 || state == 154) {
						// Fallback status by the state that failed: 152 becomes 155, 153 becomes
						// 156, and an unknown state becomes 154 for converting or post-convert and
						// 145 otherwise.
						this.status = 154;
					} else if (state == 150) {
						this.status = 150;
					} else if (state == 144 || state == 145) {
						this.status = 145;
					} else if (state == 151) {
						this.status = 151;
					} else if (state == 152 || state == 155) {
						this.status = 155;
					} else if (state == 153 || state == 156) {
						this.status = 156;
					} else if (downloadInfo.isConverting() || downloadInfo.isPostConvert()) {
						this.status = 154;
					} else {
						this.status = 145;
					}
					downloadInfo.setStatus(this.status);
					throw error;
				}

				// Prepare, merge, convert, then copy out when the output went to the cache.
				if (state == 149 || state == 154) {
					List<StorageFile> videoList = new ArrayList<>();
					List<StorageFile> audioList = new ArrayList<>();
					List<StorageFile> pendingList = prepareFiles(threadInfos, videoFile, audioFile, videoList, audioList, startTime, update);
					if (pendingList.size() > 0) {
						merge(150, pendingList, true, startTime);
					}
					StorageFile outputFile = convertMedia(videoFile, audioFile, videoList, audioList, targetFile, startTime);
					if (outputFile != null) {
						StorageFile requestedFile = new StorageFile(downloadInfo.getPath());
						copyFile(outputFile, requestedFile, startTime);
					}
				} else if (state == 150) {
					List<StorageFile> videoList = new ArrayList<>();
					List<StorageFile> audioList = new ArrayList<>();
					// 150 picks up existing per-part files without writing new inputs.
					List<StorageFile> pendingList = splitThreadFiles(threadInfos, videoList, audioList, videoFile == null, update);
					if (pendingList.size() > 0) {
						merge(150, pendingList, false, startTime);
					}
					StorageFile outputFile = convertMedia(videoFile, audioFile, videoList, audioList, targetFile, startTime);
					if (outputFile != null) {
						StorageFile requestedFile = new StorageFile(downloadInfo.getPath());
						copyFile(outputFile, requestedFile, startTime);
					}
				} else if (state == 144 || state == 145) {
					// 144 and 145 write all parts into the video file, which is the target itself
					// when not converting, then pass the parts to merge.
					List<StorageFile> fileList = prepareThreadFiles(threadInfos, videoFile, startTime, update);
					merge(151, fileList, true, startTime);
				} else if (state == 151) {
					// In 151 without a mode flag, the plain part list is merged, and a converted
					// output in the cache is copied to an unwritable target.
					if (!downloadInfo.isIgnoreSize() && !downloadInfo.isMirrored() && !downloadInfo.isCanResume()) {
						List<StorageFile> fileList = listThreadFiles(threadInfos, update);
						merge(151, fileList, false, startTime);
						boolean segmented = downloadInfo.isConverting() || downloadInfo.isPostConvert();
						if (segmented) {
							if (!DownloadUtils.isPathWritable(getContext(), targetFile.getPath()) && !targetFile.getFile().canWrite()) {
								copyThreadFile(videoFile, audioFile, targetFile, startTime);
							}
						}
					} else {
						// With a mode flag, 151 merges the per-track part files, then converts
						// from the joined temps, since the cleared lists make convertMedia skip
						// the concat.
						List<StorageFile> videoList = new ArrayList<>();
						List<StorageFile> audioList = new ArrayList<>();
						splitThreadFiles(threadInfos, videoList, audioList, videoFile == null);
						List<StorageFile> outputList = DownloadUtils.mergeLists(videoList, audioList);
						merge(151, outputList, false, startTime);
						videoList.clear();
						audioList.clear();
						StorageFile outputFile = convertMedia(videoFile, audioFile, videoList, audioList, targetFile, startTime);
						if (outputFile != null) {
							StorageFile requestedFile = new StorageFile(downloadInfo.getPath());
							copyFile(outputFile, requestedFile, startTime);
						}
					}
				} else if (state == 152 || state == 155) {
					List<StorageFile> videoList = new ArrayList<>();
					List<StorageFile> audioList = new ArrayList<>();
					// A track whose joined temp already exists is not joined again; clearing its
					// list makes convertMedia use that file.
					boolean videoReady = videoFile != null && hasTempFile(videoFile);
					boolean audioReady = audioFile != null && hasOutputFile(audioFile);
					if ((downloadInfo.isIgnoreSize() || downloadInfo.isMirrored() || downloadInfo.isCanResume()) && (!videoReady || !audioReady)) {
						splitThreadFiles(threadInfos, videoList, audioList, videoFile == null);
					}
					if (videoReady) {
						videoList.clear();
					}
					if (audioReady) {
						audioList.clear();
					}
					StorageFile outputFile = convertMedia(videoFile, audioFile, videoList, audioList, targetFile, startTime);
					if (outputFile != null) {
						StorageFile requestedFile = new StorageFile(downloadInfo.getPath());
						copyFile(outputFile, requestedFile, startTime);
					}
				} else if (state == 153 || state == 156) {
					// 153 and 156 only copy the cached output to the target.
					copyThreadFile(videoFile, audioFile, targetFile, startTime);
				} else {
					try {
						// A fresh join: 144 for a plain download, 149 for a converting one. Each
						// record is stored as finished at its full length before the parts are
						// processed.
						int next = !downloadInfo.isConverting() && !downloadInfo.isPostConvert() ? 144 : 149;
						this.status = next;
						downloadInfo.setStatus(next);
						long startedAt = downloadInfo.getTimestamp() > 0L ? downloadInfo.getTimestamp() : System.currentTimeMillis();
						long endedAt = downloadInfo.getFinishTime() > 0L ? downloadInfo.getFinishTime() : System.currentTimeMillis();
						downloadInfo.setTimestamp(startedAt).setFinishTime(endedAt);
						store.update(downloadInfo);
						Map<Integer, Long> snapshot = new HashMap<>(threadInfos.size());
						for (ThreadInfo threadInfo : threadInfos) {
							snapshot.put(threadInfo.getId(), threadInfo.getLength());
						}
						store.updateThreadsFinished(downloadInfo.getKey(), snapshot);
						// Passes the downloaded bytes as both values, so the listener sees the
						// download at 100%.
						reportProgress(this.status, downloadInfo.getDownloadedBytes(), downloadInfo.getDownloadedBytes(), downloadInfo.getFinishTime());
					} catch (Throwable error) {
						// Fallback status 145 for a plain download and 154 for a converting one,
						// if bookkeeping fails.
						int next = !downloadInfo.isConverting() && !downloadInfo.isPostConvert() ? 145 : 154;
						this.status = next;
						downloadInfo.setStatus(next);
						throw error;
					}
					if (!downloadInfo.isConverting() && !downloadInfo.isPostConvert()) {
						List<StorageFile> fileList = prepareThreadFiles(threadInfos, videoFile, startTime, update);
						merge(151, fileList, true, startTime);
					} else {
						List<StorageFile> videoList = new ArrayList<>();
						List<StorageFile> audioList = new ArrayList<>();
						List<StorageFile> pendingList = prepareFiles(threadInfos, videoFile, audioFile, videoList, audioList, startTime, update);
						if (pendingList.size() > 0) {
							merge(150, pendingList, true, startTime);
						}
						StorageFile outputFile = convertMedia(videoFile, audioFile, videoList, audioList, targetFile, startTime);
						if (outputFile != null) {
							StorageFile requestedFile = new StorageFile(downloadInfo.getPath());
							copyFile(outputFile, requestedFile, startTime);
						}
					}
				}
				// With the temp location, the info keeps the new place. Otherwise cleanTempFiles
				// removes the part files and keeps the result.
				if (makeTemp) {
					downloadInfo.setFolder(mixSavePath);
					downloadInfo.setFileName(mixFileName);
				} else {
					cleanTempFiles();
				}
				// Stores status 105 and finishes without another progress write.
				markDownloading(true);
				if (makeTemp) {
					DownloadUtils.finalizeFile(savePath, fileName, true);
				}
			} catch (Throwable error) {
				// Any failure restores the original location, stores the status the failing step
				// left, finishes, and reports the failure with that status.
				error.printStackTrace();
				if (makeTemp) {
					downloadInfo.setFolder(savePath);
					downloadInfo.setFileName(fileName);
				}
				store.update(downloadInfo.setStatus(this.status));
				finish(false);
				listener.onFailed(new DownloadError(error), this.status, 0);
				this.lastError = null;
			}
		} catch (Throwable t) {
			// Errors that reach here are rethrown unchecked; the finally block resets loading.
			throw sneakyThrow(t);
		} finally {
			loading = false;
		}
	}
    public volatile int errorCode;
    public boolean pending = false;
    public final AtomicBoolean finishedFlag = new AtomicBoolean(false);
    public boolean cancelled = false;
    public volatile long totalSize = 0L;
    public volatile long currentSize = 0L;
    public boolean partialMode = false;
    public boolean supportsRange = false;
    public boolean ended = false;

    public final void resetState() {
        // Larger limits get smaller divisors: a limit of 100 falls under 128 and gives 36, one
        // above 1536 gives 1.
        if (downloadInfo.getDownloadLimit() <= 24) {
            speedDivisor = 96;
        } else if (downloadInfo.getDownloadLimit() <= 48) {
            speedDivisor = 80;
        } else if (downloadInfo.getDownloadLimit() <= 64) {
            speedDivisor = 60;
        } else if (downloadInfo.getDownloadLimit() <= 96) {
            speedDivisor = 48;
        } else if (downloadInfo.getDownloadLimit() <= 128) {
            speedDivisor = 36;
        } else if (downloadInfo.getDownloadLimit() <= 256) {
            speedDivisor = 16;
        } else if (downloadInfo.getDownloadLimit() <= 512) {
            speedDivisor = 8;
        } else if (downloadInfo.getDownloadLimit() <= 1024) {
            speedDivisor = 4;
        } else if (downloadInfo.getDownloadLimit() <= 1536) {
            speedDivisor = 2;
        } else {
            speedDivisor = 1;
        }

        currentSize = 0L;
        totalSize = 0L;
        downloadInfo.setResumeOffset(0L);
        threadProgress.clear();
        // Saved thread fractions are restored, so a resumed task reports from where it left off.
        if (downloadInfo.getThreadProgress() != null && downloadInfo.getThreadProgress().size() > 0) {
            threadProgress.putAll(downloadInfo.getThreadProgress());
        }
        lastError = null;
        pending = false;
        finishedFlag.set(false);
        cancelled = false;
        ended = false;
        stopped.set(false);
    }

    public final boolean allCompleted() {
        // True for an empty worker list as well.
        for (ThreadTask task : threadTasks) {
            if (!task.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    public final boolean canRecover(int errorCode) {
        // For error 121, with range support and no different error stored, recovery depends on no
        // worker being retryable; otherwise it depends on no worker being active. Example: two
        // idle workers and error 500 give true.
        if (supportsRange && errorCode == 121 && (this.lastError == null || this.lastError.getErrorCode() == 121)) {
            for (ThreadTask task : threadTasks) {
                if (task.isRetryable()) {
                    return false;
                }
            }
            return true;
        }
        for (ThreadTask task : threadTasks) {
            if (task.isActive()) {
                return false;
            }
        }

        return true;
    }

    public final boolean checkHostLimit(AtomicInteger limit, String url, boolean hasAd) {
        boolean result = false;
        try {
            // hasAd fixes the limit at 1.
            if (hasAd) {
                limit.set(1);
                return true;
            }
            String host = DownloadUtils.getHost(TextUtils.isEmpty(url) ? downloadInfo.getUrl() : url);
            if (DownloadUtils.findHostLimit(host, limit)) {
                return true;
            }
            Set<String> hosts = new HashSet<>(3);
            hosts.add(host);
            hosts.add(DownloadUtils.getHost(downloadInfo.getReferer()));
            hosts.add(DownloadUtils.getHost(downloadInfo.getPageUrl()));
            Iterator<String> iterator = hosts.iterator();
            boolean listedHost = false;
            while (iterator.hasNext()) {
                String candidate = iterator.next();
                if (!TextUtils.isEmpty(candidate)) {
                    // A host with a known limit ends the search; with a limit under 8, a boosting
                    // host in the set raises it to 8. A listed host among the candidates gives 10.
                    if (DownloadUtils.matchHostLimit(host, limit)) {
                        if (limit.get() < 8 && DownloadUtils.hasBoostHost(hosts)) {
                            limit.set(8);
                        }
                        return true;
                    }
                    if (DownloadUtils.isListedHost(candidate)) {
                        listedHost = true;
                    }
                }
            }
            if (listedHost) {
                limit.set(10);
                return true;
            }
            // Google Drive and Google storage hosts
            if (!DownloadUtils.isUnrestricted()) {
                if (!host.equals("googleusercontent.com") && !host.endsWith(".googleusercontent.com")
                        && !host.equals("drive.google.com") && !host.endsWith(".drive.google.com")
                        && !host.equals("googleapis.com") && !host.endsWith(".googleapis.com")
                        && !host.equals("docs.google.com") && !host.endsWith(".docs.google.com")) {
                    return result;
                }
                result = true;
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    public final boolean noneActive() {
        // Tests isActive of each worker; onPaused and canRecover depend on it.
        for (ThreadTask task : threadTasks) {
            if (task.isActive()) {
                return false;
            }
        }
        return true;
    }

    public final boolean prepareThreads(
            long total,
            boolean rangeSupported,
            List<ThreadInfo> existing,
            AtomicBoolean finished,
            AtomicBoolean useExisting,
            AtomicInteger boostedThreads,
            boolean hasAd) {
        // Resumed records come from the store when present, otherwise from the connection's list
        // or a fresh split.
        List<ThreadInfo> threadInfos = buildThreadInfos(total, useExisting, existing, boostedThreads, hasAd);
        // Cascade mode is detected from the first thread info alone: it carries its own link
        // (the field is not empty).
        boolean isCascade = threadInfos.size() > 0 && !DownloadUtils.isEmpty(threadInfos.get(0).getUrl());

        // Without resume data, links or range support, a single record from 0 to total is used and
        // one worker is allowed.
        if (!useExisting.get() && !isCascade && !rangeSupported) {
            threadInfos.clear();
            threadInfos.add(new ThreadInfo(0, tag, 0L, total, 0L, total));
            boostedThreads.set(1);
            downloadInfo.setMaxThreads(1);
        }

        // New records are stored only when nothing was resumed and the connection sent none.
        if (!useExisting.get() && (existing == null || existing.size() == 0)) {
            store.insertThreadsWithTag(downloadInfo.getKey(), threadInfos);
        }

        if (boostedThreads.get() <= 0) {
            boostedThreads.set(downloadInfo.getDefaultThreads());
        }

        // A split with links counts as segmented, and as live when any part has a decryption key.
        if (isCascade) {
            supportsRange = true;
            for (ThreadInfo threadInfo : threadInfos) {
                if (!DownloadUtils.isEmpty(threadInfo.getM3u8Key())) {
                    partialMode = true;
                    break;
                }
            }
        }
        downloadInfo.setLive(partialMode).setSegmented(supportsRange);

        threadTasks.clear();
        completedBytes.clear();
        pendingThreads.clear();

        // Range support with an unknown size: a completed entry ends the task at once. Otherwise
        // the stored records are resumed, or a single open record is made.
        if (!isCascade && rangeSupported && total <= 0L) {
            if (store.hasCompleted(tag)) {
                finished.set(true);
                stopAndReset();
                finish(true);
            } else {
                List<ThreadInfo> threadList = store.getThreadInfoListByTag(tag);
                if (threadList == null) {
                    threadList = new ArrayList<>();
                }

                if (threadList.isEmpty()) {
                    threadList.add(new ThreadInfo(0, tag, 0L, total, 0L, total));
                } else {
                    useExisting.set(true);
                }

                long downloaded = 0L;
                for (ThreadInfo threadInfo : threadList) {
                    downloaded += threadInfo.getFinished();
                }

                downloadInfo.setRangeSupported(rangeSupported);
                downloadInfo.setDefaultThreads(boostedThreads.get(), false);
                downloadInfo.setDownloaded(downloaded);
                downloadInfo.setTotalSize(total);

                for (ThreadInfo threadInfo : threadList) {
                    ThreadTask task = new RangeDownloadTask(
                            getContext(),
                            downloadInfo,
                            threadList.size(),
                            threadInfo,
                            store, this,
                            tag
                    )
                            .setRangeSupported(isCascade);
                    threadTasks.add(task);
                }

                store.update(downloadInfo.setStatus(104));
            }
        } else if (isCascade || rangeSupported && total > 0L) {
            // Links without range support restart any partly downloaded part from 0: finished 300
            // of length 500 becomes 0, while a part at 500 of 500 stays complete.
            if (isCascade && !rangeSupported) {
                for (ThreadInfo threadInfo : threadInfos) {
                    if (threadInfo.getLength() != threadInfo.getFinished()) {
                        threadInfo.setFinished(0L);
                    }
                }
            }

            long downloaded = 0L;
            for (ThreadInfo threadInfo : threadInfos) {
                downloaded += threadInfo.getFinished();
            }

            // Resuming ranges with a size that changed fails with 114 instead of mixing data.
            if (!isCascade && useExisting.get() && total != downloadInfo.getTotalSize()) {
                errorCode = 114;
                downloadInfo.setStatus(errorCode);
                finished.set(true);
                finish(true);
                listener.onFailed(new DownloadError(errorCode, getContext().getString(R$string.ۦ۟ۘ)), errorCode, 0);
            } else {
                downloadInfo.setRangeSupported(rangeSupported);
                downloadInfo.setDefaultThreads(boostedThreads.get(), false);
                downloadInfo.setDownloaded(downloaded);

                for (ThreadInfo threadInfo : threadInfos) {
                    ThreadTask task;
                    if (isCascade) {
                        if (threadInfo.getLength() <= 0L || threadInfo.getFinished() < threadInfo.getLength()) {
                            task = new RangeDownloadTask(
                                    getContext(),
                                    downloadInfo,
                                    threadInfos.size(),
                                    threadInfo,
                                    store, this,
                                    tag
                            )
                                    .setRangeSupported(isCascade);
                            threadTasks.add(task);
                        } else {
                            // Complete parts get no worker; their bytes stay counted through
                            // completedBytes.
                            completedBytes.put(threadInfo.getId(), threadInfo.getLength());
                        }
                    } else if (threadInfo.getLength() <= 0L || threadInfo.getFinished() < threadInfo.getLength()) {
                        task = new RangeDownloadTask(
                                getContext(),
                                downloadInfo,
                                threadInfos.size(),
                                threadInfo,
                                store, this,
                                tag
                        )
                                .setRangeSupported(isCascade);
                        threadTasks.add(task);
                    } else {
                        // A finished part's bytes still count in the download's.
                        completedBytes.put(threadInfo.getId(), threadInfo.getLength());
                    }
                }

                // No worker left means the download already finished. For a split with links,
                // onConnected starts the join itself.
                if (threadTasks.size() == 0) {
                    finished.set(true);
                    if (!isCascade) {
                        stopAndReset();
                        finish(true);
                    }
                } else {
                    store.update(downloadInfo.setStatus(104));
                }
            }
        } else {
            // Without range support, a stored single part can only continue if nothing was
            // downloaded, or if it is exactly complete.
            boolean needsSingleThread = downloadInfo.getRangeSupport() == TriState.YES;
            List<ThreadInfo> threadList = store.getThreadInfoListByTag(tag);
            if (threadList != null && !threadList.isEmpty()) {
                long downloaded = 0L;
                for (ThreadInfo threadInfo : threadList) {
                    downloaded += threadInfo.getFinished();
                }

                downloadInfo.setDownloaded(downloaded);
                // Complete, or all bytes present: the task finishes at once instead of downloading
                // again.
                if (total > 0L && downloaded >= total || downloadInfo.isCompleted() || threadList.size() == 1 && threadList.get(0).getLength() > 0L && threadList.get(0).getLength() == threadList.get(0).getFinished()) {
                    finished.set(true);
                    this.stopAndReset();
                    this.finish(true);
                    needsSingleThread = false;
                } else if (downloaded <= 0L) {
                    needsSingleThread = true;
                } else if (threadList.size() > 1 || needsSingleThread) {
                    errorCode = 109;
                    downloadInfo.setStatus(errorCode);
                    finished.set(true);
                    finish(true);
                    listener.onFailed(new DownloadError(errorCode, this.getContext().getString(R$string.ۦۖۘ)).setSubCode(509), errorCode, 15000);
                    String msg = "Resume not supported: " + DownloadUtils.formatUrl(downloadInfo.getUrl());
                    needsSingleThread = false;
                } else if (request.isRetryEnabled() && DownloadUtils.getNetworkInfo(this.getContext()).isConnected()) {
                    needsSingleThread = true;
                } else {
                    errorCode = 115;
                    downloadInfo.setRangeSupported(false);
                    downloadInfo.setStatus(errorCode);
                    finished.set(true);
                    finish(true);
                    listener.onFailed(new DownloadError(errorCode, this.getContext().getString(R$string.ۦۛ۬)), errorCode, 0);
                    needsSingleThread = false;
                }
            } else {
                needsSingleThread = true;
            }

            // A restart from 0 uses one fresh record and one worker.
            if (needsSingleThread) {
                downloadInfo.setDownloaded(0L);
                downloadInfo.setRangeSupported(false);
                downloadInfo.setDefaultThreads(1, false);
                store.update(downloadInfo.setStatus(104));
                ThreadInfo threadInfo = createSingleThreadInfo(total);
                store.insertThread(threadInfo);
                threadTasks.add(
                        new RangeDownloadTask(
                                getContext(),
                                downloadInfo,
                                1,
                                threadInfo,
                                store,
                                this,
                                tag
                        )
                                .setRangeSupported(isCascade)
                );
            }
        }

        // Stagger the start of the workers in groups of the thread count
        try {
            // Delays repeat in groups of boostedThreads: worker i waits (i mod boostedThreads) *
            // stride. The first branch iterates to downloadInfo.getRetryCountOverride(), which can run past threads.size();
            // the surrounding catch swallows that.
            if (downloadInfo.getRetryCountOverride() > boostedThreads.get()) {
                // Example: speedLimitFor(4) is 200, so the workers get delays 0, 200, 400, 600, 0,
                // 200 and so on.
                int step = this.speedLimitFor(boostedThreads.get());
                int j = 0;
                for (int i = 0; i < downloadInfo.getRetryCountOverride(); i++) {
                    if (j >= boostedThreads.get()) {
                        j = 0;
                    }
                    threadTasks.get(i).setDelay(j * step);
                    j++;
                }
            } else if (threadTasks.size() > boostedThreads.get()) {
                int step = this.speedLimitFor(boostedThreads.get());
                int j = 0;
                for (int i = 0; i < threadTasks.size(); i++) {
                    if (j >= boostedThreads.get()) {
                        j = 0;
                    }
                    threadTasks.get(i).setDelay(j * step);
                    j++;
                }
            } else {
                // With no more workers than the count, each worker gets its own step: 0, step, 2 *
                // step and so on.
                int step = this.speedLimitFor(boostedThreads.get());
                int j = 0;
                for (ThreadTask task : threadTasks) {
                    task.setDelay(j * step);
                    j++;
                }
            }
        } catch (Throwable ignored) {
        }

        return isCascade;
    }

    public ExecutorService bgExecutor;

    public final ExecutorService getBgExecutor() {
        // A single thread, so monitorRunnable loops run one after another rather than side by
        // side.
        if (bgExecutor == null || bgExecutor.isShutdown() || bgExecutor.isTerminated()) {
            bgExecutor = Executors.newSingleThreadExecutor();
        }
        return bgExecutor;
    }

    public final StorageFile findCachedFile(StorageFile original) {
        // Finds a joined video output: the file plus .mp4, then key plus "_ofile_v.mp4" in the
        // cache folders of both storage roots and the app cache; empty files do not count.
        StorageFile localFile = new StorageFile(original.getPath() + ".mp4");
        if (localFile.exists() && localFile.getLength(false) > 0) {
            return localFile;
        }

        String storagePath = DownloadUtils.getStorageRoot(this.getContext(), false);
        String baseDirectory;
        StorageFile cachedFile;
        if (!TextUtils.isEmpty(storagePath)) {
            baseDirectory = storagePath + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            cachedFile = new StorageFile(baseDirectory, this.downloadInfo.getKey() + "_ofile_v.mp4");
            if (cachedFile.exists() && cachedFile.getLength(false) > 0) {
                return cachedFile;
            }
        }

        storagePath = DownloadUtils.getStorageRoot(this.getContext(), true);
        if (!TextUtils.isEmpty(storagePath)) {
            baseDirectory = storagePath + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            cachedFile = new StorageFile(baseDirectory, this.downloadInfo.getKey() + "_ofile_v.mp4");
            if (cachedFile.exists() && cachedFile.getLength(false) > 0) {
                return cachedFile;
            }
        }

        baseDirectory = this.getContext().getCacheDir().getAbsolutePath() + "/.tmp";
        cachedFile = new StorageFile(baseDirectory, this.downloadInfo.getKey() + "_ofile_v.mp4");
        if (cachedFile.exists() && cachedFile.getLength(false) > 0) {
            return cachedFile;
        } else {
            return null;
        }
    }

    public final List<ThreadInfo> buildThreadInfos(
            long total,
            AtomicBoolean useExisting,
            List<ThreadInfo> existing,
            AtomicInteger boostedThreads,
            boolean hasAd) {
        // Stored records win over the connection's list; then the worker count is the info's
        // default.
        List<ThreadInfo> threadInfos = store.getThreadInfoListByTag(tag);
        if (threadInfos != null && !threadInfos.isEmpty()) {
            boostedThreads.set(downloadInfo.getDefaultThreads());
            useExisting.set(true);
            return threadInfos;
        } else {
            AtomicInteger boostCount = new AtomicInteger(-1);
            useExisting.set(false);
            // The connection's list is used as it is, with any host limit applied to the worker
            // count.
            if (existing != null && existing.size() > 0) {
                this.checkHostLimit(boostCount, DownloadUtils.buildHostKey(
                        existing.get(0).getUriResoluted(),
                        existing.get(0).getUrl()), hasAd);
                if (boostCount.get() > 0) {
                    boostedThreads.set(boostCount.get());
                }

                return existing;
            } else {
                boolean isAnonymized = this.checkHostLimit(boostCount, (String) null, hasAd);
                // 10 workers by default, capped by DownloadUtils.maxThreads. Doubled for files of
                // at least 32 MiB when the host has no known limit and large splits are allowed.
                int threadCount = (int) (request.getConfig().getMaxThreads() > 0 ? (long) request.getConfig().getMaxThreads() : 10L);
                threadCount = (threadCount > DownloadUtils.maxThreads) ? DownloadUtils.maxThreads : threadCount;
                boostedThreads.set(threadCount);
                if (!isAnonymized && request.getConfig().isLargeSplitAllowed() && total >= 33554432L) {
                    threadCount *= 2;
                }

                if (threadInfos == null) {
                    threadInfos = new ArrayList<>();
                }

                // one chunk per 2 MiB
                long chunks = (long) Math.ceil((double) total / 2097152.0);
                if (chunks <= 1L) {
                    boostedThreads.set(1);
                } else if ((long) boostedThreads.get() > chunks) {
                    boostedThreads.set((int) chunks);
                }

                // The thread count is the host limit when it is positive and below both the chunk
                // count and the count so far; otherwise the count capped by the chunk count. With
                // 8 configured, a cap no lower and 10 MiB, 5 parts result.
                threadCount = chunks <= 1L ? 1 : (boostCount.get() > 0 && boostCount.get() < Math.min(
                        chunks,
                        threadCount
                ) ? boostCount.get() : (threadCount > chunks ? (int) chunks : threadCount));
                downloadInfo.setMaxThreads(threadCount);
                long start = 0L;
                // Part i gets total / n - n + i bytes, and the last takes the rest. Example:
                // 10,485,760 bytes and 5 parts give 2,097,147 to 2,097,150 bytes for parts 0 to 3,
                // and 2,097,166 for part 4.
                long baseLength = total / (long) threadCount - (long) threadCount;

                for (int i = 0; i < threadCount; ++i) {
                    long end;
                    long length;
                    if (i == threadCount - 1) {
                        end = total - 1L;
                        length = end + 1L - start;
                    } else {
                        length = (long) i + baseLength;
                        end = start + length - 1L;
                    }

                    threadInfos.add(new ThreadInfo(i, tag, start, end, 0L, length).setLength(length));
                    start = end + 1L;
                }

                return threadInfos;
            }
        }
    }

    public final ThreadInfo createSingleThreadInfo(long total) {
        return new ThreadInfo(0, tag, 0L, total, 0L, total).setLength(total);
    }

    public final MediaInfo findMediaInfo(List<StorageFile> files) {
        // Probes at most the first three files and returns the first that parses.
        for (int i = 0; i < 3 && i < files.size(); ++i) {
            MediaInfo mediaInfo = MediaParser.parse(files.get(i).getPath());
            if (mediaInfo != null) {
                return mediaInfo;
            }
        }

        return null;
    }

    /**
     * Starts every worker thread of the task on the thread pool.
     */
    public final void runSingle() {
        // Relies on the pool built in onConnected.
        for (ThreadTask thread : threadTasks)
            thread.setFuture(threadExecutor.submit(thread));
    }

    /**
     * Removes the part files in the download's cache folder and keeps the downloaded file.
     */
    public final void cleanTempFiles() {
        DownloadUtils.deleteDownloadFiles(getContext(), downloadInfo, false);
    }

    /**
     * FFmpeg progress of a conversion as a percentage of the media duration (ms), reported at
     * most once per second.
     */
    public final void onStatistics(AtomicLong lastProgress, long duration, Statistics statistics) {
        if (System.currentTimeMillis() - lastProgress.get() < 1000L) {
            return;
        }
        lastProgress.set(System.currentTimeMillis());
        // Example: 30000 ms into a 120000 ms file gives 25%, capped at 100.
        float progress = statistics.getTime() * 100f / duration;
        publishProgress(status, progress > 100f ? 100f : progress);
    }

    /**
     * The input FFmpeg reads for an audio file: its path when readable by path, else the
     * descriptor path of an opened file descriptor.
     */
    public final StorageFile createAudioOutput(StorageFile file) {
        return new StorageFile(file.getFile().canRead() ? file.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")));
    }

    public final StorageFile createVideoOutput(StorageFile file) {
        // Same as createAudioOutput, for a video file.
        return new StorageFile(file.getFile().canRead() ? file.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")));
    }

    /**
     * Rethrows any throwable unchecked; the return type lets callers write "throw sneakyThrow(t)".
     */
    public static RuntimeException sneakyThrow(Throwable t) {
        throw DownloadTask5.<RuntimeException>throwUnchecked(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T throwUnchecked(Throwable t) throws T {
        // The cast to the type variable is erased, so the original checked throwable is thrown
        // unchanged without being declared.
        throw (T) t;
    }

    public ExecutorService executor;

    public final ExecutorService getExecutor() {
        // A single thread runs connect, runSingle and runDownload in the order they were queued.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

	public final void moveFinishedFiles() {
		// Runs only when the info's seeding flag is set and a target folder is configured that
		// differs from the current one.
		if (!downloadInfo.isSeedingEnabled()) return;
		String targetDirectory = DownloadUtils.settings(getContext()).getString("idm_pref_move_files_download_finish_path");
		if (TextUtils.isEmpty(targetDirectory) || targetDirectory.equals(downloadInfo.getFolder())) {
			return;
		}
		StorageFile oldFile = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
		boolean sameVolume = StorageFile.isSameVolume(oldFile, new StorageFile(targetDirectory));
		// By default, the move happens only across volumes; a file on the same volume stays where
		// it is.
		if (DownloadUtils.settings(getContext()).getBoolean("idm_pref_move_files_different_storage", true)
				&& sameVolume) {
			return;
		}
		boolean disableCataloguing = DownloadUtils.settings(getContext()).getBoolean("idm_pref_move_file_disable_cataloguing", true);
		String mainDirectory = downloadInfo.getFolder();
		StorageFile targetDir = new StorageFile(DownloadUtils.buildTargetPath(mainDirectory, targetDirectory, disableCataloguing));
		// A target that resolves to the file itself is skipped.
		if (targetDir.getFile().equals(oldFile.getFile().getAbsoluteFile()) || targetDir.getFile().equals(oldFile.getFile())) {
			return;
		}
		StorageFile newFile = null;
		try {
			// Status 158 is stored, so cancel and pause refuse to act during the move.
			status = 158;
			downloadInfo.setStatus(158);
			store.updateStatus(downloadInfo.getKey(), status);
			listener.onProgressPercent(0.0F);
			targetDir.ensureDirectory();
			String oldDirectory = downloadInfo.getFolder();
			String oldFileName = downloadInfo.getFileName();
			// A separate info resolves a free name inside the target folder without changing the
			// real one.
			DownloadInfo clone = new DownloadInfo();
			clone.setFolder(targetDir.getPath());
			clone.setFileName(downloadInfo.getFileName());
			clone.setFileName(DownloadUtils.resolveFileName(getContext(), clone, false));
			newFile = new StorageFile(targetDir, clone.getFileName());
			// Copy unless the file already sits in the target directory on the same volume
			if (!sameVolume || !oldFile.isInDirectory(newFile.getParent())) {
				AtomicLong size = new AtomicLong(0);
				AtomicLong time = new AtomicLong(0);
				copyTree(oldFile, newFile, size, time);
				oldFile.release();
			}
			downloadInfo.setFolder(targetDir.getPath());
			downloadInfo.setFileName(newFile.getName());
			// The info is updated and stored before the old file is removed, so the store never
			// points at a removed file.
			store.update(downloadInfo);
			DownloadUtils.removeOldFile(oldDirectory, oldFileName, true);
			listener.onMessage(downloadInfo.getFolder(), downloadInfo.getFileName());
		} catch (Throwable e) {
			e.printStackTrace();
			// A partial copy is removed. The message picks the error code: "permission denied"
			// gives 119, the read-only wordings 123. A missing file or null pointer gives 119 when
			// the new file is unwritable or missing and 120 otherwise; anything else gives 159.
			if (newFile != null && !newFile.equals(targetDir)) DownloadUtils.removeFile(newFile);
			if (!DownloadUtils.isBlank(e.getMessage())) {
				if (e.getMessage().toLowerCase().contains("permission denied")) {
					listener.onError(new DownloadError(119, e));
				} else if (e.getMessage().toLowerCase().contains("read-only file system")
						|| e.getMessage().toLowerCase().contains("read only file system")
						|| e.getMessage().toLowerCase().contains("readonly file system")) {
					listener.onError(new DownloadError(123, e));
				} else if (e instanceof FileNotFoundException || e instanceof NullPointerException) {
					if (newFile == null || !newFile.canWrite()) {
						listener.onError(new DownloadError(119, e));
					} else {
						listener.onError(new DownloadError(120, e));
					}
				} else {
					listener.onError(new DownloadError(159, e));
				}
			} else {
				listener.onError(new DownloadError(159, e));
			}
		}
	}

	public void download(final int speedLimit, final boolean allowNetworkOptimization, final boolean testResponseBodies) {
		// Queues runDownload on the single-thread executor, after any work queued there before.
		getExecutor().execute(() -> runDownload());
	}

	public final List<StorageFile> prepareThreadFiles(List<ThreadInfo> threads, StorageFile oldFile, AtomicLong time, boolean hasContentType) throws Throwable {
		try {
			// Status 144 is stored; all parts are concatenated into the given file, and the parts
			// are returned for removal.
			status = 144;
			downloadInfo.setStatus(144);
			store.updateStatus(downloadInfo.getKey(), status);
			List<StorageFile> files = new ArrayList<>(threads.size());
			publishProgress(status, 0.0F);
			writeThreadFiles(threads, 0, oldFile, files, 0.0F, time, hasContentType);
			publishProgress(status, 100.0F);
			return files;
		} catch (Throwable e) {
			// On failure, status 145 is set and the partial output is released.
			status = 145;
			downloadInfo.setStatus(145);
			if (oldFile != null) {
				oldFile.release();
			}
			throw e;
		}
	}

	public final void copyFile(final StorageFile oldFile, final StorageFile newFile, AtomicLong time) throws Throwable {
		InputStream is = null;
		OutputStream os = null;
		try {
			// A missing source fails with FileNotFoundException, which the catch turns into status
			// 156.
			if (oldFile == null) throw new FileNotFoundException();
			status = 153;
			downloadInfo.setStatus(153);
			store.updateStatus(downloadInfo.getKey(), status);
			is = oldFile.openInputStream();
			os = newFile.openOutputStream();
			byte[] bytes = new byte[8192];
			int len;
			double total = 0;
			long fileSize = oldFile.getLength(false);
			publishProgress(status, 0.0F);
			// An unknown size copies without progress. Otherwise progress is bytes over size: 4
			// MiB of 16 MiB gives 25%, published at most once a second.
			if (fileSize <= 0) {
				while ((len = is.read(bytes)) != -1) os.write(bytes, 0, len);
			} else {
				while ((len = is.read(bytes)) != -1) {
					os.write(bytes, 0, len);
					total += len;
					// Report progress at most once per second
					if ((System.currentTimeMillis() - time.get()) < 1000) {
						continue;
					}
					time.set(System.currentTimeMillis());
					final int progress = status;
					publishProgress(progress, (float) (100 * total / fileSize));
				}
			}
			publishProgress(status, 100.0F);
			os.flush();
			DownloadUtils.closeQuietly(is);
			DownloadUtils.closeQuietly(os);
			oldFile.release();
		} catch (Throwable e) {
			// Failure sets 156, closes both streams and releases the partial target.
			status = 156;
			downloadInfo.setStatus(156);
			DownloadUtils.closeQuietly(is);
			DownloadUtils.closeQuietly(os);
			newFile.release();
			throw e;
		} finally {
			DownloadUtils.closeQuietly(is);
			DownloadUtils.closeQuietly(os);
		}
	}

	public final void copyThreadFile(StorageFile tempFile, StorageFile oldFromFile, StorageFile newThreadFile, AtomicLong progress) throws Throwable {
		// Copies whatever chooseOutputFile finds for the two tracks to the target.
		StorageFile oldFile = chooseOutputFile(tempFile, oldFromFile);
		copyFile(oldFile, newThreadFile, progress);
	}

	public final void splitThreadFiles(List<ThreadInfo> threads, List<StorageFile> audioFiles, List<StorageFile> videoFiles, boolean hasContentType) throws Throwable {
		// In ignore-size mode, the first list gets type-2 parts and the second type-1 parts.
		// Otherwise each mode flag adds its track, with type-0 parts going to the first list when
		// the flag is false and to the second when it is true.
		for (ThreadInfo threadInfo : threads) {
			if (downloadInfo.isIgnoreSize()) {
				if (threadInfo.getSplitFileType() == 2) {
					audioFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				} else if (threadInfo.getSplitFileType() == 1) {
					videoFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				}
				continue;
			}
			if (downloadInfo.isMirrored()) {
				if (threadInfo.getSplitFileType() == 2
						|| (threadInfo.getSplitFileType() == 0 && !hasContentType)) {
					audioFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				}
			}
			if (downloadInfo.isCanResume()) {
				if (threadInfo.getSplitFileType() == 1
						|| (threadInfo.getSplitFileType() == 0 && hasContentType)) {
					videoFiles.add(DownloadUtils.createThreadFile(downloadInfo, threadInfo));
				}
			}
		}
	}

	public final int speedLimitFor(final int queuedTasks) {
		// Delay step for staggered starts, smaller for larger groups: 10 workers give 180, more
		// than 24 give 100.
		if (queuedTasks <= 8) {
			return 200;
		} else if (queuedTasks <= 12) {
			return 180;
		} else if (queuedTasks <= 16) {
			return 160;
		} else if (queuedTasks <= 20) {
			return 140;
		} else if (queuedTasks <= 24) {
			return 120;
		} else {
			return 100;
		}
	}

	/**
	 * This task takes no action on these three callbacks.
	 */
	@Override
	public void onResponse(String url, int statusCode, int threadCount, int progressInterval, String contentType, String contentEncoding,
			String etag, String lastModified, String filename, String mimeType, long contentLength, boolean supportsRange,
			String cookie, String referer, List<M3u8Segment> downloadLinks, String fileHost, boolean https, String connectIp,
			int connectFamily, int connectPort, int responseTimeMs, String responseProtocol, boolean head, String extra, String userAgent) {
	}

	@Override
	public void onM3u8Connected(List<M3u8Segment> linkList, long videoSize, int linkType, String url, int dateCount, int frameCount) {
	}

	@Override
	public void onResourcesNotFetched(int attempt, Set<String> seenResources, boolean canRetry) {
	}
}
