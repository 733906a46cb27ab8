// Stand-in for the AppLovin ad SDK (not served): the SDK instance that the app's copies of its internals
// (AdEventTracker, AdBidInfo, AppLovinFullscreenLayout) are handed. Nothing creates one here.
package app.download;

import android.content.Context;

public interface AppSdk {
    AdTimings getTimings();

    EventLogger getEventLogger();

    long getSessionStartMillis();

    Context getContext();

    ActivityTracker getActivityTracker();
}
