/*
 * Keeps track of the most recently resumed activity and of the one that is resumed right now, by
 * registering for app-wide activity lifecycle callbacks. It forwards each callback, unchanged, to
 * every registered listener. The constructor takes its starting state from the given context when
 * that context is an Activity. Weak references let tracked activities be garbage collected.
 */
package app.download;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final List<ActivityListener> listeners;
    // Last activity that was resumed (or the constructing activity)
    public WeakReference<Activity> currentRef;
    // Activity that is currently resumed; cleared on pause
    public WeakReference<Activity> focusedRef;

    public ActivityTracker(Context context) {
        listeners = Collections.synchronizedList(new ArrayList<>());
        // Empty references, rather than null fields, let the getters return null instead of
        // throwing before any activity is seen.
        currentRef = new WeakReference<>(null);
        focusedRef = new WeakReference<>(null);

        if (context instanceof Activity) {
            Activity active = (Activity) context;
            currentRef = new WeakReference<>(active);
            // At construction only an activity that has window focus counts as focused; otherwise
            // focus stays empty until the next resume.
            if (active.hasWindowFocus()) {
                focusedRef = currentRef;
            }
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Iterating over a copy means a listener that adds or removes listeners during dispatch
        // cannot trigger a ConcurrentModificationException on the shared list.
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause clears only the focus. currentRef still holds the paused activity, so it remains
        // current until the next resume.
        focusedRef = new WeakReference<>(null);
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Both fields point to the same WeakReference object.
        focusedRef = currentRef = new WeakReference<>(activity);
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onActivityStopped(activity);
        }
    }

    public void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null if no activity was seen or the last one has been garbage collected.
     */
    public Activity getCurrentActivity() {
        return currentRef.get();
    }

    public Activity getFocusedActivity() {
        return focusedRef.get();
    }
}
