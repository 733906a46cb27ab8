package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;

/**
 * A house banner row of banner_details: what the banner shows (icon, title, action text, colours),
 * where it leads (url, package, deep link), when it is shown (countries, refresh interval, shown
 * counter) and whether it is switched off.
 */
public class BannerDetail {
    public long id;
    public long shownCounter;
    public String icon;
    public String title;
    public String actionText;
    public String bgColor;
    public String actionBgColor;
    public String titleTextColor;
    public String actionTextColor;
    public int refInterval;
    public boolean disable;
    public String url;
    public String packageName;
    public String tracking;
    public boolean ignoreInstalled;
    public String countries;
    public String originalPackageName;
    public String deepLink;
    public boolean strictCountry;
    public int version;
    public boolean ad;

    public BannerDetail() {
    }

    /** A banner can be shown when it has a title and an address to open. */
    public boolean isValid() {
        // Only title and url are checked; disable, countries and the counters are left to the
        // caller.
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getShownCounter() {
        return shownCounter;
    }

    public void setShownCounter(long shownCounter) {
        this.shownCounter = shownCounter;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
        // Drops the cached bitmap so the next getIconBitmap decodes the new icon instead of
        // showing the old one.
        this.iconBitmap = null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getActionBgColor() {
        return actionBgColor;
    }

    public void setActionBgColor(String actionBgColor) {
        this.actionBgColor = actionBgColor;
    }

    public String getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(String titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    /** The action text colour as stored (a colour string such as "#FFFFFF"). */
    public String getATextColor() {
        return actionTextColor;
    }

    /** The action text colour as a colour int; 0 when unset or not a colour. */
    public int getActionTextColor() {
        return parseColor(actionTextColor);
    }

    /** The banner's background colour as a colour int; 0 when unset or not a colour. */
    public int getBackgroundColor() {
        return parseColor(bgColor);
    }

    /** The title colour as a colour int; 0 when unset or not a colour. */
    public int getTitleColor() {
        return parseColor(titleTextColor);
    }

    /** The action button colour as a colour int; 0 when unset or not a colour. */
    public int getActionColor() {
        return parseColor(actionBgColor);
    }

    /** Decoded once from the base64 icon; null when there is no icon or it can't be decoded. */
    public transient Bitmap iconBitmap;

    public Bitmap getIconBitmap() {
        // A failed decode leaves iconBitmap null, so every later call tries to decode again; only
        // a success is kept.
        if (iconBitmap == null && !TextUtils.isEmpty(icon)) {
            try {
                // Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray
                // returns null for bytes it cannot read.
                byte[] bytes = Base64.decode(icon, Base64.DEFAULT);
                iconBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Throwable ignored) {
                iconBitmap = null;
            }
        }
        return iconBitmap;
    }

    /**
     * 0 is also fully transparent black, so "#00000000" cannot be told apart from an unset or bad
     * colour.
     */
    private static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return 0;
        }
        try {
            // Color.parseColor rejects surrounding whitespace, so the text is trimmed first.
            // Unknown names and malformed hex throw IllegalArgumentException.
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public void setActionTextColor(String actionTextColor) {
        this.actionTextColor = actionTextColor;
    }

    public int getRefInterval() {
        return refInterval;
    }

    public void setRefInterval(int refInterval) {
        this.refInterval = refInterval;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTracking() {
        return tracking;
    }

    public void setTracking(String tracking) {
        this.tracking = tracking;
    }

    public boolean isIgnoreInstalled() {
        return ignoreInstalled;
    }

    public void setIgnoreInstalled(boolean ignoreInstalled) {
        this.ignoreInstalled = ignoreInstalled;
    }

    public String getCountries() {
        return countries;
    }

    public void setCountries(String countries) {
        this.countries = countries;
    }

    public String getOriginalPackageName() {
        return originalPackageName;
    }

    public void setOriginalPackageName(String originalPackageName) {
        this.originalPackageName = originalPackageName;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public boolean isStrictCountry() {
        return strictCountry;
    }

    public void setStrictCountry(boolean strictCountry) {
        this.strictCountry = strictCountry;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    /** Time this banner has been on screen in its current turn (not stored). */
    public transient long elapsedTime;

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setEnabled(boolean enabled) {
        // The stored flag is the inverse, so setEnabled(true) clears disable.
        this.disable = !enabled;
    }

    /** Readies a banner built in code for its first turn on screen. */
    public void prepare() {
        // Only the two counters are reset; disable, interval and content stay as they are.
        shownCounter = 0;
        elapsedTime = 0;
    }
}
