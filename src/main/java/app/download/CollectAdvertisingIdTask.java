/*
 * A named logging task that, when run, fetches advertising info from the SDK context's provider
 * and passes it to the listener stored at construction.
 */
package app.download;

public class CollectAdvertisingIdTask extends LoggingTask {
    public final AdvertisingIdListener listener;

    public CollectAdvertisingIdTask(SdkContext sdkContext, AdvertisingIdListener listener) {
        super("TaskCollectAdvertisingId", sdkContext, true);
        this.listener = listener;
    }

    @Override
    public void run() {
        DeviceDataCollector.AdvertisingInfo info = ((SdkContext) this.host).getAdvertisingInfoProvider().getAdvertisingInfo();
        // The info goes to the listener unchecked, on whichever thread runs this task.
        this.listener.onAdvertisingIdCollected(info);
    }

    public interface AdvertisingIdListener {
        void onAdvertisingIdCollected(DeviceDataCollector.AdvertisingInfo advertisingInfo);
    }
}
