/*
 * Shows the stored hosts sources in a RecyclerView and lets the user add, edit, check and delete
 * them. On create, LoadHostsTask reads the store in the background and onHostsLoaded fills the
 * adapter. The adapter's list is the shared state that the dialog, popup and task classes read and
 * change through the public fields here. Every store write runs off the UI thread, and each list
 * change is followed by the matching adapter notification and an update of the empty view.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.text.InputType;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.HostEntry;
import app.download.JsonHelper;

import carbon.widget.CheckBox;

import idm.internet.download.manager.adm.lite.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Hosts manager
 */
public class HostsSourceManagement extends MyAppCompatActivity {

    public RecyclerView recyclerView;
    public TextView noRecordsView;
    public View progressView;

    public HostsAdapter adapter;

    /**
     * Kept so onDestroy can cancel the load.
     */
    public LoadHostsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts empty and the load task fills it; the progress wheel and empty view
        // are switched by LoadHostsTask's constructor and by onHostsLoaded.
        setContentView(R.layout.activity_hosts_source_management);

        noRecordsView = findViewById(R.id.noRecords);
        noRecordsView.setTextColor(DownloadUtils.getNoRecordsColor(getApplicationContext()));
        progressView = findViewById(R.id.progressWheel);

        Toolbar toolbar = findViewById(idm.internet.download.manager.adm.lite.R.id.toolbar);
        toolbar.setTitle(getString(R.string.hosts_sources));
        // A failure in setSupportActionBar is ignored, and the navigation icon and back handler
        // below are still set on the toolbar.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }

        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception ignored) {
                }
            }
        });

        recyclerView = findViewById(R.id.hosts_list);
        adapter = new HostsAdapter(new ArrayList<>());
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadTask = new LoadHostsTask(this);
        loadTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        getMenuInflater().inflate(R.menu.hosts_sources, menu);

        // The tint is applied only when the settings give an icon color; otherwise the add icon
        // keeps its own color.
        Integer tint = DownloadUtils.getSettings(getApplicationContext()).getIconColor();
        if (tint != null) {
            MenuItem addItem = menu.findItem(R.id.action_add_host);
            AppUtils.tintMenuItem(addItem, tint);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_host) {
            // The toolbar add opens the dialog in multi-line add mode, with row index -1 and no
            // record, so each line can become a separate new source.
            showHostDialog(-1, null, true);
        }
        return true;
    }

    /**
     * Replaces the whole list with the loaded hosts. A null or empty list adds nothing, so the
     * count stays 0 and the empty view shows.
     */
    public void onHostsLoaded(List<HostEntry> hosts) {
        progressView.setVisibility(View.GONE);

        adapter.clear();
        adapter.addAll(hosts);

        if (adapter.getItemCount() == 0) {
            noRecordsView.setVisibility(View.VISIBLE);
        } else {
            noRecordsView.setVisibility(View.GONE);
        }
    }

    /**
     * A null record means add mode; otherwise the field starts with the record's URL and the title
     * and button say edit. The dialog is not cancelable and does not auto-dismiss, so it stays
     * open until cancel is pressed or SaveHostTask succeeds and dismisses it. rowIndex is passed
     * on only for the row refresh after an edit.
     */
    public final void showHostDialog(int rowIndex, HostEntry record, final boolean multiLine) {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title((record != null ? getString(R.string.action_edit) : getString(R.string.add)) + "!")
                .inputType(multiLine ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_VARIATION_URI)
                .showListener(shown -> {
                    ((MaterialDialog) shown).getInputEditText().setMinLines(8);
                    ((MaterialDialog) shown).getInputEditText().setMaxLines(8);
                })
                .input(multiLine ? getString(R.string.hosts_source_url) + "(" + getString(R.string.one_per_line) + ")" : getString(R.string.hosts_source_url), record != null ? record.getUrl() : "", false, new MaterialDialog.InputCallback() {
                    // Left empty because SaveClickListener reads the field when the positive
                    // button is pressed.
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                    }
                })
                .positiveText(record != null ? getString(R.string.action_edit) : getString(R.string.add))
                .negativeText(getString(R.string.action_cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .onPositive(new SaveClickListener(this,multiLine,record,rowIndex))
                .show();
    }

    /**
     * Reads all stored hosts sources off the UI thread. It holds the activity only weakly, and if
     * that reference is gone the read or the result delivery is skipped.
     */
    public static class LoadHostsTask extends BackgroundTask<Void> {

        public WeakReference<HostsSourceManagement> activityRef;
        public List<HostEntry> hosts;

        public LoadHostsTask(HostsSourceManagement activity) {
            activityRef = new WeakReference<>(activity);

            // Touches views directly, so the task must be built on the UI thread, as onCreate
            // does.
            activity.progressView.setVisibility(View.VISIBLE);
            activity.noRecordsView.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {
            if (activityRef.get() != null) {
                hosts = DownloadStore.getInstance(activityRef.get().getApplicationContext()).getHostSources();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (activityRef.get() != null) {
                activityRef.get().onHostsLoaded(hosts);
            }
        }
    }

    /**
     * Inner adapter over a list it mutates in place. addAll, clear and DeleteHostTask's removal
     * each change the list and then send the matching range notification, so positions in the
     * RecyclerView stay aligned with the list.
     */
    public class HostsAdapter extends RecyclerView.Adapter<HostsAdapter.HostViewHolder> {

        public final List<HostEntry> hosts;

        public HostsAdapter(List<HostEntry> hosts) {
            this.hosts = hosts;
        }

        public class HostViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public View moreLayout;

            public HostViewHolder(View rowView) {
                super(rowView);

                checkBox = rowView.findViewById(R.id.selection);

                moreLayout = rowView.findViewById(R.id.moreLayout);
            }

        }

        @Override
        public int getItemCount() {
            return hosts.size();
        }

        @Override
        public HostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = HostsSourceManagement.this.getLayoutInflater().inflate(R.layout.hosts_source_row, parent, false);

            final HostViewHolder holder = new HostViewHolder(rowView);

            // Click listeners are attached once per holder and look up the row position only at
            // click time, so they still point at the right row after rows move.
            holder.checkBox.setOnClickListener((view) -> {
                onSelectionChanged(holder, view);
            });

            holder.moreLayout.setOnClickListener(new RowMoreClickListener(HostsSourceManagement.this, this, holder));

            return holder;
        }

        @Override
        public void onBindViewHolder(HostViewHolder holder, int position) {
            HostEntry host = hosts.get(position);
            holder.checkBox.setText(host.getUrl());
            holder.checkBox.setChecked(host.isChecked());
        }

        private void onSelectionChanged(HostViewHolder holder, View v) {
            int pos = holder.getAdapterPosition();
            // A row that was removed or not yet laid out has no position, so the click is ignored.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // The checked flag changes in memory at once; the store write runs on JsonHelper's
            // executor with the position captured now, and the row is then rebound.
            hosts.get(pos).setChecked(holder.checkBox.isChecked());
            JsonHelper.getInstance().getExecutor().execute(() -> persistHost(pos));
            notifyItemChanged(pos);
        }

        private void persistHost(int newPos) {
            // Looks up the entry when the executor runs, not when the click happened.
            DownloadStore.getInstance(getApplicationContext()).saveHost(hosts.get(newPos));
        }

        /**
         * A null or empty collection returns without any notification. For example, with 3 rows,
         * adding 2 gives notifyItemRangeInserted(3, 2).
         */
        public void addAll(Collection<HostEntry> newHosts) {
            if(newHosts == null || newHosts.size() <=0){
                return;
            }

            int pos = hosts.size();

            hosts.addAll(newHosts);

            notifyItemRangeInserted(pos, newHosts.size());

            noRecordsView.setVisibility(View.GONE);
        }


        public void clear() {
            // The size is read before clearing so the removal covers the old count; for example, 5
            // rows give notifyItemRangeRemoved(0, 5).
            int size = this.getItemCount();
            hosts.clear();
            notifyItemRangeRemoved(0, size);
        }

        /**
         * Matching uses DownloadUtils.isSameUrl rather than equals, so duplicates follow that
         * helper's rules. SaveHostTask calls this from its background work for each URL it adds.
         */
        public synchronized boolean containsUrl(String url) {
            // empty urls count as present so they are never added
            if (DownloadUtils.isEmpty(url)) {
                return true;
            }

            for (int i = 0; i < hosts.size(); i++) {
                HostEntry host = hosts.get(i);
                if (DownloadUtils.isSameUrl(host.getUrl(), url)) {
                    return true;
                }
            }

            return false;
        }
    }

}
