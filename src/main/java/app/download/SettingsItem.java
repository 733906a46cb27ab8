package app.download;

import java.util.List;

/**
 * One row of the navigation drawer's settings list (NavigationAdapter): a group header, a
 * seek bar, a switch, a dropdown, or a text row (optionally with an end icon). A row has an id
 * (also the key under which its shown/hidden choice is stored) and, for value rows, the setting
 * key its value is stored under. While a row's view is being filled, the adapter marks the value
 * or the checkbox as updating, so the view's listeners do not take the filled value for a user
 * change.
 */
public class SettingsItem {

    public enum ItemType {
        HEADER, SEEK, SWITCH, DROPDOWN, TEXT, TEXTWITHENDICON
    }

    private final String id;

    private final ItemType itemType;

    private String settingKey;

    private CharSequence title;

    private int value;

    private int max;

    private boolean checked;

    private boolean enabled = true;

    private boolean selected = true;

    private boolean collapsed;

    private boolean collapsedInMode;

    private int startDrawable;

    private int iconRes;

    private List<String> options;

    private List<String> entries;

    private boolean valueUpdating;

    private boolean selectionUpdating;

    public SettingsItem(String id, ItemType itemType, CharSequence title) {
        this.id = id;
        this.itemType = itemType;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getSettingKey() {
        return settingKey;
    }

    public SettingsItem setSettingKey(String settingKey) {
        this.settingKey = settingKey;
        return this;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getMax() {
        return max;
    }

    public SettingsItem setMax(int max) {
        this.max = max;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether the row is chosen to be shown in the drawer (the selection mode's checkbox).
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A header's rows are folded away; stored under the header's setting key.
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * The fold state while the drawer is in selection mode, kept apart from the normal one.
     */
    public boolean isCollapsedInMode() {
        return collapsedInMode;
    }

    public void setCollapsedInMode(boolean collapsedInMode) {
        this.collapsedInMode = collapsedInMode;
    }

    /**
     * Folded in the given mode (true: selection mode).
     */
    public boolean isHiddenInMode(boolean selectionMode) {
        return selectionMode ? collapsedInMode : collapsed;
    }

    public int getStartDrawable() {
        return startDrawable;
    }

    public SettingsItem setStartDrawable(int startDrawable) {
        this.startDrawable = startDrawable;
        return this;
    }

    public int getIconRes() {
        return iconRes;
    }

    public SettingsItem setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /**
     * A dropdown's stored values; when null, the chosen index itself is stored.
     */
    public List<String> getOptions() {
        return options;
    }

    public SettingsItem setOptions(List<String> options) {
        this.options = options;
        return this;
    }

    /**
     * A dropdown's shown choices.
     */
    public List<String> getEntries() {
        return entries;
    }

    public SettingsItem setEntries(List<String> entries) {
        this.entries = entries;
        return this;
    }

    public void setValueUpdating(boolean valueUpdating) {
        this.valueUpdating = valueUpdating;
    }

    /**
     * True while the adapter fills the row's value view.
     */
    public boolean isValueLocked() {
        return valueUpdating;
    }

    public void setSelectionUpdating(boolean selectionUpdating) {
        this.selectionUpdating = selectionUpdating;
    }

    /**
     * True while the adapter fills the row's selection checkbox.
     */
    public boolean isCheckboxLocked() {
        return selectionUpdating;
    }
}
