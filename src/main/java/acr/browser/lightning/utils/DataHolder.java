/*
 * Process-wide store that passes objects between callers by string id. Each object is held through
 * a SoftReference, so the garbage collector may drop it under memory pressure.
 */
package acr.browser.lightning.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class DataHolder {

    private static DataHolder INSTANCE = new DataHolder();

    public static DataHolder getInstance() {
        return INSTANCE;
    }

    private Map<String, SoftReference<Object>> data;

    public DataHolder() {
        data = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    public <T> T retrieve(String id) {
        try {
            // Removing the entry makes each object retrievable once; a repeat call, unknown id or
            // collected reference returns null.
            SoftReference<Object> reference = data.remove(id);
            return reference != null ? (T) reference.get() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    public <T> String save(String id, T object) {
        data.put(id, new SoftReference<>((Object) object));
        return id;
    }

}
