/*
 * Banner view that tells BannerManager, for the hosting activity, whether the ad is showing each
 * time setVisibility is called, before the change is applied.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.BannerManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.appodeal.ads.BannerView;

import app.download.DownloadUtils;

/**
 * Notifies the BannerManager when the visibility of this banner view changes.
 */
public class AppodealBannerView extends BannerView {

  public AppodealBannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setVisibility (int visibility) {
    BannerManager.getInstance().setNetworkAdShowingAndNotify(DownloadUtils.getActivity(getContext()), 
          visibility == View.VISIBLE);
    super.setVisibility(visibility);
  }
  
  /**
   * Changes visibility without notifying BannerManager, so its showing flag stays as it was.
   */
  public void setVisibilitySuper(int visibility) {
    super.setVisibility(visibility);
  }
}
