/*
 * Contract for a timed curve: its duration, completion state and per-time value.
 */
package app.download;

public interface Easing {

    boolean isFinished();

    float getInterpolation(float interpolatedTime);

    float getDuration();
}
