/*
 * Shows a short-lived message bar with an optional action button and hides it on a main-thread
 * timer. Every show() or hide() first cancels any pending timer, so only the latest request
 * decides when the bar disappears, and destroy() drops it entirely. Visibility changes go through
 * a helper that acts only on a real change and then copies the same visibility to the registered
 * additional views. The overridden setVisibility reports every change to the visibility callback.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import idm.internet.download.manager.adm.lite.R;

import java.util.HashSet;
import java.util.Set;

public class SnackView extends LinearLayout {
    private volatile boolean initialized = false;
    private TextView title;
    private TextView action;
    /**
     * Main-looper handler that holds the pending auto-hide; each removeCallbacksAndMessages(null)
     * clears everything queued on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<View> additionalViews = new HashSet<>();
    private VisibilityCallback visibilityCallback;

    public SnackView(Context context) {
        super(context);
    }

    public SnackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SnackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibilityCallback != null) visibilityCallback.onVisibility(this, visibility);
    }

    /**
     * Returns false and leaves the additional views untouched when the view already has that
     * visibility.
     */
    private boolean setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            for (View v : additionalViews) {
                v.setVisibility(visibility);
            }
            return true;
        }
        return false;
    }

    private void setupSnackView() {
        try {
            if (initialized) return;
            title = findViewById(R.id.title);
            action = findViewById(idm.internet.download.manager.adm.lite.R.id.action);
            initialized = true;
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Binds title and action once the layout's children exist; show() repeats the call in case
        // they were not bound then.
        setupSnackView();
    }

    public void setVisibilityCallback(VisibilityCallback visibilityCallback) {
        this.visibilityCallback = visibilityCallback;
    }

    public void addAdditionalView(View view) {
        if (view != null) additionalViews.add(view);
    }

    public void show(CharSequence value, CharSequence actionText, Runnable actionRunnable, int duration) {
        show(value, actionText, actionRunnable, duration, INVISIBLE);
    }

    public void show(CharSequence value, CharSequence actionText, Runnable actionRunnable, int duration, int goneWith) {
        setupSnackView();
        title.setText(value);
        // A working button needs both the text and the runnable; otherwise the label and any
        // earlier click handler are cleared.
        if (!TextUtils.isEmpty(actionText) && actionRunnable != null) {
            action.setText(actionText);
            action.setOnClickListener(v -> {
                // Tapping the action cancels the timer and hides the bar before running the
                // runnable.
                mHandler.removeCallbacksAndMessages(null);
                setVisibility(this, goneWith);
                actionRunnable.run();
            });
        } else {
            action.setText(null);
            action.setOnClickListener(null);
        }
        mHandler.removeCallbacksAndMessages(null);
        // The delay below is the larger of duration and 3000, e.g. 1500 waits 3000 ms while 5000
        // waits 5000 ms.
        setVisibility(this, VISIBLE);
        // shown for at least three seconds
        mHandler.postDelayed(() -> setVisibility(this, goneWith), Math.max(duration, 3000));
    }

    public void hide() {
        hide(INVISIBLE);
    }

    /**
     * goneWith is the visibility used for hiding, INVISIBLE in the one-argument forms, so the
     * caller chooses whether the bar keeps its layout space.
     */
    public void hide(int goneWith) {
        mHandler.removeCallbacksAndMessages(null);
        setVisibility(this, goneWith);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public interface VisibilityCallback {
        void onVisibility(SnackView view, int visibility);
    }
}
