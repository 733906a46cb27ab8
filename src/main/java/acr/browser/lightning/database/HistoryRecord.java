/*
 * Holds one history row. Only modifiedDate, title and url are marked @Expose, under the JSON names
 * modifiedDate, mTitle and mUrl. So a Gson instance set to need @Expose leaves out id, domain and
 * the time and header text, which HistoryDatabase fills in for display.
 */
package acr.browser.lightning.database;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HistoryRecord {
    @Expose
    @SerializedName("modifiedDate")
    private long modifiedDate;
    @Expose
    @SerializedName("mTitle")
    private String title;
    @Expose
    @SerializedName("mUrl")
    private String url;
    private long id;
    private String domain;
    private CharSequence time;
    /**
     * Date header text set only on the first record of each day in time-sorted listings. It stays
     * null for the other records and for title-sorted listings.
     */
    private CharSequence header;

    public String getDomain() {
        return domain;
    }

    public CharSequence getHeader() {
        return header;
    }

    public long getId() {
        return id;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public CharSequence getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setDomain(String domain) {
        // Null becomes an empty string here and in setTitle and setUrl. Their getters therefore
        // return non-null values once these setters have run.
        this.domain = domain == null ? "" : domain;
    }

    public void setHeader(CharSequence header) {
        this.header = header;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setTime(CharSequence time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setUrl(String url) {
        this.url = url == null? "" : url;
    }
}
