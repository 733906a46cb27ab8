/*
 * An immutable event holding a banner and the hash code of the activity it targets. BannerView
 * hides itself when the banner is null and the hash is null or matches its own activity.
 */
package acr.browser.lightning.view;

import app.download.BannerDetail;

public class DefaultBannerCallback {
    private final Integer activityHashCode;

    private final BannerDetail bannerInfo;

    public DefaultBannerCallback(Integer activityHashCode, BannerDetail bannerInfo) {
        this.activityHashCode = activityHashCode;
        this.bannerInfo = bannerInfo;
    }

    public Integer getActivityHashCode() {
        return activityHashCode;
    }

    public BannerDetail getBannerInfo() {
        return bannerInfo;
    }
}
