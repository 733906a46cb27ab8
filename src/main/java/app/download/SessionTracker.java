/*
 * Configures the Appodeal ad library once, when the object is constructed, and forwards banner
 * load results to the app's event bus. All of this runs inside a catch of Throwable, so a failure
 * leaves setup partly done and reports nothing to the caller.
 */
package app.download;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.view.BannerCallback;

import android.os.Build;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;

import idm.internet.download.manager.adm.lite.R;

import java.util.Random;

public class SessionTracker {
    public final Random random = new Random();

    public SessionTracker(ActivityHandler status) {
        try {
            // The bid cache is started only on API level 19 and above.
            if (Build.VERSION.SDK_INT >= 19) {
                BidCache.getInstance(AppUtils.appContext).start(false);
            }
            Appodeal.disableLocationPermissionCheck();
            Appodeal.setSharedAdsInstanceAcrossActivities(true);
            Appodeal.setAutoCache(643, false);
            Appodeal.setBannerViewId(R.id.appodealBannerView);
            // The final argument is true only when status is NOT_REQUIRED or GRANTED.
            Appodeal.initialize(AppUtils.appContext, "YOUR_APPODEAL_APP_KEY", 4, status == ActivityHandler.NOT_REQUIRED || status == ActivityHandler.GRANTED);
            // Only load success and load failure are acted on, posting a BannerCallback with true
            // or false; any error while posting is swallowed.
            Appodeal.setBannerCallbacks(new BannerCallbacks() {
                public void onBannerLoaded(int height, boolean isPrecache) {
                    try {
                        BrowserApp.getBus(AppUtils.appContext).post(new BannerCallback(true));
                    } catch (Throwable ex) {
                    }
                }

                public void onBannerFailedToLoad() {
                    try {
                        BrowserApp.getBus(AppUtils.appContext).post(new BannerCallback(false));
                    } catch (Throwable ex) {
                    }
                }

                public void onBannerShown() {
                }

                public void onBannerShowFailed() {
                }

                public void onBannerClicked() {
                }

                public void onBannerExpired() {
                }
            });
        } catch (Throwable th) {
        }
    }
}
