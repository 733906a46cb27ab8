package app.download;

/**
 * The media type of a request body (ByteMessage), such as "application/json"; sent as the
 * Content-Type header.
 */
public class PayloadType {

    public final String name;

    public PayloadType(String name) {
        // The constructor keeps the text as it is; only parse trims it.
        this.name = name;
    }

    /**
     * The type as given, trimmed; null for null or blank text.
     */
    public static PayloadType parse(String name) {
        // Blank text gives null rather than an empty type, so callers can tell "no type" from a
        // real one.
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        return new PayloadType(name.trim());
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
