/*
 * Screen that lists every hosts source used for blocking and shows how many distinct domains they
 * add up to. It lets the user import a local file, rebuild the online list, view, share or delete
 * sources, and change related settings. HostsCountTask is the single path that refills the list:
 * it reads the bundled asset (unless that is disabled) and each source file recorded in the
 * database into one set. It then puts a built-in row followed by the stored sources into
 * HostsAdapter. Each action here that adds or removes a source, or toggles the default list, ends
 * by starting a new HostsCountTask.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.AdBlockRefreshEvent;
import acr.browser.lightning.utils.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.download.BackgroundTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.HostsSource;
import app.download.HostsSource.SourceType;
import app.download.HttpCall;
import app.download.HttpConnection;
import app.download.HttpRequest;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class HostsManagement extends MyAppCompatActivity {

    public Toolbar toolbar;
    public MaterialProgressBar progressWheel;
    public ListView hostsList;
    public HostsAdapter adapter;
    public MyTextView totalCountView;
    public MyTextView noteView;
    public View dividerLine;
    public FloatingActionButton fab;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    public static class HostsRowHolder {
        public MyTextView serial, name, added, count, path;
        public LinearLayout moreLayout;
    }

    /**
     * Adapter over the rows that HostsCountTask fills. It also exposes the activity and copyAsset
     * to the row listeners, which reach them through this adapter.
     */
    public class HostsAdapter extends ArrayAdapter<HostsSource> {

        public final HostsManagement activity;
        /**
         * Computed once, so getView can prefix stored relative paths without calling getFilesDir
         * for every row.
         */
        public final String filesPath;

        public HostsAdapter(List<HostsSource> list) {
            super(HostsManagement.this, 0, list);
            this.activity = HostsManagement.this;
            this.filesPath = activity.getFilesDir().getAbsolutePath();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HostsSource item;
            HostsRowHolder holder;

            item = getItem(position);

            // A null convertView means no recycled row is available, so the layout is inflated
            // once and its holder is attached as the tag. Otherwise the holder from the earlier
            // inflation is reused.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.hosts_row, null, false);
                holder = new HostsRowHolder();
                holder.serial = (MyTextView) convertView.findViewById(R.id.serial);
                holder.added = (MyTextView) convertView.findViewById(R.id.added);
                holder.name = (MyTextView) convertView.findViewById(R.id.name);
                holder.count = (MyTextView) convertView.findViewById(R.id.count);
                holder.path = (MyTextView) convertView.findViewById(com.google.android.material.R.id.path);
                holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);
                convertView.setTag(holder);
            } else {
                holder = (HostsRowHolder) convertView.getTag();
            }

            // Serial numbers are one-based, so position 0 shows as 1.
            holder.serial.setText(String.valueOf(position + 1));
            // Names go through Html.fromHtml because the built-in row's name can carry a font tag
            // that marks it as disabled.
            holder.name.setText(Html.fromHtml(item.getName()));
            holder.added.setText(Html.fromHtml(activity.getString(R.string.added) + ": <b>"
                    + DownloadUtils.formatDate(item.getLastUpdated(), false) + "</b>"));

            // The built-in row's path holds a display label rather than a file name, so only other
            // sources get the files-directory prefix, giving for example filesPath +
            // "/hosts-online.txt".
            if (item.getType() == SourceType.INTERNAL) {
                holder.path.setText(Html.fromHtml(activity.getString(R.string.path)
                        + ": <b>" + item.getPath() + "</b>"));
            } else {
                holder.path.setText(Html.fromHtml(activity.getString(R.string.path)
                        + ": <b>" + filesPath + "/" + item.getPath() + "</b>"));
            }

            // The size is the per-source line count from HostsCountTask, which includes duplicates
            // within that file.
            holder.count.setText(Html.fromHtml(activity.getString(R.string.total_domains,
                    "<b>" + item.getSize() + "</b>")));
            // A new listener is attached on every bind, so the popup always targets the item this
            // possibly recycled row now shows.
            holder.moreLayout.setOnClickListener(new HostsItemClickListener(this, item));
            return convertView;
        }

        /**
         * Copies an asset to dest in 1024-byte chunks until read returns -1, then flushes. A
         * failure while opening or copying is rethrown to the caller, but errors from closing
         * either stream are ignored, so both close attempts run.
         */
        public final void copyAsset(String source, File dest) throws Exception {
            // Initialize the streams
            InputStream is = null;
            OutputStream os = null;

            try {
                is = activity.getAssets().open(source);

                os = new StorageFile(dest).openOutputStream();

                // Transfer bytes from input to output
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } catch (Exception e) {
                throw e;
            } finally {
                // Each stream is checked for null because the failure may come before one or both
                // streams were opened.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ei) {
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception eo) {
                    }
                }
            }
        }
    }

    /**
     * Recounts all sources off the UI thread and refills the adapter. onPreExecute hides the
     * content behind the progress wheel, doInBackground collects rows and counts into fields, and
     * onPostExecute moves them into the adapter and shows the content again. Each run uses a new
     * instance.
     */
    public class HostsCountTask extends BackgroundTask<Void> {

        /**
         * Filled in the background, read once on the UI thread, then cleared.
         */
        public List<HostsSource> sources = new ArrayList<>();
        /**
         * Counts the distinct trimmed, non-blank lines across the asset and every readable source
         * file.
         */
        public long totalUnique = 0;
        /**
         * Stays 0 when the default list is disabled, because the asset is then not read.
         */
        public long internalCount = 0;

        @Override
        public void onPreExecute() {
            progressWheel.setVisibility(View.VISIBLE);
            noteView.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            totalCountView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            hostsList.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {
            try {
                // One set is shared by the asset and all files, so a line found in several sources
                // counts once toward totalUnique.
                Set<String> uniqueDomains = new HashSet<>();
                BufferedReader reader = null;
                String line;

                if (!DownloadUtils.getAppSettings(getApplicationContext()).isDefaultHostsDisabled()) {
                    AssetManager assetManager = getAssets();
                    // A read failure leaves in the set whatever lines were read before it failed.
                    try {
                        reader = new BufferedReader(new InputStreamReader(assetManager.open("hosts.txt")));
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();

                            if (DownloadUtils.isBlank(line)) continue;

                            uniqueDomains.add(line);
                        }
                    } catch (Exception e) {
                    } finally {
                        Utils.close(reader);
                    }

                    // This is taken before any source file is read, so it counts the asset alone;
                    // asset lines a, b, b give 2.
                    internalCount = uniqueDomains.size();
                }

                List<HostsSource> tmpSources = DownloadManager.getInstance().getDatabase().getHostsFiles();
                long lineCount;
                StorageFile file;

                // Each source gets its own lineCount, which counts every non-blank line even when
                // it repeats. With asset lines a, b and one file holding b, c, c, the file's row
                // shows 3 and totalUnique ends at 3 (a, b, c).
                for (HostsSource src : tmpSources) {
                    lineCount = 0;
                    reader = null;
                    try {
                        if (!DownloadUtils.isBlank(src.getPath())) {
                            // Paths are resolved against the files directory, which is where the
                            // import and rebuild steps write their files.
                            file = new StorageFile(getFilesDir(), src.getPath());
                            if (file.exists()) {
                                reader = new BufferedReader(new InputStreamReader(file.openInputStream()));
                                while ((line = reader.readLine()) != null) {
                                    line = line.trim();

                                    if (DownloadUtils.isBlank(line)) continue;

                                    uniqueDomains.add(line);
                                    lineCount++;
                                }
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        Utils.close(reader);
                    }

                    // missing or unreadable files are still listed with the lines counted so far
                    sources.add(new HostsSource(src.getType(), src.getId(), src.getName(),
                            src.getPath(), lineCount, src.getLastUpdated()));
                }

                tmpSources.clear();
                totalUnique = uniqueDomains.size();
                uniqueDomains.clear();
            } catch (Throwable e) {
            }

            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            progressWheel.setVisibility(View.GONE);
            // The adapter is cleared first, so each run replaces the rows instead of appending to
            // them.
            adapter.clear();

            // The built-in row is always first, with id -1, the internal label as its path and
            // internalCount as its size. When the default list is disabled, its name gets an
            // HTML-colored suffix that getView renders.
            adapter.add(new HostsSource(SourceType.INTERNAL, -1,
                    getString(R.string.agent_default) + (DownloadUtils.getAppSettings(getApplicationContext()).isDefaultHostsDisabled() ?
                            " <font color='" + DownloadUtils.getDisabledColor(getApplicationContext()) + "'>(" + getString(R.string.state_disabled) +
                                    ")</font>" : "")
                    , getString(R.string.internal), internalCount, 1503989302000L));

            for (HostsSource source : sources) {
                adapter.add(source);
            }
            sources.clear();

            // totalUnique is shown bolded through HTML.
            totalCountView.setText(Html.fromHtml(getString(R.string.total_unique_domains,
                    "<b>" + totalUnique + "</b>")));

            noteView.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            totalCountView.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            hostsList.setVisibility(View.VISIBLE);

            // Called after all the adds, so the list redraws once with the new rows.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds the views, fills the note, and sets up navigation and the import button, then starts
     * the first count. The list stays empty until that task's onPostExecute runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosts_management);

        progressWheel = (MaterialProgressBar) findViewById(R.id.progressWheel);
        // The wheel is shown before the count task starts, so the screen has a loading state from
        // the start.
        progressWheel.setVisibility(View.VISIBLE);

        toolbar = (Toolbar) findViewById(idm.internet.download.manager.adm.lite.R.id.toolbar);
        hostsList = (ListView) findViewById(R.id.hosts_list);
        totalCountView = (MyTextView) findViewById(R.id.totalCount);
        totalCountView.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));

        noteView = (MyTextView) findViewById(R.id.note);
        dividerLine = (View) findViewById(R.id.line);

        // A trailing period is stripped from the note before ". " is appended, so "Note." becomes
        // "Note. " followed by the extra text, with only one period between them.
        noteView.setText(DownloadUtils.removeTrailing(getString(R.string.hosts_note).trim(), ".").trim()
                + ". " + getString(R.string.hosts_note_extra, getString(R.string.my_app_name)));
        noteView.setTextColor(DownloadUtils.getTextColor(getApplicationContext()));

        fab = (FloatingActionButton) findViewById(R.id.fab);

        adapter = new HostsAdapter(new ArrayList<HostsSource>());

        hostsList.setAdapter(adapter);

        toolbar.setTitle(getString(R.string.hosts_management));

        // A failure in setSupportActionBar is ignored; the title, navigation icon and back
        // listener are still applied to the toolbar itself.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            // ignored.
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {

                }
            }
        });

        // handle clicking in our fab button
        fab.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Opens the folder picker with request code 117. onActivityResult matches the same
                // code and reads the chosen path from the "result" extra.
                try {
                    startActivityForResult(new Intent(getApplicationContext(), FolderPicker.class)
                                    .putExtra("type", 117)
                                    .putExtra("path", DownloadUtils.getDefaultPath()),
                            117);
                } catch (Exception e) {
                }
            }
        });

        new HostsCountTask().execute();
    }

    /**
     * Rebuilds the menu and sets the check states and the auto-rebuild title from the current
     * settings. Each lookup is null-checked in case the inflated menu lacks that item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.host_management, menu);

        MenuItem item = menu.findItem(R.id.action_use_hosts_to_block_website);
        if (item != null) {
            item.setChecked(DownloadUtils.getAppSettings(getApplicationContext())
                    .isHostsBlockingEnabled());
        }

        item = menu.findItem(R.id.action_disable_default_hosts_file);
        if (item != null) {
            item.setChecked(DownloadUtils.getAppSettings(getApplicationContext())
                    .isDefaultHostsDisabled());
        }

        item = menu.findItem(R.id.action_download_rebuild_hosts_auto);
        if (item != null) {
            // A period of 0 or less shows the "never" text in place of a number, while 3 puts "3"
            // in the title.
            int period = DownloadUtils.getAppSettings(getApplicationContext()).getAutoRebuildDays();

            item.setTitle(DownloadUtils.getFormattedString(this, R.string.auto_download_rebuild_hosts_every_x_days,
                    period > 0 ? String.valueOf(period) : "(" + getString(R.string.never) + ")"));
        }

        return true;
    }

    /**
     * Posts an AdBlockRefreshEvent on the app bus once, when the screen closes, for all changes
     * made here. Failures are ignored, so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            BrowserApp.getBus(getApplicationContext())
                    .post(new AdBlockRefreshEvent());
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_use_hosts_to_block_website) {
            // The check state is flipped by hand, because a checkable options item does not toggle
            // itself, and the new state is then stored in the settings.
            item.setChecked(!item.isChecked());
            DownloadUtils.getAppSettings(getApplicationContext())
                    .setHostsBlockingEnabled(getApplicationContext(), item.isChecked());
        } else if (item.getItemId() == R.id.action_disable_default_hosts_file) {
            item.setChecked(!item.isChecked());
            DownloadUtils.getAppSettings(getApplicationContext())
                    .setDefaultHostsDisabled(getApplicationContext(), item.isChecked());
            // The default list changes both the built-in row's count and the total, so the list is
            // recounted.
            new HostsCountTask().execute();
        }  else if (item.getItemId() == R.id.action_manage_whitelist) {
            startActivity(new Intent(this, HostsWhitelistManagement.class));
        } else if (item.getItemId() == R.id.action_hosts_sources) {
            startActivity(new Intent(this, HostsSourceManagement.class));
        } else if (item.getItemId() == R.id.action_download_rebuild_hosts_auto) {
            // The dialog starts from the stored period, and a period of 0 or less starts with an
            // empty field.
            int period;

            period = DownloadUtils.getAppSettings(getApplicationContext())
                    .getAutoRebuildDays();

            // autoDismiss(false): Save closes the dialog once the period is stored, Cancel at once.
            new MaterialDialog.Builder(this)
                    .autoDismiss(false)
                    .content(getString(R.string.auto_download_rebuild_hosts_every_x_days, "n"))
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(null, period > 0 ? String.valueOf(period) : null, true,
                            new MaterialDialog.InputCallback() {
                        // This is left empty because the value is read from the edit text when
                        // Save is pressed.
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                        }
                    })
                    .cancelable(false)
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Blank or non-numeric input falls back to 0. "7" stores 7 in the
                            // settings and the preference and puts 7 in the title. "" stores 0,
                            // removes the preference key and puts the "never" text in the title.
                            int period =
                                    DownloadUtils.parseIntOrDefault(dialog.getInputEditText().getText()
                                            .toString().trim(), 0);

                            DownloadUtils.getAppSettings(getApplicationContext()).setAutoRebuildDays(period);

                            if (period > 0) {
                                DownloadUtils.getPreferences(getApplicationContext())
                                        .putInt("hosts_auto_download_period", period);
                            } else {
                                DownloadUtils.getPreferences(getApplicationContext())
                                        .remove("hosts_auto_download_period");
                            }

                            // Updates the visible menu title to match the saved period without
                            // rebuilding the menu.
                            MenuItem item = toolbar.getMenu().findItem(R.id.action_download_rebuild_hosts_auto);
                            if (item != null) {
                                item.setTitle(DownloadUtils.getFormattedString(HostsManagement.this, R.string.auto_download_rebuild_hosts_every_x_days,
                                        period > 0 ? String.valueOf(period) : "(" + getString(R.string.never) + ")"));
                            }
                            dialog.dismiss();
                        }
                    })
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        } else if (item.getItemId() == R.id.action_download_rebuild_hosts) {
            // Downloads every selected online hosts list and merges the hosts into one set. It
            // writes them to hosts-online.txt and registers that file as an ONLINE source. error
            // holds the most recent failure, and hasPartialResult tells onPostExecute that the
            // write stage was reached.
            new DialogTask(this, true, 0) {
                Throwable error = null;
                // Holds the hosts extracted from all downloads, so duplicates across lists
                // collapse. Inside rebuildHosts it is shadowed by the local urls list, so it is
                // reached there as this.urls.
                final Set<String> urls = new HashSet<>();
                boolean hasPartialResult = false;

                // A failure from the dialog only skips this progress update.
                private void initProgress(final List urls) {
                    try {
                        getDialog().setMaxProgress(urls.size());
                        getDialog().setProgress(0);
                    } catch (Throwable e) {
                    }
                }

                private void updateProgress(final AtomicInteger counter) {
                    try {
                        getDialog().setProgress(counter.get());
                    } catch (Throwable e) {
                    }
                }

                public final Void rebuildHosts() {
                    String line;

                    try {
                        // An empty selection is treated as an error before any network work
                        // starts.
                        final List<String> urls = DownloadStore.getInstance(getApplicationContext()).getSelectedHosts();
                        if (urls.size() == 0) {
                            throw new Exception(getString(R.string.err_no_hosts_sources));
                        }

                        // Progress is set on the UI thread, with the maximum equal to the number
                        // of selected lists.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initProgress(urls);
                            }
                        });

                        // The runnable posted to the UI thread reads the count through this shared
                        // AtomicInteger.
                        final AtomicInteger progress = new AtomicInteger(0);
                        HttpCall call;
                        HttpRequest.Builder builder;
                        for (String url : urls) {
                            InputStream inputStream = null;
                            HttpConnection conn = null;

                            try {
                                // Cancellation is checked before each request and again after the
                                // response, and either check ends the loop.
                                if (isCancelled()) break;

                                builder = new HttpRequest.Builder()
                                        .url(DownloadUtils.toUrl(url));
                                builder.header("Accept-Encoding", "gzip, deflate");
                                builder.header("CONNECT_TIMEOUT", "120000");
                                builder.header("READ_TIMEOUT", "120000");

                                call = DownloadUtils.createHttpCall(DownloadUtils.getAppSettings(getApplicationContext()).isProxyEnabled())
                                        .withRequest(builder.build());

                                conn = call.execute();

                                final int responseCode = conn.getResponseCode();

                                if (isCancelled()) break;

                                // Only status 200 or 206 is read; any other status moves to the
                                // progress step without adding hosts.
                                if (responseCode == 200 || responseCode == 206) {
                                    String contentType = DownloadUtils
                                            .parseContentType(conn.getHeader("Content-Type"),
                                                    conn.getContentEncoding());

                                    // An HTML response is skipped unread, and this continue also
                                    // jumps past the progress step below.
                                    if (DownloadUtils.getMimeType(null, conn, contentType)
                                            .contains("text/html")) continue;

                                    inputStream = new BufferedInputStream(conn.openStream(), 8192);

                                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                                    while ((line = br.readLine()) != null) {
                                        // Cancellation during the read returns at once. The
                                        // finally blocks still close the streams and clear the
                                        // set, so no file is written.
                                        if (isCancelled()) return null;

                                        // Only the extracted host is kept, and lines that yield a
                                        // blank host are dropped.
                                        line = DownloadUtils.extractHost(line);

                                        if (DownloadUtils.isBlank(line)) continue;

                                        this.urls.add(line);
                                    }
                                }

                                progress.incrementAndGet();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgress(progress);
                                    }
                                });
                            } catch (Throwable e) {
                                // The failure is recorded and the loop moves on to the next list,
                                // so one failing source does not stop the others. When a proxy is
                                // in use, the error is replaced by a proxy-specific message chosen
                                // by the exception type.
                                this.error = e;
                                try {
                                    if (DownloadUtils.getAppSettings(getApplicationContext()).isProxyEnabled() && DownloadUtils.getProxy() != null &&
                                            DownloadUtils.getProxy().hasProxy()) {
                                        if (e instanceof ProtocolException) {
                                            this.error = DownloadUtils.createProxyError(HostsManagement.this, DownloadUtils.getProxy(),
                                                    e, 109, getString(R.string.protocol_error), getString(R.string.protocol_error_proxy));
                                        } else if (e instanceof UnknownHostException) {
                                            this.error = DownloadUtils.createProxyError(HostsManagement.this, DownloadUtils.getProxy(), e,
                                                    109, getString(R.string.unable_resolve_host), getString(R.string.unable_resolve_host_proxy));
                                        } else {
                                            this.error = DownloadUtils.createProxyError(HostsManagement.this, DownloadUtils.getProxy(), e,
                                                    109, getString(R.string.unable_connect_host), getString(R.string.unable_connect_host_proxy));
                                        }
                                    }
                                } catch (Throwable e1) {
                                    // If building the proxy message itself fails, the original
                                    // error is kept.
                                    this.error = e;
                                }
                                e.printStackTrace();
                            } finally {
                                // The streams are closed for every list, whether it succeeded, was
                                // skipped or failed.
                                DownloadUtils.closeQuietly(inputStream);
                                DownloadUtils.closeQuietly(conn);
                            }
                        }

                        // When no hosts were found and there is no error, this becomes the
                        // err_no_host_url failure. When there is an error, that error is reported
                        // as it is, hasPartialResult stays false and nothing is written.
                        if (this.urls.size() == 0) {
                            if (this.error == null) {
                                throw new Exception(getString(R.string.err_no_host_url));
                            } else {
                                return null;
                            }
                        }

                        OutputStream fos = null;

                        try {
                            // This is set before writing, so that after an earlier download
                            // failure or a failure during the write, onPostExecute still recounts
                            // and shows the partial-success dialog instead of a plain error.
                            hasPartialResult = true;

                            StorageFile destFile = new StorageFile(getFilesDir(), "hosts-online.txt");

                            fos = destFile.openOutputStream();

                            // Each host is written on its own line, followed by a newline.
                            for (String url : this.urls) {
                                fos.write(url.getBytes());
                                fos.write("\n".getBytes());
                            }
                            fos.flush();

                            // The source is saved with id -1 and size 0; the size the list shows
                            // comes from HostsCountTask's recount.
                            DownloadManager.getInstance().getDatabase().saveHostsSource(
                                    new HostsSource(SourceType.ONLINE, -1,
                                            getString(R.string.online_hosts_repository),
                                            destFile.getName(), 0,
                                            System.currentTimeMillis()));
                        } finally {
                            DownloadUtils.closeQuietly(fos);
                        }
                    } catch (Throwable e) {
                        this.error = e;
                    } finally {
                        // The set is cleared on every path, including cancellation and failure.
                        this.urls.clear();
                    }

                    return null;
                }

                @Override
                public Void doInBackground() {
                    return this.rebuildHosts();
                }

                @Override
                public void onPostExecute(Void param) {
                    // super runs first, and after cancellation nothing else is shown or recounted.
                    super.onPostExecute(param);
                    if (isCancelled()) return;

                    // No error gives a recount and the success message. An error with a file
                    // written gives a recount and the partial-success dialog. An error before the
                    // write gives only the error message.
                    if (this.error == null || this.hasPartialResult) {
                        new HostsCountTask().execute();
                    }

                    if (this.error != null) {
                        if (this.hasPartialResult) {
                            new MaterialDialog.Builder(HostsManagement.this)
                                    .title(R.string.information)
                                    .canceledOnTouchOutside(false)
                                    .content(getBoldString(R.string.partial_success_action_error_message_x, this.error.getMessage()))
                                    .positiveText(R.string.action_ok).show();
                        } else {
                            DownloadUtils.showError(getApplicationContext(), this.error.getMessage());
                        }
                    } else {
                        DownloadUtils.showMessage(getApplicationContext(), getString(R.string.success_action));
                    }
                }
            }.execute();
        } else if (item.getItemId() == R.id.action_help) {
            // Web addresses in the note become clickable through Linkify before the text goes into
            // the dialog.
            SpannableString sp = new SpannableString(getBoldString(R.string.note_adblock_hosts_false_positives,
                    getString(R.string.hosts_management),
                    getString(R.string.disable_adblocker_website),
                    "https://www.support.example/contact"));
            Linkify.addLinks(sp, Linkify.WEB_URLS);

            new MaterialDialog.Builder(this)
                    .title(R.string.information)
                    .canceledOnTouchOutside(false)
                    .content(sp)
                    .positiveText(R.string.action_ok).show();
        }
        // Every item counts as handled, including ids not matched above.
        return true;
    }

    @Override
    public boolean isMenuMultiLine() {
        return true;
    }

    /**
     * Acts only on the folder picker's code 117 with RESULT_OK. A blank or nonexistent chosen path
     * shows the invalid-file message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 117) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                if (!DownloadUtils.isBlank(result)) {
                    final StorageFile sourceFile = new StorageFile(result);
                    if (sourceFile.exists()) {
                        // Copies the picked file into the files directory as hosts-<current
                        // millis>.txt, keeping only the host extracted from each line. The copy is
                        // registered as a FILE source named after the picked file.
                        new DialogTask(this) {
                            Throwable error;

                            @Override
                            public Void doInBackground() {
                                Set<String> contents = new HashSet<>();
                                BufferedReader reader = null;
                                OutputStream outputStream = null;

                                // load default hosts
                                if (!DownloadUtils.getAppSettings(getApplicationContext()).isDefaultHostsDisabled()) {
                                    String line;

                                    try {
                                        AssetManager assetManager = HostsManagement.this.getAssets();
                                        reader = new BufferedReader(new InputStreamReader(assetManager.open("hosts.txt")));
                                        while ((line = reader.readLine()) != null) {
                                            line = line.trim();
                                            if (DownloadUtils.isBlank(line)) continue;

                                            contents.add(line);
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        Utils.close(reader);
                                    }
                                }

                                reader = null;
                                String line;
                                try {
                                    // The millisecond stamp gives each import its own file name,
                                    // so importing the same file twice creates two separate files.
                                    StorageFile destFile = new StorageFile(HostsManagement.this.getFilesDir(),
                                            "hosts-" + System.currentTimeMillis() + ".txt");

                                    outputStream = destFile.openOutputStream();

                                    reader = new BufferedReader(new InputStreamReader(sourceFile.openInputStream()));
                                    while ((line = reader.readLine()) != null) {
                                        // Each line has its own try block, so a line that fails
                                        // during extraction or writing is skipped and the import
                                        // continues.
                                        try {
                                            line = DownloadUtils.extractHost(line);
                                            if (DownloadUtils.isBlank(line)) continue;

                                            outputStream.write(line.getBytes());
                                            outputStream.write("\n".getBytes());
                                        } catch (Exception e) {
                                        }
                                    }

                                    outputStream.flush();

                                    // The source's name is the picked file's name, and its path is
                                    // the new file's name, which HostsCountTask resolves against
                                    // the files directory.
                                    DownloadManager.getInstance().getDatabase().saveHostsSource(
                                            new HostsSource(SourceType.FILE, -1,
                                                    sourceFile.getName(),
                                                    destFile.getName(), 0,
                                                    System.currentTimeMillis()));
                                } catch (Throwable e) {
                                    error = e;
                                } finally {
                                    // Both streams are closed whether the import succeeded or
                                    // failed.
                                    Utils.close(reader);
                                    Utils.close(outputStream);

                                    contents.clear();
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void param) {
                                // Only a successful import triggers a recount; a failure shows its
                                // message and leaves the list as it was.
                                if (error != null) {
                                    DownloadUtils.showError(getApplicationContext(), error.getMessage());
                                } else {
                                    new HostsCountTask().execute();
                                    DownloadUtils.showMessage(getApplicationContext(), getString(R.string.success_action));
                                }

                                super.onPostExecute(param);
                            }
                        }.execute();
                    } else {
                        DownloadUtils.showError(getApplicationContext(),
                                getString(R.string.invalid_file));
                    }
                } else {
                    DownloadUtils.showError(getApplicationContext(),
                            getString(R.string.invalid_file));
                }
            }
        }
    }
}
