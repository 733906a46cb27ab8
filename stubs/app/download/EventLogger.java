// Stand-in for the AppLovin ad SDK (not served): its event log. Events are kept in memory; nothing is sent.
package app.download;

import com.applovin.impl.sdk.AppLovinAdBase;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class EventLogger {
    public final List<Map<EventType, Long>> tracked = new ArrayList<>();

    public EventBuilder newEvent(AppLovinAdBase ad) {
        return new EventBuilder();
    }

    public class EventBuilder {
        public final Map<EventType, Long> values = new EnumMap<>(EventType.class);

        public EventBuilder put(EventType type, long value) {
            values.put(type, value);
            return this;
        }

        public EventBuilder mark(EventType type) {
            return put(type, 1);
        }

        public void track() {
            synchronized (tracked) {
                tracked.add(new EnumMap<>(values));
            }
            values.clear();
        }
    }
}
