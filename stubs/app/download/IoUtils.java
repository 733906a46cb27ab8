// Stand-in for the Explorestack MRAID SDK's I/O helpers (not served), as AttributesBridge calls them.
package app.download;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.Flushable;

public final class IoUtils {
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    public static void flushQuietly(Flushable f) {
        if (f == null) return;
        try {
            f.flush();
        } catch (Throwable ignored) {
        }
    }

    public static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
