// Stand-in for the AppLovin ad SDK (not served): the timings of one ad render.
package app.download;

public interface AdRenderResult {
    long getRenderDurationMillis();

    long getLoadDurationMillis();

    long getDecodeDurationMillis();

    long getBufferDurationMillis();

    boolean isCached();
}
