// Stand-in for the AppLovin ad SDK (not served): reads the device's advertising info. With no ad services
// here, there is none: no id, and limited ad tracking.
package app.download;

public class DeviceDataCollector {
    public static class AdvertisingInfo {
        public final String id;
        public final boolean limitAdTracking;

        public AdvertisingInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
    }

    public AdvertisingInfo getAdvertisingInfo() {
        return new AdvertisingInfo(null, true);
    }
}
