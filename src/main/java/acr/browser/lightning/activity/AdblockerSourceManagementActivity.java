/*
 * Screen for managing ad-block filter sources. It shows a list whose first row is the
 * manual-filter source, followed by the web and local sources stored in DownloadStore, and offers
 * row toggles, detail dialogs, popup menus and toolbar actions to add, edit, update, delete, clear
 * caches and reset. Storage, download and database work runs in BackgroundTask, LoadingTask and
 * DialogTask subclasses, whose completion callbacks then refresh the adapter and the active-filter
 * total. Changes that affect the compiled engine either set the shared parsingRequired flag or
 * flip manualFilterState. parse() rebuilds the engine and takes a new snapshot in
 * filterSourceStateCache. Leaving the screen asks for a rebuild when one is pending, and onDestroy
 * posts a manual refresh event when the manual state changed.
 */
package acr.browser.lightning.activity;

import app.download.DialogTaskHost;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.AdBlockRefreshEvent;
import acr.browser.lightning.utils.ManualAdBlockRefreshEvent;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.ESearchView;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.rengwuxian.materialedittext.ESwitch;

import app.download.AppUtils;
import app.download.FilterManager;
import app.download.FilterDatabase;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.FilterListener;
import app.download.DownloadRecord2;
import app.download.NetworkFilter;
import app.download.FilterSourceType;
import app.download.HttpCallTracker;
import app.download.KeyValuePair;
import app.download.DownloadDialogs;
import app.download.BackgroundTask;
import app.download.DownloadStore;
import app.download.DialogTask;
import app.download.CancelSignal;
import app.download.StorageFile;

import idm.internet.download.manager.AdblockWhitelistActivity;
import idm.internet.download.manager.BadFiltersManagement;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.HostsWhitelistManagement;
import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class AdblockerSourceManagementActivity extends MyAppCompatActivity {

    /**
     * Filled by BrowserApp's component in onCreate. parse() reloads it when present and otherwise
     * posts an AdBlockRefreshEvent.
     */
    @Inject
    public AdBlock mAdBlock;

    /**
     * Shows the sum of filter counts over enabled sources, kept current by setTotalCount.
     */
    private TextView total_count;
    /**
     * Visible only while the visible (searched) list is empty; set by add and search.
     */
    private TextView noRecord;
    private View fab;
    private MaterialProgressBar mProgressBar;
    private AdblockerSourceListAdapter adapter;
    /**
     * Current search query. replace() reapplies it, so reloading the list keeps the user's filter.
     */
    private String lastSearchString;

    /**
     * Set by downloads, deletions, missing engine files and the settings dialog, and cleared only
     * at the end of parse(). Background tasks and UI callbacks both touch it, hence the atomic
     * wrapper.
     */
    private final AtomicBoolean parsingRequired = new AtomicBoolean(false);
    /**
     * Snapshot of each source's enabled state, keyed by uuid. It is taken when the list loads and
     * after every parse, and compared against live states when leaving.
     */
    private final Map<String, Boolean> filterSourceStateCache = new HashMap<>();
    /**
     * Last manual-filter state read from storage. Code that needs a manual refresh on exit stores
     * the negation of the current state, so onDestroy sees a mismatch; for example, if
     * readManualFilterState returns true, storing false makes the onDestroy comparison differ.
     */
    private boolean manualFilterState;

    /**
     * Request codes for activities started from the row menu, all handled in onActivityResult. The
     * folder picker opened from the add/edit dialog uses its own code and is handled by that
     * dialog's result listener.
     */
    private static final int INTENT_EDIT_MANUAL_FILTERS = 1;
    private static final int INTENT_EXPORT_MANUAL_FILTERS = 2;
    private static final int INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY = 3;

    /**
     * Loads the source list off the UI thread. On first use it also writes default app settings
     * and default filter settings, then opens the filter settings dialog once the list is shown.
     */
    public class InitData extends BackgroundTask<List<DownloadRecord2>> {

        /**
         * Receives the highest sort id from loadSources, so sources added later continue the
         * numbering.
         */
        private final AtomicInteger lastSortId = new AtomicInteger(0);
        /**
         * True when no filter settings existed before this load; read in onPostExecute to decide
         * whether the settings dialog opens.
         */
        private boolean showFilterSettings;

        @Override
        public void onPreExecute() {
            // Counters, empty label and rebuild button are hidden and the adapter emptied, so
            // stale rows and totals don't show while loading.
            setVisibility(mProgressBar, View.VISIBLE);
            setVisibility(total_count, View.GONE);
            setVisibility(noRecord, View.GONE);
            setVisibility(fab, View.GONE);
            adapter.clear();
        }

        @Override
        public List<DownloadRecord2> doInBackground() {
            // Defaults are written only when settings were never initialized; existing settings
            // are left as they are.
            if (!DownloadUtils
                    .getAppSettings(getApplicationContext())
                    .isInitialized()) {
                DownloadUtils.getAppSettings(getApplicationContext())
                        .setDefaults(true, true);
            }

            // The settings dialog should open only when filter settings are created here. The flag
            // is therefore computed before the defaults are written, since writing them would make
            // hasFilterSettings true.
            showFilterSettings = !DownloadUtils
                    .getAppSettings(getApplicationContext())
                    .hasFilterSettings();
            if (showFilterSettings) {
                DownloadUtils.getAppSettings(getApplicationContext())
                        .setFilterSettings(true, true);
            }

            // Runs on the background thread and also resets the enabled-state snapshot.
            return getSourcesFromDataBase(lastSortId);
        }

        @Override
        public void onPostExecute(List<DownloadRecord2> sourceList) {
            setVisibility(mProgressBar, View.GONE);
            setVisibility(total_count, View.VISIBLE);
            setVisibility(fab, View.VISIBLE);
            // The sort id is applied before the rows, so any add after this point gets the next
            // free number.
            adapter.setLastSortId(lastSortId.get());
            adapter.replace(sourceList);
            if (showFilterSettings) {
                // parsingRequired is passed in so that changes made in the settings dialog can
                // mark the engine for a rebuild.
                DownloadDialogs.showAdBlockFilterSettings(AdblockerSourceManagementActivity.this, parsingRequired);
            }
        }
    }

    /**
     * Joins the source URLs or paths of web and local entries with newlines and copies them. The
     * manual row is skipped. For example, the manual row plus two web sources gives two lines with
     * no trailing newline.
     */
    private void copyFilterSourceLinks(List<DownloadRecord2> adblockerListSource) {
        StringBuilder builder = new StringBuilder();
        for (DownloadRecord2 downloadItem : adblockerListSource) {
            if (downloadItem.getSourceType() != FilterSourceType.WEB.getValue()
					&& downloadItem.getSourceType() != FilterSourceType.LOCAL.getValue()) continue;

            if (builder.length() > 0)
                builder.append("\n");

            builder.append(downloadItem.getSourceUrl());
        }

        // An empty builder means no web or local entry was given, such as when only the manual row
        // was passed.
        if (builder.length() == 0) {
            DownloadUtils.showErrorToast(this,
                    getString(R.string.nothing_to_x, getString(R.string.copy)));
        } else {
            if (DownloadUtils.copyToClipboard(this, builder)) {
                DownloadUtils.showToast(this,
                        getString(R.string.message_link_copied));
            } else {
                DownloadUtils.showErrorToast(this,
                        getString(R.string.unable_to_copy_text));
            }
        }
    }

    /**
     * Used as the progress dialog title while a source downloads, for example "Downloading"
     * followed by a space and the source name.
     */
    private CharSequence getDownloadingText(DownloadRecord2 item) {
        return TextUtils.concat(getString(R.string.downloading), " ", item.getName());
    }

    /**
     * Builds the full list on a background thread. The first entry is a synthetic manual-filter
     * record with id "MFSU" and sort id 0, whose enabled state is read from storage. Stored
     * sources follow it, and atomicInteger receives their last sort id. The enabled-state snapshot
     * is then rebuilt from exactly this list.
     */
    private List<DownloadRecord2> getSourcesFromDataBase(AtomicInteger atomicInteger) {
        List<DownloadRecord2> sourceList = new ArrayList<>();

        // add manual filters first
        DownloadRecord2 manualFiltersSource = new DownloadRecord2("MFSU", 0)
                .setSourceType(FilterSourceType.MANUAL.getValue())
                .setName(getString(R.string.manual_filters))
                .setEnabled(DownloadUtils.readManualFilterState())
                .setLocalLastUpdated(DownloadUtils.currentTime());

        // get filter count of manual filters
        FilterDatabase filterDatabase = AppUtils.getFilterDatabase(getApplicationContext());
        // If the filter database can't be opened, the manual row keeps the record's default count.
        if (filterDatabase != null) {
            manualFiltersSource.setTotalFilterCount(filterDatabase.countManualFilters());
        }

        sourceList.add(manualFiltersSource);
        sourceList.addAll(DownloadStore.getInstance(getApplicationContext()).loadSources(atomicInteger));
        // The old snapshot is dropped before refilling, so removed sources leave no stale entries.
        filterSourceStateCache.clear();
        for (DownloadRecord2 downloadItem : sourceList) {
            filterSourceStateCache.put(downloadItem.getUuid(), downloadItem.isEnabled());
        }

        return sourceList;
    }

    /**
     * Decides on exit whether the manual engine needs a refresh. It finds the first internal
     * source in the full list and reports whether its enabled state differs from the snapshot.
     * When there is no internal source, it returns the snapshot value stored under
     * MANUAL_FILTERS_ID. An empty snapshot, meaning the list never loaded, gives false.
     */
    private boolean isManualParseRequiredBasedOnStateOnExit() {
        if (filterSourceStateCache.size() == 0) return false;
        for (DownloadRecord2 downloadItem : adapter.getOriginalValues()) {
            if (downloadItem.isInternal()) {
                Boolean state = filterSourceStateCache.get(downloadItem.getUuid());
                return state != null && state != downloadItem.isEnabled();
            }
        }
        return DownloadUtils.isTrue(filterSourceStateCache.get(DownloadUtils.MANUAL_FILTERS_ID));
    }

    /**
     * True when any web or local, non-internal source's enabled state differs from the snapshot.
     * Sources with no snapshot entry are ignored, because a null state never matches. For example,
     * a snapshot of A=true with A now toggled off returns true.
     */
    private boolean isParseRequiredBasedOnStateOnExit() {
        if (filterSourceStateCache.size() == 0) return false;
        for (DownloadRecord2 downloadItem : adapter.getOriginalValues()) {
            if (downloadItem.getSourceType() == FilterSourceType.MANUAL.getValue()) continue;
            if (downloadItem.isInternal()) continue;
            Boolean state = filterSourceStateCache.get(downloadItem.getUuid());
            if (state != null && state != downloadItem.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lazily loads the manual filters into the record's manualText. A null value means not yet
     * loaded: all manual filters are then read from the database on a LoadingTask, and the
     * runnable runs on success. Any non-null value, even an empty string, counts as loaded, so the
     * runnable runs immediately.
     */
    private void loadManualFiltersAndRun(DownloadRecord2 downloadItem, Runnable runnable) {
        if (downloadItem.getManualText() == null) {
            new LoadingTask<Void>(this) {

                @Override
                public Void doInBackground() throws Throwable {
                    StringBuilder builder = new StringBuilder();
                    FilterDatabase filterDatabase = AppUtils.getFilterDatabase(getApplicationContext());
                    if (filterDatabase != null) {
                        filterDatabase.readFilters(new FilterListener() {
                            @Override
                            public void processCosmeticFilter(String filter) throws Exception {
                                // A newline is added only between entries, so filters "a" and "b"
                                // give "a\nb" with no trailing newline. The same rule applies to
                                // all three entry kinds.
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                builder.append(filter);
                            }

                            @Override
                            public void processNetworkFilter(String filter) throws Exception {
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                builder.append(filter);
                            }

                            @Override
                            public void processNetworkHost(String host) throws Exception {
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                builder.append(host);
                            }

                            @Override
                            public void totalCount(int count) {
                                // The database reports the total it delivered, and this keeps the
                                // row's count in line with the loaded text.
                                downloadItem.setTotalFilterCount(count);
                            }
                        }, this);
                        // Only set when the database opened. If it didn't, manualText stays null
                        // and the next call tries again. The builder is then emptied so its buffer
                        // isn't kept.
                        downloadItem.setManualText(builder.toString());
                        builder.setLength(0);
                    }
                    return null;
                }

                @Override
                public void onSuccess2(Void result) throws Exception {
                    // Runs only on success, so a failed read never reaches the copy, share or edit
                    // action.
                    runnable.run();
                }
            }.execute();
        } else {
            runnable.run();
        }
    }

    /**
     * Rebuilds the filter engine and must run off the UI thread, since it is called from task
     * doInBackground methods that pass themselves as the signal. Inputs are the enabled non-manual
     * sources whose cached file exists, so enabled sources with no downloaded file don't
     * contribute. The snapshot refresh and flag clear at the end are reached only if no step
     * throws.
     */
    private void parse(CancelSignal signal) throws Exception {
        if (signal.isCancelled()) return;

        List<DownloadRecord2> list = new ArrayList<>(adapter.getOriginalValues().size());
        for (DownloadRecord2 item : adapter.getOriginalValues()) {
            if (item.isEnabled() && item.getSourceType() != FilterSourceType.MANUAL.getValue()
                                 && DownloadUtils.fileExists(item.getFilePath(true))) {
                list.add(item);
            }
        }
        new FilterManager(null).update(getApplicationContext(), list, signal);
        // Counts the manual state present at rebuild time as handled, so onDestroy doesn't post a
        // refresh for it afterwards.
        manualFilterState = DownloadUtils.readManualFilterState();
        // The live AdBlock instance is reloaded only when injected and not cancelled. Otherwise a
        // refresh event is posted so other listeners can reload.
        if (mAdBlock != null && !signal.isCancelled()) {
            mAdBlock.reload(getApplicationContext());
        } else {
            AppUtils.postEvent(getApplicationContext(), new AdBlockRefreshEvent());
        }

        // The snapshot now matches the engine just built, so the exit check compares later toggles
        // against it.
        filterSourceStateCache.clear();
        for (DownloadRecord2 downloadItem : adapter.getOriginalValues()) {
            filterSourceStateCache.put(downloadItem.getUuid(), downloadItem.isEnabled());
        }

        // Cleared last, so a failure earlier in the rebuild leaves the rebuild pending.
        parsingRequired.set(false);
    }

    /**
     * Runs parse() behind a cancellable progress dialog. When finished it optionally refreshes
     * rows and total, shows a success toast, closes the dialog through super, then runs runAfter.
     * Callers leaving the screen pass finish or back handling as runAfter with
     * notifyDataSetChanged false, since the list won't be seen again.
     */
    private void parseFilters(Runnable runAfter, boolean notifyDataSetChanged) {
        new DialogTask(this, true, -1, getString(R.string.parsing_source_files)) {

            @Override
            public Void doInBackground() throws Throwable {
                AdblockerSourceManagementActivity.this.parse(this);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (notifyDataSetChanged) {
                    adapter.notifyDataSetChanged();
                    setTotalCount();
                }

                DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                super.onPostExecute(result);

                if (runAfter != null) {
                    runAfter.run();
                }
            }
        }.execute();
    }

    /**
     * Tapping the view opens a one-item popup. Choosing the item copies whatever text the view
     * holds at that moment and toasts the result using the given label.
     */
    private void setOnClickCopyOptionListener(TextView textView, String label) {
        textView.setOnClickListener(v -> {
            PopupMenu dropDownMenu = new PopupMenu(this, textView);
            dropDownMenu.getMenu().add(Menu.FIRST, Menu.FIRST, Menu.FIRST, getBoldString(R.string.copy_x_clipboard, label));
            dropDownMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == Menu.FIRST) {
                    if (DownloadUtils.copyToClipboard(getApplicationContext(), textView.getText())) {
                        DownloadUtils.showToast(getApplicationContext(), getString(R.string.x_copied_to_clipboard, label));
                    } else {
                        DownloadUtils.showErrorToast(getApplicationContext(), getString(R.string.unable_to_copy_x, label));
                    }
                }
                return true;
            });
            dropDownMenu.show();
        });
    }

    /**
     * Sums filter counts over enabled items in the full list, not the searched one, so searching
     * never changes the total. For example, enabled sources of 100 and 250 plus a disabled one of
     * 40 give 350. Before the adapter exists the total shown is 0.
     */
    private void setTotalCount() {
        int total = 0;
        if (adapter != null) {
            for (DownloadRecord2 item : adapter.getOriginalValues()) {
                if (item.isEnabled()) {
                    total += item.getTotalFilterCount();
                }
            }
        }
        setText(total_count, getString(R.string.total_active_filters_x, total));
    }

    /**
     * Uses the same web/local selection and newline joining as copyFilterSourceLinks, but hands
     * the text to the share sheet.
     */
    private void shareFilterSourceLinks(List<DownloadRecord2> adblockerListSource) {
        StringBuilder builder = new StringBuilder();
        for (DownloadRecord2 downloadItem : adblockerListSource) {
            if (downloadItem.getSourceType() != FilterSourceType.WEB.getValue()
                    && downloadItem.getSourceType() != FilterSourceType.LOCAL.getValue()) continue;

            if (builder.length() > 0)
                builder.append("\n");

            builder.append(downloadItem.getSourceUrl());
        }

        if (builder.length() == 0) {
            DownloadUtils.showErrorToast(this,
                    getString(R.string.nothing_to_x, getString(R.string.action_share)));
        } else {
            shareText(builder.toString());
        }
    }

    /**
     * Sends plain text through a chooser. Any failure, such as a missing handling activity, is
     * shown as an error toast carrying the exception message.
     */
    private void shareText(String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, "Share"));
        } catch (Throwable e) {
            DownloadUtils.showErrorToast(this, e.getMessage());
        }
    }

    /**
     * One dialog serves both add, where downloadItem is null and row is -1, and edit. Valid input
     * updates the existing record or creates a new one, gives it a cache path from its uuid, then
     * saves and optionally downloads it in a DialogTask before the adapter row is updated or
     * appended.
     */
    private void showAddOrEditFiltersDialog(int row, DownloadRecord2 downloadItem) {
        View inputView = getLayoutInflater().inflate(R.layout.dialog_add_filter_source, null);
        CheckBox chk_download = inputView.findViewById(R.id.download);
        CheckBox chk_enabled = inputView.findViewById(R.id.enable);
        EditText filterName = inputView.findViewById(R.id.name);

        RadioButton online = inputView.findViewById(R.id.online_source);
        RadioButton local = inputView.findViewById(R.id.local_source);
        TextView source_error = inputView.findViewById(R.id.source_error);

        RadioGroup rg = inputView.findViewById(R.id.source_group);
        EditText filterSource = inputView.findViewById(R.id.source_url_online);
        View sources_local_ll = inputView.findViewById(R.id.source_url_local_ll);
        EditText filterSourceLocal = inputView.findViewById(R.id.source_url_local);

        // Switches between the URL field and the local-path group. With neither radio checked, the
        // "pick a source" error stays visible.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.online_source) {
                setVisibility(source_error, View.GONE);
                setVisibility(filterSource, View.VISIBLE);
                setVisibility(sources_local_ll, View.GONE);

            } else if (checkedId == R.id.local_source) {
                setVisibility(source_error, View.GONE);
                setVisibility(filterSource, View.GONE);
                setVisibility(sources_local_ll, View.VISIBLE);

            } else {
                setVisibility(source_error, View.VISIBLE);
                setVisibility(filterSource, View.VISIBLE);
                setVisibility(sources_local_ll, View.GONE);
            }
        });

        // Edit mode pre-fills the form. Any type other than LOCAL is shown as an online source,
        // and the download checkbox keeps its layout default.
        if (downloadItem != null) {
            filterName.setText(downloadItem.getName());
            if (downloadItem.getSourceType() == FilterSourceType.LOCAL.getValue()) {
                local.setChecked(true);
                filterSourceLocal.setText(downloadItem.getSourceUrl());
            } else {
                online.setChecked(true);
                filterSource.setText(downloadItem.getSourceUrl());
            }
            chk_enabled.setChecked(downloadItem.isEnabled());
        }

        // pick a local source file
        inputView.findViewById(R.id.fmDestBrowse).setOnClickListener(v -> startActivityForResult(
                new Intent(AdblockerSourceManagementActivity.this, FolderPicker.class)
                        .putExtra("ext_disable_finish_anim", true)
                        .putExtra("type", 114),
                123));

        // autoDismiss(false) keeps the dialog open when validation fails. Both buttons dismiss it
        // explicitly.
        new MaterialDialog.Builder(this)
                .title(downloadItem != null ? R.string.edit_filter_source : R.string.add_filter_source)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .customView(inputView, false)
                .positiveText(downloadItem != null ? R.string.action_edit : R.string.add)
                .negativeText(R.string.action_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .onPositive((dialog, which) -> {
                    // Validation checks every field, sets an error on each bad one, and focuses
                    // the first in order: name, then source field, then source radio group.
                    String inputText = getTrimmedText(filterName);
                    TextView errorView = null;
                    if (TextUtils.isEmpty(inputText)) {
                        errorView = filterName;
                        filterName.setError(getString(R.string.please_enter_valid_x, getString(R.string.name)));
                    }
                    String inputSource = null;
                    if (online.isChecked() || local.isChecked()) {
                        // The edited record's own uuid is passed so exists() skips it, which lets
                        // a source be saved with its unchanged URL.
                        String sourceId = downloadItem != null ? downloadItem.getUuid() : null;
                        if (online.isChecked()) {
                            // The trimmed URL is run through trimSuffix with "/" before both the
                            // duplicate check and storage, so the compared and stored values are
                            // the same.
                            inputSource = DownloadUtils.trimSuffix(getTrimmedText(filterSource), "/");
                            if (TextUtils.isEmpty(inputSource)) {
                                filterSource.setError(getString(R.string.invalid_url));
                                if (errorView == null) errorView = filterSource;
                            } else if (adapter.exists(sourceId, inputSource, FilterSourceType.WEB.getValue())) {
                                filterSource.setError(getString(R.string.filter_source_already_exists));
                                if (errorView == null) errorView = filterSource;
                            }
                        } else {
                            inputSource = DownloadUtils.trimSuffix(getTrimmedText(filterSourceLocal), "/");
                            if (TextUtils.isEmpty(inputSource)) {
                                filterSourceLocal.setError(getString(R.string.invalid_path));
                                if (errorView == null) errorView = filterSourceLocal;
                            } else if (adapter.exists(sourceId, inputSource, FilterSourceType.LOCAL.getValue())) {
                                filterSourceLocal.setError(getString(R.string.filter_source_already_exists));
                                if (errorView == null) errorView = filterSourceLocal;
                            }
                        }
                    } else {
                        setVisibility(source_error, View.VISIBLE);
                        if (errorView == null) errorView = online;
                    }
                    if (errorView != null) {
                        DownloadUtils.focusView(errorView);
                    } else {
                        // Download runs only when the checkbox is on and the source is new or its
                        // URL changed according to isSameSource. Renaming or toggling an existing
                        // source doesn't refetch.
                        boolean shouldDownload = chk_download.isChecked() &&
                                (downloadItem == null || !DownloadUtils.isSameSource(downloadItem.getSourceUrl(), inputSource));
                        // A new record gets a random uuid and the next sort id, which
                        // pre-increments the adapter's counter.
                        DownloadRecord2 adblockerListSource = downloadItem != null ? downloadItem
                                : new DownloadRecord2(UUID.randomUUID().toString(), adapter.getNextSortId());
                        adblockerListSource.setSourceType((local.isChecked() ? FilterSourceType.LOCAL : FilterSourceType.WEB).getValue());
                        adblockerListSource.setName(inputText);
                        adblockerListSource.setSourceUrl(inputSource);
                        adblockerListSource.setEnabled(chk_enabled.isChecked());
                        adblockerListSource.setLocalPath(DownloadUtils.getAppSettings(getApplicationContext())
                                    .getCachePath(adblockerListSource.getUuid()));

                        // The HttpCallTracker collects the HTTP calls made by the download.
                        // Cancelling the dialog cancels them, and cleanup clears the tracker.
                        // Failures in either step are ignored so the base handling still runs.
                        new DialogTask(this,true, -1, getDownloadingText(adblockerListSource)) {

                            private final HttpCallTracker multiCall = new HttpCallTracker();

                            @Override
                            public void onCancelled2() {
                                try {
                                    multiCall.cancel();
                                } catch (Throwable ignored) {
                                }
                                super.onCancelled2();
                            }

                            @Override
                            public void onCleanup() {
                                try {
                                    multiCall.clear();
                                } catch (Throwable ignored) {
                                }
                                super.onCleanup();
                            }

                            @Override
                            public Void doInBackground() throws Throwable {
                                // Saving before downloading keeps the added or edited record even
                                // if the download fails or is cancelled.
                                DownloadStore.getInstance(getApplicationContext()).update(adblockerListSource);

                                if (shouldDownload) {
                                    if (AppUtils.downloadSource(AdblockerSourceManagementActivity.this, adblockerListSource,
                                            true, DownloadUtils.getHttpSettings(getApplicationContext()).getUserAgent(), multiCall)) {
                                        // A successful download of an internal source flips
                                        // manualFilterState so onDestroy posts a manual refresh.
                                        // Any other source instead marks the engine for a rebuild.
                                        if (adblockerListSource.isInternal()) {
                                            manualFilterState = !DownloadUtils.readManualFilterState();
                                        } else {
                                            parsingRequired.set(true);
                                        }
                                    }
                                    // The second save stores the metadata changed by the download,
                                    // but is skipped after a cancel.
                                    if (!multiCall.isCancelled()) {
                                        DownloadStore.getInstance(getApplicationContext()).update(adblockerListSource);
                                    }
                                }

                                // Refreshes whether the cache file exists, which decides if the
                                // row shows a size or "N/A".
                                adblockerListSource.setFileExists(DownloadUtils.fileExists(adblockerListSource.getFilePath(true)));
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void aVoid) {
                                DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                                // Edit updates the row at its visible position. Add appends to
                                // both adapter lists.
                                if (downloadItem != null) {
                                    adapter.update(row, downloadItem);
                                } else {
                                    adapter.add(adblockerListSource);
                                }
                                super.onPostExecute(aVoid);
                            }
                        }.execute();

                        // The input dialog closes as soon as the save task starts; progress shows
                        // in the task's own dialog.
                        dialog.dismiss();
                    }
                })
                .showListener(dialog -> setActivityResultListener((requestCode, resultCode, data) -> {
                    if (requestCode == 123) {
                        if (resultCode == RESULT_OK) {
                            // The picker returns the chosen path in the "result" extra. An empty
                            // path leaves the field unchanged, and a valid one is written with the
                            // cursor placed at its end.
                            String realPath = data.getStringExtra("result");
                            if (!TextUtils.isEmpty(realPath)) {
                                filterSourceLocal.setEnabled(true);
                                filterSourceLocal.setText(realPath);
                                filterSourceLocal.setSelection(filterSourceLocal.length());
                            }
                        }
                        return true;
                    }
                    return false;
                }))
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing the listener on dismiss stops later picker results from writing
                        // into this closed dialog's views.
                        setActivityResultListener(null);
                    }
                })
                .show();
    }

    /**
     * Deletes the downloaded cache files of the given sources and resets their stored metadata.
     * singleMode is true from a row menu, where the rebuild checkbox starts unchecked, and false
     * for the toolbar action on all sources.
     */
    private void showDeleteCacheDialog(final List<DownloadRecord2> list, final boolean singleMode) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .canceledOnTouchOutside(false)
                .content(getBoldString(R.string.q_confirm_x, getString(R.string.delete_filter_cache)))
                .checkBoxPrompt(getString(R.string.rebuild_filter_engine), !singleMode, null)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> {
                    // The rebuild option is on when the prompt box is checked. In single mode it
                    // starts unchecked.
                    final boolean rebuild = dialog.isPromptCheckBoxChecked();
                    new DialogTask(this, true) {

                        @Override
                        public Void doInBackground() throws Throwable {
                            // A lone internal source takes a separate path. Its file is deleted
                            // and manualFilterState flipped, and no parse runs here whatever the
                            // checkbox says.
                            if (list.size() == 1 && list.get(0).isInternal()) {
                                DownloadRecord2 item = list.get(0);
                                String path = item.getFilePath(true);
                                if ((item.getSourceType() == FilterSourceType.WEB.getValue()
                                        || item.getSourceType() == FilterSourceType.LOCAL.getValue()) && !TextUtils.isEmpty(path)) {
                                    StorageFile file = new StorageFile(path);
                                    // The flip happens before the delete and whether or not a file
                                    // existed, so onDestroy always posts a manual refresh after
                                    // this path.
                                    manualFilterState = !DownloadUtils.readManualFilterState();
                                    file.delete();
                                    // Zeroing count, size and update time makes the row show 0
                                    // filters and an empty date. fileExists is then set from the
                                    // filesystem after the delete.
                                    item.setTotalFilterCount(0).setLocalSize(0L).setLocalLastUpdated(0L).setLastStatusText("");
                                    item.setFileExists(file.exists());
                                    DownloadStore.getInstance(getApplicationContext()).update(item);
                                }
                            } else {
                                // Records whether any existing cache file was deleted, which
                                // decides if a cancelled run still leaves a rebuild pending.
                                boolean clean = false;
                                for (DownloadRecord2 item : list) {
                                    try {
                                        // Cancelling stops before the next item. If an earlier
                                        // item's file was already removed, the rebuild is marked
                                        // pending so the exit prompt still offers it.
                                        if (isCancelled()) {
                                            if (clean) {
                                                parsingRequired.set(true);
                                            }
                                            return null;
                                        }
                                        String path = item.getFilePath(true);
                                        if ((item.getSourceType() == FilterSourceType.WEB.getValue()
                                                || item.getSourceType() == FilterSourceType.LOCAL.getValue())
                                                && !TextUtils.isEmpty(path)) {
                                            StorageFile file = new StorageFile(path);
                                            if (file.exists()) {
                                                clean = true;
                                                // Without the rebuild option, each existing file
                                                // deleted marks a rebuild pending. With it, parse()
                                                // runs at the end and clears the flag.
                                                if (!rebuild) {
                                                    parsingRequired.set(true);
                                                }
                                            }
                                            file.delete();
                                            item.setTotalFilterCount(0)
                                                    .setLocalSize(0L)
                                                    .setLocalLastUpdated(0L)
                                                    .setLastStatusText("");
                                            item.setFileExists(file.exists());
                                            DownloadStore.getInstance(getApplicationContext()).update(item);
                                        }
                                    } catch (Throwable e) {
                                        // A failure on one source is logged and the loop moves on
                                        // to the next.
                                        e.printStackTrace();
                                    }
                                }

                                // The rebuild runs in the same background task under a new dialog
                                // title. Because parse() only uses sources whose cache file
                                // exists, the cleared sources drop out of the engine.
                                if (rebuild) {
                                    setDialogTitle(getString(R.string.parsing_source_files));
                                    parse(this);
                                }
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void result) {
                            // All rows are redrawn because any number of items may have changed.
                            adapter.notifyDataSetChanged();
                            setTotalCount();
                            DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                            super.onPostExecute(result);
                        }
                    }.execute();
                })
                .show();
    }

    /**
     * Confirms and then deletes sources, given as pairs of visible row and record. Only web and
     * local entries are processed: each has its cache file and stored record deleted and is
     * collected for removal from the list.
     */
    private void showFilterSourceDeleteInfo(final List<KeyValuePair<Integer, DownloadRecord2>> list) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .canceledOnTouchOutside(false)
                .content(list.size() > 1 ? R.string.q_delete_selected_records : R.string.q_delete_this_record)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> {
                    // The task runs with the confirmation dialog as its host.
                    new LoadingTask<List<KeyValuePair<Integer, DownloadRecord2>>>(DialogTaskHost.of(dialog)) {

                        @Override
                        public List<KeyValuePair<Integer, DownloadRecord2>> doInBackground() throws Throwable {
                            List<KeyValuePair<Integer, DownloadRecord2>> sources = new ArrayList<>(list.size());
                            try {
                                for (KeyValuePair<Integer, DownloadRecord2> pair : list) {
                                    if (pair.getValue().getSourceType() != FilterSourceType.WEB.getValue()
                                            && pair.getValue().getSourceType() != FilterSourceType.LOCAL.getValue()) continue;

                                    DownloadUtils.deleteFile(pair.getValue().getFilePath(true));
                                    DownloadStore.getInstance(getApplicationContext()).delete(pair.getValue());
                                    sources.add(pair);

                                    // Deleting a lone internal source flips manualFilterState for
                                    // the exit refresh. Every other deletion marks the engine for
                                    // a rebuild.
                                    if (list.size() == 1 && pair.getValue().isInternal()) {
                                        manualFilterState = !DownloadUtils.readManualFilterState();
                                    } else {
                                        parsingRequired.set(true);
                                    }
                                }
                            } catch (Throwable e) {
                                // An exception stops the loop, but the pairs already deleted are
                                // still returned, so the list matches what was removed from
                                // storage.
                                e.printStackTrace();
                            }
                            return sources;
                        }

                        @Override
                        public void onSuccess2(List<KeyValuePair<Integer, DownloadRecord2>> result) throws Exception {
                            DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                            // Only the returned pairs leave the list; remove() handles their
                            // positions in descending order.
                            adapter.remove(result);
                        }

                    }.execute();
                })
                .show();
    }

    /**
     * Shows a details dialog for a web or local source and hands the manual row to
     * showManualFilterSourceInfo. The Options button reopens the row menu anchored at the same
     * view.
     */
    private void showFilterSourceInfo(final View view, final int row, final DownloadRecord2 item) {
        if (item.getSourceType() == FilterSourceType.MANUAL.getValue()) {
            showManualFilterSourceInfo(view, row, item);
            return;
        }

        View sv = getLayoutInflater().inflate(R.layout.dialog_adblocker_source, null);
        TextView enabledTextView = sv.findViewById(R.id.enabled);
        TextView nameTextView = sv.findViewById(R.id.name);
        TextView sourceTypeTextView = sv.findViewById(R.id.source_type);
        TextView urlTextView = sv.findViewById(R.id.source_url);
        TextView sizeTextView = sv.findViewById(R.id.source_size);
        TextView lastModifiedTextView = sv.findViewById(R.id.source_last_modified);
        TextView pathTextView = sv.findViewById(R.id.cache_path);
        TextView cacheSizeTextView = sv.findViewById(R.id.cache_size);
        TextView lastUpdateTextView = sv.findViewById(R.id.cache_last_updated);
        TextView lastStatusTextView = sv.findViewById(R.id.last_status_text);
        TextView countTextView = sv.findViewById(R.id.filter_count);

        enabledTextView.setText(item.isEnabled() ? R.string.action_yes : R.string.action_no);
        nameTextView.setText(item.getName());

        sourceTypeTextView.setText(item.getSourceType() == FilterSourceType.LOCAL.getValue() ?
                R.string.local_file : R.string.online_file);
        urlTextView.setText(item.getSourceUrl());
        sizeTextView.setText(DownloadUtils.formatSize(false, item.getSourceSize()));

        // Web sources hide the source last-modified line. Local ones show it and relabel the URL
        // field as a path.
        if (item.getSourceType() == FilterSourceType.WEB.getValue()) {
            sv.findViewById(R.id.source_last_modified_ll).setVisibility(View.GONE);
        } else {
            ((TextView)sv.findViewById(R.id.source_url_label)).setText(R.string.source_path);
            lastModifiedTextView.setText(AppUtils.formatDate(this, DownloadUtils.toDate(item.getSourceLastModified())));
        }

        pathTextView.setText(item.getFilePath(true));
        cacheSizeTextView.setText(DownloadUtils.formatSize(false, item.getLocalSize()));
        lastUpdateTextView.setText(AppUtils.formatDate(this, DownloadUtils.toDate(item.getLocalLastUpdated())));
        // When the cached file is missing this shows the "file not exist" text; otherwise it shows
        // the last status, with orDefault supplying "-" as the fallback.
        lastStatusTextView.setText(item.isFileExists() ? DownloadUtils.orDefault(item.getLastStatusText(), "-") : getString(R.string.file_not_exist));
        countTextView.setText(String.valueOf(item.getTotalFilterCount()));

        // The URL or path and the cache path can be tapped to copy, using a label that matches the
        // source type.
        setOnClickCopyOptionListener(urlTextView,
                getString(item.getSourceType() == FilterSourceType.WEB.getValue() ?
                        R.string.source_url : R.string.source_path));
        setOnClickCopyOptionListener(pathTextView, getString(R.string.cache_path));

        new MaterialDialog.Builder(this)
                .canceledOnTouchOutside(false)
                .title(R.string.details)
                .customView(sv, false)
                .positiveText(R.string.close)
                .neutralText(R.string.options)
                .onNeutral((dialog, which) -> showFilterSourceMenu(view, row, item))
                .show();
    }

    /**
     * Builds the per-row popup menu. The manual row gets its own menu resource, and the dark
     * variant is used when a custom color is set or the theme is dark. For local sources the copy
     * and share items are renamed for paths and the view-source item is shown.
     */
    private void showFilterSourceMenu(View v, final int row, final DownloadRecord2 item) {
        PopupMenu dropDownMenu = new PopupMenu(this, v);
        AppUtils.prepareMenu(dropDownMenu.getMenu());
        boolean darkMenu = (DownloadUtils.getAppSettings(getApplicationContext()).getCustomColor() != null ||
                isDarkTheme());
        if (item.getSourceType() == FilterSourceType.MANUAL.getValue()) {
            getMenuInflater().inflate(darkMenu ? R.menu.menu_adblocker_manual_source_row_dark :
                    R.menu.menu_adblocker_manual_source_row_light, dropDownMenu.getMenu());
        } else {
            getMenuInflater().inflate(darkMenu ? R.menu.menu_adblocker_source_row_dark :
                    R.menu.menu_adblocker_source_row_light, dropDownMenu.getMenu());
            if (item.getSourceType() == FilterSourceType.LOCAL.getValue()) {
                dropDownMenu.getMenu().findItem(R.id.action_copy_link).setTitle(R.string.copy_path);
                dropDownMenu.getMenu().findItem(R.id.action_share_link).setTitle(R.string.share_path);
                dropDownMenu.getMenu().findItem(R.id.action_view_source_file).setVisible(true);
            }
        }

        // Each menu item starts one action. Any exception thrown while starting it becomes an
        // error toast, and the click is always reported as handled.
        dropDownMenu.setOnMenuItemClickListener(item1 -> {
            try {
                switch (item1.getItemId()) {
                    case R.id.action_details:
                        showFilterSourceInfo(v, row, item);
                        break;
                    case R.id.action_edit:
                        showAddOrEditFiltersDialog(row, item);
                        break;
                    case R.id.action_view_source_file:
                        DownloadUtils.openFile(getApplicationContext(), item.getSourceUrl());
                        break;
                    case R.id.action_update:
                        // A single-source update without auto parse. A successful download only
                        // marks the rebuild pending, so the rebuild is offered on exit or through
                        // the rebuild button.
                        showUpdateFiltersDialog(Collections.singletonList(item), false, false, false);
                        break;
                    case R.id.action_force_update:
                        // Same as update, but with force true passed to downloadSource.
                        showUpdateFiltersDialog(Collections.singletonList(item), true, false, false);
                        break;
                    case R.id.action_delete:
                        // The row is paired with the record so the adapter can remove the matching
                        // visible position afterwards.
                        showFilterSourceDeleteInfo(Collections.singletonList(new KeyValuePair<>(row, item)));
                        break;
                    case R.id.action_delete_cache:
                        showDeleteCacheDialog(Collections.singletonList(item), true);
                        break;
                    case R.id.action_manual_warning:
                        showManualFiltersWarning();
                        break;
                    case R.id.action_copy_link:
                        copyFilterSourceLinks(Collections.singletonList(item));
                        break;
                    case R.id.action_share_link:
                        shareFilterSourceLinks(Collections.singletonList(item));
                        break;
                    case R.id.action_copy_manual:
                        showManualFilterSourceCopyInfo(row, item);
                        break;
                    case R.id.action_share_manual:
                        showManualFilterSourceShareInfo(row, item);
                        break;
                    case R.id.action_edit_manual:
                        // The dedicated manual filter editor. On return, onActivityResult
                        // refreshes the manual row's timestamp and count.
                        startActivityForResult(new Intent(AdblockerSourceManagementActivity.this, ManualFilterSourceActivity.class), INTENT_EDIT_MANUAL_FILTERS);
                        break;
                    case R.id.action_edit_manual_combined:
                        showManualFilterSourceEditCombinedInfo(row, item);
                        break;
                    case R.id.action_add_manual_combined:
                        showManualFilterSourceAddCombinedInfo(row, item);
                        break;
                    case R.id.action_save_manual:
                        // Both export items open the same folder picker. Only the request code
                        // tells onActivityResult whether to write the high-priority variant.
                        startActivityForResult(new Intent(AdblockerSourceManagementActivity.this, FolderPicker.class)
                                .putExtra("type", 140), INTENT_EXPORT_MANUAL_FILTERS);
                        break;
                    case R.id.action_save_manual_high_priority:
                        startActivityForResult(new Intent(AdblockerSourceManagementActivity.this, FolderPicker.class)
                                .putExtra("type", 140), INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY);
                        break;
                    case R.id.action_delete_manual:
                        showManualFilterSourceDeleteInfo(row, item);
                        break;
                }
            } catch (Throwable e) {
                DownloadUtils.showErrorToast(this, e.getMessage());
            }
            return true;
        });

        dropDownMenu.show();
    }

    /**
     * Appends typed filters, one per line, to the manual set. Lines are trimmed and empty ones
     * dropped. A line is skipped when the hash of its uppercase form is among the stored manual
     * hashes, and the ordered set removes exact repeats within the input. For example, with
     * nothing stored, the input "a", "A", " a" leaves "a" and "A".
     */
    private void showManualFilterSourceAddCombinedInfo(int row, final DownloadRecord2 downloadItem) {
        try {
            new MaterialDialog.Builder(this)
                    .title(R.string.add_filters)
                    .cancelable(false)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .input(getString(R.string.one_per_line), null, true, (dialog, input) -> {
                        // do nothing
                    }).alwaysCallInputCallback()
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        new LoadingTask<Void>(DialogTaskHost.of(dialog)) {

                            private boolean filtersAdded = false;

                            @Override
                            public Void doInBackground() throws Throwable {
                                FilterDatabase filterDatabase = AppUtils.getFilterDatabase(getApplicationContext());
                                if (filterDatabase == null) {
                                    // Throwing here sends the task to its failure handling, so
                                    // onSuccess2 doesn't run and the dialog stays open.
                                    throw new Exception("Unable to open database");
                                }
                                String string = getTrimmedText(dialog.getInputEditText());
                                if (TextUtils.isEmpty(string)) {
                                    // Empty input returns without touching the database.
                                    // onSuccess2 still runs, so the dialog closes without a toast.
                                    return null;
                                }

                                // Splits on both "\n" and "\r\n" line endings.
                                String[] filters = string.split("\r?\n");
                                LinkedHashSet<String> uniqueFilters = new LinkedHashSet<>(filters.length);

                                Set<Integer> filterHashes = filterDatabase.getManualFilterHashes();
                                for (String filter : filters) {
                                    filter = filter.trim();
                                    if (!TextUtils.isEmpty(filter) && !filterHashes.contains(filter.toUpperCase().hashCode())) {
                                        uniqueFilters.add(filter);
                                    }
                                }
                                filterHashes.clear();

                                // Called with false here, whereas the combined edit passes true
                                // and delete-all passes null with true. The returned value becomes
                                // the row's update time even when the set is empty.
                                downloadItem.setLocalLastUpdated(filterDatabase.addManualFilters(uniqueFilters, false));

                                filtersAdded = uniqueFilters.size() > 0;
                                // Only after a real addition is the count re-read and the cached
                                // text dropped, so the next copy, share or edit reloads from the
                                // database.
                                if (filtersAdded) {
                                    uniqueFilters.clear();
                                    downloadItem.setTotalFilterCount(filterDatabase.countManualFilters());
                                    downloadItem.setManualText(null);
                                }

                                return null;
                            }

                            @Override
                            public void onSuccess2(Void result) throws Exception {
                                if (filtersAdded) {
                                    // The refresh event is posted right away and the state
                                    // resynced, so onDestroy won't post another event for this
                                    // change.
                                    manualFilterState = DownloadUtils.readManualFilterState();
                                    AppUtils.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
                                    DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                                }
                                // The row is redrawn in every success case, including when nothing
                                // was added.
                                adapter.notifyItemChanged(row);
                                dialog.dismiss();
                            }

                        }.execute();
                    }).show();
        } catch (Throwable e) {
            DownloadUtils.showErrorToast(this, e.getMessage());
        }
    }

    /**
     * Loads the manual filters if needed, then copies them. An empty text reports that there is
     * nothing to copy.
     */
    private void showManualFilterSourceCopyInfo(int row, final DownloadRecord2 item) {
        loadManualFiltersAndRun(item, () -> {
            if (TextUtils.isEmpty(item.getManualText())) {
                DownloadUtils.showErrorToast(AdblockerSourceManagementActivity.this,
                        getString(R.string.nothing_to_x, getString(R.string.copy)));
            } else {
                if (DownloadUtils.copyToClipboard(AdblockerSourceManagementActivity.this, item.getManualText())) {
                    DownloadUtils.showToast(AdblockerSourceManagementActivity.this,
                            getString(R.string.message_text_copied));
                } else {
                    DownloadUtils.showErrorToast(AdblockerSourceManagementActivity.this,
                            getString(R.string.unable_to_copy_text));
                }
            }
        });
    }

    /**
     * Confirms and then clears all manual filters. The cached text is set to an empty string
     * rather than null, so later copy or share calls treat it as loaded and report nothing to copy
     * without reading the database.
     */
    private void showManualFilterSourceDeleteInfo(int row, final DownloadRecord2 item) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .content(R.string.q_delete_all_records)
                .positiveText(R.string.action_yes)
                .negativeText(R.string.action_no)
                .onNegative((dialog, which) -> dialog.dismiss())
                .onPositive((dialog, which) -> {
                    new LoadingTask<Void>(DialogTaskHost.of(dialog)) {

                        @Override
                        public Void doInBackground() throws Throwable {
                            FilterDatabase filterDatabase = AppUtils.getFilterDatabase(getApplicationContext());
                            if (filterDatabase == null) {
                                throw new Exception("Unable to open database");
                            }
                            item.setManualText("");
                            // Passing null with true leaves no manual filters. The returned value
                            // becomes the row's update time.
                            item.setLocalLastUpdated(filterDatabase.addManualFilters(null, true));
                            item.setTotalFilterCount(0);
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void result) throws Exception {
                            // Resyncs the manual state and posts the refresh event immediately, as
                            // the add and edit paths do.
                            manualFilterState = DownloadUtils.readManualFilterState();
                            AppUtils.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
                            DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                            adapter.notifyItemChanged(row);
                            dialog.dismiss();
                        }

                    }.execute();
                })
                .show();
    }

    /**
     * Opens an editor pre-filled with the full manual text and replaces the whole manual set on
     * save. For example, the input " a \n\nb\na" stores "a" and "b" in that order, and the count
     * is then read back from the database.
     */
    private void showManualFilterSourceEditCombinedInfo(int row, final DownloadRecord2 item) {
        loadManualFiltersAndRun(item, () -> {
            try {
                new MaterialDialog.Builder(this)
                        .title(R.string.edit_filters)
                        .cancelable(false)
                        .autoDismiss(false)
                        .canceledOnTouchOutside(false)
                        .input(getString(R.string.one_per_line), item.getManualText(), true, (dialog, input) -> {
                            // do nothing
                        }).alwaysCallInputCallback()
                        .positiveText(getString(R.string.action_save))
                        .negativeText(getString(R.string.action_cancel))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            new LoadingTask<Void>(DialogTaskHost.of(dialog)) {

                                @Override
                                public Void doInBackground() throws Throwable {
                                    FilterDatabase filterDatabase = AppUtils.getFilterDatabase(getApplicationContext());
                                    if (filterDatabase == null) {
                                        throw new Exception("Unable to open database");
                                    }
                                    // The cached text keeps the input as typed, trimmed as a
                                    // whole, while the database receives the deduplicated,
                                    // trimmed, non-empty lines.
                                    item.setManualText(getTrimmedText(dialog.getInputEditText()));

                                    String[] filters = item.getManualText().split("\r?\n");
                                    LinkedHashSet<String> uniqueFilters = new LinkedHashSet<>(filters.length);
                                    for (String filter : filters) {
                                        filter = filter.trim();
                                        if (!TextUtils.isEmpty(filter)) {
                                            uniqueFilters.add(filter);
                                        }
                                    }
                                    // Passing true, as the delete-all path also does, replaces the
                                    // stored set with these lines.
                                    item.setLocalLastUpdated(filterDatabase.addManualFilters(uniqueFilters, true));

                                    uniqueFilters.clear();
                                    item.setTotalFilterCount(filterDatabase.countManualFilters());

                                    return null;
                                }

                                @Override
                                public void onSuccess2(Void result) throws Exception {
                                    manualFilterState = DownloadUtils.readManualFilterState();
                                    AppUtils.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
                                    DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                                    adapter.notifyItemChanged(row);
                                    dialog.dismiss();
                                }

                            }.execute();
                        }).show();
            } catch (Throwable e) {
                DownloadUtils.showErrorToast(this, e.getMessage());
            }
        });
    }

    /**
     * A reduced details dialog for the manual row: enabled state, name, last update and count.
     * Options reopens the manual row menu.
     */
    private void showManualFilterSourceInfo(final View view, final int row, final DownloadRecord2 item) {
        View sv = getLayoutInflater().inflate(R.layout.dialog_adblocker_manual_source, null);
        TextView enabledTextView = sv.findViewById(R.id.enabled);
        TextView nameTextView = sv.findViewById(R.id.name);
        TextView lastUpdatedTextView = sv.findViewById(R.id.last_updated);
        TextView countTextView = sv.findViewById(R.id.filter_count);

        enabledTextView.setText(item.isEnabled() ? R.string.action_yes : R.string.action_no);
        nameTextView.setText(item.getName());
        lastUpdatedTextView.setText(AppUtils.formatDate(this, DownloadUtils.toDate(item.getLocalLastUpdated())));
        countTextView.setText(String.valueOf(item.getTotalFilterCount()));

        new MaterialDialog.Builder(this)
                .canceledOnTouchOutside(false)
                .title(R.string.manual_filters)
                .customView(sv, false)
                .positiveText(R.string.close)
                .neutralText(R.string.options)
                .onNeutral((dialog, which) -> showFilterSourceMenu(view, row, item))
                .show();
    }

    /**
     * Loads the manual filters if needed and shares them as plain text. An empty text reports that
     * there is nothing to share.
     */
    private void showManualFilterSourceShareInfo(int row, final DownloadRecord2 item) {
        loadManualFiltersAndRun(item, () -> {
            if (TextUtils.isEmpty(item.getManualText())) {
                DownloadUtils.showErrorToast(AdblockerSourceManagementActivity.this,
                        getString(R.string.nothing_to_x, getString(R.string.action_share)));
            } else {
                shareText(item.getManualText());
            }
        });
    }

    private void showManualFiltersWarning() {
        new MaterialDialog.Builder(this)
                .canceledOnTouchOutside(false)
                .title(R.string.title_warning)
                .content(R.string.warn_manual_filter_performance)
                .positiveText(R.string.action_ok)
                .show();
    }

    /**
     * Gate used before leaving the screen. With a pending rebuild, or a changed enabled state on a
     * web or local source, the user picks Yes to rebuild and then run the action, or No to run it
     * without rebuilding. With nothing pending the action runs at once.
     */
    private void showParseFilterConfirmationIfRequired(final Runnable runWhichever, final boolean notifyDataSetChanged) {
        if (parsingRequired.get() || isParseRequiredBasedOnStateOnExit()) {
            // Every button closes the dialog. The neutral Cancel button only closes it; it
            // neither rebuilds nor runs the pending action.
            new MaterialDialog.Builder(this)
                    .autoDismiss(true)
                    .title(R.string.confirm)
                    .content(R.string.q_rebuild_filter_engine)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .neutralText(R.string.action_cancel)
                    .onNegative((dialog, which) -> runWhichever.run())
                    .onPositive((dialog, which) -> parseFilters(runWhichever, notifyDataSetChanged))
                    .show();
        } else {
            runWhichever.run();
        }
    }

    /**
     * Resets sources to what the store yields after clear(). It deletes the cache files of all web
     * and local sources, clears the store and reloads the list. A successful file delete marks a
     * rebuild pending. The download checkbox starts checked.
     */
    private void showResetDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .canceledOnTouchOutside(false)
                .content(getBoldString(R.string.q_confirm_x,
                        getString(R.string.reset_adblocker_default)))
                .checkBoxPrompt(getString(R.string.download_filter), true, null)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> {
                    final boolean download = dialog.isPromptCheckBoxChecked();
                    new DialogTask(this, true) {

                        private List<DownloadRecord2> sources;
                        private final AtomicInteger lastSortId = new AtomicInteger(0);

                        @Override
                        public Void doInBackground() throws Throwable {
                            // Iterates the adapter's live full list from the background thread. A
                            // cancel stops before the next file, and the store is then left
                            // uncleared.
                            for (DownloadRecord2 item : adapter.getOriginalValues()) {
                                try {
                                    if (isCancelled()) return null;
                                    String path = item.getFilePath(true);
                                    if ((item.getSourceType() == FilterSourceType.WEB.getValue()
                                            || item.getSourceType() == FilterSourceType.LOCAL.getValue())
                                            && !TextUtils.isEmpty(path) && new StorageFile(path).delete()) {
                                        parsingRequired.set(true);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            DownloadStore.getInstance(getApplicationContext()).clear();
                            // Reloading rebuilds the snapshot too, so the exit check compares
                            // against the reset states.
                            sources = getSourcesFromDataBase(lastSortId);
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void result) {
                            // The base handling runs first, closing this task's dialog before a
                            // follow-up dialog opens.
                            super.onPostExecute(result);
                            adapter.replace(sources);
                            adapter.setLastSortId(lastSortId.get());
                            setTotalCount();
                            // With download on, the update runs with auto parse and records the
                            // run time. Otherwise a pending rebuild runs directly, or just a
                            // success toast is shown.
                            if (download) {
                                showUpdateFiltersDialog(adapter.getOriginalValues(), false, true, true);
                            } else if (parsingRequired.get()) {
                                parseFilters(null, true);
                            } else {
                                DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                            }
                        }
                    }.execute();
                })
                .show();
    }

    /**
     * Downloads the given sources, keeping only enabled web or local ones with a non-empty URL or
     * path. A lone internal source is downloaded alone and flips manualFilterState on success.
     * Otherwise every successful download marks a rebuild. When autoParse is set and a rebuild is
     * pending, parse() runs inside the same task. An empty selection only shows a "nothing to
     * update" toast.
     */
    private void showUpdateFiltersDialog(final Collection<DownloadRecord2> list, final boolean force, final boolean autoParse, final boolean updateLastRunTime) {
        final List<DownloadRecord2> sourceList = new ArrayList<>(list.size());
        for (DownloadRecord2 item : list) {
            if (item.isEnabled() && (item.getSourceType() == FilterSourceType.WEB.getValue()
                    || item.getSourceType() == FilterSourceType.LOCAL.getValue())
                        && !TextUtils.isEmpty(item.getSourceUrl())) {
                sourceList.add(item);
            }
        }

        if (sourceList.size() > 0) {
            new DialogTask(this, true) {

                private final HttpCallTracker multiCall = new HttpCallTracker();

                @Override
                public void onCancelled2() {
                    try {
                        multiCall.cancel();
                    } catch (Throwable ignored) {}
                    super.onCancelled2();
                }

                @Override
                public void onCleanup() {
                    try {
                        multiCall.clear();
                    } catch (Throwable ignored) {}
                    super.onCleanup();
                }

                @Override
                public Void doInBackground() throws Throwable {
                    // This branch never parses. The manual side is refreshed through the event
                    // onDestroy posts after the state flip.
                    if (sourceList.size() == 1 && sourceList.get(0).isInternal()) {
                        DownloadRecord2 item = sourceList.get(0);
                        setDialogTitle(getDownloadingText(item));
                        if (AppUtils.downloadSource(AdblockerSourceManagementActivity.this, item, force,
                                DownloadUtils.getHttpSettings(getApplicationContext()).getUserAgent(), multiCall)) {
                            manualFilterState = !DownloadUtils.readManualFilterState();
                        }
                        item.setFileExists(DownloadUtils.fileExists(item.getFilePath(true)));
                        if (!multiCall.isCancelled()) {
                            DownloadStore.getInstance(getApplicationContext()).update(item);
                        }
                    } else {
                        // Three engine files in the app's files directory are checked. If any is
                        // absent, a rebuild is marked even when no download succeeds.
                        File dataFolder = AdblockerSourceManagementActivity.this.getFilesDir();
                        final File allowedUrlsFile = new File(dataFolder, "abnfp.bin");
                        final File allowedHostsFile = new File(dataFolder, "abnhp.bin");
                        final File blockedCssFilterFile = new File(dataFolder, "abcfp.bin");

                        // a missing engine file forces a rebuild
                        if (!allowedUrlsFile.exists()
                                || !allowedHostsFile.exists()
                                || !blockedCssFilterFile.exists()) {
                            parsingRequired.set(true);
                        }
                        for (DownloadRecord2 item : sourceList) {
                            // The dialog title names the source currently downloading.
                            setDialogTitle(getDownloadingText(item));
                            if (AppUtils.downloadSource(AdblockerSourceManagementActivity.this, item, force,
                                    DownloadUtils.getHttpSettings(getApplicationContext()).getUserAgent(), multiCall)) {
                                parsingRequired.set(true);
                            }
                            item.setFileExists(DownloadUtils.fileExists(item.getFilePath(true)));
                            // A source's record is saved only while the tracker isn't cancelled;
                            // fileExists is refreshed either way.
                            if (!multiCall.isCancelled()) {
                                DownloadStore.getInstance(getApplicationContext()).update(item);
                            }
                        }

                        if (autoParse && parsingRequired.get()) {
                            setDialogTitle(getString(R.string.parsing_source_files));
                            parse(this);
                            // The last-run time is stored only when a parse actually ran in this
                            // call and the caller asked for it, as the toolbar and reset paths do.
                            if (updateLastRunTime) {
                                DownloadUtils.getPreferences(getApplicationContext())
                                        .putLong("abf_auto_download_last_run", System.currentTimeMillis());
                            }
                        }
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    // All rows are redrawn, since several sources may have new counts, sizes and
                    // dates.
                    adapter.notifyDataSetChanged();
                    setTotalCount();
                    DownloadUtils.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                    super.onPostExecute(result);
                }
            }.execute();
        } else {
            DownloadUtils.showToast(this, getString(R.string.nothing_to_update));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the manual editor returns, whatever the result code, the visible manual row gets
        // the current time and its cached text is dropped. Its count is set from "extra_count"
        // when that extra is 0 or more. A missing or -1 count keeps the old value.
        if (requestCode == INTENT_EDIT_MANUAL_FILTERS) {
            KeyValuePair<Integer, DownloadRecord2> pair = adapter.getManualFilterSource();
            // The key is null when a search hides the manual row. Nothing is updated then, not
            // even the timestamp.
            if (pair != null && pair.getKey() != null && pair.getKey() != -1) {
                pair.getValue().setLocalLastUpdated(DownloadUtils.currentTime());
                pair.getValue().setManualText(null);
                if (data != null) {
                    int count = data.getIntExtra("extra_count", -1);
                    if (count >= 0) {
                        pair.getValue().setTotalFilterCount(count);
                    }
                }
                adapter.notifyItemChanged(pair.getKey());
            }
        } else if (requestCode == INTENT_EXPORT_MANUAL_FILTERS
                || requestCode == INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY) {
            if (resultCode == RESULT_OK) {
                final boolean highPriority = requestCode == INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY;
                // Exporting needs an OK result and a non-empty folder from the "result" extra;
                // anything else does nothing.
                final String folder = data != null ? data.getStringExtra("result") : null;
                if (!DownloadUtils.isNullOrEmpty(folder)) {
                    new DialogTask(this) {

                        private StorageFile path;

                        @Override
                        public Void doInBackground() throws Throwable {
                            FilterDatabase filterDatabase = AppUtils.getFilterDatabase(getApplicationContext());
                            if (filterDatabase == null) {
                                throw new Exception("Unable to open database");
                            }

                            // The file name carries the current date formatted with
                            // FILE_DATE_FORMAT. The high-priority export uses a different name
                            // prefix, so both can sit in one folder.
                            if (highPriority) {
                                path = new StorageFile(folder + "/1DM_Manual_Adblock_filters_high_priority_" +
                                        DownloadUtils.FILE_DATE_FORMAT.format(new Date()) + ".txt");
                            } else {
                                path = new StorageFile(folder + "/1DM_Manual_Adblock_filters_" +
                                        DownloadUtils.FILE_DATE_FORMAT.format(new Date()) + ".txt");
                            }

                            // The stream is closed in the finally block even if reading or writing
                            // throws.
                            BufferedOutputStream os = new BufferedOutputStream(path.openOutputStream());
                            try {
                                filterDatabase.readFilters(new FilterListener() {
                                    @Override
                                    public void processCosmeticFilter(String filter) throws Exception {
                                        // Cosmetic entries and hosts are written unchanged, one
                                        // per line.
                                        os.write(filter.getBytes());
                                        os.write("\n".getBytes());
                                    }

                                    @Override
                                    public void processNetworkFilter(String filter) throws Exception {
                                        // In high-priority mode each network filter is parsed.
                                        // Filters flagged as xhr, document, script, stylesheet or
                                        // image are written as they are; others get the important
                                        // option. For example "||host^" becomes
                                        // "||host^$important", and "||host^$third-party" becomes
                                        // "||host^$third-party,important". A filter that
                                        // NetworkFilter.parse rejects writes only an empty line.
                                        if (highPriority) {
                                            NetworkFilter networkFilter = NetworkFilter.parse(filter);
                                            if (networkFilter != null) {
                                                if (networkFilter.isXmlHttpRequest()
                                                        || networkFilter.isDocument()
                                                        || networkFilter.isScript()
                                                        || networkFilter.isStylesheet()
                                                        || networkFilter.isImage()) {
                                                    os.write(filter.getBytes());
                                                } else {
                                                    // mark the filter as important
                                                    if (filter.contains("$")) {
                                                        filter = filter + ",important";
                                                    } else {
                                                        filter = filter + "$important";
                                                    }
                                                    os.write(filter.getBytes());
                                                }
                                            }
                                        } else {
                                            os.write(filter.getBytes());
                                        }
                                        os.write("\n".getBytes());
                                    }

                                    @Override
                                    public void processNetworkHost(String filter) throws Exception {
                                        os.write(filter.getBytes());
                                        os.write("\n".getBytes());
                                    }

                                    @Override
                                    public void totalCount(int count) {
                                    }
                                }, this);
                                os.flush();
                            } finally {
                                DownloadUtils.closeQuietly(os);
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            // When no path was assigned only a toast is shown. Otherwise a dialog
                            // reports where the file was saved and offers to share or open it,
                            // each failure shown as an error toast.
                            if (path == null) {
                                DownloadUtils.showToast(AdblockerSourceManagementActivity.this,
                                        getString(R.string.success_action));
                            } else {
                                new MaterialDialog.Builder(AdblockerSourceManagementActivity.this)
                                        .title(R.string.information)
                                        .canceledOnTouchOutside(false)
                                        .content(getBoldString(R.string.file_saved_at_x, path.getPath()))
                                        .positiveText(R.string.action_share)
                                        .neutralText(R.string.close)
                                        .negativeText(R.string.action_open)
                                        .onNegative((dialog, action) -> {
                                            try {
                                                DownloadUtils.openFile(AdblockerSourceManagementActivity.this, path.getPath());
                                            } catch (Throwable e) {
                                                DownloadUtils.showErrorToast(getApplicationContext(), e.getMessage());
                                            }
                                        })
                                        .onPositive((dialog, action) -> {
                                            try {
                                                DownloadUtils.shareFile(AdblockerSourceManagementActivity.this, getString(R.string.share_filters),
                                                        null, path.getPath());
                                            } catch (Throwable e) {
                                                DownloadUtils.showErrorToast(getApplicationContext(), e.getMessage());
                                            }
                                        }).show();
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Back goes through the rebuild prompt. The default back handling runs after the rebuild,
     * after No, or directly when nothing is pending.
     */
    @Override
    public void onBackPressed() {
        showParseFilterConfirmationIfRequired(() -> AdblockerSourceManagementActivity.super.onBackPressed(), false);
    }

    /**
     * Adapter with two lists. values is the visible, searched list backing the RecyclerView, and
     * its indices are the row positions the dialogs receive. originalValues is the full set used
     * for totals, duplicate checks, parsing and exit checks. Every mutation keeps both lists in
     * step.
     */
    public class AdblockerSourceListAdapter extends RecyclerView.Adapter<AdblockerSourceListAdapter.ViewHolder> {

        private final List<DownloadRecord2> values;
        private final List<DownloadRecord2> originalValues;
        /**
         * Highest sort id handed out; getNextSortId pre-increments it, so a value of 5 gives the
         * next new source 6.
         */
        private int lastSortId = 0;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView name;
            public TextView count;
            public TextView size;
            public TextView date;
            public ESwitch toggle;
            public View action;

            public ViewHolder(View v) {
                super(v);

                icon = v.findViewById(R.id.icon);
                name =  v.findViewById(R.id.name);
                count = v.findViewById(R.id.count);
                size = v.findViewById(R.id.size);
                date = v.findViewById(R.id.date);
                toggle = v.findViewById(R.id.toggle);
                action = v.findViewById(R.id.action);

                // Toggling a row updates the record's enabled flag and the total at once. The
                // manual row's state is stored through setManualFilterEnabled, and other sources
                // are saved in the background. No rebuild is marked here, because the exit check
                // compares these states against the snapshot instead.
                toggle.setOnCheckedChangeListener((compoundButton, value) -> {

                    int position = getAdapterPosition();
                    // Rows being removed or not yet placed report NO_POSITION and are ignored.
                    if (position == RecyclerView.NO_POSITION) return;

                    final DownloadRecord2 item = values.get(position);
                    // Skips the change made by onBindViewHolder itself, so binding a row never
                    // counts as a user toggle.
                    if (item.isBinding()) return;

                    item.setEnabled(value);
                    setTotalCount();

                    if (item.getSourceType() == FilterSourceType.MANUAL.getValue()) {
                        DownloadUtils.setManualFilterEnabled(value);
                    } else {
                        new LoadingTask<Void>(AdblockerSourceManagementActivity.this) {

                            @Override
                            public Void doInBackground() throws Throwable {
                                DownloadStore.getInstance(getApplicationContext()).update(item);
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void result) throws Exception {
                            }

                        }.execute();
                    }
                });

                // The overflow button opens the row menu anchored at itself.
                action.setOnClickListener(view -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    showFilterSourceMenu(view, position, values.get(position));
                });

                // Tapping the row opens details anchored at the row's action button, so Options
                // shows the menu there.
                v.setOnClickListener(view -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    showFilterSourceInfo(action, position, values.get(position));
                });
            }
        }

        /**
         * The given list itself backs values, while originalValues starts as a copy of it.
         */
        public AdblockerSourceListAdapter(List<DownloadRecord2> list) {
            values = list;
            originalValues = new ArrayList<>(values);
        }

        /**
         * New items go to the end of both lists even if they don't match the current search query.
         */
        public void add(DownloadRecord2 item) {
            originalValues.add(item);
            values.add(item);
            notifyItemInserted(values.size() - 1);
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
            setTotalCount();
        }

        /**
         * Clears both lists and notifies the removed range only when rows existed.
         */
        public void clear() {
            int count = values.size();
            values.clear();
            originalValues.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            setTotalCount();
        }

        /**
         * Empties the lists without notifying; called from onDestroy.
         */
        public void destroy() {
            values.clear();
            originalValues.clear();
        }

        /**
         * True when another source of the same type has a matching URL according to isSameSource.
         * The record with the given id is skipped, and a null id skips none.
         */
        public boolean exists(final String id, final String url, int sourceType) {
            for (DownloadRecord2 item : originalValues) {
                if (sourceType != item.getSourceType()) {
                    continue;
                }
                if (id != null && id.equals(item.getUuid())) {
                    continue;
                }
                if (DownloadUtils.isSameSource(url, item.getSourceUrl())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Returns the first manual record from the full list, paired with its visible position.
         * The key is null when a search hides it, and the result is null when no manual record
         * exists.
         */
        public KeyValuePair<Integer, DownloadRecord2> getManualFilterSource() {
            DownloadRecord2 item = null;
            for (DownloadRecord2 downloadItem : originalValues) {
                if (downloadItem.getSourceType() == FilterSourceType.MANUAL.getValue()) {
                    item = downloadItem;
                    break;
                }
            }
            if (item != null) {
                int position = values.indexOf(item);
                return position != -1 ? new KeyValuePair<>(position, item)
                                      : new KeyValuePair<>(null, item);
            }
            return null;
        }

        public int getNextSortId() {
            return ++lastSortId;
        }

        /**
         * Returns the live list rather than a copy, so callers see, and iterate alongside, later
         * adapter changes.
         */
        public List<DownloadRecord2> getOriginalValues() {
            return originalValues;
        }

        /**
         * Removes rows given as (position, record) pairs. Sorting by position in descending order
         * keeps the remaining positions valid, so rows 2 and 5 are removed as 5 then 2. The passed
         * list is sorted in place.
         */
        public void remove(List<KeyValuePair<Integer, DownloadRecord2>> list) {
            if (list == null || list.size() == 0) return;
            Collections.sort(list, (lhs, rhs) -> rhs.getKey().compareTo(lhs.getKey()));
            for (KeyValuePair<Integer, DownloadRecord2> pair : list) {
                int position = pair.getKey();
                DownloadRecord2 item = values.remove(position);
                originalValues.remove(item);
                notifyItemRemoved(position);
            }
            setTotalCount();
        }

        public void remove(int position) {
            DownloadRecord2 item = values.remove(position);
            originalValues.remove(item);
            notifyItemRemoved(position);
            setTotalCount();
        }

        /**
         * Replaces the full set, then rebuilds the visible list through search with the current
         * query, so an active filter survives reloads.
         */
        public void replace(List<DownloadRecord2> list) {
            int count = values.size();
            values.clear();
            originalValues.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (list != null && list.size() > 0) {
                originalValues.addAll(list);
            }
            search(lastSearchString);
            setTotalCount();
        }

        /**
         * Case-insensitive substring match on name or source URL; an empty or null query shows
         * everything. The old rows are notified as removed and the new ones as inserted, rather
         * than diffed.
         */
        public void search(final String query) {
            int count = values.size();
            values.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (TextUtils.isEmpty(query)) {
                values.addAll(originalValues);
            } else {
                String text = query.toLowerCase();
                List<DownloadRecord2> list = new ArrayList<>(originalValues.size());
                for (DownloadRecord2 item : originalValues) {
                    if ((item.getName() != null && item.getName().toLowerCase().contains(text))
                            || (item.getSourceUrl() != null && item.getSourceUrl().toLowerCase().contains(text))) {
                        list.add(item);
                    }
                }
                values.addAll(list);
                list.clear();
            }
            if (values.size() > 0) {
                notifyItemRangeInserted(0, values.size());
            }
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        public void setLastSortId(int sortId) {
            lastSortId = sortId;
        }

        /**
         * When a different object is passed, it replaces the old one at the row and at the old
         * one's index in the full list. The same object only triggers a redraw.
         */
        public void update(int row, DownloadRecord2 item) {
            DownloadRecord2 oldItem = values.get(row);
            if (oldItem != item) {
                values.set(row, item);
                int rowInDataSet = originalValues.indexOf(oldItem);
                if (rowInDataSet != -1) {
                    originalValues.set(rowInDataSet, item);
                }
            }
            notifyItemChanged(row);
            setTotalCount();
        }

        @Override
        public void onBindViewHolder(ViewHolder v, int position) {
            final DownloadRecord2 item = values.get(position);
            // The icon depends on source type and theme. The manual row shows no size, and a
            // missing cache file shows "N/A".
            v.icon.setImageResource(AppUtils.getSourceIcon(item.getSourceType(), isDarkTheme()));
            v.name.setText(item.getName());
            v.date.setText(AppUtils.formatDate(AdblockerSourceManagementActivity.this, DownloadUtils.toDate(item.getLocalLastUpdated())));
            v.count.setText(getString(R.string.filters_x, item.getTotalFilterCount()));

            if (item.getSourceType() == FilterSourceType.MANUAL.getValue()) {
                v.size.setText(null);
            } else {
                if (item.isFileExists()) {
                    v.size.setText(getString(R.string.size_x, DownloadUtils.formatSize(false, item.getLocalSize(), 1)));
                } else {
                    v.size.setText(getString(R.string.size_x, "N/A"));
                }
            }

            // keeps the toggle listener from reacting while the row is bound
            item.setBinding(true);
            v.toggle.setChecked(item.isEnabled());
            item.setBinding(false);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Rows inflate from row_adblocker_source_list; each ViewHolder wires its toggle,
            // action and click listeners once.
            View v = getLayoutInflater().inflate(R.layout.row_adblocker_source_list, viewGroup, false);
            return new ViewHolder(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes first so mAdBlock is set before any parse can run.
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_hosts_filters_management);
        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.list);

        mProgressBar = findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);
        total_count = findViewById(R.id.total_count);

        noRecord = findViewById(R.id.noRecord);
        noRecord.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));

        toolbar.setTitle(getString(R.string.hosts_and_filters));
        try {
            // A failure to install the toolbar as the action bar is ignored, and the screen
            // continues without it.
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {}
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // The toolbar arrow uses the same rebuild prompt as back, then finishes.
        toolbar.setNavigationOnClickListener(v -> showParseFilterConfirmationIfRequired(
                AdblockerSourceManagementActivity.this::finish, false));

        adapter = new AdblockerSourceListAdapter(new ArrayList<>());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // Item animations are off; search and replace notify whole ranges at once.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // The floating button always rebuilds and refreshes the list, whether or not a rebuild is
        // pending.
        fab.setOnClickListener(view -> parseFilters(null, true));

        // Baseline for the onDestroy comparison that decides whether a manual refresh event is
        // posted.
        manualFilterState = DownloadUtils.readManualFilterState();
        new InitData().execute();
    }

    /**
     * Inflates the toolbar menu, tints icons and the search field when the settings give a menu
     * color, and connects search to the adapter. The hint color's alpha is masked with 0x80ffffff,
     * so opaque 0xFF112233 becomes 0x80112233.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_adblocker_source_list, menu);
        Integer menuColor = DownloadUtils.getAppSettings(getApplicationContext()).getMenuColor();

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (menuColor != null) {
            AppUtils.tintMenuItem(searchItem, menuColor, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_update_filters), menuColor, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_add_filters), menuColor, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_settings), menuColor, true);
        }
        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        Integer searchTextColor = DownloadUtils.getAppSettings(getApplicationContext()).getSearchTextColor();
        if (searchTextColor != null) {
            DownloadUtils.setCursorColor(searchEditText, searchTextColor);
        }

        if (menuColor != null) {
            try {
                ImageView searchViewCloseButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
                if (searchViewCloseButton != null) {
                    searchViewCloseButton.setColorFilter(menuColor);
                }
                if (searchEditText != null) {
                    searchEditText.setTextColor(menuColor);
                    searchEditText.setHintTextColor(menuColor & 0x80ffffff);
                }
            } catch (Throwable ignored) {}
        }

        if (searchEditText != null) {
            searchEditText.setHint(R.string.hint_search);
            if (menuColor == null) {
                searchEditText.setHintTextColor(searchEditText.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Query changes caused by a programmatic collapse are ignored. Otherwise the
                // adapter filters only when isSameQuery says the text changed.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DownloadUtils.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On both collapse and expand, a non-empty stored query is reset to "" and the
                // full list is shown again.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }

                // restore list
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }

                // restore list
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Posts a manual refresh event if the stored manual state differs from the last one
            // seen, or if an internal source's enabled state changed. Any failure here is ignored
            // so the rest of teardown runs.
            if (manualFilterState != DownloadUtils.readManualFilterState() ||
                    isManualParseRequiredBasedOnStateOnExit()) {
                manualFilterState = DownloadUtils.readManualFilterState();
                AppUtils.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
            }
        } catch (Throwable ignored) {}
        // The adapter's lists are emptied before the base teardown.
        if (adapter != null) {
            adapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update_filters) {
            // The toolbar update runs over all sources with auto parse and stores the last-run
            // time. The force variant differs only in passing force true.
            showUpdateFiltersDialog(adapter.getOriginalValues(), false, true, true);

        } else if (item.getItemId() == R.id.action_force_update_filters) {
            showUpdateFiltersDialog(adapter.getOriginalValues(), true, true, true);

        } else if (item.getItemId() == R.id.action_add_filters) {
            // Row -1 and a null record put the dialog in add mode.
            showAddOrEditFiltersDialog(-1, null);

        } else if (item.getItemId() == R.id.action_settings) {
            // The settings dialog gets parsingRequired so its changes can mark a rebuild.
            DownloadDialogs.showAdBlockFilterSettings(this, parsingRequired);

        } else if (item.getItemId() == R.id.action_tutorial) {
            // Opens the tutorial page through DownloadUtils.openUrl.
            DownloadUtils.openUrl(getApplicationContext(),
                    "https://www.help.example/adblocker_tutorial", true, false);

        } else if (item.getItemId() == R.id.action_delete_cache) {
            // Cache deletion over all sources starts with the rebuild checkbox checked.
            showDeleteCacheDialog(adapter.getOriginalValues(), false);

        } else if (item.getItemId() == R.id.action_manage_website_whitelist) {
            startActivity(new Intent(this, AdblockWhitelistActivity.class));

        } else if (item.getItemId() == R.id.action_manage_whitelist) {
            startActivity(new Intent(this, HostsWhitelistManagement.class));

        } else if (item.getItemId() == R.id.action_manage_disabled_filters) {
            startActivity(new Intent(this, BadFiltersManagement.class));

        } else if (item.getItemId() == R.id.action_reset_adblocker_default) {
            showResetDialog();
        }

        return true;
    }
}
