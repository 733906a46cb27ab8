package app.download;

/**
 * Busy state of the shared, stateless listeners (such as TaskEventListener.INSTANCE) that a
 * ResourceCollection walks.
 */
public final class ListenerUtils {

    private ListenerUtils() {
    }

    /**
     * A shared listener keeps no state of its own, so it never reports itself busy and the walk
     * hands it every item.
     */
    public static boolean isEnabled(Object listener) {
        return false;
    }
}
