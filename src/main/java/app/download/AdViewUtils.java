package app.download;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.applovin.impl.sdk.utils.StringUtils;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;

public class AdViewUtils {

    /**
     * Returns whether or not the specified attribute set requested to load an ad immediately.
     */
    public static boolean shouldLoadAdOnCreate(final AttributeSet attrs) {
        // A missing attribute set, or one without the flag, means no load on create.
        return (attrs != null) && attrs.getAttributeBooleanValue( "http://schemas.applovin.com/android/1.0", "loadAdOnCreate", false );
    }

    /**
     * @return true if given view will get overlayed on top of the host application
     */
    public static boolean isOverlayWindow(final View view) {
        // Without window layout params on the root view, the type cannot be read, so the view
        // counts as not overlayed.
        if ( view == null || view.getRootView() == null || !(view.getRootView().getLayoutParams() instanceof WindowManager.LayoutParams) )
        {
            return false;
        }

        final int windowType = ((WindowManager.LayoutParams) view.getRootView().getLayoutParams()).type;

        return ( windowType == WindowManager.LayoutParams.TYPE_PHONE
                || windowType == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE
                || windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                || windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                || windowType == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
                || ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && windowType == 2038 /*TYPE_APPLICATION_OVERLAY*/ ) );
    }

    public static AppLovinAdSize getAdSize(final AttributeSet attrs) {
        if ( attrs == null )
        {
            return null;
        }

        AppLovinAdSize appLovinAdSize = null;

        final String adSize = attrs.getAttributeValue( "http://schemas.applovin.com/android/1.0", "size" );

        // Only a valid size string is parsed; a missing or invalid one leaves the result null.
        if ( StringUtils.isValidString( adSize ) )
        {
            appLovinAdSize = AppLovinAdSize.fromString( adSize );
        }

        return appLovinAdSize;
    }

    /**
     * Returns {@link MaxAdFormat#LEADER} on tablets, otherwise {@link MaxAdFormat#BANNER}.
     */
    public static MaxAdFormat getAdFormat(final Context context) {
        return AppLovinSdkUtils.isTablet( context ) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
    }

    /**
     * Removes every child of the group except the given view; removes all children if the view is not in the group.
     */
    public static void removeAdViewFromGroup(final ViewGroup adViewParent, final View adView) {
        if ( adViewParent == null ) return;

        final int adIndex = adViewParent.indexOfChild( adView );
        // A view that is not a child yields -1, so the whole group is cleared.
        if ( adIndex == -1 )
        {
            adViewParent.removeAllViews();
        }
        else
        {
            // Drops the children before the ad first; after that the ad sits at index zero.
            adViewParent.removeViews( 0, adIndex );
            // Then drops everything after index zero, leaving the ad as the only child. With five
            // children and the ad at index 2, the first call removes two, and this call removes
            // the remaining two.
            adViewParent.removeViews( 1, adViewParent.getChildCount() - 1 );
        }
    }
}
