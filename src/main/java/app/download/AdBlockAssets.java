package app.download;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility for accessing AdBlocker assets, providing access to binary resources and JS resource mapping.
 */
public class AdBlockAssets {

    // Cache for byte resources
    public static final Map<String, byte[]> byteCache = new ConcurrentHashMap<>(100);

    // Cache for text resources (JS)
    public static final Map<String, String> jsResourcesCache = new ConcurrentHashMap<>(100);

    // Synchronization objects
    public static final Object bytesLock = new Object();
    /**
     * Guards only the one-time parse of the JS resource list; byte reads use bytesLock, so the two
     * loads never block each other.
     */
    public static final Object textLock = new Object();

    // Set once a parse has left entries in jsResourcesCache
    private static volatile boolean jsLoaded;

    // Alternative names under which a JS resource is also registered
    public static final Map<String, List<String>> aliases = new ConcurrentHashMap<>();


    /**
     * Touches the alias map; has no other effect.
     */
    public static void warmAliases() {
        // Only calls size(); nothing in this file adds entries, so aliases applies only once other
        // code has filled it.
        aliases.size();
    }


    /**
     * Reads raw bytes from assets with caching.
     */
    public static byte[] readBytes(String name) {
        // Any failure, including a missing asset, yields null and nothing is cached, so the next
        // call tries again.
        try {

            // Checked outside the lock, so two threads that both miss will each read the asset in
            // turn; the later put overwrites with equal content.
            byte[] data = byteCache.get(name);
            if (data != null) return data;

            synchronized (bytesLock) {
                InputStream is = null;
                try {
                    is = DownloadUtils.getContext().getAssets().open("adblocker/" + name);
                    ByteArrayOutputStream os = new ByteArrayOutputStream(8192);
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                    data = os.toByteArray();
                    // Clears the stream buffer after the copy; the array already taken by
                    // toByteArray is unaffected.
                    os.reset();
                    byteCache.put(name, data);
                } finally {
                    DownloadUtils.closeQuietly(is);
                }
            }

            return data;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Opens a binary asset.
     */
    public static InputStream open(String name) {
        // A missing or unreadable asset comes back as an empty stream, never null.
        byte[] data = readBytes(name);
        if (data == null) data = new byte[0];
        return new ByteArrayInputStream(data);
    }

    /**
     * Gets JS resource from js_resources.txt.
     */
    public static String getResource(String name) {
        // Lazy load/init if needed
        if (!jsLoaded) {
            // A parse that leaves the cache empty keeps it "not loaded", so if the file fails or holds no valid
            // lines the whole parse runs again on every call. A second thread that waited on the
            // lock parses again and overwrites entries with the same values.
            synchronized (textLock) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(DownloadUtils.getContext().getAssets().open("adblocker/js_resources.txt")));

                    warmAliases();

                    String line;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (TextUtils.isEmpty(line)) {
                            continue;
                        }

                        // Each line is "name value", split at the first space; a line with no
                        // space is skipped. For example "Noop.js (function(){})" stores key "noop"
                        // with value "(function(){})".
                        int idx = line.indexOf(' ');
                        if (idx != -1) {
                            String key = line.substring(0, idx).toLowerCase();
                            if (key.endsWith(".js")) {
                                key = key.substring(0, key.length() - 3);
                            }

                            String value = line.substring(idx + 1);
                            jsResourcesCache.put(key, value);

                            List<String> shortAliases = aliases.get(key);
                            if (shortAliases != null) {
                                for (String alias : shortAliases) {
                                    // An alias never replaces an entry already present, whether
                                    // that entry is a real name or an earlier alias.
                                    if (!jsResourcesCache.containsKey(alias)) {
                                        jsResourcesCache.put(alias, value);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    DownloadUtils.closeQuietly(br);
                }
                jsLoaded = jsResourcesCache.size() > 0;
            }
        }

        // Lookup applies the same normalization as the stored keys: lower case and a trailing
        // ".js" removed, so "Foo.JS" finds "foo".
        String key = name.toLowerCase();
        if (key.endsWith(".js")) {
            key = key.substring(0, key.length() - 3);
        }

        String result = jsResourcesCache.get(key);
        // An empty value counts as missing and falls back to the "ubo-" prefixed name; null is
        // returned if neither name is found.
        if (TextUtils.isEmpty(result)) {
            result = jsResourcesCache.get("ubo-" + key);
        }
        return result;
    }

}
