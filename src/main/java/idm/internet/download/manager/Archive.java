/*
 * Shows the saved pages stored in the download database as a list and lets the user preview,
 * rename or delete each one, open it in the browser or open it in reading mode. LoadRecordsTask
 * fills RecordAdapter from the database. Row taps and row popup menus go through handleAction,
 * which opens dialogs or starts the browser and reading screens. Selection state lives in the
 * adapter's selectedItems map, and each change to it is followed by toggleMultiSelect so the
 * toolbar title and menu items match. Rename and delete run as separate tasks that write the
 * database and then update the adapter, and a return from any browser launch made with request
 * code 120 reloads the whole list.
 */
package idm.internet.download.manager;

import app.download.DialogTaskHost;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.activity.ReadingActivity;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;
import acr.browser.lightning.view.DismissListener;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.SavedPage;
import app.download.StorageFile;

import com.aspsine.multithreaddownload.StringPair;
import com.rengwuxian.materialedittext.ERecyclerView;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Activity that hosts the list; DeleteAllTask, DeleteRecordTask and RenameTask read its public
 * adapter field directly.
 */
public class Archive extends MyAppCompatActivity {

    /**
     * Each action id is a menu item id, so a popup MenuItem id can be passed to handleAction
     * unchanged and compared against these constants.
     */
    public static final int ACTION_RENAME = R.id.action_edit;
    public static final int ACTION_DELETE = R.id.action_delete;
    public static final int ACTION_VIEW = R.id.action_view;
    public static final int ACTION_VIEW_IN_BROWSER = R.id.action_view_browser;
    private static final int ACTION_VIEW_LIVE = R.id.action_view_live;
    private static final int ACTION_MODE = R.id.action_reading_mode;

    public Toolbar toolbar;
    public RecordAdapter adapter;
    public MyTextView noRecordView;
    public MaterialProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        // The spinner shows at once; LoadRecordsTask hides it when the records arrive.
        progressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        progressBar.setVisibility(View.VISIBLE);
        toolbar = (Toolbar) findViewById(idm.internet.download.manager.adm.lite.R.id.toolbar);
        ERecyclerView recyclerView = (ERecyclerView) findViewById(R.id.archive_list);
        noRecordView = (MyTextView) findViewById(R.id.noRecord);
        noRecordView.setTextColor(DownloadUtils.getTextColorForTheme(getApplicationContext()));
        // The adapter keeps this initially empty list, and addRecords, remove and clear change it
        // in place.
        adapter = new RecordAdapter(new ArrayList<SavedPage>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, inserts, removals and notifyItemChanged redraw rows at once,
        // without fade or move animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        toolbar.setTitle(getString(R.string.saved_pages));
        // If the toolbar cannot be installed as the action bar, the error is ignored and the rest
        // of setup goes on.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While a selection is active, the back arrow leaves selection mode instead of
                    // closing the screen, the same as onBackPressed.
                    if (adapter.getSelectedCount() > 0) {
                        adapter.clearSelection();
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                }
            }
        });
        // Initial load; the list is loaded again after a return with request code 120 and after a
        // bulk delete.
        new LoadRecordsTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means a rebuilt menu never holds the items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_saved_pages, menu);
        Integer iconColor = DownloadUtils.getAppSettings(getApplicationContext()).getIconColor();
        // Tinting happens only when an icon color is configured; otherwise the menu keeps its own
        // icon colors.
        if (iconColor != null) {
            AppUtils.tintMenuItem(menu.findItem(R.id.action_select_all), iconColor, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_delete), iconColor, true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            adapter.selectAll();
        } else if (item.getItemId() == R.id.action_delete) {
            // autoDismiss(false) keeps the dialog open after Yes until DeleteAllTask dismisses it
            // at the end; No dismisses it by hand.
            new MaterialDialog.Builder(this)
                    .title(R.string.confirm)
                    .autoDismiss(false)
                    .content(R.string.q_delete_selected_records)
                    .positiveText(getString(R.string.action_yes))
                    .negativeText(getString(R.string.action_no))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> deleteAllRecords(dialog, which)).show();
        } else if (item.getItemId() == R.id.action_view_browser) {
            // Each selected page becomes a pair of its local file URI and title, in selection
            // order, and the whole list goes to the browser in one intent.
            ArrayList<StringPair> url_list = new ArrayList<>(adapter.getSelectedCount());
            for (SavedPage page : adapter.selectedItems.values()) {
                url_list.add(new StringPair(Uri.fromFile(new File(page.getPath())).toString(), page.getTitle()));
            }
            startActivityForResult(new Intent(getApplicationContext(), AppUtils.getBrowserClass(getApplicationContext(), false))
                    .putExtra("reordered", true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("extra_called_from_within_app", true)
                    .putExtra("extra_url_title_list", url_list), 120);
            // The selection is cleared right after the launch, not when the browser returns.
            adapter.clearSelection();
        } else if (item.getItemId() == R.id.action_view_live) {
            ArrayList<StringPair> url_list = new ArrayList<>(adapter.getSelectedCount());
            for (SavedPage page : adapter.selectedItems.values()) {
                // Same as the branch above, but with each page's original URL, so the browser
                // loads the live pages instead of the stored copies.
                url_list.add(new StringPair(page.getUrl(), page.getTitle()));
            }
            startActivityForResult(new Intent(getApplicationContext(), AppUtils.getBrowserClass(getApplicationContext(), false))
                    .putExtra("reordered", true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("extra_called_from_within_app", true)
                    .putExtra("extra_url_title_list", url_list), 120);
            adapter.clearSelection();
        }else if (item.getItemId() == R.id.action_reading_mode) {
            // Reading mode takes one page. Its menu item is visible only with exactly one
            // selection, so the first entry of the insertion-ordered map is that page.
            if (adapter.selectedItems.size() > 0) {
                final Iterator<SavedPage> itr = adapter.selectedItems.values().iterator();
                SavedPage page = itr.next();
                openReadingMode(page);
            }
            adapter.clearSelection();
        }
        return true;
    }

    /**
     * Matches the toolbar to the selection. With at least one item selected, select-all, delete
     * and both browser actions appear and the title shows the count (3 selected gives the
     * x_selected string filled with 3). Reading mode needs exactly one item. Menu items that are
     * not found are skipped, and the method returns early while toolbar or adapter is null.
     */
    public final void toggleMultiSelect() {
        if (toolbar == null || adapter == null) return;
        boolean isOn = adapter.getSelectedCount() > 0;
        Menu menu = toolbar.getMenu();
        MenuItem select_all = menu.findItem(R.id.action_select_all);
        MenuItem delete = menu.findItem(R.id.action_delete);
        MenuItem view_browser=menu.findItem(R.id.action_view_browser);
        MenuItem view_live=menu.findItem(R.id.action_view_live);
        MenuItem readingMode=menu.findItem(ACTION_MODE);
        if (select_all != null) {
            select_all.setVisible(isOn);
        }
        if (delete != null) {
            delete.setVisible(isOn);
        }
        if (view_browser != null) {
            view_browser.setVisible(isOn);
        }
        if (view_live != null) {
            view_live.setVisible(isOn);
        }
        if (readingMode != null) {
            readingMode.setVisible(adapter.getSelectedCount() == 1);
        }
        toolbar.setTitle(isOn ? getString(R.string.x_selected, adapter.getSelectedCount()) : getString(R.string.saved_pages));
    }

    /**
     * Previews the stored copy of a page. With the WebView setting on, it builds a dialog holding
     * a WebView that loads the page's local file. Otherwise it shows a bottom sheet for the same
     * file, whose action opens the live URL. Any throwable along the way is shown in an error
     * dialog with its message.
     */
    public void showPreview(SavedPage page) {
        try {
            if (DownloadUtils.getAppSettings(getApplicationContext()).isWebViewEnabled()) {
                View view = getLayoutInflater().inflate(R.layout.link_preview, null);
                final WebView web = (WebView) view.findViewById(R.id.preview);
                AppUtils.loadIntoWebView(web, true, page.getUrl(),true);
                MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.progressWheel);
                web.setWebChromeClient(new WebChromeClient());
                try {
                    if (isDarkTheme())
                        view.findViewById(R.id.previewLayout).setBackgroundColor(getResources().getColor(R.color.background_dark));
                } catch (Exception e) {
                }
                // JavaScript and user agent follow the app settings. Any failure while applying
                // these settings is ignored, and the preview still loads with whatever settings
                // were already applied.
                try {
                    WebSettings ws = web.getSettings();
                    ws.setJavaScriptEnabled(!DownloadUtils.getAppSettings(getApplicationContext()).isJavaScriptDisabled(false));
                    ws.setDomStorageEnabled(true);
                    ws.setAppCacheEnabled(true);
                    ws.setCacheMode(WebSettings.LOAD_DEFAULT);
                    ws.setDatabaseEnabled(true);
                    ws.setUserAgentString(DownloadUtils.getUserAgent(this, DownloadUtils.getUserAgentType(this)));
                } catch (Throwable th) {
                }
                // The preview's own spinner is hidden at once rather than tied to page loading.
                progressBar.setVisibility(View.GONE);
                new MaterialDialog.Builder(this)
                        .customView(view, false)
                        .title(page.getTitle())
                        .negativeText(getString(R.string.close))
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                try {
                                    web.stopLoading();
                                    web.onPause();
                                    web.clearHistory();
                                    web.setVisibility(View.GONE);
                                    web.removeAllViews();
                                    web.destroyDrawingCache();
                                    if (Build.VERSION.SDK_INT >= 18)
                                        web.destroy();
                                } catch (Throwable ignored) {
                                }
                            }
                        }).show();
                // With this empty listener, download links tapped inside the preview do nothing.
                web.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                    }
                });
                // Loaded last, after the settings, client and dialog are in place.
                web.loadUrl(Uri.fromFile(new File(page.getPath())).toString());
            } else {
                PreviewBottomSheet.newInstance(Uri.fromFile(new File(page.getPath())).toString(), null, page.getIcon(),
                        dialog -> launchBrowser(page, dialog),
                        true, DownloadUtils.getAppSettings(getApplicationContext()).isFullScreenPreview()).show(this);
            }
        } catch (Throwable t) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.title_error) + "!")
                    .content(t.getMessage())
                    .positiveText(getString(R.string.action_ok))
                    .show();
        }
    }

    /**
     * Runs one action on one page; item is a menu id compared against the ACTION_ constants, and
     * an id that matches none does nothing. position is the adapter index that rename and delete
     * later use to refresh or remove the row.
     */
    public final void handleAction(int item, int position, SavedPage page) {
        if (item == ACTION_RENAME) {
            // The input callback is empty because renameRecord reads the typed title when Save is
            // pressed; the field starts with the current title.
            new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .title(getString(R.string.edit_title) + "!")
                    .input(getString(R.string.hint_title), page.getTitle(), true, (dialog, input) -> {
                    })
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onPositive((dialog, which) -> renameRecord(page, position, dialog, which)).show();
        } else if (item == ACTION_DELETE) {
            new MaterialDialog.Builder(this)
                    .title(R.string.confirm)
                    .autoDismiss(false)
                    .content(R.string.delete_record)
                    .positiveText(getString(R.string.action_yes))
                    .negativeText(getString(R.string.action_no))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> deleteRecord(page, position, dialog, which)).show();
        } else if (item == ACTION_VIEW) {
            showPreview(page);
        } else if (item == ACTION_VIEW_IN_BROWSER) {
            // Opens the stored file in the browser; request code 120 makes onActivityResult reload
            // the list on return.
            startActivityForResult(new Intent(getApplicationContext(), AppUtils.getBrowserClass(getApplicationContext(), false))
                    .putExtra("reordered", true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("extra_called_from_within_app", true)
                    .setData(Uri.fromFile(new File(page.getPath()))), 120);
        } else if (item == ACTION_VIEW_LIVE) {
            // Opens the page's original URL rather than the saved copy.
            startActivityForResult(new Intent(getApplicationContext(), AppUtils.getBrowserClass(getApplicationContext(), false))
                    .putExtra("reordered", true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("extra_called_from_within_app", true)
                    .setData(Uri.parse(page.getUrl())), 120);
        }else if (item == ACTION_MODE) {
            openReadingMode(page);
        }
    }

    /**
     * Bottom-sheet action that opens the live URL, the same as ACTION_VIEW_LIVE; the dialog
     * argument is not used.
     */
    private void launchBrowser(SavedPage page, Dialog dialog) {
        startActivityForResult(new Intent(getApplicationContext(), AppUtils.getBrowserClass(getApplicationContext(), false))
                .putExtra("reordered", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("extra_called_from_within_app", true)
                .setData(Uri.parse(page.getUrl())), 120);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload the list when coming back from the browser
        if (requestCode == 120) {
            new LoadRecordsTask().execute();
        }
    }

    /**
     * Deletes only the selected pages, not every record; the task receives the dialog both as its
     * host and so it can dismiss it.
     */
    private void deleteAllRecords(final MaterialDialog dialog, DialogAction which) {
        new DeleteAllTask(this, DialogTaskHost.of(dialog), dialog).execute();
    }

    private void deleteRecord(SavedPage page, int position, final MaterialDialog dialog, DialogAction which) {
        new DeleteRecordTask(this, DialogTaskHost.of(dialog), page, position, dialog).execute();
    }

    /**
     * The trimmed title is written into the in-memory page before the task saves it, so the row
     * shows the new title when RenameTask rebinds it.
     */
    private void renameRecord(SavedPage page, int position, MaterialDialog dialog, DialogAction which) {
        page.setTitle(dialog.getInputEditText().getText().toString().trim());
        new RenameTask(this, DialogTaskHost.of(dialog), page, position, dialog).execute();
    }

    /**
     * The reading screen gets only the original URL, not the local file.
     */
    public final void openReadingMode(SavedPage page) {
        Intent readingIntent = new Intent(Archive.this, ReadingActivity.class);
        readingIntent.putExtra("ReadingUrl", page.getUrl());
        startActivity(readingIntent);
    }

    @Override
    public void onBackPressed() {
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Deletes one stored file. Empty paths are skipped and any error is swallowed, so a missing
     * page or icon file does not stop the calling task from deleting the database record.
     */
    public final void deleteStoredFile(String path) {
        try {
            if (DownloadUtils.isEmptyPath(path)) return;
            StorageFile storage = new StorageFile(path);
            storage.delete();
        }catch (Throwable th){
        }
    }

    /**
     * Reloads every saved page from the database. Before execution it shows the spinner and clears
     * the list; the background step fetches the records and their icons; afterwards it fills the
     * adapter and shows the empty message if no records came back.
     */
    public class LoadRecordsTask extends BackgroundTask<List<SavedPage>> {
        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            // clear also drops the selection and resets the toolbar through toggleMultiSelect.
            adapter.clear();
        }

        @Override
        public List<SavedPage> doInBackground() {
            List<SavedPage> records = DownloadManager.getInstance().getDatabase().getSavedPages();
            for (SavedPage page : records) {
                // Icons load here, so onBindViewHolder only reads a bitmap that is already loaded.
                page.loadIcon();
            }
            return records;
        }

        @Override
        public void onPostExecute(List<SavedPage> records) {
            progressBar.setVisibility(View.GONE);
            // Clearing again makes the result replace whatever the adapter holds instead of being
            // appended to it.
            adapter.clear();
            adapter.addRecords(records);
            setVisibility(noRecordView, adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adapter over the mutable page list plus the selection. selectedItems maps page id to page in
     * selection order, and a page counts as selected by its id, not by its position.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
        public final List<SavedPage> records;
        public final LinkedHashMap<Integer, SavedPage> selectedItems = new LinkedHashMap<>();

        public RecordAdapter(List<SavedPage> records) {
            this.records = records;
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(getLayoutInflater().inflate(R.layout.archive_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            SavedPage link = records.get(position);
            if (link.getIcon() != null) {
                holder.icon.setImageBitmap(link.getIcon());
            } else {
                holder.icon.setImageResource(R.drawable.ic_webpage);
            }
            holder.domain.setText(DownloadUtils.getDomain(link.getUrl()));
            holder.title.setText(link.getTitle());
            // While any item is selected, the row menu button is hidden but keeps its space, so
            // rows do not shift. Entering or leaving selection mode therefore refreshes every row.
            setVisibility(holder.moreLayout,adapter.getSelectedCount()>0 ? View.INVISIBLE : View.VISIBLE);
            if (adapter.isSelected(link)) {
                // Selected rows get the selection overlay color for the current theme; resource 0
                // removes the background from the others.
                holder.itemView.setBackgroundResource(isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light);
            } else {
                holder.itemView.setBackgroundResource(0);
            }
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Appends the pages and announces only the new range: with 3 rows and 2 new pages, the
         * insert starts at position 3 with count 2. Null or empty input does nothing.
         */
        public void addRecords(List<SavedPage> pageSet) {
            if (pageSet == null || pageSet.size() <= 0) return;
            int startPos = records.size();
            records.addAll(pageSet);
            notifyItemRangeInserted(startPos, pageSet.size());
        }

        /**
         * Removes by index, so the caller must pass a position that still points at the intended
         * page; the selection map is not touched.
         */
        public void remove(int position) {
            records.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Empties both the list and the selection. The count is taken before clearing so the
         * removal notice covers the old rows, and none is sent when the list was empty.
         * toggleMultiSelect then restores the normal title and hides the selection actions.
         */
        public void clear() {
            int count = records.size();
            records.clear();
            selectedItems.clear();
            if (count > 0)
                notifyItemRangeRemoved(0, count);
            toggleMultiSelect();
        }

        public final boolean isSelected(SavedPage page) {
            return selectedItems.containsKey(page.getId());
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        /**
         * Replaces the selection with every record, keyed by id, then refreshes all rows and the
         * toolbar.
         */
        public void selectAll() {
            selectedItems.clear();
            for (int i = 0; i < records.size(); i++) {
                SavedPage page = records.get(i);
                selectedItems.put(page.getId(), page);
            }
            notifyDataSetChanged();
            toggleMultiSelect();
        }

        public void clearSelection() {
            clearSelection(0);
        }

        /**
         * Does nothing when nothing is selected. The selection and the toolbar change at once;
         * with a positive delay, only the row refresh is posted on the toolbar and runs after that
         * many milliseconds.
         */
        public void clearSelection(int delay) {
            if (selectedItems.size() > 0) {
                selectedItems.clear();
                if (delay > 0)
                    toolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    }, delay);
                else notifyDataSetChanged();
                toggleMultiSelect();
            }
        }

        /**
         * Holds one row's views and sets its tap, long-press and menu-button handlers. Each
         * handler reads the current adapter position when the event fires and stops on
         * NO_POSITION.
         */
        public class RecordViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView title;
            public TextView domain;
            public LinearLayout moreLayout;

            public RecordViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(idm.internet.download.manager.adm.lite.R.id.icon);
                domain = (TextView) view.findViewById(R.id.domain);
                title = (TextView) view.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
                moreLayout = view.findViewById(R.id.moreLayout);
                moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popup = new PopupMenu(Archive.this, v);
                        getMenuInflater().inflate(R.menu.menu_archive_row, popup.getMenu());
                        // Position and page are captured when the menu opens and reused when an
                        // item is picked.
                        final int pos = getAdapterPosition();
                        if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                            return;
                        }
                        final SavedPage pd = records.get(pos);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                return onMenuItem(pos, pd, menuItem);
                            }
                        });
                        popup.show();
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = getAdapterPosition();
                        if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                            return;
                        }
                        SavedPage item = records.get(pos);
                        // In selection mode a tap toggles the page. If that removes the last
                        // selected item, every row is refreshed so each shows its menu button
                        // again; otherwise only this row is redrawn.
                        if (selectedItems.size() > 0) {
                            if (selectedItems.containsKey(item.getId()))
                                selectedItems.remove(item.getId());
                            else
                                selectedItems.put(item.getId(), item);
                            if (selectedItems.size() > 0) {
                                notifyItemChanged(pos);
                            } else {
                                notifyDataSetChanged();
                            }
                            toggleMultiSelect();
                        } else {
                            // Outside selection mode a tap opens the preview.
                            handleAction(ACTION_VIEW, pos, item);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press only starts selection mode; while a selection exists, the
                        // event is returned unconsumed.
                        if (selectedItems.size() > 0) return false;
                        int pos = getAdapterPosition();
                        if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                            return true;
                        }
                        SavedPage item = records.get(pos);
                        selectedItems.put(item.getId(), item);
                        // Full refresh, because entering selection mode hides the menu button on
                        // every row.
                        notifyDataSetChanged();
                        toggleMultiSelect();
                        return true;
                    }
                });
            }

            /**
             * Passes the popup item's id on as the action and always reports the click as handled.
             */
            private boolean onMenuItem(int position, SavedPage ld, MenuItem item) {
                handleAction(item.getItemId(), position, ld);
                return true;
            }

        }
    }
}
