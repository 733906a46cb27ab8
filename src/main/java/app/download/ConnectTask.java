/*
 * Prepares one download before its data is fetched. run() marks the task as connecting, connect()
 * sends a single ranged GET, and handleResponse works out size, name, type, range support and
 * stream variants from the reply, then reports through the TaskListener. cancel() and pause()
 * write the volatile state (107 or 106) from other threads, and checkInterrupted(), called between
 * steps, turns that state into a DownloadError that run() hands to handleError, or in grabber mode
 * reports as a 109 onResponse. currentCall holds whichever HTTP call is in flight so that cancel()
 * can abort it. For a download with a saved DownloadInfo, the task also settles the file name and
 * folder, updates the DAO record and may reserve the file's full length before calling
 * onConnected.
 */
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
import android.text.TextUtils;
import com.aspsine.multithreaddownload.R$string;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectTask implements DownloadTask {

    /**
     * State and status code for success: written to state before variants are handed off and
     * before the final report, and passed as the status in every Connected onResponse.
     */
    private static final int CONNECTED = 103;
    /**
     * Held weakly so a queued task does not keep a context alive; getContext() falls back to a
     * default context once this is cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Both ids come from the count and index arguments in grabber mode and are 0 otherwise; they
     * identify the reply in onResponse and onResourcesNotFetched.
     */
    public final int sessionId;
    public final int requestId;
    /**
     * Not final, but connect() and the reporting calls read it as the originally requested
     * address; a redirect target goes to redirectUrl instead.
     */
    public String url;
    /**
     * Both constructors set this to the same object as downloadInfo.
     */
    public final DownloadInfo info;

    public final DownloadTask.TaskListener listener;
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
    /**
     * The constructor turns a null mode into NONE. GRABBER sends results through onResponse
     * instead of onConnected, and NONE enables the torrent, file and environment checks.
     */
    public final DownloadTask.Mode mode;
    /**
     * Passed unchanged as the last argument of onConnected.
     */
    public final String tag;
    /**
     * Set through setAttempts and echoed to the listener in every onResponse call.
     */
    public int attempts;
    public int retryCount;
    /**
     * Written by cancel() and pause(); the interruption checks themselves read state.
     */
    public boolean stopRequested = false;
    /**
     * Set through setRetry.
     */
    public boolean retryable = true;
    /**
     * Raised by both cancel() and pause() together with state.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Replaced each time connect() or handleResponse starts a new request, so it always refers to
     * the latest call; run() clears it when the task ends.
     */
    public final AtomicReference<HttpCall> currentCall = new AtomicReference<>();
    /**
     * Forwards parse results to the listener. Listener exceptions are swallowed so a failing
     * listener cannot break the parser that calls back.
     */
    public final ParseCallback parseCallback = new ParseCallback() {
        @Override
        public void fetched(String requestUrl, String responseUrl, String playlistText, M3u8Segment info, String savePath, int estimatedDownloadSize, int total, String format) {
            // A null segment or a grabber task gives no Connected reply here; grabber results go
            // through handleResponse instead.
            if (info != null && mode != Mode.GRABBER) {
                // onResponse takes a list of variants, so the single parsed segment is wrapped in
                // a list of one.
                List<M3u8Segment> infos = new ArrayList<>();
                infos.add(info);
                try {
                    listener.onResponse(null, requestId, sessionId,
                            CONNECTED, "Connected", requestUrl, info.getSourceUrl(),
                            responseUrl,
                            info.getFileName(), info.getMimeType(), info.getTotalSize(),
                            info.isResumable(), referer, cookie,
                            infos, savePath, false, redirectUrl, attempts, estimatedDownloadSize, total, format, true,null,null);
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public void resourcesNotFetched(Set<String> urls, boolean fatal) {
            try {
                // The URLs that could not be fetched and the fatal flag go to the listener
                // unchanged, tagged with this task's session.
                listener.onResourcesNotFetched(sessionId, urls, fatal);
            } catch (Throwable ignored) {
            }
        }
    };
    /**
     * Set by connect() only when the server's final URL differs from url; otherwise it keeps any
     * earlier value and can be null.
     */
    public String redirectUrl;
    // 102 connecting, 106 paused, 107 canceled
    public volatile int state;
    /**
     * Set at the start of run(); elapsed connect time and the variant handoff time are measured
     * from it.
     */
    public volatile long startTime;
    public volatile long updatedAt;
    public boolean forceRefresh = false;

    /**
     * Delegates with no checksum. requestId and sessionId are passed on as index and count, which
     * the target constructor keeps only in grabber mode.
     */
    public ConnectTask(Context context, DownloadInfo info, int requestId, int sessionId, Mode mode, String url, TaskListener listener, String userAgent, String referer, String cookie, boolean useProxy, boolean allowMobile, String mimeType, int priority, Map<String, String> headers) {
        this(context, info, requestId, sessionId, mode, url, listener, userAgent, null, referer, cookie, useProxy, allowMobile, mimeType, priority, headers);
    }

    @Override
    public void cancel() {
        cancelled.set(true);
        this.state = 107;
        this.stopRequested = true;
        try {
            HttpCall call = currentCall.get();
            if (call != null) {
                // Aborting the running call unblocks execute() on the worker thread at once,
                // rather than waiting for a timeout.
                call.cancel();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean isCanceled() {
        return this.state == 107;
    }

    @Override
    public boolean isPaused() {
        return this.state == 106;
    }

    @Override
    public void pause() {
        cancelled.set(true);
        this.state = 106;
        this.stopRequested = true;
    }

    @Override
    public void run() {
        this.startTime = System.currentTimeMillis();
        this.state = 102;
        try {
            // A listener failure here is ignored so that it cannot stop the connect attempt.
            listener.onConnecting();
        } catch (Throwable ignored) {
        }
        try {
            connect();
        } catch (DownloadError e) {
            // Grabber tasks report every failure, including pause (106) and cancel (107), as an
            // onResponse with status 109 and the error's message. They never call the
            // connect-failed callbacks.
            if (mode == Mode.GRABBER) {
                try {
                    listener.onResponse(null, requestId, sessionId, 109, e.getMessage(), url, null, userAgent, "", "", 0L, false, referer, cookie, null, null, false, redirectUrl,
                            attempts, 0, 0, "", false, DownloadUtils.formatHeaders(headers), null);
                } catch (Throwable ignored) {
                }
            } else {
                // Normal downloads map the error code to the paused, canceled or failed callback.
                handleError(e);
            }
        } finally {
            // Runs after success and failure alike, so a finished task keeps no reference to its
            // last call.
            currentCall.set(null);
        }
    }

    /**
     * The request step of run(): sends one GET for url with the caller's headers, user agent,
     * referer, cookies and credentials, asking from byte 0 so that a 206 reply shows the server
     * serves ranges. The call follows redirects itself and goes through the proxy the client
     * factory holds. A reply that is not 2xx ends in DownloadError 109 with the response code as
     * its sub code; a failure to connect ends in 109 as well, unless the task was canceled or
     * paused meanwhile. A successful reply goes to handleResponse, which reads length, name and
     * type from it and reports the result.
     */
    public final void connect() throws DownloadError {
        // A task canceled or paused before it starts fails with 107 or 106 without sending any
        // request.
        checkInterrupted();
        HttpConnection conn = null;
        try {
            HttpRequest.Builder builder = new HttpRequest.Builder().url(new URL(url));
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            if (!DownloadUtils.isEmpty(userAgent)) {
                builder.header("User-Agent", userAgent);
            }
            if (!DownloadUtils.isEmpty(referer)) {
                builder.header("Referer", referer);
            }
            if (!DownloadUtils.isEmpty(cookie)) {
                builder.header("Cookie", cookie);
            }
            // A header is added when either part is present. For example, a user name with an
            // empty password still produces an Authorization header.
            if (!DownloadUtils.isEmpty(username) || !DownloadUtils.isEmpty(password)) {
                builder.header("Authorization", DownloadUtils.encodeCredentials(username, password));
            }
            builder.header("Range", "bytes=0-");
            HttpCall call = DownloadUtils.getClient(useCustomClient).newCall(builder.build());
            // Stored so that cancel() from another thread can abort the request while it runs.
            currentCall.set(call);
            // The raw response passes through DigestAuthenticator.answer with the same
            // credentials, and only its result is checked and used.
            conn = DigestAuthenticator.answer(call.execute(), username, password);
            // Checked again after the blocking request, so a pause that arrived during it stops
            // the task before the reply is processed.
            checkInterrupted();
            int code = conn.getResponseCode();
            if (!conn.isSuccessful()) {
                conn.throwError(getContext());
            }
            String finalUrl = conn.getConnectionUrl();
            if (!DownloadUtils.isEmpty(finalUrl) && !finalUrl.equals(url)) {
                redirectUrl = finalUrl;
            }
            // Seeds the URL that pickUrl may choose when building a file name; it is empty when
            // there was no redirect.
            StringBuilder urlBuilder = new StringBuilder(DownloadUtils.isEmpty(redirectUrl) ? "" : redirectUrl);
            // Only a partial reply proves ranges work; a 200 to a range request means the server
            // ignored it.
            boolean rangeSupported = code == 206;
            String contentType = DownloadUtils.nullToEmpty(conn.getHeader("Content-Type"));
            // This is a plain connect: no minimum part size, no size list, probeOnly off, a
            // connection count starting at 1, and a resume flag that mirrors range support.
            handleResponse(urlBuilder, conn, contentType, rangeSupported, cookie, extraHeader, null, userAgent, null,
                    0, null, threadIndex, false, new AtomicBoolean(rangeSupported), mimeType, new StringBuilder(),
                    new AtomicInteger(1), fileNameOverride, tag);
        } catch (DownloadError e) {
            // A DownloadError, such as 106, 107, 117 or a status error from throwError, keeps its
            // code. Only the connection is released.
            DownloadUtils.closeQuietly(conn);
            throw e;
        } catch (Throwable e) {
            DownloadUtils.closeQuietly(conn);
            // When the failure came from cancel() or pause() aborting the call, this throws 107 or
            // 106 instead of the generic 109.
            checkInterrupted();
            throw new DownloadError(109, e);
        }
    }

    /**
     * This and the other set methods return the task so calls can be chained after construction.
     */
    public ConnectTask setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    /** Grabber: the links of the fetched page are followed as well (one level deeper). */
    public boolean recursive = false;
    /** Grabber: the depth of the fetched page below the captured one. */
    public int level;

    public ConnectTask setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    public ConnectTask setLevel(int level) {
        this.level = level;
        return this;
    }

    /**
     * Implemented by the parseCallback field, which turns each result into a listener call.
     */
    public interface ParseCallback {
        void fetched(String requestUrl, String responseUrl, String playlistText, M3u8Segment info, String savePath, int estimatedDownloadSize, int total, String format);

        void resourcesNotFetched(Set<String> downloadUrls, boolean fatal);
    }

    /**
     * False in both constructors shown. When true, handleResponse skips the torrent, file and
     * environment checks, and instead allows the range-free re-request and the multi-variant
     * handoff.
     */
    public final boolean skipChecks;
    /**
     * Checked in handleResponse only for normal, non-skip tasks: without Wi-Fi the connect fails
     * with 128.
     */
    public final boolean requireWifi;

    public final String extraHeader;
    /**
     * Used only after a failed preallocation, to tell lack of space (118) from other write errors
     * (132).
     */
    public final String saveDir;
    public final String pathPrefix;
    public final String pathSuffix;
    public final String defaultName;
    /**
     * Chooses which client DownloadUtils.getClient returns for every request this task makes; the
     * grabber constructor fills it from useProxy.
     */
    public final boolean useCustomClient;

    /**
     * Passed to handleResponse as partIndex, which goes on to probeStream.
     */
    public final int threadIndex;
    /**
     * Reported to the listener in both onM3u8Connected and onConnected.
     */
    public int taskId;
    /**
     * Subtracted from the required free space in the failed-preallocation check, but only when
     * positive; both constructors set 0.
     */
    public final long minSize;
    /**
     * The persisted record, which may be null. With null, the DAO restore, renaming, folder
     * choice, file checks and preallocation are all skipped.
     */
    public final DownloadInfo downloadInfo;

    public boolean resumable = false;

    public boolean useM3u8Segments = true;

    public boolean canRetry = false;

    /**
     * Volatile because handleError reads it for onConnectFailed; it holds the last length
     * handleResponse worked out before the failure.
     */
    public volatile long totalLength;

    /**
     * A non-empty value replaces the name built from the URL and headers.
     */
    public String fileNameOverride;

    /**
     * Handed to probeStream and loadStreamVariants as their stop flag.
     */
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    public ConnectTask setFileNameOverride(String fileNameOverride) {
        this.fileNameOverride = fileNameOverride;
        return this;
    }

    /**
     * Turns a successful reply into the final report. It picks a length, detects torrents, may
     * re-ask for a file name, sniffs mislabelled HTML bodies, then restores a saved result or
     * probes the stream and its variants. After that it fixes the record's name, type and folder,
     * checks the existing file, may reserve the file, checks battery, data and Wi-Fi, and ends in
     * onConnected, onResponse, onM3u8Connected or a DownloadError. Each branch that returns early
     * skips every later step.
     */
    public final void handleResponse(StringBuilder urlBuilder, HttpConnection conn, String initialContentType, boolean initialRangeSupported, String cookies, String extraHeaders, String sniHost, String refererHeader, String httpVersion,
                                     int minPartSize, String sizeList, int partIndex, boolean probeOnly, AtomicBoolean canResume, String mediaType, StringBuilder threadErrorBuilder,
                                     AtomicInteger connectionCount, String presetFileName, String tag) throws DownloadError, IOException {

        HttpConnection response = conn;
        String contentType = initialContentType;
        boolean rangeSupported = initialRangeSupported;
        // The range flag is passed along, so a 206 reply and a 200 reply may yield the length from
        // different headers.
        totalLength = DownloadUtils.getContentLength(conn, rangeSupported);
        String disposition = conn.getHeader("Content-Disposition");

        // The torrent check applies only to normal downloads with a record, when torrent support
        // is present.
        if (!skipChecks
                && this.mode == DownloadTask.Mode.NONE
                && downloadInfo != null
                && DownloadUtils.isTorrentSupported()) {

            String probedName = DownloadUtils.buildFileName(DownloadUtils.pickUrl(urlBuilder, conn.getUrl(), conn.getConnectionUrl()),
                    disposition, contentType, extraHeader);
            // && binds tighter than ||, so either a name ending in .torrent or the bittorrent
            // content type is enough.
            if (!DownloadUtils.isEmpty(probedName) && probedName.toLowerCase().endsWith(".torrent")
                    || !DownloadUtils.isEmpty(contentType) && contentType.equalsIgnoreCase("application/x-bittorrent")) {
                try {
                    listener.onConnectTorrent(downloadInfo.getKey());
                } catch (Throwable ignored) {
                }
                // The torrent path takes over and no connect result is reported for this task.
                return;
            }
        }
        // The raw header is kept apart from contentType, which later steps may rewrite;
        // onConnected receives both.
        String mime = conn.getHeader("Content-Type");
        // A ranged reply without a file name: ask again without the range to get the disposition header
        if (skipChecks && conn.getResponseCode() == 206 && TextUtils.isEmpty(disposition)
                && !DownloadUtils.isPlaylistType(contentType) && !DownloadUtils.isManifestType(contentType)
                && !contentType.contains("text/html")) {
            try {
                // Same request and URL, minus the Range header, so the server can answer with a
                // full reply that carries the disposition.
                HttpRequest req = conn.getRequest().withUrl(conn.getUrl());
                req.removeHeader("Range");
                HttpCall call = DownloadUtils.getClient(useCustomClient).newCall(req);
                // Stored so cancel() can abort this extra request too.
                this.currentCall.set(call);
                HttpConnection newConn = null;
                try {
                    newConn = call.execute();
                    // Only a 2xx reply replaces the disposition; a failed or thrown request keeps
                    // the original value, which may be empty.
                    if (newConn.isSuccessful()) {
                        disposition = newConn.getHeader("Content-Disposition");
                    }
                } finally {
                    // Only the headers of the extra reply are used, so it is closed without
                    // reading its body.
                    DownloadUtils.closeQuietly(newConn);
                }
            } catch (Throwable ignored) {
            }
        }
        String fileName;
        // A preset name wins over anything derived from the reply.
        if (TextUtils.isEmpty(presetFileName)) {
            fileName = DownloadUtils.buildFileName(DownloadUtils.pickUrl(urlBuilder, conn.getUrl(), conn.getConnectionUrl()),
                    disposition, contentType, extraHeader);
        } else {
            fileName = presetFileName;
        }
        if (!DownloadUtils.isEmpty(contentType) && contentType.contains("text/html")) {
            // A recursive grabber task hands the page's source back: the grabber follows its links.
            if (recursive && this.mode == DownloadTask.Mode.GRABBER) {
                // The limit is Long.MAX_VALUE, so the whole page is read before the connection is
                // closed.
                String source = DownloadUtils.readBody(conn, Long.MAX_VALUE, true);
                DownloadUtils.closeQuietly(conn);
                listener.onResponse(source, requestId, sessionId, CONNECTED, "Connected", url, null, refererHeader, fileName, contentType,
                        totalLength, rangeSupported, referer, cookie, null, userAgent, true, null, level, 0, 0, null, false, null, null);
                return;
            }
            // Only the start of the body, up to 256 characters, is read and uppercased, so the
            // checks below compare against uppercase markers.
            String upper = DownloadUtils.nullToEmpty(DownloadUtils.readBody(conn, 256L, true)).toUpperCase();
            if (DownloadUtils.containsAny(upper.replaceAll("< +", "<"), "<!DOCTYPE html>", "<html", "<head", "<body")) {
                throw new DownloadError(117, getContext().getString(R$string.ۦۜۗ));
            }
            // Reading the preview consumed the start of the body, so the same request is sent
            // again and its reply replaces response. The type is overridden only if the new reply
            // succeeds, so the DASH, WebVTT and ASS branches below work the same way.
            if (upper.contains("#EXTM3U")) {
                DownloadUtils.closeQuietly(conn);
                HttpCall hc = DownloadUtils.getClient(useCustomClient)
                        .newCall(conn.getRequest());
                currentCall.set(hc);
                response = hc.execute();
                if (response.isSuccessful()) {
                    contentType = "application/x-mpegurl";
                }
            } else if (upper.startsWith("<?XML") &&
                    (upper.contains("MEDIAPRESENTATIONDURATION") || upper.contains("<ADAPTATIONSET"))) {
                DownloadUtils.closeQuietly(conn);
                HttpCall hc = DownloadUtils.getClient(useCustomClient)
                        .newCall(conn.getRequest());
                currentCall.set(hc);
                response = hc.execute();
                if (response.isSuccessful()) {
                    contentType = "application/dash+xml";
                }
            } else if (upper.startsWith("WEBVTT")) {
                DownloadUtils.closeQuietly(conn);
                HttpCall hc = DownloadUtils.getClient(useCustomClient)
                        .newCall(conn.getRequest());
                currentCall.set(hc);
                response = hc.execute();
                if (response.isSuccessful()) {
                    contentType = "text/vtt";
                }
            } else if (upper.startsWith("[Script Info]".toUpperCase())) {
                DownloadUtils.closeQuietly(conn);
                HttpCall hc = DownloadUtils.getClient(useCustomClient)
                        .newCall(conn.getRequest());
                currentCall.set(hc);
                response = hc.execute();
                if (response.isSuccessful()) {
                    contentType = "application/x-ass";
                }
            } else {
                if (upper.length() < 1024 || upper.contains("HTML")) {
                    throw new DownloadError(117, getContext().getString(R$string.ۦۜۗ));
                }
                // No marker matched, so the type is guessed from the file name; a name that still
                // maps to HTML ends in 117.
                contentType = DownloadUtils.guessMimeType(fileName);
                if (contentType.contains("text/html")) {
                    throw new DownloadError(117, getContext().getString(R$string.ۦۜۗ));
                }
                DownloadUtils.closeQuietly(conn);
                HttpCall hc = DownloadUtils.getClient(useCustomClient)
                        .newCall(conn.getRequest());
                currentCall.set(hc);
                // The fresh reply replaces response but keeps the HTML content type taken from the
                // name guess.
                response = hc.execute();
            }
        }

        boolean needProbe;
        boolean infoLoaded;
        boolean resumeEnabled;
        boolean mp4Stream;
        int existingThreads;
        // A record already saved by the DAO under the same key restores the earlier result, and
        // probing is skipped, once the download has run before (its parts are stored).
        if (this.downloadInfo != null && !DownloadUtils.isEmpty(this.downloadInfo.getKey())) {
            // The record is looked up again by key, so values from an earlier run win over those
            // of the current reply.
            DownloadInfo tmp = DownloadManager.getInstance().getDao().getDownloadInfoByTag(downloadInfo.getKey());
            if (tmp != null && !DownloadManager.getInstance().getDao().getThreadInfos(downloadInfo.getKey()).isEmpty()) {
                resumeEnabled = tmp.isLive();
                mp4Stream = tmp.isConverting();
                existingThreads = tmp.getTotalCount();
                totalLength = tmp.getTotalSize();
                rangeSupported = tmp.isResumable();
                if (!TextUtils.isEmpty(tmp.getFileName())) {
                    fileName = tmp.getFileName();
                }
                contentType = tmp.getMimeType();
                needProbe = false;
                infoLoaded = true;
            } else {
                resumeEnabled = false;
                mp4Stream = false;
                existingThreads = 0;
                needProbe = true;
                infoLoaded = false;
            }
        } else {
            resumeEnabled = false;
            mp4Stream = false;
            existingThreads = 0;
            needProbe = true;
            infoLoaded = false;
        }

        // These start from the record, or from neutral values without one, and a selected variant
        // may overwrite them below.
        boolean supportsSeek = downloadInfo != null && downloadInfo.isPostConvert();
        double progress = this.downloadInfo != null ? this.downloadInfo.getDuration() : 0.0;
        String etag = downloadInfo != null ? downloadInfo.getMetadataJson() : null;
        String headersJson = this.headers != null ? DownloadUtils.getGson().toJson(this.headers) : null;
        boolean liveStream = this.downloadInfo != null && this.downloadInfo.isConfirmed();
        int streamKind = this.downloadInfo != null ? this.downloadInfo.getMode() : 0;
        // Collects messages from probing and loading variants; its text goes to onConnected even
        // when it is empty.
        StringBuilder errorBuilder = new StringBuilder();
        ArrayList<ThreadInfo> threads;
        if (needProbe) {
            AtomicBoolean firstError = new AtomicBoolean();
            // Probes the reply as a stream. A non-null result supplies length, name, type, parts
            // and thread count, and sets streamKind to 1.
            M3u8Segment download = DownloadUtils.probeStream(false, response, url, totalLength, mediaType, cookies, pathPrefix, pathSuffix,
                    refererHeader, defaultName, httpVersion, minPartSize, sizeList, partIndex, probeOnly, canResume, useCustomClient,
                    firstError, cancelFlag, null, errorBuilder, currentCall, headers);
            if (download != null) {
                totalLength = download.getTotalSize();
                rangeSupported = download.isResumable();
                fileName = download.getFileName();
                contentType = download.getMimeType();
                threads = download.getThreads();
                resumeEnabled = download.isResumable();
                mp4Stream = download.needsMp4Suffix();
                existingThreads = download.getThreadCount();
                infoLoaded = true;
                streamKind = 1;
            } else {
                // A null result caused by an error (firstError set) is a 109 failure; a null
                // result without one means the body is not a stream, and connecting goes on.
                if (firstError.get()) {
                    throw new DownloadError(109, getContext().getString(R$string.ۦۖۘ));
                }
                threads = null;
            }
            // Runs even when probeStream succeeded, and a non-empty list overrides what the probe
            // set.
            List<M3u8Segment> tasks = DownloadUtils.loadStreamVariants(false, false, response, url, urlBuilder.toString(), contentType,
                    totalLength, cookies, extraHeaders, sniHost, refererHeader, defaultName, httpVersion,
                    DownloadUtils.orDefault(referer, cookie), useCustomClient, firstError, cancelFlag, null, connectionCount,
                    currentCall, extraHeader, headers, this.downloadInfo != null ? this.downloadInfo.getTag() : null);
            if (tasks != null && tasks.size() > 0) {
                for (M3u8Segment task : tasks) {
                    // One encrypted variant is enough to set streamKind to 2.
                    if (task.isEncrypted()) {
                        streamKind = 2;
                        break;
                    }
                }
                if (this.useM3u8Segments &&
                        this.mode == DownloadTask.Mode.NONE &&
                        skipChecks &&
                        tasks.size() > 1) {
                    checkInterrupted();
                    // With several variants the listener chooses among them, so the task is marked
                    // connected and returns without onConnected or any file work.
                    state = CONNECTED;
                    try {
                        listener.onM3u8Connected(
                                tasks,
                                System.currentTimeMillis() - startTime,
                                taskId,
                                mediaType,
                                streamKind,
                                connectionCount.get()
                        );
                    } catch (Throwable ignored) {
                    }
                    return;
                }
                // One variant is picked, and its values replace the probe's and the record's.
                M3u8Segment selected = DownloadUtils.selectVariant(tasks);
                totalLength = selected.getTotalSize();
                if (downloadInfo == null) {
                    // Seekability comes from the variant only when there is no record; otherwise
                    // the record's post-convert flag stays.
                    supportsSeek = selected.isSeekable();
                }
                progress = selected.getDuration();
                etag = selected.getMetadataJson();
                headersJson = selected.getExtra();
                liveStream = selected.isLive();
                rangeSupported = selected.isResumable();
                // A manifest's download is named after the manifest, with its stream's extension
                // (a representation's own name is that of its first segment).
                fileName = DownloadUtils.hasSuffix(fileName, ".mpd") ? DownloadUtils.replaceExtension(fileName, DownloadUtils.getExtension(selected.getFileName(), true)) : selected.getFileName();
                contentType = selected.getMimeType();
                threads = selected.getThreads();
                resumeEnabled = selected.isResumable();
                mp4Stream = selected.bundled; // video and audio tracks in one download (isBundled also counts every sliced stream)
                existingThreads = selected.getThreadCount();
                infoLoaded = true;
            } else if (firstError.get()) {
                throw new DownloadError(109, getContext().getString(R$string.ۦۖۘ));
            }
            if (contentType.contains("text/plain")) {
                // Uses content already buffered by the response when there is some, and otherwise
                // reads up to 128 characters. Example: movie.txt whose text starts with WEBVTT
                // becomes a .vtt name with type text/vtt.
                String preview = response.getContent(128);
                String upper = DownloadUtils.nullToEmpty(TextUtils.isEmpty(preview)
                        ? DownloadUtils.readBody(response, 128L, false) : preview).toUpperCase();
                if (!TextUtils.isEmpty(upper)) {
                    if (upper.contains("WEBVTT")) {
                        fileName = DownloadUtils.replaceExtension(fileName, ".vtt");
                        contentType = "text/vtt";
                    } else if (upper.contains("[Script Info]".toUpperCase())) {
                        fileName = DownloadUtils.replaceExtension(fileName, ".ass");
                        contentType = "application/x-ass";
                    }
                }
            }
        } else {
            threads = null;
        }
        // Naming runs only for a record that has no name yet or no downloaded bytes, so a partly
        // downloaded file keeps its name.
        if (this.downloadInfo != null
                && (DownloadUtils.isEmpty(this.downloadInfo.getFileName()) || this.downloadInfo.getDownloadedBytes() <= 0L)) {
            if (TextUtils.isEmpty(this.downloadInfo.getFileName())) {
                // Segmented playlists get a media extension. Example: live.m3u8 with neither the
                // converting nor the post-convert flag becomes live.ts, and an .mpd name becomes
                // .mp4; when post-convert is set, file type 9 gives .vtt, 3 gives .aac and any
                // other gives .mp4.
                if (this.downloadInfo.isSegmented()) {
                    boolean isMpd = DownloadUtils.hasSuffix(fileName, ".mpd");
                    if (DownloadUtils.hasSuffix(fileName, ".m3u8") || isMpd) {
                        if (this.downloadInfo.isConverting()) {
                            fileName = DownloadUtils.replaceExtension(fileName, ".mp4");
                        } else if (this.downloadInfo.isPostConvert()) {
                            if (this.downloadInfo.getFileType() == 9) {
                                fileName = DownloadUtils.replaceExtension(fileName, ".vtt");
                            } else if (this.downloadInfo.getFileType() == 3) {
                                fileName = DownloadUtils.replaceExtension(fileName, ".aac");
                            } else {
                                fileName = DownloadUtils.replaceExtension(fileName, ".mp4");
                            }
                        } else {
                            fileName = DownloadUtils.replaceExtension(fileName, !isMpd ? ".ts" : ".mp4");
                        }
                    }
                }
                // The candidate is stored first because getUniqueFileName reads it from the
                // record; the second call replaces it with a name that does not collide.
                this.downloadInfo.setFileName(fileName);
                this.downloadInfo.setFileName(DownloadUtils.getUniqueFileName(this.getContext(), this.downloadInfo, false));
            } else if (!this.downloadInfo.getFileName().contains(".") && fileName.contains(".")) {
                // Example: a record named report and a response name data.pdf give report.pdf,
                // which is then made unique.
                this.downloadInfo.setFileName(this.downloadInfo.getFileName() + fileName.substring(fileName.lastIndexOf('.')));
                this.downloadInfo.setFileName(DownloadUtils.getUniqueFileName(this.getContext(), this.downloadInfo, false));
            } else {
                // A name whose hash matches another download in the same folder, under a different
                // key, is replaced with a unique one.
                Set<Integer> tids = DownloadManager.getInstance().getFileNameHashes(this.downloadInfo.getFolder(), this.downloadInfo.getKey());
                if (tids != null && tids.contains(DownloadUtils.nameHash(this.downloadInfo.getFileName()))) {
                    this.downloadInfo.setFileName(DownloadUtils.getUniqueFileName(this.getContext(), this.downloadInfo, false));
                }
            }
            // From here on the local name follows the record's name.
            fileName = this.downloadInfo.getFileName();
        }
        int fileType = DownloadUtils.getFileType(fileName, contentType);
        checkInterrupted();
        boolean needPreallocate;
        // Checks the existing file only for normal, non-skip downloads with a record.
        if (!skipChecks && this.mode == DownloadTask.Mode.NONE && this.downloadInfo != null) {
            StorageFile file = DownloadUtils.getStorageFile(this.getContext(), this.downloadInfo);
            if (this.downloadInfo.getDownloadedBytes() <= 0L) {
                // With nothing downloaded, a missing file or one of another length is deleted and
                // reserved again only when the length is known; for example, a length of 0 deletes
                // without reserving. A file of exactly the expected length is reused.
                if (file == null || totalLength != file.getLength(false)) {
                    needPreallocate = totalLength > 0L;
                    DownloadUtils.deleteFile(this.getContext(), this.downloadInfo, true);
                } else {
                    needPreallocate = false;
                }
            } else {
                // Bytes recorded, but a single-file download's file is missing or empty: this
                // fails with 172 instead of resuming into nothing.
                if (!this.downloadInfo.isSegmented() && (file == null || file.getLength(false) <= 0L)) {
                    throw new DownloadError(172, this.getContext().getString(R$string.ۦۘۛ));
                }
                needPreallocate = false;
            }
        } else {
            needPreallocate = false;
        }

        if (this.downloadInfo != null) {
            // Size and type are filled in only when the record lacks them, so values stored
            // earlier are not replaced.
            if (this.downloadInfo.getTotalSize() <= 0L) {
                this.downloadInfo.setTotalSize(totalLength);
            }

            if (DownloadUtils.isEmpty(this.downloadInfo.getMimeType())) {
                this.downloadInfo.setMimeType(contentType);
            }

            if (!DownloadUtils.isEmpty(this.downloadInfo.getFolder()) && this.downloadInfo.getFileType() > 0) {
                // A record of file type 7 that is not yet in the DAO gets the response's
                // extension, its detected type and, if bindFile allows, the save folder for that
                // type.
                if (this.downloadInfo.getFileType() == 7 &&
                        !DownloadManager.getInstance().getDao().hasDownload(downloadInfo.getKey())) {
                    if ((TextUtils.isEmpty(this.downloadInfo.getFileName()) || !this.downloadInfo.getFileName().contains("."))
                            && fileName.contains(".")) {
                        if (TextUtils.isEmpty(this.downloadInfo.getFileName())) {
                            this.downloadInfo.setFileName(fileName);
                        } else {
                            this.downloadInfo.setFileName(this.downloadInfo.getFileName() + fileName.substring(fileName.lastIndexOf('.')));
                        }

                        this.downloadInfo.setFileName(DownloadUtils.getUniqueFileName(this.getContext(), this.downloadInfo, false));
                        fileName = this.downloadInfo.getFileName();
                    }

                    this.downloadInfo.setFileType(fileType);
                    if (DownloadUtils.bindFile(this.getContext(), this.downloadInfo.getFolder(), this.downloadInfo.isFromCache())) {
                        String dir;
                        if (!DownloadUtils.isEmpty(DownloadUtils.getSettings(this.getContext()).getDirectory())) {
                            dir = DownloadUtils.getSaveDir(this.getContext(), DownloadUtils.getSettings(this.getContext()).getDirectory(), this.downloadInfo.getFileType(), this.downloadInfo.isFromCache());
                        } else {
                            dir = DownloadUtils.getSaveDir(this.getContext(), DownloadUtils.getDir(), this.downloadInfo.getFileType(), this.downloadInfo.isFromCache());
                        }

                        // The record is moved to the computed folder only when it differs, taking
                        // the lock and choosing a unique name there.
                        if (!DownloadUtils.isSameDir(dir, this.downloadInfo.getFolder())) {
                            DownloadUtils.getLock(this.downloadInfo, true);
                            this.downloadInfo.setFolder(dir);
                            this.downloadInfo.setFileName(DownloadUtils.getUniqueFileName(this.getContext(), this.downloadInfo, false));
                            fileName = this.downloadInfo.getFileName();
                        }
                    }
                }
            } else {
                // A record without a folder or without a type gets the detected type; if bindFile
                // allows, it then gets the settings directory, or the default one, and a unique
                // name.
                if (this.downloadInfo.getFileType() <= 0) {
                    this.downloadInfo.setFileType(fileType);
                }

                if (DownloadUtils.bindFile(this.getContext(), this.downloadInfo.getFolder(), this.downloadInfo.isFromCache())) {
                    DownloadUtils.getLock(this.downloadInfo, true);
                    if (!DownloadUtils.isEmpty(DownloadUtils.getSettings(this.getContext()).getDirectory())) {
                        this.downloadInfo.setFolder(DownloadUtils.getSaveDir(this.getContext(), DownloadUtils.getSettings(this.getContext()).getDirectory(), this.downloadInfo.getFileType(), this.downloadInfo.isFromCache()));
                    } else {
                        this.downloadInfo.setFolder(DownloadUtils.getSaveDir(this.getContext(), DownloadUtils.getDir(), this.downloadInfo.getFileType(), this.downloadInfo.isFromCache()));
                    }

                    this.downloadInfo.setFileName(DownloadUtils.getUniqueFileName(this.getContext(), this.downloadInfo, false));
                    fileName = this.downloadInfo.getFileName();
                }
            }

            // Range support is saved with the record, and the DAO update persists every change
            // made above.
            this.downloadInfo.setResumable(rangeSupported);
            DownloadManager.getInstance().getDao().update(this.downloadInfo);
        }

        if (this.mode == DownloadTask.Mode.NONE && !skipChecks && this.downloadInfo != null
                && DownloadUtils.getSettings(this.getContext()).isFileCheck()) {
            // Reserving runs only when the file-check setting is on, no info was restored or
            // probed, and the file check above asked for it, which implies totalLength > 0.
            if (!infoLoaded && needPreallocate) {
                // State 131 marks file creation, during which progress goes out through
                // onCreateFile.
                this.state = 131;

                try {
                    DownloadManager.getInstance().getDao().updateInfo(this.downloadInfo, true);
                } catch (Throwable ignored) {
                }

                try {
                    listener.onCreateFile(totalLength, 0L);
                } catch (Throwable ignored) {
                }

                long time = System.currentTimeMillis();
                ChunkWriter writer = null;
                RandomAccessFile raf2 = null;

                // Reserve the whole file up front by touching the last byte of every 256 KiB chunk
                try {
                    StorageFile file = new StorageFile(this.downloadInfo.getFolder(), this.downloadInfo.getFileName());
                    writer = file.openRandomAccess(this.getContext(), true);
                    if (writer != null) {
                        long chunkSize = 262144;
                        // Example: 1,000,000 bytes gives 3 chunks, touching bytes 262,143, 524,287
                        // and 786,431; the final write at 999,999 covers the remainder. Progress
                        // is reported at most once every 500 ms.
                        long chunks = totalLength / chunkSize;
                        byte[] oneByte = new byte[1];
                        long position = 0L;
                        for (int i = 0; i < chunks; ++i) {
                            // Checked once per chunk, so a pause or cancel stops a long
                            // reservation quickly.
                            checkInterrupted();

                            position += chunkSize;
                            writer.seek(position - 1L);
                            writer.write(oneByte, 0, 1);
                            long now = System.currentTimeMillis();
                            if (now - time >= 500L) {
                                try {
                                    listener.onCreateFile(totalLength, position);
                                } catch (Throwable ignored) {
                                }

                                time = now;
                            }
                        }

                        writer.seek(totalLength - 1L);
                        writer.write(oneByte, 0, 1);
                        writer.close();
                    } else if (DownloadUtils.isExistingFile(this.getContext(), this.downloadInfo.getFolder())) {
                        raf2 = file.openRandomAccess(this.getContext(), true).getFile();
                        raf2.setLength(totalLength);
                        raf2.close();
                    } else {
                        raf2 = file.openRandomAccess(this.getContext(), true).getFile();
                        long chunkSize = 262144;
                        long chunks = totalLength / chunkSize;
                        byte[] oneByte = new byte[1];
                        long position = 0L;
                        for (int i = 0; i < chunks; ++i) {
                            checkInterrupted();

                            position += chunkSize;
                            raf2.seek(position - 1L);
                            raf2.write(oneByte);
                            long now = System.currentTimeMillis();
                            if (now - time >= 500L) {
                                try {
                                    listener.onCreateFile(totalLength, position);
                                } catch (Throwable ignored) {
                                }

                                time = now;
                            }
                        }

                        raf2.seek(totalLength - 1L);
                        raf2.write(oneByte);
                        raf2.close();
                    }
                } catch (DownloadError error) {
                    DownloadUtils.closeQuietly(writer);
                    DownloadUtils.closeQuietly(raf2);
                    throw error;
                } catch (Throwable error) {
                    error.printStackTrace();

                    try {
                        if (writer != null) {
                            writer.close();
                        }

                        if (raf2 != null) {
                            raf2.close();
                        }
                    } catch (Throwable ignored) {
                    }

                    // Any other write failure deletes the file, then checks the space the download
                    // needs. Example: 500 MB with minSize 100 MB needs 400 MB free; too little
                    // gives 118, otherwise 132.
                    DownloadUtils.deleteFile(this.getContext(), this.downloadInfo, true);
                    long reserved = this.minSize;
                    if (!DownloadUtils.hasEnoughSpace(this.saveDir, totalLength - (reserved > 0L ? reserved : 0L))) {
                        throw new DownloadError(118, error);
                    }

                    throw new DownloadError(132, error);
                }

                try {
                    // Reports completion with both values equal to the length.
                    listener.onCreateFile(totalLength, totalLength);
                } catch (Throwable ignored) {
                }
            }

            // Catches a pause or cancel that arrived after reserving, or during the DAO work above
            // when nothing was reserved.
            this.checkInterrupted();
        }

        this.state = CONNECTED;
        // Measured from the start of run(), so it covers the request, probing and file
        // preparation.
        long elapsed = System.currentTimeMillis() - this.startTime;
        if (!skipChecks && this.mode == DownloadTask.Mode.NONE) {
            // Environment checks apply only to normal, non-skip downloads, in this order: low
            // battery (148), data limit for the session (162), then Wi-Fi (128).
            if (this.listener.isLowBattery(this.getContext())) {
                throw new DownloadError(148, this.getContext().getString(R$string.ۦۗ۟, Integer.valueOf(DownloadUtils.getSettings(this.getContext()).getMaxThreads())));
            }

            if (this.listener.isDataUsageExceededLimitInCurrentSession()) {
                throw new DownloadError(162, this.getContext().getString(R$string.ۦۗ۫));
            }

            if (this.requireWifi && !DownloadUtils.isWifi(this.getContext())) {
                throw new DownloadError(128, this.getContext().getString(R$string.ۦۜۛ));
            }

        }

        // Without range support the connection is dropped and the task waits briefly before going on
        try {
            if (!rangeSupported && !skipChecks && this.mode == DownloadTask.Mode.NONE && this.downloadInfo != null && this.downloadInfo.getDownloadedBytes() <= 0L) {
                DownloadUtils.closeQuietly(response);

                // 500 sleeps of 10 ms, about 5 seconds, with a check before each, so a pause or
                // cancel ends the wait within about 10 ms.
                for (int i = 0; i < 500; ++i) {
                    this.checkInterrupted();
                    Thread.sleep(10L);
                }
            }
        } catch (DownloadError error) {
            throw error;
        } catch (Throwable ignored) {
        }
        // The grabber takes a fetched link as a Connected response, as it takes failures (109)
        // from run(); it reads no body.
        if (this.mode == DownloadTask.Mode.GRABBER) {
            DownloadUtils.closeQuietly(response);
            listener.onResponse(null, requestId, sessionId, CONNECTED, "Connected", url, null, refererHeader, fileName, contentType,
                    totalLength, rangeSupported, referer, cookie, null, userAgent, true, null, level, 0, 0, null, false, null, null);
            return;
        }
        // The resume flag is true when a record was loaded or ranges work. The headers used are
        // the ones the response sent, with the stored JSON as fallback. The cookies sent go back
        // in the slot every listener stores as the download's cookies.
        listener.onConnected(url, null, refererHeader, elapsed, totalLength, infoLoaded || rangeSupported, fileName, fileType,
                contentType, mime, threads, infoLoaded, threadErrorBuilder == null ? null : threadErrorBuilder.toString(),
                taskId, cookies, streamKind, connectionCount.get(), errorBuilder.toString(), supportsSeek, progress,
                response.isForced(), resumeEnabled, mp4Stream, existingThreads, etag,
                DownloadUtils.orDefault(response.getParams(), headersJson), liveStream,
                this.downloadInfo != null ? this.downloadInfo.getInitialUrl() : response.getUrl(), tag);
    }

    public int getThreadIndex() {
        return threadIndex;
    }

    /**
     * Codes 106 and 107 become the paused and canceled callbacks; any other code is stored as the
     * state and passed to onConnectFailed with the last known length. Example: a 117 failure
     * leaves state at 117. Listener exceptions are swallowed.
     */
    public final void handleError(DownloadError cause) {

        final int code = cause.getErrorCode();

        try {

            if (code == 106) {

                state = 106;
                listener.onConnectPaused();
                return;

            }

            if (code == 107) {

                state = 107;
                listener.onConnectCanceled();
                return;

            }

            state = cause.getErrorCode();
            listener.onConnectFailed(cause, state, totalLength);

        } catch (Throwable ignored) {
        }
    }

    /**
     * The count is only passed on to the listener in each onResponse.
     */
    public ConnectTask setAttempts(int attempts) {
        this.attempts = attempts;
        return this;
    }

    /** Whether a failed connect may be retried (off: the failure goes straight to the listener). */
    public ConnectTask setRetry(boolean retry) {
        this.retryable = retry;
        return this;
    }

    /**
     * Turning this off keeps a multi-variant stream in this task: it selects one variant instead
     * of handing the list to onM3u8Connected.
     */
    public ConnectTask setUseM3u8Segments(boolean useM3u8Segments) {
        this.useM3u8Segments = useM3u8Segments;
        return this;
    }

    /**
     * cancel() and pause() both write state, so the last of the two to run decides whether this
     * throws 107 or 106.
     */
    public final void checkInterrupted() throws DownloadError {
        if (isCanceled()) {
            throw new DownloadError(107, getContext().getString(R$string.ۦۖۜ));
        }
        if (isPaused()) {
            throw new DownloadError(106, getContext().getString(R$string.ۥۡ۬ۗ));
        }
    }

    public interface FetchCallback {
        void fetched(String parentUrl, String parentReference, String parentChecksum, M3u8Segment childDownloadInfo, String childReferer, int childDelay, int parentPriority, String childMimeType);
        void resourcesNotFetched(Set<String> fetched, boolean restart);
    }

    /**
     * The grabber constructor copies its index and count arguments here; the other constructor
     * sets 0.
     */
    public final int index;

    public final int count;

    /**
     * Final credentials after the constructor's resolution; connect() sends them as Authorization
     * and gives them to DigestAuthenticator.
     */
    public final String username;

    public final String password;

    public final long length;

    public final boolean cache;

    public final boolean allowMobile;

    public final String resolvedName;

    /**
     * Handed to handleResponse as mediaType, which probing and the variant handoff use.
     */
    public final String mimeType;

    /**
     * Both constructors leave this false.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public int priority;

    public boolean paused = false;

    // Falls back to the application context once the original context has been collected.
    public final Context getContext() {
        if (contextRef.get() == null) {
            return DownloadUtils.getDefaultContext();
        }
        return contextRef.get();
    }

    /**
     * Constructor for saved downloads: the mode is always NONE, and the request and session ids
     * are 0. Credentials may come from the URL, and headers fall back to the record's.
     */
    public ConnectTask(Context context, DownloadInfo downloadInfo, String url, String reference, long length, String username, String password, TaskListener listener, String resolvedName, String checksum, boolean resumable, boolean cache, String cookie, String userAgent, boolean allowMobile, String mimeType, int priority, Map<String, String> headers) {
        this.requestId = 0; // no grabber request or session behind this task
        this.sessionId = 0;
        // Fields these tasks take no value for keep their plain defaults.
        this.info = downloadInfo;
        // The cache flag is stored twice: as given in cache, and inverted here.
        this.noCache = !cache;
        this.allowResume = resumable;
        this.quickMode = false;
        this.savePath = null;
        this.accept = null;
        this.size = length;
        this.md5 = checksum;
        this.tag = downloadInfo != null ? downloadInfo.getResponseHeadersJson() : null; // its additional fields, handed back on connect
        this.skipChecks = false;
        this.requireWifi = allowMobile; // the slot every caller fills with the download's Wi-Fi only flag (isDefaultFlag)
        this.extraHeader = null;
        this.saveDir = null;
        this.pathPrefix = null;
        this.pathSuffix = null;
        this.defaultName = resolvedName;
        this.useCustomClient = false;
        this.threadIndex = 0;
        this.minSize = 0L;
        this.contextRef = new WeakReference<>(context);
        this.downloadInfo = downloadInfo;
        this.mode = Mode.NONE;
        this.priority = priority;
        this.index = 0;
        this.count = 0;
        this.url = url;
        this.referer = reference;
        Credential credential;
        String resolvedUsername;
        String resolvedPassword;
        // Credentials embedded in the URL are used only when one of the given ones is missing.
        if (!DownloadUtils.isNullOrEmpty(url) && (DownloadUtils.isNullOrEmpty(username) || DownloadUtils.isNullOrEmpty(password)) && (credential = DownloadUtils.parseCredential(url)) != null) {
            resolvedUsername = credential.getUsername();
            resolvedPassword = credential.getPassword();
        } else {
            resolvedUsername = username;
            resolvedPassword = password;
        }
        this.username = resolvedUsername;
        this.password = resolvedPassword;
        this.length = length;
        this.fileName = resolvedName;
        this.resolvedName = resolvedName;
        this.checksum = checksum;
        this.listener = listener;
        this.resumable = resumable;
        this.cache = cache;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.allowMobile = allowMobile;
        this.mimeType = mimeType;
        this.running.set(false);
        // A given map wins; without one the record's headers are used, and null stays null without
        // a record.
        this.headers = headers == null ? downloadInfo != null ? downloadInfo.getHeaders() : null : headers;
    }

    /**
     * Same as the full constructor with no checksum.
     */
    public ConnectTask(Context context, DownloadInfo downloadInfo, String url, String reference, long length, String username, String password, TaskListener listener, String resolvedName, boolean resumable, boolean cache, String cookie, String userAgent, boolean allowMobile, String mimeType, int priority, Map<String, String> headers) {
        this(context, downloadInfo, url, reference, length, username, password, listener, resolvedName, null, resumable, cache, cookie, userAgent, allowMobile, mimeType, priority, headers);
    }

    public ConnectTask(Context context, DownloadInfo downloadInfo, int index, int count, Mode mode, String url, TaskListener listener, String userAgent, String checksum, String referer, String cookie, boolean useProxy, boolean allowMobile, String mimeType, int priority, Map<String, String> headers) {
        // The grabber's constructor hands its page id and task id on as index and count, and the
        // user agent, the page the link was found on (the referer) and its proxy choice.
        this.requestId = mode == Mode.GRABBER ? index : 0;
        this.sessionId = mode == Mode.GRABBER ? count : 0;
        // Fields these tasks take no value for keep their plain defaults.
        this.info = downloadInfo;
        this.noCache = false;
        this.allowResume = true;
        this.quickMode = false;
        this.savePath = null;
        this.accept = null;
        this.size = 0L;
        this.md5 = checksum;
        this.tag = downloadInfo != null ? downloadInfo.getResponseHeadersJson() : null; // its additional fields, handed back on connect
        this.skipChecks = false;
        this.requireWifi = allowMobile;
        this.extraHeader = null;
        this.saveDir = null;
        this.pathPrefix = null;
        this.pathSuffix = null;
        this.defaultName = null;
        // The proxy choice selects the client for every request this task sends.
        this.useCustomClient = useProxy;
        this.threadIndex = index;
        this.minSize = 0L;
        this.contextRef = new WeakReference<>(context);
        this.downloadInfo = downloadInfo;
        this.mode = mode == null ? Mode.NONE : mode;
        this.priority = priority;
        this.index = index;
        this.count = count;
        this.url = url;
        this.referer = referer;
        // Credentials come only from the URL; without any, both stay empty strings, so connect()
        // adds no Authorization header.
        String username = "";
        String password = "";
        if (!DownloadUtils.isNullOrEmpty(url)) {
            Credential userPass = DownloadUtils.parseCredential(url);
            if (userPass != null) {
                username = userPass.getUsername();
                password = userPass.getPassword();
            }
        }
        this.username = username;
        this.password = password;
        this.length = 0L;
        // The name comes from the response.
        this.fileName = null;
        this.resolvedName = null;
        this.checksum = checksum;
        this.listener = listener;
        // Grabber and delegated tasks start with resume and cache on, with length 0 since no size
        // is known yet.
        this.resumable = true;
        this.cache = true;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.allowMobile = allowMobile;
        this.mimeType = mimeType;
        this.running.set(false);
        this.headers = headers == null ? downloadInfo != null ? downloadInfo.getHeaders() : null : headers;
    }

}
