// Stand-in for the AppLovin ad SDK (not served): the SDK handed to its tasks (CollectAdvertisingIdTask).
package app.download;

public interface SdkContext extends TaskHost {
    DeviceDataCollector getAdvertisingInfoProvider();
}
