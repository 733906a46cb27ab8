package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.LightningView;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.MenuStripItem;
import app.download.TestSupport;
import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.Downloader;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.adm.lite.R;

/**
 * The menu strip's actions that hand the shown page, or the clipboard, to another job: each is put
 * on the strip through its settings and clicked there, with two tabs of local pages open.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserStripActionsTest {

    private static final String PAGE = "<html><head><title>Read me</title></head><body><p>hello world</p><script>var x;</script></body></html>";
    /**
     * These actions become the strip's items in this order. strip() finds an item by its action,
     * not by its position.
     */
    private static final int[] ACTIONS = {Action.SCAN_QR_CODE, Action.LOGIN_USING_EXTERNAL_BROWSER, Action.OPEN_URLS_FROM_CLIPBOARD,
            Action.CLEAR_BROWSING_DATA, Action.PRINT_PAGE, Action.ADD_HOME_SCREEN, Action.USER_AGENT, Action.SEARCH_ENGINE,
            Action.POPUP_HANDLING, Action.DRM_PROTECTED_PLAY, Action.HOME_PAGE, Action.OPEN_URL_EDITOR, Action.READ_ALOUD,
            Action.OPEN_DOWNLOAD_FOLDER, Action.DOWNLOAD_FROM_CLIPBOARD};

    private HttpServer server;
    private String base;
    private MainActivity browser;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.servePage("/", PAGE);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The strip holds the actions, as its settings screen saves them.
        Context context = RuntimeEnvironment.getApplication();
        ShortcutMenuStrip strip = ShortcutMenuStrip.newInstance();
        strip.setEnabled(true);
        strip.setPosition(ShortcutMenuStrip.LEFT);
        // The strip is saved enabled and on the left, as JSON in the settings.
        DownloadUtils.getSettings(context).save(JsonHelper.getInstance().toJson(strip), true);
        List<MenuStripItem> items = new ArrayList<>();
        for (int action : ACTIONS) {
            // Each item carries only its action, with no label or extras.
            items.add(new MenuStripItem(action, null, "", null, null, null, null, null, false));
        }
        DownloadStore.getInstance(context).replaceBrowserShortcutMenu(items);
        Utils.setShortcutMenuStrip(null);

        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(base + "one.html"))
                .putExtra("extra_called_from_within_app", true);
        browser = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Passing true makes two.html the shown tab, and the page actions below expect that URL.
        browser.getBrowserPresenter().newTab(base + "two.html", true);
        assertEquals(2, browser.mTabsManager.size());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The strip's items stay in the app's store, its settings in the kept settings.
        DownloadStore.getInstance(RuntimeEnvironment.getApplication()).replaceBrowserShortcutMenu(new ArrayList<>());
        DownloadUtils.notifySettingsChanged(null, false);
        Utils.setShortcutMenuStrip(null);
        // job is static, so it is cleared to keep one test's print from showing up in the next.
        PrintService.job = null;
    }

    /** Clicks the strip's item of the action. */
    private void strip(int action) {
        RecyclerView view = browser.findViewById(R.id.menu_strip);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.measure(0, 0);
        // The 20000 height lets all fifteen rows be laid out. A shorter list leaves some rows
        // unbound, and their view holders read null.
        view.layout(0, 0, 100, 20000);
        // This relies on the list showing the strip's items in their saved order, so index i is
        // adapter position i.
        List<MenuStripItem> items = Utils.getShortcutMenuStrip().getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAction() == action) {
                view.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        // An action missing from the strip fails here instead of clicking nothing.
        throw new AssertionError("no strip item for action " + action);
    }

    private Intent started() {
        return shadowOf(browser).getNextStartedActivity();
    }

    private LightningView tab() {
        return browser.mTabsManager.getCurrentTab();
    }

    private static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    @Test
    public void clipboardLinksOpenAsTabsAndGoToTheDownloader() {
        // Two links are mixed with plain words, split by a space, a newline and a comma. Only the
        // links open, so 2 tabs become 4.
        copy("see " + base + "a.html and\n" + base + "b.html, no link here");
        strip(Action.OPEN_URLS_FROM_CLIPBOARD);
        assertEquals(4, browser.mTabsManager.size());
        assertEquals(base + "a.html", tab().getUrl());
        // The second link is last, at index 3, while the first is the one shown.
        assertEquals(base + "b.html", browser.mTabsManager.getAllTabs().get(3).getUrl());
        // The tile of that name asks the browser for the same through its launcher.
        BrowserLauncherInternal launcher = Robolectric.buildActivity(BrowserLauncherInternal.class, new Intent(browser, BrowserLauncherInternal.class)
                .putExtra("extra_data", "MainActivity").putExtra("extra_url_list_from_clipboard", true)).setup().get();
        // The launcher's intent is handed to the running browser, and the same two links make 6
        // tabs.
        browser.onNewIntent(shadowOf(launcher).getNextStartedActivity());
        assertEquals(6, browser.mTabsManager.size());

        copy(base + "file.zip");
        strip(Action.DOWNLOAD_FROM_CLIPBOARD);
        Intent intent = started();
        assertEquals(Downloader.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(Downloader.class, intent).setup();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(base + "file.zip", ((TextView) dialog.findViewById(R.id.link)).getText().toString());
    }

    @Test
    public void siteChoosersAndSearchEngineSettingOpenForTheShownSite() {
        // Each row pairs an action with the key its settings page must highlight first.
        int[][] rows = {{Action.USER_AGENT, 6}, {Action.POPUP_HANDLING, 8}, {Action.DRM_PROTECTED_PLAY, 15}};
        for (int[] row : rows) {
            strip(row[0]);
            Intent intent = started();
            assertEquals(WebSiteSettingsActivity.class.getName(), intent.getComponent().getClassName());
            // The domain is the host alone, without the port.
            assertEquals("127.0.0.1", intent.getStringExtra("extra_domain"));
            assertEquals(row[1], intent.getIntArrayExtra("ext_highlight_keys")[0]);
            // The settings page stays open for the domain it was given.
            assertFalse(Robolectric.buildActivity(WebSiteSettingsActivity.class, intent).setup().get().isFinishing());
        }

        strip(Action.SEARCH_ENGINE);
        Intent intent = started();
        assertEquals(SettingsActivity.TAB_GENERAL_FRAGMENT_NAME, intent.getStringExtra(":android:show_fragment"));
        AppSettingInfo setting = intent.getBundleExtra(":android:show_fragment_args").getParcelable("ext_app_setting");
        assertEquals("search", setting.getKey());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertNotNull(page.findPreference("search"));
    }

    /** The system's print service: the job handed to it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static, so the test can read the name after the system's call has returned.
         */
        static String job;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = printJobName;
            return null;
        }
    }

    @Test
    @Config(shadows = PrintService.class)
    public void pageGoesToOtherAppsPrintAndHomeScreen() {
        strip(Action.LOGIN_USING_EXTERNAL_BROWSER);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The external browser is offered the shown tab's URL through a chooser.
        assertEquals(base + "two.html", view.getDataString());

        strip(Action.ADD_HOME_SCREEN);
        List<ShortcutInfo> pinned = browser.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(base + "two.html", pinned.get(0).getIntent().getDataString());
        assertEquals(BrowserLauncher.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        strip(Action.PRINT_PAGE);
        // The system's print service (the host's part) takes the job named after the page.
        assertEquals(base + "two.html", PrintService.job);

        strip(Action.OPEN_DOWNLOAD_FOLDER);
        Intent intent = started();
        assertEquals(FolderPicker.class.getName(), intent.getComponent().getClassName());
        assertEquals(DownloadUtils.getDir(), intent.getStringExtra("path"));
        assertFalse(Robolectric.buildActivity(FolderPicker.class, intent).setup().get().isFinishing());
    }

    @Test
    public void clearBrowsingDataHomeAndUrlEditor() {
        // The cookie is set first, so the null read below can only come from the clear.
        CookieManager.getInstance().setCookie(base, "session=1");
        strip(Action.CLEAR_BROWSING_DATA);
        assertNull(CookieManager.getInstance().getCookie(base));
        // Every open tab is cleared, not just the one shown.
        for (LightningView open : browser.mTabsManager.getAllTabs()) {
            assertTrue(shadowOf(open.getWebView()).wasClearCacheCalled());
            assertTrue(shadowOf(open.getWebView()).wasClearHistoryCalled());
        }

        strip(Action.OPEN_URL_EDITOR);
        EditText address = browser.findViewById(R.id.search);
        assertTrue(address.hasFocus());
        assertEquals(base + "two.html", address.getText().toString());
        // The whole address is selected, so typing replaces it.
        assertEquals(address.length(), address.getSelectionEnd() - address.getSelectionStart());

        strip(Action.HOME_PAGE);
        assertEquals("about:blank", shadowOf(tab().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void readAloudSpeaksTheShownPageAndTheCopiedOne() throws Exception {
        strip(Action.READ_ALOUD);
        // evaluateJavascript hands back a JSON value, so the page's HTML comes in quoted. The
        // spoken text keeps the title and body words and leaves out the script.
        shadowOf(tab().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(PAGE));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Read me hello world", shadowOf(engine).getLastSpokenText());
        // Idling the main looper lets the work after speaking run, and that work shuts the engine
        // down.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(engine).isShutdown());

        // The tile "Read webpage aloud" hands the copied link to Downloader.
        copy(base + "copied.html");
        Downloader downloader = Robolectric.buildActivity(Downloader.class, new Intent(browser, Downloader.class)
                .putExtra("extra_read_aloud_url_from_clipboard", true)).setup().get();
        // The new engine appears asynchronously, so the test polls for up to 30000 ms instead of
        // checking at once.
        assertTrue(TestSupport.waitFor(30000, () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != engine));
        TextToSpeech copied = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(copied).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Read me hello world", shadowOf(copied).getLastSpokenText());
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void scannedQrCodeOpensItsLinkInANewTab() throws Exception {
        strip(Action.SCAN_QR_CODE);
        // The camera is asked for first; the user allows it.
        String[] camera = {android.Manifest.permission.CAMERA};
        shadowOf(browser.getApplication()).grantPermissions(camera);
        // A result of 0 is PERMISSION_GRANTED.
        browser.onRequestPermissionsResult(shadowOf(browser).getLastRequestedPermission().requestCode, camera, new int[]{0});
        Intent capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera (the host's part) answers with the picture of a code.
        BitMatrix code = new QRCodeWriter().encode(base + "scanned.html", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // One pixel per module, black for set and white for clear, so decoding the picture
                // gives the same URL back.
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Without an output file, ACTION_IMAGE_CAPTURE returns its picture as the "data" extra.
        // The scanned link opens as a third tab.
        shadowOf(browser).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals(3, browser.mTabsManager.size());
        assertEquals(base + "scanned.html", shadowOf(tab().getWebView()).getLastLoadedUrl());
    }
}
