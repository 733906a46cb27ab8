/*
 * Sends one HTTP request through HttpURLConnection and exposes its reply, acting as the call, the
 * response and a closeable at once. execute opens the connection, applies timeouts, headers and
 * any body, then reads the status. On a redirect code it builds a follow-up instance through
 * redirect and executes it recursively, so callers must use the returned object. Redirects are
 * followed here rather than by the platform, so cookies can be carried along and Cookie and
 * Authorization headers dropped when the host changes. After execute, the stream, body and header
 * getters all read the same connection; close or cancel disconnects it.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import idm.internet.download.manager.adm.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Обертка над HttpURLConnection.
 */
public class HttpConnection implements HttpCall, Response, Closeable {
    /**
     * Текущий запрос.
     */
    public final HttpRequest request;

    /**
     * Таймаут соединения.
     */
    public final int defaultTimeout;

    /**
     * Текущий прокси, если задан.
     */
    public final Proxy proxy;

    /**
     * Текущее соединение.
     */
    public HttpURLConnection connection;

    /**
     * Флаг, что соединение уже устанавливалось.
     */
    public final AtomicBoolean executed = new AtomicBoolean(false);

    /**
     * Флаг принудительного сброса.
     */
    public final AtomicBoolean canceled = new AtomicBoolean(false);

    /**
     * JSON с параметрами запроса, если нужно.
     */
    public String paramsJson;

    /**
     * Содержимое ответа, если задано.
     */
    public String content;

    /**
     * Последний код ответа.
     */
    public int responseCode;

    /**
     * Сообщение ответа.
     */
    public String responseMessage;

    /**
     * Признак принудительного режима.
     */
    public boolean forced = false;

    /**
     * Текущая глубина переадресации.
     */
    public int redirectCount = 0;

    /**
     * The request is sent as GET without a body after a redirect that requires it.
     */
    private boolean getAfterRedirect = false;

    /**
     * Текущий URL.
     */
    public String url = "";

    /**
     * Признак, что соединение было закрыто.
     */
    public final AtomicBoolean closing = new AtomicBoolean(false);

    /**
     * @param request        запрос
     * @param defaultTimeout таймайт соединения
     * @param proxy          текущий прокси
     */
    public HttpConnection(HttpRequest request, int defaultTimeout, Proxy proxy) {
        this.request = request;
        this.defaultTimeout = defaultTimeout;
        this.proxy = proxy;
    }

    /**
     * Собрать куки в одну строку.
     *
     * @param raw список заголовков с куками
     * @return форматированная строка
     */
    public static String joinCookies(List<String> raw) {
        // Returns "" for null or empty input. Blank entries and headers that HttpCookie.parse
        // rejects are skipped, and every parsed cookie is rendered with HttpCookie.toString and
        // joined with "; ". For example, ["a=1", "b=2"] gives "a=1; b=2".
        if (raw == null || raw.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String h : raw) {
            if (TextUtils.isEmpty(h)) continue;
            try {
                for (HttpCookie c : HttpCookie.parse(h)) {
                    if (sb.length() > 0)
                        sb.append("; ");
                    sb.append(c.toString());
                }
            } catch (Throwable ignore) {
            }
        }
        return sb.toString();
    }

    @Override
    public void cancel() {
        // The flag is set before closing, so isCanceled reports true even if the close fails;
        // close failures are only printed.
        canceled.set(true);
        try {
            close();
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        // Drops any cached body text. The closing flag is raised only when a connection exists,
        // and disconnect errors are swallowed, so this never actually throws despite its
        // signature.
        content = null;
        try {
            if (connection != null) {
                closing.set(true);
                connection.disconnect();
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public HttpConnection execute() throws IOException {
        content = null;

        // url holds the first address of a redirect chain. It is filled only when empty, and
        // redirect copies it onto each follow-up, so it stays the originally requested address
        // while request.url moves on.
        if (TextUtils.isEmpty(url))
            url = request.url.toString();

        executed.set(true);
        //Load connection
        if (proxy == null)
            connection = (HttpURLConnection) request.url.openConnection();
        else
            connection = (HttpURLConnection) request.url.openConnection(proxy);

        // Redirects are handled by the switch below, so cookies and the GET-after-redirect rule
        // can be applied by this class.
        connection.setInstanceFollowRedirects(false);

        //Load timeouts
        int timeout = defaultTimeout;
        // These option strings override defaultTimeout separately for connect and read;
        // DownloadUtils.parseInt is given defaultTimeout as its fallback value.
        String timeoutS = request.getOption("CONNECT_TIMEOUT");
        String readTm = request.getOption("READ_TIMEOUT");

        //Timeouts
        if (!TextUtils.isEmpty(timeoutS))
            timeout = DownloadUtils.parseInt(timeoutS, defaultTimeout);
        int read = defaultTimeout;
        if (!TextUtils.isEmpty(readTm))
            read = DownloadUtils.parseInt(readTm, defaultTimeout);

        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(read);

        // After a redirect that demands it, the follow-up is sent as GET, and the body block below
        // is skipped as well.
        connection.setRequestMethod(getAfterRedirect ? "GET" : request.method);

        //Load headers
        connection.setDoInput(true);
        // Request headers are applied before the body's Content-Type, so a named body type
        // replaces any Content-Type header set on the request.
        for (Map.Entry<String, String> e : request.headers.entrySet())
            connection.setRequestProperty(e.getKey(), e.getValue());

        //Write to body if need
        ByteMessage message = request.body;
        // A body is sent only when getPayload() is non-null. Chunks are then appended in order after
        // the main bytes, and null parts are skipped.
        if (!getAfterRedirect && message != null && message.getPayload() != null) {
            if (request.body.getType() != null && !TextUtils.isEmpty(request.body.getType().getName()))
                connection.setRequestProperty("Content-Type", request.body.getType().getName());
            connection.setDoOutput(true);
            // The stream is closed before getResponseCode, so the whole payload and all chunks are
            // written before the reply is awaited.
            OutputStream stream = connection.getOutputStream();
            stream.write(request.body.getPayload());
            if (request.body.getChunks() != null) {
                for (byte[] bs : request.body.getChunks()) {
                    if (bs == null) continue;
                    stream.write(bs);
                }
            }
            stream.close();
        }

        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status line arrives.
        responseCode = connection.getResponseCode();

        switch (responseCode) {
            //MOVED_PERMANENTLY
            case HttpURLConnection.HTTP_MOVED_PERM:
            //MOVED_TEMP
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case 307:
            case 308:
                // The first instance has count 0, and each follow-up gets one more. A redirect
                // reply on an instance whose count is already 21 throws, so at most 21 follow-ups
                // are made.
                if (redirectCount > 20) throw new IOException("Too many follow-up requests: " + url);
                String la = getHeader("Location");
                // Without a Location header, the redirect status is returned to the caller as it
                // is.
                if (!DownloadUtils.isEmpty(la)) {
                    // A relative Location is resolved against the URL the connection actually
                    // used, or against the request URL when that is empty.
                    la = DownloadUtils.resolveUrl(DownloadUtils.defaultIfEmpty(getConnectionUrl(), getRequestUrl()), la);
                    // The current connection is disconnected before the follow-up is built and
                    // run; the follow-up opens its own connection.
                    close();
                    HttpConnection next = redirect(la, DownloadUtils.defaultIfEmpty(url, getRequestUrl()), ++redirectCount);
                    // Once set, GET-after-redirect stays set down the chain. It is newly set for
                    // 303 unless this request was HEAD, and for 301 or 302 when this request was
                    // POST. Codes 300, 307 and 308 keep the method and the body. Example: a POST
                    // answered by 302 is followed by a GET without a body, while a POST answered
                    // by 307 is re-sent with the same body.
                    next.getAfterRedirect = getAfterRedirect
                            || (responseCode == HttpURLConnection.HTTP_SEE_OTHER && !"HEAD".equalsIgnoreCase(request.method))
                            || ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) && "POST".equalsIgnoreCase(request.method));
                    // The final instance of the chain is returned, not this one; this instance is
                    // already closed.
                    return next.execute();
                }
                break;
        }
        // The response message is read only for non-redirect replies or for redirects without a
        // Location header.
        responseMessage = connection.getResponseMessage();
        return this;
    }

    @Override
    public boolean isCanceled() {
        return canceled.get();
    }

    @Override
    public InputStream openStream() throws IOException {
        // The body is decoded according to Content-Encoding. Inflater(true) is nowrap mode, which
        // reads raw deflate data without a zlib header or checksum. Any other encoding, or none,
        // returns the stream as it came.
        String ce = connection.getContentEncoding();
        if ("gzip".equalsIgnoreCase(ce)) {
            return new GZIPInputStream(connection.getInputStream());
        } else if ("deflate".equalsIgnoreCase(ce)) {
            return new InflaterInputStream(connection.getInputStream(), new Inflater(true));
        } else {
            return connection.getInputStream();
        }
    }

    @Override
    public byte[] readBytes() throws IOException {
        // Reads the decoded stream to its end into memory and yields an empty array for an empty
        // body.
        InputStream r = openStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read;
        byte[] buf = new byte[8096];
        while ((read = r.read(buf, 0, buf.length)) != -1)
            baos.write(buf, 0, read);
        baos.flush();
        return baos.toByteArray();
    }

    @Override
    public InputStream getRawStream() throws IOException {
        // Unlike openStream, this does not undo any Content-Encoding.
        return connection.getInputStream();
    }

    public boolean isSuccessful() {
        // Only 2xx counts, so a 3xx reply returned for lack of a Location header is not a success.
        return responseCode >= 200 && responseCode < 300;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isRetryableServerError(boolean skip522) {
        // Example: 503 gives true; 522 gives true only when skip522 is false; 404 gives false.
        return responseCode >= 500 && responseCode < 600 && (!skip522 || responseCode != 522);
    }

    public String getContent(int limit) {
        // A limit of zero or less returns the whole text. Example: content "abcdefghij" with limit
        // 4 gives "abcd"; with limit 20 it gives the whole text.
        if (limit > 0) {
            if (content != null && content.length() > limit)
                return content.substring(0, limit);
            return content;
        } else {
            return content;
        }
    }

    public String getConnectionUrl() {
        // Returns "" before execute has created a connection.
        if (connection == null) return "";
        else return connection.getURL().toString();
    }

    public String getCookies(String under) {
        // With no connection, the caller's cookies are returned unchanged.
        if (connection == null) return under;
        String cookies = "";
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            // The first header whose name DownloadUtils.textEquals matches to "Set-Cookie" wins.
            // Its new cookies go before under: "a=1" with under "b=2" gives "a=1; b=2".
            if (DownloadUtils.textEquals(h.getKey(), "Set-Cookie")) {
                if (!TextUtils.isEmpty(under))
                    return joinCookies(h.getValue()) + "; " + under;
                return joinCookies(h.getValue());
            }

        }
        // If no entry matched in the map, the field is looked up once more by name through
        // getHeaderField.
        if (!TextUtils.isEmpty(under))
            cookies = joinCookies(Collections.singletonList(connection.getHeaderField("Set-Cookie"))) + "; " + under;
        else
            cookies = joinCookies(Collections.singletonList(connection.getHeaderField("Set-Cookie")));
        return cookies;
    }

    public String getHeader(String name) {
        try {
            // Before execute, connection is null; the resulting exception is caught, so the call
            // yields null.
            return connection.getHeaderField(name);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The file name the server gives in Content-Disposition, or null. */
    public String getServerFileName() {
        return DownloadUtils.getNameFromDisposition(getHeader("Content-Disposition"));
    }

    public int getTimeout() {
        return defaultTimeout;
    }

    public String getUserAgent(String def) {
        // Reads the "User-agent" header of the request and falls back to def when it is empty.
        return DownloadUtils.defaultIfEmpty(request.getHeader("User-agent"), def);
    }

    public String getParams() {
        return paramsJson;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Создать соединение для переадресации.
     */
    public final HttpConnection redirect(String rd, String url, int count) throws MalformedURLException {
        // Set-Cookie and Set-Cookie2 are collected separately, because they go into the Cookie and
        // Cookie2 headers of the next request. Cookies and the login go on only to the same host.
        HttpRequest rp = request.withUrl(rd);
        // Only the host is compared, ignoring case; scheme and port are not. So a move from http
        // to https on the same host keeps cookies and Authorization.
        boolean sameHost = rp.url.getHost().equalsIgnoreCase(request.url.getHost());
        if (!sameHost) {
            rp.removeHeader("Cookie");
            rp.removeHeader("Cookie2");
            rp.removeHeader("Authorization");
        }
        //Collect cookies
        StringBuilder setCookie = new StringBuilder();
        StringBuilder setCookie2 = new StringBuilder();
        // Cookies come from this connection's reply headers, the ones that carried the redirect
        // status.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (DownloadUtils.textEquals("Set-Cookie", header.getKey())) {
                for (String cookie1 : header.getValue()) {
                    try {
                        for (HttpCookie c : HttpCookie.parse(cookie1)) {
                            if (setCookie.length() > 0)
                                setCookie.append("; ");
                            setCookie.append(c.toString());
                        }
                    } catch (Throwable ignore) {
                    }
                }
            } else if (DownloadUtils.textEquals("Set-Cookie2", header.getKey())) {
                for (String cookie1 : header.getValue()) {
                    try {
                        for (HttpCookie c : HttpCookie.parse(cookie1)) {
                            if (setCookie2.length() > 0)
                                setCookie2.append("; ");
                            setCookie2.append(c.toString());
                        }
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        // Cookies set by this reply are placed before those the request already carried.
        if (sameHost && setCookie.length() > 0) {
            String oldCookie = rp.getHeader("Cookie");
            if (!TextUtils.isEmpty(oldCookie))
                rp.setHeader("Cookie", setCookie.toString() + "; " + oldCookie);
            else
                rp.setHeader("Cookie", setCookie.toString());
        }
        if (sameHost && setCookie2.length() > 0) {
            String oldCookie = rp.getHeader("Cookie2");
            if (!TextUtils.isEmpty(oldCookie))
                rp.setHeader("Cookie2", setCookie2.toString() + "; " + oldCookie);
            else
                rp.setHeader("Cookie2", setCookie2.toString());
        }
        // Timeout and proxy are inherited. The caller sets getAfterRedirect on the result after
        // this returns.
        HttpConnection c = new HttpConnection(rp, defaultTimeout, proxy);
        c.url = url;
        c.redirectCount = count;
        return c;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestUrl() {
        // Returns "" when there is no request or no URI.
        if (request == null || request.getUri() == null) return "";
        return request.getUri().toString();
    }

    public String getContentEncoding() {
        return connection.getContentEncoding();
    }


    public void setUserAgent(String ua) {
        request.setHeader("User-agent", ua);
    }

    public void throwError(Context ctx) throws DownloadError {
        StringBuilder sb = new StringBuilder();
        // The text reads like "<code label>: 404, <message label>: Not Found", with both labels
        // taken from string resources.
        sb.append(ctx.getString(R.string.response_code)).append(": ").append(getResponseCode());
        try {
            String m = getResponseMessage();
            if (!DownloadUtils.isEmpty(m))
                sb.append(", ").append(ctx.getString(R.string.response_message)).append(": ").append(m);
        } catch (Throwable ignore) {
        }
        // The numeric code is carried both in the message text and as the sub code.
        throw new DownloadError(109, sb.toString()).setSubCode(getResponseCode());
    }

    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    @SuppressWarnings("UnusedReturnValue")
    public HttpConnection setParams(Map<String, String> params) {
        try {
            // The params are serialized with Gson. A null or empty map, or a serialization
            // failure, leaves paramsJson null.
            if (params != null && params.size() > 0)
                paramsJson = DownloadUtils.getGson().toJson(params);
            else
                paramsJson = null;
        } catch (Throwable err) {
            paramsJson = null;
        }
        return this;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public HttpConnection asConnection() {
        return this;
    }

    public Response asResponse() {
        return this;
    }

    /**
     * A call for another request with this call's timeout and proxy.
     */
    @Override
    public HttpCall withRequest(HttpRequest request) {
        return new HttpConnection(request, defaultTimeout, proxy);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return openStream();
    }

    @Override
    public byte[] getBytes() throws IOException {
        return readBytes();
    }

    @Override
    public InputStream getStream() throws IOException {
        // getInputStream and getBytes decode Content-Encoding; getStream does not.
        return getRawStream();
    }

    /**
     * The body of the reply as text when it is a page, playlist or other text (by Content-Type;
     * none counts as text), kept as the content; "" for a file such as a video, which is not read.
     * (userAgent: the agent the request was sent with; the body is read as it came.)
     */
    public String readBody(String userAgent) {
        String type = getHeader("Content-Type");
        // The type is lowercased with Locale.ROOT, so both the type check and the charset match
        // ignore case.
        String lower = type == null ? "" : type.toLowerCase(java.util.Locale.ROOT);
        // Example: "video/mp4" returns "" without reading the body.
        // "application/vnd.apple.mpegurl", "application/json" or a missing type go on to be read.
        if (lower.length() > 0 && !lower.startsWith("text/") && !lower.contains("json") && !lower.contains("xml")
                && !lower.contains("mpegurl") && !lower.contains("dash") && !lower.contains("javascript")) {
            return "";
        }
        try {
            String charset = "UTF-8";
            // Example: "text/html; charset=\"windows-1251\"" yields windows-1251. A missing or
            // unsupported charset keeps UTF-8.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("charset=\"?([\\w.:-]+)").matcher(lower);
            if (m.find() && java.nio.charset.Charset.isSupported(m.group(1))) {
                charset = m.group(1);
            }
            content = new String(readBytes(), charset);
        } catch (Throwable e) {
            // Any read or decode failure leaves the content as "", not null.
            content = "";
        }
        return content;
    }

    /** The reply's headers as a JSON object of name to its values joined by ", " (null without a reply). */
    public String getHeadersMap() {
        // Returns null before execute.
        if (connection == null) return null;
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet()) {
            // Entries with a null key, such as the status line, are skipped. Order follows the
            // platform's header map. Example: Set-Cookie values "a=1" and "b=2" become "a=1, b=2".
            if (h.getKey() != null && h.getValue() != null) {
                map.put(h.getKey(), TextUtils.join(", ", h.getValue()));
            }
        }
        return DownloadUtils.getGson().toJson(map);
    }
}
