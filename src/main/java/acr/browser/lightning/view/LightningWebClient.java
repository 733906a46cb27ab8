package acr.browser.lightning.view;

import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.utils.AdBlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.DownloadUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The web view client of one tab: ad-block checks on loads and requests (blocked results are
 * listed on the tab), hiding of blocked page elements, page start/finish updates of the browser
 * screen, hand-over of non-web links to other apps, and the flags the page script sets.
 */
public class LightningWebClient extends WebViewClient {

    private final Activity mActivity;
    private final LightningView mLightningView;
    private final UIController mUIController;
    private final AdBlock mAdBlock;
    /**
     * The URL the page-start work last ran for; the chrome client sets it on the first progress
     * step of a load so that it runs once per navigation.
     */
    public String lastPageStarted;
    /**
     * The page script writes these flags and other threads read them, hence a concurrent map. It
     * rejects null keys, which is why a null name is dropped when setting.
     */
    private final Map<String, Boolean> javascriptBooleanData = new ConcurrentHashMap<>();
    private final AtomicBoolean tempDisableCaptureMediaForNonGetRequests = new AtomicBoolean(false);
    /**
     * Hide scripts for the page elements whose requests were blocked on the current page; they
     * are run again while the page loads, since elements may be added after the first run.
     */
    private final List<String> cosmeticScripts = new ArrayList<>();
    private volatile String cosmeticFiltersAppliedUrl;

    public LightningWebClient(Activity activity, LightningView lightningView, AdBlock adBlock) {
        this.mActivity = activity;
        this.mLightningView = lightningView;
        this.mUIController = (UIController) activity;
        this.mAdBlock = adBlock;
    }

    public boolean getJavascriptBooleanData(String name) {
        Boolean value = javascriptBooleanData.get(name);
        // A name the page never set reads as false.
        return value != null && value;
    }

    public void setJavascriptBooleanData(String name, boolean value) {
        if (name != null) {
            javascriptBooleanData.put(name, value);
        }
    }

    public boolean isTempDisableCaptureMediaForNonGetRequests() {
        return tempDisableCaptureMediaForNonGetRequests.get();
    }

    public void setTempDisableCaptureMediaForNonGetRequests(boolean disable) {
        tempDisableCaptureMediaForNonGetRequests.set(disable);
    }

    /**
     * Runs the hide scripts of the current page. Unless forced, they run only while new ones were
     * added since the last run for this URL.
     */
    public void applyCosmeticFilters(WebView view, String url, boolean force) {
        List<String> scripts;
        // The scripts are copied under the lock and run outside it. Scripts the request thread
        // adds during the run then neither wait on the evaluation nor disturb the loop.
        synchronized (cosmeticScripts) {
            // With no scripts the applied URL is left as it was. An unforced call for the URL
            // already done does nothing.
            if (cosmeticScripts.isEmpty() || (!force && url != null && url.equals(cosmeticFiltersAppliedUrl))) {
                return;
            }
            scripts = new ArrayList<>(cosmeticScripts);
        }
        // Marks this URL as done, so unforced calls skip until addCosmeticScript clears the mark.
        // It is volatile, so a clear from the request thread is seen here.
        cosmeticFiltersAppliedUrl = url;
        for (String script : scripts) {
            AppUtils.evaluateScript(view, script);
        }
    }

    public void resetCosmeticFiltersInfo() {
        synchronized (cosmeticScripts) {
            cosmeticScripts.clear();
        }
        cosmeticFiltersAppliedUrl = null;
    }

    private void addCosmeticScript(String requestUrl) {
        // Only the path is matched, because src$= compares the end of the attribute. A src with a
        // query after the path therefore does not match.
        String path = Uri.parse(requestUrl).getPath();
        // No script is made for an empty or root path, since a "/" suffix would hide every element
        // whose src ends in a slash.
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            return;
        }
        // Backslashes are escaped first so the escapes added next are not doubled. Double quotes
        // guard the CSS string and single quotes the JS string around the selector. For example,
        // a"b becomes a\"b.
        String value = path.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
        String script = "(function() {if (document) {document.querySelectorAll('img[src$=\"" + value + "\"], iframe[src$=\"" + value
                + "\"], video > source[src$=\"" + value + "\"], audio > source[src$=\"" + value
                + "\"]').forEach(el => {el.style.setProperty(\"display\", \"none\", \"important\");});}})();";
        synchronized (cosmeticScripts) {
            cosmeticScripts.add(script);
        }
        // A new script makes the next unforced applyCosmeticFilters call run again.
        cosmeticFiltersAppliedUrl = null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Main-frame loads are checked in overrideUrl, and only http and https subresources are
        // checked here.
        if (mAdBlock == null || request.isForMainFrame() || !DownloadUtils.startsWithAny(url, "http://", "https://")) {
            return null;
        }
        try {
            // lastPageStarted comes first and the view's URL second. The block decision and the
            // cosmetic-filter domain both use this page.
            String pageUrl = DownloadUtils.firstNonEmpty(lastPageStarted, mLightningView.getUrl());
            AdBlockResult result = mAdBlock.getNetworkResponse(true, mLightningView.getId(), pageUrl, url, false,
                    mAdBlock.isBlockAd(pageUrl), request.getRequestHeaders(), null, null, null);
            if (result != null) {
                // Every result is listed on the tab, blocked or not.
                mLightningView.addResource(result);
                if (result.isBlocked()) {
                    if (result.shouldRedirect()) {
                        // A redirect result answers with its own replacement instead of the empty
                        // body.
                        return result.getRedirectResponse();
                    }
                    // The hide script is added only where cosmetic filtering is on for the page's
                    // domain.
                    if (mAdBlock.isCosmeticFilterEnabled(DownloadUtils.getDomain(pageUrl))) {
                        addCosmeticScript(url);
                    }
                    // An empty body stands in for the blocked resource, so it is never fetched.
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
            }
        } catch (Throwable ignore) {
        }
        // Not blocked, or the check threw: the WebView loads the request itself.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return overrideUrl(view, request.getUrl().toString(), request.isForMainFrame());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The old callback has no frame info, so every URL is treated as a main-frame load and
        // gets the ad-block check.
        return overrideUrl(view, url, true);
    }

    /**
     * Web and in-page schemes stay in the tab (unless ad-block blocks the load); other schemes
     * (mailto:, tel:, market:, intent: ...) are handed to the app that handles them.
     */
    private boolean overrideUrl(WebView view, String url, boolean mainFrame) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Locale.ROOT keeps scheme matching independent of the device language. Under a Turkish
        // locale, "INTENT:" would otherwise not lower-case to "intent:".
        String lower = url.toLowerCase(Locale.ROOT);
        if (DownloadUtils.startsWithAny(lower, "http://", "https://", "about:", "data:", "javascript:", "blob:", "file:")) {
            if (mainFrame && mAdBlock != null && DownloadUtils.startsWithAny(lower, "http://", "https://")) {
                try {
                    // view.getUrl() is the page being left, which is the source of the navigation.
                    // The check itself is on the target url.
                    AdBlockResult result = mAdBlock.getLoadUrlResponse(true, mLightningView.getId(), view.getUrl(), url, mAdBlock.isBlockAd(view.getUrl()));
                    if (result != null) {
                        mLightningView.addResource(result);
                        // Returning true cancels the load in the WebView.
                        return result.isBlocked();
                    }
                } catch (Throwable ignore) {
                }
            }
            // Returning false lets the WebView load the URL itself.
            return false;
        }
        try {
            // intent: URIs become the intent they describe. Any other scheme becomes a VIEW of the
            // URI.
            Intent intent = lower.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The BROWSABLE category and the cleared component and selector keep a link from
            // naming one specific activity. Only activities that take browsable links can receive
            // it.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            mActivity.startActivity(intent);
        } catch (Throwable error) {
            // When no app handles the link or the URI is bad, a toast shows the error.
            DownloadUtils.showToast(mActivity, error.getMessage(), 0);
        }
        // True even after a failure, so the WebView never tries to load the foreign scheme.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Page-script flags and the capture override belong to one page and are reset on every
        // start.
        javascriptBooleanData.clear();
        tempDisableCaptureMediaForNonGetRequests.set(false);
        // The previous page's icon is dropped so the tab list does not show it for the new site.
        mLightningView.getTitleInfo().setFavicon(null);
        // The address bar follows only the tab on screen. The tab list is told about every tab.
        if (mLightningView.isShown() || mLightningView.isCurrentTab()) {
            mUIController.updateUrl(url, true);
        }
        mUIController.tabChanged(mLightningView, false);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // An empty page title keeps the title the tab already had.
        if (!TextUtils.isEmpty(view.getTitle())) {
            mLightningView.getTitleInfo().setTitle(view.getTitle());
        }
        // Forced, so the hide scripts run once more after the page finished and catch elements
        // added late.
        applyCosmeticFilters(view, url, true);
        if (mLightningView.isShown() || mLightningView.isCurrentTab()) {
            mUIController.updateUrl(url, false);
            // 100 fills the progress bar for the finished load.
            mUIController.updateProgress(100);
        }
        mUIController.tabChanged(mLightningView, false);
    }
}
