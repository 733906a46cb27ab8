package app.download;

import android.content.Context;

/**
 * Holds the application context once init has run; ready from then on.
 */
public class AppSupport {
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public boolean isReady() {
        // Ready means the last init call got a non-null context; init with null makes it not ready
        // again.
        return this.context != null;
    }
}
