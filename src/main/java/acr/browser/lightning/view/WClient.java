/*
 * Receives web client events keyed by an app id: page load start, response details such as status,
 * headers, size, range support and M3U8 segments, resources still unfetched, download start, and
 * each loaded resource with its headers and cookie.
 */
package acr.browser.lightning.view;

import android.webkit.WebView;

import app.download.M3u8Segment;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface WClient {
    void onPageLoadStart(WebView view, String url, int appId, boolean isMainFrame);
    void onResponse(int appId, String packageName, int statusCode, String url, String contentType, String contentDispo, String etag, String lastModified, String size, long range, boolean supportRange, String headers, String cookie, List<M3u8Segment> tasks, String activity, boolean gzipped, String userAgent, int maxConnections, int chunkSize, int readTimeout, String ipAddress, boolean isJavascript, String serverName, String appVersion);
    void onResourcesNotFetched(int appId, Set<String> remainingResources, boolean pageFinished);
    void onDownloadStart(int appId, String packageName);
    void onLoadResource(WebView view, int appId, String userAgent, String cookie, String url, String headers, int statusCode, Map<String, String> varyHeaders);
}
