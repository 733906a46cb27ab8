package app.download;

import android.database.Cursor;

/**
 * One row of the hosts source table (host_sources: a hosts file URL) or of the hosts whitelist
 * (host_whitelist: a domain): its _id, the host text and whether it is selected (enabled).
 */
public class HostEntry {

    public long id;
    public String host;
    public boolean selected;
    public String name;

    public HostEntry(long id, String host, boolean selected) {
        this.id = id;
        this.host = host;
        this.selected = selected;
    }

    /**
     * Reads the _id, host and selected columns of the cursor's current row.
     */
    public HostEntry(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("host")),
                cursor.getInt(cursor.getColumnIndex("selected")) != 0);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    /** The host text of a hosts source row is its URL. */
    public String getUrl() {
        return host;
    }

    /** The host text of a whitelist row is its domain. */
    public String getDomain() {
        return host;
    }

    public void setDomain(String domain) {
        this.host = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.selected = enabled;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setChecked(boolean checked) {
        this.selected = checked;
    }
}
