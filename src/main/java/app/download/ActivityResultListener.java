package app.download;

import android.content.Intent;

/**
 * Receives the result of an activity started for result by the screen it is set on.
 * Returns true when it handled the result.
 */
public interface ActivityResultListener {
    /**
     * requestCode is the one given when starting. resultCode and data come as the activity
     * returned them.
     */
    boolean onResult(int requestCode, int resultCode, Intent data);
}
