package app.download;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list of resources (running futures, open calls, handlers) that its owner adds to
 * and walks: forEach hands each item to a listener until the listener reports it is busy.
 */
public class ResourceCollection<T> {
    public final List<T> items = new ArrayList<>();

    public void add(T item) {
        // Every access locks on items, so adds from other threads never interleave with a copy or
        // a clear.
        synchronized (items) {
            items.add(item);
        }
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    /**
     * Hands every item, in insertion order, to the listener; stops early once the listener
     * reports it is busy.
     */
    public void forEach(EventListener<T> listener) {
        List<T> copy;
        synchronized (items) {
            // Works on a snapshot, so the listener may add or clear items while it runs; items
            // added meanwhile are not seen this pass.
            copy = new ArrayList<>(items);
        }
        for (T item : copy) {
            // Checked before each item, so a listener busy from the start receives none.
            if (listener.isBusy()) {
                return;
            }
            listener.onItem(item);
        }
    }

    /**
     * Passes every item to the consumer (a snapshot, so the consumer may change this collection).
     */
    public void copyTo(Consumer<? super T> consumer) {
        List<T> copy;
        synchronized (items) {
            copy = new ArrayList<>(items);
        }
        for (T item : copy) {
            consumer.accept(item);
        }
    }

    /** The action dispatch hands the queued items to. */
    public volatile Consumer<T> action;

    public void setAction(Consumer<T> action) {
        this.action = action;
    }

    /**
     * Hands every queued item, in insertion order, to the action set last and removes them, so
     * each queued item is handled once. Without an action the items stay queued.
     */
    public void dispatch() {
        // Read once, so a setAction during the run does not switch consumers midway.
        Consumer<T> consumer = action;
        if (consumer == null) {
            return;
        }
        List<T> copy;
        synchronized (items) {
            // Copy and clear under one lock: an item added concurrently lands either in this batch
            // or in the next, never in both or neither.
            copy = new ArrayList<>(items);
            items.clear();
        }
        for (T item : copy) {
            consumer.accept(item);
        }
    }

    public interface EventListener<T> {
        boolean isBusy();

        void onItem(T item);
    }

    public interface Consumer<T> {
        void accept(T item);
    }
}
