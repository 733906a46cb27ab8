package acr.browser.lightning.utils;

/**
 * Argument checks of the browser classes.
 */
public final class Preconditions {

    private Preconditions() {
        // No instances.
    }

    /**
     * Throws a RuntimeException when the object is null, so a missing argument fails where it is
     * passed rather than later.
     */
    public static void checkNonNull(Object object) {
        // Only null is rejected. Empty strings or collections pass.
        if (object == null) {
            throw new RuntimeException("Object must not be null");
        }
    }
}
