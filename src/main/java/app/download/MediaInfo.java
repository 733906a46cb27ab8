package app.download;

import org.json.JSONObject;

import java.util.List;

/**
 * What ffprobe says about a media file (its -show_format -show_streams JSON): the streams and the
 * container's format fields.
 */
public class MediaInfo {
    public final JSONObject json;
    public final List<StreamInfo> streams;

    public MediaInfo(JSONObject json, List<StreamInfo> streams) {
        this.json = json;
        this.streams = streams;
    }

    public List<StreamInfo> getStreams() {
        return streams;
    }

    /** The duration in seconds as ffprobe writes it ("12.480000"); null when not given. */
    public String getDuration() {
        // A null json, a missing format object or a missing duration field all give null, not an
        // empty string.
        JSONObject format = json != null ? json.optJSONObject("format") : null;
        return format != null && format.has("duration") ? format.optString("duration") : null;
    }
}
