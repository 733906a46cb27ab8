/*
 * Reads a bid's id and price from a JSON object once, at construction, and exposes them as final
 * strings.
 */
package app.download;

import com.applovin.impl.sdk.utils.JsonUtils;

import org.json.JSONObject;

public class AdBidInfo {

    public final String id;
    public final String price;

    public AdBidInfo(JSONObject json, AppSdk sdk) {
        id = JsonUtils.getString(json, "id", "");
        // A missing id becomes an empty string, but a missing price stays null, so callers of
        // getPrice must handle null.
        price = JsonUtils.getString(json, "price", null);
    }

    /**
     * Return bid price
     */
    public String getPrice() {
        return price;
    }

    /**
     * Return bid id
     */
    public String getId() {
        return id;
    }

}
