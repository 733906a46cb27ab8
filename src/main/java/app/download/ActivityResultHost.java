package app.download;

/**
 * A screen that hands the results of activities it started to a listener set by a dialog.
 */
public interface ActivityResultHost {
    /**
     * Must be set before the started activity returns, or its result has no listener to reach.
     */
    void setActivityResultListener(ActivityResultListener activityResultListener);
}
