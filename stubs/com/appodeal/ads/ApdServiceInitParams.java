// Stand-in for the Appodeal ad SDK (not served): what a service is started with.
package com.appodeal.ads;

import org.json.JSONObject;

public class ApdServiceInitParams {
    public final JSONObject jsonData;
    public final ApplicationData applicationData;

    public ApdServiceInitParams(JSONObject jsonData, ApplicationData applicationData) {
        this.jsonData = jsonData;
        this.applicationData = applicationData;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public ApplicationData getApplicationData() {
        return applicationData;
    }
}
