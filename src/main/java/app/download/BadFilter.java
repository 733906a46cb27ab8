package app.download;

/**
 * A row of the bad_filters table: a rule the user turned off, kept by the rule's id (its hash)
 * with the stored rule text.
 */
public class BadFilter {
    private final int id;
    private final String filter;

    public BadFilter(int id, String filter) {
        this.id = id;
        this.filter = filter;
    }

    public int getId() {
        return id;
    }

    /** The text as stored. */
    public String getFilter() {
        return filter;
    }

    /** The text for display and search (stored texts may be percent-encoded). */
    public String getFilterText() {
        // Decoded again on every call; nothing is cached, so getFilter is the form to compare and
        // store.
        return DownloadUtils.decode(filter);
    }
}
