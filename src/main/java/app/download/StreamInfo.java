/*
 * Reads string fields from one JSON object describing a stream; the codec getters go through the
 * shared field lookup.
 */
package app.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class StreamInfo {
    public final JSONObject json;

    public StreamInfo(@NonNull JSONObject json) {
        this.json = json;
    }

    @Nullable
    public String getCodecType() {
        return getFieldValue("codec_type");
    }

    @Nullable
    public String getCodecName() {
        return getFieldValue("codec_name");
    }

    public JSONObject getJson() {
        return json;
    }

    @Nullable
    public String getFieldValue(@NonNull String fieldName) {
        JSONObject jsonObject = getJson();
        if (jsonObject == null) {
            return null;
        }

        // A present key is read with optString, so a non-string value comes back as text, for
        // example the number 2 as "2". An absent key gives null.
        if (jsonObject.has(fieldName)) {
            return jsonObject.optString(fieldName);
        }

        return null;
    }
}
