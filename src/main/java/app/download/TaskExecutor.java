/*
 * Abstract contract for running Runnables, either through execute or on the main thread, plus a
 * check for whether the caller is on the main thread.
 */
package app.download;

public abstract class TaskExecutor {
    public abstract void execute(Runnable r);
    public abstract void executeOnMainThread(Runnable r);
    public abstract boolean isMainThread();
}
