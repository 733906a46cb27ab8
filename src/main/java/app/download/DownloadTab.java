package app.download;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import core.SelectableItem;

/**
 * One tab of the main download list (a download state the list is filtered by; key "8" is the
 * home tab): its key, its place among the tabs and whether it is shown. Only these three are
 * stored (as JSON in the settings); the name is set again from the key when the tabs are read.
 */
public class DownloadTab implements SelectableItem {

    @Expose
    @SerializedName("k")
    private String key;

    @Expose
    @SerializedName("o")
    private long orderId = -1;

    @Expose
    @SerializedName("s")
    private boolean selected;

    private transient CharSequence name;
    private transient Bitmap iconBitmap;

    public DownloadTab() {
    }

    public DownloadTab(String key, long orderId, boolean selected, CharSequence name) {
        this.key = key;
        this.orderId = orderId;
        this.selected = selected;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public long getPosition() {
        return orderId;
    }

    public void setName(CharSequence name) {
        this.name = name;
    }

    /**
     * Shallow copy: the key and the name are shared.
     */
    public DownloadTab copy() {
        return new DownloadTab(key, orderId, selected, name);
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
