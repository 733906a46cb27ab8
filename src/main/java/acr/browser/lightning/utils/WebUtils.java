package acr.browser.lightning.utils;

import android.content.Context;

import acr.browser.lightning.database.HistoryDatabase;

/**
 * Clearing of the browser's stored browsing data.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Deletes the visits between the two times (inclusive; a time of 0 or less leaves that side
     * open, so 0 and 0 clears the whole history). Runs on the caller's thread.
     */
    public static void clearHistory(Context context, HistoryDatabase historyDatabase, long startTime, long endTime) {
        // The context is unused. The delete runs entirely on the calling thread, so a caller on
        // the main thread blocks until it ends.
        historyDatabase.deleteHistory(startTime, endTime);
    }
}
