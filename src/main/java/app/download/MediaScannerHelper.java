package app.download;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.List;

/**
 * Hands finished files to the system media scanner so galleries and players list them.
 */
public class MediaScannerHelper {

    public static void scanMediaFiles(Context context, List<String> files) {
        if (files == null || files.isEmpty()) return;
        // The application context is passed so the scan does not hold on to an activity.
        MediaScannerConnection.scanFile(context.getApplicationContext(), files.toArray(new String[0]), null, null);
    }
}
