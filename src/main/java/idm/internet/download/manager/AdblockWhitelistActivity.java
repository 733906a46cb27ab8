/*
 * Shows the user's ad-block whitelist of websites and lets them add or remove sites.
 * LoadWhitelistTask reads entries whose flag is 0 from the download manager's whitelist holder on
 * a background thread and sorts them by title. It then hands them to showRecords, which fills
 * WhitelistAdapter and reapplies the current search text. Sites are added through a multi-line
 * dialog that starts SaveWhitelistTask. Removal covers one row through its delete button, the rows
 * picked in long-press multi-select, or every loaded entry from the toolbar delete action; removed
 * entries get flag -1 and are written through DownloadStore. The adapter's selection drives the
 * toolbar title, the back button and whether row delete buttons are enabled.
 */
package idm.internet.download.manager;

import app.download.DialogTaskHost;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.ESearchView;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.AppUtils;
import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.NameComparator;

import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AdblockWhitelistActivity extends MyAppCompatActivity {

    /**
     * Also read by DeleteRecordsTask, which calls remove on it once a deletion has been stored.
     */
    public WhitelistAdapter adapter;
    public View progressWheel;
    public TextView noRecordsView;
    public Toolbar toolbar;
    public View fab;
    /**
     * The last query given to the adapter. It stays null until the search view first reports text,
     * and null or empty means no filter. WhitelistAdapter.replace reuses it, so a reload keeps the
     * rows filtered the same way.
     */
    public String searchQuery;

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by tapping outside it; choosing
     * No does nothing. singleRecord picks the question text and is passed on to DeleteRecordsTask,
     * where it decides how the change is announced.
     */
    public final void deleteRecords(final Collection<WebsiteSettingsInfo> records,
                              final boolean singleRecord) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .cancelable(false)
                .content(singleRecord ?
                        R.string.q_delete_this_record :
                        R.string.q_delete_selected_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> startDeleteTask(records, singleRecord,
                        dialog, which))
                .show();
    }

    /**
     * The same confirmation dialog serves as the task's host and as the dialog the task dismisses
     * on success; the button argument is not used.
     */
    private void startDeleteTask(Collection<WebsiteSettingsInfo> objects,
                                 boolean singleRecord, MaterialDialog dialog, DialogAction which) {
        new DeleteRecordsTask(this, DialogTaskHost.of(dialog), objects, singleRecord, dialog).execute();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select mode by dropping the selection, and only closes the
        // screen when nothing is selected.
        if (adapter != null && adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adblock_whitelist);
        toolbar = findViewById(R.id.toolbar);
        noRecordsView = findViewById(R.id.noRecords);
        noRecordsView.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));
        progressWheel = findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);
        toolbar.setTitle(getString(R.string.manage_website_whitelist));
        // If setting the support action bar throws, the error is swallowed so the screen still
        // opens; title and navigation are set on the toolbar directly either way.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // Mirrors onBackPressed but calls finish() directly; any exception from the click is
        // ignored.
        toolbar.setNavigationOnClickListener(view -> {
            try {
                if (adapter != null && adapter.getSelectedCount() > 0) {
                    adapter.clearSelection();
                } else {
                    finish();
                }
            } catch (Exception ignored) {
            }
        });
        final RecyclerView list = findViewById(R.id.list);
        // The adapter starts empty, and rows appear only after LoadWhitelistTask calls
        // showRecords.
        adapter = new WhitelistAdapter(new ArrayList<>());
        list.setFocusable(false);
        LinearLayoutManager linearLayout = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayout);
        // With no item animator, the remove-all and insert-all notifications from search and
        // replace take effect without animation.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        fab.setOnClickListener(view -> showAddDialog());
        // Must run after progressWheel, noRecordsView and fab are assigned, because the task's
        // constructor sets their visibility.
        new LoadWhitelistTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first keeps repeated calls from adding the inflated items twice.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search_delete, menu);
        // A null accent color means the user has none set, so the icons and search field keep
        // their default colors.
        Integer accentColor = DownloadUtils.getPrefs(getApplicationContext()).getAccentColor();
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (accentColor != null) {
            AppUtils.tintMenuItem(searchMenuItem, accentColor, true);
            AppUtils.tintMenuItemIcon(menu.findItem(R.id.action_delete), accentColor);
        }
        final ESearchView searchView = (ESearchView) searchMenuItem.getActionView();
        // The search view's inner text field; it may be null, which the code below checks before
        // using it.
        EditText textView = (EditText) searchView.findViewById(R.id.search_src_text);
        Integer textColor = DownloadUtils.getPrefs(getApplicationContext()).getEditTextColor();
        if (textColor != null) {
            DownloadUtils.tintEditText(textView, textColor);
        }
        if (accentColor != null) {
            try {
                ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(accentColor);
                }
                if (textView != null) {
                    textView.setTextColor(accentColor);
                    // The mask keeps the color's RGB and caps alpha at 0x80, so an opaque accent
                    // such as 0xFF2196F3 becomes 0x802196F3, a half-transparent hint.
                    textView.setHintTextColor(accentColor & 0x80ffffff);
                }
            } catch (Throwable ignored) {
            }
        }
        // If the inner field is not found, the hint is set through the SearchView instead.
        if (textView != null) {
            textView.setHint(R.string.hint_search);
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        // With no accent color, the hint takes the field's own text color at the same halved
        // alpha.
        if (textView != null && accentColor == null) {
            textView.setHintTextColor(textView.getCurrentTextColor() & 0x80ffffff);
        }
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Text changes caused by collapsing the view in code are ignored so they
                        // don't reset the filter.
                        if (searchView.isProgrammaticCollapse()) {
                            return true;
                        }
                        // Re-filtering only when the query differs avoids rebuilding the rows,
                        // since search() also clears the selection.
                        if (!DownloadUtils.isSameSearch(query, searchQuery)) {
                            searchQuery = query;
                            adapter.search(searchQuery);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (searchView.isProgrammaticCollapse()) {
                            return true;
                        }
                        if (!DownloadUtils.isSameSearch(query, searchQuery)) {
                            searchQuery = query;
                            adapter.search(searchQuery);
                        }
                        return true;
                    }
                });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Both expanding and collapsing the search view reset the filter to empty, but
                // only when one is active, so every loaded entry shows again.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.search(searchQuery);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the adapter's lists and selection.
        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_delete) {
            // Three cases: with no loaded entries a toast says there is nothing to delete; with
            // rows selected, the selection is confirmed and deleted; otherwise deleting every
            // entry is confirmed.
            if (adapter.getItemOriginalCount() > 0) {
                if (adapter.getSelectedCount() > 0) {
                    deleteRecords(adapter.getSelected(), false);
                } else {
                    new MaterialDialog.Builder(this)
                            .title(getString(R.string.confirm))
                            .content(getString(R.string.delete_all_records))
                            .positiveText(getString(R.string.action_delete))
                            .negativeText(getString(R.string.action_cancel))
                            .onPositive((dialog, which) -> new LoadingTask<Void>(DialogTaskHost.of(dialog)) {
                                @Override
                                public Void doInBackground() throws Throwable {
                                    // -1 marks an entry as removed from the whitelist
                                    for (WebsiteSettingsInfo item : adapter.getOriginalValues()) {
                                        item.setFlag1(-1);
                                    }
                                    DownloadStore.getInstance(AdblockWhitelistActivity.this.getApplicationContext()).update(
                                            adapter.getOriginalValues());
                                    DownloadUtils.notifySiteSettingsChanged(true);
                                    return null;
                                }

                                @Override
                                public void onSuccess2(Void result) throws Exception {
                                    // After deleting everything, the list is rebuilt by a fresh
                                    // load rather than by removing rows from the adapter.
                                    new LoadWhitelistTask(
                                            AdblockWhitelistActivity.this).execute();
                                }
                            }.execute()).show();
                }
            } else {
                DownloadUtils.showToast(this, getString(R.string.nothing_to_delete));
            }
        }
        return true;
    }

    /**
     * Sets the toolbar title from the selection count: with 3 rows selected it shows
     * R.string.x_selected formatted with 3, and with 0 the screen title. It is called after every
     * change to the selection.
     */
    public final void toggleMultiSelect() {
        if (toolbar == null || adapter == null) {
            return;
        }
        final int selectedCount = adapter.getSelectedCount();
        toolbar.setTitle(selectedCount > 0 ?
                getString(R.string.x_selected, selectedCount) :
                getString(R.string.manage_website_whitelist));
    }

    /**
     * Called by LoadWhitelistTask after loading; it ends the loading state and fills the adapter,
     * which then applies searchQuery.
     */
    public void showRecords(List<WebsiteSettingsInfo> records) {
        progressWheel.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        adapter.replace(records);
    }

    public final void showAddDialog() {
        // autoDismiss(false) keeps the dialog open when Add is pressed; SaveWhitelistTask
        // dismisses it only on success, so bad input stays editable, and Cancel must dismiss it
        // explicitly. The input callback is empty because the text is read in saveWhitelist. The
        // field is fixed at eight lines.
        new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .title(getString(R.string.add_website_whitelist) + "!")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                .showListener(shown -> {
                    ((MaterialDialog) shown).getInputEditText().setMaxLines(8);
                    ((MaterialDialog) shown).getInputEditText().setMinLines(8);
                })
                .input(getString(R.string.website_address) + "(" +
                        getString(R.string.one_per_line) + ")", "", true, (dialog, input) -> {
                })
                .positiveText(R.string.add)
                .negativeText(getString(R.string.action_cancel))
                .onNegative((dialog, which) -> dialog.dismiss())
                .onPositive((materialDialog, dialogAction) -> saveWhitelist(materialDialog, dialogAction))
                .show();
    }

    private void saveWhitelist(MaterialDialog materialDialog, DialogAction dialogAction) {
        // Empty input after trimming opens an error dialog on top of the add dialog, which stays
        // open.
        String input = getTrimmedText(materialDialog.getInputEditText());
        if (input.length() > 0) {
            // Splits on LF or CRLF, and the set drops exact duplicates, so "a.com\na.com\r\nb.org"
            // becomes {a.com, b.org} in no set order. Lines that normalize to empty are skipped
            // later in SaveWhitelistTask.
            Set<String> words = new HashSet<>(Arrays.asList(input.split("\r?\n")));
            new SaveWhitelistTask(this,
                    DialogTaskHost.of(materialDialog),
                    words,
                    materialDialog).execute();
        } else {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.title_error) + "!")
                    .content(getString(R.string.invalid_url))
                    .positiveText(getString(R.string.action_ok))
                    .show();
        }
    }

    /**
     * The activity is held weakly so a running load doesn't keep a closed screen alive. The
     * constructor runs on the caller's thread and shows the loading state before the background
     * work starts.
     */
    public static class LoadWhitelistTask extends BackgroundTask<Void> {

        public final WeakReference<AdblockWhitelistActivity> activityRef;

        public List<WebsiteSettingsInfo> records;

        public LoadWhitelistTask(AdblockWhitelistActivity activity) {
            activityRef = new WeakReference<>(activity);
            setVisibility(
                    activity.progressWheel, View.VISIBLE);
            setVisibility(
                    activity.noRecordsView, View.GONE);
            setVisibility(
                    activity.fab, View.GONE);
        }

        @Override
        public Void doInBackground() {
            // If the activity is already gone, records stays null and onPostExecute does nothing.
            if (activityRef.get() != null) {
                // status 0 marks an entry that is on the whitelist
                records = DownloadManager.getInstance().getWhitelistHolder()
                        .getWebsiteSettings().values()
                        .stream()
                        .filter(item -> item.getFlag1() == 0)
                        .collect(Collectors.toList());
                final NameComparator comparator = new NameComparator();
                // Rows are ordered by title using NameComparator.
                Collections.sort(records, (item, last) -> comparator.compare(item.getTitle(),
                        last.getTitle()));
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Results are dropped if the activity was released while the load ran.
            if (activityRef.get() != null) {
                activityRef.get().showRecords(records);
            }
        }
    }

    /**
     * Two lists are kept: originalItems holds every loaded entry and items holds the current
     * search result that is shown. Selection is keyed by the value from getId(), so it does not
     * depend on row position.
     */
    public class WhitelistAdapter extends RecyclerView.Adapter<WhitelistAdapter.RowViewHolder> {

        /**
         * items are the rows in adapter-position order; originalItems is the full loaded set;
         * selected keeps the order in which rows were picked.
         */
        public final List<WebsiteSettingsInfo> items;
        public final List<WebsiteSettingsInfo> originalItems;
        public final LinkedHashMap<Long, WebsiteSettingsInfo> selected = new LinkedHashMap<>();

        /**
         * The given list itself becomes items, while originalItems gets a separate copy of it.
         */
        public WhitelistAdapter(@NonNull List<WebsiteSettingsInfo> items) {
            this.items = items;
            this.originalItems = new ArrayList<>(items);
        }

        /**
         * Clears at once, with no delayed refresh.
         */
        public boolean clearSelection() {
            return clearSelection(0);
        }

        public void destroy() {
            this.items.clear();
            this.originalItems.clear();
            this.selected.clear();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public int getItemOriginalCount() {
            return this.originalItems.size();
        }

        public List<WebsiteSettingsInfo> getOriginalValues() {
            return this.originalItems;
        }

        public Collection<WebsiteSettingsInfo> getSelected() {
            return selected.values();
        }

        public int getSelectedCount() {
            return this.selected.size();
        }

        /**
         * Each object is found in items by equality; only those found are removed there and from
         * originalItems, with a removal notice at the index they held, so later indexes stay in
         * step.
         */
        public void remove(Collection<WebsiteSettingsInfo> objects) {
            if (objects == null || objects.size() == 0) {
                return;
            }
            for (WebsiteSettingsInfo object : objects) {
                int index = items.indexOf(object);
                if (index != -1) {
                    WebsiteSettingsInfo removed = items.remove(index);
                    originalItems.remove(removed);
                    notifyItemRemoved(index);
                }
            }
            setVisibility(
                    noRecordsView, this.items.size() == 0 ? View.VISIBLE : View.GONE);
            // clearSelection refreshes the title itself when it clears something, so the title is
            // refreshed here only when nothing was selected.
            if (!clearSelection()) {
                toggleMultiSelect();
            }
        }

        /**
         * Drops all rows and the selection, refills originalItems (a null or empty collection
         * leaves it empty) and lets search fill items using the activity's current query.
         */
        public void replace(Collection<WebsiteSettingsInfo> objects) {
            final int itemCount = this.items.size();
            this.items.clear();
            this.originalItems.clear();
            this.selected.clear();
            if (itemCount > 0) {
                notifyItemRangeRemoved(0, itemCount);
            }
            if (objects != null && objects.size() > 0) {
                this.originalItems.addAll(objects);
            }
            search(searchQuery);
        }

        /**
         * Rebuilds items from originalItems; the selection is cleared because rows and positions
         * change. The whole list is reported as removed and then as inserted, rather than by a
         * per-row diff.
         */
        public void search(String query) {
            final int itemCount = this.items.size();
            this.items.clear();
            this.selected.clear();
            if (itemCount > 0) {
                notifyItemRangeRemoved(0, itemCount);
            }
            if (TextUtils.isEmpty(query)) {
                this.items.addAll(this.originalItems);
            } else {
                // Matching is a case-insensitive substring test on getTitle(). Entries whose getTitle() is
                // null never match a non-empty query.
                query = query.toLowerCase();
                List<WebsiteSettingsInfo> list =
                        new ArrayList<>(this.originalItems.size());
                for (WebsiteSettingsInfo item : this.originalItems) {
                    if (item.getTitle() != null && item.getTitle().toLowerCase().contains(query)) {
                        list.add(item);
                    }
                }
                this.items.addAll(list);
                list.clear();
            }
            if (this.items.size() > 0) {
                notifyItemRangeInserted(0, this.items.size());
            }
            setVisibility(noRecordsView, this.items.size() == 0 ?
                    View.VISIBLE : View.GONE);
            // Refreshes the title, since the selection was just cleared.
            toggleMultiSelect();
        }

        @Override
        public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
            final WebsiteSettingsInfo item = items.get(position);
            holder.domain.setText(item.getTitle());
            // Selected rows get the overlay and a disabled delete button.
            final boolean isSelected = isSelected(item);
            if (isSelected) {
                holder.row.setForeground(ContextCompat.getDrawable(
                        AdblockWhitelistActivity.this,
                        AdblockWhitelistActivity.this.isDarkTheme() ?
                                R.color.selection_overlay_dark :
                                R.color.selection_overlay_light));
                holder.deleteButton.setClickable(false);
                holder.deleteButton.setFocusable(false);
                holder.deleteButton.setEnabled(false);
            } else {
                holder.row.setForeground(null);
                // An unselected row's delete button works only while nothing is selected, so
                // single-row delete is unavailable in multi-select mode.
                final boolean enabled = adapter.selected.size() == 0;
                holder.row.setForeground(null);
                holder.deleteButton.setClickable(enabled);
                holder.deleteButton.setFocusable(enabled);
                holder.deleteButton.setEnabled(enabled);
            }
        }

        @NonNull
        @Override
        public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowViewHolder(getLayoutInflater().inflate(
                    R.layout.website_whitelist_row, parent, false));
        }

        public final boolean isSelected(final WebsiteSettingsInfo item) {
            return this.selected.containsKey(item.getId());
        }

        /**
         * The selection is emptied at once, while a positive delay only postpones the redraw
         * through the toolbar's handler. The return value says whether anything was selected.
         */
        public boolean clearSelection(int delayMillis) {
            if (selected.size() > 0) {
                this.selected.clear();
                if (delayMillis > 0) {
                    toolbar.postDelayed(this::notifyDataSetChanged, delayMillis);
                } else {
                    notifyDataSetChanged();
                }
                toggleMultiSelect();
                return true;
            }
            return false;
        }

        public class RowViewHolder extends RecyclerView.ViewHolder {

            public CardView row;
            public TextView domain;
            public View deleteButton;

            public RowViewHolder(View view) {
                super(view);
                row = view.findViewById(R.id.row);
                domain = view.findViewById(R.id.domain);
                deleteButton = view.findViewById(R.id.delete);
                // A tap changes selection only in multi-select mode; outside it a tap does
                // nothing.
                itemView.setOnClickListener(v -> {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final WebsiteSettingsInfo item = items.get(position);
                    if (selected.size() > 0) {
                        if (selected.containsKey(item.getId())) {
                            selected.remove(item.getId());
                        } else {
                            selected.put(item.getId(), item);
                        }
                        // When the last row is deselected, every row is redrawn so their delete
                        // buttons are enabled again; otherwise only this row changes.
                        if (selected.size() > 0) {
                            notifyItemChanged(position);
                        } else {
                            notifyDataSetChanged();
                        }
                        toggleMultiSelect();
                    }
                });
                // A long press starts multi-select with this row. While a selection exists it
                // returns false and leaves the event unconsumed.
                itemView.setOnLongClickListener(v -> {
                    if (selected.size() > 0) {
                        return false;
                    }
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    final WebsiteSettingsInfo item = items.get(position);
                    selected.put(item.getId(), item);
                    // A full redraw is needed because selecting the first row disables the delete
                    // button on every other row.
                    notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });
                deleteButton.setOnClickListener(v -> {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final WebsiteSettingsInfo item = items.get(position);
                    // Deletes just this row, after the same confirmation as a multi-row delete.
                    deleteRecords(Collections.singletonList(item), true);
                });
            }
        }
    }
}
