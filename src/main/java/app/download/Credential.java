/*
 * Holds a saved login for a domain (id, domain, username, password and a subdomain flag), which
 * Gson maps to and from the JSON keys named in @SerializedName.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Credential {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("domain")
    private String domain;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("use4SubDomain")
    private boolean use4SubDomain;

    public Credential() {
    }

    /**
     * Emits one asterisk per character, so "abc" becomes "***"; a null or empty password gives "".
     */
    public String getMaskedPassword() {
        if (password == null || password.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            builder.append("*");
        }
        return builder.toString();
    }

    public String getUsername() {
        // These getters turn null into "", so callers never receive null.
        return username == null ? "" : username;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public boolean isUse4SubDomain() {
        return use4SubDomain;
    }

    public String getDomain() {
        return domain == null ? "" : domain;
    }

    public String getEncodedCredentials() {
        // Passes the raw fields, which may be null, rather than the null-to-empty getters.
        return DownloadUtils.encodeCredentials(username, password);
    }

    public long getId() {
        return id;
    }

    public Credential(long id, String domain, String username, String password, boolean use4SubDomain) {
        this.id = id;
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.use4SubDomain = use4SubDomain;
    }
}
