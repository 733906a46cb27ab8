/*
 * Base for runnable tasks that log through a host's logger under one fixed tag. The constructor
 * fetches the logger and context from the TaskHost once and keeps them, so the host must be
 * non-null. Subclasses supply run() and call the log helpers, each passing the stored tag to the
 * matching Logger level.
 */
package app.download;

import android.content.Context;

/**
 * Runnable that provides logging helpers tagged with the task's name.
 */
public abstract class LoggingTask implements Runnable {

    public final String tag;
    public final TaskHost host;
    public final Logger logger;
    public final Context context;
    /**
     * Only stored and returned; no log helper here checks it, so debug messages are sent either
     * way.
     */
    public final boolean debug;

    public LoggingTask(final String TAG, final TaskHost hostApplication) {
        // Defaults the debug flag to false.
        this(TAG, hostApplication, false);
    }

    public LoggingTask(final String TAG, final TaskHost hostApplication, final boolean isDebug) {
        this.tag = TAG;
        this.host = hostApplication;
        this.logger = hostApplication.getLogger();
        this.context = hostApplication.getContext();
        this.debug = isDebug;
    }

    public void logInfo(final String message) {
        logger.info(tag, message);
    }

    public void logWarning(final String message) {
        logger.warn(tag, message);
    }

    public void logDebug(final String message) {
        logger.debug(tag, message);
    }

    public void logError(final String message, final Throwable withError) {
        logger.error(tag, message, withError);
    }

    public boolean isDebug() {
        return debug;
    }

    public void logVerbose(final String message) {
        logger.verbose(tag, message);
    }

    public String getTag() {
        return tag;
    }

    public Context getContext() {
        return context;
    }

    public TaskHost getHost() {
        return host;
    }
}
