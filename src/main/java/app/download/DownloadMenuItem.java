package app.download;

/**
 * One entry of a download's context menu in the main list: the menu id it runs, its place among
 * the entries and whether it is shown (shown unless stored otherwise). Key, order and selection
 * are stored (as JSON in the settings); the id and name are set again from the key when the
 * entries are read.
 */
public class DownloadMenuItem extends StoredListItem {

    private transient int id;

    public DownloadMenuItem() {
        this.selected = true;
    }

    public DownloadMenuItem(String key, int id, long orderId, boolean selected, CharSequence name) {
        super(key, orderId, selected, name);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public long getOrderId() {
        return orderId;
    }
}
