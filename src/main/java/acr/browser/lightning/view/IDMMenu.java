/*
 * Builds and shows a rounded popup menu whose rows come from a list of IDMMenuItem objects, either
 * dropped down from an anchor view or pinned to the bottom corner of the window. The constructor
 * stores the options and creates the Adapter, then initList inflates the content and sets its
 * size, background, optional header and click handling. show must be called afterwards to display
 * it. Row clicks and every dismissal are forwarded to the optional Callback, and a click always
 * dismisses the popup after the callback runs.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaxScreenWidthLinearLayout;
import com.rengwuxian.materialedittext.PImageView;
import com.rengwuxian.materialedittext.PTextView;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class IDMMenu extends PopupWindow implements PopupWindow.OnDismissListener {
    /**
     * Row view types for the Adapter; the plain text row uses the base adapter's type 0, so four
     * types exist in all.
     */
    private final static int VIEW_TYPE_CHECKBOX = 1, VIEW_TYPE_CHECKBOX_ICON = 2, VIEW_TYPE_ICON = 3;
    
    private final Adapter adapter;
    private final View anchor;
    private final boolean bottomMenu, darkTheme;
    private final Callback callback;
    /**
     * Pixel sizes; a parentWidth or maxHeight of 0 or less means initList applies no width cap or
     * height limit.
     */
    private final int maxHeight, parentWidth, yOffset;

    public IDMMenu(Context context, boolean darkTheme, int headerLayout, int parentWidth, int maxHeight,
                   View anchor, boolean bottomMenu, boolean enableIcon, int yOffset,
                   List<IDMMenuItem> items, Callback callback) {
        super(context);

        // The animation is chosen from layout direction and menu position, so a bottom menu in a
        // right-to-left locale gets the RTL bottom animation.
        if (isRTL(context))
            setAnimationStyle(bottomMenu ? R.style.MenuBottomAnimationRtl : R.style.MenuTopAnimationRtl);
        else
            setAnimationStyle(bottomMenu ? R.style.MenuBottomAnimation : R.style.MenuTopAnimation);

        this.darkTheme = darkTheme;
        this.parentWidth = parentWidth;
        this.maxHeight = maxHeight;
        this.anchor = anchor;
        this.bottomMenu = bottomMenu;
        this.yOffset = yOffset;
        this.callback = callback;
        this.adapter = new Adapter(context, items, enableIcon);
        initList(context, headerLayout);
    }


    /**
     * Returns two rounded layers with a 12dp radius: a semi-transparent outer layer with the solid
     * inner color on top. The inner layer is inset by 2 px per side for a bottom menu and 1 px
     * otherwise, so a thin rim of the outer layer shows as a border.
     */
    private LayerDrawable getLayerBackground(Context context, int innerLayerColor) {
        float rad = DownloadUtils.dpToPx(12.0f);

        GradientDrawable content = new GradientDrawable();
        GradientDrawable shade = new GradientDrawable();

        content.setColor(Color.parseColor(darkTheme ? "#80323232" : "#80bebebe"));
        shade.setColor(innerLayerColor);

        content.setCornerRadius(rad);
        shade.setCornerRadius(rad);

        Drawable[] drawableArray = {content, shade};

        LayerDrawable ld = new LayerDrawable(drawableArray);
        int inset = bottomMenu ? 2 : 1;
        ld.setLayerInset(1, inset, inset, inset, inset);
        return ld;
    }

    /**
     * The header stub and list are looked up in whichever layout was inflated, so both layouts
     * must provide header_viewstub and list.
     */
    private void initList(Context context, int headerLayout) {
        MaxScreenWidthLinearLayout root = (MaxScreenWidthLinearLayout) LayoutInflater.from(context).inflate(bottomMenu ? R.layout.menu_option_bottom :  R.layout.menu_option, null);

        // With a known parent width, the layout's own width rules are cleared and the popup gets
        // the smaller of 70% of that width and menu_min_width plus 30dp; for a 1000 px parent the
        // first term is 700 px.
        if (parentWidth > 0) {
            root.setMinWidth(0.0f);
            root.setWidthPercent(0.0f);
            setWidth((int) Math.min(parentWidth * 0.70f, context.getResources().getDimensionPixelSize(R.dimen.menu_min_width) + DownloadUtils.dpToPixelSize(30.0f)));
        } else
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A custom menu color from the settings, when set, replaces the theme's default inner
        // color in both menu styles.
        Integer customColor = DownloadUtils.getSettings(context).getCustomMenuColor();
        if (bottomMenu) {
            // A bottom menu fills the window: tapping the filler area dismisses it, the rounded
            // background goes on the inner popup_layout, and the popup's own background is
            // transparent.
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            root.findViewById(R.id.filler).setOnClickListener(v -> dismiss());
            MaxScreenWidthLinearLayout rootLayout = root.findViewById(R.id.popup_layout);

            if (customColor != null)
                rootLayout.setBackgroundDrawable(getLayerBackground(context, customColor));
            else
                rootLayout.setBackgroundDrawable(getLayerBackground(context, Color.parseColor(darkTheme ? "#ff303030" : "#ffffff")));

            if (maxHeight > 0)
                rootLayout.setMaxHeight(maxHeight);

            setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.transparent));
        } else {
            if (maxHeight > 0)
                root.setMaxHeight(maxHeight);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            if (customColor != null)
                setBackgroundDrawable(getLayerBackground(context, customColor));
            else
                setBackgroundDrawable(getLayerBackground(context, Color.parseColor(darkTheme ? "#ff303030" : "#ffffff")));
        }
        setFocusable(true);
        // Every dismissal, whether from a row click, the filler or elsewhere, reaches onDismiss
        // and so the callback.
        setOnDismissListener(this);

        ViewStub viewStub = root.findViewById(R.id.header_viewstub);
        // A headerLayout of 0 means no header, so the stub is hidden; otherwise the inflated
        // header is handed to the callback to attach its listeners.
        if (headerLayout != 0) {
            viewStub.setLayoutResource(headerLayout);
            View layout = viewStub.inflate();
            if (callback != null) {
                callback.setHeaderListeners(layout);
            }
        } else {
            viewStub.setVisibility(View.GONE);
        }

        ListView listView = root.findViewById(R.id.list);

        // Keeps a bottom menu's rows against the panel's lower edge when they do not fill it.
        listView.setStackFromBottom(bottomMenu);
        // The item is taken from the adapter by position and passed to the callback before
        // dismiss, which in turn triggers onDismiss.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (callback != null)
                callback.onItemClick(adapter.getItem(position));
            dismiss();
        });

        listView.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(DownloadUtils.dpToPixelSize(30.0f));
        }
        setContentView(root);
    }

    /**
     * Reads the layout direction from the resource configuration; below API 17, where that call
     * does not exist, or on any error, it reports left-to-right.
     */
    private boolean isRTL(Context context) {
        boolean rtl = false;
        try {
            if (Build.VERSION.SDK_INT < 17)
                return false;
            Configuration config = context.getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                rtl = true;
            }
        } catch (Throwable e) {
        }
        return rtl;
    }

    @Override
    public void onDismiss() {
        if (callback != null)
            callback.onDismiss(this);
    }

    /**
     * A bottom menu sits at the bottom end corner of the anchor's window, or at the start corner
     * in RTL; a drop-down uses yOffset only when it is non-zero.
     */
    public void show(Context context) {
        if (bottomMenu) {
            super.showAtLocation(anchor, (isRTL(context) ? Gravity.START : Gravity.END) | Gravity.BOTTOM, 0, 0);
        } else {
            if (yOffset != 0) {
                try {
                    // From KitKat in RTL the gravity overload aligns the popup to the end;
                    // otherwise an x offset of the full display width pushes it toward the right
                    // edge in left-to-right layouts, and RTL below KitKat uses 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isRTL(context)) {
                        super.showAsDropDown(anchor, 0, yOffset, Gravity.TOP | Gravity.END);
                    } else
                        super.showAsDropDown(anchor, isRTL(context) ? 0 : anchor.getContext().getResources().getDisplayMetrics().widthPixels, yOffset);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // If the positioned call throws, the popup still appears as a plain drop-down
                    // below the anchor.
                    super.showAsDropDown(anchor);
                }
            } else
                super.showAsDropDown(anchor);
        }
    }

    /**
     * Each call is skipped when the popup was given a null callback.
     */
    public interface Callback {
        void onDismiss(IDMMenu popup);

        void onItemClick(IDMMenuItem item);

        void setHeaderListeners(View view);
    }

    /**
     * Maps each item to one of four row layouts, by whether it is checkable and whether icons are
     * enabled.
     */
    public static class Adapter extends ArrayAdapter<IDMMenuItem> {
        private final boolean enableIcon;

        public Adapter(Context context, List<IDMMenuItem> items, boolean enableIcon) {
            super(context, 0, items);
            this.enableIcon = enableIcon;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, a checkable item with enableIcon false gets VIEW_TYPE_CHECKBOX (1), and
            // a plain item with icons disabled gets the base type 0.
            IDMMenuItem item = getItem(position);
            if (item != null && item.isCheckable())
                return enableIcon ? VIEW_TYPE_CHECKBOX_ICON : VIEW_TYPE_CHECKBOX;
            else
                return enableIcon ? VIEW_TYPE_ICON : super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must be larger than every type getItemViewType returns, 0 through 3, because
            // ListView uses the type as an index into its recycled-view pools.
            return 4;
        }

        /**
         * ListView passes back only a convertView of the same view type, so each branch can cast
         * the tag it set at inflation to its own holder class. A bitmap icon, when present, takes
         * precedence over the icon resource id.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            IDMMenuItem item = getItem(position);

            if (type == VIEW_TYPE_CHECKBOX_ICON) {
                CheckableIconViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_icon_row_popup_menu, parent, false);
                    holder = new CheckableIconViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CheckableIconViewHolder) convertView.getTag();
                }
                if (item != null) {
                    holder.selection.setChecked(item.isChecked());
                    holder.text.setText(item.getTitle());
                    if (item.getIconBitmap() != null)
                        holder.icon.setImageBitmap(item.getIconBitmap());
                    else
                        holder.icon.setImageResource(item.getIcon());
                }
            } else if (type == VIEW_TYPE_CHECKBOX) {
                CheckableViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_row_popup_menu, parent, false);
                    holder = new CheckableViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CheckableViewHolder) convertView.getTag();
                }
                if (item != null) {
                    holder.selection.setChecked(item.isChecked());
                    holder.text.setText(item.getTitle());
                }
            } else if (type == VIEW_TYPE_ICON) {
                IconViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_icon_popup_menu, parent, false);
                    holder = new IconViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (IconViewHolder) convertView.getTag();
                }
                if (item != null) {
                    holder.text.setText(item.getTitle());
                    if (item.getIconBitmap() != null)
                        holder.icon.setImageBitmap(item.getIconBitmap());
                    else
                        holder.icon.setImageResource(item.getIcon());
                }
            } else {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_popup_menu, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (item != null)
                    holder.text.setText(item.getTitle());
            }
            return convertView;
        }
    }

    /**
     * Caches the row's text view in the view tag so a recycled row skips findViewById; the rows
     * live in a ListView, not a RecyclerView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public PTextView text;

        public ViewHolder(View itemView) {
            super(itemView);

            this.text = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.text);
        }
    }

    public static class IconViewHolder extends ViewHolder {
        public PImageView icon;

        public IconViewHolder(View itemView) {
            super(itemView);

            this.icon = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
        }
    }

    public static class CheckableViewHolder extends RecyclerView.ViewHolder {
        public CheckBox selection;
        public PTextView text;

        public CheckableViewHolder(View itemView) {
            super(itemView);

            this.text = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.text);
            this.selection = itemView.findViewById(R.id.selection);
        }
    }

    public static class CheckableIconViewHolder extends CheckableViewHolder {
        public PImageView icon;

        public CheckableIconViewHolder(View itemView) {
            super(itemView);

            this.icon = itemView.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);

        }
    }
}
