// Stand-in for the AppLovin ad SDK (not served): the full-screen ad layout base that AppLovinFullscreenLayout
// extends: a container in the ad's activity, and overlays placed by gravity.
package app.download;

import android.view.View;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.impl.adview.n;
import com.applovin.impl.sdk.AppLovinAdBase;

public class BaseFullscreenLayout {
    public final AdController controller;
    public final AppLovinFullscreenActivity activity;
    public final AppSdk sdk;
    public final FrameLayout container;
    public AppLovinAdBase ad;

    public BaseFullscreenLayout(AdController controller, AppLovinFullscreenActivity activity, AppSdk sdk) {
        this.controller = controller;
        this.activity = activity;
        this.sdk = sdk;
        this.container = new FrameLayout(activity);
    }

    public void attachOverlay(View overlay, int gravity, n closeButton) {
        if (overlay != null) {
            container.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        container.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
    }
}
