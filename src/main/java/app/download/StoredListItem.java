package app.download;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import core.SelectableItem;

/**
 * An entry of a reorderable list that is kept as JSON in the settings (the home tabs, the
 * download menu entries): its key, its place among the entries and whether it is shown are
 * stored; the name is set again from the key when the entries are read. It has no icon
 * resources of its own; a custom icon is found by its key.
 */
public abstract class StoredListItem implements SelectableItem {

    @Expose
    @SerializedName("k")
    protected String key;

    /**
     * -1 until the item is placed. Only key, orderId and selected are exposed to JSON; name and
     * icon are transient.
     */
    @Expose
    @SerializedName("o")
    protected long orderId = -1;

    @Expose
    @SerializedName("s")
    protected boolean selected;

    protected transient CharSequence name;
    private transient Bitmap iconBitmap;

    /**
     * No-argument constructor so Gson can build items when the stored JSON is read.
     */
    protected StoredListItem() {
    }

    protected StoredListItem(String key, long orderId, boolean selected, CharSequence name) {
        this.key = key;
        this.orderId = orderId;
        this.selected = selected;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    @Override
    public CharSequence getName(Context context) {
        return name;
    }

    @Override
    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    @Override
    public void setIconBitmap(Bitmap bitmap) {
        this.iconBitmap = bitmap;
    }

    /**
     * 0 for both themes means there is no icon resource; the icon comes by getIconKey instead.
     */
    @Override
    public int getIconResLight() {
        return 0;
    }

    @Override
    public int getIconResDark() {
        return 0;
    }

    @Override
    public String getIconKey() {
        return key;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        // The name is transient, so an item read back from JSON has none until it is set again; it
        // prints as "" until then.
        return name == null ? "" : name.toString();
    }
}
