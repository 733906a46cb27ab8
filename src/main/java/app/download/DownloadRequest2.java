package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * What a download run is started with: the download itself, whether it resumes from its saved
 * parts, whether a failed run may be retried, and the connection settings (Config) the transfer
 * uses, taken from the download.
 */
public class DownloadRequest2 {

    public final DownloadInfo info;
    public final boolean resume;
    public final boolean retryEnabled;
    public final Config config;

    public DownloadRequest2(DownloadInfo info, boolean resume, boolean retryEnabled, Config config) {
        this.info = info;
        this.resume = resume;
        this.retryEnabled = retryEnabled;
        // A null config is built from the download, so getConfig() never returns null.
        this.config = config != null ? config : new Config(info);
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public boolean isResume() {
        return resume;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public Config getConfig() {
        return config;
    }

    public static class Builder {
        public DownloadInfo info;
        public boolean resume;
        /**
         * Boxed, so build() can tell "not set" from false.
         */
        public Boolean retryEnabled;
        public Config config;

        public Builder setInfo(DownloadInfo info) {
            this.info = info;
            return this;
        }

        public Builder setResume(boolean resume) {
            this.resume = resume;
            return this;
        }

        public Builder setRetryEnabled(boolean retryEnabled) {
            this.retryEnabled = retryEnabled;
            return this;
        }

        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Retrying follows the download's own auto-retry flag unless set here.
         */
        public DownloadRequest2 build() {
            // If not set, the download's auto-retry flag decides; with no download, retrying is
            // on.
            return new DownloadRequest2(info, resume, retryEnabled != null ? retryEnabled : (info == null || info.isAutoRetry()), config);
        }
    }

    /**
     * Connection settings of one run. Header values, cookies (the stored column, else a Cookie
     * header), user agent, referer, credentials, priority, part count and retry limit come from
     * the download; the rest are the transfer's defaults.
     */
    public static class Config {
        public int connectTimeout = 30000;
        public int readTimeout = 30000;
        public int bufferSize = 8192;
        public int maxRetries;
        public int maxThreads;
        public int priority;
        public Map<String, String> headers;
        public String cookies;
        public String referer;
        public String userAgent;
        public String authToken;
        public String cipherKey;
        public String defaultCipherKey;
        public Proxy proxy = Proxy.NO_PROXY;
        public boolean sslVerified = true;
        public boolean debug;
        public boolean largeSplitAllowed = true;

        public Config(DownloadInfo info) {
            // Always a fresh map, so headers is never null and edits to it leave the download's
            // own map untouched.
            headers = new HashMap<>();
            // With no download, only the field defaults apply, and maxRetries, maxThreads and
            // priority stay 0.
            if (info != null) {
                Map<String, String> infoHeaders = info.getHeaders();
                if (infoHeaders != null) {
                    headers.putAll(infoHeaders);
                }
                // The stored cookie wins. When it is empty, the "Cookie" header is used, looked up
                // by exact key, so a header stored as "cookie" is not found.
                cookies = DownloadUtils.isEmpty(info.getCookie()) ? headers.get("Cookie") : info.getCookie();
                referer = info.getReferer();
                userAgent = info.getUserAgent();
                maxRetries = info.getRetryLimit();
                maxThreads = info.getMaxThreads();
                priority = info.getPriority();
            }
        }

        public int getConnectTimeout() { return connectTimeout; }
        public int getReadTimeout() { return readTimeout; }
        public int getBufferSize() { return bufferSize; }
        public int getMaxRetries() { return maxRetries; }
        public int getMaxThreads() { return maxThreads; }
        public int getPriority() { return priority; }
        public Map<String, String> getHeaders() { return headers; }
        public String getCookies() { return cookies; }
        public String getReferer() { return referer; }
        public String getUserAgent() { return userAgent; }
        public String getAuthToken() { return authToken; }
        public String getCipherKey() { return cipherKey; }
        public String getDefaultCipherKey() { return defaultCipherKey; }
        public Proxy getProxy() { return proxy; }
        public boolean isSslVerified() { return sslVerified; }
        public boolean isDebug() { return debug; }
        public boolean isLargeSplitAllowed() { return largeSplitAllowed; }
    }
}
