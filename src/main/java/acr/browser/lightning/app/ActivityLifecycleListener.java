/*
 * Forwards activity and whole-app lifecycle changes to the download helpers. Each activity is
 * reported to AppUtils as started when resumed and as ended when stopped or destroyed, keyed by
 * its class name. As a process-level LifecycleObserver it also flips the shared
 * AppUtils.foreground flag and, on KitKat and later, starts or stops BidCache.
 */
package acr.browser.lightning.app;

import acr.browser.lightning.utils.MemoryLeakUtils;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.download.AppUtils;
import app.download.BidCache;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private static final String TAG = "ActivityLifecycle";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
      AppUtils.onActivityStart(activity, activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppUtils.onActivityEnd(activity, activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Reported here as well as in onActivityStopped, and then the activity's served view is
        // cleared through MemoryLeakUtils.
        AppUtils.onActivityEnd(activity, activity.getClass().getName());
        try {
          // Any failure while clearing is swallowed, so destroying the activity is never
          // interrupted by it.
          MemoryLeakUtils.clearNextServedView(activity, BrowserApp.get(activity));
        }catch (Throwable e){
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        AppUtils.foreground.set(true);
      // The flag is set first on every transition; the cache is started only if it was already
      // initialized, so this path never starts one that is not set up.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BidCache.isInitialized()) {
        BidCache.getInstance(AppUtils.appContext).start(false);
      }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        AppUtils.foreground.set(false);
            // Mirrors onMoveToForeground: the flag is always cleared, but the cache is stopped
            // only when it is initialized.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BidCache.isInitialized()) {
                BidCache.getInstance(AppUtils.appContext).stop(false);
            }
    }
}
