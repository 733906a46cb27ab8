// Stand-in for the AppLovin ad SDK (not served): the recorded times of an ad's load steps.
package app.download;

import java.util.EnumMap;
import java.util.Map;

public class AdTimings {
    public final Map<TimingKey, Long> times = new EnumMap<>(TimingKey.class);

    public long getTime(TimingKey key) {
        Long t = times.get(key);
        return t == null ? 0 : t;
    }
}
