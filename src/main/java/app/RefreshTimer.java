package app;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task on a background timer thread every period milliseconds, after delay, while resumed.
 * pause stops the ticks; resume starts them again (a second resume while running does nothing).
 */
public class RefreshTimer {
    public final Runnable task;
    public final long delay;
    public final long period;
    public Timer timer;

    public RefreshTimer(Runnable task, long delay, long period) {
        this.task = task;
        this.delay = delay;
        this.period = period;
    }

    public synchronized void resume() {
        if (timer != null) {
            return;
        }
        // A cancelled Timer cannot be scheduled again, so every resume makes a new one and pause
        // drops the old one.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // An uncaught exception would end the timer thread and all later ticks, so
                // failures are only printed.
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, delay, period);
    }

    public synchronized void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
