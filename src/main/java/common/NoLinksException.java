package common;

/**
 * Thrown while resolving a page or site link when no downloadable link was found in it.
 */
public class NoLinksException extends Exception {
    /**
     * No message or cause; the type alone tells the caller nothing was found.
     */
    public NoLinksException() {
        super();
    }
}
