package app.download;

/** A remembered address (UrlStore): its id, url, the bundle it came with, whether it is an app package, and its use count. */
public class CacheRecord {
    public final int id;
    public final String url;
    public final String bundleId;
    public final boolean apk;
    public final int counter;

    public CacheRecord(int id, String url, String bundleId, boolean apk, int counter) {
        this.id = id;
        this.url = url;
        this.bundleId = bundleId;
        this.apk = apk;
        this.counter = counter;
    }
}
