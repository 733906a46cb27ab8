package core;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An entry of a reorderable selection list (menu strip and address bar shortcuts): its name and
 * icon (a custom bitmap, else the light/dark resources), and whether it is chosen or disabled.
 */
public interface SelectableItem {
    CharSequence getName(Context context);

    Bitmap getIconBitmap();

    /**
     * Returns nothing, unlike IconItem.setIconBitmap, so calls cannot chain.
     */
    void setIconBitmap(Bitmap bitmap);

    int getIconResLight();

    int getIconResDark();

    /**
     * The name of the item's custom icon file (icons/KEY.png).
     */
    String getIconKey();

    boolean isDisabled();

    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * Position of the item among the chosen ones, as the list is saved.
     */
    void setOrderId(long orderId);
}
