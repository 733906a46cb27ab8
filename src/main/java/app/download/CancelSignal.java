package app.download;

/**
 * Lets long work (database reads, file walks) ask whether the task that started it was cancelled.
 */
public interface CancelSignal {
    /**
     * The work polls this between steps. A true result stops nothing on its own.
     */
    boolean isCancelled();
}
