package app.download;

/**
 * Something that counts the bytes that have passed through it, polled to report progress.
 */
public interface ProgressCounter {
    /**
     * The bytes counted so far; polled repeatedly while the transfer runs.
     */
    long getCount();
}
