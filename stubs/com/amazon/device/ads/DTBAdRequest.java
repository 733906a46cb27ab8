// Stand-in for the Amazon ad SDK (not served): a bid request. With no ad SDK here, every request
// reports no fill.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class DTBAdRequest {
    public final Map<String, String> customTargets = new HashMap<>();
    public DTBAdSize[] sizes;

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    /**
     * Fails at once, where the Amazon SDK requests a bid first.
     */
    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError("No fill"));
    }
}
