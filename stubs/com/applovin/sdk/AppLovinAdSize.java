// Stand-in for the AppLovin ad SDK (not served): a banner size, parsed from its name.
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize("BANNER");
    public static final AppLovinAdSize LEADER = new AppLovinAdSize("LEADER");
    public static final AppLovinAdSize MREC = new AppLovinAdSize("MREC");

    public final String label;

    private AppLovinAdSize(String label) {
        this.label = label;
    }

    /** The size whose name matches (any case), or null. */
    public static AppLovinAdSize fromString(String size) {
        for (AppLovinAdSize s : new AppLovinAdSize[]{BANNER, LEADER, MREC}) {
            if (s.label.equalsIgnoreCase(size)) return s;
        }
        return null;
    }
}
