package acr.browser.lightning.view;

import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.ProxyUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.download.AdBlockResult;
import app.download.AppSettings;
import app.download.AppUtils;
import app.download.DownloadUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One browser tab: its web view (EWebView) with the tab's clients (LightningWebClient,
 * LightningChromeClient, the page bridge JSInterface, the download listener), and what the tab
 * keeps about its page: title and favicon, the resources requested and their ad-block results,
 * the last link touched, pending new-window messages and the XHR links the page made.
 */
public class LightningView {

    /**
     * Ids start at 1 and count up across every tab of the process and are never reused, so 0 is
     * never a tab id.
     */
    private static final AtomicInteger sTabIds = new AtomicInteger(0);
    /**
     * One cached pool for the page bridges of every tab: threads are created on demand and idle
     * ones reused.
     */
    private static final ExecutorService sJsExecutor = Executors.newCachedThreadPool();

    private final int mId;
    private final int mOpenerTabId;
    private final Activity mActivity;
    private final UIController mUIController;
    private final BrowserPresenter mBrowserPresenter;
    private final boolean mIncognito;
    public final AdBlock mAdBlock;
    private final EWebView mWebView;
    private final LightningViewTitle mTitle;
    private final LightningWebClient mLightningWebClient;
    private final LightningChromeClient mLightningChromeClient;
    private final JSInterface mJsInterface;
    private final IDMDownloadListener mDownloadListener;
    private DownloadInfo mDownloadInfo;
    /**
     * Saved web view state of a tab that has not been shown yet; it is restored (instead of
     * loading the URL) the first time the tab is shown.
     */
    private Bundle mLazyLoadBundle;
    private String mLazyLoadUrl;
    private Boolean mDesktopMode;
    /** The site desktop mode was asked on; it holds there only, unless kept for every page. */
    private String mDesktopSite;
    /**
     * Bridge methods are called on a WebView thread, not the UI thread, so these collections are
     * concurrent or synchronized.
     */
    private final Map<String, String> mRequestHeaders = new ConcurrentHashMap<>();
    /**
     * A synchronized list must be locked while it is iterated or copied, as getResources does.
     */
    private final List<AdBlockResult> mResources = Collections.synchronizedList(new ArrayList<AdBlockResult>());
    private final List<AdBlockResult> mLastResources = Collections.synchronizedList(new ArrayList<AdBlockResult>());
    private final Map<String, Message> mOnCreateWindowMessages = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> mXhrCache = new ConcurrentHashMap<>();
    private HitResult mClickHitResult = new HitResult();
    private String mClickLinkFromJs;
    private boolean mClickHasHref;

    /**
     * @param activity     the browser screen; it must be the tabs' UIController
     * @param url          first URL to load; with a lazy bundle nothing loads until the tab is shown
     * @param lazyLoadBundle saved web view state (closed or restored tab), or null
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public LightningView(Activity activity, BrowserPresenter browserPresenter, WClient wClient, AdBlock adBlock, String url,
                         boolean incognito, int openerTabId, Bundle lazyLoadBundle, DownloadInfo downloadInfo) {
        this.mId = sTabIds.incrementAndGet();
        this.mActivity = activity;
        // The cast throws ClassCastException when the activity is not a UIController.
        this.mUIController = (UIController) activity;
        this.mBrowserPresenter = browserPresenter;
        this.mIncognito = incognito;
        this.mAdBlock = adBlock;
        this.mOpenerTabId = openerTabId;
        this.mDownloadInfo = downloadInfo;
        this.mTitle = new LightningViewTitle(url);
        this.mWebView = new EWebView(activity);
        this.mWebView.setIncognito(incognito);
        // Views keep saved state only when they have an id, so every web view gets a unique one.
        this.mWebView.setId(View.generateViewId());
        this.mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mWebView.setLightningView(this, ProxyUtils.getInstance());

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        int textSize = DownloadUtils.getPrefs(activity).getTextSize();
        // A stored size of 0 or less counts as unset and gives 100%.
        settings.setTextZoom(textSize > 0 ? textSize : 100);
        // An incognito tab keeps no cache or form data; what its pages store is dropped when the
        // incognito screen closes.
        if (incognito) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
        }
        applySettings();

        this.mLightningWebClient = new LightningWebClient(activity, this, adBlock);
        this.mLightningChromeClient = new LightningChromeClient(activity, this, adBlock).setWClient(wClient);
        this.mJsInterface = new JSInterface(wClient, this, sJsExecutor);
        this.mDownloadListener = new IDMDownloadListener(wClient, this);
        mWebView.setWebViewClient(mLightningWebClient);
        mWebView.setWebChromeClient(mLightningChromeClient);
        // This name must match window.JSInterface in the injected scripts and the removal in
        // onDestroy.
        mWebView.addJavascriptInterface(mJsInterface, "JSInterface");
        mWebView.setDownloadListener(mDownloadListener);

        // A lazy tab keeps the URL for getUrl and as the fallback when restoring the bundle fails.
        if (lazyLoadBundle != null) {
            mLazyLoadBundle = lazyLoadBundle;
            mLazyLoadUrl = url;
        } else if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    public int getId() {
        return mId;
    }

    public int getOpenerTabId() {
        return mOpenerTabId;
    }

    public Activity getAppActivity() {
        return mActivity;
    }

    public UIController getUIController() {
        return mUIController;
    }

    public BrowserPresenter getBrowserPresenter() {
        return mBrowserPresenter;
    }

    public boolean isIncognito() {
        return mIncognito;
    }

    public AdBlock getAdblock() {
        return mAdBlock;
    }

    public EWebView getWebView() {
        return mWebView;
    }

    public LightningWebClient getLightningWebClient() {
        return mLightningWebClient;
    }

    public LightningChromeClient getLightningChromeClient() {
        return mLightningChromeClient;
    }

    public JSInterface getJsInterface() {
        return mJsInterface;
    }

    public IDMDownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    /**
     * The download this tab was opened for (a link being renewed for an existing download), or
     * null.
     */
    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.mDownloadInfo = downloadInfo;
    }

    public LightningViewTitle getTitleInfo() {
        return mTitle;
    }

    public String getTitle() {
        return mTitle.getTitle();
    }

    public String getUrl() {
        // A never-shown tab reports the URL it will load. The web view's URL can be null before
        // its first load, hence the fallback.
        if (mLazyLoadBundle != null) {
            return mLazyLoadUrl;
        }
        String url = mWebView.getUrl();
        return url != null ? url : mWebView.getCurrentUrl();
    }

    public String getUserAgent() {
        return mWebView.getSettings().getUserAgentString();
    }

    public String getUserAgentString() {
        return getUserAgent();
    }

    public boolean isShown() {
        return mWebView.isShown();
    }

    public boolean isCurrentTab() {
        return mUIController.getTabModel() != null && mUIController.getTabModel().getCurrentTab() == this;
    }

    /**
     * The tab's own desktop choice once the user made one; until then the given default. For a
     * page of another site the choice is dropped, unless the privacy setting keeps it for every page.
     */
    public boolean isDesktopMode(String url, boolean defaultValue) {
        // Example: desktop chosen on a.com, then isDesktopMode for a b.com page resets the choice,
        // and a.com later gets the default too. A null url keeps it.
        if (mDesktopMode != null && url != null && !TextUtils.equals(mDesktopSite, DownloadUtils.getHost(url))
                && !DownloadUtils.getSettings(mActivity).isDesktopModePersistent()) {
            mDesktopMode = null;
        }
        Boolean desktopMode = mDesktopMode;
        return desktopMode != null ? desktopMode : defaultValue;
    }

    public void setDesktopMode(boolean desktopMode) {
        this.mDesktopMode = desktopMode;
        // The host comes from the lazy URL when the tab was never shown; the reload then loads it.
        this.mDesktopSite = DownloadUtils.getHost(getUrl());
        reload();
    }

    /**
     * The browser settings the tab's page shows with: whether pages may open new windows, and the
     * rendering mode, a colour filter on the web view's layer (normal, inverted, grayscale,
     * inverted grayscale, increased contrast).
     */
    public void applySettings() {
        AppSettings settings = DownloadUtils.getSettings(mActivity);
        mWebView.getSettings().setSupportMultipleWindows(settings.isAllowNewWindow());
        int mode = settings.getRenderingMode();
        Paint paint = null;
        // Modes: 1 inverted, 2 grayscale, 3 grayscale then inverted, 4 more contrast; any other
        // value removes the filter.
        if (mode > 0 && mode < 5) {
            ColorMatrix matrix = new ColorMatrix();
            if (mode == 4) {
                // Each colour channel becomes 2x - 128: 100 gives 72, 200 gives 272 clamped to
                // 255, 50 gives 0. Alpha is unchanged.
                matrix.set(new float[]{2, 0, 0, 0, -128, 0, 2, 0, 0, -128, 0, 0, 2, 0, -128, 0, 0, 0, 1, 0});
            } else {
                if (mode != 1) {
                    // Saturation is applied first, so mode 3 inverts the gray value rather than
                    // the colours.
                    matrix.setSaturation(0);
                }
                if (mode != 2) {
                    // Each channel becomes 255 - x, e.g. 30 gives 225.
                    matrix.postConcat(new ColorMatrix(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}));
                }
            }
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        // The filter paint takes effect only on a layer; NONE with a null paint removes an earlier
        // filter.
        mWebView.setLayerType(paint != null ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, paint);
    }

    /**
     * The lazy bundle while the tab was never shown, else the web view's current state.
     */
    public Bundle getLazyLoadBundle() {
        // The lazy bundle is handed out as the same object, while a shown tab's state is saved
        // into a new bundle.
        if (mLazyLoadBundle != null) {
            return mLazyLoadBundle;
        }
        Bundle bundle = new Bundle();
        mWebView.saveState(bundle);
        return bundle;
    }

    /**
     * Loads what a lazily created tab holds, the first time it is shown.
     */
    public void loadIfLazy() {
        Bundle bundle = mLazyLoadBundle;
        if (bundle != null) {
            // Cleared before restoring, so a reload or loadUrl during the restore does not run
            // this again.
            mLazyLoadBundle = null;
            // When restoreState returns null the restore failed, and the saved URL loads instead,
            // if there is one.
            if (mWebView.restoreState(bundle) == null && !TextUtils.isEmpty(mLazyLoadUrl)) {
                loadUrl(mLazyLoadUrl);
            }
            mLazyLoadUrl = null;
        }
    }

    public void loadUrl(String url) {
        // Loading drops any lazy bundle, so getUrl reports the web view's own URL. The title shows
        // the URL until the page's arrives.
        mLazyLoadBundle = null;
        mTitle.setTitle(url);
        mWebView.loadUrl(url);
    }

    public void reload() {
        // Reloading a never-shown tab loads it for the first time.
        if (mLazyLoadBundle != null) {
            loadIfLazy();
        } else {
            mWebView.reload();
        }
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    public void goForward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    /**
     * Stops the page and frees the web view; an incognito tab also drops its history and cache.
     */
    public void onDestroy() {
        // A failure here is ignored, so the web view is still detached and destroyed.
        try {
            mJsInterface.destroy();
        } catch (Throwable ignore) {
        }
        mWebView.stopLoading();
        // The view is removed from its parent before destroy.
        if (mWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        if (mIncognito) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.clearFormData();
        }
        // Listener and bridge are detached before destroy. The tab must not be used after this
        // method.
        mWebView.setDownloadListener(null);
        mWebView.removeJavascriptInterface("JSInterface");
        mWebView.destroy();
        mResources.clear();
        mLastResources.clear();
        mOnCreateWindowMessages.clear();
        mXhrCache.clear();
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public void setRequestHeaders(Map<String, String> headers) {
        // Replaces rather than merges; null leaves the map empty.
        mRequestHeaders.clear();
        if (headers != null) {
            mRequestHeaders.putAll(headers);
        }
    }

    /**
     * Referer for a request started from this tab: the page that was shown when it started (the
     * page before, when the request is for the page itself).
     */
    public String getReferer(String url) {
        String current = mWebView.getCurrentUrlForReferer();
        // A request for the shown page itself, such as a reload, gets the page before as referer.
        if (!TextUtils.isEmpty(url) && url.equals(current)) {
            return mWebView.getPreviousUrl();
        }
        return current;
    }

    /**
     * Headers a request for the URL must carry to be answered as the page's own: the tab's
     * request headers.
     */
    public Map<String, String> getAdditionalHeaders(String url) {
        // A copy, so callers may add headers without changing the tab's.
        return new HashMap<>(mRequestHeaders);
    }

    public void addResource(AdBlockResult result) {
        if (result != null) {
            mResources.add(result);
        }
    }

    public List<AdBlockResult> getResources() {
        synchronized (mResources) {
            return new ArrayList<>(mResources);
        }
    }

    /**
     * A new page keeps the previous page's list aside, so that a download confirmed from that
     * page can bring it back.
     */
    public void clearResources() {
        // Both lists change under the lock of mResources, so a reader never sees the swap half
        // done.
        synchronized (mResources) {
            mLastResources.clear();
            mLastResources.addAll(mResources);
            mResources.clear();
        }
    }

    /**
     * A download link that navigated the tab cleared the list; once the download is confirmed
     * the list of the page it came from is brought back and the download's result added.
     */
    public void restoreResourceListFromLastAfterDownloadConfirm(AdBlockResult result) {
        synchronized (mResources) {
            // The old list comes back only when the new page has recorded nothing yet; otherwise
            // the result is just added.
            if (mResources.isEmpty()) {
                mResources.addAll(mLastResources);
            }
            if (result != null) {
                mResources.add(result);
            }
        }
    }

    /**
     * True when the ad-block engine blocks the link as found on the page.
     */
    public boolean isAd(int tabId, String pageUrl, String link, boolean isGrabbed, Map<String, String> headers,
                        Boolean frame, Boolean media, Boolean xmlHttpRequest) {
        // Without an engine nothing is blocked or recorded.
        if (mAdBlock == null) {
            return false;
        }
        AdBlockResult result = mAdBlock.getNetworkResponse(isGrabbed, tabId, pageUrl, link, false,
                mAdBlock.isBlockAd(pageUrl), headers, frame, media, xmlHttpRequest);
        // Every result is recorded, blocked or not.
        if (result != null) {
            addResource(result);
        }
        return result != null && result.isBlocked();
    }

    public AdBlockResult getAjaxResponse(String pageUrl, String url, boolean blockAd) {
        // Marked as XHR (last argument TRUE); the WebSocket flag stays false.
        return mAdBlock == null ? null : mAdBlock.getNetworkResponse(true, mId, pageUrl, url, false, blockAd, null, null, null, Boolean.TRUE);
    }

    public AdBlockResult getWebSocketResponse(String pageUrl, String url, boolean blockAd) {
        // The WebSocket flag is true and the XHR flag is left null.
        return mAdBlock == null ? null : mAdBlock.getNetworkResponse(true, mId, pageUrl, url, true, blockAd, null, null, null, null);
    }

    public void addXHR2Cache(String pageUrl, String xhrUrl, String responseUrl) {
        // Calls with an empty page or XHR link are ignored.
        if (TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(xhrUrl)) {
            return;
        }
        Set<String> links = mXhrCache.get(pageUrl);
        if (links == null) {
            // Insertion order is kept and each link appears once.
            links = Collections.synchronizedSet(new LinkedHashSet<String>());
            mXhrCache.put(pageUrl, links);
        }
        links.add(xhrUrl);
        // The response URL is added only when it differs, that is after a redirect.
        if (!TextUtils.isEmpty(responseUrl) && !responseUrl.equals(xhrUrl)) {
            links.add(responseUrl);
        }
    }

    public Set<String> getXHRs(String pageUrl) {
        // A null or unknown page gives an empty set; otherwise a copy is taken under the set's
        // lock.
        Set<String> links = pageUrl == null ? null : mXhrCache.get(pageUrl);
        if (links == null) {
            return Collections.emptySet();
        }
        synchronized (links) {
            return new LinkedHashSet<>(links);
        }
    }

    public HitResult getClickHitResult() {
        return mClickHitResult;
    }

    /**
     * Records the link or image the page reported under the last touch.
     */
    public void setHitResult(String url, String src, String linkFromJs, boolean hasHrefAttr) {
        mClickHitResult = new HitResult(url, src, null);
        mClickLinkFromJs = linkFromJs;
        mClickHasHref = hasHrefAttr;
    }

    public String getClickLinkFromJs() {
        return mClickLinkFromJs;
    }

    public boolean isClickHasHref() {
        return mClickHasHref;
    }

    /**
     * Forgets the last touched link; with clearJs also the link the page script reported.
     */
    public void resetHitResult(boolean clearJs) {
        mClickHitResult = new HitResult();
        // The page script's link survives unless clearJs is set.
        mClickHasHref = false;
        if (clearJs) {
            mClickLinkFromJs = null;
        }
    }

    /**
     * Keeps the web view's window-creation message until the user answers the popup sheet; a
     * null message forgets the tag.
     */
    public void setOnCreateWindowMessage(String tag, Message message) {
        // A null tag is ignored. A null message removes the stored one.
        if (tag == null) {
            return;
        }
        if (message == null) {
            mOnCreateWindowMessages.remove(tag);
        } else {
            mOnCreateWindowMessages.put(tag, message);
        }
    }

    public Message consumeOnCreateWindowMessage(String tag) {
        // Removing hands the message out once; a second call with the same tag returns null.
        return tag == null ? null : mOnCreateWindowMessages.remove(tag);
    }

    public void openNewTab(String url, boolean show) {
        // The new tab records this tab as its opener.
        mBrowserPresenter.newTab(url, show, mId, null, null);
    }

    /**
     * Hooks the page's links, XHR and WebSocket calls to the tab's bridge: a touched link is
     * reported (for new windows and downloads), XHR and WebSocket connections are checked against
     * ad-block first and the XHR links are recorded, a long-pressed link is previewed
     * (showPreview), and the loaded page is searched for media links (getVideos).
     */
    public void setupJavascriptListeners(WebView view, String url) {
        // Once the bridge has no tab, nothing is injected.
        if (mJsInterface.getLightningView() == null) {
            return;
        }
        // The __tabHooks flag hooks a page once however often this runs. A blocked XHR is sent to
        // about:blank, and a blocked WebSocket throws to the page. Only loaded XHRs are logged.
        // The element HTML is cut to 2000 characters.
        AppUtils.evaluateScript(view, "(function() {\n" +
                "if (window.__tabHooks) return; window.__tabHooks = true;\n" +
                "var bridge = window.JSInterface; if (!bridge) return;\n" +
                "document.addEventListener('touchstart', function(e) {\n" +
                "  try { var el = e.target; var a = el.closest ? el.closest('a') : null;\n" +
                "    var img = el.closest ? el.closest('img') : null;\n" +
                "    bridge.logAnchorOrImageHit(document.location.href, a ? a.getAttribute('href') || '' : (img ? img.getAttribute('src') || '' : ''),\n" +
                "      el.style ? el.style.backgroundImage || '' : '', el.outerHTML ? el.outerHTML.substring(0, 2000) : '', a ? a.href || '' : '', !!(a && a.hasAttribute('href')));\n" +
                "  } catch (err) {}\n" +
                "}, true);\n" +
                "var open = XMLHttpRequest.prototype.open;\n" +
                "XMLHttpRequest.prototype.open = function(method, xhrUrl) {\n" +
                "  try { var abs = new URL(xhrUrl, document.location.href).href;\n" +
                "    if (!bridge.isAjaxConnectionAllowed(document.location.href, abs)) { xhrUrl = 'about:blank'; }\n" +
                "    else { var self = this; this.addEventListener('load', function() { try { bridge.logXHR(document.location.href, abs, self.responseURL || ''); } catch (err) {} }); }\n" +
                "  } catch (err) {}\n" +
                "  return open.apply(this, [method, xhrUrl].concat(Array.prototype.slice.call(arguments, 2)));\n" +
                "};\n" +
                "if (window.WebSocket) { var WS = window.WebSocket;\n" +
                "  window.WebSocket = function(wsUrl, protocols) {\n" +
                "    if (!bridge.isWebSocketConnectionAllowed(document.location.href, wsUrl)) { throw new Error('blocked'); }\n" +
                "    return protocols === undefined ? new WS(wsUrl) : new WS(wsUrl, protocols);\n" +
                "  }; window.WebSocket.prototype = WS.prototype; }\n" +
                "document.addEventListener('contextmenu', function(e) {\n" +
                "  try { var a = e.target.closest ? e.target.closest('a[href]') : null;\n" +
                "    if (a && /^https?:/i.test(a.href)) { e.preventDefault(); bridge.showPreview(a.href, a.href, document.cookie); }\n" +
                "  } catch (err) {}\n" +
                "}, true);\n" +
                "var videos = function() { try { bridge.getVideos(document.location.href, document.location.href, document.title, document.documentElement.outerHTML); } catch (err) {} };\n" +
                "if (document.readyState === 'complete') { videos(); } else { window.addEventListener('load', videos); }\n" +
                "})();");
    }

    /**
     * The page hands its HTML to the bridge (JSInterface.showHtml): shown in the text viewer, or
     * as a file opened with another app.
     */
    public void viewPageSource(boolean asFile) {
        // The boolean is joined in as the literal true or false.
        AppUtils.evaluateScript(mWebView, "(function() {try {JSInterface.showHtml(document.location.href, document.title, "
                + "document.documentElement.outerHTML, " + asFile + ");} catch (err) {}})();");
    }

    /**
     * The page hands the pages to grab (a JSON array of [link, source], the source empty for the
     * grabber to fetch) with its cookies and user agent to the bridge (JSInterface.grabFiles),
     * which opens the grabber; the page puts in its own source.
     */
    public void grabPages(String pages) {
        // JSONObject.quote makes the pages a valid JS string literal, which the page parses again.
        AppUtils.evaluateScript(mWebView, "(function() {try {var pages = JSON.parse(" + JSONObject.quote(pages) + ");\n"
                + "for (var i = 0; i < pages.length; i++) { if (pages[i][0] === document.location.href) { pages[i][1] = document.documentElement.outerHTML; } }\n"
                + "JSInterface.grabFiles(document.cookie, navigator.userAgent, JSON.stringify(pages));} catch (err) {}})();");
    }

    /**
     * The HTML of the shown page, handed to the callback on the main thread (null when the page
     * gives none).
     */
    public void getPageHtml(final ValueCallback<String> callback) {
        mWebView.evaluateJavascript("document.documentElement.outerHTML", value -> {
            String html = null;
            try {
                // The result comes JSON-encoded. Wrapping it as a one-element array decodes it,
                // e.g. "\"<p>\"" gives <p>. "null" or a parse failure gives null.
                html = value == null || "null".equals(value) ? null : new JSONArray("[" + value + "]").getString(0);
            } catch (Throwable ignore) {
            }
            callback.onReceiveValue(html);
        });
    }

    /**
     * In desktop mode a page's mobile viewport is replaced by a desktop-width one, so the page
     * lays out as on a desktop browser.
     */
    public void setViewPortMetaData(WebView view, String url) {
        // Desktop mode defaults to off here, so the page's own viewport stays unless the user
        // chose desktop.
        if (!isDesktopMode(url, false)) {
            return;
        }
        // A missing viewport tag is created; either way the width becomes 1024.
        AppUtils.evaluateScript(view, "(function() {try {var meta = document.querySelector('meta[name=viewport]');" +
                "if (!meta) {meta = document.createElement('meta'); meta.name = 'viewport'; (document.head || document.documentElement).appendChild(meta);}" +
                "meta.setAttribute('content', 'width=1024');} catch (err) {}})();");
    }
}
