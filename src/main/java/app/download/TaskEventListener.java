/*
 * Shared listener that quietly cancels each HttpCall it is handed, and reports busy while
 * ListenerUtils counts it as enabled.
 */
package app.download;

public final class TaskEventListener implements ResourceCollection.EventListener<HttpCall> {
    public static final TaskEventListener INSTANCE = new TaskEventListener();

    @Override
    public boolean isBusy() {
        return ListenerUtils.isEnabled(this);
    }

    @Override
    public final void onItem(HttpCall obj) {
        HttpCallTracker.cancelQuietly((HttpCall) obj);
    }
}
