package app.download;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import core.SelectableItem;

/**
 * One entry of a download's context menu in the main list: the menu id it runs, its place among
 * the entries and whether it is shown. Key, order and selection are stored (as JSON in the
 * settings); the id and name are set again from the key when the entries are read.
 */
public class MenuItem2 implements SelectableItem {

    @Expose
    @SerializedName("k")
    private String key;

    @Expose
    @SerializedName("o")
    private long orderId = -1;

    @Expose
    @SerializedName("s")
    private boolean selected = true;

    private transient int id;
    private transient CharSequence name;
    private transient Bitmap iconBitmap;

    public MenuItem2() {
    }

    public MenuItem2(String key, int id, long orderId, boolean selected, CharSequence name) {
        this.key = key;
        this.id = id;
        this.orderId = orderId;
        this.selected = selected;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public int getId() {
        return id;
    }

    public long getOrderId() {
        return orderId;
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
        return name == null ? "" : name.toString();
    }
}
