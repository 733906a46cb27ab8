package app.download;

import android.content.Intent;

/**
 * Receives the result of an activity started for result by the screen it is set on.
 */
public interface ActivityResultListener {
    void onResult(int requestCode, int resultCode, Intent data);
}
