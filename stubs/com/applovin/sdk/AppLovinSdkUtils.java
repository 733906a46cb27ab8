// Stand-in for the AppLovin ad SDK (not served): tells a tablet by its smallest screen width.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkUtils {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
