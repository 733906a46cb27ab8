// Stand-in for the AppLovin ad SDK (not served): an ad request built from its config and metadata, with the
// listener told of its outcome (AdRequestConfig extends it).
package app.download;

import org.json.JSONObject;

public abstract class AdRequest {
    public final JSONObject configJson;
    public final JSONObject metadataJson;
    public final AdRequestListener listener;
    public final SdkContext sdkContext;

    public AdRequest(JSONObject configJson, JSONObject metadataJson, AdRequestListener listener, SdkContext sdkContext) {
        this.configJson = configJson;
        this.metadataJson = metadataJson;
        this.listener = listener;
        this.sdkContext = sdkContext;
    }

    public JSONObject getConfigJson() {
        return configJson;
    }

    public JSONObject getMetadataJson() {
        return metadataJson;
    }

    public abstract AdRequest withListener(AdRequestListener listener);
}
