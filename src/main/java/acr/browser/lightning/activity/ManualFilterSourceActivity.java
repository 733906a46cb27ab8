/*
 * Shows the stored manual filters in a searchable list and lets the user add, edit and delete them
 * in the filter database. The InitData task loads the rows in the background and hands them to
 * FilterListAdapter.replace, which reapplies the current search query. Each add, edit or delete
 * dialog writes to the database in a LoadingTask and then updates the adapter or reloads. A
 * successful write also sets parsingRequired, and onDestroy then posts a
 * ManualAdBlockRefreshEvent. A long press starts a multi-select mode, and toggleMultiSelect keeps
 * the toolbar title and the edit menu item in step with the selection count.
 */
package acr.browser.lightning.activity;

import app.download.DialogTaskHost;
import acr.browser.lightning.utils.ManualAdBlockRefreshEvent;
import acr.browser.lightning.view.ESearchView;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.EImageView;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.FilterDatabase;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import app.download.ManualFilter;
import app.download.BackgroundTask;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ManualFilterSourceActivity extends MyAppCompatActivity {
    private Toolbar toolbar;
    private MaterialProgressBar mProgressBar;
    private FilterListAdapter adapter;
    /**
     * Set only after a database write succeeds and never reset. onDestroy reads it, so the refresh
     * event is posted at most once per activity, however many changes were made.
     */
    private final AtomicBoolean parsingRequired = new AtomicBoolean(false);
    /**
     * The query currently applied to the list. replace() runs it again after every reload, so the
     * user's filter survives adds and edits.
     */
    private String lastSearchString;
    private View fab;
    private TextView noRecord;

    /**
     * Holds two lists. values is the visible, search-filtered list and is the same list object
     * passed to the constructor. originalValues is a copy holding every loaded filter. mSelection
     * maps each selected filter's getType() value to the filter and keeps insertion order.
     */
    public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder> {

        private final List<ManualFilter> values;
        private final List<ManualFilter> originalValues;
        private final LinkedHashMap<Integer, ManualFilter> mSelection = new LinkedHashMap<>();

        public FilterListAdapter(List<ManualFilter> myDataset) {
            values = myDataset;
            originalValues = new ArrayList<>(myDataset);
        }

        /**
         * Compares case-insensitively against the full list, not just the visible rows, and skips
         * the entry whose getType() equals id. Renaming "abc" to "ABC" on the same entry is
         * therefore not a duplicate, while "ABC" on another entry is.
         */
        private boolean exists(int id, String filter) {
            final String upperFilter = filter.toUpperCase();
            for (ManualFilter other : originalValues)
                if (other.getType() != id && upperFilter.equals(other.getValue().toUpperCase()))
                    return true;
            return false;
        }

        /**
         * Selection is tested by the getType() key, so a new object with the same key still counts
         * as selected after an update.
         */
        private boolean isSelected(ManualFilter filter) {
            return mSelection.containsKey(filter.getType());
        }

        /**
         * Appends to both lists whatever the active query is, and notifies only the last visible
         * position.
         */
        public void add(ManualFilter filter) {
            this.originalValues.add(filter);
            this.values.add(filter);
            notifyItemInserted(this.values.size() - 1);
            setVisibility(noRecord, this.values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * The old size is read before clearing so the removal notification covers every row that
         * was on screen. toggleMultiSelect then resets the toolbar title because the selection is
         * gone.
         */
        public void clear() {
            int count = this.values.size();
            this.values.clear();
            this.originalValues.clear();
            this.mSelection.clear();
            if (count > 0)
                notifyItemRangeRemoved(0, count);
            setVisibility(noRecord, this.values.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        public boolean clearSelection() {
            return this.clearSelection(0);
        }

        /**
         * Returns true only when something was selected. A positive delay posts the full refresh
         * through the toolbar's handler instead of running it now. The return value tells
         * remove(Collection) whether the toolbar was already updated.
         */
        public boolean clearSelection(int delay) {
            if (mSelection.size() > 0) {
                mSelection.clear();
                if (delay > 0) toolbar.postDelayed(this::notifyDataSetChanged, delay);
                else notifyDataSetChanged();
                toggleMultiSelect();
                return true;
            }
            return false;
        }

        /**
         * Empties all three collections without sending any adapter notifications. It is called
         * only from onDestroy, when the list is no longer shown.
         */
        public void destroy() {
            values.clear();
            originalValues.clear();
            mSelection.clear();
        }

        @Override
        public int getItemCount() {
            return this.values.size();
        }

        /**
         * The full count, ignoring the search. finish() reports it and the delete menu action
         * checks it.
         */
        public int getItemOriginalCount() {
            return this.originalValues.size();
        }

        public List<ManualFilter> getOriginalValues() {
            return originalValues;
        }

        public Collection<ManualFilter> getSelected() {
            return mSelection.values();
        }

        public int getSelectedCount() {
            return mSelection.size();
        }

        /**
         * Builds the set from upper-cased values so the add dialog can skip case-insensitive
         * duplicates with one hash lookup per line. A new line is skipped when its upper-cased
         * hash matches any stored value's hash.
         */
        public Set<Integer> getUniqueManualFiltersCaseInsensitiveHashes() {
            Set<Integer> hashes = new HashSet<>(this.originalValues.size());
            for (ManualFilter f : this.originalValues)
                hashes.add(f.getValue().toUpperCase().hashCode());
            return hashes;
        }

        /**
         * Each filter is located with indexOf in the visible list and removed from both lists.
         * Only filters found in the visible list are removed, and each removal is notified at its
         * own index. If clearSelection finds nothing to clear, toggleMultiSelect is called
         * directly so the title is refreshed either way.
         */
        public void remove(Collection<ManualFilter> filters) {
            if (filters == null || filters.size() == 0) return;
            for (ManualFilter filter : filters) {
                int index = this.values.indexOf(filter);
                if (index == -1) continue;
                ManualFilter m = this.values.remove(index);
                this.originalValues.remove(m);
                notifyItemRemoved(index);
            }
            setVisibility(noRecord, this.values.size() == 0 ? View.VISIBLE : View.GONE);
            if (!clearSelection())
                toggleMultiSelect();
        }

        /**
         * Swaps in a new full list and then delegates to search. search sends the insert
         * notifications and clears the selection.
         */
        public void replace(List<ManualFilter> myDataset) {
            int count = this.values.size();
            this.values.clear();
            this.originalValues.clear();
            this.mSelection.clear();
            if (count > 0)
                notifyItemRangeRemoved(0, count);
            if (myDataset != null && myDataset.size() > 0)
                originalValues.addAll(myDataset);
            this.search(lastSearchString);
        }

        /**
         * Rebuilds the visible list from originalValues. The selection is dropped because row
         * positions change. An empty or null query shows everything. Otherwise both sides are
         * lower-cased and a substring test is used, so "ADS" matches "||ads.net^". Entries with a
         * null value never match a non-empty query.
         */
        public void search(@Nullable String query) {
            int count = this.values.size();
            this.values.clear();
            this.mSelection.clear();
            if (count > 0)
                notifyItemRangeRemoved(0, count);
            if (TextUtils.isEmpty(query))
                this.values.addAll(originalValues);
            else {
                query = query.toLowerCase();
                List<ManualFilter> matched = new ArrayList<>(originalValues.size());
                for (ManualFilter u : originalValues) {
                    if (u.getValue() == null || !u.getValue().toLowerCase().contains(query))
                        continue;
                    matched.add(u);
                }
                this.values.addAll(matched);
                matched.clear();
            }
            if (this.values.size() > 0)
                notifyItemRangeInserted(0, this.values.size());
            setVisibility(noRecord, this.values.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        /**
         * When the dialog has edited the same object in place, f == filter and only a redraw is
         * needed. A different object replaces the old one at its index in both lists.
         */
        public void update(int position, ManualFilter filter) {
            ManualFilter f = this.values.get(position);
            if (f != filter) {
                values.set(position, filter);
                int index = this.originalValues.indexOf(f);
                if (index != -1)
                    originalValues.set(index, filter);
            }
            notifyItemChanged(position);
        }

        @SuppressLint("ClickableViewAccessibility")
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.row_manual_filter, parent, false);
            return new ViewHolder(view);
        }

        /**
         * A selected row gets a theme-dependent overlay and disabled buttons. An unselected row
         * enables its edit and delete buttons only while nothing is selected, so the per-row
         * actions are off throughout selection mode.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            final ManualFilter m = this.values.get(position);

            holder.filter.setText(m.getValue());

            boolean b = isSelected(m);
            if (b) {
                holder.row.setForeground(ContextCompat.getDrawable(ManualFilterSourceActivity.this,
                        isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
                holder.edit.setClickable(false);
                holder.delete.setClickable(false);
                holder.edit.setFocusable(false);
                holder.delete.setFocusable(false);
                holder.edit.setEnabled(false);
                holder.delete.setEnabled(false);
            } else {
                b = adapter.mSelection.size() == 0;
                holder.row.setForeground(null);
                holder.edit.setClickable(b);
                holder.delete.setClickable(b);
                holder.edit.setFocusable(b);
                holder.delete.setFocusable(b);
                holder.edit.setEnabled(b);
                holder.delete.setEnabled(b);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public CardView row;
            public TextView filter;
            public EImageView edit;
            public EImageView delete;

            public ViewHolder(View view) {
                super(view);
                row = view.findViewById(R.id.row);
                filter = view.findViewById(R.id.filter);
                edit = view.findViewById(R.id.action_edit);
                delete = view.findViewById(R.id.action_delete);
                // A plain tap does something only in selection mode, where it toggles the tapped
                // row. Deselecting the last row needs a full refresh, because every row's buttons
                // must be enabled again.
                view.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ManualFilter m = FilterListAdapter.this.values.get(position);
                    if (FilterListAdapter.this.mSelection.size() > 0) {
                        if (FilterListAdapter.this.mSelection.containsKey(m.getType()))
                            FilterListAdapter.this.mSelection.remove(m.getType());
                        else
                            FilterListAdapter.this.mSelection.put(m.getType(), m);
                        if (mSelection.size() > 0)
                            notifyItemChanged(position);
                        else
                            notifyDataSetChanged();
                        toggleMultiSelect();
                    }
                });
                // In selection mode this returns false so the long press is not consumed.
                // Otherwise it selects the row and refreshes every row, since every row's buttons
                // must be disabled.
                view.setOnLongClickListener(v -> {
                    if (FilterListAdapter.this.mSelection.size() > 0)
                        return false;
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return true;
                    ManualFilter m = FilterListAdapter.this.values.get(position);
                    FilterListAdapter.this.mSelection.put(m.getType(), m);
                    notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });

                // Opens a single-line editor pre-filled with the current value. The dialog does
                // not dismiss itself, so it stays open until a save succeeds or the user cancels.
                edit.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ManualFilter m = FilterListAdapter.this.values.get(position);

                    new Builder(ManualFilterSourceActivity.this).title(R.string.edit_filter)
                            .autoDismiss(false).canceledOnTouchOutside(false).cancelable(false)
                            .inputType(InputType.TYPE_CLASS_TEXT).input(null, m.getValue(), true, (md, i) -> {
                            })
                            .showListener(shown -> {
                                ((MaterialDialog) shown).getInputEditText().setMinLines(5);
                                ((MaterialDialog) shown).getInputEditText().setMaxLines(8);
                            })
                            .positiveText(getString(R.string.action_save))
                            .negativeText(getString(R.string.action_cancel))
                            .onNegative((m1, which) -> m1.dismiss())
                            .onPositive((m1, which) -> new LoadingTask<String>(DialogTaskHost.of(m1)) {
                                @Override
                                public String doInBackground() throws Throwable {
                                    FilterDatabase db = AppUtils.openFilterDatabase(getApplicationContext());
                                    if (db == null) throw new Exception("Unable to open database");
                                    // Line breaks are normalised to "\n" first, so the single
                                    // indexOf below finds a break of any style.
                                    String filter = DownloadUtils.replaceLineBreaks(getTrimmedText(m1.getInputEditText()), "\n").trim();

                                    int b = filter.indexOf('\n');
                                    // In case there are multiline [only first line will be considered]
                                    if (b != -1)
                                        filter = filter.substring(0, b);

                                    // The checks run in order (empty, duplicate, unchanged) before
                                    // any database write. A rejected input leaves both the
                                    // database and the object untouched.
                                    if (TextUtils.isEmpty(filter))
                                        return ManualFilterSourceActivity.this.getString(R.string.please_enter_valid_x, ManualFilterSourceActivity.this.getString(R.string.filter).toLowerCase());
                                    if (adapter.exists(m.getType(), filter))
                                        return ManualFilterSourceActivity.this.getString(R.string.filter_exists);
                                    if (DownloadUtils.isSameContent(filter, m.getValue()))
                                        return ManualFilterSourceActivity.this.getString(R.string.no_change_made);
                                    db.updateManualFilter(m.getType(), filter);
                                    // The in-memory object changes only after updateManualFilter
                                    // returns without throwing, so the list never shows a value
                                    // that was not saved.
                                    m.setValue(filter);
                                    return null;
                                }

                                @Override
                                public void onSuccess2(String errorMessage) throws Exception {
                                    if (TextUtils.isEmpty(errorMessage)) {
                                        parsingRequired.set(true);
                                        DownloadUtils.showSuccess(ManualFilterSourceActivity.this, getString(R.string.success_action));
                                        adapter.update(position, m);
                                        m1.dismiss();
                                    } else
                                        m1.getInputEditText().setError(errorMessage);
                                }
                            }.execute()).show();
                });

                // Deletes only the tapped row, after confirmation in deleteRecords.
                delete.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    deleteRecords(Collections.singletonList(FilterListAdapter.this.values.get(position)), true);
                });

            }
        }

        /**
         * Removes by visible position from both lists and then clears any selection.
         */
        public void remove(int position) {
            ManualFilter m = this.values.remove(position);
            this.originalValues.remove(m);
            notifyItemRemoved(position);
            setVisibility(noRecord, this.values.size() == 0 ? View.VISIBLE : View.GONE);
            clearSelection();
        }
    }

    /**
     * Loads every manual filter off the main thread. The progress bar is shown and the add button
     * hidden until onPostExecute.
     */
    public class InitData extends BackgroundTask<List<ManualFilter>> {

        private Throwable error;

        @Override
        public void onPreExecute() {
            setVisibility(mProgressBar, View.VISIBLE);
            setVisibility(noRecord, View.GONE);
            setVisibility(fab, View.GONE);
        }

        @Override
        public List<ManualFilter> doInBackground() {
            try {
                FilterDatabase db = AppUtils.openFilterDatabase(getApplicationContext());
                if (db == null) {
                    this.error = new Exception("Unable to open database");
                    return new ArrayList<>(0);
                }
                return db.getManualFilters();
            } catch (Throwable e) {
                this.error = e;
                return new ArrayList<>(0);
            }
        }

        @Override
        public void onPostExecute(List<ManualFilter> list) {
            setVisibility(mProgressBar, View.GONE);
            setVisibility(fab, View.VISIBLE);
            if (error != null)
                DownloadUtils.showError(ManualFilterSourceActivity.this, error.getMessage());
            adapter.replace(list);
        }
    }

    /**
     * After confirmation, clears the whole table and empties the adapter. The adapter is touched
     * only after the database call succeeds.
     */
    private void deleteAllRecords() {
        Builder dialogBuilder = new Builder(ManualFilterSourceActivity.this).title(R.string.confirm)
                .cancelable(false).content(R.string.q_delete_all_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((m, which) -> new LoadingTask<Void>(DialogTaskHost.of(m)) {
                    @Override
                    public Void doInBackground() throws Throwable {
                        FilterDatabase db = AppUtils.openFilterDatabase(getApplicationContext());
                        if (db == null) throw new Exception("Unable to open database");
                        db.clearManualFilters();
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void aVoid) throws Exception {
                        parsingRequired.set(true);
                        DownloadUtils.showSuccess(ManualFilterSourceActivity.this, getString(R.string.success_action));
                        m.dismiss();
                        adapter.clear();
                    }
                }.execute());
        dialogBuilder.show();
    }

    /**
     * For a multi-delete, filters is the live value view of the selection map. The dialog cannot
     * be cancelled, and adapter.remove iterates it before clearing the selection, so the
     * collection stays intact until then.
     */
    private void deleteRecords(Collection<ManualFilter> filters, boolean isSingle) {
        Builder dialogBuilder = new Builder(ManualFilterSourceActivity.this).title(R.string.confirm)
                .cancelable(false).content(isSingle ? R.string.q_delete_this_record : R.string.q_delete_selected_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((m, which) -> new LoadingTask<Void>(DialogTaskHost.of(m)) {
                    @Override
                    public Void doInBackground() throws Throwable {
                        FilterDatabase db = AppUtils.openFilterDatabase(getApplicationContext());
                        if (db == null) throw new Exception("Unable to open database");
                        db.removeManualFilters(filters);
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void aVoid) throws Exception {
                        parsingRequired.set(true);
                        DownloadUtils.showSuccess(ManualFilterSourceActivity.this, getString(R.string.success_action));
                        m.dismiss();
                        adapter.remove(filters);
                    }
                }.execute());
        dialogBuilder.show();
    }

    /**
     * Puts every stored filter, not just the search results, into one multi-line editor with one
     * filter per line. Saving passes the whole edited set to addManualFilters with true and then
     * reloads the list from the database.
     */
    private void editRecords() {
        try {
            StringBuilder filters = new StringBuilder();

            for (ManualFilter f : adapter.getOriginalValues())
                filters.append(f.getValue()).append("\n");

            Builder dialogBuilder = new Builder(ManualFilterSourceActivity.this).title(R.string.edit_filters)
                    .autoDismiss(false).canceledOnTouchOutside(false).cancelable(false)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).input(getString(R.string.one_per_line), filters, true, (m, i) -> {
                    }).alwaysCallInputCallback()
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((m, which) -> m.dismiss())
                    .onPositive((m, which) -> new LoadingTask<Void>(DialogTaskHost.of(m)) {
                        @Override
                        public Void doInBackground() throws Throwable {
                            FilterDatabase db = AppUtils.openFilterDatabase(getApplicationContext());
                            if (db == null) throw new Exception("Unable to open database");

                            // Splitting on "\r?\n" handles both Unix and Windows line ends. Each
                            // line is trimmed, blank lines are dropped, and the LinkedHashSet
                            // drops exact repeats while keeping first-seen order.
                            final String[] lines = getTrimmedText(m.getInputEditText()).split("\r?\n");
                            final Set<String> newFilters = new LinkedHashSet<>(lines.length);
                            String s;
                            for (String filter : lines) {
                                s = filter.trim();
                                if (TextUtils.isEmpty(s))
                                    continue;
                                newFilters.add(s);
                            }

                            db.addManualFilters(newFilters, true);
                            newFilters.clear();
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void aVoid) throws Exception {
                            parsingRequired.set(true);
                            DownloadUtils.showSuccess(ManualFilterSourceActivity.this, getString(R.string.success_action));
                            // A reload is used instead of patching the adapter, because the
                            // database now holds the rewritten set.
                            new InitData().execute();
                            m.dismiss();
                        }
                    }.execute());
            dialogBuilder.show();
        } catch (Throwable e) {
            DownloadUtils.showError(this, e.getMessage());
        }
    }

    /**
     * Adds new filters, one per line. Blank lines and lines matching a stored filter
     * case-insensitively are skipped. Exact repeats within the input collapse to one entry, but
     * case variants within the input are both kept. With "Abc" stored, the input "abc\nDef\nDef\n
     * def" saves "Def" and "def".
     */
    private void showManualFilterSourceAddCombinedInfo() {
        try {
            Builder dialogBuilder = new Builder(ManualFilterSourceActivity.this).title(R.string.add_filters)
                    .autoDismiss(false).canceledOnTouchOutside(false).cancelable(false)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).input(getString(R.string.one_per_line), null, true, (m, i) -> {
                    }).alwaysCallInputCallback()
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((m, which) -> m.dismiss())
                    .onPositive((m, which) -> new LoadingTask<Void>(DialogTaskHost.of(m)) {
                        // Written in doInBackground and read in onSuccess2, so a reload and the
                        // refresh flag happen only when at least one line was new.
                        private boolean filtersAdded = false;

                        @Override
                        public Void doInBackground() throws Throwable {
                            FilterDatabase db = AppUtils.openFilterDatabase(getApplicationContext());
                            if (db == null) throw new Exception("Unable to open database");

                            String filters = getTrimmedText(m.getInputEditText());
                            if (TextUtils.isEmpty(filters))
                                return null;

                            final String[] lines = filters.split("\r?\n");
                            final Set<String> newFilters = new LinkedHashSet<>(lines.length);
                            final Set<Integer> hashes = adapter.getUniqueManualFiltersCaseInsensitiveHashes();
                            String s;

                            for (String filter : lines) {
                                s = filter.trim();
                                if (TextUtils.isEmpty(s))
                                    continue;
                                if (hashes.contains(s.toUpperCase().hashCode()))
                                    continue;
                                newFilters.add(s);
                            }
                            hashes.clear();
                            db.addManualFilters(newFilters, false);
                            // Computed before the set is cleared, because clear would make the
                            // size 0.
                            filtersAdded = newFilters.size() > 0;
                            newFilters.clear();
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void aVoid) throws Exception {
                            if (filtersAdded) {
                                parsingRequired.set(true);
                                DownloadUtils.showSuccess(ManualFilterSourceActivity.this, getString(R.string.success_action));
                                new InitData().execute();
                            }
                            m.dismiss();
                        }
                    }.execute());
            dialogBuilder.show();
        } catch (Throwable e) {
            DownloadUtils.showError(this, e.getMessage());
        }
    }

    /**
     * Returns early until both the toolbar and the adapter exist. During selection the bulk-edit
     * item is hidden and the title shows the selected count. Otherwise the normal title is
     * restored.
     */
    private void toggleMultiSelect() {
        if (toolbar == null || adapter == null) return;

        int count = adapter.getSelectedCount();

        MenuItem item = toolbar.getMenu().findItem(R.id.action_edit);
        if (item != null)
            item.setVisible(count <= 0);

        toolbar.setTitle(count > 0 ? getString(R.string.x_selected, count) : getString(R.string.manual_filters));
    }

    /**
     * Returns the total number of filters under "extra_count", regardless of the current search.
     */
    @Override
    public void finish() {
        if (adapter != null)
            setResult(RESULT_OK, new Intent().putExtra("extra_count", adapter.getItemOriginalCount()));
        super.finish();
    }

    /**
     * The first back press only leaves selection mode. Finishing needs a second press.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.getSelectedCount() > 0)
            adapter.clearSelection();
        else
            super.onBackPressed();
    }

    /**
     * The views are looked up before the adapter is created, because adapter methods use noRecord
     * and toolbar. The item animator is removed so that the many notify calls redraw without
     * animation. Loading starts last, once the adapter is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_filters);
        toolbar = findViewById(R.id.toolbar);
        RecyclerView fileListView = findViewById(R.id.list);
        mProgressBar = findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);
        noRecord = findViewById(R.id.noRecord);
        noRecord.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));
        toolbar.setTitle(getString(R.string.manual_filters));

        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }

        adapter = new FilterListAdapter(new ArrayList<>());

        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // Mirrors onBackPressed: it clears a selection first and finishes only when nothing is
        // selected.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                if (adapter != null && adapter.getSelectedCount() > 0)
                    adapter.clearSelection();
                else
                    finish();
            } catch (Exception ignored) {
            }
        });

        fileListView.setLayoutManager(new LinearLayoutManager(this));
        fileListView.setItemAnimator(null);
        fileListView.setAdapter(adapter);

        fab.setOnClickListener(v -> showManualFilterSourceAddCombinedInfo());
        new InitData().execute();
    }

    /**
     * Inflates the menu, tints the icons when a custom icon colour is set, and styles the search
     * field. The search listeners apply queries to the adapter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_manual_filters, menu);

        Integer color = DownloadUtils.getSettings(getApplicationContext()).getIconColor();

        final MenuItem action_search = menu.findItem(R.id.action_search);

        if (color != null) {
            AppUtils.tintMenuItem(action_search, color, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_edit), color, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_delete), color, true);
        }

        final ESearchView searchView = (ESearchView) action_search.getActionView();
        final EditText searchText = searchView.findViewById(R.id.search_src_text);

        Integer searchTextColor = DownloadUtils.getSettings(getApplicationContext()).getSearchTextColor();

        if (searchTextColor != null)
            DownloadUtils.setEditTextColor(searchText, searchTextColor);

        if (color != null)
            try {
                ImageView v = searchView.findViewById(R.id.search_close_btn);
                if (v != null)
                    v.setColorFilter(color);
                if (searchText != null) {
                    searchText.setTextColor(color);
                    // The AND keeps the RGB bits and the top alpha bit only. An opaque 0xFF112233
                    // becomes 0x80112233, a half-transparent hint of the same colour.
                    searchText.setHintTextColor(color & 0x80ffffff);
                }
            } catch (Throwable ignored) {
            }

        if (searchText != null) {
            searchText.setHint(R.string.hint_search);
            if (color == null)
                searchText.setHintTextColor(searchText.getCurrentTextColor() & 0x80ffffff);
        } else
            searchView.setQueryHint(getString(R.string.search_hint));
        // Configure the search info and add any event listeners...
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Changes caused by a programmatic collapse are ignored. isSameQuery prevents the
                // list from being rebuilt for a query that is already applied.
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DownloadUtils.isSameQuery(newText, lastSearchString)) {
                    lastSearchString = newText;
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DownloadUtils.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });

        // Both expanding and collapsing the search reset the query to empty, so the list always
        // starts and ends unfiltered.
        action_search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });

        return true;
    }

    /**
     * Posts the refresh event only if some database change succeeded while the screen was open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null)
            adapter.destroy();
        if (parsingRequired.get())
            AppUtils.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
    }

    /**
     * Delete acts on the selection when there is one, otherwise it offers to clear everything. The
     * check uses the full count, so "delete all" also removes filters hidden by the current
     * search.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_edit)
            editRecords();
        else if (item.getItemId() == R.id.action_delete)
            if (adapter.getItemOriginalCount() > 0) {
                if (adapter.getSelectedCount() > 0)
                    deleteRecords(adapter.getSelected(), false);
                else
                    deleteAllRecords();
            } else
                DownloadUtils.showError(ManualFilterSourceActivity.this, getString(R.string.nothing_to_delete));

        return true;
    }
}
