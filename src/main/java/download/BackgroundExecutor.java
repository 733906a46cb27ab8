package download;

import app.download.JsonHelper;

/**
 * The app's shared background executor: runs short jobs (such as a database write from a click)
 * off the calling thread, on the pool JsonHelper keeps.
 */
public final class BackgroundExecutor {

    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        // No pool of its own: every job runs on JsonHelper's, shared with its other users.
        JsonHelper.getInstance().execute(task);
    }
}
