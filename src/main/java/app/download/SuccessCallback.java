package app.download;

/**
 * The change a loading task makes in the background before it reloads its list; a change that
 * throws is reported by the task instead of its success message.
 */
public interface SuccessCallback {
    /**
     * Runs in the background, so it must not touch views; any exception counts as failure.
     */
    void run() throws Exception;
}
