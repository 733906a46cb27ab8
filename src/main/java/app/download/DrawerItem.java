/*
 * Describes one row of a settings-style drawer as a mutable data holder. Each static factory sets
 * the ItemType and only the fields that type uses, leaving the rest at Java defaults. Callers then
 * adjust flags through setters, some of which return the item so calls can be chained. Rendering
 * code reads the values back through the getters, and stateFor picks between the highlighted and
 * dimmed flags.
 */
package app.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerItem {
  /**
   * The type decides which fields matter: iconRes for TEXT, iconRes plus endIconRes for
   * TEXTWITHENDICON, seekMax for SEEK, checked for SWITCH, and entries with values for DROPDOWN.
   */
  public enum ItemType {
    HEADER,
    TEXT,
    TEXTWITHENDICON,
    SEEK,
    SWITCH,
    DROPDOWN
  }

  public ItemType type;
  public String title;
  public CharSequence text;
  public String summary;
  public boolean checked;
  public int iconRes;
  public int endIconRes;
  public List<String> entries;
  public List<String> values;
  /**
   * Only visible and selectable start as true. Every other flag starts false, numbers start at 0
   * and lists start null, so a factory-built item is shown and selectable unless changed.
   */
  public boolean visible = true;
  public boolean dimmed;
  public boolean highlighted;
  public boolean selectable = true;
  public boolean clickable;
  public int seekMax;
  public boolean pinned = false;
  public boolean collapsed = false;

  /**
   * For SEEK this holds the current position. For DROPDOWN it holds an index into values, or -1
   * when nothing matched.
   */
  public int selectedIndex;

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  // Text with right end image
  public static DrawerItem textWithEndIcon(String title, CharSequence text, int iconRes,
          int endIconRes) {
    DrawerItem item = new DrawerItem();
    item.type = ItemType.TEXTWITHENDICON;
    item.title = title;
    item.text = text;
    item.iconRes = iconRes;
    item.endIconRes = endIconRes;
    return item;
  }

  // Seeks, a title, summary and an action to adjust values
  // between zero and a maximum
  public static DrawerItem seek(
      String title,
      String summary,
      CharSequence text,
      int max,
      int selectedIndex) {
    DrawerItem item = new DrawerItem();
    item.type = ItemType.SEEK;
    item.title = title;
    item.summary = summary;
    item.text = text;
    // Neither number is checked against the other here, so a selectedIndex above max is stored
    // exactly as given.
    item.seekMax = max;
    item.selectedIndex = selectedIndex;
    return item;
  }

  // Plain text item with an icon
  public static DrawerItem text(String title, CharSequence text, int iconRes) {
    DrawerItem item = new DrawerItem();
    item.type = ItemType.TEXT;
    item.title = title;
    item.text = text;
    item.iconRes = iconRes;
    return item;
  }

  // Switches, a title, summary and an initial checked state
  public static DrawerItem switchItem(String title, String summary, CharSequence text,
      boolean checked) {
    DrawerItem item = new DrawerItem();
    item.type = ItemType.SWITCH;
    item.title = title;
    item.summary = summary;
    item.text = text;
    item.checked = checked;
    return item;
  }

  // Dropdowns, a title and summary, list of entries and values,
  // and the selected value.
  public static DrawerItem dropdown(String title, String summary,
      CharSequence text,
      List<String> entries, List<String> values,
      String selectedItemPosition) {
    DrawerItem item = new DrawerItem();
    item.type = ItemType.DROPDOWN;
    item.title = title;
    item.summary = summary;
    item.text = text;
    item.entries = entries;
    item.values = values;
    // A null selection maps to -1.
    item.selectedIndex = selectedItemPosition == null ? -1 : (values != null ?
        values.indexOf(selectedItemPosition) :
            DownloadUtils.findIndex(selectedItemPosition));
    return item;
  }

  /**
   * Copies both resource string arrays into new ArrayLists, so the stored lists can be changed
   * later. String.valueOf turns a null selection into the text "null", which is then looked up in
   * values like any other string, so the -1 shortcut for null does not apply here.
   */
  public static DrawerItem dropdownFromResources(
      Context c, String title, String summary, CharSequence text, int entriesRes, int valuesRes,
      String selectedItemPosition) {
    return dropdown(title, summary, text,
        new ArrayList<>(Arrays.asList(c.getResources().getStringArray(entriesRes))),
        new ArrayList<>(Arrays.asList(c.getResources().getStringArray(valuesRes))),
        String.valueOf(selectedItemPosition));
  }

  // Header with title and summary
  public static DrawerItem header(String title, String summary, CharSequence text) {
    DrawerItem item = new DrawerItem();
    item.type = ItemType.HEADER;
    item.title = title;
    item.summary = summary;
    item.text = text;
    return item;
  }

  /**
   * setSelectable, setSelectedIndex, setChecked and setVisible return this and can be chained. The
   * void setters, such as setClickable or setPinned, cannot be chained.
   */
  public DrawerItem setSelectable(boolean selectable) {
    this.selectable = selectable;
    return this;
  }

  public CharSequence getText() {
    return text;
  }

  public ItemType getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public int getSeekMax() {
    return seekMax;
  }

  public List<String> getEntries() {
    return entries;
  }

  public int getIconRes() {
    return iconRes;
  }

  public List<String> getValues() {
    return values;
  }

  public int getEndIconRes() {
    return endIconRes;
  }

  public String getSummary() {
    return summary;
  }

  public boolean isChecked() {
    return checked;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public DrawerItem setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
    return this;
  }

  public void setClickable(boolean clickable) {
    this.clickable = clickable;
  }

  public void setDimmed(boolean d) {
    dimmed = d;
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  public void setText(CharSequence charSequence) {
    this.text = charSequence;
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public boolean isClickable() {
    return clickable;
  }

  // Returns the highlighted state when inOverlay is set, otherwise the dimmed state.
  public boolean stateFor(boolean inOverlay) {
    // Reads the flag with no fallback. With dimmed true and highlighted false, stateFor(false)
    // returns true and stateFor(true) returns false.
    return inOverlay ? highlighted : dimmed;
  }

  public DrawerItem setChecked(boolean checked) {
    this.checked = checked;
    return this;
  }

  public DrawerItem setVisible(boolean visible) {
    this.visible = visible;
    return this;
  }

  public boolean isPinned() {
    return pinned;
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isDimmed() {
    return dimmed;
  }
}
