// Stand-in for the Appodeal ad SDK (not served): told when the app's state changes.
package com.appodeal.ads.unified;

import android.app.Activity;

import com.appodeal.ads.utils.app.AppState;

public interface UnifiedAppStateChangeListener {
    void onAppStateChanged(Activity activity, AppState appState, boolean isAdActivity);
}
