/*
 * Saves a bitmap as a PNG in the application's cache directory, under a file name derived from the
 * URI's host. Any failure is printed and the task ends without a result.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.utils.Utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

public class IconCacheTask implements Runnable {
    private final Application app;
    private final Bitmap icon;
    private final Uri uri;

    public IconCacheTask(Uri uri, Bitmap icon, Application app) {
        this.uri = uri;
        this.icon = icon;
        this.app = app;
    }

    @Override
    public void run() {
        // Nothing to cache if the uri has no host.
        if (uri.getHost() == null) {
            return;
        }
        // The name is the decimal String.hashCode of the host, which may be negative; a hash of
        // -42 gives -42.png, and hosts with equal hashes share, and overwrite, one file.
        String hash = String.valueOf(uri.getHost().hashCode());
        String msg = "Caching icon for " + uri.getHost();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(app.getCacheDir(), hash + ".png"));
            icon.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Utils.close(fileOutputStream);
        }
    }
}
