/*
 * Holds a selectable, orderable list entry, identified by a string key, with its display name kept
 * in memory. key, orderId and selected are exposed to Gson under short names, while name carries
 * no @Expose. Every icon lookup is delegated to IconItemDefaults with this item, and the item
 * never reports itself disabled.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;

import common.IconItem;
import common.IconItemDefaults;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListItem implements IconItem{

    @Expose
    @SerializedName("k")
    private String key;

    @Expose
    @SerializedName("o")
    private int orderId=-1;

    @Expose
    @SerializedName("s")
    private boolean selected;

    public ListItem(){}

    public ListItem(String key, int orderId, boolean selected, CharSequence name) {
        this.key = key;
        this.orderId = orderId;
        this.selected = selected;
        this.name=name;
    }

    @Override
    public CharSequence getName(Context context) {
        // Ignores the context and may return null; toString maps a null name to an empty string.
        return name;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setOrderId(int i) {
        this.orderId=i;
    }

    @Override
    public void setSelected(boolean s) {
        this.selected=s;
    }

    public CharSequence name;

    @Override
    public String toString(){
        return name==null?"":name.toString();
    }

    public  String getKey(){
        return this.key;
    }

    /**
     * Builds a new item with the same field values; name is the same CharSequence reference, not a
     * duplicate.
     */
    public  ListItem copy(){
        return new ListItem(key,orderId,selected,name);
    }

    public int getOrderId() {
        return orderId;
    }

    @Override
    public int getIconResLight() {
        return IconItemDefaults.getIconResLight(this);
    }

    @Override
    public int getIconResDark() {
        return IconItemDefaults.getIconResDark(this);
    }

    @Override
    public Bitmap getIconBitmap() {
        return IconItemDefaults.getIconBitmap(this);
    }

    @Override
    public String getIconKey() {
        return IconItemDefaults.getIconKey(this);
    }

    @Override
    public IconItem setIconBitmap(Bitmap bitmap) {
        return IconItemDefaults.setIconBitmap(this, bitmap);
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}
