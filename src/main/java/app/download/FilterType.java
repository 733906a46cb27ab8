package app.download;

/**
 * The kind of a filter-list line: a hosts-file entry, a cosmetic rule (##, #@#, ##+js), a network
 * rule, or a line the engine does not use (comments, headers, other syntaxes). The id is what the
 * manual_filters table stores in its type column.
 */
public enum FilterType {
    NOT_SUPPORTED(0),
    HOSTS(1),
    COSMETIC(2),
    NETWORK(3);

    private final int id;

    FilterType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static FilterType fromValue(int value) {
        for (FilterType type : values()) {
            if (type.id == value) {
                return type;
            }
        }
        return NOT_SUPPORTED;
    }
}
