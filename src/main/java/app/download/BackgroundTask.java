/*
 * Runs a subclass's doInBackground on an executor and hands the outcome to the main thread through
 * JsonHelper.runOnMain, which calls exactly one of onCancelled, onError or onPostExecute and then
 * onCleanup. execute calls onPreExecute on the caller's thread before it submits the shared
 * runnable, and cancel sets the flag and interrupts the Future. The cancelled flag is read in
 * postResult, at delivery time, so a result that completes after cancel() goes to onCancelled.
 * mFinished is cleared by execute and set once the main-thread callbacks have run.
 */
package app.download;

import android.os.Binder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask<Result> implements CancelSignal {
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mFinished = new AtomicBoolean();
    private final Runnable mRunnable;
    private Future<?> task;

    public BackgroundTask() {
        // The runnable is built once and reused by every execute call. If doInBackground throws,
        // result stays null and the throwable goes to postResult.
        mRunnable = () -> {
            Result result = null;
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                result = doInBackground();
                Binder.flushPendingCommands();
                postResult(result, null);
            } catch (Throwable ex) {
                postResult(result, ex);
            }
        };
    }

    /**
     * task is null before the first execute. Any throwable from cancelling the Future is
     * swallowed, so cancel() itself never fails.
     */
    private void cancelTask() {
        try {
            Future<?> executorService = task;
            if (executorService != null) {
                executorService.cancel(true);
            }
        } catch (Throwable ignored) {}
    }

    private void postResult(final Result result, final Throwable ex) {
        JsonHelper.getInstance().runOnMain(() -> {
            try {
                // Cancellation takes priority over failure: a cancelled run that threw reaches
                // onCancelled with the throwable, not onError.
                if (isCancelled()) {
                    onCancelled(result, ex);
                } else if (ex != null) {
                    onError(ex);
                } else {
                    onPostExecute(result);
                }
                onCleanup();
            } finally {
                // Because this is in finally, isFinished turns true even if a callback throws.
                mFinished.set(true);
            }
        });
    }

    public final BackgroundTask<Result> cancel() {
        mCancelled.set(true);
        cancelTask();
        return this;
    }

    public abstract Result doInBackground() throws Throwable;

    public BackgroundTask<Result> execute() {
        return execute(JsonHelper.getInstance().getExecutor());
    }

    public AtomicBoolean getCancelledFlag() {
        return mCancelled;
    }

    @Override
    public final boolean isCancelled() {
        return mCancelled.get();
    }

    public final boolean isFinished() {
        return mFinished.get();
    }

    public BackgroundTask<Result> execute(ExecutorService executor) {
        // Cancels any Future from an earlier execute, so a re-run replaces the previous one
        // instead of running beside it.
        cancelTask();

        mFinished.set(false);
        onPreExecute();
        task = executor.submit(mRunnable);
        return this;
    }

    public void onCleanup() {
    }

    public void onCancelled(final Result result, final Throwable ex) {
    }

    public void onError(Throwable throwable) {
    }

    public void onPostExecute(final Result result) {
    }

    public void onPreExecute() {
    }
}
