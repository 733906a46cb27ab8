package app.download;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A screen (activity, dialog or fragment holder) that a LoadingTask runs for: it gives the task
 * its activity and views for the loading overlay and errors, blocks back presses while the task
 * runs, and can be closed when the task fails.
 */
public interface TaskHost {

    void close();

    Activity getActivity();

    View getAnchorView();

    View getDecorView();

    View getElevatedAnchorView();

    Fragment getFragment();

    boolean isActivityDestroyed();

    boolean isDarkTheme();

    /**
     * Whoever turns this on must turn it off again, or back presses stay blocked.
     */
    void setDisableBackPress(boolean disable);

    /**
     * The host's activity is its context.
     */
    default Context getContext() {
        return getActivity();
    }

    /**
     * The log that tasks run for this host write to (LoggingTask).
     */
    default Logger getLogger() {
        // Gives a new Logger on every call unless overridden; keep the instance to write to one
        // log.
        return new Logger();
    }
}
