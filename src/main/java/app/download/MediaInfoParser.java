package app.download;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads ffprobe's JSON output (-print_format json -show_format -show_streams) into a MediaInfo.
 */
public class MediaInfoParser {

    /** Null when the output is empty or no JSON object. */
    public static MediaInfo parse(String output) {
        if (TextUtils.isEmpty(output)) {
            return null;
        }
        // ffprobe may write log lines before the JSON
        int start = output.indexOf('{');
        int end = output.lastIndexOf('}');
        // With no opening brace, or no closing brace after it, there is no object to cut out, so
        // this returns null without trying to parse.
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(output.substring(start, end + 1));
            List<StreamInfo> streams = new ArrayList<>();
            JSONArray array = json.optJSONArray("streams");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject stream = array.optJSONObject(i);
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the streams array.
                    if (stream != null) {
                        streams.add(new StreamInfo(stream));
                    }
                }
            }
            return new MediaInfo(json, streams);
        } catch (Throwable e) {
            return null;
        }
    }
}
