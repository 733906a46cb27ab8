package app.download;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.view.IDMMenuItem;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.Downloader;
import idm.internet.download.manager.IDMSettingsActivity;
import idm.internet.download.manager.MainActivity;
import idm.internet.download.manager.adm.lite.R;

/**
 * What the Robolectric tests share: the device on Wi-Fi, a page served here, waiting on the main
 * looper for a condition, the settings pages reached and their rows tapped as a user does, and
 * the download service started with a command.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** On Wi-Fi: a new download is Wi-Fi only unless its dialog or settings say otherwise. */
    public static void onWifi() {
        // Replaces whatever active network the shadow held with a connected, available Wi-Fi
        // network (subtype 0), for the rest of this test's application.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until condition holds or millis have passed, then gives its last answer. */
    public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        // The looper runs before each check, so work posted by a background thread counts as soon
        // as it lands.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The pause lets server and download threads move on between rounds of looper work.
            Thread.sleep(20);
        }
        // One last check after the deadline; with millis of zero or less the loop never runs and
        // the condition is asked once without running the looper.
        return condition.call();
    }

    /** Serves html at path (and below it) on 127.0.0.1, on a free port; the caller stops it. */
    public static HttpServer servePage(String path, String html) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; only
        // loopback clients can connect.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The length is fixed up front; an empty html gives length 0, which this server takes
            // as a chunked reply with no bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // With no executor set, requests are handled one at a time on the server's own thread.
        server.start();
        return server;
    }

    // ---- the download settings, reached from the launcher's menu ----

    /** Taps the row at position of a list (a settings header or a page's preference row). */
    public static void tap(ListView list, int position) {
        // Pending fragment and layout work settles before the click, and the work the click posts
        // runs after it.
        ShadowLooper.idleMainLooper();
        // A fresh, unattached row view is built only to hand to the click listener; the row id
        // comes from the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** The page the settings screen shows. */
    public static PreferenceFragment shownPage(IDMSettingsActivity activity) {
        // Runs pending fragment transactions first, so a page just committed is found; the first
        // PreferenceFragment wins.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        return null;
    }

    /** Taps the header at position on the top-level screen; the page shows in its place. */
    public static PreferenceFragment openPage(IDMSettingsActivity settings, int position) {
        tap(settings.getListView(), position);
        return shownPage(settings);
    }

    /** Launcher menu → Settings → the page of the header at position. */
    public static PreferenceFragment settingsPage(MainActivity launcher, int position) {
        // Drives the toolbar's Settings item straight through onOptionsItemSelected, not by a
        // touch.
        launcher.onOptionsItemSelected(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        // Takes the intent the launcher recorded, so it is gone for later callers.
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        IDMSettingsActivity settings = Robolectric.buildActivity(IDMSettingsActivity.class, intent).setup().get();
        PreferenceFragment page = openPage(settings, position);
        if (page == null) {
            throw new AssertionError("no page at " + position);
        }
        return page;
    }

    /** Taps the row of key on a page; a switch flips, an edit or list row gives the dialog it opens (else null). */
    public static MaterialDialog tapRow(PreferenceFragment page, String key) {
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity with the page's own Preference; a key the page lacks matches no
            // row.
            if (adapter.getItem(i) == page.findPreference(key)) {
                // A tap that opens no dialog leaves the latest dialog unchanged, so a switch row
                // gives null.
                Object before = ShadowDialog.getLatestDialog();
                tap(list, i);
                Object dialog = ShadowDialog.getLatestDialog();
                // Any new dialog must be a MaterialDialog, or the cast fails.
                return dialog != before ? (MaterialDialog) dialog : null;
            }
        }
        throw new AssertionError("no row " + key);
    }

    // ---- the browser and its settings, reached from the browser's menu ----

    /** The browser screen of type opening url, as the app opens it. */
    public static <T extends BrowserActivity> T openBrowser(Class<T> type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)).putExtra("extra_called_from_within_app", true);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the browser menu from its button and clicks the item of the action. */
    public static void menu(BrowserActivity activity, int action) {
        // The popup is read back from the application's shadow, so it must be the last popup
        // window shown.
        activity.findViewById(R.id.browser_menu).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IDMMenuItem) list.getAdapter().getItem(i)).getId() == action) {
                // No row view is passed, and the id given is the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item for action " + action);
    }

    /** Browser menu → Settings → the page named. */
    public static PreferenceFragment settingsPage(BrowserActivity browser, String page) {
        menu(browser, Action.SETTINGS);
        // This PreferenceActivity extra names the fragment to show directly, skipping the header
        // list.
        Intent intent = Shadows.shadowOf(browser).getNextStartedActivity().putExtra(":android:show_fragment", page);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Assumes the named page is the first fragment the activity holds.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Clicks the settings row of the key in the page's list; gives its preference. */
    public static Preference clickRow(PreferenceFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        // Measure and layout make the list create its child views; a 10000-pixel height makes
        // every row within that height a child.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A row that falls outside the laid-out height has no child view, so null is
                // passed for it.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return (Preference) item;
            }
        }
        throw new AssertionError("no row " + key);
    }

    // ---- the download service ----

    /** Every service a test kept, destroyed by destroyKept() after it (its timer broadcasts until then). */
    private static final List<ServiceController<?>> KEPT = new ArrayList<>();

    public static <T extends ServiceController<?>> T keep(T service) {
        KEPT.add(service);
        return service;
    }

    public static void destroyKept() {
        // Cleared after destroying, so a second call destroys nothing twice.
        KEPT.forEach(ServiceController::destroy);
        KEPT.clear();
    }

    /** A download saved to the store, of url into folder under name. */
    public static DownloadInfo saved(String url, File folder, String name) {
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl(url);
        info.setFolder(folder.getAbsolutePath());
        info.setFileName(name);
        info.setName(name);
        // A store that refuses the record fails the test here, before anything relies on it.
        assertTrue(DownloadManager.getInstance().getStore().addDownload(info, null, false));
        return info;
    }

    /**
     * Whether the add screen's dialog shows its link probed: Start, and the file the probe names.
     * Start alone is no sign: it shows from the moment the probe connects, and a tap after the
     * probe ended but before its result reached the dialog probes the link again.
     */
    public static boolean probed(Downloader screen, MaterialDialog dialog) {
        return screen.getString(R.string.start).equals(dialog.getActionButton(DialogAction.POSITIVE).getText().toString())
                && !screen.fileNameView.getFileNameWithExtension().isEmpty();
    }

    /** The launcher's row of the download. */
    public static DownloadInfo row(MainActivity launcher, DownloadInfo info) {
        for (DownloadInfo item : launcher.downloadMenu.items) {
            // Matched by key, so the row returned may be another object than info; null when the
            // launcher does not list it.
            if (item.getKey().equals(info.getKey())) {
                return item;
            }
        }
        return null;
    }

    /** The status line the launcher's row of the download shows. */
    public static String rowText(MainActivity launcher, DownloadInfo info) {
        // For a download not listed, indexOf gives -1 and getView is asked for position -1.
        View view = launcher.downloadMenu.adapter.getView(launcher.downloadMenu.items.indexOf(row(launcher, info)), null, launcher.downloadMenu.listView);
        return ((TextView) view.findViewById(R.id.status)).getText().toString();
    }

    /** A tap on the launcher's row, then on the item of its menu; gives the item as the menu showed it. */
    public static MenuItem rowAction(MainActivity launcher, DownloadInfo info, int itemId) {
        // A plain new View stands for the tapped row; the popup it opens is read back from the
        // shadow.
        launcher.downloadMenu.onRowClick(new View(launcher), row(launcher, info));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // The listener is called directly; an itemId the menu lacks hands it null.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }

    /** Waits as the main looper runs, handing the service the commands the app sent it. */
    public static boolean waitFor(ServiceController<DownloadService> service, long millis, Callable<Boolean> condition) throws Exception {
        return waitFor(millis, () -> {
            Intent next;
            // Drains every intent started since the last round; those for other services are
            // dropped.
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    // Each command arrives with flags 0 and start id 1.
                    service.withIntent(next).startCommand(0, 1);
                }
            }
            return condition.call();
        });
    }

    /** The service's command of action (e.g. "action_download") for the download. */
    public static Intent command(Context context, String action, DownloadInfo info) {
        return new Intent(context, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:" + action).putExtra("extra_download_info_uuid", info.getKey());
    }

    /** The service started, as the app starts it, to download info; kept. */
    public static ServiceController<DownloadService> download(Context context, DownloadInfo info) {
        // Kept at once, so destroyKept() ends it even if startCommand throws.
        ServiceController<DownloadService> service = keep(Robolectric.buildService(DownloadService.class, command(context, "action_download", info)).create());
        service.startCommand(0, 1);
        return service;
    }
}
