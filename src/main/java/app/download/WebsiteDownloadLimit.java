/*
 * Holds one per-domain download limit record with an id, a numeric limit and two boolean flags,
 * serialized by Gson under keys matching the field names; apart from the id, fields are fixed once
 * constructed.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebsiteDownloadLimit {
    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("domain")
    @Expose
    private String domain;
    @SerializedName("limit")
    @Expose
    private int limit;
    @SerializedName("downloadLink")
    @Expose
    private boolean downloadLink;
    @SerializedName("refererLink")
    @Expose
    private boolean refererLink;

    /**
     * The no-argument constructor lets Gson create an instance before filling fields from JSON.
     */
    public WebsiteDownloadLimit() {
    }

    public boolean isRefererLink() {
        return refererLink;
    }

    /**
     * id is the only field with a setter, so an identifier can be assigned after the record is
     * built.
     */
    public void setId(long id) {
        this.id = id;
    }

    public boolean isDownloadLink() {
        return downloadLink;
    }

    public long getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public int getLimit() {
        return limit;
    }

    public WebsiteDownloadLimit(long id, String domain, int limit, boolean downloadLink, boolean refererLink) {
        this.id = id;
        this.domain = domain;
        this.limit = limit;
        this.downloadLink = downloadLink;
        this.refererLink = refererLink;
    }
}
