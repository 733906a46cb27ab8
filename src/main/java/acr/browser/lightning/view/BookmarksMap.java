/*
 * Keeps bookmarks in a concurrent map whose keys go through DownloadUtils.normalizeKey(key, "/")
 * on every lookup, insert and removal, so stored keys and queried keys agree on the normalized
 * form. Null keys return false or null instead of reaching ConcurrentHashMap, which rejects them
 * with an exception.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.database.BookMarkItem;

import app.download.DownloadUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookmarksMap extends ConcurrentHashMap<String, BookMarkItem> {
    @Override
    public boolean containsKey(Object key) {
        if (key == null) return false;
        return super.containsKey(DownloadUtils.normalizeKey(key.toString(), "/"));
    }

    @Override
    public void putAll(Map<? extends String, ? extends BookMarkItem> m) {
        // Routing each entry through the overridden put applies normalization and null-key
        // skipping to every key.
        for (Entry<? extends String, ? extends BookMarkItem> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public BookMarkItem get(Object key) {
        if (key == null) return null;
        return super.get(DownloadUtils.normalizeKey(key.toString(), "/"));
    }

    @Override
    public BookMarkItem put(String key, BookMarkItem value) {
        // A null key is dropped without storing. A null value still reaches ConcurrentHashMap,
        // which rejects null values.
        if (key == null) return null;
        return super.put(DownloadUtils.normalizeKey(key, "/"), value);
    }

    @Override
    public BookMarkItem remove(Object key) {
        if (key == null) return null;
        return super.remove(DownloadUtils.normalizeKey(key.toString(), "/"));
    }

    @Override
    public boolean remove(Object key, Object value) {
        if (key == null) return false;
        return super.remove(DownloadUtils.normalizeKey(key.toString(), "/"), value);
    }
}
