package app.download;

/**
 * A running HTTP(S) download as DownloadManager holds it: started, paused, cancelled (optionally
 * deleting its files) and asked whether it still runs. When it ends it reports to its Callback,
 * which unregisters it.
 */
public interface DownloadTask2 {

    void start();

    void pause();

    void cancel(boolean deleteFile);

    boolean isRunning();

    boolean isResumable();

    void shutdownAll();

    void startTask();

    void pauseAll();

    void resumeAll();

    void cancelAll();

    /**
     * Told once when a task has finished (completed, failed, paused or cancelled) under its key.
     */
    interface Callback {
        void onFinished(String key, DownloadTask2 task);
    }
}
