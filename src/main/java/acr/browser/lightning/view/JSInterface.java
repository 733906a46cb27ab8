/*
 * Bridges a WebView page's scripts to the app's download capture: the @JavascriptInterface methods
 * receive page HTML, network responses, clicks, blobs and grab requests, and the plain public
 * methods are driven by the hosting view. Found pages run as Extract tasks on an executor, and
 * Extract turns each candidate link into a Connect task or a main-thread Response. Connect probes
 * the link over HTTP and reports media to the WClient through onResponse. Tasks dedupe through
 * capturedLinks and register in cancelables, cancelables2 and calls, so pageStarted and destroy
 * can cancel everything still running. Blob saving works only after setBlobDownloadListener has
 * named the expected path.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.GrabberActivity;
import acr.browser.lightning.activity.TextViewerActivity;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;
import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.UrlUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.ConnectTask;
import app.download.DownloadCallback;
import app.download.M3u8Segment;
import app.download.DownloadUtils;
import app.download.HttpCall;
import app.download.HttpConnection;
import app.download.JsonHelper;
import app.download.LoadingTask;
import app.download.MediaLink;
import app.download.PopupInfo;
import app.download.RequestType;
import app.download.ResourceCollection;
import app.download.SocialMediaSite;
import app.download.StorageFile;
import app.download.UrlResolver;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds the WClient and LightningView only through weak references, so a task that outlives its
 * tab reads null and stops at its null checks. It also serves as the DownloadCallback handed to
 * the multi-link download dialog.
 */
public class JSInterface implements DownloadCallback {

    /**
     * Probes one candidate URL on the executor and reports it when the response is media or a
     * playlist. The cancel flag may be the same instance shared by every Connect an Extract
     * spawns, so cancelling that Extract stops all its children at their next check.
     */
    public class Connect implements ICancelable {
        /**
         * Stays null unless setAdditionalHeaders is called, which has to happen before the task is
         * submitted because run reads it on the worker thread.
         */
        private Map<String, String> additionalHeaders;
        /**
         * Not final: after a successful non-playlist probe it is replaced with the URL that
         * openConnection wrote into query, so the reported link is that one.
         */
        private String url;
        private String referer;
        private String pageUrl;
        /**
         * Null when built with the five-argument constructor; passed through to onResponse as the
         * capture title.
         */
        private String title;
        /**
         * Forwarded to isCapturable and onResponse, so image responses count only for Connects
         * created with true, such as the link-page branches of Extract.
         */
        private boolean allowImage;
        private final AtomicBoolean cancel;

        /**
         * Builds a probe without a title; the referer and the page URL are kept separately because
         * the page URL only feeds the capture-type settings checks.
         */
        public Connect(String u, String r, String p, boolean i, AtomicBoolean cancel) {
            this.url = u;
            this.referer = r;
            this.pageUrl = p;
            this.allowImage = i;
            this.cancel = cancel;
        }


        /**
         * Same as the other constructor plus a title; the second argument becomes the referer sent
         * with the request.
         */
        public Connect(String u, String o, String p, String t, boolean i, AtomicBoolean cancel) {
            this.url = u;
            this.referer = o;
            this.pageUrl = p;
            this.title = t;
            this.allowImage = i;
            this.cancel = cancel;
        }

        /**
         * Opens the URL with the chosen cookie and user agent, retries once on a retryable server
         * error, reads the body, and then branches on whether fetchTasks found a playlist. Every
         * Throwable is swallowed, so a failed probe simply reports nothing. The connection is
         * always closed in the outer finally.
         */
        private void runUsingOkHttp() {
            HttpConnection qw = null;
            try {
                // Every later step reads the activity and user agent through the view, so a tab
                // that is already gone ends the probe before any network work.
                if (getLightningView() == null) {
                    return;
                }
                // When isInvalidReferer reports true for this URL, no user agent is chosen and the
                // empty string is sent.
                String ua = "";
                String cookie = "";
                StringBuilder query;
                AtomicInteger callId;
                AtomicReference<HttpCall> callRef;
                try {
                    try {
                        // A failed cookie lookup is ignored and the request goes out with an empty
                        // cookie.
                        cookie = DownloadUtils.getCookie(url);
                    } catch (Throwable e) {
                    }

                    if (!DownloadUtils.isInvalidReferer(url)) {
                        try {
                            // The shown branch picks the app's default agent when
                            // hasCustomUserAgent is true and the view's own agent otherwise; an
                            // empty result from either falls back to the default just below.
                            boolean hasCustomUserAgent = DownloadUtils.hasCustomUserAgent(getLightningView().getAppActivity());
                            if (hasCustomUserAgent) {
                                ua = DownloadUtils.getDefaultUserAgent(getLightningView().getAppActivity());
                            } else {
                                ua = getLightningView().getUserAgentString();
                            }
                        } catch (Throwable e) {
                        }

                        if (DownloadUtils.isEmpty(ua)) {
                            ua = DownloadUtils.getDefaultUserAgent(getLightningView().getAppActivity());
                        }
                    }

                    // openConnection writes into query, and the text it leaves there is used later
                    // for the host, for fetchTasks and as the replacement url. callId and callRef
                    // are handed on to fetchTasks, so both attempts and the segment fetch share
                    // them.
                    query = new StringBuilder();
                    callId = new AtomicInteger(0);
                    callRef = new AtomicReference<>();
                    // Registering callRef under the URL lets pageStarted and destroy cancel the
                    // connect in flight; the finally below removes the entry, so after connecting
                    // the call is no longer reachable through calls.
                    calls.put(url, new WeakReference<>(callRef));

                    // The 30000 timeout and the range header "bytes=0-" ask for the whole body as
                    // a range, which is why both 200 and 206 are accepted below and the 206 flag
                    // is passed to the length and type helpers.
                    qw = DownloadUtils.openConnection(null, query, url,
                            DownloadUtils.getSettings(getLightningView().getAppActivity()).getProxy(),
                            cookie, "", "", "", ua, getLightningView().getUserAgentString(), referer,
                            30000, "bytes=0-", DownloadUtils.DEFAULT_RETRY, true, null,
                            callId, callRef, additionalHeaders);

                    // Only one retry is made. The wait is randomInt(500, 800) sleeps of 10 ms
                    // each, about 5 to 8 seconds, and cancel and the view are checked every 10 ms
                    // so a cancelled probe stops quickly.
                    boolean needsRetry = qw.isRetryableServerError(false);
                    if (needsRetry) {
                        int it = DownloadUtils.randomInt(500, 800);
                        for (int i = 0; i < it; i++) {
                            try {
                                if (cancel.get() || getLightningView() == null) {
                                    return;
                                }
                                Thread.sleep(10);
                            } catch (Throwable e) {
                            }
                        }
                        // Resets the out-parameters so the second attempt starts clean instead of
                        // appending to the first attempt's query text.
                        query.setLength(0);
                        callId.set(0);
                        qw = DownloadUtils.openConnection(null, query, url,
                                DownloadUtils.getSettings(getLightningView().getAppActivity()).getProxy(),
                                cookie, "", "", "", ua, getLightningView().getUserAgentString(), referer,
                                30000, "bytes=0-", DownloadUtils.DEFAULT_RETRY, true, null,
                                callId, callRef, additionalHeaders);
                    }
                } finally {
                    calls.remove(url);
                }

                // The body is read before the status is checked, because it is passed both to
                // fetchTasks for playlist parsing and to onResponse.
                String html = qw.readBody(ua);

                int sc = qw.getResponseCode();
                // Any status other than 200 or 206 ends the probe silently.
                if (sc == 200 || sc == 206) {
                    if (cancel.get() || getLightningView() == null) {
                        return;
                    }

                    long length = DownloadUtils.getContentLength(qw, sc == 206);
                    // Despite its name, file holds the MIME type; it is used for the text/html
                    // check and may later be replaced by the extension taken from the disposition.
                    String file = DownloadUtils.getMimeType(DownloadUtils.getHostFromBuilder(query, qw.getRequestUrl(), qw.getConnectionUrl()), qw, DownloadUtils.getContentType(qw, sc == 206));
                    // disposition is the guessed file name built from the final host, the
                    // Content-Disposition header and the MIME type, not the raw header.
                    String disposition = DownloadUtils.guessFileName(DownloadUtils.getHostFromBuilder(query, qw.getRequestUrl(), qw.getConnectionUrl()),
                            qw.getHeader("Content-Disposition"), file, null);

                    // fetchTasks sets includesM3u8 when the body is a playlist and reports single
                    // segments through the listener field as they are fetched; the returned list
                    // is what gets reported here.
                    AtomicBoolean includesM3u8 = new AtomicBoolean();
                    final List<M3u8Segment> tasks = DownloadUtils.fetchTasks(true, true, qw, url, query.toString(), file, length, null, null, null,
                            html, null, referer, null, DownloadUtils.getSettings(getLightningView().getAppActivity()).getProxy(),
                            includesM3u8, cancel, listener, callId, callRef, null, additionalHeaders, null);
                    if (cancel.get() || getLightningView() == null) {
                        return;
                    }
                    // Playlist branch: an empty list reports nothing. quality becomes 2 when any
                    // task reports isHls and stays 0 otherwise, and it is passed straight to
                    // onResponse.
                    if (includesM3u8.get()) {
                        if (tasks == null || tasks.size() == 0) {
                            return;
                        }
                        int quality = 0;
                        for (M3u8Segment task : tasks) {
                            if (task.isHls()) {
                                quality = 2;
                                break;
                            }
                        }

                        if (getWClient() == null)
                            return;

                        getWClient().onResponse(getLightningView().getId(), referer, 103,
                                "Connected", url, null, html, disposition, file, length, sc == 206,
                                referer, "", tasks, cookie,
                                false, title, -1, quality, callId.get(), null, false, null, null);
                    } else if (!file.contains("text/html")) {
                        // matchesCaptureType fills designedSubtitle as an out flag; when it comes
                        // back true the response is skipped even if the other capture tests pass.
                        AtomicBoolean designedSubtitle = new AtomicBoolean(false);
                        boolean matchesCaptureTypeAndVideoCapture = DownloadUtils.getSettings(DownloadUtils.getAppContext()).matchesCaptureType(
                                pageUrl, true, disposition, file, designedSubtitle);

                        // A response is reported when isCapturable accepts it by name, type, image
                        // permission, subtitle setting and length, or when the user's capture-type
                        // setting matches, and only if the out flag above was not set.
                        if (!designedSubtitle.get() &&
                                (DownloadUtils.isCapturable(disposition, file, allowImage,
                                        !DownloadUtils.getSettings(DownloadUtils.getAppContext()).isSubtitlesDisabled(pageUrl, true),
                                        length) || matchesCaptureTypeAndVideoCapture)) {

                            // For MIME types outside audio, video and image, an extension found in
                            // the disposition replaces the MIME type, so the WClient receives
                            // something it can classify.
                            if (!file.contains("audio/") && !file.contains("video/") && !file.contains("image/")) {
                                String exd = DownloadUtils.getExtensionFromDisposition(disposition);
                                if (!DownloadUtils.isEmpty(exd)) {
                                    file = exd;
                                }
                            }

                            // An empty query leaves the original URL in place.
                            if (query.length() > 0) {
                                url = query.toString();
                            }

                            // Unlike the playlist branch, this report carries the response headers
                            // and cookies and passes no task list.
                            if (getWClient() != null) {
                                getWClient().onResponse(getLightningView().getId(), referer, 103, "Connected", url, null,
                                        html, disposition, file, length, sc == 206, referer, "", null, cookie,
                                        allowImage, title, -1, 0, 0, null, false, qw.getHeadersMap(), qw.getCookies(cookie));
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            } finally {
                // Runs on every exit path, including the early returns, so no connection outlives
                // the probe.
                if (qw != null)
                    DownloadUtils.closeQuietly(qw);
            }
        }


        /**
         * The URL is also the key under which executeOnService stores this task in cancelables.
         */
        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public boolean isCanceled() {
            return cancel.get();
        }

        /**
         * Removing the reference in finally lets the same URL be queued again after this probe
         * ends, since executeOnService skips URLs already present in cancelables.
         */
        @Override
        public void run() {
            try {
                runUsingOkHttp();
            } finally {
                removeReference(getUrl());
            }
        }

        /**
         * Returns this so a call can be chained onto the constructor before executeOnService.
         */
        public Connect setAdditionalHeaders(Map<String, String> additionalHeaders) {
            this.additionalHeaders = additionalHeaders;
            return this;
        }

        /**
         * Writes the shared flag, so cancelling one Connect also cancels every task built with the
         * same AtomicBoolean.
         */
        @Override
        public void setCancel(boolean b) {
            this.cancel.set(b);
        }
    }

    /**
     * Scans a page for media links: a host-specific branch, the link-page formats, a few site
     * patterns, an embedded-player scan, a generic extension scan, video source tags and finally
     * every frame's HTML. Each found link becomes a Connect that shares this task's cancel flag,
     * or a Response posted to the main thread.
     */
    public class Extract implements ICancelable {
        private String url, pageUrl, html;
        /**
         * mainPage gates the link-page branches, which run only for top-level pages; ajax makes
         * the generic scan pass true to isAd instead of null.
         */
        private boolean mainPage = false, ajax = false;
        private final AtomicBoolean cancel = new AtomicBoolean(false);
        private Map<String, String> additionalHeaders;

        /**
         * html may be null or empty, in which case run fetches the page itself.
         */
        public Extract(boolean mainPage, boolean ajax, String url, String pageUrl, String html, Map<String, String> additionalHeaders) {
            this.mainPage = mainPage;
            this.ajax = ajax;
            this.url = url;
            this.html = html;
            this.pageUrl = pageUrl;
            this.additionalHeaders = additionalHeaders;
        }

        private String getDMLink(String html, int first, int end) {
            try {
                int n = first - 1;
                while (n >= 0) {
                    char c = html.charAt(n);
                    if (c == '"' || c == '\'') {
                        first = n;
                        break;
                    }
                    n--;
                }

                for (; end < html.length(); end++) {
                    char c = html.charAt(end);
                    if (c == '"' || c == '\'') {
                        break;
                    }
                }

                // The replacements undo JSON escaping of slashes, an escaped percent sign and the
                // HTML ampersand entity, in that order.
                return html.substring(first + 1, end).replace("\\/", "/").replace("\\u0025", "%").replace("&amp;", "&");
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Takes the first text starting with http after position i and runs it to the next quote,
         * then resolves it against this task's url; any exception returns an empty string.
         */
        private String getFBLink(String html, int i) {
            try {
                int n = html.length();
                for (int j = i + 1; j < n; j++) {
                    if (html.substring(j, j + 4).equalsIgnoreCase("http")) {
                        i = j;
                        break;
                    }
                }

                for (int j = i + 1; j < html.length(); j++) {
                    char c = html.charAt(j);
                    if (c == '"' || c == '\'') {
                        n = j;
                        break;
                    }
                }

                return UrlResolver.resolve(url, html.substring(i, n).replace("\\/", "/").replace("\\u0025", "%").replace("&amp;", "&"));
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Collects every "url":"..." value of a JSON text into a set, so duplicates collapse. It
         * returns null for empty input and an empty set when nothing matches; escaped slashes and
         * percent signs are restored and trimSlashes is applied before blanks are dropped.
         */
        private Set<String> getLinksFromVimeoResponse(String html) {
            if (TextUtils.isEmpty(html)) {
                return null;
            }
            Matcher matcher = Pattern.compile("\"url\":\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(html);
            Set<String> links = new HashSet<>();
            while (matcher.find()) {
                String link = DownloadUtils.trimSlashes(matcher.group(1).replace("\\/", "/").replace("\\u0025", "%")
                        .replace("&amp;", "&"), "/").trim();
                if (link.length() > 0) {
                    links.add(link);
                }
            }
            return links;
        }

        /**
         * Reads the quoted string around the match and rebuilds a link from the segments after the
         * first "1/". For s = "x/1/a/b/c/d", the split gives 1, a, b, c, d and the fixed template
         * takes b, c and d. A "1/" at index 0, too few segments or any exception give an empty
         * string.
         */
        private String getMCLink(String html, int st, int en) {
            try {
                int n = st - 1;
                while (n >= 0) {
                    char c = html.charAt(n);
                    if (c == '"' || c == '\'') {
                        st = n;
                        break;
                    }
                    n--;
                }

                for (n = en; n < html.length(); n++) {
                    char c = html.charAt(n);
                    if (c == '"' || c == '\'') {
                        en = n;
                        break;
                    }
                }

                String s = DownloadUtils.trimSlashes(html.substring(st + 1, en).replace("\\/", "/"), "/")
                        .replace("\\u0025", "%").replace("&amp;", "&");

                int i = s.indexOf("1/");
                if (i > 0) {
                    String[] urls = s.substring(i, s.length()).split("/");
                    return String.format("http://cdn.metacafe.com/videos/%s/%s/%s", urls[2], urls[3], urls[4].replace("%07d", "0000000"));
                } else {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }

        private String getSGLink(String html, int st, int end) {
            try {
                int n = st - 1;
                while (n >= 0) {
                    char c = html.charAt(n);
                    if (c == '"' || c == '\'' || c == '>' || c == '\t' || c == '\r' || c == '\n') {
                        st = n;
                        break;
                    }
                    n--;
                }

                for (; end < html.length(); end++) {
                    char c = html.charAt(end);
                    if (c == '"' || c == '\'' || c == '<' || c == '\t' || c == '\r' || c == '\n') {
                        break;
                    }
                }

                String s = DownloadUtils.trimSlashesEnd(html.substring(st + 1, end).replace("\\/", "/")
                        .replace("\\u0025", "%").replace("&amp;", "&"), "/").trim();
                if (DownloadUtils.isEmpty(s)) {
                    return "";
                } else if (!s.toLowerCase().startsWith("http://") && !s.toLowerCase().startsWith("https://")) {
                    return "http://" + s;
                } else {
                    return s;
                }
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Same quote-bounded widening and unescaping as getDMLink, without the exception guard.
         */
        private String getVVLink(String html, int st, int end) {
            int n = st - 1;
            while (n >= 0) {
                char c = html.charAt(n);
                if (c == '"' || c == '\'') {
                    st = n;
                    break;
                }
                n--;
            }

            for (; end < html.length(); end++) {
                char c = html.charAt(end);
                if (c == '"' || c == '\'') {
                    break;
                }
            }

            return html.substring(st + 1, end).replace("\\/", "/").replace("\\u0025", "%")
                    .replace("&amp;", "&");
        }

        /**
         * Looks for the first path segment in which indexOfVimeoId finds an id, fetches the config
         * document built from that segment, and falls back to fetching the page itself when the
         * config yields no links. Each fetch's call is registered under a random key so
         * pageStarted and destroy can cancel it.
         */
        private Set<String> getVimeoLinks(String url) {
            try {
                String path = Uri.parse(url).getPath();
                String[] frags = DownloadUtils.trimSlashesEnd(path, "/").split("/");
                for (String frag : frags) {
                    int id = DownloadUtils.indexOfVimeoId(frag, -1);
                    if (id > 0) {
                        String jsiID = UUID.randomUUID().toString();
                        AtomicReference<HttpCall> callRef = new AtomicReference<>();
                        calls.put(jsiID, new WeakReference<>(callRef));
                        try {
                            Set<String> links = getLinksFromVimeoResponse(DownloadUtils.fetchVimeoConfig("https://player.vimeo.com/video/" + frag + "/config",
                                    null, null, DownloadUtils.getSettings(DownloadUtils.getAppContext()).getProxy(),
                                    30000, DownloadUtils.getDefaultUserAgent(DownloadUtils.getAppContext()), callRef,
                                    false, null));
                            if (links == null || links.size() == 0) {
                                links = getLinksFromVimeoResponse(DownloadUtils.fetchPage(url, null, null,
                                        DownloadUtils.getSettings(DownloadUtils.getAppContext()).getProxy(),
                                        30000, DownloadUtils.getDefaultUserAgent(DownloadUtils.getAppContext()), pageUrl, callRef, false, null));
                            }
                            if (links != null) {
                                return links;
                            }
                        } catch (Throwable e) {
                        } finally {
                            calls.remove(jsiID);
                        }
                        // Only the first segment carrying an id is tried; a failure there is not
                        // retried with later segments.
                        break;
                    }
                }
            } catch (Throwable e) {
            }
            // Returned on every failure path, so callers only need to check for an empty set.
            return new HashSet<>(0);
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public boolean isCanceled() {
            return cancel.get();
        }

        /**
         * Every branch runs inside the outer try, so any error just ends the scan, and the finally
         * always frees this URL in cancelables.
         */
        @Override
        public void run() {
            try {
                if (DownloadUtils.isEmpty(url)) {
                    return;
                }

                // Pages on this host are handled entirely by getVimeoLinks and the method returns
                // here; each link is probed with the page URL as both referer and page, sharing
                // this task's cancel flag.
                if (DownloadUtils.hostContains(DownloadUtils.getHost(url), "vimeo.com")) {
                    Set<String> vimeoLinks = getVimeoLinks(url);
                    if (vimeoLinks != null && vimeoLinks.size() > 0) {
                        for (String link : vimeoLinks) {
                            if (!DownloadUtils.isEmpty(link)) {
                                if (isUrlCaptured(link)) {
                                    continue;
                                }
                                executeOnService(new Connect(link, pageUrl, pageUrl, false, cancel));
                            }
                        }
                    }
                    return;
                }

                String urlToChk = url.toLowerCase();
                int idx = urlToChk.indexOf('?');
                if (idx != -1) {
                    urlToChk = urlToChk.substring(0, idx);
                }

                // A playlist or manifest URL is probed directly, but there is no return, so the
                // page scan below still runs.
                if (urlToChk.endsWith(".m3u8") || urlToChk.endsWith(".mpd")) {
                    executeOnService(new Connect(url, pageUrl, pageUrl, false, cancel));
                }

                // No HTML was supplied, so the page is fetched with the default user agent, and
                // the call is registered under a random key for the length of the fetch.
                if (DownloadUtils.isEmpty(html)) {
                    String timeoutID = UUID.randomUUID().toString();
                    AtomicReference<HttpCall> callRef = new AtomicReference<>();
                    calls.put(timeoutID, new WeakReference<>(callRef));
                    html = DownloadUtils.fetchPage(url, null, null,
                            DownloadUtils.getSettings(getLightningView().getAppActivity()).getProxy(),
                            30000, DownloadUtils.getDefaultUserAgent(getLightningView().getAppActivity()), pageUrl, callRef, true, null);
                    calls.remove(timeoutID);
                }

                if (DownloadUtils.isEmpty(html))
                    return;

                // Turning the &quot; entity into a real quote lets the quote-bounded scanners
                // below find values inside entity-encoded markup.
                html = html.replace("&quot;", "\"");

                Matcher matcher;
                int i, st, en;
                String vl;

                // Each link-page branch returns after queuing its links, so the generic scans
                // below never run for these pages. capturedLinks filters repeats within this page
                // and isUrlCaptured filters links the activity already holds.
                if (mainPage && DownloadUtils.isJsonLinksPage(url)) {
                    Map<String, String> m = DownloadUtils.parseJsonLinks(html, url);
                    if (m != null && m.size() > 0) {
                        for (String link : m.keySet()) {
                            if (DownloadUtils.isEmpty(link) || capturedLinks.contains(link)) {
                                continue;
                            }
                            if (isUrlCaptured(link)) {
                                continue;
                            }
                            capturedLinks.add(link);
                            // The link-page branches create their Connects with allowImage true,
                            // so image responses are accepted for them.
                            executeOnService(new Connect(link, url, pageUrl, true, cancel));
                        }
                    }
                    return;
                } else if (mainPage && DownloadUtils.isHtmlLinksPage(url)) {
                    StringBuilder title = new StringBuilder();
                    Map<String, String> m = DownloadUtils.parseHtmlLinks(html, url, title);
                    if (m != null && m.size() > 0) {
                        for (String link : m.keySet()) {
                            if (DownloadUtils.isEmpty(link) || capturedLinks.contains(link)) {
                                continue;
                            }
                            if (isUrlCaptured(link)) {
                                continue;
                            }
                            capturedLinks.add(link);
                            executeOnService(new Connect(link, url, pageUrl, title.toString(), true, cancel));
                        }
                    }
                    return;
                } else if (mainPage && DownloadUtils.isRemoteLinksPage(url)) {
                    String timeoutID = UUID.randomUUID().toString();
                    AtomicReference<HttpCall> callRef = new AtomicReference<>();
                    calls.put(timeoutID, new WeakReference<>(callRef));
                    Map<String, String> m = DownloadUtils.fetchLinks(url, callRef);
                    calls.remove(timeoutID);
                    if (m != null && m.size() > 0) {
                        for (String link : m.keySet()) {
                            if (DownloadUtils.isEmpty(link) || capturedLinks.contains(link)) {
                                continue;
                            }
                            if (isUrlCaptured(link)) {
                                continue;
                            }
                            capturedLinks.add(link);
                            executeOnService(new Connect(link, url, pageUrl, null, true, cancel));
                        }
                    }
                    return;
                } else if (mainPage && DownloadUtils.isMediaLinkPage(url)) {
                    // Parsing the HTML that is already at hand is tried first; only when that
                    // fails is the link fetched over the network.
                    MediaLink ml = DownloadUtils.parseMediaLink(html, url);
                    if (ml == null) {
                        String timeoutID = UUID.randomUUID().toString();
                        AtomicReference<HttpCall> callRef = new AtomicReference<>();
                        calls.put(timeoutID, new WeakReference<>(callRef));
                        ml = DownloadUtils.fetchMediaLink(url, callRef);
                        calls.remove(timeoutID);
                    }
                    if (ml != null && !isUrlCaptured(ml.getLink())) {
                        capturedLinks.add(ml.getLink());
                        executeOnService(new Connect(ml.getLink(), ml.getReferer(), pageUrl, ml.getTitle(), true, cancel));
                    }
                    return;
                } else if (mainPage && DownloadUtils.isPlayerPage(url)) {
                    MediaLink ml = DownloadUtils.parseMediaLink(html, url);
                    if (ml != null && !isUrlCaptured(ml.getLink())) {
                        capturedLinks.add(ml.getLink());
                        executeOnService(new Connect(ml.getLink(), ml.getReferer(), pageUrl, ml.getTitle(), true, cancel));
                    }
                    return;
                } else if (mainPage && DownloadUtils.isEmbedPage(url)) {
                    MediaLink ml = DownloadUtils.parseMediaLink(html, url);
                    if (ml != null && !isUrlCaptured(ml.getLink())) {
                        capturedLinks.add(ml.getLink());
                        executeOnService(new Connect(ml.getLink(), ml.getReferer(), pageUrl, ml.getTitle(), true, cancel));
                    }
                    return;
                } else if (url.contains("dailymotion.com/video") || url.contains("dailymotion.com/player/metadata/")) {
                    matcher = Pattern.compile("H264-\\d{3,5}x\\d{3,5}").matcher(html);
                    // find(i) restarts the search at i, and the update i = en + 1 moves past the
                    // match; continue still runs the update, so skipping a link cannot loop
                    // forever.
                    for (i = 0; matcher.find(i); i = en + 1) {
                        st = matcher.start();
                        en = matcher.end();
                        vl = getDMLink(html, st, en);
                        if (!DownloadUtils.isEmpty(vl)) {
                            if (isUrlCaptured(vl)) {
                                continue;
                            }
                            mMainHandler.post(new Response(vl, pageUrl, additionalHeaders));
                        }
                    }
                    return;
                } else if (url.contains("metacafe.com/watch")) {
                    matcher = Pattern.compile("get_file").matcher(html);
                    for (i = 0; matcher.find(i); i = en + 1) {
                        st = matcher.start();
                        en = matcher.end();
                        vl = getMCLink(html, st, en);
                        if (!DownloadUtils.isEmpty(vl)) {
                            if (isUrlCaptured(vl)) {
                                continue;
                            }
                            mMainHandler.post(new Response(vl, pageUrl, additionalHeaders));
                        }
                    }
                    return;
                } else if (url.contains("vevo.com/watch")) {
                    matcher = Pattern.compile("h264-aws").matcher(html);
                    // This first find only tests that the marker exists; the loop then starts
                    // again from index 0, so the first occurrence is still processed.
                    if (matcher.find()) {
                        for (i = 0; matcher.find(i); i = en + 1) {
                            st = matcher.start();
                            en = matcher.end();
                            vl = getVVLink(html, st, en);
                            if (!DownloadUtils.isEmpty(vl)) {
                                if (isUrlCaptured(vl)) {
                                    continue;
                                }
                                mMainHandler.post(new Response(vl, pageUrl, additionalHeaders));
                            }
                        }
                    }
                    return;
                }

                // Every embedded-player link on the page is fetched, its response scanned with the
                // same resolution pattern, and each hit posted with the embed URL as its referer.
                matcher = Pattern.compile("dailymotion.com/embed/video").matcher(html);
                for (i = 0; matcher.find(i); i = en + 1) {
                    st = matcher.start();
                    en = matcher.end();
                    vl = getSGLink(html, st, en);
                    if (!DownloadUtils.isEmpty(vl)) {
                        String timeoutID = UUID.randomUUID().toString();
                        AtomicReference<HttpCall> callRef = new AtomicReference<>();
                        calls.put(timeoutID, new WeakReference<>(callRef));
                        String resp = DownloadUtils.fetchPage(vl, null, null,
                                DownloadUtils.getSettings(getLightningView().getAppActivity()).getProxy(),
                                30000, DownloadUtils.getDefaultUserAgent(getLightningView().getAppActivity()), pageUrl, callRef, false, null);
                        calls.remove(timeoutID);
                        // Cancellation is checked after each blocking fetch, because a fetch can
                        // take up to its 30000 timeout.
                        if (cancel.get() || TextUtils.isEmpty(resp)) {
                            continue;
                        }
                        Matcher dmMatcher = Pattern.compile("H264-\\d{3,5}x\\d{3,5}").matcher(resp);
                        int dmEnd;
                        for (int j = 0; dmMatcher.find(j); j = dmEnd + 1) {
                            int dmStart = dmMatcher.start();
                            dmEnd = dmMatcher.end();
                            String dmLink = getDMLink(resp, dmStart, dmEnd);
                            if (!DownloadUtils.isEmpty(dmLink)) {
                                if (isUrlCaptured(dmLink)) {
                                    continue;
                                }
                                mMainHandler.post(new Response(dmLink, vl, additionalHeaders));
                            }
                        }
                    }
                }

                // The extension pattern is built once per instance from the settings for the first
                // URL it sees, then reused for every page and frame.
                matcher = getExtensions(url).matcher(html);
                i = 0;
                while (matcher.find(i)) {
                    st = matcher.start();
                    en = matcher.end();
                    // getGenericVideoLink moves end past the closing quote only on success; after
                    // a rejected match i stays at the end of the extension, so the search resumes
                    // just past it.
                    AtomicInteger end = new AtomicInteger(en);
                    String link = getGenericVideoLink(url, html, st, end);
                    String linkToChk = link.toLowerCase();
                    i = end.get();

                    // Rejects share links, the page itself, excluded, blocked and ignored links,
                    // links for which isSameHost reports true, and empty results, in that order.
                    // These string checks run before the isAd check and the probe.
                    if (linkToChk.contains("facebook.com/sharer.php?") ||
                            linkToChk.contains("twitter.com/share?") ||
                            linkToChk.contains("plus.google.com/share?") ||
                            linkToChk.contains("whatsapp://send?") ||
                            DownloadUtils.isPageMatch(pageUrl, linkToChk) ||
                            DownloadUtils.isExcludedLink(linkToChk) ||
                            DownloadUtils.isBlockedLink(linkToChk) ||
                            DownloadUtils.isIgnoredLink(null, linkToChk) ||
                            DownloadUtils.isSameHost(linkToChk, null) ||
                            DownloadUtils.isEmpty(link)) {
                        continue;
                    }

                    if (capturedLinks.contains(link)) {
                        continue;
                    }

                    // ajax ? true : null passes a Boolean: true for AJAX-triggered scans and null
                    // otherwise.
                    if (getLightningView().isAd(getLightningView().getId(), url, link, true,
                            additionalHeaders, null, null, ajax ? true : null)) {
                        continue;
                    }

                    if (isUrlCaptured(link)) {
                        continue;
                    }

                    capturedLinks.add(link);
                    executeOnService(new Connect(link, url, pageUrl, false, cancel));

                    if (linkToChk.endsWith("?a=view")) {
                        // This local url shadows the field, which is why the next Connect names
                        // this.url as its referer.
                        String url = link.substring(0, link.length() - 7);
                        if (capturedLinks.contains(url)) {
                            continue;
                        }
                        capturedLinks.add(url);
                        executeOnService(new Connect(url, this.url, pageUrl, false, cancel));
                    }
                }

                // Parsed only after the regex scans, so links found there are already in
                // capturedLinks and the source-tag pass skips them.
                Document document = Jsoup.parse(html);
                document.setBaseUri(url);
                try {
                    // Only src attributes of source tags nested in video tags are read; a src on
                    // the video tag itself is not. Relative values are resolved against the page
                    // URL.
                    Elements videos = document.select("video");
                    for (Element video : videos) {
                        Elements sources = video.select("source");
                        for (Element s : sources) {
                            String l = s.attr("src");
                            if (DownloadUtils.isEmpty(l)) {
                                continue;
                            } else {
                                l = UrlResolver.resolve(url, l);
                            }
                            if (capturedLinks.contains(l)) {
                                continue;
                            }

                            if (isUrlCaptured(l)) {
                                continue;
                            }

                            capturedLinks.add(l);
                            executeOnService(new Connect(l, url, pageUrl, false, cancel));
                        }
                    }
                } catch (Throwable e) {
                }

                try {
                    // Frames are scanned too: each frame URL is fetched with the page URL as
                    // referer, and its HTML goes through the same generic scan, with the frame URL
                    // as base and referer for the links found.
                    Elements iframes = document.select("iframe");
                    iframes.addAll(document.select("frame"));
                    for (Element iframe : iframes) {
                        // The inner try makes one failing frame skip only that frame instead of
                        // ending the whole loop.
                        try {
                            String fu = iframe.attr("src");

                            if (DownloadUtils.isEmpty(fu))
                                continue;

                            fu = UrlResolver.resolve(url, fu);

                            // Checked before each fetch so a cancelled scan stops requesting
                            // further frames.
                            if (cancel.get())
                                continue;

                            String timeoutID = UUID.randomUUID().toString();
                            AtomicReference<HttpCall> callRef = new AtomicReference<>();
                            calls.put(timeoutID, new WeakReference<>(callRef));
                            String resp = DownloadUtils.fetchPage(fu, null, null,
                                    DownloadUtils.getSettings(getLightningView().getAppActivity()).getProxy(),
                                    30000, DownloadUtils.getDefaultUserAgent(getLightningView().getAppActivity()), pageUrl, callRef, true, null);
                            calls.remove(timeoutID);
                            if (cancel.get() || TextUtils.isEmpty(resp)) {
                                continue;
                            }

                            String frameHtml = resp.replace("&quot;", "\"");

                            // Reuses the extension pattern cached for the page URL, so a frame
                            // uses the same extension set as its page.
                            matcher = getExtensions(url).matcher(frameHtml);
                            i = 0;
                            while (matcher.find(i)) {
                                st = matcher.start();
                                en = matcher.end();
                                AtomicInteger end = new AtomicInteger(en);
                                String link = getGenericVideoLink(fu, frameHtml, st, end);
                                String linkToChk = link.toLowerCase();
                                i = end.get();

                                if (linkToChk.contains("facebook.com/sharer.php?") ||
                                        linkToChk.contains("twitter.com/share?") ||
                                        linkToChk.contains("plus.google.com/share?") ||
                                        linkToChk.contains("whatsapp://send?") ||
                                        DownloadUtils.isPageMatch(pageUrl, linkToChk) ||
                                        DownloadUtils.isExcludedLink(linkToChk) ||
                                        DownloadUtils.isBlockedLink(linkToChk) ||
                                        DownloadUtils.isIgnoredLink(null, linkToChk) ||
                                        DownloadUtils.isSameHost(linkToChk, null) ||
                                        DownloadUtils.isEmpty(link)) {
                                    continue;
                                }

                                if (capturedLinks.contains(link)) {
                                    continue;
                                }

                                if (getLightningView().isAd(getLightningView().getId(), fu, link, true,
                                        additionalHeaders, null, null, null)) {
                                    continue;
                                }

                                if (isUrlCaptured(fu)) {
                                    continue;
                                }

                                capturedLinks.add(link);
                                executeOnService(new Connect(link, fu, pageUrl, false, cancel));

                                if (linkToChk.endsWith("?a=view")) {
                                    String url = link.substring(0, link.length() - 7);
                                    if (capturedLinks.contains(url)) {
                                        continue;
                                    }
                                    capturedLinks.add(url);
                                    executeOnService(new Connect(url, this.url, pageUrl, false, cancel));
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable e) {
                }
            } catch (Throwable e) {
            } finally {
                // Runs even after the early returns, so the page URL can be extracted again later.
                removeReference(getUrl());
            }
        }

        @Override
        public void setCancel(boolean b) {
            this.cancel.set(b);
        }
    }

    /**
     * Posted on the main thread to report a link through onLoadResource. When the link carries
     * another URL in a subtitle= or url= parameter, that URL is decoded and reported as a second
     * resource with the same referer, title and order.
     */
    public class Response implements Runnable {
        private String url, referer, title;
        private int order;
        private Map<String, String> additionalHeaders;

        /**
         * order stays 0 and title null with this constructor.
         */
        public Response(String url, String referer, Map<String, String> additionalHeaders) {
            this.url = url;
            this.referer = referer;
            this.additionalHeaders = additionalHeaders;
        }

        public Response(String url, String referer, String title, int order, Map<String, String> additionalHeaders) {
            this.url = url;
            this.referer = referer;
            this.title = title;
            this.order = order;
            this.additionalHeaders = additionalHeaders;
        }

        @Override
        public void run() {
            try {
                if (getWClient() != null) {
                    getWClient().onLoadResource(getLightningView().getWebView(),
                            getLightningView().getId(), referer, url, referer, title, order, additionalHeaders);

                    String second = null;
                    int idx = url.indexOf("?subtitle=http");
                    if (idx != -1) {
                        second = url.substring(idx + 10);
                    }

                    if (second == null) {
                        idx = url.indexOf("&subtitle=http");
                        if (idx != -1) {
                            second = url.substring(idx + 10);
                        }
                    }

                    // The url= forms are tried only when no subtitle parameter matched; idx + 5
                    // skips the 5 characters of ?url= or &url=.
                    if (second == null) {
                        idx = url.indexOf("?url=http");
                        if (idx == -1)
                            idx = url.indexOf("&url=http");

                        if (idx != -1) {
                            second = url.substring(idx + 5);
                        }
                    }

                    // The extracted value goes through decodeLink before being reported, so an
                    // encoded nested URL is reported in decoded form.
                    if (!TextUtils.isEmpty(second)) {
                        getWClient().onLoadResource(getLightningView().getWebView(),
                                getLightningView().getId(), referer, DownloadUtils.decodeLink(second), referer, title, order, additionalHeaders);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Contract for queued work: getUrl is the dedupe key in cancelables, and setCancel lets
     * pageStarted and destroy stop a task they can only reach through a weak reference.
     */
    public interface ICancelable extends Runnable {
        String getUrl();

        boolean isCanceled();

        void setCancel(boolean cancel);
    }

    /**
     * Receives the outcome of saveBlob: onFinished after the file is written, onError with the
     * exception message when decoding or writing fails.
     */
    public interface IBlobDownloadListener {
        void onFinished();
        void onError(String msg);
    }

    /**
     * Upper bound on the distance between the two quotes around a generic link; longer spans are
     * rejected.
     */
    private static final int URL_LENGTH_MAX = 4096;
    /**
     * Default patterns when the settings list no capture extensions; they are unanchored, so .mp4
     * also matches inside a path such as /a.mp4/b.
     */
    public static Pattern mVideoExtensions = Pattern.compile("(\\.m3u8|\\.mkv|\\.flv|\\.vob|\\.avi|\\.wmv|\\.mp4|\\.mpg|\\.mp2|\\.mpeg|\\.mpe|\\.mpv|\\.m2v|\\.m4v|\\.3gp|\\.3g2)", Pattern.CASE_INSENSITIVE);
    public static Pattern mVideoExtensionsWithSubtitles = Pattern.compile("(\\.m3u8|\\.mkv|\\.flv|\\.vob|\\.avi|\\.wmv|\\.mp4|\\.mpg|\\.mp2|\\.mpeg|\\.mpe|\\.mpv|\\.m2v|\\.m4v|\\.3gp|\\.3g2|\\.vtt|\\.srt|\\.sub|\\.ttml)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the first quoted value inside parentheses: in url('a.jpg') the lazy group gives
     * a.jpg and stops at the first closing quote.
     */
    private static final Pattern cssStyleUrlMatch = Pattern.compile("\\(['\"](.*?)['\"]\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Always merged into a custom extension set, so the built-in video types cannot be dropped
     * through settings; mpd appears here but not in the two default patterns.
     */
    private static final Set<String> captureExtensions = new HashSet<>(Arrays.asList(new String[]{"mpd", "m3u8", "mkv", "flv", "vob", "avi", "wmv", "mp4", "mpg", "mp2", "mpeg", "mpe", "mpv", "m2v", "m4v", "3gp", "3g2"}));
    /**
     * Built lazily by getExtensions and never reset, so settings changes made after the first scan
     * do not reach this instance.
     */
    private Pattern captureExtensionsPattern;
    /**
     * globalExecutor is true when the executor was supplied, and such an executor is never shut
     * down by destroy.
     */
    private boolean destroyed = false, globalExecutor = false;
    /**
     * Used to run Response objects and the multi-link dialog on the UI thread, since bridge calls
     * arrive on another thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final WeakReference<WClient> mWClientWeakReference;
    private final WeakReference<LightningView> mLightningViewWeakReference;
    private final ExecutorService mExecutorService;
    private IBlobDownloadListener mIBlobDownloadListener;
    /**
     * Volatile because the app side writes it through setBlobDownloadListener while saveBlob reads
     * it on the bridge thread.
     */
    private volatile String mBlobPath;
    /**
     * Guarded by synchronizing on itself in both saveBlob and hasBlob.
     */
    private final Set<Long> blobIDs = new HashSet<>();

    /**
     * Keyed by URL so only one keyed task per URL runs at a time; entries are removed when the
     * task ends and cleared on pageStarted and destroy.
     */
    private final Map<String, WeakReference<ICancelable>> cancelables = new ConcurrentHashMap<>();
    /**
     * Holds tasks submitted with key true, which are not deduplicated, so several probes of the
     * same URL can be tracked at once.
     */
    private final ResourceCollection<WeakReference<ICancelable>> cancelables2 = new ResourceCollection<>();
    /**
     * In-flight HTTP calls, keyed by URL or a random UUID and held weakly; pageStarted and destroy
     * cancel every call still present.
     */
    private final Map<String, WeakReference<AtomicReference<HttpCall>>> calls = new ConcurrentHashMap<>();
    /**
     * Per-page dedupe set, filled by Extract before queuing a link and cleared by pageStarted and
     * destroy.
     */
    private final Set<String> capturedLinks = new HashSet<>();

    /**
     * A null executor makes the instance create and own a pool, which destroy later shuts down.
     */
    public JSInterface(WClient wClient, LightningView lView, ExecutorService service) {
        mWClientWeakReference = new WeakReference<>(wClient);
        mLightningViewWeakReference = new WeakReference<>(lView);
        if (service != null) {
            globalExecutor = true;
            mExecutorService = service;
        } else {
            // Core 4, maximum 6 and a 30 second keep-alive; with an unbounded LinkedBlockingQueue
            // a ThreadPoolExecutor adds threads beyond the core count only when the queue is full,
            // so at most 4 tasks run at once and the rest wait.
            mExecutorService = new ThreadPoolExecutor(4, 6,
                    30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>());
        }
    }

    /**
     * Default submission path, deduplicated by the task's URL.
     */
    private void executeOnService(ICancelable connect) {
        executeOnService(connect, false);
    }

    /**
     * Converts a JSON object of header names into a case-insensitive map. An array value keeps
     * only its first element: {"Content-Type":["video/mp4","x"],"X-A":1} gives
     * Content-Type=video/mp4 and X-A=1. Invalid or null JSON and an object with no keys all return
     * null.
     */
    public static Map<String, String> getAdditionalHeadersMapFromJavascriptJsonHeaders(String json) {
        try {
            JSONObject object = new JSONObject(json);
            JSONArray keys = object.names();
            if (keys != null && keys.length() > 0) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < keys.length(); ++i) {
                    String key = keys.getString(i);
                    Object jobject = object.get(key);
                    if (jobject instanceof JSONArray) {
                        JSONArray jArray = (JSONArray) jobject;
                        headers.put(key, jArray.optString(0));
                    } else {
                        headers.put(key, jobject.toString());
                    }
                }
                return headers;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    private Pattern getExtensions(String url) {
        // Built once; the url argument only matters on the first call.
        if (captureExtensionsPattern == null) {
            Set<String> extensions = DownloadUtils.getSettings(DownloadUtils.getAppContext()).getCaptureExtensions(url, true);
            if (extensions == null || extensions.size() == 0) {
                if (!DownloadUtils.getSettings(DownloadUtils.getAppContext()).isSubtitlesDisabled(url, true)) {
                    captureExtensionsPattern = mVideoExtensionsWithSubtitles;
                } else {
                    captureExtensionsPattern = mVideoExtensions;
                }
            } else {
                // The LinkedHashSet keeps the custom extensions first, in settings order, adds the
                // built-ins after them and drops duplicates.
                Set<String> ex = new LinkedHashSet<>(extensions);
                ex.addAll(captureExtensions);

                if (!DownloadUtils.getSettings(DownloadUtils.getAppContext()).isSubtitlesDisabled(url, true)) {
                    ex.addAll(Arrays.asList(new String[] {"vtt", "srt", "sub", "ttml"}));
                }

                StringBuilder sb = new StringBuilder();
                sb.append("(");
                String ext;
                int idx = 0;
                for (Iterator<String> iterator = ex.iterator(); iterator.hasNext(); ) {
                    ext = iterator.next();
                    // Entries marked with a leading "!" are left out of the alternation.
                    if (ext.startsWith("!"))
                        continue;
                    if (idx > 0) {
                        sb.append("|");
                    }
                    // A leading dot is accepted or added: webm and .ogg both become \.webm and
                    // \.ogg, giving (\.webm|\.ogg|\.mpd|...).
                    if (ext.startsWith(".")) {
                        sb.append("\\").append(ext);
                    } else {
                        sb.append("\\.").append(ext);
                    }
                    idx++;
                }
                sb.append(")");

                if (idx > 0) {
                    captureExtensionsPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
                } else {
                    // pattern that never matches anything on a page
                    captureExtensionsPattern = Pattern.compile("^sample\\.user\\.dummy\\.pattern$", Pattern.CASE_INSENSITIVE);
                }
            }
        }
        return captureExtensionsPattern;
    }

    /**
     * Widens an extension match to the quoted attribute or string around it. For <a
     * href="/m/a.mp4"> with the match on .mp4, the backward walk reaches the opening quote, the
     * forward walk stops at the closing quote, posEnd is set one past it, and "/m/a.mp4" is
     * resolved against baseUrl. A tag bracket, tab or newline met first in either direction
     * rejects the match; spaces do not.
     */
    public static String getGenericVideoLink(String baseUrl, String html, int posStart, AtomicInteger posEnd) {
        try {
            int n = posStart - 1;
            loop:
            while (n >= 0) {
                char c = html.charAt(n);
                switch (c) {
                    case '"':
                    case '\'': {
                        // A quote right before the match, as in ".mp4", leaves no name in front of
                        // the extension and is rejected.
                        if (n == posStart - 1) {
                            return "";
                        }
                        posStart = n;
                        break loop;
                    }
                    case '>':
                    case '<':
                    case '\t':
                    case '\n':
                        return "";
                    default:
                        n--;
                }
            }

            n = posEnd.get();
            loop:
            while (n < html.length()) {
                char c = html.charAt(n);
                switch (c) {
                    case '"':
                    case '\'': {
                        break loop;
                    }
                    case '>':
                    case '<':
                    case '\t':
                    case '\n':
                        return "";
                    default:
                        n++;
                }
            }

            // The span counted runs from the opening quote to the closing one; more than 4096
            // characters returns an empty string.
            if (n - posStart > URL_LENGTH_MAX)
                return "";

            // posEnd is written only on success, so a rejected match leaves the caller's scan
            // position untouched.
            posEnd.set(n + 1);

            // The text is trimmed, then unescaped in the same order as the site-specific helpers
            // before it is resolved against baseUrl.
            return UrlResolver.resolve(baseUrl, html.substring(posStart + 1, n).trim()
                    .replace("\\/", "/").replace("\\u0025", "%").replace("&amp;", "&"));
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Asks the BrowserActivity whether the link is already captured for this view. A missing view,
     * another activity type or any exception all answer false, so the link is treated as new.
     */
    private boolean isUrlCaptured(String url) {
        try {
            if (getLightningView() == null)
                return false;
            if (getLightningView().getAppActivity() instanceof BrowserActivity) {
                return ((BrowserActivity)getLightningView().getAppActivity()).isUrlCaptured(
                        getLightningView(), url);
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Delegates to the BrowserActivity; with any other activity, or on an error, nothing happens.
     */
    private void removeCapturedLinksExcept(Set<String> excluded, boolean isSubtitle) {
        try {
            if (getLightningView().getAppActivity() instanceof BrowserActivity) {
                ((BrowserActivity)getLightningView().getAppActivity()).removeCapturedLinksExcept(
                        getLightningView(), excluded, isSubtitle);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Called from the tasks' finally blocks so the URL key is freed once the task ends.
     */
    private void removeReference(String ID) {
        try {
            cancelables.remove(ID);
        } catch (Throwable e) {
        }
    }

    /**
     * Stores the page HTML in DataHolder under the page URL; failures are ignored.
     */
    @JavascriptInterface
    public void cacheHtml(String url, String html) {
        try {
            DataHolder.getInstance().save(url, html);
        } catch (Throwable e) {
        }
    }

    /**
     * Clears capturedLinks at once, then cancels every tracked task, cancels every in-flight HTTP
     * call, marks the instance destroyed and shuts down an owned pool. With a shared executor that
     * work runs as a task on it and the caller does not wait; with an owned pool it runs inline,
     * so cancellation happens before shutdownNow.
     */
    public void destroy() {
        try {
            capturedLinks.clear();
        } catch (Throwable e) {
        }

        Runnable r = () -> {
            try {

                // Flags are set before the HTTP calls are cancelled, so a task that wakes from a
                // cancelled call sees its cancel flag already set.
                for (WeakReference<ICancelable> reference : cancelables.values()) {
                    try {
                        ICancelable cancelable = reference.get();
                        if (cancelable != null)
                            cancelable.setCancel(true);
                    } catch (Throwable e) {
                    }
                }
                cancelables.clear();
            } catch (Throwable e) {
            }


            try {
                cancelables2.copyTo(reference -> {
                    try {
                        ICancelable element = reference.get();
                        if (element != null)
                            element.setCancel(true);
                    } catch (Throwable e) {
                    }
                });
                cancelables2.clear();
            } catch (Throwable e) {
            }


            try {
                for (WeakReference<AtomicReference<HttpCall>> reference : calls.values()) {
                    try {
                        AtomicReference<HttpCall> callRef = reference.get();
                        if (callRef != null) {
                            HttpCall call = callRef.get();
                            if (call != null) {
                                call.cancel();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                calls.clear();
            } catch (Throwable e) {
            }


            try {
                destroyed = true;
                // shutdownNow interrupts the owned workers; a shared executor stays running
                // because other instances submit to it.
                if (!globalExecutor)
                    mExecutorService.shutdownNow();
            } catch (Throwable e) {
            }

            // After this, getLightningView returns null, and running tasks stop at their next null
            // check.
            if (mLightningViewWeakReference != null)
                mLightningViewWeakReference.clear();

            if (mIBlobDownloadListener != null) {
                mIBlobDownloadListener = null;
            }
        };

        if (globalExecutor) {
            mExecutorService.execute(r);
        } else {
            r.run();
        }
    }

    public IBlobDownloadListener getBlobDownloadListener() {
        return mIBlobDownloadListener;
    }

    /**
     * Null once the view has been collected or destroy has cleared the reference; most bridge
     * methods dereference the result directly and rely on their catch blocks.
     */
    public LightningView getLightningView() {
        return mLightningViewWeakReference != null ? mLightningViewWeakReference.get() : null;
    }

    /**
     * Called by the page script with the document's response text. Blank pages only reset the
     * temporary capture flag; a page matching the challenge markers sets it, so handleM3u8Url
     * ignores non-GET responses while it is set. Otherwise a playlist probe may be queued, and an
     * Extract always runs on the supplied response.
     */
    @JavascriptInterface
    public void getVideos(String url, String pageUrl, String title, String response) {
        try {
            if (DownloadUtils.isEmpty(url) ||
                    DownloadUtils.isBlankPage(pageUrl) ||
                    DownloadUtils.isAboutBlank(pageUrl)) {
                getLightningView().getLightningWebClient().setTempDisableCaptureMediaForNonGetRequests(false);
                return;
            }

            // The lower-cased copy is used only for the marker checks; the original response goes
            // to Extract.
            String resp = response == null ? "" : response.toLowerCase();

            if (!TextUtils.isEmpty(title) && title.equalsIgnoreCase("just a moment...") && resp.contains("ddos protection by ")) {
                getLightningView().getLightningWebClient().setTempDisableCaptureMediaForNonGetRequests(true);
                return;
            } else {
                getLightningView().getLightningWebClient().setTempDisableCaptureMediaForNonGetRequests(false);
            }

            // The page URL is dropped for blank, file and cid pages, so no referer or page-based
            // settings are applied.
            if (DownloadUtils.isEmpty(pageUrl) ||
                    DownloadUtils.isEqualToAny(pageUrl, new String[]{
                            "about:blank"}) ||
                    UrlUtils.isFileOrCidUrl(pageUrl)) {
                pageUrl = null;
            }

            String urlToChk = url.toLowerCase();
            int idx = urlToChk.indexOf('?');
            if (idx != -1) {
                urlToChk = urlToChk.substring(0, idx);
            }

            // Counts as a playlist when the extension says so, the body starts with an XML
            // declaration or the playlist header, or the browser wrapped a playlist in its
            // plain-text view. Any body shorter than 10240 characters without the challenge marker
            // also counts, so a 2 KB JSON response triggers a probe.
            boolean hlsMpd = (urlToChk.endsWith(".m3u8") || urlToChk.endsWith(".mpd"));
            if (!hlsMpd) {
                hlsMpd = !TextUtils.isEmpty(resp) &&
                        (resp.startsWith("<?xml ") || resp.startsWith("#extm3u") ||
                                resp.contains("</head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">#extm3u") ||
                                (resp.length() < 10240 && !resp.contains("ddos protection by ")));
            }

            if (hlsMpd) {
                // key true bypasses URL dedupe, and the fresh AtomicBoolean keeps this probe from
                // being cancelled together with the Extract below.
                executeOnService(new Connect(url, pageUrl, pageUrl, false, new AtomicBoolean(false)), true);
            }

            // Passing the response means Extract does not fetch the page again.
            executeOnService(new Extract(true, false, url, pageUrl, response, null));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same Extract path as getVideos, but without HTML, so Extract fetches the page; the page URL
     * is used as referer only when it is a real web page.
     */
    public void getVideosFromUrl(String url, String pageURL) {
        if (DownloadUtils.isAboutBlank(pageURL)) {
            return;
        }

        String referer = DownloadUtils.isEmpty(pageURL) || DownloadUtils.isEqualToAny(pageURL, new String[]{
                "about:blank"}) || UrlUtils.isFileOrCidUrl(pageURL)
                ? null : pageURL;

        executeOnService(new Extract(true, false, url, referer, null, null));
    }

    public WClient getWClient() {
        return mWClientWeakReference != null ? mWClientWeakReference.get() : null;
    }

    /**
     * A single non-empty URL is queued directly. Several URLs open a multi-link dialog on the main
     * thread, paired with resolutions only when both arrays have the same length; urls a and b
     * with resolutions [720] give 0 for both. The LinkedHashMap keeps page order, and a repeated
     * URL keeps its later resolution.
     */
    @JavascriptInterface
    public void grabDownloadLink(String[] urls, int[] resolutions, String cookie, String title,
                                 String mimeOrUrlOrPath) {
        if (urls != null && urls.length > 0) {
            if (urls.length == 1) {
                String url = urls[0];
                if (!TextUtils.isEmpty(url)) {
                    AppUtils.addDownload(getLightningView().getAppActivity(), url, cookie,
                            getLightningView().getUserAgentString(),
                            DownloadUtils.getSettings(getLightningView().getAppActivity()).isProxyEnabled(),
                            DownloadUtils.getDownloadTitle(title, mimeOrUrlOrPath), false);
                }
            } else {
                Map<String, Integer> links = new LinkedHashMap<>(urls.length);
                if (resolutions == null || urls.length != resolutions.length) {
                    for (String url : urls) {
                        links.put(url, 0);
                    }
                } else {
                    for (int i = 0; i < urls.length; i++) {
                        links.put(urls[i], resolutions[i]);
                    }
                }

                // The dialog is built on the main thread because bridge calls run on a background
                // thread; this instance is handed over as its DownloadCallback.
                mMainHandler.post(() -> {
                    new MultiPostSocialMediaDownloadDialog(
                            cookie, SocialMediaSite.NONE,
                            DownloadUtils.getSettings(getLightningView().getAppActivity()).isProxyEnabled(),
                            this)
                            .showDialog(getLightningView().getAppActivity(), links,
                                    R.string.file_number_x,
                                    DownloadUtils.getDownloadTitle(title, mimeOrUrlOrPath),
                                    getLightningView().getAppActivity().getString(R.string.download_files));
                });
            }
        }
    }

    /**
     * Queues one download directly with the view's user agent and the proxy setting.
     */
    @JavascriptInterface
    public void grabDownloadLinkSM(int socialMedia, String url, String ua, String title, String mimeOrUrlOrPath) {
        AppUtils.addDownload(getLightningView().getAppActivity(), url, ua,
                getLightningView().getUserAgentString(),
                DownloadUtils.getSettings(getLightningView().getAppActivity()).isProxyEnabled(),
                DownloadUtils.getDownloadTitle(title, mimeOrUrlOrPath), false);
    }

    /**
     * Only runs when isDownloadable accepts the data and the grabber is enabled. Stored downloads
     * and store entries are merged into one list and handed to GrabberActivity through DataHolder
     * rather than as an intent extra. releaseGrabber runs on both the success and the failure
     * path.
     */
    @JavascriptInterface
    public void grabFiles(String cookie, String ua, String data) {
        try {
            if (!DownloadUtils.isDownloadable(cookie, ua, DownloadUtils.toDownloadTitle(data)))
                return;

            if (!DownloadUtils.isGrabberEnabled())
                return;

            try {
                List<StringPair> grabberLinks = new ArrayList<>(DownloadUtils.getGrabberStore().getDownloads());
                for (Map.Entry<String, StringPair> entry : DownloadUtils.getGrabberStore().getEntries()) {
                    grabberLinks.add(new StringPair(entry.getValue().getKey(), entry.getValue().getValue()));
                }

                // The extra carries the value returned by DataHolder.save, not the list itself.
                getLightningView().getAppActivity().startActivity(new Intent(getLightningView().getAppActivity(),
                        GrabberActivity.class)
                        .putExtra("extra_download_info_uuid",
                                DataHolder.getInstance().save(UUID.randomUUID().toString(), grabberLinks))
                        .putExtra("ua", getLightningView().getUserAgent())
                        .putExtra("proxy", DownloadUtils.getSettings(getLightningView().getAppActivity()).isProxyEnabled()));
            } catch (Throwable e) {
                try {
                    DownloadUtils.showError(getLightningView().getAppActivity(), e.getMessage());
                } finally {
                    DownloadUtils.releaseGrabber();
                }
                return;
            }
            DownloadUtils.releaseGrabber();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for network responses the page script observes. The content type is read from ua,
     * pageTitle serves as the page and referer for the tasks, and url2 carries the body text. A
     * body that looks like a page goes to Extract, while GET media candidates are probed with
     * Connect.
     */
    @JavascriptInterface
    public void handleM3u8Url(String responseType, String pageUrl, String url, String url2, String ua, String cookie, String title, String response, String pageTitle, String responseHeaders) {
        try {
            if (!TextUtils.isEmpty(url) &&
                    DownloadUtils.getSettings(getLightningView().getAppActivity()).isMediaUrl(pageUrl, true)) {
                // While getVideos has set the temporary flag, only GET responses or those without
                // a type are handled.
                if (getLightningView().getLightningWebClient().isTempDisableCaptureMediaForNonGetRequests() &&
                        !TextUtils.isEmpty(responseType) && !"GET".equalsIgnoreCase(responseType)) {
                    return;
                }

                // Text, plain or JSON responses are dropped when pageTitle is blank, since they
                // have no page to be attributed to.
                String fullType = DownloadUtils.getContentType(ua);
                if ((fullType.contains("text/html") || fullType.contains("text/plain") || fullType.contains("application/json"))
                        && DownloadUtils.isAboutBlank(pageTitle)) {
                    return;
                }

                // Relative URLs are resolved against the page, and the query is then cut for the
                // extension tests below.
                url = UrlResolver.resolve(pageUrl, url);
                String urlWOQ = url.toLowerCase();
                int idx = urlWOQ.indexOf('?');
                if (idx != -1) {
                    urlWOQ = urlWOQ.substring(0, idx);
                }

                if (url2 != null)
                    url2 = url2.trim();

                if (DownloadUtils.isEqualToAny(pageTitle, new String[]{
                        "about:blank"}) ||
                        UrlUtils.isFileOrCidUrl(pageTitle)) {
                    pageTitle = null;
                }

                boolean sameHost = DownloadUtils.isSameHost(pageTitle, null);

                Map<String, String> headers = getAdditionalHeadersMapFromJavascriptJsonHeaders(responseHeaders);

                // The body goes to Extract only when it is longer than 10 characters, not a
                // playlist or manifest, not JSON or text, and not starting with #EXTM3U. The
                // length test comes first, so substring(0, 7) cannot run on a short body.
                if (url2 == null || sameHost || url2.length() <= 10 ||
                        urlWOQ.endsWith(".m3u8") || urlWOQ.endsWith(".mpd") ||
                        DownloadUtils.isJsonType(fullType) ||
                        DownloadUtils.isTextType(fullType) ||
                        url2.substring(0, 7).equalsIgnoreCase("#EXTM3U") ||
                        DownloadUtils.isBlankPage(pageTitle)) {
                    // do nothing
                } else {
                    // mainPage is false, so Extract skips the link-page branches for response
                    // bodies.
                    executeOnService(new Extract(false, false, url, pageTitle, url2, headers));
                }

                // Non-GET responses never lead to a Connect here.
                if ((TextUtils.isEmpty(responseType) ||
                        "GET".equalsIgnoreCase(responseType.trim())) &&
                        DownloadUtils.isMediaCandidate(url)) {
                    if (sameHost || DownloadUtils.isExcludedLink(url) || DownloadUtils.isBlockedLink(url)) {
                        return;
                    }

                    boolean isCapturable;

                    // JSON and text responses are probed unconditionally, playlists and manifests
                    // always, and other types only when they pass the capture rules.
                    if (!DownloadUtils.isJsonType(fullType) && !DownloadUtils.isTextType(fullType)) {
                        String fileName = DownloadUtils.resolveFileName(url, cookie, fullType, null);

                        if (urlWOQ.endsWith(".m3u8") || urlWOQ.endsWith(".mpd")) {
                            executeOnService(new Connect(url, pageTitle, pageTitle, false, new AtomicBoolean(false)).setAdditionalHeaders(headers), true);
                        } else {
                            // cancelled is the out flag of matchesCaptureType, the role
                            // designedSubtitle plays in Connect; when set, the response is not
                            // probed.
                            AtomicBoolean cancelled = new AtomicBoolean(false);

                            boolean matchesCaptureTypeAndVideoCapture = DownloadUtils.getSettings(DownloadUtils.getAppContext()).matchesCaptureType(
                                    pageTitle, true, fileName, fullType, cancelled);

                            // Segment files ending in .ts or .m4s are ignored, so each segment of
                            // a stream is not probed.
                            if (cancelled.get() || fileName.endsWith(".ts") || fileName.endsWith(".m4s")) {
                                return;
                            }

                            isCapturable = DownloadUtils.isCapturable(fileName, fullType, false,
                                    !DownloadUtils.getSettings(DownloadUtils.getAppContext()).isSubtitlesDisabled(pageTitle, true),
                                    DownloadUtils.getMimeFromName(title, response));

                            if (!isCapturable && !matchesCaptureTypeAndVideoCapture) {
                                return;
                            }

                            executeOnService(new Connect(url, pageTitle, pageTitle, false, new AtomicBoolean(false)).setAdditionalHeaders(headers), true);
                        }
                    } else {
                        executeOnService(new Connect(url, pageTitle, pageTitle, false, new AtomicBoolean(false)).setAdditionalHeaders(headers), true);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a PopupInfo on the web view for the next window open; failures are only printed.
     */
    @JavascriptInterface
    public void handleWindowOpen(String openType, String windowUrl, String windowTitle) {
        try {
            getLightningView().getWebView().setPopupInfo(new PopupInfo(openType,
                    UrlResolver.resolve(openType, windowUrl)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True once saveBlob has received this id, even if writing the file then failed.
     */
    public boolean hasBlob(long blobId) {
        synchronized (blobIDs) {
            return blobIDs.contains(blobId);
        }
    }

    /**
     * The page script receives the result synchronously. The request is allowed unless the
     * ad-block result says it is blocked, a non-null result is recorded as a resource, and any
     * exception allows the request.
     */
    @JavascriptInterface
    public boolean isAjaxConnectionAllowed(String url, String responseUrl) {
        try {
            AdBlockResult result = getLightningView().getAjaxResponse(url,
                    UrlResolver.resolve(url, responseUrl),
                    getLightningView().getAdblock().isBlockAd(url));
            if (result != null) {
                getLightningView().addResource(result);
            }
            return result == null || !result.isBlocked();
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Set inside the destroy runnable, so with a shared executor it may still read false shortly
     * after destroy returns.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Same decision as isAjaxConnectionAllowed, made for WebSocket connections.
     */
    @JavascriptInterface
    public boolean isWebSocketConnectionAllowed(String url, String responseUrl) {
        try {
            AdBlockResult result = getLightningView().getWebSocketResponse(url,
                    UrlResolver.resolve(url, responseUrl),
                    getLightningView().getAdblock().isBlockAd(url));
            if (result != null) {
                getLightningView().addResource(result);
            }
            return result == null || !result.isBlocked();
        } catch (Throwable e) {
            return true;
        }
    }

    @JavascriptInterface
    public void logAnchorOrImageHit(String parentLink, String link, String style, String html,
                                    String linkFromJs, boolean hasHrefAttr) {
        try {
            if ("null".equals(parentLink) || "undefined".equals(parentLink)) {
                parentLink = "";
            }
            if ("null".equals(link) || "undefined".equals(link)) {
                link = "";
            }
            if ("null".equals(style) || "undefined".equals(style)) {
                style = "";
            }
            if ("null".equals(linkFromJs) || "undefined".equals(linkFromJs)) {
                linkFromJs = "";
            }

            if (TextUtils.isEmpty(style) && !TextUtils.isEmpty(html)) {
                Matcher m = cssStyleUrlMatch.matcher(html);
                if (m.find()) {
                    // The last replaceAll collapses entity chains, so &amp;amp; becomes a plain
                    // ampersand.
                    style =  m.group(1).replaceAll("(?i)\\\\3a\\s*", ":")
                            .replaceAll("(?i)\\\\3d\\s*", "=")
                            .replaceAll("(?i)\\\\26\\s*", "&")
                            .replaceAll("(?i)\\\\25\\s*", "%")
                            .replace("\\/", "/").replace("\\u0025", "%")
                            .replaceAll("(?i)&(amp;)+", "&");
                }
            }

            // Both the link and the style URL are resolved against the parent link before the hit
            // result is set on the view.
            getLightningView().setHitResult(UrlResolver.resolve(parentLink, link),
                    UrlResolver.resolve(parentLink, style), linkFromJs, hasHrefAttr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On SDK levels below 21 the response URL is replaced with an empty string.
     */
    @JavascriptInterface
    public void logXHR(String url, String xhr, String responseUrl) {
        try {
            getLightningView().addXHR2Cache(url, UrlResolver.resolve(url, xhr),
                    Build.VERSION.SDK_INT < 21 ? "" : responseUrl);
        } catch (Throwable e) {
        }
    }

    /**
     * Clears capturedLinks synchronously so links on the new page are not filtered against the old
     * one, then cancels calls and tasks on the executor. Unlike destroy, it keeps the executor and
     * the view reference alive.
     */
    public void pageStarted() {
        try {
            capturedLinks.clear();
        } catch (Throwable e) {
        }

        mExecutorService.execute(() -> {
            try {
                for (WeakReference<AtomicReference<HttpCall>> reference : calls.values()) {
                    try {
                        AtomicReference<HttpCall> callRef = reference.get();
                        if (callRef != null) {
                            HttpCall call = callRef.get();
                            if (call != null) {
                                call.cancel();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                calls.clear();
            } catch (Throwable e) {
            }

            try {
                for (WeakReference<ICancelable> reference : cancelables.values()) {
                    try {
                        if (reference.get() != null)
                            reference.get().setCancel(true);
                    } catch (Throwable e) {
                    }
                }
                cancelables.clear();
            } catch (Throwable e) {
            }

            try {
                cancelables2.copyTo(reference -> {
                    try {
                        if (reference.get() != null)
                            reference.get().setCancel(true);
                    } catch (Throwable e) {
                    }
                });
                cancelables2.clear();
            } catch (Throwable e) {
            }
        });
    }

    /**
     * The id is recorded before the write, so hasBlob reports it even when decoding fails.
     * Everything up to the first comma is dropped, so data:video/mp4;base64,AAAA decodes only
     * AAAA; data without a comma is decoded whole. Decoding or write errors reach the listener as
     * onError.
     */
    @JavascriptInterface
    public void saveBlob(long blobId, String blobName, String data) {
        // Only the path handed to the page's script for the pending blob is written.
        if (mBlobPath == null || !mBlobPath.equals(blobName)) {
            return;
        }
        try {
            synchronized (blobIDs) {
                blobIDs.add(blobId);
            }
            StorageFile file = new StorageFile(blobName);
            int idx = data.indexOf(",");
            if (idx != -1) {
                data = data.substring(idx + 1);
            }
            file.writeBytes(Base64.decode(data, Base64.DEFAULT));

            if (mIBlobDownloadListener != null) {
                mIBlobDownloadListener.onFinished();
            }
        } catch (Throwable e) {
            if (mIBlobDownloadListener != null) {
                mIBlobDownloadListener.onError(e.getMessage());
            }
        }
    }

    /**
     * Must be called before the page script calls saveBlob with the same path; until then every
     * saveBlob call is ignored. Passing null clears the expected path.
     */
    public void setBlobDownloadListener(IBlobDownloadListener listener, String path) {
        mIBlobDownloadListener = listener;
        mBlobPath = path;
    }

    /**
     * Forwards a named flag from the page script to the web client; errors are ignored.
     */
    @JavascriptInterface
    public void setBooleanData(String name, boolean value) {
        try {
            getLightningView().getLightningWebClient().setJavascriptBooleanData(name, value);
        } catch (Throwable e) {
        }
    }

    /**
     * DownloadCallback hook: queues the download with the info's URL and referer and the view's
     * user agent, passing url in the title position.
     */
    @Override
    public void showAddDialog(DownloadInfo downloadInfo, List<ThreadInfo> threadInfoList, String url,
                              boolean isIframe) {
        AppUtils.addDownload(getLightningView().getAppActivity(), downloadInfo.getUrl(),
                downloadInfo.getReferer(), getLightningView().getUserAgentString(),
                DownloadUtils.getSettings(getLightningView().getAppActivity()).isProxyEnabled(), url, false);
    }

    /**
     * No-op; nothing in this instance waits on the download result.
     */
    @Override
    public void onFinish(boolean success) {
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDismiss() {

    }

    /**
     * Empty HTML or the string "null" shows an error on the UI thread. Otherwise a LoadingTask
     * strips an injected hide-style block and then opens the source either as a temporary text
     * file or in TextViewerActivity.
     */
    @JavascriptInterface
    public void showHtml(String pageUrl, String pageTitle, String html, boolean showAsFile) {
        try {
            if (DownloadUtils.isEmpty(html) || html.equalsIgnoreCase("null")) {
                getLightningView().getAppActivity().runOnUiThread(() -> {
                    if (getLightningView() != null) {
                        DownloadUtils.showError(getLightningView().getAppActivity(),
                                getLightningView().getAppActivity().getString(R.string.err_no_page_source));
                    }
                });
                return;
            }

            getLightningView().getAppActivity().runOnUiThread(() -> {
                try {
                    new LoadingTask<String>(getLightningView().getUIController().getLoadingOverlaySubject()) {
                        @Override
                        public String doInBackground() throws Throwable {
                            String text = html.intern();
                            int idx0 = text.indexOf("</head>");
                            int idx = text.indexOf(" { display: none !important; }</style>");
                            // The block is removed only when it appears before the head closes.
                            // For <head><style>.ad { display: none !important; }</style></head>,
                            // the backward scan finds <style>, and skipping 38 characters from idx
                            // passes the whole marker string up to the end of </style>, leaving
                            // <head></head>.
                            if (idx != -1 && (idx0 == -1 || idx < idx0)) {
                                int textIdx = -1;
                                int scanIdx = idx;
                                while (scanIdx >= 0) {
                                    if (text.startsWith("<style>", scanIdx)) {
                                        textIdx = scanIdx;
                                        break;
                                    }
                                    --scanIdx;
                                }
                                if (textIdx != -1) {
                                    text = text.substring(0, textIdx) + text.substring(idx + 38);
                                }
                            }

                            if (showAsFile) {
                                StorageFile htmlDir = new StorageFile(DownloadUtils.getSettings(getLightningView().getAppActivity()).getDownloadDir(), ".tmppages");
                                htmlDir.ensureDirectory();
                                // Files go into the .tmppages folder of the download directory,
                                // named by the current time in milliseconds.
                                StorageFile htmlFile = new StorageFile(htmlDir, System.currentTimeMillis() + ".txt");
                                htmlFile.writeBytes(text.getBytes());
                                text = htmlFile.getPath();
                            }

                            return text;
                        }

                        @Override
                        public void onSuccess2(String html) throws Exception {
                            if (showAsFile) {
                                try {
                                    // Sends the delete-file action for this path to
                                    // DownloadService before the file is opened.
                                    AppUtils.sendBroadcast(getLightningView().getAppActivity(),
                                            new Intent(getLightningView().getAppActivity(), DownloadService.class)
                                            .setAction("idm.internet.download.manager.adm.lite:action_delete_file_broad_cast")
                                            .putExtra("extra_file_path", html));
                                    DownloadUtils.openFile(getLightningView().getAppActivity(), html);
                                } catch (Throwable e) {
                                    DownloadUtils.showError(getLightningView().getAppActivity(), e.getMessage());
                                }
                            } else {
                                // The HTML, title and wrap flag go through DataHolder under fixed
                                // keys; only the URL travels as an intent extra.
                                DataHolder.getInstance().save("extra_html", html);
                                DataHolder.getInstance().save("extra_title", pageTitle);
                                DataHolder.getInstance().save("extra_wrap_flag", Boolean.TRUE);
                                getLightningView().getAppActivity().startActivity(
                                        new Intent(getLightningView().getAppActivity(),
                                                TextViewerActivity.class)
                                                .putExtra("extra_url", pageUrl));
                            }
                        }
                    }.execute();
                } catch (Throwable e) {
                    e.printStackTrace();
                    DownloadUtils.showError(getLightningView().getAppActivity(), e.getMessage());
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            DownloadUtils.showError(getLightningView().getAppActivity(), e.getMessage());
        }
    }

    /**
     * Does nothing unless the settings report the type as previewable. The sheet is built on the
     * JsonHelper executor, and its dialog callback opens the URL in a new tab.
     */
    @JavascriptInterface
    public void showPreview(String mimeOrUrlOrPath, String url, String cookie) {
        if (!DownloadUtils.getSettings(DownloadUtils.getAppContext()).isPreviewable(mimeOrUrlOrPath, true)) {
            return;
        }

        JsonHelper.getInstance().execute(() -> {
            try {
                PreviewBottomSheet.newInstance(getLightningView().isIncognito(), url, cookie, null,
                        getLightningView().getUserAgentString(), null, null, RequestType.document,
                                false, null, null,
                                dialog -> getLightningView().openNewTab(url, true),
                        true, getLightningView().getDownloadListener(), getLightningView().getAdblock(), false,
                        DownloadUtils.getSettings(getLightningView().getAppActivity()).isProxyEnabled())
                        .show(getLightningView().getUIController().getSupportFragmentManager());
            } catch (Throwable e) {
                DownloadUtils.showError(getLightningView().getAppActivity(), e.getMessage());
            }
        });
    }
    
    /**
     * With key true the task is always submitted and tracked in cancelables2. Otherwise a task
     * whose URL is already tracked is dropped, so a second Connect for a link still being probed
     * never runs.
     */
    private void executeOnService(ICancelable connect, boolean key) {
        if (key) {
            cancelables2.add(new WeakReference<>(connect));
            mExecutorService.execute(connect);
        } else {
            if (!cancelables.containsKey(connect.getUrl())) {
                cancelables.put(connect.getUrl(), new WeakReference<>(connect));
                mExecutorService.execute(connect);
            }
        }
    }

    /**
     * Receives callbacks from fetchTasks. Each fetched segment is reported on its own as a
     * one-element list, with the id argument passed where Connect passes the link URL. The
     * blacklist of resources that were not fetched is forwarded to the WClient with the view's id.
     */
    private final ConnectTask.FetchCallback listener = new ConnectTask.FetchCallback() {
        @Override
        public void fetched(String id, String dispo, String url, M3u8Segment task, String html, int QUALITY, int callId, String cookies) {
            // A missing task, view or client drops the callback quietly.
            if (task != null && getLightningView() != null && getWClient() != null) {
                List<M3u8Segment> tt = new ArrayList<>();
                tt.add(task);
                getWClient().onResponse(getLightningView().getId(), url, 103, "Connected", id,
                        task.getUrl(), dispo, task.getFileName(), task.getMimeType(), task.getTotalSize(),
                        task.isResumable(), url, "", tt,
                        html, false, null, -1, QUALITY, callId, cookies, true, null, null);
            }
        }

        @Override
        public void resourcesNotFetched(Set<String> blackList, boolean clear) {
            getWClient().onResourcesNotFetched(getLightningView().getId(), blackList, clear);
        }
    };
}
