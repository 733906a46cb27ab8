/*
 * Combines a thread-safe cancel flag with a collection of tracked HTTP calls. cancel raises the
 * flag and then applies TaskEventListener.INSTANCE to each tracked call, swallowing any throwable.
 */
package app.download;

import java.util.concurrent.atomic.AtomicBoolean;

public class HttpCallTracker implements CancelSignal {

    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final ResourceCollection<HttpCall> resources = new ResourceCollection<>();

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    public void cancel() {
        cancelled.set(true);
        try {
            resources.forEach(TaskEventListener.INSTANCE);
        } catch (Throwable ignored) {
        }
    }

    public static void cancelQuietly(HttpCall resource) {
        try {
            resource.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ignores null and returns its argument, so a call can be tracked inline.
     */
    public HttpCall track(HttpCall res) {
        if (res != null) resources.add(res);
        return res;
    }

    public void clear() {
        resources.clear();
    }
}
