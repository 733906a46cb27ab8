package acr.browser.lightning;

import static app.download.TestSupport.clickRow;
import static app.download.TestSupport.menu;
import static app.download.TestSupport.settingsPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import acr.browser.lightning.activity.MainActivity;
import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.LightningView;
import app.download.AppUtils;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.TestSupport;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.EListPreference;
import idm.internet.download.manager.adm.lite.R;

/**
 * Browser settings rows whose value the browser reads: each is set on its page of the browser's
 * settings (menu, Settings, page, row), and the browser it returns to does the row's job.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsJobsTest {

    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity browser;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.servePage("/", "<html><head><title>Page</title></head><body>hello</body></html>");
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(base + "one.html")).putExtra("extra_called_from_within_app", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        browser = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // This resets the static toolbar-shortcut state so it does not carry into the next test in
        // the same process.
        Utils.setRefreshToolbarShortcuts(null, false);
    }

    private LightningView tab() {
        return browser.mTabsManager.getCurrentTab();
    }

    /** Back from the settings to the browser. */
    private void returnToBrowser() {
        controller.pause().resume();
    }

    private void go(String url) {
        EditText search = browser.findViewById(R.id.search);
        search.setText(url);
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** A fling along the address bar from one x to another, begun on the button under the first. */
    private static void swipe(View bar, float fromX, float toX) {
        // The bar is laid out 1000 wide so the x values in the tests land at known places: 10 at
        // the left end, 990 at the right.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        bar.layout(0, 0, 1000, bar.getMeasuredHeight());
        float y = bar.getMeasuredHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Down, a midpoint move and up come 10 ms apart. Example: 10 to 400 covers 390 px in 20
        // ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void addressBarShortcutTickedInAccessibilityShowsOnReturnAndRuns() throws Exception {
        RecyclerView shortcuts = browser.findViewById(R.id.browser_shortcuts);
        // The strip starts hidden, so the later VISIBLE check shows the setting made it appear.
        assertEquals(View.GONE, shortcuts.getVisibility());
        clickRow(settingsPage(browser, SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME), "shortcuts_address_bar");
        assertTrue(TestSupport.waitFor(5000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.getCustomView().findViewById(R.id.list);
        // Hide status bar and full screen are told apart: each name finds one row.
        for (int name : new int[]{R.string.fullScreenOption, R.string.fullscreen}) {
            ((EditText) dialog.getCustomView().findViewById(R.id.search)).setText(browser.getString(name));
            assertEquals(1, rows.getAdapter().getItemCount());
        }
        for (int name : new int[]{R.string.action_new_tab, R.string.reload_all_tabs}) {
            ((EditText) dialog.getCustomView().findViewById(R.id.search)).setText(browser.getString(name));
            // The list is laid out by hand so that a view holder exists at position 0 to click.
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 5000);
            rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Both ticked actions must be stored before returning to the browser.
        assertTrue(TestSupport.waitFor(5000, () -> AppUtils.getAllShortcuts().size() == 2));

        returnToBrowser();
        assertEquals(View.VISIBLE, shortcuts.getVisibility());
        View window = browser.getWindow().getDecorView();
        // A 480 by 800 layout gives the strip a real width for the cell bounds checks below.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        assertEquals(2, shortcuts.getAdapter().getItemCount());
        // Both cells sit side by side within the strip, each showing its icon and its name.
        for (int i = 0; i < 2; i++) {
            View cell = shortcuts.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(cell.getRight() <= shortcuts.getWidth() && cell.getWidth() > 0);
            assertTrue(((ImageView) cell.findViewById(R.id.icon)).getDrawable() != null);
            TextView label = cell.findViewById(R.id.label);
            assertTrue(label.isShown() && label.getHeight() > 0);
            assertEquals(browser.getString(i == 0 ? R.string.action_new_tab : R.string.reload_all_tabs), label.getText().toString());
        }
        // Saved in the dialog's order: "New tab", then "Reload all tabs".
        shortcuts.findViewHolderForAdapterPosition(1).itemView.performClick();
        // One reload shows the tap ran the action itself.
        assertEquals(1, shadowOf(tab().getWebView()).getReloadInvocations());
    }

    @Test
    public void accessibilityRowsPutTheAddressBarAtTheFootAndSwipeItToSwitchTabs() {
        // A second tab becomes current at index 1, so a swipe either way has a tab to switch to.
        browser.getBrowserPresenter().newTab(base + "two.html", true);
        View bar = browser.findViewById(R.id.browser_address_bar);
        swipe(bar, 10, 400);
        assertEquals("no swipe without the row", 1, browser.mTabsManager.indexOfCurrentTab());

        PreferenceFragment page = settingsPage(browser, SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME);
        // Each row's switch hands its new value to the page's handler.
        for (String key : new String[]{"bottom_address_bar", "enable_lr_ges_ab_sw_tabs"}) {
            ((Preference.OnPreferenceChangeListener) page).onPreferenceChange(page.findPreference(key), true);
        }
        returnToBrowser();
        ViewGroup root = browser.findViewById(R.id.browser_root);
        // Being the root's last child puts the bar at the bottom of the screen.
        assertEquals(root.getChildCount() - 1, root.indexOfChild(bar));

        // A left-to-right swipe from x 10 goes to tab 0, and a right-to-left swipe from x 990 goes
        // back to tab 1.
        swipe(bar, 10, 400);
        assertEquals(0, browser.mTabsManager.indexOfCurrentTab());
        swipe(bar, 990, 600);
        assertEquals(1, browser.mTabsManager.indexOfCurrentTab());
    }

    @Test
    public void displayRowsFilterThePagesColoursAndHideTheStatusBar() {
        PreferenceFragment page = settingsPage(browser, SettingsActivity.TAB_DISPLAY_FRAGMENT_NAME);
        EListPreference mode = (EListPreference) clickRow(page, "rendering_mode");
        mode.dialog.setSelectedIndex(3);
        mode.dialog.getActionButton(DialogAction.POSITIVE).performClick();
        clickRow(page, "fullScreenOption");
        returnToBrowser();

        WebView view = tab().getWebView();
        // The filter is applied through a hardware layer, so its colour filter is read from the
        // layer paint.
        assertEquals(View.LAYER_TYPE_HARDWARE, view.getLayerType());
        ColorMatrix shown = new ColorMatrix();
        ((ColorMatrixColorFilter) ReflectionHelpers.<Paint>getField(view, "mLayerPaint").getColorFilter()).getColorMatrix(shown);
        // Inverted grayscale: white shows black, black white, and red as the same gray in each channel.
        float[] m = shown.getArray();
        // Rows 0, 5 and 10 give the red, green and blue outputs. White (1,1,1) must map to 0, and
        // black gets offset/255 = 1. An equal red weight in every row makes red one gray.
        for (int row = 0; row < 15; row += 5) {
            assertEquals(0, m[row] + m[row + 1] + m[row + 2] + m[row + 4] / 255, 1e-4f);
            assertEquals(1, m[row + 4] / 255, 1e-4f);
            assertEquals(m[0], m[row], 1e-4f);
        }
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void privacyRowsSaveFormDataAndKeepTheDesktopSiteForEveryPage() {
        String other = "http://localhost:" + server.getAddress().getPort() + "/";
        // Index 1 is the desktop agent that the toggle applies, as the next assertion checks.
        String desktop = DownloadUtils.getUserAgent(browser, 1);
        LightningView tab = tab();
        menu(browser, Action.TOGGLE_DESKTOP_MODE);
        assertEquals(desktop, tab.getUserAgent());
        // Without the row the desktop site holds for the site it was asked on.
        go(other + "two.html");
        assertNotEquals(desktop, tab.getUserAgent());
        // Form saving starts off, so the later true comes from the password row.
        assertFalse(tab.getWebView().getSettings().getSaveFormData());

        PreferenceFragment page = settingsPage(browser, SettingsActivity.TAB_PRIVACY_FRAGMENT_NAME);
        clickRow(page, "password");
        clickRow(page, "cb_req_desktop_persist");
        returnToBrowser();
        // Desktop mode is asked for again, then another page loads to show that it holds.
        menu(browser, Action.TOGGLE_DESKTOP_MODE);
        go(base + "three.html");
        assertEquals(desktop, tab.getUserAgent());
        assertTrue(tab.getWebView().getSettings().getSaveFormData());
    }

    @Test
    public void generalRowStartsACapturedLinksDownloadWithoutTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.onWifi();
        // Both prefs are committed synchronously, before the manager's init reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("download_folder_new", Files.createTempDirectory("skip").toFile().getAbsolutePath())
                .putBoolean("idm_pref_disable_cataloguing", true).commit();
        DownloadManager.getInstance().init(app);
        String link = base + "v/clip.mp4";
        // This feeds the current tab a captured video response for clip.mp4, so the downloads list
        // gets a row for it.
        browser.onResponse(tab().getId(), base + "one.html", 200, "OK", link, link, "", null, "video/mp4", 1000, true, base + "one.html",
                "", null, null, false, "clip.mp4", -1, 0, 0, null, true, null, null);

        clickRow(settingsPage(browser, SettingsActivity.TAB_GENERAL_FRAGMENT_NAME), "skip_editor_download_click");
        returnToBrowser();
        browser.findViewById(R.id.browser_downloads).performClick();
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = list.getCustomView().findViewById(R.id.download_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        // The captured file is the list's second child.
        assertEquals("clip.mp4", ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString());
        rows.getChildAt(1).performClick();

        Intent[] started = new Intent[1];
        // Services other than DownloadService are passed over while polling.
        assertTrue("started", TestSupport.waitFor(15000, () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && DownloadService.class.getName().equals(started[0].getComponent().getClassName())));
        assertEquals(link, started[0].<DownloadInfo>getParcelableExtra("extra_download_info").getUrl());
        assertTrue(DownloadManager.getInstance().hasUrl(link));
        // The editor dialog is recognised by its location field, and none may stay showing.
        assertTrue("no editor left", TestSupport.waitFor(10000, () -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown instanceof MaterialDialog && ((MaterialDialog) shown).getCustomView() != null
                        && ((MaterialDialog) shown).getCustomView().findViewById(R.id.location) != null) {
                    return false;
                }
            }
            return true;
        }));
    }

    @Test
    public void websiteRowLetsPagesOpenNewWindowsAsTabs() throws Exception {
        WebSettings settings = tab().getWebView().getSettings();
        // Multiple windows start off, so the later true comes from the row.
        assertFalse(settings.supportMultipleWindows());
        clickRow(settingsPage(browser, SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME), "allow_new_window");
        returnToBrowser();
        assertTrue(settings.supportMultipleWindows());

        // A script of the page opens a window with no link touched: the web view asks its chrome
        // client, as it does once windows are allowed.
        WebView page = tab().getWebView();
        // The message wraps a WebViewTransport on the main looper, which the new tab fills in.
        tab().getLightningChromeClient().onCreateWindow(page, false, true,
                new Handler(Looper.getMainLooper()).obtainMessage(0, page.new WebViewTransport()));
        // It asks first (the new-tab alert), and the user opens it.
        assertTrue(TestSupport.waitFor(10000, () -> !browser.getSupportFragmentManager().getFragments().isEmpty()));
        // The new-tab alert is the first support fragment, and btnYes accepts it.
        DialogFragment sheet = (DialogFragment) browser.getSupportFragmentManager().getFragments().get(0);
        sheet.getDialog().findViewById(R.id.btnYes).performClick();
        // This counts the starting tab plus the one the window opened in.
        assertTrue(TestSupport.waitFor(10000, () -> browser.mTabsManager.size() == 2));
    }
}
