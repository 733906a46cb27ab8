package acr.browser.lightning.activity;

import static app.download.TestSupport.menu;
import static app.download.TestSupport.openBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;
import acr.browser.lightning.bus.BookmarkEvents;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.utils.RemoteFile;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.IDMMenuItem;
import acr.browser.lightning.view.JSInterface;
import acr.browser.lightning.view.LightningView;
import acr.browser.lightning.view.SearchActionView;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.MenuStripItem;
import app.download.RemoteFileComparator;
import app.download.SavedPage;
import app.download.SortOrder;
import idm.internet.download.manager.Archive;
import idm.internet.download.manager.adm.lite.R;

/**
 * The browser's page tools, run from its own menu on pages of a local server. Robolectric's web
 * view runs no script: where the page script calls the bridge (JSInterface), the test checks the
 * script names the member and then calls it as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserToolsTest {

    private static final String PAGE = "<html><head><title>Tools</title></head><body><p>hello world</p><p>hello again</p>"
            + "<a href=\"a.zip\">A</a><a href=\"b.zip\">B</a><script src=\"/ad.js\"></script></body></html>";

    /** A page that links a file and a page of the same site, which links another file. */
    private static final String TOP = "<html><body><a href=\"sub.html\">Sub</a><a href=\"a.zip\">A</a></body></html>";
    private static final String SUB = "<html><body><a href=\"c.zip\">C</a></body></html>";

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.endsWith("top.html") ? TOP : path.endsWith("sub.html") ? SUB : path.endsWith("text.html") ? "<html><body><p>Mirror: " + base + "d.zip</p></body></html>"
                    : path.endsWith(".html") ? PAGE : "data of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8"
                    : path.endsWith(".js") ? "application/javascript" : "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The strip is kept in memory for the app's browser windows.
        Utils.setShortcutMenuStrip(null);
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String lastScript(LightningView tab) {
        return shadowOf(tab.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void viewSourceShowsPageHtml() throws Exception {
        String url = base + "page.html";
        MainActivity browser = openBrowser(MainActivity.class, url);
        LightningView tab = browser.mTabsManager.getCurrentTab();
        menu(browser, Action.VIEW_PAGE_SOURCE);
        assertTrue(lastScript(tab).contains("JSInterface.showHtml("));

        JSInterface bridge = (JSInterface) shadowOf(tab.getWebView()).getJavascriptInterface("JSInterface");
        bridge.showHtml(url, "Tools", fetch(url), false);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(browser).getNextStartedActivity()) != null);
        assertEquals(TextViewerActivity.class.getName(), started[0].getComponent().getClassName());
        TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class, started[0]).setup().get();
        assertEquals(PAGE, ((TextView) viewer.findViewById(R.id.text)).getText().toString());
        assertNotNull(viewer.findViewById(R.id.vscroll).findViewById(R.id.text));
    }

    /** Browser menu → Grabber on the page at url, as the page's script hands its source over. */
    private GrabberActivity openGrabber(String url) throws Exception {
        MainActivity browser = openBrowser(MainActivity.class, url);
        LightningView tab = browser.mTabsManager.getCurrentTab();
        menu(browser, Action.GRABBER);
        String script = lastScript(tab);
        assertTrue(script.contains("JSInterface.grabFiles(document.cookie, navigator.userAgent, JSON.stringify(pages))"));
        // The pages to grab are JSON.parse's argument: the shown page, whose source the page puts in.
        JSONArray pages = new JSONArray(new JSONArray("[" + script.substring(script.indexOf("JSON.parse(") + 11, script.indexOf(");\n")) + "]").getString(0));
        assertEquals(1, pages.length());
        assertEquals(url, pages.getJSONArray(0).getString(0));
        pages.getJSONArray(0).put(1, fetch(url));

        JSInterface bridge = (JSInterface) shadowOf(tab.getWebView()).getJavascriptInterface("JSInterface");
        bridge.grabFiles("", tab.getUserAgent(), pages.toString());
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(GrabberActivity.class.getName(), started.getComponent().getClassName());
        GrabberActivity grabber = Robolectric.buildActivity(GrabberActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        ((CompoundButton) grabber.findViewById(R.id.cbCompressed)).setChecked(true);
        return grabber;
    }

    @Test
    public void grabberListsLinksOfPage() throws Exception {
        String url = base + "page.html";
        GrabberActivity grabber = openGrabber(url);
        assertEquals(url, ((TextView) grabber.findViewById(R.id.url)).getText().toString());
        assertEquals(grabber.getString(R.string.download), ((TextView) grabber.findViewById(R.id.btnDownload)).getText().toString());
        RecyclerView links = grabber.findViewById(R.id.link_list);
        layOut(grabber.getWindow().getDecorView(), true);
        // The list takes the screen above the buttons, and no spinner turns before a grab.
        assertTrue(links.getHeight() > 1000);
        assertEquals(View.INVISIBLE, links.getChildAt(0).findViewById(R.id.loading).getVisibility());
        grabber.findViewById(R.id.btnGrab).performClick();
        // The first row is the list's header.
        waitFor(() -> links.getAdapter().getItemCount() == 3);
        // The header's type boxes say what they pick.
        RecyclerView.ViewHolder header = links.findViewHolderForAdapterPosition(0);
        assertEquals("Document", ((TextView) header.itemView.findViewById(R.id.cbDocument)).getText().toString());
        assertEquals("Select all", ((TextView) header.itemView.findViewById(R.id.cbSelectAll)).getText().toString());
    }

    @Test
    public void grabberLevelTwoListsFilesOfLinkedPages() throws Exception {
        GrabberActivity grabber = openGrabber(base + "top.html");
        grabber.findViewById(R.id.grabber_level).performClick();
        MaterialDialog level = (MaterialDialog) ShadowDialog.getLatestDialog();
        CompoundButton sameDomain = (CompoundButton) level.findViewById(R.id.subdomainsOnly);
        EditText depth = (EditText) level.findViewById(R.id.levelCount);
        // The dialog holds just the labelled box and the depth field, no grabber header copy.
        assertEquals(2, ((android.view.ViewGroup) sameDomain.getParent()).getChildCount());
        assertEquals("Same domain only", sameDomain.getText().toString());
        assertEquals("Grabber depth", depth.getHint().toString());
        assertTrue(sameDomain.isChecked());
        depth.setText("2");
        level.getActionButton(DialogAction.POSITIVE).performClick();
        grabber.findViewById(R.id.btnGrab).performClick();
        RecyclerView links = grabber.findViewById(R.id.link_list);
        // The header, a.zip of the page and c.zip of sub.html, the page it links to.
        waitFor(() -> links.getAdapter().getItemCount() == 3);
    }

    @Test
    public void grabberTakesTheWholeLinkWrittenInThePagesText() throws Exception {
        GrabberActivity grabber = openGrabber(base + "text.html");
        grabber.findViewById(R.id.btnGrab).performClick();
        RecyclerView links = grabber.findViewById(R.id.link_list);
        waitFor(() -> links.getAdapter().getItemCount() == 2);
        layOut(grabber.getWindow().getDecorView(), true);
        assertEquals("d.zip", ((TextView) links.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void grabberAudioFirstOrderPutsAudioBeforeLargerFiles() {
        List<RemoteFile> files = new ArrayList<>(Arrays.asList(grabbed("a.zip", "application/zip", 200), grabbed("b.mp3", "audio/mpeg", 100)));
        Collections.sort(files, new RemoteFileComparator(SortOrder.AUDIO_FIRST));
        assertEquals("b.mp3", files.get(0).getFileName());
    }

    /** A file the grabber lists, of the given type and length. */
    private static RemoteFile grabbed(String name, String contentType, long length) {
        return new RemoteFile("http://127.0.0.1/" + name, null, null, name, name, contentType, length, true, null, null, null, false, null, false, false,
                0, 0, 0, false, null, false, false, 0, 0, 0, false, false, null, null, null, null, false, null, null);
    }

    /** Measures and lays the view out on a 1080x1920 screen (exactly that high, or at most). */
    private static void layOut(View root, boolean fullHeight) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, fullHeight ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }

    /** A resource request of the shown page, as the web view hands it to the tab's client. */
    private static WebResourceResponse request(LightningView tab, String url) {
        return tab.getLightningWebClient().shouldInterceptRequest(tab.getWebView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    @Test
    public void pageResourcesListAndBlockOnReload() throws Exception {
        String url = base + "page.html";
        MainActivity browser = openBrowser(MainActivity.class, url);
        LightningView tab = browser.mTabsManager.getCurrentTab();
        assertNull(request(tab, base + "ad.js"));
        menu(browser, Action.VIEW_PAGE_RESOURCES);
        PageResourceListActivity resources = Robolectric.buildActivity(PageResourceListActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        RecyclerView list = resources.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        // The ad-blocker note shows only when the code gives it words.
        assertEquals(View.GONE, resources.findViewById(R.id.adblockerNote).getVisibility());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertTrue(((TextView) row.itemView.findViewById(R.id.url)).getText().toString().endsWith("/ad.js"));

        // Block the resource from its row menu (a button that shows); once the page loads again, its request is blocked.
        assertTrue(row.itemView.findViewById(R.id.action).getHeight() > 0);
        row.itemView.findViewById(R.id.action).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.action_block_resource_url) {
                menu.performItemClick(null, i, i);
            }
        }
        waitFor(() -> resources.getString(R.string.success_action).equals(ShadowToast.getTextOfLatestToast()));
        tab.reload();
        assertNotNull(request(tab, base + "ad.js"));
        // The list asks the browser for the tab's resources again: the blocked request is listed.
        resources.findViewById(R.id.fab).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void findInPageCountsMatches() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        menu(browser, Action.FIND_IN_PAGE);
        SearchActionView bar = browser.findViewById(R.id.search_actionview);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((EditText) bar.findViewById(R.id.search)).setText("hello");
        // The web view reports its count to the find listener the bar's query handed it.
        Object findListeners = ReflectionHelpers.getField(browser.mTabsManager.getCurrentTab().getWebView(), "mFindListener");
        ((WebView.FindListener) ReflectionHelpers.getField(findListeners, "mUserFindListener")).onFindResultReceived(0, 2, true);
        assertEquals("1/2", ((TextView) bar.findViewById(R.id.counter)).getText().toString());
    }

    private static ListView bookmarkList(BrowserActivity browser) {
        menu(browser, Action.BOOKMARKS);
        return (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    @Test
    public void bookmarksAddListOpenDelete() throws Exception {
        MainActivity browser = openBrowser(MainActivity.class, base + "one.html");
        LightningView tab = browser.mTabsManager.getCurrentTab();
        menu(browser, Action.ADD_BOOKMARK);
        tab.loadUrl(base + "two.html");
        menu(browser, Action.ADD_BOOKMARK);

        ListView list = bookmarkList(browser);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(base + "one.html", shadowOf(tab.getWebView()).getLastLoadedUrl());

        list = bookmarkList(browser);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        List<String> lines = Files.readAllLines(new File(browser.getFilesDir(), "bookmarks.dat").toPath());
        assertEquals(1, lines.size());
        assertEquals(base + "one.html", new JSONObject(lines.get(0)).getString("url"));
    }

    @Test
    public void savedPageOpensInReadingMode() throws Exception {
        String url = base + "page.html";
        MainActivity browser = openBrowser(MainActivity.class, url);
        LightningView tab = browser.mTabsManager.getCurrentTab();
        menu(browser, Action.SAVE_PAGE);
        // The web view answers the page's HTML as a JSON string.
        shadowOf(tab.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(fetch(url)));
        waitFor(() -> browser.getString(R.string.success_action).equals(ShadowToast.getTextOfLatestToast()));

        menu(browser, Action.SAVED_PAGES);
        Archive archive = Robolectric.buildActivity(Archive.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        waitFor(() -> archive.adapter.records.size() == 1);
        SavedPage page = archive.adapter.records.get(0);
        assertEquals(url, page.getUrl());
        assertEquals(PAGE, new String(Files.readAllBytes(new File(page.getPath()).toPath()), StandardCharsets.UTF_8));

        archive.openReadingMode(page);
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, shadowOf(archive).getNextStartedActivity()).setup().get();
        TextView body = reading.findViewById(R.id.readingBody);
        waitFor(() -> body.getText().toString().equals("hello world\n\nhello again"));
    }

    @Test
    public void settingsAndSiteSettingsOpen() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        menu(browser, Action.SETTINGS);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertFalse(settings.isFinishing());
        // Its bookmark page holds the rows the bookmark list is sorted by.
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(intent)
                .putExtra(":android:show_fragment", SettingsActivity.TAB_BOOKMARK_FRAGMENT_NAME)).setup().get();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertNotNull(page.findPreference("bookmark_sort_index"));
        assertNotNull(page.findPreference("idm_pref_bookmark_folder_first"));
        menu(browser, Action.SITE_SETTINGS);
        WebsiteSettingsListActivity sites = Robolectric.buildActivity(WebsiteSettingsListActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        assertFalse(sites.isFinishing());
    }

    @Test
    public void menuStripBuiltFromItsSettingsRunsItsActions() {
        Context context = RuntimeEnvironment.getApplication();
        ShortcutMenuStrip strip = ShortcutMenuStrip.newInstance();
        strip.setEnabled(true);
        strip.setPosition(ShortcutMenuStrip.BOTTOM);
        DownloadUtils.getSettings(context).save(JsonHelper.getInstance().toJson(strip), true);
        DownloadStore.getInstance(context).replaceBrowserShortcutMenu(Arrays.asList(
                new MenuStripItem(Action.VIEW_PAGE_SOURCE, null, "", null, null, null, null, null, false),
                new MenuStripItem(Action.SAVED_PAGES, null, "", null, null, null, null, null, false)));
        Utils.setShortcutMenuStrip(null);

        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        RecyclerView stripView = browser.findViewById(R.id.menu_strip);
        assertEquals(View.VISIBLE, stripView.getVisibility());
        assertEquals(2, stripView.getAdapter().getItemCount());
        stripView.measure(0, 0);
        stripView.layout(0, 0, 1000, 100);
        stripView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(lastScript(browser.mTabsManager.getCurrentTab()).contains("JSInterface.showHtml("));
        stripView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Archive.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuStripEnabledInItsSettingsFromTheMenuShowsOnReturn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(base + "page.html")).putExtra("extra_called_from_within_app", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity browser = controller.get();
        menu(browser, Action.MENU_STRIP_SETTING);
        ShortcutMenuStripSettingsActivity settings = Robolectric.buildActivity(ShortcutMenuStripSettingsActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        RecyclerView rows = settings.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        ((CompoundButton) rows.findViewById(R.id.enable)).setChecked(true);
        settings.findViewById(R.id.fab).performClick();
        waitFor(settings::isFinishing);

        controller.pause().resume();
        RecyclerView strip = browser.findViewById(R.id.menu_strip);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue(strip.getAdapter().getItemCount() > 0);
    }

    @Test
    public void menuItemsLeftOutStayOut() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        browser.findViewById(R.id.browser_menu).performLongClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.getCustomView().findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        // The fourth row is the history.
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        browser.findViewById(R.id.browser_menu).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        layOut(list.getRootView(), false);
        // Every item shows (none held in a small box), each label beside its icon.
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        assertTrue(list.getChildAt(0).findViewById(R.id.text).getLeft() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((IDMMenuItem) list.getAdapter().getItem(i)).getId() != Action.HISTORY);
        }
        menu(browser, Action.BOOKMARKS);
    }

    @Test
    public void pageScriptPreviewsLongPressedLink() throws Exception {
        String url = base + "page.html";
        MainActivity browser = openBrowser(MainActivity.class, url);
        LightningView tab = browser.mTabsManager.getCurrentTab();
        tab.setupJavascriptListeners(tab.getWebView(), url);
        String script = lastScript(tab);
        assertTrue(script.contains("bridge.showPreview(a.href, a.href, document.cookie)"));
        assertTrue(script.contains("bridge.getVideos(document.location.href"));

        JSInterface bridge = (JSInterface) shadowOf(tab.getWebView()).getJavascriptInterface("JSInterface");
        bridge.showPreview(base + "b.zip", base + "b.zip", "");
        waitFor(() -> !browser.getSupportFragmentManager().getFragments().isEmpty());
        PreviewBottomSheet sheet = (PreviewBottomSheet) browser.getSupportFragmentManager().getFragments().get(0);
        ShadowLooper.idleMainLooper();
        assertEquals(base + "b.zip", shadowOf((WebView) sheet.getDialog().findViewById(R.id.preview)).getLastLoadedUrl());
        // The load progress is a thin line, leaving the sheet to the page.
        layOut(sheet.getDialog().getWindow().getDecorView(), true);
        assertTrue(sheet.getDialog().findViewById(R.id.progress_view).getHeight() < 20);
        // The sheet's title row opens its find-in-page bar, hidden until then.
        View findBar = sheet.getDialog().findViewById(R.id.search_actionview);
        assertEquals(View.GONE, findBar.getVisibility());
        sheet.getDialog().findViewById(R.id.iconLL).performClick();
        assertEquals(View.VISIBLE, findBar.getVisibility());
        assertTrue(findBar.isShown());
    }

    @Test
    public void previewedMailLinkGivesTheMailAppItsCopyAddress() throws Exception {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        JSInterface bridge = (JSInterface) shadowOf(browser.mTabsManager.getCurrentTab().getWebView()).getJavascriptInterface("JSInterface");
        bridge.showPreview(base + "b.zip", base + "b.zip", "");
        waitFor(() -> !browser.getSupportFragmentManager().getFragments().isEmpty());
        PreviewBottomSheet sheet = (PreviewBottomSheet) browser.getSupportFragmentManager().getFragments().get(0);
        ShadowLooper.idleMainLooper();
        DownloadUtils.getAppSettings(browser).setExternalAppPolicy(1, true); // other apps open without asking
        WebView preview = sheet.getDialog().findViewById(R.id.preview);
        assertTrue(shadowOf(preview).getWebViewClient().shouldOverrideUrlLoading(preview, "mailto:to@mail.test?cc=copy@mail.test"));
        Intent mail = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[copy@mail.test]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_CC)));
    }

    @Test
    public void bookmarkEditReplacesItAndIsReadBackFromItsFile() {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> events = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void onChanged(BookmarkEvents.BookmarkChanged event) {
                events.add(event);
            }
        };
        BrowserApp.getBus(context).register(listener);
        BookmarkManager manager = new BookmarkManager(context);
        BookMarkItem first = new BookMarkItem(null, base + "one.html", "One");
        manager.saveBookMark(first);
        manager.saveBookMark(new BookMarkItem(first.getUuid(), base + "two.html", "Two"));
        BrowserApp.getBus(context).unregister(listener);

        assertEquals(2, events.size());
        assertSame(first, ((BookmarkEvents.BookmarkChanged) events.get(1)).oldBookmark);
        List<BookMarkItem> read = new BookmarkManager(context).getAllBookmarks(context, false);
        assertEquals(1, read.size());
        assertEquals("Two", read.get(0).getTitle());
        assertEquals(first.getUuid(), read.get(0).getUuid());
        assertFalse(manager.deleteBookmark(new BookMarkItem("none", base + "one.html", "One")));
    }

    @Test
    public void aPagesSeveralLinksAreNumberedFilesInTheChoiceList() throws Exception {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        JSInterface bridge = (JSInterface) shadowOf(browser.mTabsManager.getCurrentTab().getWebView()).getJavascriptInterface("JSInterface");
        bridge.grabDownloadLink(new String[]{base + "a.zip", base + "b.zip"}, new int[]{0, 0}, "", "Tools", base + "a.zip");
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null
                && (list[0] = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.download_list)) != null);
        RecyclerView.Adapter adapter = list[0].getAdapter();
        assertEquals(2, adapter.getItemCount());
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list[0], 0);
            adapter.bindViewHolder(row, i);
            assertEquals("File " + (i + 1), ((app.download.MediaListAdapter.ItemHolder) row).nameView.getText().toString());
        }
    }
}
