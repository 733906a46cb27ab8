/*
 * Extends WebView to report through canScrollUp whether the page is scrolled below its top or a
 * pinch is in progress. Touch events feed a ScaleGestureDetector and track upward finger movement,
 * while onScrollChanged records whether the page has ever scrolled on its own. Starting a new
 * navigation or reload clears this shared gesture state. Find-in-page falls back to manually kept
 * match counters before Jelly Bean, and incognito mode asks the keyboard not to learn from typed
 * text.
 */
package acr.browser.lightning.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import app.download.DownloadUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A WebView that gives a little more control over scrolling and event
 * triggers which operate the browser GUI.
 */
public class PinchWebview extends WebView implements ScaleGestureDetector.OnScaleGestureListener {
	private ScaleGestureDetector mScaleDetector;
	private float mTouchSlop;
	private volatile boolean mPinching = false;
	private boolean incognito;
	/**
	 * Fallback find state for pre-Jelly Bean, where -1 means no current match and the count is the
	 * last findAll result.
	 */
	private final AtomicInteger currentFindPositionPreJB = new AtomicInteger(-1);
	private final AtomicInteger totalFindCountPreJB = new AtomicInteger(0);
    /**
     * Stays true until the page reports a scroll that is neither programmatic nor ignored, and is
     * set true again by each reset.
     */
    private boolean scrollYIsAlwaysZero = true;
	private boolean youtube = false, programmaticScrollChange = false, mPointerMoved = false;
	private float lastY = 0f;

	public PinchWebview(Context context) {
		super(context);
		init(context);
	}

	public PinchWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PinchWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PinchWebview(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	public PinchWebview(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Checks whether the user is pinching or the WebView is scrolled below the top.
	 * 	  
	 * @return true if the WebView can scroll upwards, false otherwise
	 */
	public boolean canScrollUp() {
		return mPinching || getScrollY() > 0;
	}

	/**
	 * The scale gesture is not consumed.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}

	/**
	 * initialize pinching boolean to true
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Set here but cleared only on ACTION_UP or ACTION_CANCEL, because onScaleEnd leaves it
		// unchanged.
		mPinching = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	/**
	 * We pass the events that this WebView receives to our
	 * ScaleGestureDetector and track pinching and upward pointer movement.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mScaleDetector != null) {
			// The detector sees every event before the switch, so onScaleBegin can set mPinching
			// during this same event.
			mScaleDetector.onTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (!mPointerMoved) {
					// Once true, this stays true until a reset; it is true only when the finger
					// moves up past the touch slop from the last down point. For example, with a
					// slop of 16, down at y=500 and a move to y=480 gives 20 > 16.
					mPointerMoved = (lastY - event.getY()) > mTouchSlop;
				}
				break;
			
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mPinching = false;
				break;
				
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				// If the user has swiped upward before and the page never scrolled by itself, a
				// one-pixel scroll makes getScrollY positive, so canScrollUp reports true.
				if (mPointerMoved && scrollYIsAlwaysZero && getScrollY() <= 0) {
					// The flag keeps onScrollChanged from treating the nudge as a real scroll and
					// clearing scrollYIsAlwaysZero.
					programmaticScrollChange = true;
					scrollTo(0, 1);
					programmaticScrollChange = false;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A change from 1 back to 0, such as undoing the nudge, is ignored, and on YouTube pages
		// no scroll clears the flag.
		if (!programmaticScrollChange && !youtube && (oldt != 1 || t != 0)) {
            scrollYIsAlwaysZero = false;
		}
	}

	private void resetSwipe2RefreshAttributes() {
		programmaticScrollChange = false;
		mPointerMoved = false;
        scrollYIsAlwaysZero = true;
		youtube = false;
	}

	public void destroy2() {
		resetSwipe2RefreshAttributes();
	}

	@Override
	public void loadUrl(String url) {
		// URLs with these prefixes leave the gesture state and YouTube flag untouched, while any
		// other URL starts a fresh page state.
		if (!DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
			resetSwipe2RefreshAttributes();
			youtube = DownloadUtils.isYoutubeUrl(url);
		}
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (!DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
			resetSwipe2RefreshAttributes();
			youtube = DownloadUtils.isYoutubeUrl(url);
		}
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	public void postUrl(String url, byte[] postData) {
		if (!DownloadUtils.startsWithAny(url, "javascript:", "chrome://kill")) {
			resetSwipe2RefreshAttributes();
			youtube = DownloadUtils.isYoutubeUrl(url);
		}
		super.postUrl(url, postData);
	}

	@Override
	public void reload() {
		resetSwipe2RefreshAttributes();
		super.reload();
	}

	/**
	 * Finds {@code text} - defers to
	 * {@link WebView#findAllAsync(String)} when that method exists, implements
	 * fall-back code otherwise.
	 *
	 * @param text     text to highlight
	 * @param listener class to send the result counter to
	 */
	public void findInPage(final String text, final WebViewTextFindListener listener) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        setFindListener(listener::onFindResultReceived);
	        findAllAsync(text);
	    } else {
            // Fall-back implementation for older platforms
            this.totalFindCountPreJB.set(findAll(text));
            // The first match becomes current when any match exists, otherwise -1. The listener is
            // then told that counting is already finished.
            this.currentFindPositionPreJB.set(totalFindCountPreJB.get() > 0 ? 0 : -1);
            listener.onFindResultReceived(currentFindPositionPreJB.get(), totalFindCountPreJB.get(), true);
        }
	}

	public void findNext(boolean next, WebViewTextFindListener listener) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) super.findNext(next);
		// Fall-back implementation for older platforms
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (totalFindCountPreJB.get() > 0) {
				super.findNext(next);
				if (next) {
					// Wraps around in both directions. With 3 matches, moving next from position 2
					// gives 0, and moving back from 0 gives 2.
					if (currentFindPositionPreJB.get() >= totalFindCountPreJB.get() - 1)
						currentFindPositionPreJB.set(0);
					else
						currentFindPositionPreJB.incrementAndGet();
				} else if (currentFindPositionPreJB.get() <= 0) {
					currentFindPositionPreJB.set(totalFindCountPreJB.get() - 1);
				} else
					currentFindPositionPreJB.decrementAndGet();
			} else {
				// With no matches, the position stays -1, but the listener is still notified.
				currentFindPositionPreJB.set(-1);
			}
			listener.onFindResultReceived(currentFindPositionPreJB.get(), totalFindCountPreJB.get(), true);
		}
	}

	@Override
	public synchronized void clearMatches() {
		// Only the fallback counters need clearing, because newer platforms keep find state in the
		// WebView itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			currentFindPositionPreJB.set(-1);
			totalFindCountPreJB.set(0);
		}
		super.clearMatches();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (incognito) {
			// Set after the superclass fills outAttrs, so this flag is added to whatever options
			// the page's editor requested.
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
		}
		return connection;
	}

	public PinchWebview setIncognito(boolean incognito) {
		this.incognito = incognito;
		return this;
	}

	public boolean isPinching() {
		return mPinching;
	}

	public void setYoutube(boolean youtube) {
		// Resetting first clears any earlier gesture state, so the new YouTube flag applies to a
		// fresh state.
		resetSwipe2RefreshAttributes();
		this.youtube = youtube;
	}
}
