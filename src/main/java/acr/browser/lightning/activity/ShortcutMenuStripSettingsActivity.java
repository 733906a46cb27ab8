/*
 * Lets the user configure the browser's shortcut menu strip: its switches, position, gravity, size
 * limits, colors, and the ordered list of shortcut items with optional custom labels and icons.
 * onCreate loads the saved strip on a background task, and init then builds one list: a header
 * that edits the strip settings, one row per item (reordered by long-press drag), and a footer
 * that opens a picker for adding items. Edits are written straight into mShortcutMenuStrip and the
 * adapter's item list, and the dirty flag records unsaved changes for the back-press prompt.
 * Picked icons are staged under files/icons/.tmp and moved into files/icons only when the save
 * button runs; onDestroy deletes whatever staging is left.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.dialog.ReorderableSelectableDialog;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.ItemTouchHelperAdapter;
import acr.browser.lightning.view.SimpleItemTouchHelperCallback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.ESwitch;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.HeaderFooterRecyclerView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.SpinnerArrayAdapter;
import app.download.SnackbarUtils;
import app.download.JsonHelper;
import androidx.recyclerview.widget.ItemTouchHelper;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.MenuStripItem;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import app.download.DownloadStore;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

public class ShortcutMenuStripSettingsActivity extends MyAppCompatActivity {
    /**
     * Spinner labels for the gravity choice, built in onCreate. Their index order (start, end,
     * center, fill, fit) must match the index mapping in the header's gravity code, both when the
     * header picks a starting selection and when it reads a click.
     */
    private String[] horizontalGravity, verticalGravity;
    @Inject
    public BookmarkManager mBookmarkManager;

    /**
     * Assigned in init once the background load finishes, so it is null before then. Every header
     * control reads from and writes to this object directly, and the save button serializes it.
     */
    private ShortcutMenuStrip mShortcutMenuStrip;
    /**
     * Built in init. The save button also uses it to reach the header's EditTexts and to read the
     * final item order.
     */
    private ShortcutAdapter mAdapter;
    /**
     * Set to true by item additions, removals and edits, by typing in the size fields, by the
     * position and gravity spinners, and by picking a non-transparent color. onBackPressed asks
     * for confirmation only while it is true.
     */
    private boolean dirty = false;

    /**
     * Adapter with one header row (position 0) for the strip settings, one row per MenuStripItem,
     * and one footer row (position size + 1) for the add button. Because of the header, adapter
     * position p maps to data index p - 1. Move and idle callbacks from
     * SimpleItemTouchHelperCallback drive the drag reordering.
     */
    public class ShortcutAdapter extends HeaderFooterRecyclerView.HeaderFooterAdapter<MenuStripItem> implements ItemTouchHelperAdapter {
        private View footerView, headerView;
        /**
         * False while a drag has swapped rows and not yet been refreshed; onItemIdle uses it to
         * run a single full rebind when the drag ends.
         */
        private boolean settled = true;
        /**
         * Read once when the adapter is created. When it is non-null, built-in icon resources are
         * tinted with it, while custom bitmaps are shown without a tint. Null leaves every icon
         * untinted.
         */
        private final Integer customIconColor;

        public ShortcutAdapter(List<MenuStripItem> dataList) {
            super(HeaderFooterRecyclerView.HeaderFooterAdapter.ViewType.HEADER_FOOTER, dataList, true);
            // The tint is fixed for the adapter's lifetime, so a settings change made while this
            // screen is open shows up only after the screen is recreated.
            customIconColor = DownloadUtils.getSettings(getApplicationContext()).getCustomIconColor();
        }

        /**
         * Converts a picked ARGB int into the string form stored on the strip. The header later
         * reads these strings back with Color.parseColor.
         */
        private String getHexColor(@ColorInt int color) {
            return DownloadUtils.toHexColor(color);
        }

        /**
         * Two items count as the same entry when their actions match and their uuids are either
         * both empty or equal under DownloadUtils.isSameValue. Items without a uuid are therefore
         * unique per action, and uuid items are unique per action plus uuid. The picker's save
         * callback uses this to skip duplicates.
         */
        private boolean hasItem(MenuStripItem item) {
            for (MenuStripItem hi : getValues()) {
                if (item.getAction() == hi.getAction()) {
                    if ((TextUtils.isEmpty(hi.getUuid()) && TextUtils.isEmpty(item.getUuid()))
                            || (DownloadUtils.isSameValue(item.getUuid(), hi.getUuid()))) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Shows a color's text form in a color row. A null color is drawn as transparent text.
         * When initial is false, the row gets a theme-dependent selection overlay. When initial is
         * true, Color.TRANSPARENT (0) is passed as the resource id, which clears the background
         * and returns the row to its unset look.
         */
        private void setTextViewStuff(TextView tv, String key, Integer color, boolean initial) {
            tv.setText(key);
            tv.setTextColor(color != null ? color : Color.TRANSPARENT);
            tv.setBackgroundResource(!initial ? (isDarkTheme() ?
                    R.color.selection_overlay_dark : R.color.selection_overlay_light) : Color.TRANSPARENT);
        }

        /**
         * Searches only the header view, so it returns null until the header has been inflated.
         * The save button calls it to put error messages on the thickness and minimum item size
         * fields.
         */
        public <T extends View> T findViewById(int id) {
            return headerView != null ? headerView.findViewById(id) : null;
        }

        @Override
        public View getFooterView(final HeaderFooterRecyclerView.HeaderFooterAdapter<MenuStripItem> adapter, LayoutInflater inflater, ViewGroup parent) {
            // The footer is inflated once and cached, so the click listener is attached only once
            // even though RecyclerView may ask for the footer several times.
            if (footerView == null) {
                footerView = inflater.inflate(R.layout.row_shortcut_menu_strip_footer, parent, false);
                final View addMenuItem = footerView.findViewById(R.id.add_menu_item);
                addMenuItem.setOnClickListener(v -> {
                    // Builds a fresh candidate list of every shortcut that can be chosen. Each
                    // candidate that already appears in the strip (same test as hasItem) is
                    // pre-ticked so the dialog shows the current selection.
                    final List<MenuStripItem> items = ShortcutMenuStrip.getItemsForSelection(ShortcutMenuStripSettingsActivity.this,
                            mBookmarkManager);
                    for (MenuStripItem hi : mAdapter.getValues()) {
                        for (MenuStripItem item : items) {
                            if (item.getAction() == hi.getAction()) {
                                if ((TextUtils.isEmpty(item.getUuid()) && TextUtils.isEmpty(hi.getUuid()))
                                        || (DownloadUtils.isSameValue(item.getUuid(), hi.getUuid()))) {
                                    item.setSelected(true);
                                    // After one candidate has been ticked for this existing item,
                                    // the inner search stops, because a match is unique under the
                                    // action and uuid rule.
                                    break;
                                }
                            }
                        }
                    }
                    new ReorderableSelectableDialog<>(ShortcutMenuStripSettingsActivity.this, items,
                            isDarkTheme(), true, true, true,
                            getString(R.string.select_shortcuts),
                            new ReorderableSelectableDialog.Callback<MenuStripItem>() {
                                @Override
                                public void onSave(List<MenuStripItem> all) {
                                    // The pre-ticked items that are already in the strip are
                                    // filtered out here by hasItem. Saving therefore only appends
                                    // newly ticked items at the end: unticking an existing item
                                    // does not remove it, and reordering in the dialog does not
                                    // reorder existing rows.
                                    final List<MenuStripItem> selected = new ArrayList<>(all.size());
                                    for (MenuStripItem item : all) {
                                        if (item.isSelected() && !mAdapter.hasItem(item)) {
                                            selected.add(item);
                                        }
                                    }
                                    // The list is left untouched and dirty stays unchanged when
                                    // nothing new was ticked.
                                    if (selected.size() > 0) {
                                        dirty = true;
                                        adapter.addAll(selected, true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            }).show(getString(R.string.select));
                });
            }
            return footerView;
        }

        @Override
        public View getHeaderView(final HeaderFooterRecyclerView.HeaderFooterAdapter<MenuStripItem> adapter, LayoutInflater inflater, ViewGroup parent) {
            // Inflated and wired once, then cached. Every listener below closes over these view
            // references and writes into mShortcutMenuStrip immediately, so nothing has to be
            // collected from the header at save time.
            if (headerView == null) {
                headerView = inflater.inflate(R.layout.row_shortcut_menu_strip_header, parent, false);
                ESwitch eSwitch = headerView.findViewById(R.id.enable);
                ESwitch labelSwitch = headerView.findViewById(R.id.enable_label);
                ESwitch hideOnScrollSwitch = headerView.findViewById(R.id.hide_strip_on_scroll);
                final ETextView bgColor = headerView.findViewById(R.id.background_color);
                final ETextView ic = headerView.findViewById(R.id.icon_color);
                final ETextView textColor = headerView.findViewById(R.id.text_color);
                MaterialBetterSpinner position = headerView.findViewById(com.google.android.material.R.id.position);
                MaterialBetterSpinner gravity = headerView.findViewById(R.id.gravity);
                final TextView thicknessLabel = headerView.findViewById(R.id.thickness_label);
                final TextView minItemWidthOrHeightLabel = headerView.findViewById(R.id.item_width_or_height_label);
                final EditText thickness = headerView.findViewById(R.id.thickness);
                final EditText minItemWidthOrHeight = headerView.findViewById(R.id.item_width_or_height);
                Integer accentColor = DownloadUtils.getSettings(getApplicationContext()).getAccentColor();
                position.setAdapter(new SpinnerArrayAdapter(ShortcutMenuStripSettingsActivity.this, accentColor,
                        new String[]{getString(R.string.left), getString(R.string.right),
                                getString(R.string.top), getString(R.string.bottom)}));
                // Only the gravity label set is picked from the strip's orientation at the moment
                // the header is built. The position spinner always lists left, right, top, bottom.
                gravity.setAdapter(new SpinnerArrayAdapter(ShortcutMenuStripSettingsActivity.this, accentColor,
                        mShortcutMenuStrip.isHorizontal() ? horizontalGravity : verticalGravity));
                eSwitch.setChecked(mShortcutMenuStrip.isEnabled());
                labelSwitch.setChecked(mShortcutMenuStrip.isEnableLabel());
                hideOnScrollSwitch.setChecked(mShortcutMenuStrip.isHideOnScroll());
                // An empty color string means no custom color, and the row keeps its layout
                // default. Color.parseColor throws IllegalArgumentException on a string it cannot
                // parse, and that exception would surface while the header is being built.
                if (!TextUtils.isEmpty(mShortcutMenuStrip.getBackGroundColor())) {
                    int color = Color.parseColor(mShortcutMenuStrip.getBackGroundColor());
                    setTextViewStuff(bgColor, mShortcutMenuStrip.getBackGroundColor(), color, false);
                }
                if (!TextUtils.isEmpty(mShortcutMenuStrip.getIconColor())) {
                    int color = Color.parseColor(mShortcutMenuStrip.getIconColor());
                    setTextViewStuff(ic, mShortcutMenuStrip.getIconColor(), color, false);
                }
                if (!TextUtils.isEmpty(mShortcutMenuStrip.getTextColor())) {
                    int color = Color.parseColor(mShortcutMenuStrip.getTextColor());
                    setTextViewStuff(textColor, mShortcutMenuStrip.getTextColor(), color, false);
                }
                int positionIndex, gravityIndex;
                // Strip positions: 0 left, 1 top, 2 right, 3 bottom; the spinner lists left, right, top, bottom
                positionIndex = mShortcutMenuStrip.getPosition() == ShortcutMenuStrip.TOP ? 2 :
                        mShortcutMenuStrip.getPosition() == ShortcutMenuStrip.RIGHT ? 1 :
                                mShortcutMenuStrip.getPosition() == ShortcutMenuStrip.BOTTOM ? 3 : 0;
                if (mShortcutMenuStrip.isHorizontal()) {
                    // Maps the stored gravity to a spinner index following the horizontalGravity
                    // order. Any value not listed falls back to index 0 (left). For example,
                    // CENTER gives index 2, and the spinner then shows the third label.
                    gravityIndex = mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.RIGHT ? 1 :
                            mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.CENTER ? 2 :
                                    mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.FILL ? 3 :
                                            mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.FIT ? 4 : 0;
                } else {
                    // Vertical strips use the verticalGravity order, where index 1 is BOTTOM
                    // rather than RIGHT and index 0 (top) is the fallback.
                    gravityIndex = mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.BOTTOM ? 1 :
                            mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.CENTER ? 2 :
                                    mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.FILL ? 3 :
                                            mShortcutMenuStrip.getGravity() == ShortcutMenuStrip.FIT ? 4 : 0;
                }
                // Selection is set by label text, taken from the adapter at the computed index,
                // not by index.
                position.setSelectedText(position.getAdapter().getItem(positionIndex).toString());
                gravity.setSelectedText(gravity.getAdapter().getItem(gravityIndex).toString());
                // For a horizontal strip, thickness is a height and the minimum item size is a
                // width; for a vertical strip the roles swap. The labels are built to match, with
                // the unit appended.
                thicknessLabel.setText(TextUtils.concat(getString(mShortcutMenuStrip.isHorizontal() ?
                        R.string.strip_height : R.string.strip_width), " (dp)"));
                minItemWidthOrHeightLabel.setText(TextUtils.concat(getString(mShortcutMenuStrip.isHorizontal() ?
                        R.string.item_minimum_width : R.string.item_minimum_height), " (dp)"));
                // The default shown in the hint depends on whether labels are enabled, since
                // labeled items need more room. The save button uses the same resource as the
                // lower limit for both fields.
                int defaultValue = getResources().getInteger(mShortcutMenuStrip.isEnableLabel() ?
                        R.integer.menustrip_label_min_width : R.integer.menustrip_no_label_min_width);
                CharSequence hint = TextUtils.concat(getString(R.string.agent_default), " (", String.valueOf(defaultValue), ")");
                thickness.setHint(hint);
                minItemWidthOrHeight.setHint(hint);
                // Zero or a negative value means use the default, so the field is left empty and
                // only the hint shows.
                if (mShortcutMenuStrip.getThickness() > 0) {
                    thickness.setText(String.valueOf(mShortcutMenuStrip.getThickness()));
                }
                if (mShortcutMenuStrip.getMinItemHeightOrWidth() > 0) {
                    minItemWidthOrHeight.setText(String.valueOf(mShortcutMenuStrip.getMinItemHeightOrWidth()));
                }

                eSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> mShortcutMenuStrip.setEnabled(isChecked));
                // Toggling labels changes the default minimum, so both hints are rebuilt right
                // away to show the value the save check will enforce.
                labelSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    mShortcutMenuStrip.setEnableLabel(isChecked);
                    int defaultValue2 = getResources().getInteger(mShortcutMenuStrip.isEnableLabel() ?
                            R.integer.menustrip_label_min_width : R.integer.menustrip_no_label_min_width);
                    CharSequence hint2 = TextUtils.concat(getString(R.string.agent_default), " (", String.valueOf(defaultValue2), ")");
                    thickness.setHint(hint2);
                    minItemWidthOrHeight.setHint(hint2);
                });
                hideOnScrollSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> mShortcutMenuStrip.setHideOnScroll(isChecked));
                thickness.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        dirty = true;
                        // Stores the parsed value on every keystroke. The field's contents are
                        // passed through DownloadUtils.parseIntSafe, and any positive result below
                        // the default is caught later by the save button's check.
                        mShortcutMenuStrip.setThickness(DownloadUtils.parseIntSafe(s.toString().trim()));
                    }
                });
                minItemWidthOrHeight.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        dirty = true;
                        mShortcutMenuStrip.setMinItemHeightOrWidth(DownloadUtils.parseIntSafe(s.toString().trim()));
                    }
                });
                // Spinner index order is left, right, top, bottom. Index 0 and any unexpected
                // index map to LEFT.
                position.setOnItemClickListener((adapterView, view, position1, id) -> {
                    dirty = true;
                    if (position1 == 1) {
                        mShortcutMenuStrip.setPosition(ShortcutMenuStrip.RIGHT);
                    } else if (position1 == 2) {
                        mShortcutMenuStrip.setPosition(ShortcutMenuStrip.TOP);
                    }else if (position1 == 3) {
                        mShortcutMenuStrip.setPosition(ShortcutMenuStrip.BOTTOM);
                    } else {
                        mShortcutMenuStrip.setPosition(ShortcutMenuStrip.LEFT);
                    }
                    // A position change can switch the strip between horizontal and vertical, so
                    // both size labels are rebuilt. The gravity spinner keeps the label set it was
                    // created with.
                    thicknessLabel.setText(TextUtils.concat(getString(mShortcutMenuStrip.isHorizontal() ?
                            R.string.strip_height : R.string.strip_width), " (dp)"));
                    minItemWidthOrHeightLabel.setText(TextUtils.concat(getString(mShortcutMenuStrip.isHorizontal() ?
                            R.string.item_minimum_width : R.string.item_minimum_height), " (dp)"));
                });
                gravity.setOnItemClickListener((adapterView, view, position12, id) -> {
                    dirty = true;
                    // Orientation is checked at click time, so the same index means RIGHT on a
                    // horizontal strip but BOTTOM on a vertical one. Index 0 and unlisted indexes
                    // fall back to the start edge.
                    if (mShortcutMenuStrip.isHorizontal()) {
                        if (position12 == 1) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.RIGHT);
                        } else if (position12 == 2) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.CENTER);
                        } else if (position12 == 3) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.FILL);
                        } else if (position12 == 4) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.FIT);
                        } else {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.LEFT);
                        }
                    } else {
                        if (position12 == 1) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.BOTTOM);
                        } else if (position12 == 2) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.CENTER);
                        } else if (position12 == 3) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.FILL);
                        } else if (position12 == 4) {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.FIT);
                        } else {
                            mShortcutMenuStrip.setGravity(ShortcutMenuStrip.TOP);
                        }
                    }
                });
                headerView.findViewById(R.id.background_color_select).setOnClickListener(arg0 -> {
                    // Dialog id 1 marks the background color picker; ids 2 and 3 below mark icon
                    // and text color. The picker opens on the current color, or on transparent
                    // when none is set.
                    ColorPickerDialog cpd = ColorPickerDialog.newBuilder()
                            .setDialogId(1)
                            .setAllowPresets(true)
                            .setColor(TextUtils.isEmpty(mShortcutMenuStrip.getBackGroundColor()) ?
                                    Color.TRANSPARENT : Color.parseColor(mShortcutMenuStrip.getBackGroundColor()))
                            .create();
                    cpd.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onDialogDismissed(int dialogId) {
                        }

                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            // Choosing fully transparent is treated as clearing the color. The
                            // stored value becomes null and the row shows "-" in its initial text
                            // color with no overlay.
                            if (color == Color.TRANSPARENT) {
                                mShortcutMenuStrip.setBackGroundColor(null);
                                setTextViewStuff(bgColor, "-", bgColor.getInitialColor(), true);
                            } else {
                                dirty = true;
                                mShortcutMenuStrip.setBackGroundColor(getHexColor(color));
                                setTextViewStuff(bgColor, mShortcutMenuStrip.getBackGroundColor(), color, false);
                            }
                        }

                        
                        // Cancelling the picker also clears the stored background color rather
                        // than keeping the previous one.
                        public void onDialogCancelClicked(int dialogId) {
                            mShortcutMenuStrip.setBackGroundColor(null);
                            setTextViewStuff(bgColor, "-", bgColor.getInitialColor(), true);
                        }
                    });
                    // Each picker is shown under a new random fragment tag, so repeated opens
                    // never reuse a tag.
                    cpd.show(getSupportFragmentManager(), UUID.randomUUID().toString());
                });
                headerView.findViewById(R.id.icon_color_select).setOnClickListener(arg0 -> {
                    // Icon color picker, with the same clear-on-transparent and clear-on-cancel
                    // rules as the background picker.
                    ColorPickerDialog cpd = ColorPickerDialog.newBuilder()
                            .setDialogId(2)
                            .setAllowPresets(true)
                            .setColor(TextUtils.isEmpty(mShortcutMenuStrip.getIconColor()) ?
                                    Color.TRANSPARENT : Color.parseColor(mShortcutMenuStrip.getIconColor()))
                            .create();
                    cpd.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onDialogDismissed(int dialogId) {
                        }

                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            if (color == Color.TRANSPARENT) {
                                mShortcutMenuStrip.setIconColor(null);
                                setTextViewStuff(ic, "-", ic.getInitialColor(), true);
                            } else {
                                dirty = true;
                                mShortcutMenuStrip.setIconColor(getHexColor(color));
                                setTextViewStuff(ic, mShortcutMenuStrip.getIconColor(), color, false);
                            }
                        }

                        
                        public void onDialogCancelClicked(int dialogId) {
                            mShortcutMenuStrip.setIconColor(null);
                            setTextViewStuff(ic, "-", ic.getInitialColor(), true);
                        }
                    });
                    cpd.show(getSupportFragmentManager(), UUID.randomUUID().toString());
                });
                headerView.findViewById(R.id.text_color_select).setOnClickListener(arg0 -> {
                    // Text color picker, with the same rules as the other two pickers.
                    ColorPickerDialog cpd = ColorPickerDialog.newBuilder()
                            .setDialogId(3)
                            .setAllowPresets(true)
                            .setColor(TextUtils.isEmpty(mShortcutMenuStrip.getTextColor()) ?
                                    Color.TRANSPARENT : Color.parseColor(mShortcutMenuStrip.getTextColor()))
                            .create();
                    cpd.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onDialogDismissed(int dialogId) {
                        }

                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            if (color == Color.TRANSPARENT) {
                                mShortcutMenuStrip.setTextColor(null);
                                setTextViewStuff(textColor, "-", textColor.getInitialColor(), true);
                            } else {
                                dirty = true;
                                mShortcutMenuStrip.setTextColor(getHexColor(color));
                                setTextViewStuff(textColor, mShortcutMenuStrip.getTextColor(), color, false);
                            }
                        }

                        
                        public void onDialogCancelClicked(int dialogId) {
                            mShortcutMenuStrip.setTextColor(null);
                            setTextViewStuff(textColor, "-", textColor.getInitialColor(), true);
                        }
                    });
                    cpd.show(getSupportFragmentManager(), UUID.randomUUID().toString());
                });
            }
            return headerView;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps adjacent data entries and notifies the view; the full rebind waits for
            // onItemIdle. Data indexes are one less than adapter positions because of the header
            // row.
            settled = false;
            Collections.swap(getValues(), fromPosition - 1, toPosition - 1);
            notifyItemMoved(fromPosition, toPosition);
            // When a single callback spans more than one row, a swap differs from the shift that
            // notifyItemMoved describes, so the displaced item is moved back as well. For example,
            // moving from 2 to 5 swaps data 1 and 4, reports 2 to 5, then reports 4 to 2 so the
            // old row 5 item appears at 2.
            if (Math.abs(fromPosition - toPosition) > 1)
                notifyItemMoved(fromPosition < toPosition ? toPosition - 1 : toPosition + 1, fromPosition);
            return true;
        }

        @Override
        public void onItemIdle() {
            // Runs at most once per drag, because settled is reset by the first move.
            if (!settled) {
                settled = true;
                notifyDataSetChanged();
            }
        }

        @Override
        public MenuStripItem getItemInstance() {
            return new MenuStripItem();
        }

        @Override
        public boolean isMovable(int position) {
            // The header (position 0) and the footer (position size + 1) can never be dragged.
            // With three items, only positions 1 to 3 are movable.
            return position != 0 && position != getValues().size() + 1;
        }

        @Override
        public void onBindViewHolder(HeaderFooterRecyclerView.HeaderFooterAdapter<MenuStripItem> adapter, HeaderFooterRecyclerView.WrappedViewHolder viewHolder, int position) {
            // Header and footer rows are not ViewHolder instances and are bound elsewhere.
            if (viewHolder instanceof ViewHolder) {
                MenuStripItem item = adapter.getItem(position);
                ViewHolder vh = (ViewHolder) viewHolder;
                Context context = vh.icon.getContext();
                // A custom bitmap is shown as is, so any tint left over from a recycled row is
                // cleared first. Built-in icons use the theme-specific resource and take the app
                // tint when one is set.
                if (item.getIconBitmap() != null) {
                    if (customIconColor != null) {
                        vh.icon.clearColorFilter();
                    }
                    vh.icon.setImageBitmap(item.getIconBitmap());
                } else {
                    if (customIconColor != null) {
                        vh.icon.setColorFilter(customIconColor);
                    }
                    vh.icon.setImageResource(isDarkTheme() ? item.getIconResDark() : item.getIconResLight());
                }
                vh.name.setText(item.getName(context));
                vh.label.setTextWithVisibility(item.getLabel());
            }
        }

        @Override
        public HeaderFooterRecyclerView.WrappedViewHolder onCreateViewHolder(final HeaderFooterRecyclerView.HeaderFooterAdapter<MenuStripItem> adapter, ViewGroup parent, int viewType) {
            final ViewHolder vh = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shortcut_menu_strip_item, parent, false));
            vh.action_edit.setOnClickListener(view -> {
                // The position is read at click time because rows move during drags. NO_POSITION
                // is returned while the row is being removed or is not yet laid out, and such
                // clicks are ignored.
                int adapterPosition = vh.getAdapterPosition();
                if (adapterPosition == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
                final MenuStripItem item = adapter.getItem(adapterPosition);
                View v = getLayoutInflater().inflate(R.layout.dialog_edit_menu_shortcut, null);
                final ImageView icon = v.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
                final EditText label = v.findViewById(R.id.label);
                final CheckBox applyColor = v.findViewById(R.id.applyColor);
                if (customIconColor != null) {
                    icon.setColorFilter(customIconColor);
                }
                if (item.getIconBitmap() != null) {
                    icon.setImageBitmap(item.getIconBitmap());
                } else {
                    icon.setImageResource(isDarkTheme() ? item.getIconResDark() : item.getIconResLight());
                }
                label.setText(item.getLabel());
                applyColor.setChecked(item.isApplyColor());
                // Holds the pending icon for this dialog. The reset button and the background
                // loader change it, and it is written to the item only when the user presses Set.
                // Cancel leaves the item unchanged.
                final AtomicReference<Bitmap> bitmap = new AtomicReference<>(item.getIconBitmap());
                // 147 is the request code for picking the icon image
                v.findViewById(R.id.action_edit).setOnClickListener(v1 -> {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 147);
                });
                // Reset only clears the pending bitmap and shows the built-in icon in the preview.
                // The item changes only if Set is pressed, and the save button then deletes the
                // item's stored icon file.
                v.findViewById(R.id.action_reset).setOnClickListener(v12 -> {
                    bitmap.set(null);
                    if (customIconColor != null) {
                        icon.setColorFilter(customIconColor);
                    }
                    icon.setImageResource(isDarkTheme() ? item.getIconResDark() : item.getIconResLight());
                });
                new MaterialDialog.Builder(ShortcutMenuStripSettingsActivity.this)
                        .title(item.getName(ShortcutMenuStripSettingsActivity.this))
                        .cancelable(false)
                        .customView(v, false)
                        .positiveText(getString(R.string.action_set))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog1, which) -> {
                            // Commits the pending label (trimmed), icon and color flag to the item
                            // and rebinds only its row, using the position captured when the
                            // dialog was opened.
                            dirty = true;
                            item.setLabel(label.getText().toString().trim());
                            item.setIconBitmap(bitmap.get());
                            item.setApplyColor(applyColor.isChecked());
                            adapter.notifyItemChanged(adapterPosition);
                        })
                        .showListener(dialog1 -> setActivityResultListener((requestCode, resultCode, data) -> {
                            if (requestCode == 147) {
                                if (resultCode == Activity.RESULT_OK) {
                                    new LoadingTask<Void>(ShortcutMenuStripSettingsActivity.this) {
                                        public StorageFile file = null;

                                        @Override
                                        public Void doInBackground() throws Throwable {
                                            OutputStream outputStream = null;
                                            try {
                                                // The picked image is scaled to a 24 dp square and
                                                // written as a PNG named after the item's icon key
                                                // under icons/.tmp. It stays there until the save
                                                // button moves it into icons.
                                                StorageFile dir = new StorageFile(getFilesDir(), "icons/.tmp");
                                                dir.ensureDirectory();
                                                file = new StorageFile(dir, item.getIconKey() + ".png");
                                                int px24 = DownloadUtils.dpToPx(24.0F);
                                                Bitmap b = MediaStore.Images.Media.getBitmap(ShortcutMenuStripSettingsActivity.this.getActivity().getContentResolver(), data.getData());
                                                b = DownloadUtils.scaleBitmap(b, px24, px24);
                                                outputStream = file.openOutputStream();
                                                b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                                bitmap.set(b);
                                            } catch (Throwable error) {
                                                DownloadUtils.closeQuietly(outputStream);
                                                DownloadUtils.delete(file);
                                                throw error;
                                            } finally {
                                                DownloadUtils.closeQuietly(outputStream);
                                            }
                                            return null;
                                        }

                                        @Override
                                        public void onSuccess2(Void aVoid) throws Exception {
                                            // Refreshes only the dialog preview. A successful load
                                            // shows the new untinted bitmap; otherwise it falls
                                            // back to the built-in icon with the app tint.
                                            if (bitmap.get() != null) {
                                                if (customIconColor != null) {
                                                    icon.clearColorFilter();
                                                }
                                                icon.setImageBitmap(bitmap.get());
                                            } else {
                                                if (customIconColor != null) {
                                                    icon.setColorFilter(customIconColor);
                                                }
                                                icon.setImageResource(isDarkTheme() ? item.getIconResDark() : item.getIconResLight());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(Void aVoid, Throwable error) {
                                            // A cancelled load removes the staged file so it
                                            // cannot be picked up at save time.
                                            DownloadUtils.delete(file);
                                        }
                                    }.execute();
                                }
                                return true;
                            }
                            return false;
                        }))
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog1) {
                                // Clears the result listener so later activity results are not
                                // sent to a dialog that has closed.
                                setActivityResultListener(null);
                            }
                        })
                        .show();
            });
            vh.action_reset.setOnClickListener(view -> {
                int adapterPosition = vh.getAdapterPosition();
                if (adapterPosition == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
                MenuStripItem item = adapter.getItem(adapterPosition);
                // Rows that carry a custom label or icon ask for confirmation before removal,
                // because those edits would be lost. Plain rows are removed at once.
                if (!TextUtils.isEmpty(item.getLabel()) || item.getIconBitmap() != null) {
                    new MaterialDialog.Builder(ShortcutMenuStripSettingsActivity.this)
                            .title(R.string.confirm)
                            .cancelable(false)
                            .content(R.string.q_delete_this_record)
                            .positiveText(getString(R.string.action_yes))
                            .negativeText(getString(R.string.action_no))
                            .onPositive((dialog, which) -> {
                                dirty = true;
                                adapter.remove(adapterPosition, true);
                            })
                            .show();
                } else {
                    dirty = true;
                    adapter.remove(adapterPosition, true);
                }
            });
            return vh;
        }

    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, leaving requires confirmation. Yes, or the back key released while
        // the dialog is up, calls the activity's own back handling; No just closes the dialog and
        // the screen stays open.
        if (dirty) {
            new MaterialDialog.Builder(ShortcutMenuStripSettingsActivity.this)
                    .title(R.string.confirm)
                    .cancelable(false)
                    .content(R.string.q_exit_without_saving_data)
                    .positiveText(R.string.action_yes)
                    .negativeText(R.string.action_no)
                    .onPositive((dialog, which) -> ShortcutMenuStripSettingsActivity.super.onBackPressed())
                    .keyListener((dialog, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            ShortcutMenuStripSettingsActivity.super.onBackPressed();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before the load task below, because its doInBackground uses
        // mBookmarkManager.
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_shortcut_menu_strip);
        Toolbar toolbar = findViewById(idm.internet.download.manager.adm.lite.R.id.toolbar);
        toolbar.setTitle(getString(R.string.shortcut_menu_strip));
        // Failures while installing the toolbar as the action bar are swallowed, so the screen
        // still opens with the toolbar as a plain view.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // The toolbar arrow calls finish directly, so unlike the back key it skips the
        // unsaved-changes prompt.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch (Exception ignored) {
            }
        });
        // These label arrays must exist before the header is first built. That is guaranteed here,
        // since the header is only requested after init, which runs when the load below completes.
        horizontalGravity = new String[]{getString(R.string.left), getString(R.string.right),
                getString(R.string.center), getString(R.string.fill), getString(R.string.fit)};
        verticalGravity = new String[]{getString(R.string.top), getString(R.string.bottom),
                getString(R.string.center), getString(R.string.fill), getString(R.string.fit)};
        new LoadingTask<ShortcutMenuStrip>(ShortcutMenuStripSettingsActivity.this, true) {
            @Override
            public ShortcutMenuStrip doInBackground() throws Throwable {
                // Rebuilds the strip from the JSON stored under "sc_menu_strip", resolves its
                // items against the bookmarks, and makes sure the list is never empty by adding
                // the strip's own settings entry when needed.
                ShortcutMenuStrip shortcutMenuStrip = ShortcutMenuStrip.newInstance(
                        DownloadUtils.getPrefs(getApplicationContext()).getString("sc_menu_strip"));
                shortcutMenuStrip.loadMenuItems(getApplicationContext(), mBookmarkManager);
                shortcutMenuStrip.addMenuStripSettingIfEmpty();
                return shortcutMenuStrip;
            }

            @Override
            public void onSuccess2(ShortcutMenuStrip shortcutMenuStrip) throws Exception {
                init(shortcutMenuStrip);
            }
        }.execute();
    }

    /**
     * Runs on success of the load task. Until it runs, mShortcutMenuStrip and mAdapter are null
     * and the save button is not shown.
     */
    private void init(ShortcutMenuStrip shortcutMenuStrip) {
        mShortcutMenuStrip = shortcutMenuStrip;
        HeaderFooterRecyclerView rv = findViewById(R.id.list);
        mAdapter = new ShortcutAdapter(mShortcutMenuStrip.getMenuItems());
        // Removing the item animator makes drag swaps and the full rebind in onItemIdle apply
        // without animation.
        rv.setItemAnimator(null);
        rv.setLayoutManager(new LinearLayoutManager(ShortcutMenuStripSettingsActivity.this));
        rv.setAdapter(mAdapter.getAdapter());
        SimpleItemTouchHelperCallback simpleItemTouchHelperCallback = new SimpleItemTouchHelperCallback(mAdapter);
        // The callback asks the adapter whether long-press drag and swipe are allowed and forwards
        // moves and idle events to it.
        new ItemTouchHelper(simpleItemTouchHelperCallback).attachToRecyclerView(rv);
        final View fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            try {
                // An enabled strip with nothing in the adapter cannot be saved; the user is asked
                // to add an item instead.
                if (shortcutMenuStrip.isEnabled() && mAdapter.getItemCount() == 0) {
                    SnackbarUtils.make(v, getString(R.string.add_menu_item)).show();
                } else {
                    EditText focusView = null;
                    int defaultValue = getResources().getInteger(mShortcutMenuStrip.isEnableLabel() ?
                            R.integer.menustrip_label_min_width : R.integer.menustrip_no_label_min_width);
                    // Zero means use the default and is always accepted. A positive value below
                    // the default is rejected: with a default of 48, a thickness of 30 is flagged
                    // while 0 or 60 pass. Both fields are checked so both show errors, and focus
                    // goes to the first field with an error.
                    if (mShortcutMenuStrip.getThickness() > 0 && mShortcutMenuStrip.getThickness() < defaultValue) {
                        focusView = mAdapter.findViewById(R.id.thickness);
                        focusView.setError(getString(R.string.value_cant_be_less_than_x, defaultValue));
                    }
                    if (mShortcutMenuStrip.getMinItemHeightOrWidth() > 0 && mShortcutMenuStrip.getMinItemHeightOrWidth() < defaultValue) {
                        EditText minItemView = mAdapter.findViewById(R.id.item_width_or_height);
                        minItemView.setError(getString(R.string.value_cant_be_less_than_x, defaultValue));
                        if (focusView == null) {
                            focusView = minItemView;
                        }
                    }
                    if (focusView != null) {
                        DownloadUtils.focusView(focusView);
                        SnackbarUtils.make(v, getString(R.string.fix_all_errors)).show();
                    } else {
                        new LoadingTask<Void>(ShortcutMenuStripSettingsActivity.this) {
                            @Override
                            public Void doInBackground() throws Throwable {
                                String dirPath = new File(DownloadUtils.resolveContext(ShortcutMenuStripSettingsActivity.this.getActivity(),
                                        DownloadUtils.getAppContext()).getFilesDir(), "icons").getAbsolutePath();
                                String tmpDirPath = new File(DownloadUtils.resolveContext(ShortcutMenuStripSettingsActivity.this.getActivity(),
                                        DownloadUtils.getAppContext()).getFilesDir(), "icons/.tmp").getAbsolutePath();
                                // Applies staged icon edits. Items with no bitmap lose any stored
                                // icon file. Items with a bitmap get their staged file moved into
                                // icons, but only if this session staged one, so unchanged custom
                                // icons are left alone.
                                for (MenuStripItem hi : mAdapter.getValues()) {
                                    try {
                                        if (hi.getIconBitmap() == null) {
                                            DownloadUtils.deleteFile(dirPath, hi.getIconKey() + ".png");
                                        } else {
                                            File iconTemp = new File(tmpDirPath, hi.getIconKey() + ".png");
                                            if (iconTemp.exists()) {
                                                DownloadUtils.moveFile(iconTemp, new File(dirPath, hi.getIconKey() + ".png"));
                                                DownloadUtils.deleteFile(tmpDirPath, hi.getIconKey() + ".png");
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                // Stores the strip as JSON, stores the item list in the download
                                // store, and then replaces the strip's items with the adapter's
                                // final order.
                                DownloadUtils.getSettings(getApplicationContext()).save(JsonHelper.getInstance().toJson(
                                        mShortcutMenuStrip), true);
                                DownloadStore.getInstance(getApplicationContext()).replaceBrowserShortcutMenu(mAdapter.getValues());
                                mShortcutMenuStrip.replace(mAdapter.getValues());
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void v1) throws Exception {
                                // On the UI thread the saved strip is marked for refresh and
                                // handed to the browser before the screen closes.
                                Utils.setShortcutMenuStrip(mShortcutMenuStrip.setRefresh(null, true));
                                finish();
                            }
                        }.execute();
                    }
                }
            } catch (Throwable error) {
                DownloadUtils.showError(ShortcutMenuStripSettingsActivity.this, error.getMessage());
            }
        });
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Removes the staging directory on the helper's executor so the UI thread does not wait on
        // file deletion. Icons picked but never saved are dropped here, and failures are only
        // logged.
        JsonHelper.getInstance().execute(() -> {
            try {
                DownloadUtils.delete(new StorageFile(getFilesDir(), "icons/.tmp"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        super.onDestroy();
    }

    /**
     * Holds the views of one item row: its icon, its name, its optional label, and the edit and
     * remove buttons wired in onCreateViewHolder.
     */
    public static class ViewHolder extends HeaderFooterRecyclerView.WrappedViewHolder {
        public ImageView action_edit, action_reset, icon;
        public ETextView name, label;

        public ViewHolder(final View v) {
            super(v);
            icon = v.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            name = v.findViewById(R.id.name);
            label = v.findViewById(R.id.label);
            action_edit = v.findViewById(R.id.action_edit);
            action_reset = v.findViewById(R.id.action_reset);
        }
    }
}
