// Stand-in for the Appodeal ad SDK (not served): its settings are kept as given, and with no ad
// network here every banner request reports no fill to the banner callbacks.
package com.appodeal.ads;

import android.content.Context;

public final class Appodeal {
    public static boolean locationPermissionCheck = true;
    public static boolean sharedAdsInstance;
    public static int autoCacheTypes;
    public static boolean autoCache = true;
    public static int bannerViewId;
    public static boolean initialized;
    public static boolean hasConsent;
    public static BannerCallbacks bannerCallbacks;

    public static void disableLocationPermissionCheck() {
        locationPermissionCheck = false;
    }

    public static void setSharedAdsInstanceAcrossActivities(boolean shared) {
        sharedAdsInstance = shared;
    }

    public static void setAutoCache(int adTypes, boolean enabled) {
        autoCacheTypes = adTypes;
        autoCache = enabled;
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    public static void initialize(Context context, String appKey, int adTypes, boolean consent) {
        initialized = true;
        hasConsent = consent;
        reportNoFill();
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
        // Reports no fill at once, where Appodeal calls back only after a load attempt.
        reportNoFill();
    }

    private static void reportNoFill() {
        if (initialized && bannerCallbacks != null) {
            bannerCallbacks.onBannerFailedToLoad();
        }
    }
}
