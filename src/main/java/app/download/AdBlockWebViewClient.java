/*
 * Filters a WebView's network requests and navigations through an AdBlock engine. Each resource
 * request goes to interceptAdBlock, which may return a redirect, an HTML page explaining the
 * block, or an empty body while a script hides the matching elements in the page. A null return
 * lets the WebView load the request normally. Navigations are checked by overrideUrl, which also
 * handles the link on the block page that turns blocking off and reloads the target. onPageStarted
 * records the URL that later requests are judged against, and both page callbacks manage the
 * progress indicators.
 */
package app.download;

import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.PinchWebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import idm.internet.download.manager.adm.lite.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class AdBlockWebViewClient extends WebViewClient {

    public final AdBlock block;
    public final String initialUrl;
    public final AtomicBoolean adBlockEnabled;
    public final String referer;
    /**
     * Reset to null at the start of each page load.
     */
    public final AtomicReference blockResult;
    /**
     * When false, each page start runs a script that makes the body transparent on media-only
     * pages.
     */
    public final boolean keepBackground;
    public final PinchWebview webView;
    public final MaterialProgressBar progressBar;
    public final SwipeRefreshLayout refreshLayout;

    /**
     * URL of the page now loading, set in onPageStarted. interceptAdBlock passes it with
     * initialUrl to resolve the origin of each request.
     */
    public String currentUrl;

    public AdBlockWebViewClient(AdBlock block, String initialUrl, AtomicBoolean adBlockEnabled, String referer, AtomicReference blockResult, boolean keepBackground, PinchWebview webView, MaterialProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
        this.block = block;
        this.initialUrl = initialUrl;
        this.adBlockEnabled = adBlockEnabled;
        this.referer = referer;
        this.blockResult = blockResult;
        this.keepBackground = keepBackground;
        this.webView = webView;
        this.progressBar = progressBar;
        this.refreshLayout = refreshLayout;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older entry point without request headers, so the network check gets null headers.
        return adBlockEnabled.get() ? interceptAdBlock(view, url, null) : null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null when blocking is off lets the request proceed untouched.
        return adBlockEnabled.get() ? interceptAdBlock(view, request.getUrl().toString(), request.getRequestHeaders()) : null;
    }

    /**
     * Builds the response that replaces a blocked request, or returns null to let it load.
     * Third-party requests pass true to the network check, and first-party ones pass null rather
     * than false. A blocked result is handled in this order: the result's own redirect if it has
     * one; for a third-party request, a generated HTML block page; otherwise an empty text/plain
     * body plus cosmetic hiding of the element that asked for it. Any exception yields null, so
     * the request goes through.
     */
    public final WebResourceResponse interceptAdBlock(WebView view, String url, Map<String, String> headers) {
        WebResourceResponse response = null;

        try {
            String baseDomain = DownloadUtils.resolveOrigin(currentUrl, AdBlockWebViewClient.this.initialUrl);
            boolean isThirdPartyFilter = DownloadUtils.isThirdParty(baseDomain, url);

            AdBlockResult result = block.getNetworkResponse(true, 0,
                    baseDomain, url, false, block.isBlockAd(baseDomain),
                    headers, isThirdPartyFilter ? true : null, null, null
            );

            if (result != null && result.isBlocked()) {
                if (result.shouldRedirect()) {
                    response = result.getRedirectResponse();
                } else if (isThirdPartyFilter) {
                    String htmlMessage = buildBlockedPage(view.getContext(), result);
                    response = new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(htmlMessage.getBytes()));
                } else {
                    // The empty body answers the request while the script hides the element it
                    // would have filled.
                    response = applyCosmeticFilter(view, result.getRequestInfo(), new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0])));
                }
            }
        } catch (Throwable ignored) {
        }

        return response;
    }

    /**
     * Hides page elements whose source ends with the blocked resource's path. This happens only
     * when cosmetic filtering is on for the host and the request type is one that appears as a
     * page element. The path loses its leading slash and is escaped by selectorValue before going
     * into the selector. The same script runs at once and again after 200 ms, so elements added
     * shortly after the request are hidden as well. The response passed in is returned unchanged,
     * even on error.
     */
    @SuppressWarnings("deprecation")
    public final WebResourceResponse applyCosmeticFilter(WebView view, RequestInfo requestInfo, WebResourceResponse response) {

        try {
            if (block.isCosmeticFilterEnabled(requestInfo.getHost())) {
                if (requestInfo.getType() == RequestType.image || requestInfo.getType() == RequestType.media || requestInfo.getType() == RequestType.subFrame || requestInfo.getType() == RequestType.object || requestInfo.getType() == RequestType.other) {
                    String pathUrl = BitUtil.toPath(requestInfo.getUrl());
                    if (pathUrl.startsWith("/")) pathUrl = pathUrl.substring(1);
                    pathUrl = selectorValue(pathUrl);
                    StringBuilder sb = new StringBuilder();
                    sb.append("if (document) {document.querySelectorAll('");
                    sb.append("img[src$=\"").append(pathUrl).append("\"], img[srcset$=\"").append(pathUrl).append("\"]");
                    if (requestInfo.getType() == RequestType.sub_frame)
                        sb.append(", iframe[src$=\"").append(pathUrl).append("\"], frame[src$=\"").append(pathUrl).append("\"]");
                    sb.append(", picture > source[src$=\"").append(pathUrl).append("\"], picture > source[srcset$=\"").append(pathUrl).append("\"]");
                    sb.append(", video > source[src$=\"").append(pathUrl).append("\"], video > source[srcset$=\"").append(pathUrl).append("\"]");
                    sb.append(", audio > source[src$=\"").append(pathUrl).append("\"], audio > source[srcset$=\"").append(pathUrl).append("\"]");
                    // Frames are hidden with visibility and every other match with display, both
                    // at important priority so ordinary page styles can't override them.
                    sb.append("').forEach(el => {if(el.localName === \"frame\"){el.style.setProperty(\"visibility\", \"hidden\", \"important\");} else {el.style.setProperty(\"display\", \"none\", \"important\");}});}");

                    AppUtils.evaluateScript(view, "(function() {" + sb.toString() + "})();");
                    AppUtils.evaluateScript(view, "(function() {setTimeout(() => {" + sb.toString() + "}, 200);})();");
                }
            }
        } catch (Throwable ignored) {
        }

        return response;
    }

    // Writes a value for a double-quoted CSS attribute string placed inside a single-quoted script literal
    private static String selectorValue(String value) {
        // Walks the string by code point, so a character outside the Basic Multilingual Plane
        // becomes one escape rather than two. The Java literal emits two backslashes because the
        // script's single-quoted string turns them into one before CSS reads it. For example, "a
        // b.png" becomes a\\20 b.png in the script text, which the string literal turns into the
        // CSS escape a\20 b.png, meaning a space.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9')
                    || cp == '/' || cp == '.' || cp == '-' || cp == '_') {
                out.appendCodePoint(cp);
            } else {
                out.append("\\\\").append(Integer.toHexString(cp)).append(' ');
            }
        }
        return out.toString();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return overrideUrl(view, request.getUrl().toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return overrideUrl(view, url);
    }

    /**
     * Decides whether the WebView should skip a navigation: true means it was handled here or
     * blocked, and the current page stays. With blocking on, the target is checked against the
     * view's current URL, and an error falls back to false so the navigation proceeds.
     */
    public boolean overrideUrl(WebView view, String url) {

        // The blocked page's button links here: turn ad blocking off and load the target
        if (url.startsWith("adblockwebsitewhitelist:")) {
            // Clearing the flag also stops request interception for this client, since both
            // shouldInterceptRequest overloads check it.
            AdBlockWebViewClient.this.adBlockEnabled.set(false);
            url = url.substring(24);

            if (!TextUtils.isEmpty(AdBlockWebViewClient.this.referer)) {
                Map<String, String> headers = new HashMap<>(1);
                headers.put("Referer", AdBlockWebViewClient.this.referer);
                view.loadUrl(url, headers);
            } else {
                view.loadUrl(url);
            }

            // Returns true because the load was already started here, with the Referer header when
            // one was given.
            return true;
        }

        if (adBlockEnabled.get()) {

            try {
                AdBlockResult result = block.getLoadUrlResponse(true, 0,
                        view.getUrl(),
                        url, true
                );

                return result != null && result.isBlocked();
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    /**
     * Encodes after String.valueOf, so a null text shows as the word null instead of throwing.
     */
    public final String bold(String text) {
        return TextUtils.concat(
                "<b>",
                TextUtils.htmlEncode(String.valueOf(text)),
                "</b>"
        ).toString();
    }

    /**
     * Uses the same encoding as bold, centred on its own line below the message.
     */
    public final String hostLabel(String host) {
        return TextUtils.concat("<br /><div style='text-align: center; margin-top:10px;'><b>",
                TextUtils.htmlEncode(String.valueOf(host)),
                "</b></div>"
        ).toString();
    }

    /**
     * Builds a standalone page for a blocked third-party request. The message names the blocked
     * URL and either the host, for hosts-list blocks, or the filter name. loadFilterData runs
     * before those fields are read. The button's link puts the encoded URL behind the whitelist
     * prefix that overrideUrl intercepts.
     */
    public final String buildBlockedPage(Context context, AdBlockResult result) {
        result.loadFilterData(context);

        return "<!DOCTYPE html><html><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><body style='margin: 10px 10px 10px 15px;'><head><style type=\"text/css\">.btn_whitelist { border: none; border-radius: 2px; padding: 6px 18px 6px 0px; cursor: pointer; color: white; background-color: #2196f3; box-shadow: 0 0 4px #999; outline: none; text-decoration: none; background-position: center; transition: background 0.8s;} .btn_whitelist .click { height: 16px; width: 16px; margin: 0px 10px 0px 10px; background-size: cover; display: inline-block; vertical-align: text-top; background-image: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAB5klEQVRIS+3VS4iPYRTH8c8Ryp2UrCgLkoUNKxKKpVsI2TGjlMLCig0Ll3JLVi5l4RIjt4WysFEWZCMUGzWJpIaIcuvRMz1T/6Z53/lfts7mfXt6zvk+z/k955xQYSmlkViMbZiLPtzC1Yj4UuU3eD1qAEuwBpfwAlOxAbOxPyK+NQOpA1zAWTzH+vJ9jQN4HBEPOgXkdGzEDpzBfWzFPMyIiMudAnKQ3pTScezFU6wuWoyNiM8dAQacBwMi4kMzgQf2VGrwH9BKik5gTxE5F90RvMQhTMcovImIP0Np04wGjYArOIl3WFcq+y+WYiZmoScivrZ7gx4cxUd04S4S5pc6mYItEXFnSEBKaRwWYDSeRURfSqnxBjdLij5hF66VQMvxsPx3RcT5KsBC5BYwCddL7vdhN96XnrQSv/CkNMMcKxdh9s3WHRHnqgDTyqmW4TdOFyFzi8iW0zGcbrWA7NxdhBzTSsU27K0G9B8xpfz07hUt2mHUAwpkUx4s7USv1aCh/+RUPcKiNiDVr6gxWEppBW6UF9UKZ3tE5GHVb3UTbSLyxjzNWrFVEZE1rAcULdbiIiY3SejNbSMi3jYLGI/D2IkRw0B+4CBORcTPpgDlFhOwuVTznCFAuYu+wjHcjojvjQf5B+NrthllYmJpAAAAAElFTkSuQmCC');}</style></head>"
                + "<br /><div style='word-wrap: break-word;'>"
                + context.getString(R.string.url_x_blocked_by_adblocker, bold(result.getRequestInfo().getUrl()), hostLabel(result.getFilterType() == FilterType.HOSTS ? result.getRequestInfo().getHost() : result.getBlockFilterName()))
                + "</div><br /><a class='btn_whitelist' href='" + "adblockwebsitewhitelist:" + TextUtils.htmlEncode(String.valueOf(result.getRequestInfo().getUrl())) + "'>"
                + "<i class='click'></i>" + context.getString(R.string.disable_adblocker_reload) + "</a>"
                + "</body></html>";
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // interceptAdBlock resolves the origin of later requests from this value.
        currentUrl = url;
        blockResult.set(null);
        super.onPageStarted(view, url, favicon);

        // Makes the body transparent only when the document has an image, audio or video element
        // and no div. Script errors are caught inside the script itself.
        if (!keepBackground)
            AppUtils.evaluateScript(view, "(function(){try {if(document) {if(document.querySelector('img, audio, video') !== null && document.querySelector('div') === null) {var body = document.querySelector('body');body.style.backgroundColor = '#00000000';}}} catch(err13){} })();");

        // The view is made visible 50 ms later through its own message queue.
        webView.postDelayed(() -> webView.setVisibility(View.VISIBLE), 50);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Does the same cleanup as the chrome client does at full progress, with each call guarded
        // separately.
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        try {
            refreshLayout.setRefreshing(false);
        } catch (Throwable ignored) {
        }
    }
}
