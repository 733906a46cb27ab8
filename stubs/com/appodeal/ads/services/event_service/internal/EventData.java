// Stand-in for the Appodeal ad SDK (not served): an event's named values.
package com.appodeal.ads.services.event_service.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventData extends HashMap<String, Object> implements Event {
    @Override
    public Map<String, Object> data() {
        return this;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject(this);
    }
}
