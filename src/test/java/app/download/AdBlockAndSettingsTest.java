package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.activity.BrowserLauncher;
import acr.browser.lightning.activity.MainActivity;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.LightningView;
import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.CheckAppVersion;
import idm.internet.download.manager.ColorSelection;
import idm.internet.download.manager.CustomThemePreviewActivity;
import idm.internet.download.manager.DownloadedTheme;
import idm.internet.download.manager.HostsManagement;
import idm.internet.download.manager.IDMSettingsActivity;
import idm.internet.download.manager.ThemeGallery;
import idm.internet.download.manager.adm.lite.R;

/**
 * Ad-block and hosts blocking, settings search, the tab chooser and themes, each from the screen
 * a user opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockAndSettingsTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/list.txt", "! two rules\n||ads.filter.test^\n/banner/*.gif\n");
        serve("/sync.txt", "||sync.filter.test^\n");
        serve("/hosts.txt", "# hosts\n0.0.0.0 hosts.blocked.test\n127.0.0.1 other.blocked.test\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dropSingletons();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        dropSingletons();
    }

    /** The app's singletons of another test's application go, before and after this test's own. */
    private static void dropSingletons() throws Exception {
        Field adBlock = AdBlock.class.getDeclaredField("instance");
        adBlock.setAccessible(true);
        adBlock.set(null, null);
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static MaterialDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    /** Picks an item of the screen's toolbar menu, as a tap does. */
    private static void menuAction(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    /** The list of a dialog, laid out as the screen shows it. */
    private static RecyclerView shownList(MaterialDialog dialog) {
        RecyclerView list = dialog.getCustomView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        return list;
    }

    private static PreferenceFragment shownPage(IDMSettingsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        return null;
    }

    private static DownloadRecord2 source(Application app, String name) {
        for (DownloadRecord2 record : DownloadStore.getInstance(app).loadSources(new AtomicInteger())) {
            if (name.equals(record.getName())) {
                return record;
            }
        }
        return null;
    }

    /** A request of a page in the browser's first tab, as the web view hands it to its client. */
    private static Object intercept(LightningView tab, String page, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", page); }
        };
        return tab.getLightningWebClient().shouldInterceptRequest(tab.getWebView(), request);
    }

    private static LightningView openBrowser(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(page))
                .putExtra("extra_called_from_within_app", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().mTabsManager.getCurrentTab();
    }

    @Test
    public void filterListAddedThroughTheDialogBlocksInTheBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdblockerSourceManagementActivity screen = Robolectric.buildActivity(AdblockerSourceManagementActivity.class).setup().get();
        waitFor("the sources load", () -> DownloadStore.getInstance(app).loadSources(new AtomicInteger()).size() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        if (first != null) {
            first.dismiss();
        }

        menuAction(screen, R.id.action_add_filters);
        MaterialDialog add = shownDialog();
        ((EditText) add.getCustomView().findViewById(R.id.name)).setText("Local list");
        ((RadioButton) add.getCustomView().findViewById(R.id.online_source)).setChecked(true);
        ((EditText) add.getCustomView().findViewById(R.id.source_url_online)).setText(base + "/list.txt");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the list downloads", () -> source(app, "Local list") != null && source(app, "Local list").getLocalSize() > 0);

        // leaving the screen asks to rebuild the engine
        screen.onBackPressed();
        shownDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the list is parsed", () -> source(app, "Local list").getTotalFilterCount() == 2);

        LightningView tab = openBrowser(base + "/page.html");
        waitFor("the engine blocks the listed host",
                () -> intercept(tab, base + "/page.html", "http://ads.filter.test/x.js") != null);
        assertNotNull(intercept(tab, base + "/page.html", "http://img.other.test/banner/1.gif"));
        assertNull(intercept(tab, base + "/page.html", "http://img.other.test/photo/1.gif"));
    }

    @Test
    public void rebuiltHostsFileBlocksWhileUseHostsIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadStore store = DownloadStore.getInstance(app);
        for (HostEntry entry : store.getHostSources()) {
            store.deleteHostSource(entry);
        }
        store.insertHostSourceId(base + "/hosts.txt");
        AdBlock adBlock = AdBlock.getInstance(app);
        waitFor("the engine loads", adBlock.filterManager::isReady);

        ActivityController<HostsManagement> controller = Robolectric.buildActivity(HostsManagement.class).setup();
        menuAction(controller.get(), R.id.action_use_hosts_to_block_website);
        menuAction(controller.get(), R.id.action_download_rebuild_hosts);
        waitFor("the hosts file is rebuilt", () -> !store.getHostsFiles().isEmpty());
        // leaving the screen refreshes the engine
        controller.pause().stop().destroy();
        HostsManagement again = Robolectric.buildActivity(HostsManagement.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.toolbar.getMenu().findItem(R.id.action_use_hosts_to_block_website).isChecked());

        LightningView tab = openBrowser(base + "/page.html");
        waitFor("a host of the file is blocked",
                () -> intercept(tab, base + "/page.html", "http://other.blocked.test/a.js") != null);
        assertNull(intercept(tab, base + "/page.html", "http://not.listed.test/a.js"));
    }

    @Test
    public void turningHostsOffWhileTheyLoadLeavesThemUnblocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < 300000; i++) {
            hosts.append('h').append(i).append(".big.test\n");
        }
        java.nio.file.Files.write(new File(app.getFilesDir(), "hosts-big.txt").toPath(), hosts.toString().getBytes());
        DownloadManager.getInstance().getDatabase().saveHostsSource(new HostsSource(HostsSource.SourceType.FILE, -1,
                "big", "hosts-big.txt", 0, System.currentTimeMillis()));
        DownloadUtils.getAppSettings(app).setHostsBlockingEnabled(app, true);
        AdBlock adBlock = AdBlock.getInstance(app);
        Field loader = AdBlock.class.getDeclaredField("loader");
        loader.setAccessible(true);
        Thread first = (Thread) loader.get(adBlock);
        waitFor("the hosts file loads", () -> adBlock.filterManager.hostHashes != null
                && adBlock.filterManager.hostHashes.contains(DownloadUtils.hostHash("h0.big.test")));

        // turned off while the file still loads, as the hosts screen's switch does
        DownloadUtils.getAppSettings(app).setHostsBlockingEnabled(app, false);
        adBlock.reload(app);
        first.join(30000);
        ((Thread) loader.get(adBlock)).join(30000);
        assertFalse(adBlock.getNetworkResponse(true, 1, base + "/", "http://h299999.big.test/a.js", false, true,
                null, null, null, null).isBlocked());
    }

    @Test
    public void launcherStartsTheSyncWhoseRebuildReloadsTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(idm.internet.download.manager.MainActivity.class).setup();
        Intent sync;
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (sync != null && !CheckAppVersion.class.getName().equals(sync.getComponent().getClassName()));
        assertNotNull(sync);

        // a list downloaded as the filter screen does, not parsed yet
        DownloadRecord2 list = new DownloadRecord2("sync-list", 1).setSourceType(FilterSourceType.WEB.getValue())
                .setName("Sync list").setSourceUrl(base + "/sync.txt").setEnabled(true);
        list.setLocalPath(DownloadUtils.getAppSettings(app).getCachePath(list.getUuid()));
        assertTrue(AppUtils.downloadSource(app, list, true, null, null));
        DownloadStore.getInstance(app).update(list);
        AdBlock adBlock = AdBlock.getInstance(app);
        waitFor("the engine loads", adBlock.filterManager::isReady);
        assertFalse(adBlock.getNetworkResponse(true, 1, base + "/", "http://sync.filter.test/x.js", false, true,
                null, null, null, null).isBlocked());

        Intent parse = new Intent(app, CheckAppVersion.class).putExtra("extra_parse_ab_list", true);
        Robolectric.buildService(CheckAppVersion.class, parse).create().get().onHandleIntent(parse);
        waitFor("the broadcast reloads the engine", () -> adBlock.getNetworkResponse(true, 1, base + "/",
                "http://sync.filter.test/x.js", false, true, null, null, null, null).isBlocked());
    }

    @Test
    public void settingsSearchFindsASettingAndOpensItsPage() {
        IDMSettingsActivity settings = Robolectric.buildActivity(IDMSettingsActivity.class).setup().get();
        // the download manager's pages
        DownloadDialogs.showSettingsSearch(settings, true, false);
        MaterialDialog search = shownDialog();
        assertEquals(View.GONE, search.getCustomView().findViewById(R.id.noRecord).getVisibility());
        // A search finding nothing says so whole, on the runner's 320x470dp screen too.
        ((EditText) search.getCustomView().findViewById(R.id.search)).setText("no such setting");
        TextView none = shownDialog().getCustomView().findViewById(R.id.noRecord);
        assertTrue(none.getHeight() >= none.getLineHeight());
        ((EditText) search.getCustomView().findViewById(R.id.search)).setText("select tabs");
        RecyclerView list = shownList(search);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.findViewById(R.id.icon).getWidth() < row.getWidth()); // the icon sits beside the words
        assertTrue(row.findViewById(R.id.icon).getRight() < ((View) row.findViewById(R.id.title).getParent()).getLeft());
        row.performClick();

        Intent page = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(IDMSettingsActivity.ADVANCE_FRAGMENT, page.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        AppSettingInfo found = page.getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS).getParcelable("ext_app_setting");
        assertEquals("idm_pref_select_tabs", found.getKey());
        PreferenceFragment shown = shownPage(Robolectric.buildActivity(IDMSettingsActivity.class, page).setup().get());
        assertTrue(shown instanceof IDMSettingsActivity.AdvancePreferenceFragment);
        assertNotNull(shown.findPreference(found.getKey()));
    }

    @Test
    public void selectTabsOpensAndSavesTheChoice() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, IDMSettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, IDMSettingsActivity.ADVANCE_FRAGMENT);
        Preference selectTabs = shownPage(Robolectric.buildActivity(IDMSettingsActivity.class, intent).setup().get())
                .findPreference("idm_pref_select_tabs");
        selectTabs.getOnPreferenceClickListener().onPreferenceClick(selectTabs);
        MaterialDialog dialog = shownDialog();
        RecyclerView list = shownList(dialog);
        // the full list stands alone, with no "No records found" above it
        java.util.ArrayList<View> empty = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(empty, app.getString(R.string.no_records_found), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(empty.isEmpty());
        assertTrue(AppUtils.getDownloadTabs(app).get(1).isSelected());
        // the second tab is unticked by a tap on its row
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        List<DownloadTab> saved = AppUtils.getDownloadTabs(app);
        assertTrue(saved.get(0).isSelected());
        assertFalse(saved.get(1).isSelected());
    }

    @Test
    public void themeIsExportedImportedAndAppliedFromTheMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadUtils.getThemePrefs(app).putString("theme_custom_light_colors", "color_7:" + Color.RED);
        ActivityController<ColorSelection> controller = Robolectric.buildActivity(ColorSelection.class,
                new Intent(app, ColorSelection.class).putExtra("dark", false)).setup();
        ColorSelection screen = controller.get();
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.noRecord).getVisibility());
        File folder = new File(app.getFilesDir(), "themes");
        assertTrue(folder.mkdirs());

        menuAction(screen, R.id.action_export_theme);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", folder.getPath()));
        waitFor("the theme file is written", () -> folder.listFiles().length == 1);

        DownloadUtils.getThemePrefs(app).remove("theme_custom_light_colors");
        menuAction(screen, R.id.action_import_theme);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", folder.listFiles()[0].getPath()));
        waitFor("the imported theme is the app's", () -> Integer.valueOf(Color.RED)
                .equals(DownloadUtils.getThemeStore(app).customColor(ThemeStore.PRIMARY)));
        controller.pause().stop().destroy();
        assertEquals(Color.RED, (int) DownloadUtils.getAppSettings(app).getColorBase());
    }

    @Test
    public void resetColorsDialogClosesOnYesAndClearsTheCustomColors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadUtils.getThemePrefs(app).putString("theme_custom_light_colors", "color_7:" + Color.RED);
        ActivityController<ColorSelection> controller = Robolectric.buildActivity(ColorSelection.class,
                new Intent(app, ColorSelection.class).putExtra("dark", false)).setup();
        menuAction(controller.get(), R.id.action_reset);
        MaterialDialog confirm = shownDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertNull(DownloadUtils.getThemePrefs(app).getString("theme_custom_light_colors", null));
        controller.pause().stop().destroy();
    }

    @Test
    public void themeLinkShowsTheGalleryThemeAndItsButtonAppliesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThemeGallery gallery = new ThemeGallery();
        try {
            gallery.add(new DownloadedTheme(7, "Night", "Blue bars", "Ann", "color_1:" + Color.BLUE, null, true, 12, 0), Color.BLUE);
            DownloadUtils.getSettings(app).putString("idm_pref_theme_gallery_url", gallery.getUrl());
            BrowserLauncher launcher = Robolectric.buildActivity(BrowserLauncher.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://themes.example/theme/id/7"))).setup().get();
            CustomThemePreviewActivity preview = Robolectric.buildActivity(CustomThemePreviewActivity.class,
                    shadowOf(launcher).getNextStartedActivity()).setup().get();
            waitFor("the theme is shown", () -> preview.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
            assertEquals("Night", ((TextView) preview.findViewById(R.id.title)).getText().toString());
            assertEquals("Ann", ((TextView) preview.findViewById(R.id.author)).getText().toString());
            assertEquals("Blue bars", ((TextView) preview.findViewById(R.id.description)).getText().toString());
            // each value shows beside its label, so the bare count reads as the theme's downloads
            assertEquals("Downloads", ((TextView) ((ViewGroup) preview.findViewById(R.id.download_count).getParent()).getChildAt(0)).getText().toString());
            assertEquals(16, ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview)).getDrawable()).getBitmap().getWidth());

            preview.findViewById(R.id.fab).performClick();
            shownDialog().getActionButton(DialogAction.POSITIVE).performClick();
            waitFor("the theme is the app's", () -> Integer.valueOf(Color.BLUE).equals(DownloadUtils.getThemeStore(app).customColor(ThemeStore.TOOLBAR)));
        } finally {
            gallery.stop();
        }
    }
}
