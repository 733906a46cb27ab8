/*
 * Holds one menu entry's state: key, positions, id, titles, icon and its checkable, checked,
 * selected, visible and enabled flags, with setters that each return the same item for chaining.
 * Only key, index and selected carry Gson's Expose with short serialized names, so a Gson set to
 * require Expose persists just those three. getCopy builds new item objects for a collection, so
 * flag changes on the copies do not reach the originals.
 */
package acr.browser.lightning.view;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.download.DownloadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IDMMenuItem {
    @Expose
    @SerializedName(value = "i")
    private int index = -1;
    @Expose
    @SerializedName(value = "k")
    private String key;
    @Expose
    @SerializedName(value = "s")
    private boolean selected;
    /**
     * Not marked Expose, so a Gson set to require Expose neither writes nor reads them.
     */
    private boolean checkable, checked, visible, enabled;
    private CharSequence title, titleForSelectionWindow;
    private Bitmap iconBitmap;
    /**
     * icon is a drawable resource id; the menu rows use it only when iconBitmap is null.
     */
    private int icon, id, defIndex;

    public IDMMenuItem() {
    }

    /**
     * Short form: defIndex equals index, no icon or selection title, and the item starts selected,
     * visible and enabled but neither checkable nor checked.
     */
    public IDMMenuItem(String key, int index, int id, CharSequence title) {
        this(key, index, index, id, 0, null, title, null, true, false, true, true, false);
    }

    /**
     * Copies field by field into new items in iteration order; the title, selection title and
     * bitmap objects are shared with the originals.
     */
    public static List<IDMMenuItem> getCopy(Collection<IDMMenuItem> col) {
        List<IDMMenuItem> list = new ArrayList<>(col.size());
        for (IDMMenuItem item : col) {
            list.add(new IDMMenuItem(item.key, item.index, item.defIndex, item.id, item.icon, item.iconBitmap, item.title, item.titleForSelectionWindow, item.selected, item.checkable, item.visible, item.enabled, item.checked));
        }
        return list;
    }

    public IDMMenuItem(String key, int index, int defIndex, int id, int icon, Bitmap bitmap, CharSequence title, CharSequence titleForSelection, boolean selected, boolean checkable, boolean visible, boolean enabled, boolean checked) {
        this.key = key;
        this.index = index;
        this.defIndex = defIndex;
        this.id = id;
        this.icon = icon;
        this.iconBitmap = bitmap;
        this.title = title;
        this.titleForSelectionWindow = titleForSelection;
        this.selected = selected;
        this.checkable = checkable;
        this.visible = visible;
        this.enabled = enabled;
        this.checked = checked;
    }

    public IDMMenuItem setCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    public IDMMenuItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public IDMMenuItem setDefIndex(int defIndex) {
        this.defIndex = defIndex;
        return this;
    }

    public IDMMenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public IDMMenuItem setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public IDMMenuItem setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
        return this;
    }

    public IDMMenuItem setId(int id) {
        this.id = id;
        return this;
    }

    public IDMMenuItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public IDMMenuItem setKey(String key) {
        this.key = key;
        return this;
    }

    public IDMMenuItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public IDMMenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public IDMMenuItem setTitleForSelectionWindow(CharSequence title) {
        this.titleForSelectionWindow = title;
        return this;
    }

    public IDMMenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public int getDefIndex() {
        return defIndex;
    }

    public int getIcon() {
        return icon;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getTitleForSelectionWindow() {
        return DownloadUtils.firstNonNull(titleForSelectionWindow, title);
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }
}
