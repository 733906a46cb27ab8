package idm.internet.download.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.otto.Subscribe;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.utils.RecreateDownloadListEvent;
import acr.browser.lightning.view.FileNameView;
import app.download.BackgroundTask;
import app.download.DownloadCallback;
import app.download.DownloadInfoComparator;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.ItemPopupMenu;
import app.download.LoadingTask;
import app.download.MainActivityMembersInjector;
import app.download.StorageFile;
import idm.internet.download.manager.adm.lite.R;

/**
 * The launcher screen: the list of stored downloads with their state, speed and progress. Rows
 * follow the service's broadcasts; the menu hands start/pause/toggle to DownloadService.
 */
public class MainActivity extends MyAppCompatActivity implements DownloadCallback {

    public static final String ACTION_DOWNLOAD_BROAD_CAST = "idm.internet.download.manager.adm.lite:action_download_broad_cast";
    public static final String ACTION_DOWNLOAD_BROAD_CAST_MULTI = "idm.internet.download.manager.adm.lite:action_download_broad_cast_multi";
    public static final String ACTION_DOWNLOAD_FINISHED = "idm.internet.download.manager.adm.lite:action_download_finished";
    public static final String ACTION_DOWNLOAD_FINISHED_MINIMAL = "idm.internet.download.manager.adm.lite:action_download_finished_minimal";
    public static final String ACTION_DOWNLOAD_STATE = "idm.internet.download.manager.adm.lite:action_download_state_broad_cast";
    public static final String ACTION_DOWNLOAD_STATE_MINIMAL = "idm.internet.download.manager.adm.lite:action_download_state_broad_cast_minimal";
    public static final String ACTION_DOWNLOAD_ROW_INSERTED = "idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED";
    public static final String ACTION_SERVICE_STOPPED = "idm.internet.download.manager.adm.lite:action_service_stopped";

    public HistoryDatabase historyDatabase;

    private final AtomicBoolean urlEdited = new AtomicBoolean(false);
    private final AtomicInteger updateAttempts = new AtomicInteger(0);
    private volatile StorageFile downloadFile;
    private MaterialDialog pendingDialog;
    public DownloadMenu downloadMenu;
    private boolean receiverRegistered;

    /** The flag the add-download dialog's fields set once the user typed a link of their own. */
    public static AtomicBoolean getUrlEditedFlag(MainActivity activity) {
        return activity.urlEdited;
    }

    public static void updateThreadViews(MainActivity activity, View leftRow, View rightRow, DownloadInfo info, ThreadInfo threadInfo) {
        activity.updateThreadView(leftRow, rightRow, info, threadInfo);
    }

    /**
     * The parts row (left) is shown for a link that takes ranges, the upload row (right) for a
     * torrent; a link still unknown (no part yet) shows neither.
     */
    public void updateThreadView(View leftRow, View rightRow, DownloadInfo info, ThreadInfo threadInfo) {
        boolean torrent = info != null && info.isTorrentInfo();
        if (leftRow != null) {
            leftRow.setVisibility(!torrent && info != null && threadInfo != null && info.isResumable() ? View.VISIBLE : View.GONE);
        }
        if (rightRow != null) {
            rightRow.setVisibility(torrent ? View.VISIBLE : View.GONE);
        }
    }

    public StorageFile getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(StorageFile downloadFile) {
        this.downloadFile = downloadFile;
    }

    public AtomicInteger getUpdateAttempts() {
        return updateAttempts;
    }

    /** The update download goes on while this screen lives. */
    public boolean isUpdateEnabled() {
        return !isActivityDestroyed() && !isFinishing();
    }

    public void setPendingDialog(MaterialDialog dialog) {
        this.pendingDialog = dialog;
    }

    /** Opens the add-download screen again, when no dialog is pending. */
    public void reopenDialog() {
        if (pendingDialog != null || isActivityDestroyed()) {
            return;
        }
        startActivity(new Intent(this, Downloader.class));
    }

    /**
     * The download-location spinner: the chosen type's folder goes to the location field, and the
     * spinner keeps the chosen index.
     */
    public void onDownloadSpinnerItemClick(Integer[] types, MaterialBetterSpinner spinner, StringBuilder firstBuilder,
                                           StringBuilder secondBuilder, DownloadInfo info, MaterialEditText editText,
                                           AdapterView adapterView, View view, int position, long id) {
        spinner.setSelectedIndex(position);
        if (types == null || position < 0 || position >= types.length) {
            return;
        }
        String folder = DownloadUtils.getFolderForType(getApplicationContext(), DownloadUtils.getDir(), types[position], false);
        if (folder != null) {
            editText.setText(folder);
        }
    }

    private MaterialDialog addDialog;

    /**
     * Shows this screen's add-download dialog for a prepared download (a link picked in the media
     * or multi-post dialogs): its link, file name and folder. Start stores the download and hands
     * it to the service, add only stores it; the list is refreshed after either. A silent call
     * stores it at once without a dialog (start decides whether it starts), a cancelled flow shows
     * nothing, and a null url keeps the download's own link.
     */
    public void startDownload(DownloadInfo info, List<ThreadInfo> threadInfos, AtomicBoolean cancelled, boolean silent,
                              String url, String fileName, boolean start, boolean showDialog, boolean allowChangeName) {
        if (cancelled != null && cancelled.get()) {
            return;
        }
        if (url != null) {
            info.setUrl(url);
        }
        if (silent) {
            new AddTask(info, threadInfos, null, start, info.getUrl(),
                    DownloadUtils.isNullOrEmpty(fileName) ? info.getFileName() : fileName, info.getFolder()).execute();
            return;
        }
        if (addDialog != null) {
            try {
                addDialog.dismiss();
            } catch (Throwable ignore) {
            }
        }
        View view = getLayoutInflater().inflate(R.layout.new_download, null);
        final MaterialEditText linkInput = (MaterialEditText) view.findViewById(R.id.link);
        final MaterialEditText locationInput = (MaterialEditText) view.findViewById(R.id.location);
        final FileNameView fileNameView = (FileNameView) view.findViewById(R.id.file_name_layout);
        TextView statusView = (TextView) view.findViewById(R.id.download_location);
        if (info.getUrl() != null) {
            linkInput.setText(info.getUrl());
        }
        if (fileName != null) {
            fileNameView.setFileName(fileName);
        }
        fileNameView.setEnabled(allowChangeName);
        locationInput.setText(info.getFolder());
        locationInput.addTextChangedListener(new LocationTextWatcher(this, statusView, locationInput, info));
        updateThreadView(view.findViewById(R.id.threadLL), view.findViewById(R.id.upLimitLL), info,
                threadInfos != null && threadInfos.size() > 0 ? threadInfos.get(0) : null);

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_new_download)
                .customView(view, true)
                .autoDismiss(false)
                .positiveText(R.string.start)
                .negativeText(R.string.add)
                .neutralText(R.string.action_cancel)
                .onPositive((d, which) -> new AddTask(info, threadInfos, d, true, DownloadUtils.getText(linkInput),
                        fileNameView.getFileNameWithExtension(), DownloadUtils.getText(locationInput)).execute())
                .onNegative((d, which) -> new AddTask(info, threadInfos, d, false, DownloadUtils.getText(linkInput),
                        fileNameView.getFileNameWithExtension(), DownloadUtils.getText(locationInput)).execute())
                .onNeutral((d, which) -> d.dismiss())
                .build();
        addDialog = dialog;
        if (showDialog) {
            dialog.show();
        }
    }

    /** A link picked in a media or multi-post dialog opens this screen's add-download dialog. */
    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> threadInfos, String fileName, boolean allowChangeName) {
        startDownload(info, threadInfos, new AtomicBoolean(false), false, null, fileName, false, true, allowChangeName);
    }

    /** Downloads added from a multi-post dialog show up in the list at once. */
    @Override
    public void onFinish(boolean success) {
        if (success) {
            new RefreshTask(false, false).execute();
        }
    }

    /** The list stays as it is when a link dialog is cancelled or closed. */
    @Override
    public void onCancel() {
        if (downloadMenu != null) {
            downloadMenu.setLoading(false);
        }
    }

    @Override
    public void onDismiss() {
        if (downloadMenu != null) {
            downloadMenu.setLoading(false);
        }
    }

    /**
     * Stores the download with the dialog's link, name and folder, starts it in the service when
     * asked to, and refreshes the list.
     */
    public class AddTask extends LoadingTask<DownloadInfo> {

        public final DownloadInfo info;
        public final List<ThreadInfo> threadInfos;
        public final MaterialDialog dialog;
        public final boolean start;
        public final String link;
        public final String name;
        public final String folder;

        public AddTask(DownloadInfo info, List<ThreadInfo> threadInfos, MaterialDialog dialog, boolean start,
                       String link, String name, String folder) {
            super(MainActivity.this);
            this.info = info;
            this.threadInfos = threadInfos;
            this.dialog = dialog;
            this.start = start;
            this.link = link;
            this.name = name;
            this.folder = folder;
        }

        @Override
        public DownloadInfo doInBackground() throws Throwable {
            return Downloader.addDownload(MainActivity.this, info, threadInfos, start, link, name, folder);
        }

        @Override
        public void onSuccess2(DownloadInfo result) throws Exception {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Throwable ignore) {
                }
            }
            new RefreshTask(false, false).execute();
        }
    }

    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || downloadMenu == null) {
                return;
            }
            try {
                if (ACTION_DOWNLOAD_BROAD_CAST.equals(action) || ACTION_DOWNLOAD_FINISHED.equals(action)
                        || ACTION_DOWNLOAD_FINISHED_MINIMAL.equals(action)) {
                    DownloadInfo info = intent.getParcelableExtra("extra_download_info");
                    if (info != null) {
                        downloadMenu.updateItem(info);
                    }
                } else if (ACTION_DOWNLOAD_BROAD_CAST_MULTI.equals(action)) {
                    ArrayList<Parcelable> list = intent.getParcelableArrayListExtra("extra_download_info_list");
                    if (list != null) {
                        for (Parcelable item : list) {
                            downloadMenu.updateItem((DownloadInfo) item);
                        }
                    }
                } else if (ACTION_DOWNLOAD_STATE.equals(action) || ACTION_DOWNLOAD_STATE_MINIMAL.equals(action)
                        || ACTION_DOWNLOAD_ROW_INSERTED.equals(action)) {
                    new RefreshTask(false).execute();
                } else if (ACTION_SERVICE_STOPPED.equals(action)) {
                    if (intent.getBooleanExtra("close_app", false)) {
                        finish();
                    } else {
                        new RefreshTask(false).execute();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MainActivityMembersInjector.create(BrowserApp.getAppComponent().provider(HistoryDatabase.class)).injectMembers(this);
        } catch (Throwable ignore) {
        }
        setContentView(R.layout.activity_main);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.download_list);
        if (fragment instanceof DownloadMenu) {
            downloadMenu = (DownloadMenu) fragment;
        } else {
            downloadMenu = new DownloadMenu();
            getSupportFragmentManager().beginTransaction().replace(R.id.download_list, downloadMenu).commitNow();
        }
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_BROAD_CAST);
        filter.addAction(ACTION_DOWNLOAD_BROAD_CAST_MULTI);
        filter.addAction(ACTION_DOWNLOAD_FINISHED);
        filter.addAction(ACTION_DOWNLOAD_FINISHED_MINIMAL);
        filter.addAction(ACTION_DOWNLOAD_STATE);
        filter.addAction(ACTION_DOWNLOAD_STATE_MINIMAL);
        filter.addAction(ACTION_DOWNLOAD_ROW_INSERTED);
        filter.addAction(ACTION_SERVICE_STOPPED);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        receiverRegistered = true;
        try {
            BrowserApp.getBus(this).register(this);
        } catch (Throwable ignore) {
        }
        if (savedInstanceState == null) {
            // the sync of settings and filter lists, once a start
            app.download.AppUtils.startServiceSafely(this, new Intent(this, CheckAppVersion.class));
        }
    }

    /** Settings that change the rows (progress height, full names ...) rebuild the list. */
    @Subscribe
    public void onRecreateDownloadList(RecreateDownloadListEvent event) {
        if (downloadMenu != null && downloadMenu.listView != null) {
            downloadMenu.adapter = downloadMenu.new DownloadAdapter();
            downloadMenu.listView.setAdapter(downloadMenu.adapter);
        }
        new RefreshTask(false).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        new RefreshTask(false).execute();
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Throwable ignore) {
            }
            receiverRegistered = false;
        }
        try {
            BrowserApp.getBus(this).unregister(this);
        } catch (Throwable ignore) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_add_download, Menu.NONE, R.string.add_new_download);
        menu.add(Menu.NONE, R.id.action_start_all, Menu.NONE, R.string.start_all);
        menu.add(Menu.NONE, R.id.action_stop_all, Menu.NONE, R.string.stop_all);
        menu.add(Menu.NONE, R.id.action_toggle_all, Menu.NONE, R.string.start_pause_all_downloads);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_download) {
            startActivity(new Intent(this, Downloader.class));
            return true;
        } else if (id == R.id.action_start_all) {
            DownloadService.startAll(getApplicationContext(), DownloadUtils.getSettings(getApplicationContext()).getSortOrder(false));
            return true;
        } else if (id == R.id.action_stop_all) {
            DownloadService.pauseAll(getApplicationContext());
            return true;
        } else if (id == R.id.action_toggle_all) {
            DownloadService.toggleAll(getApplicationContext());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the stored downloads off the UI thread and shows them in the list; with showLoader the
     * list shows its progress bar meanwhile.
     */
    public class RefreshTask extends BackgroundTask<List<DownloadInfo>> {

        public final boolean scrollToTop;
        public final boolean showLoader;

        public RefreshTask(boolean scrollToTop) {
            this(scrollToTop, false);
        }

        public RefreshTask(boolean scrollToTop, boolean showLoader) {
            this.scrollToTop = scrollToTop;
            this.showLoader = showLoader;
        }

        @Override
        public void onPreExecute() {
            if (showLoader && downloadMenu != null) {
                downloadMenu.setLoading(true);
            }
        }

        @Override
        public List<DownloadInfo> doInBackground() throws Throwable {
            List<DownloadInfo> infos = new ArrayList<>(DownloadManager.getInstance().getAllInfos(getApplicationContext()));
            Collections.sort(infos, new DownloadInfoComparator(DownloadUtils.getSettings(getApplicationContext()).getSortOrder(false)));
            return infos;
        }

        @Override
        public void onPostExecute(List<DownloadInfo> infos) {
            if (isActivityDestroyed() || downloadMenu == null) {
                return;
            }
            downloadMenu.setLoading(false);
            downloadMenu.setItems(infos, scrollToTop);
        }

        @Override
        public void onError(Throwable throwable) {
            if (downloadMenu != null) {
                downloadMenu.setLoading(false);
            }
            throwable.printStackTrace();
        }
    }

    /**
     * Handler of the URL-history popup of a link field: shows the stored links for the field and
     * puts the picked one into it.
     */
    public class UrlHistoryHandler implements View.OnClickListener {

        public final MaterialEditText input;

        public UrlHistoryHandler(MaterialEditText input) {
            this.input = input;
        }

        @Override
        public void onClick(View view) {
            new LoadingTask<List<String>>(MainActivity.this) {
                @Override
                public List<String> doInBackground() throws Throwable {
                    List<String> urls = new ArrayList<>();
                    java.util.Set<String> removed = DownloadManager.getInstance().getDatabase().getRemovedUrls();
                    for (DownloadInfo info : DownloadManager.getInstance().getAllInfos(getApplicationContext())) {
                        String url = info.getUrl();
                        if (!DownloadUtils.isNullOrEmpty(url) && !urls.contains(url) && !removed.contains(url)) {
                            urls.add(url);
                        }
                    }
                    return urls;
                }

                @Override
                public void onSuccess2(List<String> urls) throws Exception {
                    if (urls == null || urls.isEmpty()) {
                        DownloadUtils.showToast(getApplicationContext(), getString(R.string.no_records_found));
                        return;
                    }
                    new ItemPopupMenu(MainActivity.this, view, urls, null, new DialogListCallback(UrlHistoryHandler.this, input)).show();
                }
            }.execute();
        }
    }

    /**
     * The download list and the menu of each row: start, pause, restart and delete of one download.
     */
    public static class DownloadMenu extends Fragment {

        public final List<DownloadInfo> items = new ArrayList<>();
        public ListView listView;
        public TextView emptyView;
        public ProgressBar progressBar;
        public DownloadAdapter adapter;

        public static void refresh(DownloadMenu menu, boolean scrollToTop, boolean showLoader) {
            Activity activity = menu.getLifecycleActivity();
            if (activity instanceof MainActivity && !((MainActivity) activity).isActivityDestroyed()) {
                ((MainActivity) activity).new RefreshTask(scrollToTop, showLoader).execute();
            }
        }

        public Activity getLifecycleActivity() {
            return getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.download_list, container, false);
            listView = (ListView) view.findViewById(R.id.list);
            emptyView = (TextView) view.findViewById(R.id.empty);
            progressBar = (ProgressBar) view.findViewById(R.id.progressWheel);
            adapter = new DownloadAdapter();
            listView.setAdapter(adapter);
            listView.setEmptyView(emptyView);
            listView.setOnItemClickListener((parent, row, position, id) -> showMenu(row, adapter.getItem(position)));
            return view;
        }

        public void setLoading(boolean loading) {
            if (progressBar != null) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }

        public void setItems(List<DownloadInfo> infos, boolean scrollToTop) {
            items.clear();
            if (infos != null) {
                items.addAll(infos);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (scrollToTop && listView != null) {
                    listView.setSelection(0);
                }
            }
        }

        /** Puts the service's copy of a download in place of the shown one (same key). */
        public void updateItem(DownloadInfo info) {
            for (int i = 0; i < items.size(); i++) {
                if (DownloadUtils.isSameText(items.get(i).getKey(), info.getKey())) {
                    items.set(i, info);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
            refresh(this, false, false);
        }

        public void showMenu(View anchor, DownloadInfo info) {
            PopupMenu popup = new PopupMenu(getLifecycleActivity(), anchor);
            Menu menu = popup.getMenu();
            if (info.isInProgress()) {
                menu.add(Menu.NONE, R.id.action_pause, Menu.NONE, R.string.pause);
            } else if (info.isCompleted()) {
                menu.add(Menu.NONE, R.id.action_restart, Menu.NONE, R.string.restart);
            } else {
                menu.add(Menu.NONE, R.id.action_start, Menu.NONE, R.string.start);
                menu.add(Menu.NONE, R.id.action_restart, Menu.NONE, R.string.restart);
            }
            menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, R.string.action_delete);
            popup.setOnMenuItemClickListener(item -> onMenuItemClick(item, info));
            popup.show();
        }

        public boolean onMenuItemClick(MenuItem item, DownloadInfo info) {
            Activity activity = getLifecycleActivity();
            int id = item.getItemId();
            Confirmation confirmation = new Confirmation(this);
            if (id == R.id.action_start) {
                confirmation.confirm(info, false);
            } else if (id == R.id.action_restart) {
                confirmation.confirm(info, true);
            } else if (id == R.id.action_pause) {
                DownloadService.pauseDownload(activity, info);
                refresh(this, false, false);
            } else if (id == R.id.action_delete) {
                new MaterialDialog.Builder(activity)
                        .title(item.getTitle())
                        .content(info.getDisplayName())
                        .positiveText(getString(R.string.action_delete))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog, which) -> {
                            DownloadService.removeDownload(activity, info.getId());
                            items.remove(info);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .show();
            } else {
                return false;
            }
            return true;
        }

        /**
         * Asks before a download is started or restarted; the answer goes to the service.
         */
        public static class Confirmation {

            public final DownloadMenu menu;

            public Confirmation(DownloadMenu menu) {
                this.menu = menu;
            }

            public void confirm(DownloadInfo info, boolean restart) {
                Action action = new Action(this);
                Activity activity = menu.getLifecycleActivity();
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                        .title(info.getDisplayName())
                        .content(restart ? menu.getString(R.string.restart) : menu.getString(R.string.start))
                        .positiveText(menu.getString(R.string.action_yes))
                        .negativeText(menu.getString(R.string.action_no));
                if (restart) {
                    builder.onPositive(new ServiceRestartListener(action, info));
                } else {
                    builder.onPositive(new ConfirmStartListener(action, info));
                }
                builder.show();
            }

            /** One confirmed action; its listeners reach the list through confirmation.menu. */
            public static class Action {

                public final Confirmation confirmation;

                public Action(Confirmation confirmation) {
                    this.confirmation = confirmation;
                }
            }
        }

        /** Rows of the list: name, progress bar and the status line (progress, speed, time left). */
        public class DownloadAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public DownloadInfo getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return items.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.download_row, parent, false);
                DownloadInfo info = getItem(position);
                TextView name = (TextView) row.findViewById(R.id.name);
                ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress);
                TextView status = (TextView) row.findViewById(R.id.status);
                name.setText(info.getDisplayName());
                progress.setProgress(info.getProgressPercent());
                CharSequence line;
                try {
                    line = info.getStatusLine(parent.getContext());
                } catch (Throwable e) {
                    line = info.getSizeText();
                }
                status.setText(line);
                return row;
            }
        }
    }
}
