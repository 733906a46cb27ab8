/*
 * Backs a RecyclerView of menu items that the user can toggle and drag into a new order. Clicks
 * flip an item's selected flag, and each drag step swaps both the list positions and the items'
 * index values; setOrder afterwards rewrites every index from its list position.
 */
package acr.browser.lightning.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import idm.internet.download.manager.adm.lite.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReorderableSelectableMenuAdapter extends RecyclerView.Adapter<ReorderableSelectableMenuAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {

    private final List<IDMMenuItem> mValues;
    private final boolean darkTheme;
    /**
     * Starts false, so the first idle refreshes the list even before any drag.
     */
    private final AtomicBoolean settled = new AtomicBoolean(false);

    public ReorderableSelectableMenuAdapter(List<IDMMenuItem> items, boolean darkTheme) {
        mValues = items;
        this.darkTheme = darkTheme;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public List<IDMMenuItem> getItems() {
        return mValues;
    }

    /**
     * True when at least one item is selected; an empty list gives false.
     */
    public boolean hasSelection() {
        for (IDMMenuItem searchEngine : mValues)
            if (searchEngine.isSelected())
                return true;
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isMovable(int position) {
        return true;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        IDMMenuItem item = mValues.get(position);
        holder.selection.setChecked(item.isSelected());
        holder.selection.setText(item.getTitleForSelectionWindow());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                                                                .inflate(R.layout.row_settings_selection, parent, false));
        // Taps flip selection for any item, with no disabled check.
        holder.itemView.setOnClickListener(v -> {
            final int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition < 0) return;
            IDMMenuItem item = mValues.get(adapterPosition);
            item.setSelected(!item.isSelected());
            notifyItemChanged(adapterPosition);
        });
        return holder;
    }

    @Override
    public void onItemDismiss(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemIdle() {
        if (!settled.get()) {
            settled.set(true);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Any move marks the list unsettled so the next idle rebinds all rows once.
        settled.set(false);
        IDMMenuItem item1 = mValues.get(fromPosition);
        IDMMenuItem item2 = mValues.get(toPosition);
        // Swapping index values keeps each index tied to a position: after moving 1 to 2, the item
        // now at 2 holds the old index of position 2.
        int tmp = item1.getIndex();
        item1.setIndex(item2.getIndex());
        item2.setIndex(tmp);

        Collections.swap(mValues, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Example: from 4 to 1, the first notice shifts rows 1 to 3 down, putting the old row 1 at
        // 2; the second notice moves it from 2 to 4, where the swap placed it.
        if (Math.abs(fromPosition - toPosition) > 1)
            notifyItemMoved(fromPosition < toPosition ? toPosition - 1 : toPosition + 1, fromPosition);
        return true;
    }

    public void setOrder() {
        // After dragging, for example, the first row's index becomes 0.
        for (int i = 0; i < mValues.size(); i++)
            mValues.get(i).setIndex(i);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public CardView contentView;
        public CheckBox selection; // carbon

        public ViewHolder(View view) {
            super(view);
            contentView = view.findViewById(R.id.contentView);
            selection = view.findViewById(R.id.selection);
        }

        @Override
        public void onItemClear() {
            contentView.setForeground(null);
        }

        /**
         * Theme-matched overlay shown on the card while the row is dragged; onItemClear removes
         * it.
         */
        @Override
        public void onItemSelected() {
            contentView.setForeground(ContextCompat.getDrawable(contentView.getContext(),
                    darkTheme ? idm.internet.download.manager.adm.lite.R.color.selection_overlay_dark :
                            idm.internet.download.manager.adm.lite.R.color.selection_overlay_light));
        }
    }
}
