// Stand-in for the AppLovin ad SDK (not served): reads a string member of a JSON object, or the default.
package com.applovin.impl.sdk.utils;

import org.json.JSONObject;

public final class JsonUtils {
    public static String getString(JSONObject json, String key, String defaultValue) {
        if (json == null || !json.has(key) || json.isNull(key)) return defaultValue;
        return json.optString(key, defaultValue);
    }
}
