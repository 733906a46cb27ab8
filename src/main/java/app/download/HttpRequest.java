package app.download;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request for HttpConnection: URL, method, headers, an optional body (sent with POST) and
 * options that tune the connection instead of being sent (CONNECT_TIMEOUT and READ_TIMEOUT in
 * milliseconds). Header names are matched without regard to case.
 */
public class HttpRequest {

    public static final String OPTION_CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    public static final String OPTION_READ_TIMEOUT = "READ_TIMEOUT";

    public final URL url;
    public final String method;
    public final Map<String, String> headers;
    public final Map<String, String> options;
    public final ByteMessage body;

    public HttpRequest(URL url, String method, Map<String, String> headers, Map<String, String> options, ByteMessage body) {
        this.url = url;
        this.method = method;
        this.headers = new LinkedHashMap<>(headers);
        this.options = new LinkedHashMap<>(options);
        this.body = body;
    }

    public URL getUri() {
        return url;
    }

    public String getHeader(String name) {
        String key = findKey(headers, name);
        return key != null ? headers.get(key) : null;
    }

    /**
     * Replaces the header of that name whatever its case.
     */
    public void setHeader(String name, String value) {
        String key = findKey(headers, name);
        if (key != null) {
            headers.remove(key);
        }
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        String key = findKey(headers, name);
        if (key != null) {
            headers.remove(key);
        }
    }

    public String getOption(String name) {
        String key = findKey(options, name);
        return key != null ? options.get(key) : null;
    }

    /**
     * The same request (method, headers, options, body) for another URL, as when following a
     * redirect.
     */
    public HttpRequest withUrl(String newUrl) throws MalformedURLException {
        return new HttpRequest(new URL(newUrl), method, headers, options, body);
    }

    public static String findKey(Map<String, String> map, String name) {
        if (name == null) {
            return null;
        }
        for (String key : map.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                return key;
            }
        }
        return null;
    }

    public static class Builder {
        public URL url;
        public String method = "GET";
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final Map<String, String> options = new LinkedHashMap<>();
        public ByteMessage body;

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        /**
         * A header to send; the connection options (CONNECT_TIMEOUT, READ_TIMEOUT) given this way
         * are kept as options.
         */
        public Builder header(String name, String value) {
            if (OPTION_CONNECT_TIMEOUT.equalsIgnoreCase(name) || OPTION_READ_TIMEOUT.equalsIgnoreCase(name)) {
                return addOption(name, value);
            }
            String key = findKey(headers, name);
            if (key != null) {
                headers.remove(key);
            }
            headers.put(name, value);
            return this;
        }

        public Builder addOption(String name, String value) {
            options.put(name, value);
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder post(ByteMessage body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(url, method, headers, options, body);
        }
    }
}
