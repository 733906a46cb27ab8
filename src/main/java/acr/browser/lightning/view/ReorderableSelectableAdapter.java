/*
 * Backs a RecyclerView settings list whose rows can be dragged to reorder, tapped to toggle
 * selection, filtered by name and, in one icon mode, given a custom icon picked from the gallery.
 * The caller's list is shown and reordered in place. When an original copy is kept, that copy
 * holds the full list while search refills the shown list, and drags, removals, resets and saves
 * all act on the full list. The icon mode and selection flag pick one of six row layouts and view
 * holders. Picking an icon needs initIconPicker first and destroy afterwards, because the edit
 * button only starts the chooser and the result is handled by the listener registered there.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.dialog.ReorderableSelectableDialog.IconType;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.ETextView;

import app.download.ActivityResultHost;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import core.SelectableItem;
import app.download.StorageFile;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReorderableSelectableAdapter<T extends SelectableItem>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Each selectable type is its base type plus one, so the six values 1 to 6 stay distinct;
     * getItemViewType and onCreateViewHolder only compare them with each other.
     */
    private static final int VIEW_TYPE_ICON_VIEWABLE = 3;
    private static final int VIEW_TYPE_ICON_EDITABLE = 1;
    private static final int VIEW_TYPE_ICON_EDITABLE_SELECTABLE =
            VIEW_TYPE_ICON_EDITABLE + 1;
    private static final int VIEW_TYPE_ICON_NONE = 5;
    private static final int VIEW_TYPE_ICON_NONE_SELECTABLE = VIEW_TYPE_ICON_NONE + 1;
    private static final int VIEW_TYPE_ICON_VIEWABLE_SELECTABLE = VIEW_TYPE_ICON_VIEWABLE + 1;
    /**
     * Optional empty-state label, shown while the shown list has no rows; null is allowed since
     * setVisibility ignores a null view.
     */
    private final TextView noRecord;
    /**
     * The caller's own list, shown by the adapter and changed in place by moves, removals and
     * search.
     */
    private final List<T> mValues;
    /**
     * Full snapshot of the items when keepOriginal was set, else null; when null, search does
     * nothing and every method works on mValues alone.
     */
    private final List<T> mOriginalValues;
    private final boolean enableSelection;
    private final boolean darkTheme;
    /**
     * Tint applied to resource icons only; null leaves icons untinted.
     */
    private final Integer customIconColor;
    /**
     * Count of leading rows that can neither be dragged nor have another row dropped among them;
     * zero or less fixes none.
     */
    private final int fixTopNRecords;
    /**
     * Held weakly so the adapter does not keep a closed activity alive; destroy clears it, after
     * which getActivity returns null.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final IconType iconType;
    /**
     * Becomes false on any drag step and true again at the next idle, so a finished drag triggers
     * exactly one full rebind.
     */
    private boolean settled = true;

    public ReorderableSelectableAdapter(Activity activity, List<T> items,
                                        boolean darkTheme,
                                        boolean enableSelection, boolean keepOriginal,
                                        IconType iconType, TextView noRecord,
                                        int fixTopNRecords) {
        activityWeakReference = new WeakReference<>(activity);
        mValues = items;
        this.darkTheme = darkTheme;
        this.enableSelection = enableSelection;
        // The copy is made before any search, so it keeps the full list in its starting order even
        // after mValues is filtered.
        mOriginalValues = keepOriginal ? new ArrayList<>(items) : null;
        this.noRecord = noRecord;
        this.iconType = iconType;
        if (this.noRecord != null)
            this.noRecord.setTextColor(DownloadUtils.getThemeColor(DownloadUtils.getThemeRes()));
        // With no rows the empty label starts visible.
        setVisibility(this.noRecord, items.size() == 0 ? View.VISIBLE : View.GONE);
        customIconColor = DownloadUtils.getSettings(activity).getCustomIconColor();
        this.fixTopNRecords = fixTopNRecords;
    }

    /**
     * Returns true only when the view exists and its visibility actually changed; a null view or
     * an unchanged state returns false.
     */
    public static boolean setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            return true;
        } else
            return false;
    }

    /**
     * Unregisters the activity result listener only in EDITABLE mode, because initIconPicker
     * registers one only in that mode.
     */
    public void destroy() {
        Activity activity = getActivity();
        if (iconType == IconType.EDITABLE && activity instanceof ActivityResultHost)
            ((ActivityResultHost) activity).setActivityResultListener(null);
        activityWeakReference.clear();
    }

    public Activity getActivity() {
        return this.activityWeakReference != null ? this.activityWeakReference.get() : null;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The selection flag and icon mode are fixed per adapter, so every position gets the same
        // type and position is unused.
        if (iconType == IconType.EDITABLE)
            return enableSelection ? VIEW_TYPE_ICON_EDITABLE_SELECTABLE : VIEW_TYPE_ICON_EDITABLE;
        else if (iconType == IconType.VIEWABLE)
            return enableSelection ? VIEW_TYPE_ICON_VIEWABLE_SELECTABLE : VIEW_TYPE_ICON_VIEWABLE;
        return enableSelection ? VIEW_TYPE_ICON_NONE_SELECTABLE : VIEW_TYPE_ICON_NONE;
    }

    public List<T> getItemsForSave() {
        // Returns the full list when one is kept, so items hidden by a search are still saved.
        return DownloadUtils.firstNonNull(mOriginalValues, mValues);
    }

    public boolean hasSelection() {
        // With selection off nothing can be picked, so the caller is never blocked on an empty
        // selection.
        if (!enableSelection) return true;
        // Searches the full list so a selected item hidden by the current filter still counts.
        List<T> items = mOriginalValues != null ? mOriginalValues : mValues;
        for (T searchEngine : items)
            if (searchEngine.isSelected())
                return true;
        return false;
    }

    /**
     * Registers a result handler that turns an image chosen through an edit button into the row's
     * icon. The loading task needs a TaskHost, taken from the dialog first and the activity
     * second; if neither is one, nothing is registered and picked images are ignored. The handler
     * also needs an ActivityResultHost activity and EDITABLE mode. iconFolderName names the folder
     * under the app's files directory where icons are stored.
     */
    public void initIconPicker(DialogInterface dialog, String iconFolderName) {
        Activity activity = getActivity();
        TaskHost host;
        if (dialog instanceof TaskHost) {
            host = (TaskHost) dialog;
        } else if (activity instanceof TaskHost) {
            host = (TaskHost) activity;
        } else
            return;
        if (iconType == IconType.EDITABLE && activity instanceof ActivityResultHost) {
            // the request code carries the adapter position of the item whose icon was picked
            ((ActivityResultHost) activity).setActivityResultListener((requestCode, resultCode, data) -> {
                try {
                    // Results with no image URI, or with a request code outside the current row
                    // range, are dropped without error.
                    if (data != null && data.getData() != null && requestCode >= 0 && requestCode < mValues.size()) {
                        SelectableItem selectableItem = mValues.get(requestCode);
                        new LoadingTask<Void>(host) {
                            public StorageFile file = null;

                            @Override
                            public Void doInBackground() throws Throwable {
                                OutputStream os = null;
                                try {
                                    StorageFile dir = new StorageFile(DownloadUtils.firstNonNull(ReorderableSelectableAdapter.this.getActivity(), DownloadUtils.getThemeRes()).getFilesDir(), iconFolderName);
                                    dir.ensureDirectory();
                                    // The file name is the item's icon key plus .png, so each item
                                    // maps to one icon file.
                                    file = new StorageFile(dir, selectableItem.getIconKey() + ".png");
                                    // The picked image is scaled to a 24 dp square, converted to
                                    // pixels for this screen, before it is written and shown.
                                    int size = DownloadUtils.dpToPx(24.0f);
                                    Bitmap selectedImage = DownloadUtils.scaleBitmap(MediaStore.Images.Media.getBitmap(ReorderableSelectableAdapter.this.getActivity().getContentResolver(), data.getData()), size, size);
                                    os = file.openOutputStream();
                                    // PNG is lossless, so the quality value of 100 has no effect
                                    // here.
                                    selectedImage.compress(Bitmap.CompressFormat.PNG, 100, os);
                                    // The bitmap is set on the item only after the file is
                                    // written, so a failed write leaves the item's old icon in
                                    // place.
                                    selectableItem.setIconBitmap(selectedImage);
                                } catch (Throwable e) {
                                    // drop the partially written icon file
                                    DownloadUtils.closeQuietly(os);
                                    DownloadUtils.deleteQuietly(file);
                                    // Rethrown after cleanup so the task reports the failure
                                    // rather than success.
                                    throw e;
                                } finally {
                                    DownloadUtils.closeQuietly(os);
                                }
                                return null;
                            }

                            @Override
                            public void onCancelled(Void aVoid, Throwable e) {
                                // Deletes the icon file when the task is cancelled, so no
                                // half-written icon is kept.
                                DownloadUtils.deleteQuietly(file);
                            }

                            @Override
                            public void onSuccess2(Void aVoid) throws Exception {
                                // Rebinds the row so the new bitmap replaces the resource icon.
                                ReorderableSelectableAdapter.this.notifyItemChanged(requestCode);
                            }
                        }.execute();
                    }
                } catch (Throwable e) {
                    // Errors raised while starting the task are reported as a toast with the
                    // exception message.
                    DownloadUtils.showToast(getActivity(), e.getMessage());
                    e.printStackTrace();
                }
                // Returns true in every case, including results that were dropped.
                return true;
            });
        }
    }

    @Override
    public boolean isMovable(int position) {
        // Example: with fixTopNRecords 2, rows 0 and 1 cannot be dragged while row 2 can.
        if (fixTopNRecords > 0 && position < fixTopNRecords)
            return false;
        else
            return mOriginalValues == null || mValues.size() == mOriginalValues.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        SelectableItem item = mValues.get(position);
        // Holder classes are checked before their parents, IconViewHolder before ViewHolder and
        // SelectableIconViewHolder before SelectableViewHolder, so the editable holders, which
        // extend these, bind through the icon branches.
        if (holder instanceof IconViewHolder) {
            IconViewHolder iconHolder = (IconViewHolder) holder;
            iconHolder.selection.setText(item.getName(iconHolder.selection.getContext()));

            // A picked bitmap has its tint removed so the image shows in its own colors; a
            // recycled holder may still carry the tint from an earlier row.
            if (item.getIconBitmap() != null) {
                if (customIconColor != null)
                    iconHolder.icon.clearColorFilter();
                iconHolder.icon.setImageBitmap(item.getIconBitmap());
            } else {
                // Resource icons get the custom tint when one is set, and the dark or light
                // variant to match the theme.
                if (customIconColor != null)
                    iconHolder.icon.setColorFilter(customIconColor);
                iconHolder.icon.setImageResource(darkTheme ? item.getIconResDark() : item.getIconResLight());
            }
        } else if (holder instanceof SelectableIconViewHolder) {
            SelectableIconViewHolder iconViewHolder = (SelectableIconViewHolder) holder;
            iconViewHolder.selection.setChecked(item.isSelected());
            // Disabled items still show their checked state but cannot be toggled, since both the
            // checkbox and the row are disabled.
            iconViewHolder.selection.setEnabled(!item.isDisabled());
            iconViewHolder.itemView.setEnabled(!item.isDisabled());
            // Only the editable selectable row sets title; in the plain selectable icon row title
            // stays null, so the name falls back to the checkbox text.
            TextView name = DownloadUtils.firstNonNull(iconViewHolder.title, iconViewHolder.selection);
            name.setText(item.getName(iconViewHolder.selection.getContext()));

            if (item.getIconBitmap() != null) {
                if (customIconColor != null)
                    iconViewHolder.icon.clearColorFilter();
                iconViewHolder.icon.setImageBitmap(item.getIconBitmap());
            } else {
                if (customIconColor != null)
                    iconViewHolder.icon.setColorFilter(customIconColor);
                iconViewHolder.icon.setImageResource(darkTheme ? item.getIconResDark() : item.getIconResLight());
            }
        } else if (holder instanceof SelectableViewHolder) {
            SelectableViewHolder selectableViewHolder = (SelectableViewHolder) holder;
            selectableViewHolder.selection.setChecked(item.isSelected());
            selectableViewHolder.selection.setEnabled(!item.isDisabled());
            selectableViewHolder.itemView.setEnabled(!item.isDisabled());
            selectableViewHolder.selection.setText(item.getName(selectableViewHolder.selection.getContext()));
        } else if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.selection.setText(item.getName(viewHolder.selection.getContext()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_ICON_EDITABLE_SELECTABLE)
            holder = new SelectableIconEditableViewHolder(inflater.inflate(R.layout.row_settings_selection_icon_editable, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_VIEWABLE_SELECTABLE)
            holder = new SelectableIconViewHolder(inflater.inflate(R.layout.row_settings_selection_icon, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_NONE_SELECTABLE)
            holder = new SelectableViewHolder(inflater.inflate(R.layout.row_settings_selection, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_EDITABLE)
            holder = new IconEditableViewHolder(inflater.inflate(R.layout.row_settings_no_selection_icon_editable, parent, false), darkTheme);
        else if (viewType == VIEW_TYPE_ICON_VIEWABLE)
            holder = new IconViewHolder(inflater.inflate(R.layout.row_settings_no_selection_icon, parent, false), darkTheme);
        else
            holder = new ViewHolder(inflater.inflate(R.layout.row_settings_no_selection, parent, false), darkTheme);
        // Tapping a row flips its selection, using the live position so a row that moved since
        // binding still toggles the right item.
        holder.itemView.setOnClickListener(v -> {
            final int adapterPosition = holder.getAdapterPosition();
            // A negative position means the holder is no longer bound to a row, for example during
            // removal, so the tap is ignored.
            if (adapterPosition < 0) return;
            SelectableItem selectableItem = mValues.get(adapterPosition);
            // Disabled items keep their state.
            if (selectableItem.isDisabled()) return;
            selectableItem.setSelected(!selectableItem.isSelected());
            notifyItemChanged(adapterPosition);
        });
        return holder;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes by position from the shown list and by identity from the full list, so the same
        // item leaves both.
        SelectableItem item = mValues.remove(position);
        if (mOriginalValues != null)
            mOriginalValues.remove(item);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemIdle() {
        // Only the first idle after a drag rebinds everything; later idles with no move in between
        // do nothing.
        if (!settled) {
            settled = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Set before the fixed-row check, so even a refused move leads to a rebind at the next
        // idle.
        settled = false;
        // A row may not be dropped into the fixed top rows; returning false refuses the move.
        if (fixTopNRecords > 0 && toPosition < fixTopNRecords) return false;
        // Both lists are swapped at the same positions, which match because isMovable blocks drags
        // while a filter is active.
        if (mOriginalValues != null)
            Collections.swap(mOriginalValues, fromPosition, toPosition);
        Collections.swap(mValues, fromPosition, toPosition);
        // Example: moving from 2 to 5 swaps rows 2 and 5. The first notice tells the view that
        // rows 3 to 5 shifted up, placing the old row 5 at 4. The second notice moves it from 4
        // back to 2, matching the swapped list.
        notifyItemMoved(fromPosition, toPosition);
        // A swap across more than one row also moves the other row back to fromPosition.
        if (Math.abs(fromPosition - toPosition) > 1)
            notifyItemMoved(fromPosition < toPosition ? toPosition - 1 : toPosition + 1, fromPosition);
        return true;
    }

    /**
     * Clears the selection of every enabled item across the full list; a disabled item stays
     * selected only if it already was, so its state is kept.
     */
    public void reset(Context context) {
        List<T> items = mOriginalValues != null ? mOriginalValues : mValues;
        for (T selectableItem : items)
            selectableItem.setSelected(selectableItem.isDisabled() && selectableItem.isSelected());
        // When a filter is active, an empty search restores the full list, which also redraws it;
        // otherwise a full rebind shows the cleared checkboxes.
        if (mOriginalValues != null && mOriginalValues.size() != mValues.size())
            search(context, null);
        else
            notifyDataSetChanged();
    }

    /**
     * Refills the shown list from the full list, keeping items whose name contains the query
     * regardless of case; a null or empty query restores every item. It does nothing unless a full
     * copy is kept. The view is told of a full removal and then a full insertion rather than
     * per-item changes.
     */
    public void search(Context context, String query) {
        if (mOriginalValues == null) return;

        final int size = mValues.size();
        mValues.clear();
        if (size > 0)
            notifyItemRangeRemoved(0, size);
        if (TextUtils.isEmpty(query))
            mValues.addAll(mOriginalValues);
        else {
            // Both the query and each name are lowercased with the default locale, so "Web"
            // matches "my website".
            query = query.toLowerCase();
            List<T> filtered = new ArrayList<>(mOriginalValues.size());
            for (T value : mOriginalValues) {
                CharSequence name = value.getName(context);
                if (name != null && name.toString().toLowerCase().contains(query))
                    filtered.add(value);
            }
            mValues.addAll(filtered);
            filtered.clear();
        }
        if (mValues.size() > 0)
            notifyItemRangeInserted(0, mValues.size());
        // The empty label appears when no item matches.
        setVisibility(noRecord, mValues.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes each item's position in the full list as its order id, so the order from dragging is
     * kept on the items; for example, the third row gets 2.
     */
    public void setOrder() {
        List<T> items = mOriginalValues != null ? mOriginalValues : mValues;
        for (int i = 0; i < items.size(); i++)
            items.get(i).setOrderId(i);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    /**
     * Row with a carbon checkbox holding the item name, used for selectable lists without icons
     * and as the base of the selectable icon rows.
     */
    public static class SelectableViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public CardView contentView;
        public carbon.widget.CheckBox selection;
        private boolean darkTheme;

        public SelectableViewHolder(View view, boolean darkTheme) {
            super(view);
            this.darkTheme = darkTheme;
            contentView = view.findViewById(R.id.contentView);
            selection = view.findViewById(R.id.selection);
        }

        @Override
        public void onItemClear() {
            // Removes the drag overlay once the row is released.
            contentView.setForeground(null);
        }

        @Override
        public void onItemSelected() {
            // Lays the theme-matched selection overlay color over the card while the row is being
            // dragged.
            contentView.setForeground(ContextCompat.getDrawable(contentView.getContext(), darkTheme ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
        }
    }

    /**
     * Adds an icon; title is found only by the editable subclass, so it stays null here.
     */
    public static class SelectableIconViewHolder extends SelectableViewHolder {
        public ImageView icon;
        public TextView title;

        public SelectableIconViewHolder(View view, boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
        }
    }

    /**
     * Row for lists without selection, showing the name in a text view, with the same drag
     * highlight as SelectableViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public CardView contentView;
        public ETextView selection;
        private boolean darkTheme;

        public ViewHolder(View view, boolean darkTheme) {
            super(view);
            this.darkTheme = darkTheme;
            contentView = view.findViewById(R.id.contentView);
            selection = view.findViewById(R.id.selection);
        }

        @Override
        public void onItemClear() {
            contentView.setForeground(null);
        }

        @Override
        public void onItemSelected() {
            contentView.setForeground(ContextCompat.getDrawable(contentView.getContext(), darkTheme ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
        }
    }

    public static class IconViewHolder extends ViewHolder {
        public ImageView icon;

        public IconViewHolder(View view, boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
        }
    }

    /**
     * Icon row with edit and reset buttons; it is an inner class because the buttons use the
     * adapter's activity and list.
     */
    public class IconEditableViewHolder extends IconViewHolder {
        public ImageView icon;

        public IconEditableViewHolder(View view, boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);

            // Opens an image chooser with the row's position as the request code, which the
            // listener from initIconPicker uses to find the item; without an activity or a bound
            // position nothing opens.
            view.findViewById(R.id.action_edit).setOnClickListener(v -> {
                Activity activity = getActivity();
                if (activity == null) return;
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0)
                    return;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(
                        Intent.createChooser(intent, v.getContext().getString(R.string.select_image)),
                        adapterPosition);
            });
            view.findViewById(R.id.action_reset).setOnClickListener(v -> {
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) return;
                // Clearing the bitmap makes the next bind show the tinted resource icon again.
                mValues.get(adapterPosition).setIconBitmap(null);
                notifyItemChanged(adapterPosition);
            });
        }
    }

    /**
     * Selectable counterpart of IconEditableViewHolder; it also finds the separate title view, so
     * the name is bound to title rather than to the checkbox.
     */
    public class SelectableIconEditableViewHolder extends SelectableIconViewHolder {
        public ImageView icon;

        public SelectableIconEditableViewHolder(View view, boolean darkTheme) {
            super(view, darkTheme);
            icon = view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
            title = view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);

            // Same chooser flow as IconEditableViewHolder, keyed by this row's position.
            view.findViewById(R.id.action_edit).setOnClickListener(v -> {
                Activity activity = getActivity();
                if (activity == null) return;
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0)
                    return;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(
                        Intent.createChooser(intent, v.getContext().getString(R.string.select_image)),
                        adapterPosition);
            });
            view.findViewById(R.id.action_reset).setOnClickListener(v -> {
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) return;
                mValues.get(adapterPosition).setIconBitmap(null);
                notifyItemChanged(adapterPosition);
            });
        }
    }
}
