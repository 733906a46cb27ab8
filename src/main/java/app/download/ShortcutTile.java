/*
 * A data holder for one shortcut tile: its persisted identity, label, action and subtitle, plus
 * runtime-only display data (title, resource ids, list index, icon bitmap, store name, themed
 * icons). Callers fill it through setters and turn it into a platform Icon with createIcon, which
 * prefers the bitmap over the resource id.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShortcutTile {

    @Expose
    @SerializedName("a")
    private int id;

    @Expose
    @SerializedName("b")
    private String label;

    @Expose
    @SerializedName("c")
    private String action;

    public String title;
    public int iconResId;
    public int labelResId;
    public int index;

    public Bitmap iconBitmap;

    /**
     * Subtitle the user gave the tile (shown from Android 10); saved with the tile.
     */
    @Expose
    @SerializedName("d")
    private String subtitle;

    /**
     * The tile's store key ("tile1info" ...); also the name of its custom icon file
     * (files/icons/NAME.png).
     */
    public String name;

    /**
     * Built-in icon of the tile's action for dark and for light themes.
     */
    public int darkIconRes, lightIconRes;

    public ShortcutTile() {

    }

    /**
     * Sets only the id and position; every other field keeps its Java default (null or 0) until a
     * setter runs.
     */
    public ShortcutTile(int id, int index) {
        this.id = id;
        this.index = index;
    }

    public void setLabelResId(int labelResId) {
        this.labelResId = labelResId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * Derived from the id alone, e.g. id 3 gives "tile_3"; this key is separate from the name
     * field.
     */
    public String getTileKey() {
        return "tile_" + id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIconBitmap() {
        return this.iconBitmap;
    }

    /**
     * Uses the bitmap when one is set; any Throwable while wrapping it is swallowed and the
     * resource icon from iconResId is returned instead.
     */
    public Icon createIcon(Context activity) {
        try {
            if (iconBitmap != null) {
                return Icon.createWithBitmap(iconBitmap);
            }
        } catch (Throwable e) {
            //ignore
        }

        return Icon.createWithResource(activity, iconResId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getDarkIconRes() {
        return darkIconRes;
    }

    public int getLightIconRes() {
        return lightIconRes;
    }

    /**
     * Sets both themed variants together, so callers never leave one of them stale.
     */
    public void setIconRes(int darkIconRes, int lightIconRes) {
        this.darkIconRes = darkIconRes;
        this.lightIconRes = lightIconRes;
    }
}
