// Stand-in for the Appodeal ad SDK (not served): the app's identity sent with events.
package com.appodeal.ads;

import android.content.Context;

import org.json.JSONObject;

public class ApplicationData {
    public JSONObject collect(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("package", context.getPackageName());
        } catch (Exception ignored) {
        }
        return json;
    }
}
