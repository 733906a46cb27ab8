package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable download task that connects one request and reports the outcome to its listener; state
 * is read from other threads, so it is volatile.
 */
public class ConnectTask implements DownloadTask {

    private static final int CONNECTED = 103;
    public final WeakReference<Context> contextRef;
    public final int sessionId;
    public final int requestId;
    public String url;
    public final DownloadInfo info;
    public final TaskListener listener;
    public final boolean noCache;
    public final boolean allowResume;
    public final boolean quickMode;
    public final String userAgent;
    public final String savePath;
    public final String fileName;
    public final String referer;
    public final String cookie;
    public final String accept;
    public final String checksum;
    public final long size;
    public final String md5;
    public final Map<String, String> headers;
    public final Mode mode;
    public final String tag;
    public int attempts;
    public int retryCount;
    public boolean stopRequested = false;
    public boolean retryable = true;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicReference<HttpCall> currentCall = new AtomicReference<>();
    public final ParseCallback parseCallback = new ParseCallback() {
        @Override
        public void fetched(String requestUrl, String responseUrl, String playlistText, ResourceInfo info, String savePath, int estimatedDownloadSize, int total, String format) {
            // Grabber mode never gets a Connected callback from parsing; a null info is also
            // dropped silently.
            if (info != null && mode != Mode.GRABBER) {
                List<ResourceInfo> infos = new ArrayList<>();
                infos.add(info);
                try {
                    // Listener failures are swallowed so a faulty listener cannot break the parser
                    // that invoked the callback.
                    listener.onResponse(null, requestId, sessionId,
                            CONNECTED, "Connected", requestUrl, info.getLength(false),
                            responseUrl,
                            info.getIndex(), info.getDuration(), info.getKey(),
                            info.getIv(), referer, cookie,
                            infos, savePath, false, redirectUrl, attempts, estimatedDownloadSize, total, format, true,null,null);
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public void resourcesNotFetched(Set<String> urls, boolean fatal) {
            try {
                listener.onResourcesNotFetched(sessionId, urls, fatal);
            } catch (Throwable ignored) {
            }
        }
    };
    public String redirectUrl;
    // 102 connecting, 106 paused, 107 canceled
    public volatile int state;
    public volatile long startTime;
    public volatile long updatedAt;
    public boolean forceRefresh = false;

    public ConnectTask(Context context, DownloadInfo info, int requestId, int sessionId, Mode mode, String url, TaskListener listener, String fileName, String savePath, String md5, boolean noCache, boolean allowResume, String userAgent, int increaseAttempt, Map<String, String> headers) {
        this(context, info, requestId, sessionId, mode, url, listener, fileName, null, savePath, md5, noCache, allowResume, userAgent, increaseAttempt, headers);
    }

    @Override
    public void cancel() {
        // Both cancel and pause set the shared flag and stopRequested, so worker code only has to
        // poll one of them; state alone tells the two apart.
        cancelled.set(true);
        this.state = 107;
        this.stopRequested = true;
        try {
            // Aborting the live HTTP call unblocks a thread stuck in I/O. Any error while aborting
            // is swallowed so cancel never throws to its caller.
            HttpCall call = currentCall.get();
            if (call != null) {
                call.cancel();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean isCanceled() {
        // Only the 107 state counts, so a paused task is not reported as canceled even though its
        // cancelled flag is also set.
        return this.state == 107;
    }

    @Override
    public boolean isPaused() {
        return this.state == 106;
    }

    @Override
    public void pause() {
        // Unlike cancel, pause leaves any in-flight call running; it only stops further work once
        // the flags are checked.
        cancelled.set(true);
        this.state = 106;
        this.stopRequested = true;
    }

    @Override
    public void run() {
        this.startTime = System.currentTimeMillis();
        // Setting 102 here overwrites any earlier pause or cancel state, but the cancelled flag
        // stays set.
        this.state = 102;
        try {
            listener.onConnecting();
        } catch (Throwable ignored) {
        }
        try {
            connect();
        } catch (DownloadError e) {
            // Grabber mode reports failures as a 109 response with the formatted headers instead
            // of the normal error path.
            if (mode == Mode.GRABBER) {
                try {
                    listener.onResponse(null, requestId, sessionId, 109, e.getMessage(), url, null, userAgent, "", "", 0L, false, referer, cookie, null, null, false, redirectUrl,
                            attempts, 0, 0, "", false, DownloadUtils.formatHeaders(headers), null);
                } catch (Throwable ignored) {
                }
            } else {
                handleError(e);
            }
        } finally {
            // Clearing the call in finally stops a later cancel from aborting a finished request.
            currentCall.set(null);
        }
    }

    public ConnectTask setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    public interface ParseCallback {
        void fetched(String requestUrl, String responseUrl, String playlistText, ResourceInfo info, String savePath, int estimatedDownloadSize, int total, String format);

        void resourcesNotFetched(Set<String> downloadUrls, boolean fatal);
    }

}
