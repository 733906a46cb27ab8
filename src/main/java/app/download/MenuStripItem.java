package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import core.SelectableItem;

/**
 * One entry of the browser's shortcut menu strip: the action it runs (for a bookmarklet also the
 * bookmark's uuid), how it is shown (the user's label and icon, else the action's own name and
 * icons), and its state in the strip. The action, uuid, label and the tint choice are what the
 * database keeps (browser_shortcut_menu_strip); the custom icon is kept as icons/KEY.png.
 */
public class MenuStripItem implements SelectableItem {
    private int action;
    private String uuid;
    private String label;
    private String title;
    private Integer iconLight;
    private Integer iconDark;
    private Integer nameRes;
    /**
     * Being transient, the bitmap stays out of serialization. The custom icon is kept in its own
     * file.
     */
    private transient Bitmap iconBitmap;
    private boolean applyColor;
    private boolean selected;
    private boolean disabled;
    private long orderId;

    public MenuStripItem() {
    }

    public MenuStripItem(int action, String uuid, String label, Integer iconLight, Integer iconDark, Integer nameRes, String title, Bitmap iconBitmap, boolean applyColor) {
        this.action = action;
        this.uuid = uuid;
        this.label = label;
        this.iconLight = iconLight;
        this.iconDark = iconDark;
        this.nameRes = nameRes;
        this.title = title;
        this.iconBitmap = iconBitmap;
        this.applyColor = applyColor;
    }

    /**
     * A field-by-field copy. The bitmap object is shared between the two items, not duplicated.
     */
    public MenuStripItem copy() {
        MenuStripItem item = new MenuStripItem();
        copyTo(item);
        return item;
    }

    /**
     * Every field is carried over, including selection, disabled state and order. A new field has
     * to be added here, or copies lose it.
     */
    protected void copyTo(MenuStripItem item) {
        item.action = action;
        item.uuid = uuid;
        item.label = label;
        item.title = title;
        item.iconLight = iconLight;
        item.iconDark = iconDark;
        item.nameRes = nameRes;
        item.iconBitmap = iconBitmap;
        item.applyColor = applyColor;
        item.selected = selected;
        item.disabled = disabled;
        item.orderId = orderId;
    }

    /**
     * Position of the entry among the chosen ones, as they were saved.
     */
    public long getOrderId() {
        return orderId;
    }

    @Override
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getAction() {
        return action;
    }

    public MenuStripItem setAction(int action) {
        this.action = action;
        return this;
    }

    /**
     * The bookmark a bookmarklet entry runs; empty for other actions.
     */
    public String getUuid() {
        return uuid;
    }

    public MenuStripItem setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * The name the user gave the entry, or empty.
     */
    public String getLabel() {
        return label;
    }

    public MenuStripItem setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MenuStripItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public MenuStripItem setIconLight(Integer iconLight) {
        this.iconLight = iconLight;
        return this;
    }

    public MenuStripItem setIconDark(Integer iconDark) {
        this.iconDark = iconDark;
        return this;
    }

    public MenuStripItem setNameRes(Integer nameRes) {
        this.nameRes = nameRes;
        return this;
    }

    @Override
    public int getIconResLight() {
        // With no icon resource set, the result is 0.
        return iconLight != null ? iconLight : 0;
    }

    @Override
    public int getIconResDark() {
        // Without a dark icon the light one is used, and 0 when neither is set.
        return iconDark != null ? iconDark : getIconResLight();
    }

    @Override
    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    @Override
    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    /**
     * Whether a custom icon is tinted with the strip's icon colour.
     */
    public boolean isApplyColor() {
        return applyColor;
    }

    public MenuStripItem setApplyColor(boolean applyColor) {
        this.applyColor = applyColor;
        return this;
    }

    /**
     * A bookmarklet's icon is its bookmark's, so its file is named by the uuid as well.
     */
    @Override
    public String getIconKey() {
        // Null and empty uuid are treated alike. Example: action 5 with no uuid gives "5", and
        // with uuid "abc" gives "5_abc".
        return TextUtils.isEmpty(uuid) ? String.valueOf(action) : action + "_" + uuid;
    }

    /**
     * The user's label, else the title (a bookmarklet's bookmark title), else the action's name.
     */
    @Override
    public CharSequence getName(Context context) {
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        // A null or zero resource gives an empty name rather than a lookup of resource 0.
        return nameRes != null && nameRes != 0 ? context.getString(nameRes) : "";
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
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
