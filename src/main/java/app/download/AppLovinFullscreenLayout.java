/*
 * Builds the fullscreen ad screen. The ad view goes into the inherited container, and an optional
 * close-button overlay is pinned to the top corner on the ad's aligned side. The container then
 * becomes the activity's content.
 */
package app.download;

import android.view.Gravity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.impl.adview.n;

public class AppLovinFullscreenLayout extends BaseFullscreenLayout
{

    public AppLovinFullscreenLayout(AdController adController, AppLovinFullscreenActivity fullscreenActivity, AppSdk sdk)
    {
        super( adController, fullscreenActivity, sdk );
    }

    public void attachAdView(n closeButton, AppLovinAdView adView)
    {
        // Add the ad view
        container.addView( adView );

        if ( closeButton != null )
        {
            // Figure out alignment of close button
            int gravity = Gravity.TOP;

            // Left-aligned ads get the close button at top-left and all others get it at
            // top-right, for example TOP|RIGHT.
            if ( ad.isLeftAligned() )
            {
                gravity |= Gravity.LEFT;
            }
            else
            {
                gravity |= Gravity.RIGHT;
            }

            attachOverlay( ad.getOverlayView(), gravity, closeButton );
        }

        // This is set last, after any overlay is attached. With a null close button, only the ad
        // view is shown.
        activity.setContentView( container );
    }
}
