/*
 * Wraps a string-to-string map of request values and reads typed values from it. Missing,
 * unparseable or unrecognised entries fall back to a default instead of throwing. All typed
 * getters read through the same map, and getDownloadInfo builds a download from two of its
 * entries.
 */
package app.download;

import java.util.HashMap;

public class DownloadRequest {
    /**
     * Stored as passed in, since the constructor makes no copy, so later changes the caller makes
     * to the map show through here.
     */
    public final HashMap<String, String> map;

    public DownloadRequest(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    /** The entries as settings items (key to value) for AppSettings.applyItems and broadcasts. */
    public HashMap<String, Object> getItems() {
        return new HashMap<String, Object>(map);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public int getInt(String key, int defValue) {
        try {
            String str = getString(key);
            if (DownloadUtils.isEmpty(str)) {
                return defValue;
            }
            // A value that parseInt rejects, such as "8a", throws and returns defValue through the
            // catch.
            return Integer.parseInt(str);
        } catch (Exception unused) {
            return defValue;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            // A key that is present but mapped to null returns null here, not defaultValue.
            return map.containsKey(key) ? map.get(key) : defaultValue;
        } catch (Exception unused) {
            return defaultValue;
        }
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            String str = this.map.get(key);
            if (DownloadUtils.isEmpty(str)) {
                return defaultValue;
            }
            // Only "true" or "false" in any case are recognised; other text such as "yes" or "1"
            // gives defaultValue.
            if (str.equalsIgnoreCase("true")) {
                return true;
            }
            if (str.equalsIgnoreCase("false")) {
                return false;
            }

            return defaultValue;
        } catch (Exception unused) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Missing or unparseable values read as 0.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * A new download carrying the request's download defaults: the wifi-only flag and the part
     * count (8 when the request has none).
     */
    public com.aspsine.multithreaddownload.DownloadInfo getDownloadInfo() {
        return new com.aspsine.multithreaddownload.DownloadInfo(true)
                .setDefaultFlag(getBoolean("idm_pref_wifi_only"))
                .setDefaultThreads(getInt("idm_pref_default_parts", 8), true);
    }
}
