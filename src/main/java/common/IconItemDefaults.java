package common;

import android.graphics.Bitmap;

/**
 * The behaviour of an IconItem that keeps no icon of its own: no bitmap and no icon key, no
 * resource for the light theme, the light resource for the dark theme, and setting a bitmap keeps
 * nothing and returns the item.
 */
public final class IconItemDefaults {

    private IconItemDefaults() {
    }

    public static Bitmap getIconBitmap(IconItem item) {
        return null;
    }

    public static int getIconResLight(IconItem item) {
        return 0;
    }

    /**
     * Reads through the item, so overriding only getIconResLight sets the dark-theme icon too.
     */
    public static int getIconResDark(IconItem item) {
        return item.getIconResLight();
    }

    public static String getIconKey(IconItem item) {
        return null;
    }

    /**
     * The bitmap is dropped and the item comes back unchanged.
     */
    public static IconItem setIconBitmap(IconItem item, Bitmap bitmap) {
        return item;
    }
}
