/*
 * Describes one filter rule together with its resource type, source URL and resource URL, and
 * converts it to and from Gson JSON wrapped in Base64. toBase64String serializes this object and
 * encodes it without line breaks, and parseFromBase64String undoes both steps.
 */
package acr.browser.lightning.utils;

import android.util.Base64;

import app.download.JsonHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebClientFilterInfo {
    /**
     * The JSON keys are the short names "a" to "f", so fields can be renamed freely, but changing
     * a key stops encoded strings from mapping onto that field.
     */
    @Expose
    @SerializedName("a")
    private int id;
    @Expose
    @SerializedName("b")
    private String filter;
    @Expose
    @SerializedName("c")
    private String resourceType;
    @Expose
    @SerializedName("d")
    private String resourceTypeForDisplay;
    @Expose
    @SerializedName("e")
    private String sourceUrl;
    @Expose
    @SerializedName("f")
    private String resourceUrl;

    public WebClientFilterInfo() {
        //empty constructor
    }

    public WebClientFilterInfo(int id, String filter, String resourceType, String resourceTypeForDisplay,
                               String sourceUrl, String resourceUrl) {
        this.id = id;
        this.filter = filter;
        this.resourceType = resourceType;
        this.resourceTypeForDisplay = resourceTypeForDisplay;
        this.sourceUrl = sourceUrl;
        this.resourceUrl = resourceUrl;
    }

    /**
     * Decodes with NO_WRAP to match toBase64String and builds the JSON text with the default
     * charset; any exception during decoding or parsing returns null, so callers must check the
     * result.
     */
    public static WebClientFilterInfo parseFromBase64String(String str) {
        try {
            return JsonHelper.getInstance().getGson().fromJson(new String(Base64.decode(str, Base64.NO_WRAP)), WebClientFilterInfo.class);
        } catch (Throwable e) {
            return null;
        }
    }

    public String getFilter() {
        return filter;
    }

    public int getId() {
        return id;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceTypeForDisplay() {
        return resourceTypeForDisplay;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String toBase64String() {
        // getBytes uses the default charset, the same one the decode side uses when it rebuilds
        // the string.
        return Base64.encodeToString(JsonHelper.getInstance().getGson().toJson(this).getBytes(), Base64.NO_WRAP);
    }
}
