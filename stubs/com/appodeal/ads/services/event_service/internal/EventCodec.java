// Stand-in for the Appodeal ad SDK (not served): stores an event's values as JSON bytes and reads them back; joins row ids for a delete.
package com.appodeal.ads.services.event_service.internal;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class EventCodec {
    public static byte[] encode(Map<String, Object> data) {
        return new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8);
    }

    public static Map<String, Object> decode(byte[] bytes) {
        Map<String, Object> out = new HashMap<>();
        if (bytes == null) return out;
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, json.get(key));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static String joinIds(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id.longValue());
        }
        return sb.toString();
    }
}
