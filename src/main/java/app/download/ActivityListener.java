package app.download;

import android.app.Application;

/** A listener that ActivityTracker hands each activity lifecycle callback on to. */
public interface ActivityListener extends Application.ActivityLifecycleCallbacks {
}
