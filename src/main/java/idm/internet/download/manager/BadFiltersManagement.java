/*
 * Shows the ad-block filters stored as disabled, lets the user search them and delete one, a
 * selection or all of them, and flags the ad blocker to reload on exit if anything changed.
 * LoadFiltersTask reads the list off the main thread and hands it to onFiltersLoaded, which fills
 * the adapter. The adapter keeps the full list, the rows shown for the current query and the
 * selected rows keyed by filter id. Search text, selection and deletions all rebuild or trim the
 * shown rows through the adapter, and toggleMultiSelect keeps the toolbar title in step with the
 * selection count.
 */
package idm.internet.download.manager;

import app.download.DialogTaskHost;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.AdBlockBadFilterRefreshEvent;
import acr.browser.lightning.view.ESearchView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppUtils;
import app.download.BackgroundTask;
import app.download.BadFilter;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BadFiltersManagement extends MyAppCompatActivity {

    public BadFilterAdapter adapter;
    public TextView noRecordsView;
    public View progressWheel;
    // set when filters were deleted, so the ad blocker reloads them on exit
    public final AtomicBoolean dataChanged = new AtomicBoolean(false);

    public String filterText;
    public Toolbar toolbar;

    /**
     * Asks for confirmation first; only on "yes" does DeleteBadFiltersTask start, receiving the
     * filters and the dialog. The single flag only picks the question text.
     */
    public final void deleteRecords(Collection<BadFilter> filters, boolean single) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .cancelable(false)
                .content(single ? R.string.q_delete_this_record : R.string.q_delete_selected_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((materialDialog, dialogAction) -> new DeleteBadFiltersTask(BadFiltersManagement.this,
                        DialogTaskHost.of(materialDialog), filters, materialDialog).execute())
                .show();
    }

    @Override
    public void onBackPressed() {
        // With rows selected, clearSelection returns true, so back only leaves multi-select mode.
        // With nothing selected, the short-circuit falls through to the normal back action.
        if (!(adapter != null && adapter.getSelectedCount() > 0 && adapter.clearSelection()))
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bad_filters_management);
        toolbar = findViewById(R.id.toolbar);
        noRecordsView = findViewById(R.id.noRecords);
        noRecordsView.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));
        progressWheel = findViewById(R.id.progressWheel);
        toolbar.setTitle(getString(R.string.manage_disabled_filters));
        // A failure to install the toolbar as action bar is ignored; the title and navigation icon
        // are still set on the toolbar directly.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception exx) {
            //ignored
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> {
            try {
                // Same rule as onBackPressed: the arrow first drops a selection and only finishes
                // the activity when nothing is selected.
                if (!(adapter != null && adapter.getSelectedCount() > 0 && adapter.clearSelection()))
                    finish();
            } catch (Exception exx) {
                //ignored
            }
        });

        RecyclerView recyclerView = findViewById(R.id.list);

        // The adapter starts empty; rows arrive later through onFiltersLoaded when the load task
        // finishes.
        adapter = new BadFilterAdapter(new ArrayList<>());
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        new LoadFiltersTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_search_delete, menu);

        final Integer iconColor = DownloadUtils.getInstance(getApplicationContext()).getIconColor();

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (iconColor != null) {
            AppUtils.tintMenuItem(searchItem, iconColor, true);
            AppUtils.tintMenuItemIcon(menu.findItem(R.id.action_delete), iconColor);
        }
        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        EditText searchQuery = searchView.findViewById(R.id.search_src_text);
        Integer searchTextColor = DownloadUtils.getInstance(getApplicationContext()).getSearchTextColor();
        if (searchTextColor != null) {
            DownloadUtils.tintEditText(searchQuery, searchTextColor);
        }
        if (iconColor != null) {
            try {
                ImageView searchCloseText = searchView.findViewById(R.id.search_close_btn);
                if (searchCloseText != null) searchCloseText.setColorFilter(iconColor);
                if (searchQuery != null) {
                    searchQuery.setTextColor(iconColor);
                    // hint uses the same color at half opacity
                    searchQuery.setHintTextColor(iconColor & 0x80FFFFFF);
                }
            } catch (Throwable exx) {
                //ignored
            }
        }

        if (searchQuery != null) {
            searchQuery.setHint(R.string.hint_search);
            // Without a configured icon color, the hint is derived the same way from the field's
            // current text color.
            if (iconColor == null) {
                int color = searchQuery.getCurrentTextColor();
                searchQuery.setHintTextColor(color & 0x80FFFFFF);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Query events raised while the view is collapsed by code are ignored, so they
                // don't rerun the search or reset filterText.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                // Only a real change of text triggers a search, since every search also drops the
                // selection and rebuilds all rows.
                if (!DownloadUtils.isSameText(query, filterText)) {
                    filterText = query;
                    adapter.search(filterText);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameText(newText, filterText)) {
                    filterText = newText;
                    adapter.search(filterText);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                // Expanding or collapsing the search resets the query to empty, which shows the
                // full list again; if it is already empty nothing is redone.
                if (!TextUtils.isEmpty(filterText)) {
                    filterText = "";
                    adapter.search(filterText);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(filterText)) {
                    filterText = "";
                    adapter.search(filterText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        // dataChanged is set by the delete tasks from the background, hence the AtomicBoolean; the
        // refresh event is posted once here rather than after each deletion.
        if (dataChanged.get()) {
            AppUtils.postEvent(getApplicationContext(), new AdBlockBadFilterRefreshEvent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Uses the full list, not the shown rows, so "delete all" is still offered when a
            // search hides every row.
            if (adapter.getItemOriginalCount() > 0) {
                if (adapter.getSelectedCount() > 0) {
                    deleteRecords(adapter.getSelected(), false);
                } else {
                    new MaterialDialog.Builder(BadFiltersManagement.this)
                            .title(getString(R.string.confirm))
                            .content(getString(R.string.delete_all_records))
                            .positiveText(getString(R.string.action_delete))
                            .negativeText(getString(R.string.action_cancel))
                            .onPositive((materialDialog, dialogAction) -> new ClearAllRecordsTask(BadFiltersManagement.this, DialogTaskHost.of(materialDialog)).execute()).show();
                }
            } else {
                DownloadUtils.showToast(this, getString(R.string.nothing_to_delete));
            }
        }
        return true;
    }

    /**
     * Title shows the selection count, e.g. "3 selected" with three rows picked, or the plain
     * screen title when none are.
     */
    public final void toggleMultiSelect() {
        if (toolbar != null && adapter != null) {
            int selected = adapter.getSelectedCount();
            toolbar.setTitle(selected > 0 ? getString(R.string.x_selected, selected) : getString(R.string.manage_disabled_filters));
        }
    }

    /**
     * Runs on the main thread after loading; filters may be null when the activity was gone during
     * the load, which replace treats as an empty list.
     */
    public void onFiltersLoaded(List<BadFilter> filters) {
        progressWheel.setVisibility(View.GONE);
        adapter.replace(filters);
    }

    /**
     * The list given to the constructor becomes the shown list itself, while the full list is a
     * separate copy; search refills the shown list from the full one.
     */
    public class BadFilterAdapter extends RecyclerView.Adapter<BadFilterAdapter.RowHolder> {

        /**
         * Keyed by filter id so isSelected and toggling look a filter up by id; insertion order is
         * kept so getSelected returns filters in the order they were picked.
         */
        public final LinkedHashMap<Integer, BadFilter> selectedFilters = new LinkedHashMap<>();
        public final List<BadFilter> displayed;
        public final List<BadFilter> allFilters;

        public final boolean isSelected(BadFilter filter) {
            return selectedFilters.containsKey(filter.getId());
        }

        public boolean clearSelection() {
            return clearSelection(0);
        }

        /**
         * Returns whether anything was cleared, which is what the back handling relies on. A
         * positive delay posts the redraw through the toolbar, which must already be set.
         */
        public boolean clearSelection(int delay) {
            if (selectedFilters.size() > 0) {
                selectedFilters.clear();
                if (delay > 0) {
                    toolbar.postDelayed(this::notifyDataSetChanged, delay);
                } else {
                    notifyDataSetChanged();
                }
                toggleMultiSelect();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns a live view of the map's values, not a copy.
         */
        public Collection<BadFilter> getSelected() {
            return selectedFilters.values();
        }

        @Override
        public int getItemCount() {
            return displayed.size();
        }

        public int getSelectedCount() {
            return selectedFilters.size();
        }

        public int getItemOriginalCount() {
            return allFilters.size();
        }

        public class RowHolder extends RecyclerView.ViewHolder {

            public TextView filterName;
            public CardView row;
            public View deleteButton;

            public RowHolder(View itemView) {
                super(itemView);
                row = itemView.findViewById(R.id.row);
                filterName = itemView.findViewById(R.id.filter);
                deleteButton = itemView.findViewById(R.id.delete);
                itemView.setOnClickListener(v -> {
                    // The holder may have no position while the list is being changed; clicks in
                    // that state are dropped.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    BadFilter filter = displayed.get(pos);
                    // a plain click only toggles selection while in multi-select mode
                    if (selectedFilters.size() > 0) {
                        if (selectedFilters.containsKey(filter.getId())) {
                            selectedFilters.remove(filter.getId());
                        } else {
                            selectedFilters.put(filter.getId(), filter);
                        }
                        // While other rows are still selected only this row needs redrawing; once
                        // the selection becomes empty every row is rebound so their delete buttons
                        // turn back on.
                        if (selectedFilters.size() > 0) {
                            notifyItemChanged(pos);
                        } else {
                            notifyDataSetChanged();
                        }
                        toggleMultiSelect();
                    }
                });
                itemView.setOnLongClickListener(view -> {
                    // During multi-select the long press is not consumed, so the press is left to
                    // the click handler above.
                    if (selectedFilters.size() > 0) {
                        return false;
                    }
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    BadFilter filter = displayed.get(pos);
                    selectedFilters.put(filter.getId(), filter);
                    // Rebinds every row, because entering multi-select disables the delete buttons
                    // of all unselected rows too.
                    notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });
                // Deletes just this row's filter after confirmation; rebinding keeps this button
                // disabled whenever a selection exists.
                deleteButton.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    deleteRecords(Collections.singletonList(displayed.get(pos)), true);
                });
            }
        }

        public BadFilterAdapter(List<BadFilter> data) {
            this.allFilters = new ArrayList<>(data);
            this.displayed = data;
        }

        /**
         * Empties all three collections and announces the removal, then loads the new filters into
         * the full list and lets search rebuild the shown rows with the current query, so an
         * active search survives a reload.
         */
        public void replace(Collection<BadFilter> filters) {
            int oldCount = displayed.size();
            displayed.clear();
            allFilters.clear();
            selectedFilters.clear();
            if (oldCount > 0)
                notifyItemRangeRemoved(0, oldCount);
            if (filters != null && filters.size() > 0) {
                allFilters.addAll(filters);
            }
            adapter.search(filterText);
        }

        public void destroy() {
            displayed.clear();
            allFilters.clear();
            selectedFilters.clear();
        }

        /**
         * Removes each given filter from the shown rows and from the full list, announcing each
         * removal at its position. Filters not found among the shown rows are skipped and so stay
         * in the full list. Afterwards the selection is dropped; if none existed, the title is
         * still refreshed.
         */
        public void remove(Collection<BadFilter> filters) {
            if (filters == null || filters.size() == 0) {
                return;
            }
            int index;
            for (BadFilter filter : filters) {
                index = displayed.indexOf(filter);
                if (index != -1) {
                    BadFilter removed = displayed.remove(index);
                    allFilters.remove(removed);
                    notifyItemRemoved(index);
                }
            }
            setVisibility(noRecordsView, displayed.size() == 0 ? View.VISIBLE : View.GONE);
            if (!clearSelection()) {
                toggleMultiSelect();
            }
        }

        /**
         * Rebuilds the shown rows from the full list and drops any selection. The match is a
         * case-insensitive substring test: "AD" is lowercased to "ad" and matches a filter
         * "AdServer". Filters with null text never match a non-empty query. The no-records view
         * appears when nothing is shown.
         */
        public void search(String text) {
            int oldCount = displayed.size();
            displayed.clear();
            selectedFilters.clear();
            // All old rows are announced as removed and all new rows as inserted, since the shown
            // list is rebuilt from scratch rather than diffed.
            if (oldCount > 0) {
                notifyItemRangeRemoved(0, oldCount);
            }
            if (TextUtils.isEmpty(text)) {
                displayed.addAll(allFilters);
            } else {
                text = text.toLowerCase();
                List<BadFilter> filtered = new ArrayList<>(allFilters.size());
                for (BadFilter filter : allFilters) {
                    if (filter.getFilterText() != null && filter.getFilterText().toLowerCase().contains(text)) {
                        filtered.add(filter);
                    }
                }
                displayed.addAll(filtered);
                filtered.clear();
            }
            if (displayed.size() > 0) {
                notifyItemRangeInserted(0, displayed.size());
            }
            setVisibility(noRecordsView, displayed.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(getLayoutInflater().inflate(R.layout.bad_filter_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            BadFilter filter = displayed.get(position);
            holder.filterName.setText(filter.getFilterText());
            boolean selected = isSelected(filter);
            if (selected) {
                // A selected row gets a theme-dependent overlay and its delete button is turned
                // off.
                holder.row.setForeground(ContextCompat.getDrawable(BadFiltersManagement.this, isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light));

                holder.deleteButton.setClickable(false);
                holder.deleteButton.setFocusable(false);
                holder.deleteButton.setEnabled(false);
            } else {
                holder.row.setForeground(null);
                // the delete button only works when nothing is selected
                boolean enabled = adapter.selectedFilters.size() == 0;
                holder.row.setForeground(null);
                holder.deleteButton.setClickable(enabled);
                holder.deleteButton.setFocusable(enabled);
                holder.deleteButton.setEnabled(enabled);
            }
        }
    }

    public static class LoadFiltersTask extends BackgroundTask<Void> {

        /**
         * The task holds the activity only weakly; if it has been collected, the load and the
         * delivery of the result are skipped.
         */
        public final WeakReference<BadFiltersManagement> managementRef;
        public List<BadFilter> filters;

        /**
         * Runs on the calling thread before execution, so the progress wheel shows and the
         * no-records text hides right away.
         */
        public LoadFiltersTask(BadFiltersManagement management) {
            this.managementRef = new WeakReference<>(management);
            setVisibility(management.progressWheel, View.VISIBLE);
            setVisibility(management.noRecordsView, View.GONE);
        }

        @Override
        public Void doInBackground() {
            if (managementRef.get() != null) {
                filters = AppUtils.getFilterDatabase(managementRef.get().getApplicationContext()).getBadFilters();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (managementRef.get() != null) {
                managementRef.get().onFiltersLoaded(filters);
            }
        }
    }
}
