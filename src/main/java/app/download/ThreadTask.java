package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Downloads one part (ThreadInfo) of a download: it asks the server for the part's byte range,
 * continuing after the bytes the part already holds, writes what arrives at the part's offset in
 * the target file and counts it in the part's finished bytes. The owning task hears about
 * progress, errors, pauses and cancels through its ThreadListener. Subclasses say how the request
 * is made (headers, expected status) and what is stored (and told to the owner) when the part
 * starts, progresses and ends; a part that stops (paused, failed) ends too, so its progress is
 * stored for a resume.
 */
public abstract class ThreadTask implements Runnable {

    /**
     * Pause works only from new or running, and resume takes paused back to new. Cancel sets
     * cancelled from any state, even completed.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_CANCELED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_FAILED = 5;

    public static final int BUFFER_SIZE = 8192;
    public static final int DEFAULT_TIMEOUT = 30000;

    public final WeakReference<Context> contextRef;
    public final DownloadInfo downloadInfo;
    public final int threadIndex;
    public final ThreadInfo threadInfo;
    public final ThreadListener listener;
    public final String key;

    /**
     * These fields are volatile because pause, cancel and release come from other threads while
     * run reads them. timeout and proxy are not volatile, so they must be set before the task
     * runs.
     */
    public volatile int state = STATE_NEW;
    public volatile boolean aborted = false;
    public volatile long delay = 0L;
    public volatile long retryDelay = 0L;
    public volatile Future<?> future;
    public volatile HttpCall call;
    public int timeout = DEFAULT_TIMEOUT;
    public Proxy proxy;

    public ThreadTask(Context context, DownloadInfo downloadInfo, int threadIndex, ThreadInfo threadInfo,
                      ThreadListener listener, String key) {
        // Held weakly, so getContext can give null once the context is gone.
        this.contextRef = new WeakReference<>(context);
        this.downloadInfo = downloadInfo;
        this.threadIndex = threadIndex;
        this.threadInfo = threadInfo;
        this.listener = listener;
        this.key = key;
    }

    // ---- what a kind of part request decides

    public abstract boolean isRangeSupported();

    public abstract Map<String, String> getHeaders(ThreadInfo threadInfo, boolean rangeSupported);

    public abstract long getContentLength();

    public abstract ThreadTask setStatusCode(int statusCode);

    public abstract int getStatusCode();

    /** The status a good answer has (206 for a byte range). */
    public abstract int getSuccessCode();

    public abstract ThreadTask setContentLength(long contentLength);

    /** Whether a failed attempt may be made again; each call uses up one attempt. */
    public abstract boolean shouldRetry();

    /** A fresh task for the same part, to run again. */
    public abstract ThreadTask copy();

    public abstract int getIndex();

    public abstract void onThreadStart(ThreadInfo threadInfo, DownloadInfo statusInfo);

    public abstract void onThreadProgress(ThreadInfo threadInfo, DownloadInfo statusInfo);

    public abstract void onThreadEnd(ThreadInfo threadInfo, DownloadInfo statusInfo);

    // ---- control

    public Context getContext() {
        return contextRef.get();
    }

    public ThreadInfo getInfo() {
        return threadInfo;
    }

    public long getDownloadedBytes() {
        return threadInfo.getFinished();
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    /** Milliseconds to wait before the request is made. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
        // The retry delay also becomes the wait before the next run's request.
        this.delay = retryDelay;
    }

    public boolean canRetry() {
        // shouldRetry is asked last, so an aborted or cancelled task does not use up an attempt.
        return !aborted && state != STATE_CANCELED && shouldRetry();
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    /** Not yet finished: new, running or paused. */
    public boolean isActive() {
        return state == STATE_NEW || state == STATE_RUNNING || state == STATE_PAUSED;
    }

    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    public boolean isRetryable() {
        return state == STATE_FAILED && !aborted;
    }

    public void pause() {
        if (state == STATE_NEW || state == STATE_RUNNING) {
            state = STATE_PAUSED;
        }
    }

    public void resume() {
        if (state == STATE_PAUSED) {
            // Only resets the state; the task has to be run again.
            state = STATE_NEW;
        }
    }

    public void cancel() {
        state = STATE_CANCELED;
        // The field is read once into a local, since transfer clears it in its finally on another
        // thread. Cancelling the call cuts a blocked read.
        HttpCall current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /** Cancels for good: the part is not retried. */
    public void abort() {
        aborted = true;
        cancel();
    }

    /** Stops the running request and forgets the executor's handle. */
    public void release() {
        // Leaves the state as is. Cancelling the future interrupts the thread, and an interrupt
        // during the delay makes run treat it as cancelled.
        HttpCall current = call;
        if (current != null) {
            current.cancel();
        }
        Future<?> f = future;
        if (f != null) {
            f.cancel(true);
        }
        future = null;
    }

    /** The first byte this part still needs. */
    public long getNextOffset() {
        // With start 1000 and 250 finished, the next byte is 1250.
        return threadInfo.getStart() + threadInfo.getFinished();
    }

    /** Whether the part holds all its bytes (an open-ended part is never known complete here). */
    public boolean isPartDone() {
        // The end is inclusive. With start 0, end 999 and 1000 finished, the next offset 1000
        // passes 999, so the part is done. An end of 0 or less is treated as open-ended.
        return threadInfo.getEnd() > 0 && getNextOffset() > threadInfo.getEnd();
    }

    // ---- the transfer

    @Override
    public void run() {
        // A task paused or cancelled before it runs reports at once, without onThreadStart or
        // onThreadEnd.
        if (state == STATE_CANCELED) {
            listener.onCancelled();
            return;
        }
        if (state == STATE_PAUSED) {
            listener.onPaused();
            return;
        }
        state = STATE_RUNNING;
        try {
            if (delay > 0L) {
                Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            // The run goes on. A part with bytes left then stops at the first checkStopped in
            // transfer.
            state = STATE_CANCELED;
        }
        onThreadStart(threadInfo, downloadInfo);
        // Retries happen at once in this thread; the delay is slept only before the first attempt.
        // Each retry continues from getNextOffset, since finished bytes stay in threadInfo.
        while (true) {
            try {
                transfer();
                state = STATE_COMPLETED;
                if (downloadInfo.isSegmented()) {
                    downloadInfo.incrementCompleted();
                }
                onThreadEnd(threadInfo, downloadInfo);
                return;
            } catch (StoppedException e) {
                if (state == STATE_PAUSED) {
                    // A pause stores progress through onThreadEnd so the part can resume; a cancel
                    // does not.
                    onThreadEnd(threadInfo, downloadInfo);
                    listener.onPaused();
                } else {
                    listener.onCancelled();
                }
                return;
            } catch (Throwable e) {
                if (state == STATE_CANCELED) {
                    listener.onCancelled();
                    return;
                }
                if (state == STATE_PAUSED) {
                    onThreadEnd(threadInfo, downloadInfo);
                    listener.onPaused();
                    return;
                }
                DownloadError error = e instanceof DownloadError ? (DownloadError) e : new DownloadError(109, e);
                // Errors that are not worth retrying are ruled out before shouldRetry, so they use
                // up no attempt.
                if (!aborted && isRetryableError(error) && shouldRetry()) {
                    continue;
                }
                state = STATE_FAILED;
                // Progress is stored before the owner hears of the error.
                onThreadEnd(threadInfo, downloadInfo);
                listener.onError(error, error.getErrorCode(), this);
                return;
            }
        }
    }

    /**
     * A wrong answer about the range (416) or a refused part is not worth asking again at once;
     * network failures are.
     */
    public boolean isRetryableError(DownloadError error) {
        int code = error.getSubCode();
        return code != 416 && code != 404 && code != 403 && code != 401 && code != 410;
    }

    /**
     * One request for the part's remaining bytes, written at their offset.
     */
    public void transfer() throws Exception {
        if (isPartDone()) {
            return;
        }
        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(new URL(DownloadUtils.isEmpty(threadInfo.getUrl()) ? downloadInfo.getUrl() : threadInfo.getUrl()));
        Map<String, String> infoHeaders = downloadInfo.getHeaders();
        if (infoHeaders != null) {
            for (Map.Entry<String, String> header : infoHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (!DownloadUtils.isEmpty(downloadInfo.getUserAgent())) {
            builder.header("User-Agent", downloadInfo.getUserAgent());
        }
        if (!DownloadUtils.isEmpty(downloadInfo.getReferer())) {
            builder.header("Referer", downloadInfo.getReferer());
        }
        if (!DownloadUtils.isEmpty(downloadInfo.getCookie())) {
            builder.header("Cookie", downloadInfo.getCookie());
        }
        if (!DownloadUtils.isEmpty(downloadInfo.getUsername())) {
            builder.header("Authorization", DownloadUtils.encodeCredentials(downloadInfo.getUsername(), downloadInfo.getPassword()));
        }
        // The download's headers go first, then user agent, referer, cookie and credentials, and
        // the part's own (range) headers last.
        for (Map.Entry<String, String> header : getHeaders(threadInfo, isRangeSupported()).entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        HttpConnection connection = null;
        InputStream in = null;
        ChunkWriter writer = null;
        try {
            // Kept in the field so cancel and release on other threads can stop the request. The
            // finally clears it.
            call = new HttpConnection(builder.build(), timeout, proxy);
            checkStopped();
            // The first response goes through DigestAuthenticator with the same username and
            // password.
            connection = DigestAuthenticator.answer(call.execute(), downloadInfo.getUsername(), downloadInfo.getPassword());
            int code = connection.getResponseCode();
            setStatusCode(code);
            long offset = getNextOffset();
            // A whole body (200) is only usable when the part starts at the beginning of the file.
            boolean whole = code == 200 && offset == 0L;
            // Any other code fails with that code as sub code, which isRetryableError checks. For
            // example, a 200 for a part at offset 500.
            if (code != getSuccessCode() && !whole) {
                throw new DownloadError(109, "HTTP " + code).setSubCode(code);
            }
            checkStopped();
            // A stream part (HLS/DASH segment) goes to its own part file, joined when all are done.
            StorageFile part = downloadInfo.isSegmented() ? DownloadUtils.getThreadFile(downloadInfo, threadInfo) : null;
            // A part file is opened with its finished count and written from there. The shared
            // target file is opened with the total size and written at the absolute offset. With
            // start 1000 and 250 finished, that means 250 in a part file and 1250 in the target.
            writer = part != null ? listener.createFile(part.getParent(), part.getName(), threadInfo.getFinished())
                    : listener.createFile(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getTotalSize());
            writer.seek(part != null ? threadInfo.getFinished() : offset);
            in = connection.getRawStream();
            // The body length the server announced, or -1 when it sent none.
            long expected = -1L;
            try {
                // A missing header or one that is not a number leaves -1.
                expected = Long.parseLong(connection.getHeader("Content-Length").trim());
            } catch (Throwable ignored) {
            }
            if (expected >= 0L) {
                setContentLength(expected);
            }
            long received = 0L;
            byte[] buffer = new byte[BUFFER_SIZE];
            long end = threadInfo.getEnd();
            while (true) {
                checkStopped();
                int want = buffer.length;
                if (end > 0L) {
                    // The end is inclusive. With end 1999 and next offset 1500, 500 bytes are
                    // left, so at most 500 are read instead of 8192.
                    long left = end - getNextOffset() + 1L;
                    if (left <= 0L) {
                        break;
                    }
                    if (left < want) {
                        want = (int) left;
                    }
                }
                // Under a speed limit (the download's own or the global one) the owner grants
                // what this half-second window still allows; none left waits for the next.
                if (downloadInfo.hasDownloadLimit()) {
                    int allowed = listener.throttle(want);
                    if (allowed <= 0) {
                        // Loops back through checkStopped, so a pause still ends a throttled part.
                        Thread.sleep(20);
                        continue;
                    }
                    want = Math.min(want, allowed);
                }
                int read = in.read(buffer, 0, want);
                if (read == -1) {
                    break;
                }
                writer.write(buffer, 0, read);
                received += read;
                // Updated right after each write, so a pause or failure keeps exactly what is on
                // disk for the resume.
                threadInfo.setFinished(threadInfo.getFinished() + read);
                // A part from 1000 to 1999 is 1000 bytes long; an open-ended part uses the content
                // length.
                long partLength = end > 0L ? end - threadInfo.getStart() + 1L : getContentLength();
                // Under the owner's lock, so the download's total each part reports only grows.
                synchronized (listener) {
                    listener.onProgress(getIndex(), threadInfo.getFinished(), partLength,
                            listener.getBytesBefore(getIndex()) + threadInfo.getFinished(), downloadInfo.getTotalSize(), read);
                }
                onThreadProgress(threadInfo, downloadInfo);
            }
            // A body that ended before the announced length (and before the part's end) is cut.
            if (!isPartDone() && expected >= 0L && received < expected) {
                // For example, 3000 of an announced 5000 bytes. The error is retryable, and the
                // retry asks from the next offset.
                throw new DownloadError(109, "Connection closed before the part was complete");
            }
        } finally {
            DownloadUtils.closeQuietly(in);
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                }
            }
            DownloadUtils.closeQuietly(connection);
            call = null;
        }
    }

    public void checkStopped() throws StoppedException {
        // Checked before the request, after the response and before each read, so a pause takes
        // effect within one buffer.
        if (state == STATE_CANCELED || state == STATE_PAUSED) {
            throw new StoppedException();
        }
    }

    /** Ends a transfer that was paused or cancelled. */
    public static class StoppedException extends Exception {
    }

    /**
     * What the task owning the parts offers them: the file to write into, a limit on bytes read
     * at once, progress, and the end of each part (error, pause, cancel, or next part to run).
     */
    public interface ThreadListener {
        long getBytesBefore(int threadId);

        boolean hasProgressed();

        boolean hasDataBefore(int threadId);

        ChunkWriter createFile(String basePath, String fileName, long size) throws Exception;

        /**
         * speedDelta is the byte count of this one read.
         */
        void onProgress(int threadId, long blockDone, long blockTotal, long done, long total, long speedDelta);

        void onError(DownloadError error, int errorCode, ThreadTask thread);

        long getSpeed();

        /**
         * Returns how many of the requested bytes may be read now. 0 or less makes the part wait
         * 20 ms and ask again.
         */
        int throttle(int requested);

        void onCancelled();

        void onPaused();

        void scheduleNext();
    }
}
