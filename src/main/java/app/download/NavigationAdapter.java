/*
 * Drives a settings and navigation list in a RecyclerView, where the full list of SettingsItem
 * rows is filtered into visibleItems and each row is drawn by a holder chosen from the item type
 * and from whether selection mode is on. The positions map links each item id and setting key to a
 * pair holding its index in items and its visible index, and it is the lookup used by the keyed
 * update methods (setChecked, setEnabled, setTitle, setSelectedKey and others) to find and refresh
 * a row. Holder widgets write user changes back into the item, persist them through the
 * DownloadUtils editor unless the key is locked, mark settingsChanged and forward events to the
 * NavigationListener. In selection mode every item is shown with a checkbox whose state is stored
 * under the item id; after structural edits, updateSelectionMode or rebuildVisibleItems must run
 * again so that visibleItems and positions match items.
 */
package app.download;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ESeekBar;
import com.rengwuxian.materialedittext.ESwitch;
import com.rengwuxian.materialedittext.ETextView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.IntegerPair;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener {
    /**
     * Color passed with the enabled flag to seek bar titles. It is resolved once in the
     * constructor from the primary, accent and secondary theme colors.
     */
    public final int disabledColor;
    /**
     * Chooses the even view types with checkboxes and shows every item. It changes only through
     * updateSelectionMode.
     */
    public boolean selectionMode;
    /**
     * Background given to the title of the row whose id equals selectedKey.
     */
    public final Drawable selectedBackground;
    public final List<SettingsItem> items;
    /**
     * Rows actually bound, so adapter positions index into this list rather than items.
     */
    public final List<SettingsItem> visibleItems;
    /**
     * Both the id and the setting key of an item point to the same pair object, so an update
     * through either key reaches one shared entry. A visible index of -1 means the item is not in
     * visibleItems.
     */
    public final Map<String, IntegerPair> positions = new HashMap<>();
    /**
     * Id of the highlighted text row. An empty or null value means no row is highlighted.
     */
    public String selectedKey = "nav_all_selection";
    public final NavigationListener listener;
    /**
     * Set once any value has been written to the settings editor, so callers can tell whether
     * saved settings changed.
     */
    public final AtomicBoolean settingsChanged = new AtomicBoolean(false);

    public NavigationAdapter(Context context, NavigationListener listener) {
        this(context, listener, false);
    }

    /**
     * Reads the settings once here, so theme color changes made later are not picked up by this
     * adapter. With no accent color, the selected background falls back to a light or dark color
     * resource that matches the theme.
     */
    public NavigationAdapter(Context context, NavigationListener listener, boolean selectionMode) {
        items = AppUtils.getSettingsItems(context);
        visibleItems = new ArrayList<>();
        this.listener = listener;
        this.selectionMode = selectionMode;
        Integer accentColor = DownloadUtils.getSettings(context).getAccentColor();
        disabledColor = DownloadUtils.resolveColor(DownloadUtils.getSettings(context).getPrimaryColor(), accentColor, DownloadUtils.getSettings(context).getSecondaryColor());
        if (accentColor != null) {
            selectedBackground = new ColorDrawable(DownloadUtils.adjustColor(accentColor, 1.2f, 0.2f));
        } else {
            selectedBackground = ContextCompat.getDrawable(context, DownloadUtils.isDarkTheme(context) ? R.color.item_selected_dark : R.color.item_selected_light);
        }

        // Fills visibleItems and positions from the loaded items; the list starts empty, so this
        // build appends to a blank list.
        rebuildVisibleItems();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Odd numbers are normal rows and the next even number is the same row with a selection
     * checkbox. For example, a SWITCH gives 7, or 8 in selection mode. Any type not named here,
     * including plain text rows, maps to 3 or 4.
     */
    @Override
    public int getItemViewType(int position) {
        SettingsItem item = visibleItems.get(position);
        if (item.getItemType() == SettingsItem.ItemType.HEADER) {
            return selectionMode ? 2 : 1;
        } else if (item.getItemType() == SettingsItem.ItemType.SEEK) {
            return selectionMode ? 6 : 5;
        } else if (item.getItemType() == SettingsItem.ItemType.SWITCH) {
            return selectionMode ? 8 : 7;
        } else if (item.getItemType() == SettingsItem.ItemType.DROPDOWN) {
            return selectionMode ? 10 : 9;
        } else if (item.getItemType() == SettingsItem.ItemType.TEXTWITHENDICON) {
            return selectionMode ? 12 : 11;
        } else {
            return selectionMode ? 4 : 3;
        }
    }

    /**
     * Binds the row at this visible position. Hidden non-header rows stay in the list but are
     * collapsed to zero height, so positions do not shift when a header is toggled.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsItem item = visibleItems.get(position);

        // The selection flag is raised only while the checkbox is set from the model, and
        // setSelected leaves the box alone when it already matches.
        if (holder instanceof Selectable) {
            item.setSelectionUpdating(true);
            ((Selectable) holder).setSelected(item.isSelected());
            item.setSelectionUpdating(false);
        }

        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            // Header arrow shows expand while the header counts as hidden in the current mode, and
            // collapse otherwise, with separate drawables for dark and light themes.
            headerHolder.title.setEndDrawable(DownloadUtils.isDarkTheme(headerHolder.title.getContext()) ? (item.isHiddenInMode(selectionMode) ? R.drawable.ic_action_expand_dark : R.drawable.ic_action_collapse_dark) : (item.isHiddenInMode(selectionMode) ? R.drawable.ic_action_expand_light : R.drawable.ic_action_collapse_light));
            headerHolder.title.setText(item.getTitle());
        } else {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Layout params are only rewritten when the height really changes, which avoids a
            // fresh layout request on every bind.
            if (layoutParams != null) {
                if (item.isHiddenInMode(selectionMode)) {
                    if (layoutParams.height != 0) {
                        layoutParams.height = 0;
                        holder.itemView.setLayoutParams(layoutParams);
                    }
                } else if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.itemView.setLayoutParams(layoutParams);
                }
            }

            if (holder instanceof SeekBarHolder) {
                SeekBarHolder seekBarHolder = (SeekBarHolder) holder;
                seekBarHolder.title.setText(item.getTitle());
                boolean reset = false;
                // setMax can clamp the current progress, so a max change forces progress to be
                // written again even when it seemed to match. For example, with progress 80 and a
                // new max of 50, the bar clamps to 50; the item value is then reapplied.
                if (seekBarHolder.seekBar.getMax() != item.getMax()) {
                    seekBarHolder.seekBar.setMax(item.getMax());
                    reset = true;
                }
                if (reset || seekBarHolder.seekBar.getProgress() != item.getValue()) {
                    item.setValueUpdating(true);
                    seekBarHolder.seekBar.setProgress(item.getValue());
                    item.setValueUpdating(false);
                }

                seekBarHolder.title.setEnabled(item.isEnabled(), disabledColor);
                seekBarHolder.seekBar.setEnabled(item.isEnabled());
            } else if (holder instanceof SwitchHolder) {
                SwitchHolder switchHolder = (SwitchHolder) holder;
                switchHolder.eSwitch.setText(item.getTitle());

                // Value flag is raised around the programmatic check so it is confined to the
                // model-driven change. SwitchHolder.setChecked also skips the call when the state
                // already matches.
                item.setValueUpdating(true);
                switchHolder.setChecked(item.isChecked());
                item.setValueUpdating(false);

                switchHolder.eSwitch.setEnabled(item.isEnabled());
            } else if (holder instanceof TextHolder) {
                TextHolder textHolder = (TextHolder) holder;
                textHolder.title.setText(item.getTitle());
                textHolder.title.setStartDrawable(item.getStartDrawable());
                // Highlighting is skipped for hidden rows. A visible row is highlighted only when
                // selectedKey is non-empty and equal to its id.
                if (!item.isHiddenInMode(selectionMode)) {
                    textHolder.title.select(!TextUtils.isEmpty(selectedKey) && selectedKey.equals(item.getId()), selectedBackground);
                }
            } else if (holder instanceof TextWithEndIconHolder) {
                TextWithEndIconHolder textWithEndIconHolder = (TextWithEndIconHolder) holder;
                textWithEndIconHolder.title.setText(item.getTitle());
                textWithEndIconHolder.title.setStartDrawable(item.getStartDrawable());
                textWithEndIconHolder.icon.setImageResource(item.getIconRes());
                if (!item.isHiddenInMode(selectionMode)) {
                    textWithEndIconHolder.title.select(!TextUtils.isEmpty(selectedKey) && selectedKey.equals(item.getId()), selectedBackground);
                }
            } else if (holder instanceof DropdownHolder) {
                DropdownHolder dropdownHolder = (DropdownHolder) holder;
                dropdownHolder.title.setText(item.getTitle());

                item.setValueUpdating(true);
                // A new spinner adapter is built on every bind from the item entries and the
                // current spinner color, then the stored index is applied while the value flag is
                // up.
                dropdownHolder.dropdown.setAdapter(new SpinnerArrayAdapter(dropdownHolder.dropdown.getContext(), DownloadUtils.getSettings(dropdownHolder.dropdown.getContext()).getSpinnerColor(), item.getEntries()));
                dropdownHolder.setSelectedIndex(item.getValue());
                item.setValueUpdating(false);
            }
        }
    }

    /**
     * View types 3 and any unlisted value fall through to the plain text holder, so the switch
     * must list every other type that getItemViewType returns.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            default:
                return new TextHolder(from.inflate(R.layout.navigation_textview, parent, false));
            case 1:
                return new HeaderHolder(from.inflate(R.layout.navigation_header, parent, false));
            case 2:
                return new HeaderSelectionHolder(from.inflate(R.layout.navigation_header_selection, parent, false));
            case 4:
                return new TextSelectionHolder(from.inflate(R.layout.navigation_textview_selection, parent, false));
            case 5:
                return new SeekBarHolder(from.inflate(R.layout.navigation_seekbar, parent, false));
            case 6:
                return new SeekBarSelectionHolder(from.inflate(R.layout.navigation_seekbar_selection, parent, false));
            case 7:
                return new SwitchHolder(from.inflate(R.layout.navigation_switch, parent, false));
            case 8:
                return new SwitchSelectionHolder(from.inflate(R.layout.navigation_switch_selection, parent, false));
            case 9:
                return new DropdownHolder(from.inflate(R.layout.navigation_dropdown, parent, false));
            case 10:
                return new DropdownSelectionHolder(from.inflate(R.layout.navigation_dropdown_selection, parent, false));
            case 11:
                return new TextWithEndIconHolder(from.inflate(R.layout.navigation_textview_with_end_icon, parent, false));
            case 12:
                return new TextWithEndIconSelectionHolder(from.inflate(R.layout.navigation_textview_with_end_icon_selection, parent, false));
        }
    }

    /**
     * Registered on every seek bar by SeekBarHolder. The listener's return value decides whether
     * the touch is consumed; without a listener, or for other views, false lets the view handle
     * the event normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (listener != null && v instanceof ESeekBar) {
            return listener.onSeekBarTouch(this, (ESeekBar) v, event);
        }
        return false;
    }

    /**
     * Changes the model through its index in items, so hidden items are updated too. Only rows
     * with a visible index are refreshed, and nothing is refreshed when the state is unchanged.
     */
    public void setChecked(String settingKey, boolean checked) {
        IntegerPair integerPair = positions.get(settingKey);
        if (integerPair != null && integerPair.getItemIndex() >= 0) {
            SettingsItem item = items.get(integerPair.getItemIndex());
            if (item.isChecked() != checked) {
                item.setChecked(checked);
                if (integerPair.getVisibleIndex() >= 0) {
                    notifyItemChanged(integerPair.getVisibleIndex());
                }
            }
        }
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged.set(settingsChanged);
    }

    /**
     * Same lookup and refresh rule as setChecked. An unknown key or an unchanged flag is ignored.
     */
    public void setEnabled(String key, boolean enabled) {
        IntegerPair integerPair = positions.get(key);
        if (integerPair != null && integerPair.getItemIndex() >= 0) {
            SettingsItem item = items.get(integerPair.getItemIndex());
            if (item.isEnabled() != enabled) {
                item.setEnabled(enabled);
                if (integerPair.getVisibleIndex() >= 0) {
                    notifyItemChanged(integerPair.getVisibleIndex());
                }
            }
        }
    }

    /**
     * The item value was already set during dragging in onProgressChanged. Here it is written to
     * the settings editor once, when the drag ends. Locked keys are neither saved nor marked as
     * changed.
     */
    public void saveSeekBarValue(SettingsItem item, SeekBar seekBar) {
        if (!DownloadUtils.isKeyLocked(item.getSettingKey())) {
            DownloadUtils.getEditor(seekBar.getContext()).putInt(item.getSettingKey(), item.getValue());
            setSettingsChanged(true);
        }
    }

    /**
     * Replaces the contents of items in place. visibleItems and positions keep their old state
     * until updateSelectionMode or rebuildVisibleItems runs.
     */
    public void setItems(List<SettingsItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public void notifyItemClick(SettingsItem item) {
        if (listener != null) {
            listener.onItemClick(this, item);
        }
    }

    public void notifyIconClick(SettingsItem item) {
        if (listener != null) {
            listener.onIconClick(this, item);
        }
    }

    public void notifySeekBarProgress(SettingsItem item, TextView textView) {
        if (listener != null) {
            listener.onSeekBarProgress(this, item, textView);
        }
    }

    /**
     * When the new key is visible, the previous row, if it is visible, and the new row are both
     * refreshed so the highlight moves. selectedKey is assigned before the refresh because binding
     * reads it. For a key with no visible row, only the field changes.
     */
    public void setSelectedKey(String key) {
        IntegerPair warningPair = positions.get(key);
        if (warningPair != null && warningPair.getVisibleIndex() >= 0) {
            if (!TextUtils.isEmpty(selectedKey)) {
                IntegerPair oldPair = positions.get(selectedKey);
                selectedKey = key;
                if (oldPair != null && oldPair.getVisibleIndex() >= 0) {
                    notifyItemChanged(oldPair.getVisibleIndex());
                }
            } else {
                selectedKey = key;
            }
            notifyItemChanged(warningPair.getVisibleIndex());
        } else {
            selectedKey = key;
        }
    }

    /**
     * Removes by the index in positions, so positions must be current. With update false,
     * positions and visibleItems keep stale indices until a later rebuild. Returns false for an
     * unknown id.
     */
    public boolean removeItem(String id, boolean update) {
        IntegerPair integerPair = positions.get(id);
        if (integerPair != null && integerPair.getItemIndex() >= 0) {
            items.remove(integerPair.getItemIndex());
            if (update) {
                // Passes sameLength false, so updateSelectionMode rebuilds the lists but does not
                // call notifyDataSetChanged.
                updateSelectionMode(selectionMode, true, false);
            }
            return true;
        } else {
            return false;
        }
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public boolean isSettingsChanged() {
        return settingsChanged.get();
    }

    /**
     * Ids already in positions are rejected. The new item goes just after beforeId, or just after
     * afterId when that id is known. For example, beforeId at index 2 and afterId at index 5
     * insert at 6. An unknown beforeId returns false even if afterId exists.
     */
    public boolean insertItem(String beforeId, String afterId, SettingsItem newItem, boolean update) {
        if (positions.containsKey(newItem.getId())) {
            return false;
        }
        IntegerPair integerPair = positions.get(beforeId);
        if (integerPair != null && integerPair.getItemIndex() >= 0) {
            SettingsItem item = items.get(integerPair.getItemIndex());
            if (item != null) {
                int index = integerPair.getItemIndex() + 1;
                if (!TextUtils.isEmpty(afterId)) {
                    IntegerPair afterPair = positions.get(afterId);
                    if (afterPair != null && afterPair.getItemIndex() >= 0) {
                        index = afterPair.getItemIndex() + 1;
                    }
                }
                // An index past the end appends instead, since List.add(index) would throw for an
                // index greater than the size.
                if (index >= items.size()) {
                    items.add(newItem);
                } else {
                    items.add(index, newItem);
                }
                if (update) {
                    updateSelectionMode(selectionMode, true, true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With options, the text of the chosen option is stored as a string, and an index outside the
     * options stores an empty string. For example, options of size 2 with value 1 store
     * options.get(1), while value 5 stores "". Without options, the raw index is stored as an int.
     * The listener hears about the change whenever changed is true, even for a locked key.
     */
    public void saveDropdown(SettingsItem item, MaterialBetterSpinner betterSpinner, boolean changed) {
        if (!DownloadUtils.isKeyLocked(item.getSettingKey())) {
            List<String> options = item.getOptions();
            if (options != null && options.size() > 0) {
                String selectedText = item.getValue() >= 0 && item.getValue() < options.size() ? options.get(item.getValue()) : "";
                DownloadUtils.getEditor(betterSpinner.getContext()).putString(item.getSettingKey(), selectedText);
            } else {
                DownloadUtils.getEditor(betterSpinner.getContext()).putInt(item.getSettingKey(), item.getValue());
            }
            setSettingsChanged(true);
        }
        if (listener != null && changed) {
            listener.onDropdownChanged(this, item, betterSpinner);
        }
    }

    /**
     * True only for a non-empty key that currently maps to a row in visibleItems.
     */
    public boolean isVisibleKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        IntegerPair item = positions.get(key);
        return item != null && item.getVisibleIndex() >= 0;
    }

    /**
     * Persists the checked state unless the key is locked. The listener is called in both cases.
     */
    public void saveSwitch(SettingsItem item, ESwitch eSwitch) {
        if (!DownloadUtils.isKeyLocked(item.getSettingKey())) {
            DownloadUtils.getEditor(eSwitch.getContext()).putBoolean(item.getSettingKey(), item.isChecked());
            setSettingsChanged(true);
        }
        if (listener != null) {
            listener.onSwitchChanged(this, item);
        }
    }

    /**
     * Only appends to visibleItems, so callers must clear it first; the constructor starts empty
     * and updateSelectionMode clears it. A header is visible when selected, and a non-header is
     * visible only when both it and the last header before it are selected. Items before the first
     * header are never shown. For example, [H1 sel, A sel, B unsel, H2 unsel, C sel] gives visible
     * H1=0 and A=1, while B, H2 and C keep -1.
     */
    public final void rebuildVisibleItems() {
        positions.clear();
        SettingsItem headerItem = null;
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            SettingsItem item = items.get(i);
            IntegerPair pair = new IntegerPair(i, -1);
            positions.put(item.getId(), pair);
            if (!TextUtils.isEmpty(item.getSettingKey())) {
                positions.put(item.getSettingKey(), pair);
            }
            if (item.getItemType() == SettingsItem.ItemType.HEADER) {
                if (item.isSelected()) {
                    index++;
                    pair.setVisibleIndex(index);
                    visibleItems.add(item);
                }
                headerItem = item;
            } else if (headerItem != null && headerItem.isSelected() && item.isSelected()) {
                index++;
                pair.setVisibleIndex(index);
                visibleItems.add(item);
            }
        }
    }


    /**
     * Uses DownloadUtils.isSameText to skip unchanged titles, so equal text does not trigger a
     * refresh.
     */
    public void setTitle(String key, CharSequence title) {
        IntegerPair integerPair = positions.get(key);
        if (integerPair != null && integerPair.getItemIndex() >= 0) {
            SettingsItem item = items.get(integerPair.getItemIndex());
            if (!DownloadUtils.isSameText(title, item.getTitle())) {
                item.setTitle(title);
                if (integerPair.getVisibleIndex() >= 0) {
                    notifyItemChanged(integerPair.getVisibleIndex());
                }
            }
        }

    }

    /**
     * Returns early only when the mode is unchanged and force is false. Selection mode shows all
     * items, with the item index equal to the visible index, and resets each item's
     * collapsed-in-mode flag. Normal mode refilters through rebuildVisibleItems.
     * notifyDataSetChanged is called only when sameLength is true: insertItem passes true and
     * removeItem passes false.
     */
    public void updateSelectionMode(boolean newMode, boolean force, boolean sameLength) {
        if (selectionMode == newMode && !force) {
            return;
        }
        selectionMode = newMode;
        visibleItems.clear();
        if (selectionMode) {
            positions.clear();
            int index = -1;
            for (SettingsItem item : items) {
                index++;
                item.setCollapsedInMode(false);
                IntegerPair pair = new IntegerPair(index, index);
                positions.put(item.getId(), pair);
                if (!TextUtils.isEmpty(item.getSettingKey())) {
                    positions.put(item.getSettingKey(), pair);
                }
            }
            visibleItems.addAll(items);
        } else {
            rebuildVisibleItems();
        }

        if (sameLength) {
            notifyDataSetChanged();
        }
    }

    public String assignSelectedKey(String key) {
        selectedKey = key;
        return key;
    }

    /**
     * Implemented by the selection-mode holders so onBindViewHolder can set their checkbox without
     * knowing the concrete holder type.
     */
    public interface Selectable {
        void setSelected(boolean selected);
    }

    public interface NavigationListener {
        void onItemClick(NavigationAdapter adapter, SettingsItem item);

        void onDropdownChanged(NavigationAdapter adapter, SettingsItem item, MaterialBetterSpinner betterSpinner);

        void onSeekBarProgress(NavigationAdapter adapter, SettingsItem item, TextView seekBarValue);

        boolean onSeekBarTouch(NavigationAdapter adapter, SeekBar seekBar, MotionEvent event);

        void onSwitchChanged(NavigationAdapter adapter, SettingsItem item);

        void onIconClick(NavigationAdapter adapter, SettingsItem item);
    }

    /**
     * The item click listener calls setSelectedIndex on the spinner, then, for an item whose value
     * is not locked, computes changed before storing the new index. That way saveDropdown learns
     * whether the selection actually moved.
     */
    public class DropdownHolder extends RecyclerView.ViewHolder {
        public ETextView title;
        public MaterialBetterSpinner dropdown;

        public DropdownHolder(View view) {
            super(view);
            title = view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
            dropdown = view.findViewById(R.id.dropdown);
            Integer spinnerColor = DownloadUtils.getSettings(view.getContext()).getSpinnerColor();
            if (spinnerColor != null) {
                dropdown.setBaseColor(spinnerColor);
            }
            dropdown.setOnItemClickListener((parent, view1, position, id) -> {
                dropdown.setSelectedIndex(position);
                // A negative adapter position, as RecyclerView reports for a holder no longer
                // bound to a row, ends the handler before visibleItems is indexed. Every holder
                // listener below uses the same check.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isValueLocked()) {
                    boolean changed = position != item.getValue();
                    item.setValue(position);
                    saveDropdown(item, dropdown, changed);
                }
            });
        }

        public void setSelectedIndex(int index) {
            dropdown.setSelectedIndexAndText(index);
        }
    }

    /**
     * The checkbox writes the selection flag to the item and persists it under the item id rather
     * than the setting key, unless the checkbox is locked. setSelected calls setChecked only on a
     * real change, so binding a matching state does not run this listener.
     */
    public class DropdownSelectionHolder extends DropdownHolder implements Selectable {
        public CheckBox checkBox;

        public DropdownSelectionHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isCheckboxLocked()) {
                    item.setSelected(isChecked);
                    DownloadUtils.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
                }
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    /**
     * A click toggles collapse, persists it under the header's setting key, then copies the header
     * state to each following row up to the next header. For example, a header at 3 with the next
     * header at 7 refreshes rows 4 to 6, which is a count of 7 - 3 - 1 = 3.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        public ETextView title;

        public HeaderHolder(View view) {
            super(view);
            title = view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
            title.setOnClickListener(v -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                // In selection mode, the collapsed-in-mode flag is toggled and the plain collapsed
                // flag follows it. In normal mode, only the collapsed flag is toggled.
                if (selectionMode) {
                    item.setCollapsedInMode(!item.isCollapsedInMode());

                    item.setCollapsed(item.isCollapsedInMode());
                } else {
                    item.setCollapsed(!item.isCollapsed());
                }
                DownloadUtils.getEditor(v.getContext()).putBoolean(item.getSettingKey(), item.isCollapsed());
                notifyItemChanged(adapterPosition);
                // Apply the header's collapse state to the items up to the next header
                boolean updated = false;
                for (int i = adapterPosition + 1; i < getItemCount(); i++) {
                    SettingsItem nextItem = visibleItems.get(i);
                    if (nextItem.getItemType() != SettingsItem.ItemType.HEADER) {
                        nextItem.setCollapsed(item.isCollapsed());
                        if (selectionMode) {
                            nextItem.setCollapsedInMode(item.isCollapsed());
                        }
                    } else {
                        updated = true;
                        int count = i - adapterPosition - 1;
                        if (count > 0) {
                            notifyItemRangeChanged(adapterPosition + 1, count);
                        }
                        break;
                    }
                }

                // No later header was found, so the range runs to the end of the list. For
                // example, a header at 8 with 12 rows refreshes 3 rows.
                if (!updated) {
                    int count = getItemCount() - adapterPosition - 1;
                    if (count > 0) {
                        notifyItemRangeChanged(adapterPosition + 1, count);
                    }
                }
            });
        }
    }

    /**
     * Same checkbox persistence as the other selection holders. The header title click from
     * HeaderHolder still applies in this holder.
     */
    public class HeaderSelectionHolder extends HeaderHolder implements Selectable {
        public CheckBox checkBox;

        public HeaderSelectionHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isCheckboxLocked()) {
                    item.setSelected(isChecked);
                    DownloadUtils.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
                }
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    /**
     * Seek bar touches go to the adapter's onTouch, and from there to the listener. Progress from
     * the user updates the item value and notifies the listener with the title view, and releasing
     * the bar saves the value.
     */
    public class SeekBarHolder extends RecyclerView.ViewHolder {
        public ETextView title;
        public ESeekBar seekBar;

        public SeekBarHolder(View view) {
            super(view);
            title = view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
            seekBar = view.findViewById(R.id.seekBar);
            seekBar.setOnTouchListener(NavigationAdapter.this);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic progress, such as the setProgress call in onBindViewHolder, has
                    // fromUser false and so never reaches the item or the listener.
                    if (fromUser) {
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition < 0) {
                            return;
                        }
                        SettingsItem item = visibleItems.get(adapterPosition);
                        if (!item.isValueLocked()) {
                            item.setValue(progress);
                            getAdapter().notifySeekBarProgress(item, title);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // Saves whatever value the item holds when the drag ends. saveSeekBarValue skips
                // the write for locked keys.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition < 0) {
                        return;
                    }
                    saveSeekBarValue(visibleItems.get(adapterPosition), seekBar);
                }
            });
        }

        final NavigationAdapter getAdapter() {
            return NavigationAdapter.this;
        }
    }

    /**
     * Adds the selection checkbox to a seek bar row, persisting the flag under the item id unless
     * the checkbox is locked.
     */
    public class SeekBarSelectionHolder extends SeekBarHolder implements Selectable {
        public CheckBox checkBox;

        public SeekBarSelectionHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isCheckboxLocked()) {
                    item.setSelected(isChecked);
                    DownloadUtils.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
                }
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    /**
     * A check change from the user stores the state in the item and hands it to saveSwitch when
     * the value is not locked.
     */
    public class SwitchHolder extends RecyclerView.ViewHolder {
        public ESwitch eSwitch;

        public SwitchHolder(View view) {
            super(view);
            eSwitch = view.findViewById(R.id.eSwitch);
            eSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isValueLocked()) {
                    item.setChecked(isChecked);
                    saveSwitch(item, (ESwitch) buttonView);
                }
            });
        }

        /**
         * Calls setChecked only on a real change, so binding a matching state does not run the
         * change listener.
         */
        public void setChecked(boolean checked) {
            if (checked != eSwitch.isChecked()) {
                eSwitch.setChecked(checked);
            }
        }
    }

    /**
     * Adds the selection checkbox to a switch row, with the same persistence rule as the other
     * selection holders.
     */
    public class SwitchSelectionHolder extends SwitchHolder implements Selectable {
        public CheckBox checkBox;

        public SwitchSelectionHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isCheckboxLocked()) {
                    item.setSelected(isChecked);
                    DownloadUtils.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
                }
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    /**
     * A title click passes the bound item to notifyItemClick, which does nothing without a
     * listener.
     */
    public class TextHolder extends RecyclerView.ViewHolder {
        public ETextView title;

        public TextHolder(View view) {
            super(view);
            title = view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
            title.setOnClickListener(v -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                notifyItemClick(visibleItems.get(adapterPosition));
            });
        }
    }

    /**
     * Adds the selection checkbox to a plain text row, persisting the flag under the item id
     * unless the checkbox is locked.
     */
    public class TextSelectionHolder extends TextHolder implements Selectable {
        public CheckBox checkBox;

        public TextSelectionHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isCheckboxLocked()) {
                    item.setSelected(isChecked);
                    DownloadUtils.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
                }
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

    /**
     * The title and the end icon are separate click targets, reported through onItemClick and
     * onIconClick.
     */
    public class TextWithEndIconHolder extends RecyclerView.ViewHolder {
        public ETextView title;
        public EImageView icon;

        public TextWithEndIconHolder(View view) {
            super(view);
            title = view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
            icon = view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            title.setOnClickListener(v -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                notifyItemClick(visibleItems.get(adapterPosition));
            });

            icon.setOnClickListener(v -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                notifyIconClick(visibleItems.get(adapterPosition));
            });

        }
    }

    /**
     * Adds the selection checkbox to a text row with an end icon, with the same persistence rule
     * as the other selection holders.
     */
    public class TextWithEndIconSelectionHolder extends TextWithEndIconHolder implements Selectable {
        public CheckBox checkBox;

        public TextWithEndIconSelectionHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selection);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                SettingsItem item = visibleItems.get(adapterPosition);
                if (!item.isCheckboxLocked()) {
                    item.setSelected(isChecked);
                    DownloadUtils.getEditor(buttonView.getContext()).putBoolean(item.getId(), isChecked);
                }
            });
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected != checkBox.isChecked()) {
                checkBox.setChecked(selected);
            }
        }
    }

}
