/*
 * Shows the stored per-site settings records as a searchable, selectable list and lets the user
 * add, edit or delete them. GetData loads all records off the main thread, sorts them by title and
 * hands them to SiteAdapter, which keeps a full list and a filtered visible list. Adding or
 * editing opens WebSiteSettingsActivity for a result, and onActivityResult patches the adapter
 * from the returned record instead of reloading. Deleting runs in a LoadingTask after a
 * confirmation dialog and then reloads through GetData. The search view filters the visible list
 * by title, and row clicks toggle the selection that the toolbar delete action reads.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.ESearchView;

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

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.rengwuxian.materialedittext.ERecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.BackgroundTask;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import app.download.NameComparator;

import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class WebsiteSettingsListActivity extends MyAppCompatActivity
{
    /**
     * Request codes for WebSiteSettingsActivity; onActivityResult uses them to choose between
     * inserting a new row and updating an existing one.
     */
    private static final int INSERT = 1;
    private static final int UPDATE = 2;
    private SiteAdapter adapter;
    private MyTextView noRecord;
    /**
     * Last query applied to the adapter, kept so that repeated listener calls with the same text
     * do not rebuild the visible list.
     */
    private String lastSearchString;
    private MaterialProgressBar mProgressBar;
    /**
     * Add button; GetData hides it while loading and shows it again once the list is filled.
     */
    private View fab;

    /**
     * An empty infos collection means every record, so the toolbar delete with nothing selected
     * asks to delete all. For example, with 5 records and no row ticked, the dialog shows
     * q_delete_all_records and a confirmed Yes calls deleteAll. With both infos and the full list
     * empty, only a message is shown. The selected flag only picks the wording for a non-empty
     * collection.
     */
    private void deleteSettings(final Collection<WebsiteSettingsInfo> infos, final boolean selected)
    {
        if (infos.size() == 0 && adapter.getItemOriginalCount() == 0)
        {
            DownloadUtils.showMessage(this, getString(R.string.nothing_to_delete));
            return;
        }

        // The dialog is not cancelable, so only Yes or No closes it; the store work runs only
        // after Yes.
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .cancelable(false)
                .content(infos.size() == 0 ? R.string.q_delete_all_records :
                        (selected ? R.string.q_delete_selected_records : R.string.q_delete_this_record))
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> new LoadingTask<Void>(WebsiteSettingsListActivity.this)
                {

                    @Override
                    public Void doInBackground() throws Throwable
                    {
                        // an empty collection means delete everything
                        if (infos.size() == 0)
                        {
                            DownloadStore.getInstance(WebsiteSettingsListActivity.this.getApplicationContext()).deleteAll();
                        } else
                        {
                            // Deletion is by id only, so duplicates in infos collapse into one
                            // entry of the set.
                            Set<Long> ids = new HashSet<>(infos.size());
                            for (WebsiteSettingsInfo info : infos)
                            {
                                ids.add(info.getId());
                            }
                            DownloadStore.getInstance(WebsiteSettingsListActivity.this.getApplicationContext()).deleteSiteSettings(ids);
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void item) throws Exception
                    {
                        (new GetData()).execute();
                    }
                }.execute())
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both branches read the returned record, then check with findSettings whether its title
        // still has settings. If the settings exist the row is added or updated. Otherwise the row
        // is removed, which covers the case where the other screen dropped the settings. No
        // returned record leaves the list unchanged.
        if (requestCode == INSERT)
        {
            if (data != null)
            {
                WebsiteSettingsInfo downloadInfo = data.getParcelableExtra("extra_return_object");
                if (downloadInfo != null)
                {
                    // Position 0 puts a newly added row at the top of the visible list, while the
                    // full list stays sorted by title; the next search or reload shows it in
                    // sorted order. Position -1 is out of range, so remove falls back to finding
                    // the row by id.
                    if (DownloadUtils.findSettings(downloadInfo.getTitle()) != null)
                        adapter.add(0, downloadInfo);
                    else
                        adapter.remove(-1, downloadInfo);
                }
            }
        } else if (requestCode == UPDATE)
        {
            if (data != null)
            {
                WebsiteSettingsInfo downloadInfo = data.getParcelableExtra("extra_return_object");
                if (downloadInfo != null)
                {
                    // The value from getState() is passed as the position hint; update and remove
                    // check it against the row's id and search by id when it does not match.
                    if (DownloadUtils.findSettings(downloadInfo.getTitle()) != null)
                        adapter.update(downloadInfo.getState(), downloadInfo);
                    else
                        adapter.remove(downloadInfo.getState(), downloadInfo);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website_settings_list);
        mProgressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        RecyclerView list = (ERecyclerView) findViewById(R.id.list);
        fab = findViewById(R.id.fab);

        noRecord = (MyTextView) findViewById(R.id.noRecord);
        noRecord.setTextColor(DownloadUtils.getPrimaryTextColor(getApplicationContext()));

        // The adapter starts empty and is filled by GetData, started at the end of onCreate.
        adapter = new SiteAdapter(new ArrayList<>());
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no animator, the notify calls in SiteAdapter redraw rows without change animations.
        list.setItemAnimator(null);
        list.setAdapter(adapter);


        toolbar.setTitle(getString(R.string.site_settings_list));
        try
        {
            setSupportActionBar(toolbar);
        } catch (Exception e)
        {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> {
            try
            {
                finish();
            } catch (Exception e)
            {

            }
        });

        // The input callback does nothing; the typed text is read from the dialog's EditText when
        // the positive button is pressed.
        fab.setOnClickListener(view -> new MaterialDialog.Builder(this)
                .title(R.string.title_domain)
                .cancelable(false)
                .inputType(InputType.TYPE_TEXT_VARIATION_URI)
                .input(getString(R.string.title_domain), null, false, (dialog, input) -> {
                })
                .positiveText(R.string.settings)
                .negativeText(R.string.action_cancel)
                .onPositive((dialog, which) -> {
                    try
                    {
                        // The domain is trimmed and normalized before being passed as
                        // extra_domain. Any Throwable from that or from starting the activity is
                        // shown as a message, so the dialog closes without opening the settings
                        // screen.
                        String input = DownloadUtils.normalizeDomain(dialog.getInputEditText().getText().toString().trim());
                        startActivityForResult(new Intent(WebsiteSettingsListActivity.this, WebSiteSettingsActivity.class)
                                .putExtra("extra_domain", input), INSERT);
                    } catch (Throwable e)
                    {
                        DownloadUtils.showMessage(this, e.getMessage());
                    }

                })
                .show());

        (new GetData()).execute();
    }

    /**
     * Rebuilds the menu, tints the search and delete icons when an icon color is configured,
     * styles the search field, and wires the search listeners to SiteAdapter.search. Returning
     * true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_site_settings_list, menu);

        Integer iconColor = DownloadUtils.getAppSettings(getApplicationContext()).getIconColor();

        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (iconColor != null)
        {
            AppUtils.tintMenuItem(searchItem, iconColor, true);
            AppUtils.tintMenuItem(menu.findItem(R.id.action_delete), iconColor, true);
        }

        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
        Integer textColor = DownloadUtils.getAppSettings(getApplicationContext()).getTextColor();
        if (textColor != null)
            DownloadUtils.setEditTextColor(editText, textColor);

        try
        {
            if (iconColor != null)
            {
                ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
                if (searchClose != null)
                    searchClose.setColorFilter(iconColor);
                if (editText != null)
                {
                    // With iconColor 0xFF336699 the hint color becomes 0xFF336699 & 0x80ffffff =
                    // 0x80336699, the same RGB with alpha 0x80.
                    editText.setTextColor(iconColor);
                    // hint uses the same color at half opacity
                    editText.setHintTextColor(iconColor & 0x80ffffff);
                }
            }
        } catch (Throwable ignored)
        {
        }
        // If the search text field is not found, the hint is set through the SearchView instead.
        if (editText != null)
        {
            editText.setHint(R.string.hint_search);
            if (iconColor == null)
                editText.setHintTextColor(editText.getCurrentTextColor() & 0x80ffffff);
        } else
        {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String s)
            {
                // Collapses done in code are ignored so they do not change the current filter.
                if (searchView.isProgrammaticCollapse())
                    return true;
                // The list is rebuilt only when the text differs from the last applied query.
                if (!DownloadUtils.areEqual(s, lastSearchString))
                {
                    lastSearchString = s;
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s)
            {
                if (searchView.isProgrammaticCollapse())
                    return true;
                if (!DownloadUtils.areEqual(s, lastSearchString))
                {
                    lastSearchString = s;
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });
        // Both expanding and collapsing clear a non-empty query, so the search view always starts
        // and ends with the full list visible.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                if (searchView.isProgrammaticCollapse())
                    return true;
                if (!TextUtils.isEmpty(lastSearchString))
                {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                if (searchView.isProgrammaticCollapse())
                    return true;
                if (!TextUtils.isEmpty(lastSearchString))
                {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Only the delete item is handled, using the rows ticked by row clicks; every item is reported
     * as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_delete)
            deleteSettings(adapter.getSelectedItems(), true);

        return true;
    }

    /**
     * Runs on creation and after each delete. onPreExecute clears the adapter and shows the
     * progress bar; doInBackground reads all settings and sorts them by title with NameComparator;
     * onPostExecute hides the progress bar and replaces both adapter lists with the result.
     */
    public class GetData extends BackgroundTask<List<WebsiteSettingsInfo>>
    {
        @Override
        public void onPreExecute()
        {
            mProgressBar.setVisibility(View.VISIBLE);
            noRecord.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            adapter.clear();
        }

        @Override
        public List<WebsiteSettingsInfo> doInBackground()
        {
            List<WebsiteSettingsInfo> infoList = new ArrayList<>(DownloadUtils.getAllSettings(false).values());
            final NameComparator comparator = new NameComparator();
            Collections.sort(infoList, (o1, o2) -> comparator.compare(o1.getTitle(), o2.getTitle()));
            return infoList;
        }

        @Override
        public void onPostExecute(List<WebsiteSettingsInfo> downloadInfoList)
        {
            mProgressBar.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            adapter.replace(downloadInfoList);
        }
    }

    /**
     * Keeps two lists: originalValues holds every loaded record and values holds the rows on
     * screen, which are a filtered subset while a search is active. Every change method updates
     * originalValues and then values, sending RecyclerView notifications for values only. Rows are
     * matched by getId() and not by position.
     */
    public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.ViewHolder>
    {

        /**
         * The constructor keeps the passed list itself as the visible list and copies it into
         * originalValues.
         */
        private final List<WebsiteSettingsInfo> values;
        private final List<WebsiteSettingsInfo> originalValues;

        public SiteAdapter(List<WebsiteSettingsInfo> values)
        {
            this.values = values;
            originalValues = new ArrayList<>(values);
        }

        /**
         * Upserts by id. In the full list a known id is replaced in place; a new one is appended
         * and the list is re-sorted by title. In the visible list a known id is replaced in place;
         * otherwise the item goes in at position when 0 <= position < size, or at the end. For
         * example, add(0, x) on three visible rows inserts x at index 0.
         */
        public void add(int position, WebsiteSettingsInfo item)
        {
            int ix = -1;
            for (int i = 0; i < originalValues.size(); i++)
            {
                if (originalValues.get(i).getId() == item.getId())
                {
                    ix = i;
                    break;
                }
            }
            if (ix != -1)
            {
                originalValues.set(ix, item);
            } else
            {
                originalValues.add(item);
                final NameComparator comparator = new NameComparator();
                Collections.sort(originalValues, (o1, o2) -> comparator.compare(o1.getTitle(), o2.getTitle()));
            }

            ix = -1;
            for (int i = 0; i < values.size(); i++)
            {
                if (values.get(i).getId() == item.getId())
                {
                    ix = i;
                    break;
                }
            }
            if (ix != -1)
            {
                values.set(ix, item);
                notifyItemChanged(ix);
            } else if (position >= 0 && position < values.size())
            {
                values.add(position, item);
                notifyItemInserted(position);
            } else
            {
                values.add(item);
                notifyItemInserted(values.size() - 1);
            }
        }

        /**
         * Empties both lists; the removal notification is sent only when rows existed. The
         * empty-state text then shows, because the visible list is now empty.
         */
        public void clear()
        {
            int count = values.size();
            originalValues.clear();
            values.clear();
            if (count > 0)
                notifyItemRangeRemoved(0, count);
            setVisibility(noRecord, values.size() != 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount()
        {
            return values.size();
        }

        /**
         * Counts the full list, so deleteSettings still sees records while a search hides them
         * all.
         */
        public int getItemOriginalCount()
        {
            return originalValues.size();
        }

        /**
         * Only visible rows are checked, so a ticked row hidden by the current search is not
         * included.
         */
        public List<WebsiteSettingsInfo> getSelectedItems()
        {
            List<WebsiteSettingsInfo> list = new ArrayList<>(values.size());
            for (WebsiteSettingsInfo info : values)
                if (info.isSelected())
                    list.add(info);
            return list;
        }

        /**
         * Returns the live visible list, not a copy.
         */
        public List<WebsiteSettingsInfo> getValues()
        {
            return values;
        }

        /**
         * Compares sizes only, so a query that matches every record counts as unfiltered.
         */
        public boolean isFiltered()
        {
            return originalValues.size() != values.size();
        }

        /**
         * Removes the id from the full list, then from the visible list. The position hint is
         * tried first and used only if that row has the same id; otherwise the visible list is
         * searched by id. An id that is found nowhere changes nothing.
         */
        public void remove(int position, WebsiteSettingsInfo item)
        {
            int ix = -1;
            for (int i = 0; i < originalValues.size(); i++)
            {
                if (originalValues.get(i).getId() == item.getId())
                {
                    ix = i;
                    break;
                }
            }
            if (ix != -1)
                originalValues.remove(ix);

            boolean searchId = true;
            if (position >= 0 && position < values.size())
            {
                if (values.get(position).getId() == item.getId())
                {
                    values.remove(position);
                    notifyItemRemoved(position);
                    searchId = false;
                }
            }
            if (searchId)
            {
                ix = -1;
                for (int i = 0; i < values.size(); i++)
                {
                    if (values.get(i).getId() == item.getId())
                    {
                        ix = i;
                        break;
                    }
                }
                if (ix != -1)
                {
                    values.remove(ix);
                    notifyItemRemoved(ix);
                }
            }
        }

        /**
         * Clears both lists and fills each with the new records; a null or empty list leaves them
         * empty and shows the empty-state text. Any active query is not reapplied here.
         */
        public void replace(List<WebsiteSettingsInfo> newList)
        {
            int count = values.size();
            originalValues.clear();
            values.clear();
            if (count > 0)
                notifyItemRangeRemoved(0, count);

            if (newList != null && newList.size() > 0)
            {
                originalValues.addAll(newList);
                values.addAll(newList);
                notifyItemRangeInserted(0, newList.size());
            }

            setVisibility(noRecord, values.size() != 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Rebuilds the visible list from the full list: null or empty text restores every record,
         * and any other text keeps records whose title contains it, ignoring case. For example,
         * "EXA" keeps "example.com" but not "test.org". All old rows are reported removed and all
         * new rows inserted.
         */
        public void search(String text)
        {
            int count = values.size();
            values.clear();
            if (count > 0)
                notifyItemRangeRemoved(0, count);
            if (TextUtils.isEmpty(text))
            {
                values.addAll(originalValues);
            } else
            {
                String lowerText = text.toLowerCase();
                List<WebsiteSettingsInfo> list = new ArrayList<>(originalValues.size());
                for (WebsiteSettingsInfo item : originalValues)
                {
                    if (item.getTitle().toLowerCase().contains(lowerText)) list.add(item);
                }
                values.addAll(list);
                list.clear();
            }
            if (values.size() > 0) notifyItemRangeInserted(0, values.size());

            setVisibility(noRecord, values.size() != 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Same lookup as remove, but the record is replaced in place and the row reported changed.
         * A record whose id is in neither list is ignored rather than added.
         */
        public void update(int position, WebsiteSettingsInfo item)
        {
            int ix = -1;
            for (int i = 0; i < originalValues.size(); i++)
            {
                if (originalValues.get(i).getId() == item.getId())
                {
                    ix = i;
                    break;
                }
            }
            if (ix != -1)
                originalValues.set(ix, item);

            boolean searchId = true;

            if (position >= 0 && position < values.size())
            {
                if (values.get(position).getId() == item.getId())
                {
                    values.set(position, item);
                    notifyItemChanged(position);
                    searchId = false;
                }
            }
            if (searchId)
            {
                ix = -1;
                for (int i = 0; i < values.size(); i++)
                {
                    if (values.get(i).getId() == item.getId())
                    {
                        ix = i;
                        break;
                    }
                }
                if (ix != -1)
                {
                    values.set(ix, item);
                    notifyItemChanged(ix);
                }
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // The title goes on the checkbox label and the checkbox shows the record's selection
            // flag, which row clicks toggle.
            WebsiteSettingsInfo info = values.get(position);
            holder.domain.setText(info.getTitle());
            holder.domain.setChecked(info.isSelected());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.row_site_settings_list, parent, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public CheckBox domain;
            public View action;

            public ViewHolder(View itemView)
            {
                super(itemView);

                domain = (CheckBox) itemView.findViewById(R.id.domain);
                action = itemView.findViewById(R.id.action);

                // Shows the row's edit and delete menu. The position and record are captured when
                // the menu opens; the click is ignored if the row is no longer bound to a
                // position.
                action.setOnClickListener(view -> {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    PopupMenu menu = new PopupMenu(WebsiteSettingsListActivity.this, view);
                    getMenuInflater().inflate(R.menu.menu_site_settings_row, menu.getMenu());
                    final WebsiteSettingsInfo info = values.get(position);
                    menu.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == R.id.action_edit)
                        {
                            // The position and selection go along with the domain so the result
                            // can be matched back to this row on UPDATE.
                            startActivityForResult(new Intent(WebsiteSettingsListActivity.this, WebSiteSettingsActivity.class)
                                    .putExtra("extra_domain", info.getTitle())
                                    .putExtra("ext_position", position)
                                    .putExtra("ext_selected", info.isSelected()), UPDATE);
                        } else if (item.getItemId() == R.id.action_delete)
                        {
                            // The single record is wrapped in a list so the collection is never
                            // empty, because an empty one would mean delete everything.
                            deleteSettings(new ArrayList<>(Collections.singletonList(info)), false);
                        }
                        return true;
                    });
                    menu.show();
                });
                // Tapping a row flips its selection flag and rebinds it, so the checkbox reflects
                // the change and getSelectedItems picks it up for the toolbar delete.
                itemView.setOnClickListener(view -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    WebsiteSettingsInfo info = values.get(position);
                    info.setSelected(!info.isSelected());
                    notifyItemChanged(position);
                });

            }
        }
    }
}
