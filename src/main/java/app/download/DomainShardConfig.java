/*
 * Holds one domain shard setting (an id, a domain, a part count and a sub-domain flag) that Gson
 * can read from or write to JSON. Only fields marked with Expose take part, under the names given
 * in SerializedName, and after construction the values can only be read through the getters.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DomainShardConfig {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("domain")
    private String domain;
    @Expose
    @SerializedName("numberOfParts")
    private int numberOfParts;
    @Expose
    @SerializedName("useForSubDomain")
    private boolean useForSubDomain;

    /**
     * Empty constructor so that Gson can create the object and then fill its fields from JSON.
     */
    public DomainShardConfig(){}

    public DomainShardConfig(long id, String domain, int numberOfParts, boolean useForSubDomain) {
        this.id = id;
        this.domain = domain;
        this.numberOfParts = numberOfParts;
        this.useForSubDomain = useForSubDomain;
    }

    public boolean isUseForSubDomain() {
        return useForSubDomain;
    }

    public long getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public int getNumberOfParts() {
        return numberOfParts;
    }
}
