package app.download;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.R$string;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask implements DownloadController, ConnectTask.Callback, ThreadTask.Callback {

    public DownloadError error;
    public volatile int errorCode;
    public final DownloadInfoCache<Integer, ThreadTask> threadCache = new DownloadInfoCache<>();
    public final Map<Integer, Long> completedSizes = new HashMap<>();
    public boolean pending = false;
    public final AtomicBoolean finishedFlag = new AtomicBoolean(false);
    public boolean cancelled = false;
    public final TreeMap<Integer, Float> progressMap = new TreeMap<>();
    public volatile long totalSize = 0L;
    public volatile long currentSize = 0L;
    public volatile int pollInterval = 1;
    public boolean partialMode = false;
    public boolean supportsRange = false;
    public boolean ended = false;
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final DownloadOptions options;
    public final DownloadListener listener;
    public final DownloadStore store;
    public final String key;
    public final List<ThreadTask> threads;
    public final DownloadInfo info;

    /**
     * Fewer threads give a longer poll interval, ranging from 96 for 24 or fewer down to 1 above
     * 1536. Every run flag and counter is reset so the task can be restarted.
     */
    public final void resetState() {
        if (info.O() <= 24) {
            pollInterval = 96;
        } else if (info.O() <= 48) {
            pollInterval = 80;
        } else if (info.O() <= 64) {
            pollInterval = 60;
        } else if (info.O() <= 96) {
            pollInterval = 48;
        } else if (info.O() <= 128) {
            pollInterval = 36;
        } else if (info.O() <= 256) {
            pollInterval = 16;
        } else if (info.O() <= 512) {
            pollInterval = 8;
        } else if (info.O() <= 1024) {
            pollInterval = 4;
        } else if (info.O() <= 1536) {
            pollInterval = 2;
        } else {
            pollInterval = 1;
        }

        currentSize = 0L;
        totalSize = 0L;
        info.ۦۤۙ(0L);
        progressMap.clear();
        // Saved per-key progress is restored after the clear, so resumed downloads keep their
        // earlier percentages.
        if (info.ۦۙۦ() != null && info.ۦۙۦ().size() > 0) {
            progressMap.putAll(info.ۦۙۦ());
        }
        error = null;
        pending = false;
        finishedFlag.set(false);
        cancelled = false;
        ended = false;
        stopped.set(false);
    }

    public static class DownloadException extends Exception {
        public DownloadException(Throwable throwable) {
            super(throwable);
        }
    }

    public final boolean allCompleted() {
        for (ThreadTask task : threads) {
            if (!task.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    public final boolean canRecover(int errorCode) {
        // With range support, error 121 is recoverable once no thread is still retryable. For any
        // other error, recovery only needs every thread to be inactive.
        if (supportsRange && errorCode == 121 && (this.error == null || this.error.getCode() == 121)) {
            for (ThreadTask task : threads) {
                if (task.isRetryable()) {
                    return false;
                }
            }
            return true;
        }
        for (ThreadTask task : threads) {
            if (task.isActive()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when limit was set from a host rule; limit stays -1 when nothing matched. Any
     * exception yields false.
     */
    public final boolean checkHostLimit(AtomicInteger limit, String url, boolean hasAd) {
        boolean result = false;
        try {
            // An ad forces a limit of exactly one connection.
            if (hasAd) {
                limit.set(1);
                return true;
            }
            String host = DownloadUtils.getHost(TextUtils.isEmpty(url) ? info.ۦۛ۟() : url);
            if (DownloadUtils.findHostLimit(host, limit)) {
                return true;
            }
            Set<String> hosts = new HashSet<>(3);
            hosts.add(host);
            hosts.add(DownloadUtils.getHost(info.ۦۙۜ()));
            hosts.add(DownloadUtils.getHost(info.ۦۙ۟()));
            Iterator<String> iterator = hosts.iterator();
            boolean listedHost = false;
            while (iterator.hasNext()) {
                String candidate = iterator.next();
                if (!TextUtils.isEmpty(candidate)) {
                    if (DownloadUtils.matchHostLimit(host, limit)) {
                        // A matched host limit below 8 is raised to 8 when any candidate host is a
                        // boost host.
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
        for (ThreadTask task : threads) {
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
        List<ThreadInfo> threadInfos = buildThreadInfos(total, useExisting, existing, boostedThreads, hasAd);
        // Cascade mode is detected from the first thread info alone: its range field fails
        // DownloadUtils.isValidRange.
        boolean isCascade = threadInfos.size() > 0 && !DownloadUtils.isValidRange(threadInfos.get(0).ۦۖۗ());

        // A fresh download without range support and not in cascade mode collapses to one thread
        // spanning the whole total.
        if (!useExisting.get() && !isCascade && !rangeSupported) {
            threadInfos.clear();
            threadInfos.add(new ThreadInfo(0, key, 0L, total, 0L, total));
            boostedThreads.set(1);
            info.ۦۦۧ(1);
        }

        // Thread rows are saved only when they were freshly built, not loaded from the store or
        // supplied by the caller.
        if (!useExisting.get() && (existing == null || existing.size() == 0)) {
            store.saveThreads(info.ۦۛۦ(), threadInfos);
        }

        if (boostedThreads.get() <= 0) {
            boostedThreads.set(info.ۦۚۖ());
        }

        if (isCascade) {
            supportsRange = true;
            for (ThreadInfo threadInfo : threadInfos) {
                if (!DownloadUtils.isValidRange(threadInfo.ۦۖۥ())) {
                    partialMode = true;
                    break;
                }
            }
        }
        info.ۦۤۤ(partialMode).ۦۤۡ(supportsRange);

        threads.clear();
        completedSizes.clear();
        threadCache.clear();

        // This path covers a range-capable server with an unknown or zero total. One zero-length
        // thread is created unless stored rows exist.
        if (!isCascade && rangeSupported && total <= 0L) {
            if (store.isCompleted(key)) {
                finished.set(true);
                clearState();
                finishAll(true);
            } else {
                List<ThreadInfo> threadList = store.loadThreads(key);
                if (threadList == null) {
                    threadList = new ArrayList<>();
                }

                if (threadList.isEmpty()) {
                    threadList.add(new ThreadInfo(0, key, 0L, total, 0L, total));
                } else {
                    useExisting.set(true);
                }

                long downloaded = 0L;
                for (ThreadInfo threadInfo : threadList) {
                    downloaded += threadInfo.ۦۖ۠();
                }

                info.ۦۧۜ(rangeSupported);
                info.ۦۦۥ(boostedThreads.get(), false);
                info.ۦۤۚ(downloaded);
                info.ۦۤ۫(total);

                for (ThreadInfo threadInfo : threadList) {
                    ThreadTask task = new RangeDownloadTask(
                            getContext(),
                            info,
                            threadList.size(),
                            threadInfo,
                            store, this,
                            options.getConfig().getBufferSize()
                    )
                            .withResume(isCascade);
                    threads.add(task);
                }

                store.saveStatus(info.ۦۦ۬(104));
            }
        } else if (isCascade || rangeSupported && total > 0L) {
            // Without range support, a cascade part that is not fully downloaded restarts from
            // zero, because a partial part cannot be resumed.
            if (isCascade && !rangeSupported) {
                for (ThreadInfo threadInfo : threadInfos) {
                    if (threadInfo.ۦۖۧ() != threadInfo.ۦۖ۠()) {
                        threadInfo.ۦۗۧ(0L);
                    }
                }
            }

            long downloaded = 0L;
            for (ThreadInfo threadInfo : threadInfos) {
                downloaded += threadInfo.ۦۖ۠();
            }

            // A resumed non-cascade download whose server total differs from the recorded total
            // fails with code 114 instead of appending to mismatched data.
            if (!isCascade && useExisting.get() && total != info.ۦۘۧ()) {
                errorCode = 114;
                info.ۦۦ۬(errorCode);
                finished.set(true);
                stopAll(true);
                listener.onError(new DownloadError(errorCode, getContext().getString(R$string.ۦ۟ۘ)), errorCode, 0);
            } else {
                info.ۦۧۜ(rangeSupported);
                info.ۦۦۥ(boostedThreads.get(), false);
                info.ۦۤۚ(downloaded);

                for (ThreadInfo threadInfo : threadInfos) {
                    ThreadTask task;
                    if (isCascade) {
                        if (threadInfo.ۦۖۧ() <= 0L || threadInfo.ۦۖ۠() < threadInfo.ۦۖۧ()) {
                            task = new RangeDownloadTask(
                                    getContext(),
                                    info,
                                    threadInfos.size(),
                                    threadInfo,
                                    store, this,
                                    options.getConfig().getBufferSize()
                            )
                                    .withResume(isCascade);
                            threads.add(task);
                        } else {
                            // Fully downloaded cascade parts get no worker. Their size is recorded
                            // in completedSizes instead.
                            completedSizes.put(threadInfo.ۦۖۡ(), threadInfo.ۦۖۧ());
                        }
                    } else if (threadInfo.ۦۖۧ() <= 0L || threadInfo.ۦۖ۠() < threadInfo.ۦۖۧ()) {
                        task = new RangeDownloadTask(
                                getContext(),
                                info,
                                threadInfos.size(),
                                threadInfo,
                                store, this,
                                options.getConfig().getBufferSize()
                        )
                                .withResume(isCascade);
                        threads.add(task);
                    }
                }

                // An empty worker list means every part is done. Cascade mode still sets finished
                // but skips clearState and finishAll here.
                if (threads.size() == 0) {
                    finished.set(true);
                    if (!isCascade) {
                        clearState();
                        finishAll(true);
                    }
                } else {
                    store.saveStatus(info.ۦۦ۬(104));
                }
            }
        } else {
            boolean needsSingleThread = info.ۦۙ۠() == TriState.YES;
            List<ThreadInfo> threadList = store.loadThreads(key);
            if (threadList != null && !threadList.isEmpty()) {
                long downloaded = 0L;
                for (ThreadInfo threadInfo : threadList) {
                    downloaded += threadInfo.ۦۖ۠();
                }

                info.ۦۤۚ(downloaded);
                // The download counts as finished when the downloaded bytes reach a known total,
                // when the info flag is set, or when a single stored thread has a positive length
                // equal to its downloaded bytes.
                if (total > 0L && downloaded >= total || info.ۦۜۜ() || threadList.size() == 1 && threadList.get(0).ۦۖۧ() > 0L && threadList.get(0).ۦۖۧ() == threadList.get(0).ۦۖ۠()) {
                    finished.set(true);
                    this.clearState();
                    this.finishAll(true);
                    needsSingleThread = false;
                } else if (downloaded <= 0L) {
                    needsSingleThread = true;
                } else if (threadList.size() > 1 || needsSingleThread) {
                    errorCode = 109;
                    info.ۦۦ۬(errorCode);
                    finished.set(true);
                    stopAll(true);
                    listener.onError(new DownloadError(errorCode, this.getContext().getString(R$string.ۦۖۘ)).withSubCode(509), errorCode, 15000);
                    String msg = "Resume not supported: " + DownloadUtils.formatUrl(info.ۦۛ۟());
                    needsSingleThread = false;
                } else if (options.isRetryEnabled() && DownloadUtils.getNetworkInfo(this.getContext()).isConnected()) {
                    needsSingleThread = true;
                } else {
                    errorCode = 115;
                    info.ۦۧۜ(false);
                    info.ۦۦ۬(errorCode);
                    finished.set(true);
                    stopAll(true);
                    listener.onError(new DownloadError(errorCode, this.getContext().getString(R$string.ۦۛ۬)), errorCode, 0);
                    needsSingleThread = false;
                }
            } else {
                needsSingleThread = true;
            }

            // A restart discards progress: the downloaded count is zeroed, range support is
            // cleared and one thread is forced before the worker is created.
            if (needsSingleThread) {
                info.ۦۤۚ(0L);
                info.ۦۧۜ(false);
                info.ۦۦۥ(1, false);
                store.saveStatus(info.ۦۦ۬(104));
                ThreadInfo threadInfo = createSingleThreadInfo(total);
                store.insertThread(threadInfo);
                threads.add(
                        new SingleWorker(
                                getContext(),
                                info,
                                1,
                                threadInfo,
                                store,
                                this,
                                options.getConfig().getBufferSize()
                        )
                                .withResume(isCascade)
                );
            }
        }

        // Stagger the start of the workers in groups of the thread count
        try {
            // Delays repeat in groups of boostedThreads: worker i waits (i mod boostedThreads) *
            // stride. The first branch iterates to info.ۦۘ۠(), which can run past threads.size();
            // the surrounding catch swallows that.
            if (info.ۦۘ۠() > boostedThreads.get()) {
                int step = this.getStride(boostedThreads.get());
                int j = 0;
                for (int i = 0; i < info.ۦۘ۠(); i++) {
                    if (j >= boostedThreads.get()) {
                        j = 0;
                    }
                    threads.get(i).setDelay(j * step);
                    j++;
                }
            } else if (threads.size() > boostedThreads.get()) {
                int step = this.getStride(boostedThreads.get());
                int j = 0;
                for (int i = 0; i < threads.size(); i++) {
                    if (j >= boostedThreads.get()) {
                        j = 0;
                    }
                    threads.get(i).setDelay(j * step);
                    j++;
                }
            } else {
                int step = this.getStride(boostedThreads.get());
                int j = 0;
                for (ThreadTask task : threads) {
                    task.setDelay(j * step);
                    j++;
                }
            }
        } catch (Throwable ignored) {
        }

        return isCascade;
    }

    public ExecutorService bgExecutor;

    /**
     * The executor is recreated lazily after shutdown, so callers always receive one that accepts
     * tasks.
     */
    public final ExecutorService getBgExecutor() {
        if (bgExecutor == null || bgExecutor.isShutdown() || bgExecutor.isTerminated()) {
            bgExecutor = Executors.newSingleThreadExecutor();
        }
        return bgExecutor;
    }

    /**
     * The search order is the sibling ".mp4" file, then the cache for the false storage root, then
     * the cache for the true root, then the app cache dir. Only non-empty files match, and null
     * means nothing was found.
     */
    public final StorageFile findCachedFile(StorageFile original) {
        StorageFile localFile = new StorageFile(original.getName() + ".mp4");
        if (localFile.exists() && localFile.getLength(false) > 0) {
            return localFile;
        }

        String storagePath = DownloadUtils.getStorageRoot(this.getContext(), false);
        String baseDirectory;
        StorageFile cachedFile;
        if (!TextUtils.isEmpty(storagePath)) {
            baseDirectory = storagePath + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            cachedFile = new StorageFile(baseDirectory, this.info.ۦۛۦ() + "_ofile_v.mp4");
            if (cachedFile.exists() && cachedFile.getLength(false) > 0) {
                return cachedFile;
            }
        }

        storagePath = DownloadUtils.getStorageRoot(this.getContext(), true);
        if (!TextUtils.isEmpty(storagePath)) {
            baseDirectory = storagePath + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            cachedFile = new StorageFile(baseDirectory, this.info.ۦۛۦ() + "_ofile_v.mp4");
            if (cachedFile.exists() && cachedFile.getLength(false) > 0) {
                return cachedFile;
            }
        }

        baseDirectory = this.getContext().getCacheDir().getAbsolutePath() + "/.tmp";
        cachedFile = new StorageFile(baseDirectory, this.info.ۦۛۦ() + "_ofile_v.mp4");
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
        List<ThreadInfo> threadInfos = store.loadThreads(key);
        // Stored thread rows take priority over the caller's list. useExisting tells
        // prepareThreads that these rows came from the store.
        if (threadInfos != null && !threadInfos.isEmpty()) {
            boostedThreads.set(info.ۦۚۖ());
            useExisting.set(true);
            return threadInfos;
        } else {
            AtomicInteger boostCount = new AtomicInteger(-1);
            useExisting.set(false);
            if (existing != null && existing.size() > 0) {
                // Only the first existing entry decides the host limit. A non-positive result
                // leaves boostedThreads untouched.
                this.checkHostLimit(boostCount, DownloadUtils.buildHostKey(
                        existing.get(0).ۦۗ۬(),
                        existing.get(0).ۦۖۗ()), hasAd);
                if (boostCount.get() > 0) {
                    boostedThreads.set(boostCount.get());
                }

                return existing;
            } else {
                boolean isAnonymized = this.checkHostLimit(boostCount, (String) null, hasAd);
                // A non-positive configured maximum falls back to 10, and the result is then
                // clamped to DownloadUtils.maxThreads.
                int threadCount = (int) (options.getConfig().getMaxThreads() > 0 ? (long) options.getConfig().getMaxThreads() : 10L);
                threadCount = (threadCount > DownloadUtils.maxThreads) ? DownloadUtils.maxThreads : threadCount;
                boostedThreads.set(threadCount);
                // Doubling applies only to files of at least 32 MiB and only when checkHostLimit
                // returned false. boostedThreads was already set before the doubling, so it keeps
                // the undoubled count.
                if (!isAnonymized && options.getConfig().isLargeSplitAllowed() && total >= 33554432L) {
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

                // When there is at most one 2 MiB chunk, one thread is used. Otherwise a positive
                // host limit below min(chunks, threadCount) wins, and failing that threadCount is
                // capped at the chunk count.
                threadCount = chunks <= 1L ? 1 : (boostCount.get() > 0 && boostCount.get() < Math.min(
                        chunks,
                        threadCount
                ) ? boostCount.get() : (threadCount > chunks ? (int) chunks : threadCount));
                info.ۦۦۧ(threadCount);
                long start = 0L;
                // Each non-last chunk length is total / threadCount - threadCount + i, so chunk i
                // grows by one byte per index and the last chunk takes whatever remains up to
                // total - 1. Example: total 10,000,000 and 4 threads gives base 2,499,996, so
                // chunks 0..2 are 2,499,996, 2,499,997 and 2,499,998 bytes and the last is
                // 2,500,009.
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

                    threadInfos.add(new ThreadInfo(i, key, start, end, 0L, length));
                    start = end + 1L;
                }

                return threadInfos;
            }
        }
    }

    public final ThreadInfo createSingleThreadInfo(long total) {
        return new ThreadInfo(0, key, 0L, total, 0L, total);
    }

    public final MediaInfo findMediaInfo(List<StorageFile> files) {
        // At most the first three files are parsed; the first non-null result wins.
        for (int i = 0; i < 3 && i < files.size(); ++i) {
            MediaInfo mediaInfo = MediaParser.parse(files.get(i).getName());
            if (mediaInfo != null) {
                return mediaInfo;
            }
        }

        return null;
    }

    public ExecutorService executor;

    public final ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }


}
