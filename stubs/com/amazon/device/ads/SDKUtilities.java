// Stand-in for the Amazon ad SDK (not served): reads a bid response's price point.
package com.amazon.device.ads;

public final class SDKUtilities {
    public static String getPricePoint(DTBAdResponse response) {
        return response.pricePoint;
    }
}
