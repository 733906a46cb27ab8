// Stand-in for the Amazon ad SDK (not served): a bid response. The stand-in never receives one.
package com.amazon.device.ads;

public class DTBAdResponse {
    public String pricePoint;
}
