package app.download;

/**
 * Represents a cancellable operation.
 */
public interface Cancellable {

    /**
     * Cancels operation.
     */
    void cancel();
}
