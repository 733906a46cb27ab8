// Stand-in for the AppLovin ad SDK (not served): an ad as the app's copies of its internals read it. The stand-in
// SDK never loads one.
package com.applovin.impl.sdk;

import android.view.View;

public abstract class AppLovinAdBase {
    public enum Source { UNKNOWN, REGULAR, BIDDING }

    public abstract Source getSource();

    public abstract long getCreatedAtMillis();

    public abstract long getFetchLatencyMillis();

    public abstract long getFetchResponseSize();

    public abstract boolean isLeftAligned();

    public abstract View getOverlayView();
}
