/*
 * Closes a Closeable that may be null while holding its monitor; any exception from close reaches
 * the caller.
 */
package app.download;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    public static final void closeStream(Closeable closeable) throws IOException {
        if (closeable != null) {
            synchronized (closeable) {
                closeable.close();
            }
        }
    }
}
