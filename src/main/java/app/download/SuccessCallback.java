package app.download;

/**
 * Called once a task has finished its work successfully.
 */
public interface SuccessCallback {
    void run();
}
