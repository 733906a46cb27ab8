/*
 * A request that carries tags, a JSON payload and a timestamp.
 */
package app.download;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class JsonRequestState extends BaseRequest {

  public final HashSet<String> tags;
  public final JSONObject json;
  public final long timestamp;

  public JsonRequestState(final Builder builder, HashSet<String> taskTags, JSONObject data, long taskTs) {
    super(builder);
    // Copying the tags keeps later changes to the caller's set out of this object; the JSON object
    // is stored as passed.
    this.tags = new HashSet<>(taskTags);
    this.json = data;
    this.timestamp = taskTs;
  }

}
