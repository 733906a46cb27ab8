// Stand-in for the Appodeal ad SDK (not served): an event of the event service, as its data and as JSON.
package com.appodeal.ads.services.event_service.internal;

import java.util.Map;

import org.json.JSONObject;

public interface Event {
    Map<String, Object> data();

    JSONObject toJson();
}
