package common;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An entry of a selectable, orderable list that shows a name and an icon (bookmarks, menu strip
 * items, list items). The icon is a bitmap when one is set, else a drawable resource for the light
 * or dark theme. IconItemDefaults holds the behaviour of an item that has no icon of its own.
 */
public interface IconItem {

    CharSequence getName(Context context);

    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * Takes an int, where SelectableItem.setOrderId takes a long.
     */
    void setOrderId(int order);

    boolean isDisabled();

    Bitmap getIconBitmap();

    int getIconResLight();

    int getIconResDark();

    String getIconKey();

    /**
     * Returns the item so calls can chain; the version in IconItemDefaults keeps no bitmap.
     */
    IconItem setIconBitmap(Bitmap bitmap);
}
