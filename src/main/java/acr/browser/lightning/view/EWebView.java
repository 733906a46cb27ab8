package acr.browser.lightning.view;

import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.utils.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import app.download.AppUtils;
import app.download.JsonHelper;
import app.download.DownloadUtils;
import app.download.PopupInfo;
import app.download.WebSettingsHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ViewConstructor")
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class EWebView extends WebView implements ScaleGestureDetector.OnScaleGestureListener {

    // Scroll offsets keyed by URL. saveScrollPosition stores one offset under up to three keys
    // (tracked, original and WebView URL), so a lookup by any of them finds it.
    private final Map<String, Integer> scrollPositions = new ConcurrentHashMap<>();
    // Set when a scale gesture begins and cleared on ACTION_UP or ACTION_CANCEL; while it is true,
    // canScrollUp reports true.
    private volatile boolean mPinching = false;
    private ScaleGestureDetector mScaleDetector;
    private LightningView mLightningView;
    private ProxyUtils mProxyUtils;
    // Stays true until a scroll that this class did not make, that is not on a YouTube page and is
    // not the 1-to-0 return from the nudge; each navigation sets it back to true.
    private boolean scrollYIsAlwaysZero = true;
    private boolean incognito;
    // True only around the scrollTo(0, 1) in onTouchEvent, so onScrollChanged does not count that
    // scroll as a user scroll.
    private boolean programmaticScrollChange = false;
    private String previousUrl;
    private String currentUrl;
    // Matches currentUrl, except that setCurrentUrl with setRef false leaves it unchanged.
    private String currentUrlForReferer;
    private PopupInfo popupInfo;
    private float mTouchSlop;
    private boolean mPointerMoved = false;
    private float lastY = 0;
    private boolean youtube = false;
    // Find state used only before Jelly Bean: the current match index (-1 when there is none) and
    // the total count. Later versions report both through the find listener.
    private final AtomicInteger currentFindPositionPreJB = new AtomicInteger(-1);
    private final AtomicInteger totalFindCountPreJB = new AtomicInteger(0);


    public EWebView(Context context) {
        super(context);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init(context);
    }

    @SuppressLint("RequiresFeature")
    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, this);
        // The finger must travel upward by more than this distance before mPointerMoved is set.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Safe browsing is only ever switched off here; when the setting is enabled, the WebView
        // default is left alone.
        if (!DownloadUtils.getSettings(context).isSafeBrowsingEnabled()) {
            setSafeBrowsingEnabled(false);
        }
    }

    // Runs at the start of each navigation and reload, so swipe state from the previous page does
    // not carry over.
    private void resetSwipe2RefreshAttributes() {
        this.programmaticScrollChange = false;
        this.mPointerMoved = false;
        this.scrollYIsAlwaysZero = true;
        this.youtube = false;
    }

    private void setProxy() {
        // Any Throwable, including one from a null mLightningView, is swallowed so a proxy problem
        // does not stop the load that follows.
        try {
            if (mProxyUtils != null) {
                mProxyUtils.updateProxySettings(mLightningView.getAppActivity(), false);
            }
        } catch (Throwable e) {
        }
    }

    public boolean canScrollUp() {
        // A pinch counts as scrollable content even at the top of the page.
        return mPinching || getScrollY() > 0;
    }

    @Override
    public synchronized void clearMatches() {
        // Only the pre-Jelly Bean counters need resetting; later versions keep no counters in this
        // class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            currentFindPositionPreJB.set(-1);
            totalFindCountPreJB.set(0);
        }
        super.clearMatches();
    }

    public void destroy2() {
        resetSwipe2RefreshAttributes();
        try {
            scrollPositions.clear();
        } catch (Throwable ignored) {
        }
        mLightningView = null;
    }

    public void findInPage(final String query, final WebViewTextFindListener findListener) {
        // From Jelly Bean on, the search runs asynchronously and the platform calls the listener
        // with each result. Older versions search synchronously and call the listener once with
        // isDone true, for example (0, 3, true) for three matches or (-1, 0, true) for none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setFindListener(findListener::onFindResultReceived);
            findAllAsync(query);
        } else {
            totalFindCountPreJB.set(findAll(query));
            currentFindPositionPreJB.set(totalFindCountPreJB.get() > 0 ? 0 : -1);
            findListener.onFindResultReceived(currentFindPositionPreJB.get(), totalFindCountPreJB.get(), true);
        }
    }

    public void findNext(final boolean forward, final WebViewTextFindListener listener) {
        // super.findNext runs on every version. Older versions then wrap the index by hand: with 3
        // matches, forward from 2 goes to 0 and backward from 0 goes to 2.
        super.findNext(forward);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (totalFindCountPreJB.get() > 0) {

                if (forward) {
                    if (currentFindPositionPreJB.get() >= totalFindCountPreJB.get() - 1) {
                        currentFindPositionPreJB.set(0);
                    } else {
                        currentFindPositionPreJB.incrementAndGet();
                    }
                } else {
                    if (currentFindPositionPreJB.get() <= 0) {
                        currentFindPositionPreJB.set(totalFindCountPreJB.get() - 1);
                    } else {
                        currentFindPositionPreJB.decrementAndGet();
                    }
                }
            } else {
                currentFindPositionPreJB.set(-1);
            }
            listener.onFindResultReceived(currentFindPositionPreJB.get(), totalFindCountPreJB.get(), true);
        }
    }

    public String getCurrentOrPreviousUrl() {
        // Falls back to previousUrl when no real page is tracked (the URL is empty or
        // about:blank).
        if (TextUtils.isEmpty(currentUrl) || "about:blank".equals(currentUrl)) {
            return DownloadUtils.cleanUrl(previousUrl);
        }
        return DownloadUtils.cleanUrl(currentUrl);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getCurrentUrlForReferer() {
        return currentUrlForReferer;
    }

    public String getNextUrl() {
        try {
            // Reads a snapshot of the history. Any failure, for example at the end of the list,
            // returns null instead of throwing.
            WebBackForwardList mWebBackForwardList = copyBackForwardList();
            return mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() + 1).getUrl();
        } catch (Throwable t) {
            return null;
        }
    }

    public PopupInfo getPopupInfo() {
        return popupInfo;
    }

    public String getPreviousUrl() {
        try {
            WebBackForwardList mWebBackForwardList = copyBackForwardList();
            // Same as getNextUrl, but one entry back.
            return mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
        } catch (Throwable t) {
            return null;
        }
    }

    public Integer getScrollPosition(Set<String> urls) {
        try {
            // Only the first element in the set's iteration order is looked up and any other URLs
            // are ignored. null means no stored offset, an empty set or a failure.
            Iterator<String> iterator = urls.iterator();
            if (iterator.hasNext()) {
                return scrollPositions.get(iterator.next());
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public Map<String, Integer> getScrollPositions() {
        // Returns the live map, so changes the caller makes affect this view.
        return scrollPositions;
    }

    @Override
    public String getUrl() {
        // The raw platform URL goes through cleanUrlWithFallback with currentUrl as the fallback;
        // getUrlSuper returns it unprocessed.
        final String url = super.getUrl();
        return DownloadUtils.cleanUrlWithFallback(url, currentUrl);
    }

    public String getUrlSuper() {
        return super.getUrl();
    }

    public void loadJavaScript(final String url) {
        // Calls WebView's loadUrl directly, so the overridden loadUrl's URL tracking, proxy and
        // header logic are skipped.
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
        // Keeps script injections and the kill URL from overwriting the tracked URL state.
        if (!DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
            setProxy();
            resetSwipe2RefreshAttributes();
            // Runs while currentUrl still names the outgoing page, so that page's stored offsets
            // are dropped.
            removeScrollPosition();
            // previousUrl has to be captured before currentUrl is overwritten.
            previousUrl = currentUrl;
            currentUrl = url;
            currentUrlForReferer = url;
            youtube = DownloadUtils.isYoutubeUrl(url);
            setProperUserAgentAndOtherSettings(url);
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    public void loadUrlButKeepScrollPosition(final String url, final Map<String, String> additionalHttpHeaders) {
        // Same steps as the two-argument loadUrl, except removeScrollPosition is skipped, so the
        // outgoing page's offset survives.
        if (!DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
            setProxy();
            resetSwipe2RefreshAttributes();
            previousUrl = currentUrl;
            currentUrl = url;
            currentUrlForReferer = url;
            youtube = DownloadUtils.isYoutubeUrl(url);
            setProperUserAgentAndOtherSettings(url);
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (incognito) {
            // In incognito, asks the keyboard not to learn from what is typed.
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }
        return ic;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false tells the detector the event was not handled, so it keeps accumulating
        // the scale. WebView still does its own zoom in super.onTouchEvent.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mPinching = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A scroll from 1 to 0 is ignored because it is the return from the nudge in onTouchEvent.
        // Programmatic scrolls and YouTube pages never clear the flag.
        if (!programmaticScrollChange && !youtube && !(oldt == 1 && t == 0)) {
            scrollYIsAlwaysZero = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Once the user has dragged upward, if the page has never truly scrolled and sits
                // at the top, it is moved to y=1. That makes getScrollY positive for canScrollUp,
                // and programmaticScrollChange keeps the move from clearing scrollYIsAlwaysZero.
                if (mPointerMoved && scrollYIsAlwaysZero && getScrollY() <= 0) {
                    programmaticScrollChange = true;
                    scrollTo(0, 1);
                    programmaticScrollChange = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPointerMoved) {
                    // Only upward travel from the ACTION_DOWN point counts: with a slop of 24,
                    // moving from y=500 to y=470 gives 30 and sets the flag. The flag stays set
                    // until the next reset.
                    mPointerMoved = (lastY - event.getY()) > mTouchSlop;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mPinching = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void postUrl(final String url, final byte[] postData) {
        if (!DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
            setProxy();
            resetSwipe2RefreshAttributes();
            removeScrollPosition();
            previousUrl = currentUrl;
            currentUrl = url;
            currentUrlForReferer = url;
            youtube = DownloadUtils.isYoutubeUrl(url);
            setProperUserAgentAndOtherSettings(url);
        }
        super.postUrl(url, postData);
    }

    @Override
    public void reload() {
        resetSwipe2RefreshAttributes();
        // With the desktop user agent, settings come from the cleaned live URL; otherwise they
        // come from the tracked currentUrl. Both paths run before the reload starts.
        if (DownloadUtils.getPreferences(getContext()).isDesktopUserAgent()) {
            setProperUserAgentAndOtherSettings(getUrl());
        } else {
            setProperUserAgentAndOtherSettings(currentUrl);
        }
        super.reload();
    }

    public void removeScrollPosition() {
        try {
            final String originalUrl = super.getOriginalUrl();
            final String url = super.getUrl();
            // Gathers the same three keys saveScrollPosition may have used, so every copy is
            // removed; the set merges keys that coincide. Failures are ignored.
            final Set<String> urls = new HashSet<>(3);
            if (!TextUtils.isEmpty(currentUrl)) {
                urls.add(currentUrl);
            }
            if (!TextUtils.isEmpty(originalUrl)) {
                urls.add(originalUrl);
            }
            if (!TextUtils.isEmpty(url)) {
                urls.add(url);
            }
            for (final String u : urls) {
                scrollPositions.remove(u);
            }
        } catch (Throwable e) {
        }
    }

    public void saveScrollPosition() {
        try {
            final int sY = getScrollY();
            if (!TextUtils.isEmpty(currentUrl) && !DownloadUtils.startsWithAny(currentUrl, "javascript:", "chrome://kill")) {
                scrollPositions.put(currentUrl, sY);
            }
            final String originalUrl = super.getOriginalUrl();
            if (!TextUtils.isEmpty(originalUrl) && !DownloadUtils.startsWithAny(originalUrl, "javascript:", "chrome://kill")) {
                scrollPositions.put(originalUrl, sY);
            }
            final String url = super.getUrl();
            if (!TextUtils.isEmpty(url) && !DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
                scrollPositions.put(url, sY);
            }
        } catch (Throwable e) {
        }
    }

    public void setCurrentUrl(String url, boolean setRef) {
        // Updates URL tracking only: it does no load, proxy, user-agent or scroll-position work.
        if (!DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
            resetSwipe2RefreshAttributes();
            previousUrl = currentUrl;
            currentUrl = url;
            if (setRef) {
                currentUrlForReferer = url;
            }
            youtube = DownloadUtils.isYoutubeUrl(url);
        }
    }

    public EWebView setIncognito(boolean incognito) {
        this.incognito = incognito;
        return this;
    }

    public void setLightningView(final LightningView lightningView, final ProxyUtils proxyUtils) {
        // Must be called before loads, because setProperUserAgentAndOtherSettings and loadUrl
        // dereference mLightningView.
        mLightningView = lightningView;
        mProxyUtils = proxyUtils;
    }

    public void setPopupInfo(PopupInfo popupInfo) {
        this.popupInfo = popupInfo;
    }

    public void setProperUserAgentAndOtherSettings(String url) {
        // Incognito comes from mLightningView, not from this view's own incognito field.
        AppUtils.applyUserAgentAndSettings(mLightningView, url, mLightningView.isIncognito(), true);
    }

    public void setSafeBrowsingEnabled(boolean isEnabled) {
        try {
            // Applied only when AppUtils reports the SAFE_BROWSING_ENABLE feature; any error is
            // swallowed.
            if (AppUtils.isFeatureEnabled("SAFE_BROWSING_ENABLE")) {
                WebSettingsHelper.setSafeBrowsing(getSettings(), isEnabled);
            }
        } catch (Throwable e) {
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public EWebView setScrollPositions(Map<String, Integer> positions) {
        // Replaces the whole contents. ConcurrentHashMap rejects null keys or values with a
        // NullPointerException, which is thrown after the clear.
        scrollPositions.clear();
        scrollPositions.putAll(positions);
        return this;
    }

    @Override
    public void loadUrl(final String url) {
        // notClean is true for normal pages, which get URL tracking and, when the platform
        // supports it, per-URL request headers.
        final boolean notClean = !DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill");
        if (notClean) {
            setProxy();
            resetSwipe2RefreshAttributes();
            removeScrollPosition();
            previousUrl = currentUrl;
            currentUrl = url;
            currentUrlForReferer = url;
            youtube = DownloadUtils.isYoutubeUrl(url);
            setProperUserAgentAndOtherSettings(url);
        }
        if (notClean && Utils.doesSupportHeaders()) {
            try {
                // Copied so the per-URL edits do not change mLightningView's header map.
                final Map<String, String> requestHeaders = new HashMap<>(mLightningView.getRequestHeaders());
                if (DownloadUtils.getSettings(mLightningView.getAppActivity()).shouldSendRequestedWith(url, true)) {
                    // If the header should be sent: a configured custom value is used, an empty
                    // custom value removes the header, and otherwise the header is sent empty. If
                    // it should not be sent, some URLs still get it set empty.
                    if (DownloadUtils.shouldUseCustomRequestedWith(url)) {
                        final String customRequestedWith = DownloadUtils.getSettings(mLightningView.getAppActivity()).getRequestedWithValue();
                        if (TextUtils.isEmpty(customRequestedWith)) {
                            requestHeaders.remove("X-Requested-With");
                        } else {
                            requestHeaders.put("X-Requested-With", customRequestedWith);
                        }
                    } else {
                        requestHeaders.put("X-Requested-With", "");
                    }
                } else if (DownloadUtils.shouldEmptyRequestedWith(url)) {
                    requestHeaders.put("X-Requested-With", "");
                }
                // DNT and Save-Data are removed explicitly when not wanted, in case the default
                // headers carry them.
                if (DownloadUtils.getSettings(mLightningView.getAppActivity()).shouldSendDnt(url, true)) {
                    requestHeaders.put("DNT", "1");
                } else {
                    requestHeaders.remove("DNT");
                }
                if (DownloadUtils.getSettings(mLightningView.getAppActivity()).shouldSendSaveData(url, true)) {
                    requestHeaders.put("Save-Data", "1");
                } else {
                    requestHeaders.remove("Save-Data");
                }
                super.loadUrl(url, requestHeaders);
            } catch (Throwable t) {
                // Fallback to a load without headers; the URL tracking above has already been
                // updated.
                super.loadUrl(url);
            }
        } else {
            super.loadUrl(url);
        }
    }
}
