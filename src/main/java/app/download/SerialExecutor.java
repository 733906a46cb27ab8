/*
 * Runs submitted runnables one at a time, in submission order, on the wrapped executor. execute
 * queues each runnable as a Task and starts the head of the queue only when no task is active;
 * each Task then calls scheduleNext when it ends, which starts the next one.
 */
package app.download;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * An {@link java.util.concurrent.Executor} that executes serially on top of another executor.
 */

public class SerialExecutor implements Executor {
    public final ArrayDeque<Task> tasks;
    public final Executor executor;
    public volatile Runnable active;
    public final Object lock;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
        this.tasks = new ArrayDeque<>();
        this.lock = new Object();
    }

    @Override
    public void execute(Runnable r) {
        synchronized (lock) {
            tasks.add(new Task(this, r));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    public void scheduleNext() {
        synchronized (lock) {
            // An empty queue sets active to null, so the next execute starts the queue again.
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }

    public static class Task implements Runnable {
        public final SerialExecutor serialExecutor;
        public final Runnable runnable;

        public Task(SerialExecutor serialExecutor, Runnable runnable) {
            this.serialExecutor = serialExecutor;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                serialExecutor.scheduleNext();
            }
        }
    }
}
