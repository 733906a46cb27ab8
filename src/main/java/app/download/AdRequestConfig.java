/*
 * Builds ad requests from config and metadata JSON with no listener; withListener makes a new
 * request from the same JSON and SDK context that carries the given listener.
 */
package app.download;

import org.json.JSONObject;

public class AdRequestConfig extends AdRequest {

    public AdRequestConfig(JSONObject configJson, JSONObject metadataJson, SdkContext sdk) {
        super(configJson, metadataJson, null, sdk);
    }

    public AdRequestConfig(AdRequestConfig other, AdRequestListener listener) {
        super(other.getConfigJson(), other.getMetadataJson(), listener, other.sdkContext);
    }

    @Override
    public AdRequest withListener(AdRequestListener listener) {
        return new AdRequestConfig(this, listener);
    }
}
