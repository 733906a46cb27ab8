/*
 * Lists six tracking event names in a fixed order.
 */
package app.download;

public class TrackingEvents {
    public static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "progress"};
}
