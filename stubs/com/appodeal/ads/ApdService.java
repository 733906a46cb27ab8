// Stand-in for the Appodeal ad SDK (not served): the base of its pluggable services (EventService extends it).
package com.appodeal.ads;

import android.content.Context;

import com.appodeal.ads.unified.UnifiedAppStateChangeListener;

public abstract class ApdService {
    public final String name;
    public final String version;
    public final String adapterVersion;

    public ApdService(String name, String version, String adapterVersion) {
        this.name = name;
        this.version = version;
        this.adapterVersion = adapterVersion;
    }

    public abstract void onInitialize(Context context, ApdServiceInitParams params, ApdServiceInitializationListener listener);

    public abstract void setLogging(boolean enabled);

    public abstract ApdServiceEventsHandler createEventsHandler(Context context);

    public abstract UnifiedAppStateChangeListener getAppStateChangeListener();

    public void log(String action, String details) {
        android.util.Log.d(name, action + ": " + details);
    }
}
