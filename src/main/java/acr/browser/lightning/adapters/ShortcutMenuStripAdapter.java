/*
 * Renders a horizontal or vertical strip of `MenuStripItem` shortcuts, each with an icon, an
 * optional label and a disabled look. `getItemViewType` picks one of six view types from `gravity`
 * and `enableLabel`. `onCreateViewHolder` then inflates a labelled or unlabelled row layout inside
 * the matching holder subclass, and `onBindViewHolder` uses that subclass to choose Flexbox grow
 * and shrink values and the minimum item thickness. Clicks and long clicks go to `callback`
 * together with the adapter, the position and the item. The caller's list is changed in place by
 * `clear`, `replaceAndNotify` and `toggleMenuItemStateAndNotify`.
 */
package acr.browser.lightning.adapters;

import acr.browser.lightning.utils.MenuStripCallback;
import acr.browser.lightning.utils.ShortcutMenuStrip;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import app.download.DownloadUtils;
import app.download.MenuStripItem;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class ShortcutMenuStripAdapter extends RecyclerView.Adapter<ShortcutMenuStripAdapter.ViewHolder> {

    /**
     * These are distinct non-zero types; the plain unlabelled case uses the default type from
     * `super.getItemViewType`, which `RecyclerView.Adapter` returns as 0.
     */
    private static final int VIEW_TYPE_LABEL = 1;
    private static final int VIEW_TYPE_FILL = 2;
    private static final int VIEW_TYPE_FIT = 3;
    private static final int VIEW_TYPE_LABEL_FILL = 4;
    private static final int VIEW_TYPE_LABEL_FIT = 5;

    private final boolean incognito;
    private final List<MenuStripItem> values;
    private final MenuStripCallback callback;
    private final boolean horizontal;
    private final int textColor;
    private final int iconColor;
    /**
     * Chooses the dark icon variant when no `iconColor` tint is set.
     */
    private final boolean dakTheme;
    private final boolean enableLabel;
    /**
     * Both defaults are read from integer resources and passed through `DownloadUtils.toPixels`;
     * they apply when `minItemHeightOrWidth` is not positive.
     */
    private final int defMinItemWidthHeight;
    private final int defMinItemWidthHeightNoLabel;
    private final int gravity;
    private final RecyclerView recyclerView;
    /**
     * A positive value overrides the resource defaults as the minimum width (horizontal) or height
     * (vertical); zero or a negative value means "use the defaults".
     */
    private final int minItemHeightOrWidth;

    public ShortcutMenuStripAdapter(boolean incognito, RecyclerView recyclerView, List<MenuStripItem> data, MenuStripCallback callback, boolean horizontal,
                                    @ColorInt int iconColor, @ColorInt int textColor, boolean dakTheme, boolean enableLabel,
                                    int gravity, int minItemHeightOrWidth) {
        this.incognito = incognito;
        values = data;
        this.callback = callback;
        this.horizontal = horizontal;
        this.textColor = textColor;
        this.iconColor = iconColor;
        this.dakTheme = dakTheme;
        this.enableLabel = enableLabel;
        this.gravity = gravity;
        this.minItemHeightOrWidth = minItemHeightOrWidth;
        this.recyclerView = recyclerView;
        defMinItemWidthHeight = DownloadUtils.toPixels(recyclerView.getContext().getResources().getInteger(R.integer.menustrip_label_min_width));
        defMinItemWidthHeightNoLabel = DownloadUtils.toPixels(recyclerView.getContext().getResources().getInteger(R.integer.menustrip_no_label_min_width));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        /**
         * Holds the last minimum thickness the holder recorded, so `setMinThickness` can skip
         * redundant calls. In the default branch the value is only recorded and is not applied to
         * the view.
         */
        public int minThickness = 0;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);

            if (minItemHeightOrWidth > 0) {
                minThickness = minItemHeightOrWidth;
                if (horizontal) {
                    itemView.setMinimumWidth(minItemHeightOrWidth);
                } else {
                    itemView.setMinimumHeight(minItemHeightOrWidth);
                }
            }else{
                minThickness = defMinItemWidthHeightNoLabel;
            }

            // `NO_POSITION` means the holder is detached from adapter data, so the click is
            // ignored; a long click in that state returns false and is not consumed.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                callback.onClick(ShortcutMenuStripAdapter.this, position, values.get(position));
            });
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                return callback.onLongClick(ShortcutMenuStripAdapter.this, icon, position, values.get(position));
            });
        }

        public void setMinThickness(int value) {
            if (minThickness != value) {
                minThickness = value;
                if (horizontal) {
                    itemView.setMinimumWidth(value);
                } else {
                    itemView.setMinimumHeight(value);
                }
            }
        }
    }

    /**
     * The Fill and Fit subclasses add no members; `onBindViewHolder` only tests their class to
     * choose the Flexbox sizing.
     */
    public class FillViewHolder extends ViewHolder {
        public FillViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FitViewHolder extends ViewHolder {
        public FitViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class LabelViewHolder extends ViewHolder {
        public TextView label;
        public int defLabelColor = 0;

        public LabelViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
            // The layout's own label colour is captured here so that bind can restore it when no
            // `textColor` is set; it stays 0 if the layout has no label view.
            if (label != null && label.getTextColors() != null) {
                defLabelColor = label.getTextColors().getDefaultColor();
            }
            // Labelled rows record the label default in place of the no-label default set by the
            // superclass constructor.
            if (minItemHeightOrWidth <= 0) {
                minThickness = defMinItemWidthHeight;
            }
        }
    }

    public class FillLabelViewHolder extends LabelViewHolder {
        public FillLabelViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FitLabelViewHolder extends LabelViewHolder {
        public FitLabelViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Clearing the recycled view pool discards the cached holders, so later binds create new
     * holders rather than reusing pooled ones.
     */
    public void clear() {
        final int size = values.size();
        if (size > 0) {
            values.clear();
            notifyItemRangeRemoved(0, size);
        }

        recyclerView.getRecycledViewPool().clear();
    }

    @Override
    public int getItemViewType(int position) {
        // gravity 5 stretches items to fill the strip, 6 fits them
        if (gravity == 5) {
            return enableLabel ? VIEW_TYPE_LABEL_FILL : VIEW_TYPE_FILL;
        } else if (gravity == 6) {
            return enableLabel ? VIEW_TYPE_LABEL_FIT : VIEW_TYPE_FIT;
        }
        return enableLabel ? VIEW_TYPE_LABEL : super.getItemViewType(position);
    }

    /**
     * The old rows are removed and the new rows inserted as two range notifications; an empty
     * `value` leaves the strip empty.
     */
    public void replaceAndNotify(List<MenuStripItem> value) {
        int size = values.size();
        if (size > 0) {
            values.clear();
            notifyItemRangeRemoved(0, size);
        }
        if (value.size() > 0) {
            values.addAll(value);
            notifyItemRangeInserted(0, values.size());
        }
    }

    /**
     * A null or empty text hides the view, and visibility is written only when it actually
     * changes.
     */
    public void setTextWithVisibility(@NonNull TextView textView, CharSequence text) {
        textView.setText(text);
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        if (textView.getVisibility() != visibility) {
            textView.setVisibility(visibility);
        }
    }

    /**
     * Only the first item whose action equals `id` and whose UUID matches `tag` is updated; when
     * both `tag` and the UUID are empty, that also counts as a match. The item is redrawn only if
     * its disabled flag really changes. If no item matches, nothing happens.
     */
    public void toggleMenuItemStateAndNotify(int id, String tag, boolean disabled) {
        int itemPosition;
        for (itemPosition = 0; itemPosition < values.size(); itemPosition++) {
            MenuStripItem item = values.get(itemPosition);
            if (item.getAction() != id) {
                continue;
            }
            if ((TextUtils.isEmpty(tag) && TextUtils.isEmpty(item.getUuid()))
                    || DownloadUtils.areStringsEqual(item.getUuid(), tag)) {
                if (disabled != item.isDisabled()) {
                    item.setDisabled(disabled);
                    notifyItemChanged(itemPosition);
                }
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuStripItem data = values.get(position);

        if (holder instanceof FillViewHolder || holder instanceof FillLabelViewHolder) {
            if (holder.itemView.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams) {
                // Fill mode compares the total minimum size with the strip's length. For example,
                // with a 1000 px strip and an 80 px minimum, 10 items need 800 px, so they grow to
                // fill the strip; 15 items need 1200 px, so growth is turned off and they may only
                // shrink. A strip that is not measured yet (size 0) is treated as having room.
                int availableSize = horizontal ? recyclerView.getWidth() : recyclerView.getHeight();
                FlexboxLayoutManager.LayoutParams params = (FlexboxLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                if (availableSize > 0) {
                    int minSize = minItemHeightOrWidth > 0 ? minItemHeightOrWidth :
                            enableLabel ? defMinItemWidthHeight : defMinItemWidthHeightNoLabel;
                    if (minSize * getItemCount() < availableSize) {
                        params.setFlexGrow(1.f);
                        params.setFlexShrink(1.f);
                        if (minItemHeightOrWidth > 0) {
                            // When a custom minimum is set and there is room, the holder's minimum
                            // falls back to the resource default; when space is short it goes back
                            // to the custom minimum.
                            holder.setMinThickness(enableLabel ? defMinItemWidthHeight : defMinItemWidthHeightNoLabel);
                        }
                    } else {
                        params.setFlexGrow(0.f);
                        params.setFlexShrink(1.f);
                        if (minItemHeightOrWidth > 0) {
                            holder.setMinThickness(minItemHeightOrWidth);
                        }
                    }
                } else {
                    params.setFlexGrow(1.f);
                    params.setFlexShrink(1.f);
                    if (minItemHeightOrWidth > 0) {
                        holder.setMinThickness(enableLabel ? defMinItemWidthHeight : defMinItemWidthHeightNoLabel);
                    }
                }
            }
        } else if (holder instanceof FitViewHolder || holder instanceof FitLabelViewHolder) {
            if (holder.itemView.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams params = (FlexboxLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                params.setFlexGrow(1.f);
                params.setFlexShrink(1.f);
            }
        }

        // Holders are reused, so a tint left by a previous item is cleared when this bitmap should
        // not be coloured. The filter is only ever set when `iconColor` is non-zero, so clearing
        // is needed only in that case.
        if (data.getIconBitmap() != null) {
            if (data.isApplyColor()) {
                if (iconColor != 0) {
                    holder.icon.setColorFilter(iconColor);
                }
            } else if (iconColor != 0) {
                holder.icon.clearColorFilter();
            }
            holder.icon.setImageBitmap(data.getIconBitmap());
        } else {
            int iconRes;
            int iconResDark;
            // In incognito mode the switch-tab action shows fixed browser icons in place of the
            // item's own icons.
            if (data.getAction() == ShortcutMenuStrip.Action.SWITCH_TAB && incognito) {
                iconRes = R.drawable.ic_action_browser_small_light;
                iconResDark = R.drawable.ic_action_browser_small_dark;
            } else {
                iconRes = data.getIconResLight();
                iconResDark = data.getIconResDark();
            }
            // With a tint colour set, the dark variant is always used as the base image and then
            // tinted; without one, `dakTheme` picks the variant.
            if (iconColor != 0) {
                holder.icon.setColorFilter(iconColor);
                holder.icon.setImageResource(iconResDark);
            } else {
                holder.icon.setImageResource(dakTheme ? iconResDark : iconRes);
            }
        }
        holder.icon.setAlpha(data.isDisabled() ? 0.5f : 1.f);

        if (holder instanceof LabelViewHolder) {
            LabelViewHolder labelViewHolder = (LabelViewHolder) holder;
            if (labelViewHolder.label != null) {
                // An explicit `textColor` takes priority, then the colour captured from the
                // layout; when both are 0, the colour is left unchanged.
                if (textColor != 0) {
                    labelViewHolder.label.setTextColor(textColor);
                } else if (labelViewHolder.defLabelColor != 0) {
                    labelViewHolder.label.setTextColor(labelViewHolder.defLabelColor);
                }
                setTextWithVisibility(labelViewHolder.label, data.getLabel());
                labelViewHolder.label.setAlpha(data.isDisabled() ? 0.5f : 1.0f);
            }
        }
        holder.itemView.setEnabled(!data.isDisabled());

    }

    @NonNull
    @Override
    public ShortcutMenuStripAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LABEL_FILL) {
            return new FillLabelViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(horizontal ? R.layout.row_menu_strip_horizontal : R.layout.row_menu_strip_vertical, parent, false));
        } else if (viewType == VIEW_TYPE_LABEL_FIT) {
            return new FitLabelViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(horizontal ? R.layout.row_menu_strip_horizontal : R.layout.row_menu_strip_vertical, parent, false));
        } else if (viewType == VIEW_TYPE_LABEL) {
            return new LabelViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(horizontal ? R.layout.row_menu_strip_horizontal : R.layout.row_menu_strip_vertical, parent, false));
        } else if (viewType == VIEW_TYPE_FILL) {
            return new FillViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(horizontal ? R.layout.row_menu_strip_horizontal_no_label : R.layout.row_menu_strip_vertical_no_label, parent, false));
        } else if (viewType == VIEW_TYPE_FIT) {
            return new FitViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(horizontal ? R.layout.row_menu_strip_horizontal_no_label : R.layout.row_menu_strip_vertical_no_label, parent, false));
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(horizontal ? R.layout.row_menu_strip_horizontal_no_label : R.layout.row_menu_strip_vertical_no_label, parent, false));
    }
}
