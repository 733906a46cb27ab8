package app.download;

import java.util.List;

/**
 * The items of one ItemIndex key, gathered on first use, and the id of the last request that
 * checked them (so a bucket is checked once per request).
 */
public class Bucket<T> {
    public final List<T> items;
    /**
     * Not final, so a request can stamp its id here. An equal id means this bucket was already
     * checked.
     */
    public int requestId;

    public Bucket(List<T> items, int requestId) {
        this.items = items;
        this.requestId = requestId;
    }
}
