/*
 * Activity that shows the hosts whitelist kept by DownloadStore and lets the user add, edit,
 * enable or disable, delete, import and export entries. LoadHostsTask reads the stored list in
 * doInBackground and hands it to onHostsLoaded, which fills WhitelistAdapter. The adapter keeps
 * the full list in originalItems, the filtered visible list in items, and a multi-select set keyed
 * by entry id. Background writes set the shared dataChanged flag, and onDestroy posts an
 * AdBlockWhitelistRefreshEvent only when that flag is set. Import and export start FolderPicker
 * and finish in onActivityResult under request codes 129 and 128.
 */
package idm.internet.download.manager;

import app.download.DialogTaskHost;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.AdBlockWhitelistRefreshEvent;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.ESearchView;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import app.download.AppUtils;
import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DialogTask;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.HostEntry;
import app.download.JsonHelper;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HostsWhitelistManagement extends MyAppCompatActivity {

    /**
     * Set inside doInBackground bodies and executor callbacks, and read once on destroy, so it is
     * an AtomicBoolean rather than a plain field.
     */
    public final AtomicBoolean dataChanged = new AtomicBoolean(false);
    public Toolbar toolbar;
    public TextView noRecordView;
    public View progressWheel, fab;
    public WhitelistAdapter adapter;
    /**
     * Current filter text, where null or empty means no filter; replace reapplies it after every
     * reload so the visible filter survives a refresh.
     */
    public String searchQuery;

    /**
     * Request code 129 imports hosts from the picked file and 128 exports every host into a new
     * file in the picked directory. Both read the path from the "result" extra and reject a
     * missing or blank one before any work; other codes and non-OK results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 129
                && resultCode == RESULT_OK) {
            String path = data != null ? data.getStringExtra("result") : null;
            if (DownloadUtils.isBlank(path)) {
                DownloadUtils.showErrorMessage(getApplicationContext(), getString(R.string.invalid_path));
                return;
            }
            new DialogTask(this) {

                private Throwable error = null;

                @Override
                public Void doInBackground() {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(new StorageFile(path).openInputStream()));
                        String line;
                        String doMain;
                        // A HashSet, so a host listed several times in the file is stored once.
                        Set<String> hosts = new HashSet<>();
                        while ((line = reader.readLine()) != null) {
                            // Each line is parsed on its own; a line that throws or yields a blank
                            // host is skipped, so one bad line does not abort the import.
                            try {
                                doMain = DownloadUtils.parseHost(line);
                                if (!DownloadUtils.isBlank(doMain)) hosts.add(doMain);
                            } catch (Exception ignored) {
                            }
                        }
                        // When no line yields a host nothing is written and dataChanged stays
                        // false, yet the task still reports success and reloads.
                        if (hosts.size() > 0) {
                            DownloadStore.getInstance(getApplicationContext()).addHostWhitelistAll(hosts);
                            dataChanged.set(true);
                            hosts.clear();
                        }
                    } catch (Throwable err) {
                        // Failures opening or reading the file are kept here and reported in
                        // onPostExecute rather than thrown.
                        error = err;
                    } finally {
                        Utils.close(reader);
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (error != null) {
                        DownloadUtils.showErrorMessage(getApplicationContext(), error.getMessage());
                    } else {
                        DownloadUtils.showSuccessMessage(getApplicationContext(), getString(R.string.success_action));
                        // Reloads from storage so the newly stored hosts appear in the list.
                        new LoadHostsTask(HostsWhitelistManagement.this).execute();
                    }
                }
            }.execute();
        } else if (requestCode == 128
                && resultCode == RESULT_OK) {
            String directory = data != null ? data.getStringExtra("result") : null;
            if (DownloadUtils.isBlank(directory)) {
                DownloadUtils.showErrorMessage(getApplicationContext(), getString(R.string.invalid_path));
                return;
            }
            new DialogTask(this) {

                private Throwable error = null;
                private StorageFile file = null;

                @Override
                public Void doInBackground() {
                    OutputStream out = null;
                    try {
                        // The name is a fixed prefix plus the current time formatted by
                        // DownloadUtils.dateFormat, giving
                        // directory/1DM_Hosts_Whitelist_<formatted time>.txt.
                        file = new StorageFile(directory + "/1DM_Hosts_Whitelist_" + DownloadUtils.dateFormat.format(new Date()) + ".txt");
                        out = file.openOutputStream();
                        // Writes originalItems rather than items, so the export holds every host
                        // even while a search filter is active, one domain per line in the
                        // platform default charset.
                        for (int i = 0; i < adapter.getItemOriginalCount(); i++) {
                            out.write(adapter.getOriginalValues().get(i).getDomain().getBytes());
                            out.write("\n".getBytes());
                        }
                        out.flush();
                    } catch (Exception err) {
                        error = err;
                        // Removes any partly written file after a failure; an error from the
                        // delete itself is ignored so the original error is the one reported.
                        try {
                            if (file != null) file.delete();
                        } catch (Throwable ignored) {
                        }
                    } finally {
                        if (out != null)
                            try {
                                out.close();
                            } catch (Throwable ignored) {
                            }
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (error != null) {
                        DownloadUtils.showErrorMessage(getApplicationContext(), error.getMessage());
                    } else {
                        // error being null means the try body finished, so file was assigned in
                        // its first step.
                        DownloadUtils.showSuccessMessage(getApplicationContext(), Html.fromHtml(getString(R.string.export_file_success, "<b>" + file.getName() + "</b>")));
                    }
                }
            }.execute();
        }
    }

    /**
     * Back first leaves multi-select mode, and only with nothing selected does it close the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.getSelectedCount() > 0)
            adapter.clearSelection();
        else super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosts_whitelist);
        toolbar = findViewById(R.id.toolbar);
        noRecordView = findViewById(R.id.noRecord);
        noRecordView.setTextColor(DownloadUtils.getPrimaryTextColor(getApplicationContext()));
        progressWheel = findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);
        toolbar.setTitle(getString(R.string.manage_hosts_whitelist));
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // The toolbar arrow follows the same rule as onBackPressed but calls finish directly.
        toolbar.setNavigationOnClickListener(view -> {
            try {
                if (adapter != null && adapter.getSelectedCount() > 0)
                    adapter.clearSelection();
                else finish();
            } catch (Exception ignored) {
            }
        });

        RecyclerView list = findViewById(R.id.list);
        // The adapter starts empty; LoadHostsTask shows the progress wheel and hides the fab until
        // the stored list arrives.
        adapter = new WhitelistAdapter(new ArrayList<>());
        list.setFocusable(false);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        // Index -1 with no entry opens the dialog in add mode with multi-line input, so several
        // domains can be added at once.
        fab.setOnClickListener(view -> showHostDialog(-1, null, true));
        new LoadHostsTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.hosts_whitelist_sources, menu);
        Integer iconColor = DownloadUtils.getThemeColors(getApplicationContext()).getIconColor();
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (iconColor != null) {
            AppUtils.tintMenuItem(searchMenuItem, iconColor, true);
            AppUtils.tintMenuItemIcon(menu.findItem(R.id.action_delete_all), iconColor);
        }
        final ESearchView searchView = (ESearchView) searchMenuItem.getActionView();
        EditText editText = searchView.findViewById(R.id.search_src_text);
        Integer searchText = DownloadUtils.getThemeColors(getApplicationContext()).getSearchTextColor();
        if (searchText != null) {
            DownloadUtils.tintEditText(editText, searchText);
        }
        try {
            if (iconColor != null) {
                ImageView closeBtn = searchView.findViewById(R.id.search_close_btn);
                if (closeBtn != null)
                    closeBtn.setColorFilter(iconColor);
                if (editText != null) {
                    editText.setTextColor(iconColor);
                    // The AND keeps the RGB bits and clears every alpha bit but the top one, e.g.
                    // 0xFF112233 becomes 0x80112233, a half-transparent hint in the icon color.
                    editText.setHintTextColor(iconColor & 0x80FFFFFF);
                }
            }
        } catch (Throwable ignored) {
        }
        if (editText != null) {
            editText.setHint(R.string.hint_search);
            if (iconColor == null)
                editText.setHintTextColor(editText.getCurrentTextColor() & 0x80FFFFFF);
        } else searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // While isProgrammaticCollapse reports true, query events return at once without
                // touching the filter.
                if (searchView.isProgrammaticCollapse()) return true;
                // Filters only when the text really changes, because search rebuilds the whole
                // list and clears the selection.
                if (!DownloadUtils.isSameText(newText, searchQuery)) {
                    searchQuery = newText;
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DownloadUtils.isSameText(query, searchQuery)) {
                    searchQuery = query;
                    adapter.search(searchQuery);
                }
                return true;
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
                // Both collapsing and expanding the search view reset a non-empty filter, bringing
                // back the full list.
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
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
        if (adapter != null)
            adapter.destroy();
        // The event is posted only when some write to the whitelist happened during this screen's
        // life.
        if (dataChanged.get()) {
            AppUtils.postEvent(getApplicationContext(), new AdBlockWhitelistRefreshEvent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete-all action also deletes a selection: with entries selected only those are
        // deleted, otherwise the user confirms clearing the whole whitelist.
        if (item.getItemId() == R.id.action_delete_all) {
            if (adapter.getItemOriginalCount() > 0) {
                if (adapter.getSelectedCount() > 0)
                    deleteRecords(adapter.getSelected(), false);
                else new MaterialDialog.Builder(this).title(getString(R.string.confirm))
                        .content(getString(R.string.delete_all_records))
                        .positiveText(getString(R.string.action_delete))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog, action) -> new LoadingTask<Void>(DialogTaskHost.of(dialog)) {

                            @Override
                            public Void doInBackground() {
                                // Clears storage and then reloads, instead of editing the adapter,
                                // so the list matches what is stored.
                                DownloadStore.getInstance(getApplicationContext()).clearHostWhitelist();
                                dataChanged.set(true);
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void aVoid) throws Exception {
                                new LoadHostsTask(HostsWhitelistManagement.this).execute();
                            }
                        }.execute()).show();
            } else
                DownloadUtils.showErrorMessage(this, getString(R.string.nothing_to_delete));
        } else if (item.getItemId() == R.id.action_import)
            startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 114), 129);
        else if (item.getItemId() == R.id.action_export)
            if (adapter.getItemOriginalCount() == 0)
                DownloadUtils.showErrorMessage(getApplicationContext(), getString(R.string.nothing_to_export));
            else
                startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 140), 128);
        // Reports every menu item as handled, including ones not matched above.
        return true;
    }

    /**
     * Only updates the toolbar title: the selected count while anything is selected, otherwise the
     * screen title.
     */
    public final void toggleMultiSelect() {
        if (toolbar != null && adapter != null) {
            int slectedCount = adapter.getSelectedCount();
            toolbar.setTitle(slectedCount > 0 ? getString(R.string.x_selected, slectedCount) : getString(R.string.manage_hosts_whitelist));
        }
    }

    /**
     * Called from LoadHostsTask.onPostExecute; undoes the loading state set by the task's
     * constructor and passes the list, possibly null, to replace.
     */
    public void onHostsLoaded(List<HostEntry> tasks) {
        progressWheel.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        adapter.replace(tasks);
    }

    /**
     * index is passed on to saveHost and the save task, where -1 with a null entry means add.
     * autoDismiss(false) keeps the dialog open after a positive press, so saveHost either closes
     * it or leaves it open behind an error. The input callback is empty because the text is read
     * in saveHost; the show listener fixes the input box at eight lines.
     */
    public final void showHostDialog(int index, final HostEntry defaultValue, final boolean multiline) {
        new MaterialDialog.Builder(this).cancelable(false)
                .title((defaultValue != null ? getString(R.string.action_edit) : getString(R.string.add)) + "!")
                .inputType(multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_VARIATION_URI)
                .showListener(shown -> {
                    ((MaterialDialog) shown).getInputEditText().setMaxLines(8);
                    ((MaterialDialog) shown).getInputEditText().setMinLines(8);
                }).input(multiline ?
                        getString(R.string.title_domain) + "(" + getString(R.string.one_per_line) + ")" :
                        getString(R.string.title_domain), defaultValue != null ? defaultValue.getDomain() : "",
                        false, (matDialog, text) -> {
                        })
                .positiveText(defaultValue != null ? getString(R.string.action_edit) : getString(R.string.add))
                .negativeText(getString(R.string.action_cancel))
                .onNegative((dialog, action) -> dialog.dismiss()).autoDismiss(false)
                .onPositive((dialog, action) -> saveHost(multiline, defaultValue, index, dialog, action)).show();
    }

    /**
     * single only chooses the confirmation text; one entry or many go through the same
     * DeleteHostsTask.
     */
    public final void deleteRecords(final Collection<HostEntry> collection, boolean single) {
        new MaterialDialog.Builder(this).title(R.string.confirm).canceledOnTouchOutside(false)
                .content(single ? R.string.q_delete_this_record : R.string.q_delete_selected_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, action) -> deleteHosts(collection, dialog, action)).show();
    }

    //save Host
    private void saveHost(boolean multiline, HostEntry defaultValue, int index,
                          MaterialDialog dialog, DialogAction dialogActon) {
        // Empty input opens an error dialog and leaves the input dialog open for another try.
        String urlText = getTrimmedText(dialog.getInputEditText());
        if (urlText.length() > 0) {
            // Multi-line input is split on LF or CRLF and deduplicated by a HashSet, e.g.
            // "a.com\r\nb.com\na.com" gives {a.com, b.com}.
            Set<String> set = new HashSet<>(Arrays.asList(multiline ? urlText.split("\r?\n") : new String[]{urlText}));
            // When editing, text that isSameHost matches to the current domain closes the dialog
            // without a write; otherwise the save task gets both the split set and the raw text.
            if (defaultValue == null || !DownloadUtils.isSameHost(urlText, defaultValue.getDomain()))
                new SaveWhitelistHostTask(this, DialogTaskHost.of(dialog), defaultValue, set, urlText, dialog, index).execute();
            else dialog.dismiss();
        } else
            new MaterialDialog.Builder(this).title(getString(R.string.title_error) + "!")
                    .content(getString(R.string.invalid_url))
                    .positiveText(getString(R.string.action_ok)).show();
    }

    /**
     * The dialog is both the task's host and the one dismissed after a successful delete.
     */
    private void deleteHosts(Collection collection, MaterialDialog dialog, DialogAction action) {
        new DeleteHostsTask(this, DialogTaskHost.of(dialog), collection, dialog).execute();
    }

    /**
     * Holds the activity weakly, so the load does not keep a closed screen in memory; when the
     * activity is gone the read and the callback are skipped. The constructor shows the progress
     * wheel and hides the empty text and fab, and onHostsLoaded reverses this.
     */
    public static class LoadHostsTask extends BackgroundTask<Void> {

        public List<HostEntry> hosts;
        public final WeakReference<HostsWhitelistManagement> activityRef;

        public LoadHostsTask(HostsWhitelistManagement own) {
            activityRef = new WeakReference<>(own);
            own.progressWheel.setVisibility(View.VISIBLE);
            own.noRecordView.setVisibility(View.GONE);
            own.fab.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {
            // If the activity is already gone, no read happens and hosts stays null.
            if (activityRef.get() != null)
                hosts = DownloadStore.getInstance(activityRef.get().getApplicationContext()).getHostWhitelist();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (activityRef.get() != null)
                activityRef.get().onHostsLoaded(hosts);
        }
    }


    /**
     * items is the visible, possibly filtered list and originalItems the full list, so edits must
     * touch both, as remove does. selectedItems maps entry id to entry in the order entries were
     * selected.
     */
    public class WhitelistAdapter extends RecyclerView.Adapter<WhitelistAdapter.HostViewHolder> {

        public final List<HostEntry> items, originalItems;
        public final LinkedHashMap<Long, HostEntry> selectedItems = new LinkedHashMap<>();

        public WhitelistAdapter(List<HostEntry> hosts) {
            items = hosts;
            // A copy, so filtering items never shrinks the full list.
            originalItems = new ArrayList<>(hosts);
        }


        /**
         * Returns true only when something was selected and has now been cleared.
         */
        public boolean clearSelection() {
            return clearSelection(0);
        }

        /**
         * Clears all three collections.
         */
        public void destroy() {
            items.clear();
            originalItems.clear();
            selectedItems.clear();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public int getItemOriginalCount() {
            return originalItems.size();
        }

        public List<HostEntry> getOriginalValues() {
            return originalItems;
        }

        public Collection<HostEntry> getSelected() {
            return selectedItems.values();
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        /**
         * Looks each entry up in items by equals and recomputes its index every pass, since
         * earlier removals shift positions; the entry is then removed from originalItems and its
         * row is notified. Entries not visible under the current filter are skipped and remain in
         * originalItems. Afterwards the empty text shows if nothing is visible, and the title is
         * refreshed either by clearSelection or directly when nothing was selected.
         */
        public void remove(Collection<HostEntry> hosts) {
            if (hosts == null || hosts.size() == 0) return;
            int index;
            for (HostEntry host : hosts) {
                index = items.indexOf(host);
                if (index != -1) {
                    host = items.remove(index);
                    originalItems.remove(host);
                    notifyItemRemoved(index);
                }
            }
            setVisibility(noRecordView, items.size() == 0 ? View.VISIBLE : View.GONE);
            if (!clearSelection()) toggleMultiSelect();
        }


        /**
         * Notifies removal of the old rows before refilling originalItems, then search rebuilds
         * items from the current query and notifies the insert; null or empty input leaves an
         * empty list with the empty text visible.
         */
        public void replace(Collection<HostEntry> hosts) {
            int size = items.size();
            items.clear();
            originalItems.clear();
            selectedItems.clear();
            if (size > 0) notifyItemRangeRemoved(0, size);
            if (hosts != null && hosts.size() > 0)
                originalItems.addAll(hosts);
            search(searchQuery);
        }

        /**
         * Case-insensitive substring match on the domain, e.g. query "Ads" matches
         * "ads.example.com" and "myads.net"; entries with a null domain never match a non-empty
         * query. The selection is cleared because row positions change.
         */
        public void search(String query) {
            int size = items.size();
            items.clear();
            selectedItems.clear();
            if (size > 0) notifyItemRangeRemoved(0, size);
            if (TextUtils.isEmpty(query)) items.addAll(originalItems);
            else {
                String newQuery = query.toLowerCase();
                List<HostEntry> filteredList = new ArrayList<>(originalItems.size());
                for (HostEntry entry : originalItems) {
                    if (entry.getDomain() != null && entry.getDomain().toLowerCase().contains(newQuery))
                        filteredList.add(entry);
                }
                items.addAll(filteredList);
                filteredList.clear();
            }
            if (items.size() > 0)
                notifyItemRangeInserted(0, items.size());
            setVisibility(noRecordView, items.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        /**
         * A positive delay postpones the full rebind through the toolbar's handler while the title
         * updates at once; with nothing selected it does nothing and returns false.
         */
        public boolean clearSelection(int animationDelay) {
            if (selectedItems.size() > 0) {
                selectedItems.clear();
                if (animationDelay > 0)
                    toolbar.postDelayed(this::notifyDataSetChanged,
                            animationDelay);
                else notifyDataSetChanged();
                toggleMultiSelect();
                return true;
            }
            return false;
        }

        /**
         * Selection is keyed by entry id, not by position or equals.
         */
        public final boolean isSelected(HostEntry host) {
            return selectedItems.containsKey(host.getId());
        }

        /**
         * The checkbox shows the entry's enabled flag. A selected row gets the overlay and a
         * disabled action button; an unselected row's action button is enabled only when nothing
         * at all is selected, so per-row menus are off in multi-select mode. Because every row
         * depends on the selection size, entering or leaving that mode rebinds the whole list.
         */
        @Override
        public void onBindViewHolder(HostViewHolder holder, int position) {
            final HostEntry host = items.get(position);
            holder.selection.setChecked(host.isEnabled());
            holder.domain.setText(host.getDomain());
            boolean selected = isSelected(host);
            boolean active = false;
            if (selected) {
                holder.row.setForeground(ContextCompat.getDrawable(HostsWhitelistManagement.this,
                        isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
                holder.action.setClickable(active);
                holder.action.setFocusable(active);
                holder.action.setEnabled(active);
            } else {
                active = selectedItems.size() == 0;
                holder.row.setForeground(null);
                holder.action.setClickable(active);
                holder.action.setFocusable(active);
                holder.action.setEnabled(active);
            }
        }

        /**
         * A blank host counts as already present; other hosts are compared with isSameHost against
         * the visible items only, not originalItems.
         */
        public boolean containsHost(String host) {
            if (DownloadUtils.isBlank(host)) return true;
            for (int i = 0; i < items.size(); i++) {
                if (DownloadUtils.isSameHost(items.get(i).getDomain(), host)) return true;
            }
            return false;
        }

        @Override
        public HostViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
            return new HostViewHolder(getLayoutInflater().inflate(R.layout.hosts_source_row, viewGroup, false));
        }

        public class HostViewHolder extends RecyclerView.ViewHolder {

            public CardView row;
            public View action;
            public TextView domain;
            public CheckBox selection;

            public HostViewHolder(View itemView) {
                super(itemView);
                row = itemView.findViewById(R.id.row);
                selection = itemView.findViewById(R.id.selection);
                domain = itemView.findViewById(R.id.domain);
                action = itemView.findViewById(R.id.action);

                // In multi-select mode a tap toggles the row's selection, and removing the last
                // one rebinds every row so all action buttons come back. Otherwise a tap flips the
                // entry's enabled flag.
                itemView.setOnClickListener(followerRow -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    HostEntry item = items.get(pos);
                    if (selectedItems.size() > 0) {
                        if (selectedItems.containsKey(item.getId())) {
                            selectedItems.remove(item.getId());
                        } else {
                            selectedItems.put(item.getId(), item);
                        }
                        if (selectedItems.size() > 0)
                            notifyItemChanged(pos);
                        else notifyDataSetChanged();
                        toggleMultiSelect();
                    } else {
                        item.setEnabled(!item.isEnabled());
                        // The store write is queued on JsonHelper's executor, while the row is
                        // redrawn at once from the changed in-memory entry.
                        JsonHelper.getInstance().execute(() -> persistHost(item));
                        notifyItemChanged(pos);
                    }
                });
                itemView.setOnLongClickListener(followerRow -> {
                    // Returning false once a selection exists leaves the event unconsumed, so the
                    // tap handler then toggles this row.
                    if (selectedItems.size() > 0) return false;
                    int pos = getAdapterPosition();
                    // NO_POSITION means the row has no current adapter position; the press is
                    // consumed and ignored.
                    if (pos == RecyclerView.NO_POSITION) return true;
                    HostEntry item = items.get(pos);
                    selectedItems.put(item.getId(), item);
                    notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });
                action.setOnClickListener(view -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    final HostEntry item = items.get(pos);
                    // pos and item are captured when the popup opens and used when a menu item is
                    // chosen.
                    PopupMenu popup = new PopupMenu(HostsWhitelistManagement.this, view);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.menu_hosts_source_row, popup.getMenu());
                    popup.setOnMenuItemClickListener(item1 -> handleMenuItem(pos, item, item1));
                    popup.show();
                });
            }

            /**
             * Edit opens the single-line dialog prefilled with this entry; delete asks to confirm
             * a one-entry list.
             */
            private boolean handleMenuItem(int pos, HostEntry item, MenuItem item1) {
                if (item1.getItemId() == R.id.action_edit) {
                    showHostDialog(pos, item, false);
                } else if (item1.getItemId() == R.id.action_delete) {
                    deleteRecords(Collections.singletonList(item), true);
                }
                return true;
            }


            /**
             * Runs on JsonHelper's executor and marks the whitelist as changed for the refresh on
             * destroy.
             */
            private void persistHost(HostEntry item) {
                DownloadStore.getInstance(getApplicationContext()).updateHostWhitelist(item);
                dataChanged.set(true);
            }

        }
    }


}
