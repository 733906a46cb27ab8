package app.download;

import android.content.Context;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.R$string;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTask5 implements DownloadTask2, DownloadTask.TaskListener, ThreadTask.ThreadListener {

    private static final int THREAD_RETRY_DELAY_MS = 3000;
    private static final int RANGE_NOT_SATISFIABLE_CODE = 416;
    private static final long MIN_BYTES_PER_THREAD = 512L;
    private static final int FALLBACK_THREAD_COUNT = 4;

    public final DownloadInfo downloadInfo;
    public final DownloadListener2 listener;
    public final DownloadTask2.TaskListener callback;

    public final WeakReference<Context> contextRef;
    public final String downloadKey;
    public final DownloadRequest2 request;
    public final DownloadStore store;
    public final List<ThreadTask> threads;
    public final DownloadInfoCache<Integer, ThreadTask> pendingThreads = new DownloadInfoCache<>();
    public final Map<Integer, Long> completedBytes = new HashMap<>();

    public DownloadTask task;
    public ExecutorService threadExecutor;
    public ExecutorService cachedExecutor;
    public ExecutorService pollExecutor;
    public ExecutorService resumeExecutor;
    public volatile int status;
    public DownloadError lastError;
    public boolean rangeNotSatisfiable = false;
    public final AtomicBoolean failed = new AtomicBoolean(false);
    public boolean retryPending = false;

    public final TreeMap<Integer, Float> threadProgress = new TreeMap<>();
    public volatile long lastSpeedTime = 0L;
    public volatile long lastSpeedBytes = 0L;
    public volatile int speedDivisor = 1;

    /**
     * Both flags are atomic because the error, cancel and pause callbacks can run on different
     * worker threads; failed makes onError ignore every call after the first abort.
     */
    public boolean deleteOnStop = false;
    public final Map<Integer, Long> progressBytes = new TreeMap<>();
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public boolean stopped = false;

    public boolean singleThread = false;
    public long speedStartTime = 0L;
    public int speedStartBytes = 0;
    public boolean errorRaised = false;
    public final AtomicBoolean progressed = new AtomicBoolean(false);

    @Override
    public void scheduleNext() {
        if (singleThread)
            listener.notifyStart(downloadInfo.ۦۛۧ());

        try {
            // Restart a thread that was queued for retry, if any.
            if (pendingThreads.size() > 0) {
                Map.Entry<Integer, ThreadTask> entry = pendingThreads.poll();

                if (entry != null) {
                    ThreadTask pending = entry.getValue();
                    int pos = threads.indexOf(pending);

                    if (pos != -1) {
                        // The pending task is replaced by a copy at the same index, and the copy
                        // is submitted to the executor.
                        ThreadTask fresh = pending.copy();
                        threads.set(pos, fresh);
                        fresh.setFuture(threadExecutor.submit(fresh));
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            lastError = new DownloadError(t);
        }

        if (needsDownload()) {
            if (singleThread) {
                getCachedExecutor().execute(() -> startDownload());
            } else {
                Map<String, String> headers = downloadInfo.ۦۖۙ();

                // When the info has no "key" and no "iv" header value, the stream is inflated
                // directly; otherwise the headers are applied first, and a failure there ends the
                // task as failed with the error's own code.
                if (headers == null || headers.size() <= 0 || (TextUtils.isEmpty(headers.get("key")) && TextUtils.isEmpty(headers.get("iv")))) {
                    inflateStream();
                } else {
                    try {
                        applyHeaders(headers);
                    } catch (DownloadError e) {
                        retryPending = false;
                        errorRaised = false;
                        status = e.getErrorCode();
                        downloadInfo.ۦۦ۬(status);
                        updateStatus(true);
                        listener.onFailed(e, status, 0);
                        return;
                    }
                }

                saveThreads();
                notifyFinished(true);
            }

            return;
        }

        // When no download work remains and an error was stored, it is reported once and then
        // cleared. Local sources and fatal errors keep their own code; anything else is reported
        // as 108.
        if (isRetryable(0) && lastError != null) {
            retryPending = false;
            errorRaised = false;
            status = DownloadUtils.isLocalSource(downloadInfo.ۦۛ۟(), downloadInfo.ۦۙۜ()) || DownloadUtils.isFatalError(lastError.getErrorCode()) ? lastError.getErrorCode() : 108;
            downloadInfo.ۦۦ۬(status);
            updateStatus(true);
            listener.onFailed(new DownloadError(lastError), status, 0);
            lastError = null;
        }
    }

    @Override
    public long getBytesBefore(int threadId) {
        if (singleThread || stopped)
            return 0L;

        long total = 0L;

        for (Map.Entry<Integer, Long> entry : completedBytes.entrySet()) {
            if (entry.getKey() < threadId && entry.getValue() > 0L)
                total += entry.getValue();
        }

        for (ThreadTask thread : threads) {
            if (thread.getIndex() < threadId && thread.getDownloadedBytes() > 0L)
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
        if (singleThread || stopped)
            return true;

        if (threadId == 0)
            return true;

        Long prev = completedBytes.get(threadId - 1);

        if (prev != null && prev > 0L)
            return true;

        for (ThreadTask t : threads) {
            if (t.getIndex() == threadId - 1)
                return t.getDownloadedBytes() > 0L;
        }

        return false;
    }

    @Override
    public synchronized ChunkWriter createFile(String basePath, String fileName, long size) throws Exception {
        // The directory is created first so that opening the writer does not fail. setLength
        // pre-sizes the file so threads can write at their own offsets.
        new StorageFile(basePath).mkdirs();
        ChunkWriter rf = new StorageFile(basePath, fileName).openWriter(getContext(), true);
        rf.setLength(size);
        return rf;
    }

    @Override
    public void pauseAll() {
        for (ThreadTask thread : threads)
            thread.pause();
    }

    @Override
    public void startTask() {
        getSingleExecutor().execute(() -> runSingle());
    }

    @Override
    public void cancelAll() {
        for (ThreadTask thread : threads)
            thread.cancel();
    }

    public static class DownloadException extends Exception {
        public DownloadException(Throwable cause) {
            super(cause);
        }
    }

    @Override
    public void onProgress(int threadId, long blockDone, long blockTotal, long done, long total, long speedDelta) {
        synchronized (this) {
            progressed.set(true);

            if (downloadInfo.ۦۘۧ() > 0L) {
                float progress = 0.0F;
                // Block progress is clamped to 1.0, and a block with unknown size stays at 0.0.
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
            updateSpeed(now);

            if (singleThread) {
                if (downloadInfo.ۦۚۘ() > 0) {
                    if (speedStartTime == 0L) {
                        speedStartTime = now;
                        speedStartBytes = downloadInfo.ۦۛۨ();
                        downloadInfo.ۦۤۥ(-1L);
                    } else {
                        int received = downloadInfo.ۦۛۨ();
                        int receivedDelta = received - speedStartBytes;
                        int remaining = downloadInfo.ۦۚۘ() - received;
                        long timeDelta = now - speedStartTime;

                        if (receivedDelta > 0 && timeDelta > 0L) {
                            // The remaining time is a linear estimate. For example, 2000 bytes
                            // left after 500 bytes in 1000 ms gives 4000 ms. -1 marks the estimate
                            // as unknown.
                            downloadInfo.ۦۤۥ(remaining * timeDelta / receivedDelta);
                        } else {
                            downloadInfo.ۦۤۥ(-1L);
                        }
                    }
                } else {
                    downloadInfo.ۦۤۥ(-1L);
                }
            }

            downloadInfo.ۦۤۙ(downloadInfo.ۦۗۛ() + speedDelta);
            progressBytes.put(threadId, blockDone);

            listener.onProgress(done, total, threadProgress, speedDelta, downloadInfo.ۦۖۚ(), downloadInfo.ۦۘۚ());
        }
    }

    @Override
    public void onError(DownloadError error, int errorCode, ThreadTask thread) {
        // Once one thread has reported the abort code, later errors from the threads it is
        // cancelling are dropped, so lastError keeps the first cause.
        if (failed.get())
            return;

        // A 416 here is remembered across calls, so a later retryable error can switch the task to
        // a single thread.
        if (error.getResponseCode() == RANGE_NOT_SATISFIABLE_CODE) {
            rangeNotSatisfiable = true;
        }

        try {
            // Code 157 and fatal errors stop every thread. Threads are aborted from last to first,
            // and each abort is wrapped so one failing abort cannot stop the rest from being
            // aborted.
            if (errorCode == 157 || DownloadUtils.isFatalError(error.getErrorCode())) {
                int count = threads.size() - 1;

                for (int i = count; i >= 0; i--) {
                    try {
                        threads.get(i).abort();
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable t) {
        }

        if (errorCode == 157) {
            lastError = error;
            failed.set(true);
            updateTaskState(false);
            return;
        }

        // retryPending lets only the first retryable error report a failure; later retryable
        // errors from sibling threads fall through to the per-thread branch below.
        boolean retryable = isRetryable(error.getErrorCode());

        if (retryable && !retryPending) {
            retryPending = true;

            status = errorCode;
            downloadInfo.ۦۦ۬(status);

            // After a 416 on a multi-thread download, the task drops to one thread and the change
            // is saved to the store. This runs only while the store flags read from downloadInfo
            // allow it.
            if (!downloadInfo.ۦ۠ۖ() && threads.size() > 1 && rangeNotSatisfiable
                    && !downloadInfo.ۦۛۗ() && downloadInfo.ۦۗۘ() <= 0L) {
                downloadInfo.ۦۡۦ(false, false);
                downloadInfo.ۦۦۥ(1, false).ۦۤ۬ۗ(false).ۦۧۜ(false).ۦۨۘ(true);
                listener.onThreadCountChanged(1, false);
                store.save(downloadInfo.ۦۛۦ());
            }

            updateStatus(true);
            listener.onFailed(error, errorCode, 0);
            return;
        }

        // A thread is requeued on its own only for a non-retryable network error that is not a
        // 416, 429 or 509, on a non-stream, non-local source, for a multi-thread task. Any other
        // error is recorded in lastError for scheduleNext to report.
        if (!retryable && thread != null
                && error.getResponseCode() != 416 && error.getResponseCode() != 429 && error.getResponseCode() != 509
                && DownloadUtils.isNetworkError(error.getErrorCode())
                && !DownloadUtils.isStreamSource(downloadInfo.ۦۛ۟(), downloadInfo.ۦۙۜ(), downloadInfo.ۦۙ۟())
                && !DownloadUtils.isLocalSource(downloadInfo.ۦۛ۟(), downloadInfo.ۦۙۜ())
                && downloadInfo.ۦۢۚ(getContext())
                && !singleThread) {

            if (thread.canRetry()) {
                try {
                    // Each requeue waits at least THREAD_RETRY_DELAY_MS (3000 ms); a longer delay
                    // already set on the thread is kept.
                    thread.setRetryDelay(Math.max(thread.getRetryDelay(), THREAD_RETRY_DELAY_MS));
                    pendingThreads.remove(thread.getIndex());
                    thread.setFuture(threadExecutor.submit(thread));
                } catch (Throwable t) {
                    // If the submit throws, for example because the executor is shut down, the
                    // thread is parked in pendingThreads so scheduleNext can restart it later.
                    if (!pendingThreads.containsKey(thread.getIndex()))
                        pendingThreads.put(thread.getIndex(), thread);
                }
            } else {
                if (!pendingThreads.containsKey(thread.getIndex()))
                    pendingThreads.put(thread.getIndex(), thread);
            }
        } else {
            // A fatal error already stored is not replaced by a later error, unless the later one
            // is also fatal.
            if (lastError == null || !DownloadUtils.isFatalError(error.getErrorCode()))
                lastError = error;
        }
    }

    @Override
    public long getSpeed() {
        return updateSpeed(System.currentTimeMillis());
    }

    @Override
    public synchronized int throttle(int requested) {
        if (lastSpeedTime == 0L) {
            lastSpeedTime = System.currentTimeMillis();
            return 0;
        }

        // Each throttle window allows downloadInfo.O() times 512 bytes.
        long waitTime = downloadInfo.O() * MIN_BYTES_PER_THREAD;
        long now = System.currentTimeMillis();

        // Within the current half-second window only the remaining allowance may be read.
        if (now - lastSpeedTime < 500L) {
            // Bytes already counted in this window are subtracted from the allowance. The grant is
            // capped at the requested size and divided by speedDivisor.
            long accumulated = lastSpeedBytes - downloadInfo.ۦۗۛ() + waitTime;
            return accumulated > (long) requested
                    ? requested / speedDivisor
                    : (int) (accumulated / speedDivisor);
        }

        // Once 500 ms have passed, a new window starts at the current byte count, and the full
        // request is granted.
        lastSpeedBytes = downloadInfo.ۦۗۛ();
        lastSpeedTime = now;
        return requested / speedDivisor;
    }

    @Override
    public void onCancelled() {
        // If a failure caused the cancel, it is reported as 157. Otherwise the task goes back to
        // waiting with status 106.
        if (!isRestartAllowed())
            return;

        if (failed.get()) {
            retryPending = false;
            errorRaised = false;
            status = 157;
            downloadInfo.ۦۦ۬(status);

            // After a failure, a thread count above 4 is lowered to 4 before the status is saved.
            if (threads.size() > FALLBACK_THREAD_COUNT && downloadInfo.ۦۚۡ() > FALLBACK_THREAD_COUNT)
                downloadInfo.ۦۦۤ(FALLBACK_THREAD_COUNT);

            updateStatus(true);

            DownloadError err = lastError != null
                    ? new DownloadError(lastError)
                    : new DownloadError(157, getContext().getString(R$string.ۦۖ۫));
            listener.onFailed(err, status, 0);
        } else {
            retryPending = false;
            errorRaised = false;
            status = 106;
            downloadInfo.ۦۦ۬(status);
            updateStatus(true);
            listener.onWaiting();
        }
    }

    @Override
    public void onPaused() {
        if (!isPauseAllowed())
            return;

        retryPending = false;
        errorRaised = false;
        // Files are deleted before the store entry is removed, so a deleted download leaves no
        // saved record.
        if (deleteOnStop)
            deleteFiles();
        removeFromStore();

        status = 107;
        downloadInfo.ۦۦ۬(status);
        updateStatus(false);
        listener.onPaused();
    }

    @Override
    public void resumeAll() {
        for (ThreadTask thread : threads)
            thread.resume();
    }

    public final ExecutorService getCachedExecutor() {
        // The pool is created again if it was shut down, so tasks can still be submitted after an
        // earlier shutdown.
        if (cachedExecutor == null || cachedExecutor.isShutdown() || cachedExecutor.isTerminated())
            cachedExecutor = Executors.newCachedThreadPool();
        return cachedExecutor;
    }

    /**
     * Despite the name, this deletes every listed file. The status is saved first, and progress is
     * reported at 0, at most once per second during the loop, and at 100. Single delete failures
     * are ignored.
     */
    public final void downloadFiles(int stateCode, List<StorageFile> files, AtomicLong lastNotify) throws DownloadException {
        try {
            downloadInfo.ۦۦ۬(status = stateCode);
            store.saveStatus(downloadInfo.ۦۛۦ(), status);
            notifyProgress(status, 0.0F);

            int count = files.size();

            for (int i = 0; i < count; i++) {
                StorageFile file = files.get(i);

                if (System.currentTimeMillis() - lastNotify.get() >= 1000L) {
                    lastNotify.set(System.currentTimeMillis());
                    // Progress is measured before the current file is deleted. For example, i=1 of
                    // 4 files reports 25.
                    float pct = i * 100.0F / count;
                    notifyProgress(status, pct);
                }

                try {
                    file.delete();
                } catch (Throwable ignored) {
                }
            }

            notifyProgress(status, 100.0F);
        } catch (Throwable e) {
            throw new DownloadException(e);
        }
    }

    /**
     * Returns a status code for the state of the part files. A null or empty list returns
     * defaultStatus.
     */
    public final int checkFiles(List<ThreadInfo> infos, StorageFile dest, StorageFile first, StorageFile last, int defaultStatus) {
        if (infos == null || infos.size() == 0)
            return defaultStatus;

        ThreadInfo firstInfo = infos.get(0);
        ThreadInfo lastInfo = infos.get(infos.size() - 1);

        if (first != null && last != null) {
            int brokenIndex = -1;
            for (int i = 0; i < infos.size(); i++) {
                // brokenIndex is the first entry whose flag equals 1, or -1 when there is none.
                if (infos.get(i).ۦۖ۟() == 1) {
                    brokenIndex = i;
                    break;
                }
            }

            StorageFile firstFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);

            // If the last target file exists, the result is 154 when the first target file also
            // exists and 150 otherwise. The same pair of checks is used for temp files, with 155
            // and 151.
            if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
                return firstFinal.exists() ? 154 : 150;

            if (downloadInfo.ۦۢۙ() || (downloadInfo.ۦۡ۬() && downloadInfo.ۦۡ۫())) {
                StorageFile firstTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                    return firstTemp.exists() ? 155 : 151;

                if (isFirstFileInvalid(first) && isLastFileInvalid(last))
                    return 155;
            } else if (downloadInfo.ۦۡ۬()) {
                if (brokenIndex > 0) {
                    StorageFile prevTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                    StorageFile prevInfo = DownloadUtils.getTempFile(downloadInfo, infos.get(brokenIndex - 1));
                    if (prevInfo.exists())
                        return prevTemp.exists() ? 155 : 151;
                }

                if (isFirstFileInvalid(first))
                    return 155;
            } else if (downloadInfo.ۦۡ۫()) {
                if (brokenIndex >= 0) {
                    StorageFile prevTemp = DownloadUtils.getTempFile(downloadInfo, infos.get(brokenIndex));
                    if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                        return prevTemp.exists() ? 155 : 151;
                }

                if (isLastFileInvalid(last))
                    return 155;
            }

            // 156 is returned only when the destination is not writable by either check and a
            // conflicting file is found.
            if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite() && getConflictFile(first, last) != null)
                return 156;

            return defaultStatus;
        }

        if (first != null) {
            StorageFile firstFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);
            if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
                return firstFinal.exists() ? 154 : 150;

            if (downloadInfo.ۦۡ۬()) {
                StorageFile firstTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                    return firstTemp.exists() ? 155 : 151;

                if (isFirstFileInvalid(first))
                    return 155;
            }

            // A first file that exists on a different storage than the destination is treated as
            // 155.
            if (first.exists() && !DownloadUtils.isSameStorage(first.getPath(), dest.getPath()))
                return 155;

            if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite() && getConflictFile(first, last) != null)
                return 156;

            return defaultStatus;
        }

        if (last != null) {
            StorageFile lastFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);
            if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
                return lastFinal.exists() ? 154 : 150;

            if (downloadInfo.ۦۡ۫()) {
                StorageFile lastTemp = DownloadUtils.getTempFile(downloadInfo, firstInfo);
                if (DownloadUtils.getTempFile(downloadInfo, lastInfo).exists())
                    return lastTemp.exists() ? 155 : 151;

                if (isLastFileInvalid(last))
                    return 155;
            }

            if (last.exists() && !DownloadUtils.isSameStorage(last.getPath(), dest.getPath()))
                return 155;

            if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite() && getConflictFile(first, last) != null)
                return 156;

            return defaultStatus;
        }

        // With neither the first nor the last file given, the target pair maps to 155 or 151, and
        // no conflict file is required for 156.
        StorageFile firstFinal = DownloadUtils.getTargetFile(downloadInfo, firstInfo);
        if (DownloadUtils.getTargetFile(downloadInfo, lastInfo).exists())
            return firstFinal.exists() ? 155 : 151;

        if (!DownloadUtils.isWritablePath(getContext(), dest.getPath()) && !dest.getFile().canWrite())
            return 156;

        return defaultStatus;
    }

    public final void deleteFiles() {
        DownloadUtils.deleteDownloadFiles(getContext(), downloadInfo, true);
    }

    public final void removeFromStore() {
        store.remove(downloadKey);
    }

}
