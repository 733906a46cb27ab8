// Stand-in for the AppLovin ad SDK (not served): its ad view; it shows nothing, as no ad loads.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

public class AppLovinAdView extends FrameLayout {
    public AppLovinAdView(Context context) {
        super(context);
    }
}
