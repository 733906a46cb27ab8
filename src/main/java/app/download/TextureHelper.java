/*
 * Static accessors over an ImageSource. attach hands back the same source without using the
 * bitmap, and the height, width, name and bitmap getters return 0 or null for any input.
 */
package app.download;

import android.graphics.Bitmap;

public final class TextureHelper {
    public static ImageSource attach(ImageSource imageSource, Bitmap bitmap) {
        return imageSource;
    }

    public static int getHeight(ImageSource imageSource) {
        return 0;
    }

    public static String getName(ImageSource imageSource) {
        return null;
    }

    public static Bitmap getBitmap(ImageSource imageSource) {
        return null;
    }

    public static int getWidth(ImageSource imageSource) {
        return 0;
    }
}
