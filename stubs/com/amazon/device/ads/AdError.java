// Stand-in for the Amazon ad SDK (not served): the failure a bid request reports.
package com.amazon.device.ads;

public class AdError {
    public final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
