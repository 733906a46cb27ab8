package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaxScreenWidthLinearLayout;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.LightningView;
import app.download.AppSettings;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.TestSupport;
import idm.internet.download.manager.adm.lite.R;

/**
 * The menu strip's tab and window actions and the back button's modes, on the browser opened from
 * the launcher's browser item with two tabs of pages served here.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabActionsTest {

    private HttpServer server;
    private String base;
    private AppSettings settings;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.servePage("/", "<html><head><title>Page</title></head><body>hello</body></html>");
        // The port is the one the server bound, and the trailing slash lets page names be appended
        // directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        settings = DownloadUtils.getSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        server.stop(0);
        // Drops the strip kept in memory so no later test sees this one's.
        Utils.setShortcutMenuStrip(null);
        settings.setBackButtonPress(0);
        settings.setBackButtonLongPress(0);
        settings.setHandModeHeightPercentage(0, true);
        settings.setBrowserMenuHeightPercentage(0, true);
        settings.setExtraSpaceIcons(0, true);
        JsonHelper.getInstance().clear(RuntimeEnvironment.getApplication());
        DownloadManager.getInstance().getDatabase().clearIncognitoTabs();
        // Tabs are cleared only some time later, so wait until none are stored; a leftover set
        // would reopen at the next test's launch.
        assertTrue(TestSupport.waitFor(10000, () -> savedTabs().isEmpty()));
    }

    /** The launcher's browser item: the launcher screen it starts opens the browser screen. */
    private static ActivityController<? extends BrowserActivity> launch(Class<? extends BrowserActivity> type) {
        // extra_data names the browser screen by its simple class name, and the launcher opens
        // that screen in turn.
        Intent item = new Intent(RuntimeEnvironment.getApplication(), BrowserLauncherInternal.class).putExtra("extra_called_from_within_app", true)
                .putExtra("extra_data", type.getSimpleName());
        BrowserLauncherInternal launcher = Robolectric.buildActivity(BrowserLauncherInternal.class, item).setup().get();
        // Built from the intent the launcher actually started; setup runs create, start and
        // resume.
        return Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /** The browser from the launcher with one.html typed in its first tab and two.html opened as a link. */
    private ActivityController<? extends BrowserActivity> twoTabs(Class<? extends BrowserActivity> type) {
        ActivityController<? extends BrowserActivity> controller = launch(type);
        BrowserActivity browser = controller.get();
        EditText search = browser.findViewById(R.id.search);
        search.setText(base + "one.html");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "two.html")));
        // The typed address loads in the first tab, and the VIEW intent opens a second one.
        assertEquals(2, browser.mTabsManager.size());
        return controller;
    }

    private static List<? extends app.download.BrowserTab> savedTabs() {
        // The tabs remembered in the JSON store; empty once none are kept.
        return JsonHelper.getInstance().getAll(RuntimeEnvironment.getApplication());
    }

    /**
     * Null while the tab's web view has been asked to load nothing.
     */
    private static String loaded(LightningView tab) {
        return shadowOf(tab.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void rememberedTabsOpenAtTheNextStartAndLazyOnesLoadOnAction() throws Exception {
        ActivityController<? extends BrowserActivity> controller = twoTabs(MainActivity.class);
        controller.get().onMenuStripAction(Action.REMEMBER_TABS_EXIT_BROWSER, null);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Tabs appear in storage only some time after the destroy, so poll for both.
        assertTrue(TestSupport.waitFor(10000, () -> savedTabs().size() == 2));

        controller = launch(MainActivity.class);
        BrowserActivity browser = controller.get();
        assertEquals(2, browser.mTabsManager.size());
        LightningView first = browser.mTabsManager.getTabAtPosition(0);
        LightningView second = browser.mTabsManager.getTabAtPosition(1);
        assertEquals(base + "one.html", loaded(first));
        // The second tab waits to be shown: it holds its page without loading it.
        assertEquals(base + "two.html", second.getUrl());
        assertNull(loaded(second));
        browser.onMenuStripAction(Action.LOAD_ALL_LAZY_TABS, null);
        assertEquals(base + "two.html", loaded(second));
        browser.onMenuStripAction(Action.RELOAD_ALL_TABS, null);
        // Each web view is reloaded exactly once, the formerly lazy one included.
        assertEquals(1, shadowOf(first.getWebView()).getReloadInvocations());
        assertEquals(1, shadowOf(second.getWebView()).getReloadInvocations());

        // Remember tabs and exit the app: every browser screen closes, the tabs are kept.
        browser.onMenuStripAction(Action.REMEMBER_TABS_EXIT_APP, null);
        assertTrue(browser.isFinishing());
        controller.destroy();
        assertTrue(TestSupport.waitFor(10000, () -> savedTabs().size() == 2));

        // A plain exit keeps none: the next start has one empty tab.
        controller = launch(MainActivity.class);
        // Still two, because the tabs remembered by the previous exit came back.
        assertEquals(2, controller.get().mTabsManager.size());
        controller.get().onMenuStripAction(Action.EXIT_BROWSER, null);
        controller.destroy();
        assertTrue(TestSupport.waitFor(10000, () -> savedTabs().isEmpty()));
        assertEquals(1, launch(MainActivity.class).get().mTabsManager.size());
    }

    @Test
    public void incognitoOpenTabsSavedOpenAtTheNextIncognitoStart() {
        ActivityController<? extends BrowserActivity> controller = twoTabs(IncognitoActivity.class);
        controller.get().onMenuStripAction(Action.INCOGNITO_SAVE_OPEN_TABS, null);
        assertFalse(controller.get().isFinishing());
        // Incognito tabs go to the download database, not to the JSON store the other tests poll.
        assertEquals(2, DownloadManager.getInstance().getDatabase().getIncognitoTabs().size());
        // Saving incognito tabs leaves the screen open, so it is finished by hand before the
        // restart.
        controller.get().finish();
        controller.destroy();

        BrowserActivity browser = launch(IncognitoActivity.class).get();
        assertEquals(2, browser.mTabsManager.size());
        assertEquals(base + "one.html", loaded(browser.mTabsManager.getTabAtPosition(0)));
        assertEquals(base + "two.html", browser.mTabsManager.getTabAtPosition(1).getUrl());
        // Saved for the next start only.
        assertTrue(DownloadManager.getInstance().getDatabase().getIncognitoTabs().isEmpty());
    }

    @Test
    public void handModeHideStatusBarAndFullscreenToggle() {
        settings.setHandModeHeightPercentage(50, true);
        BrowserActivity browser = twoTabs(MainActivity.class).get();
        View layout = (View) browser.findViewById(R.id.browser_root).getParent();
        // Lays the root out 1000 by 2000 so hand mode has a height to work from: 50% of 2000 is
        // the 1000 px top padding asserted next.
        layout.layout(0, 0, 1000, 2000);
        browser.onMenuStripAction(Action.HAND_MODE, null);
        assertEquals(1000, layout.getPaddingTop());
        browser.onMenuStripAction(Action.HAND_MODE, null);
        assertEquals(0, layout.getPaddingTop());

        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int noLimits = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        browser.onMenuStripAction(Action.HIDE_STATUS_BAR, null);
        // Both flags are masked together. Hiding the status bar sets only FLAG_FULLSCREEN,
        // fullscreen sets it along with FLAG_LAYOUT_NO_LIMITS, and each second call clears what
        // the first set.
        assertEquals(fullscreen, browser.getWindow().getAttributes().flags & (fullscreen | noLimits));
        browser.onMenuStripAction(Action.HIDE_STATUS_BAR, null);
        assertEquals(0, browser.getWindow().getAttributes().flags & (fullscreen | noLimits));
        browser.onMenuStripAction(Action.FULLSCREEN, null);
        assertEquals(fullscreen | noLimits, browser.getWindow().getAttributes().flags & (fullscreen | noLimits));
        browser.onMenuStripAction(Action.FULLSCREEN, null);
        assertEquals(0, browser.getWindow().getAttributes().flags & (fullscreen | noLimits));
    }

    /** Chooses the mode of the key on the accessibility settings page, as its list does. */
    private static void choose(BrowserActivity browser, String key, int mode) {
        browser.onMenuStripAction(Action.SETTINGS, null);
        // The settings intent is reused with the fragment extra so the screen opens straight on
        // the accessibility page.
        Intent intent = shadowOf(browser).getNextStartedActivity().putExtra(":android:show_fragment", SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME);
        PreferenceFragment page = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get().getFragmentManager().getFragments().get(0);
        Preference preference = page.findPreference(key);
        // Preference values arrive as strings, so the mode is passed as its decimal text. The
        // listener must accept it by returning true.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, String.valueOf(mode)));
    }

    @Test
    public void backPressModesOnTheFirstPageOfATab() throws Exception {
        BrowserActivity browser = twoTabs(MainActivity.class).get();
        // With the mode at 0, as the teardown leaves it, back on a tab's first page closes just
        // that tab.
        browser.onBackPressed();
        assertEquals(1, browser.mTabsManager.size());

        browser = twoTabs(MainActivity.class).get();
        // Mode 4 opens the app's main screen and keeps both tabs.
        choose(browser, "back_button_press", 4);
        browser.onBackPressed();
        assertEquals(idm.internet.download.manager.MainActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, browser.mTabsManager.size());

        // Mode 2 finishes the browser and closes every tab.
        choose(browser, "back_button_press", 2);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        assertTrue(browser.mTabsManager.isEmpty());

        ActivityController<? extends BrowserActivity> controller = twoTabs(MainActivity.class);
        // Mode 3 finishes it too, but keeps both tabs stored for the next start.
        choose(controller.get(), "back_button_press", 3);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertTrue(TestSupport.waitFor(10000, () -> savedTabs().size() == 2));
    }

    private static void longPressBack(BrowserActivity browser) {
        // The long press must be consumed for the chosen mode to count.
        assertTrue(browser.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void backLongPressModes() throws Exception {
        BrowserActivity browser = twoTabs(MainActivity.class).get();
        choose(browser, "back_button_long_press", 1);
        // A short press still does what back does.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, browser.mTabsManager.size());
        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "three.html")));
        // Mode 1 closes a tab on a long press: two become one.
        longPressBack(browser);
        assertEquals(1, browser.mTabsManager.size());

        browser = twoTabs(MainActivity.class).get();
        browser.onMenuStripAction(Action.SWITCH_TO_PREVIOUS_TAB, null);
        LightningView shown = browser.mTabsManager.getCurrentTab();
        choose(browser, "back_button_long_press", 2);
        // Mode 2 closes the other tab and keeps the shown one in front.
        longPressBack(browser);
        assertEquals(1, browser.mTabsManager.size());
        assertEquals(shown, browser.mTabsManager.getCurrentTab());

        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "three.html")));
        choose(browser, "back_button_long_press", 3);
        // Mode 3 leaves one tab on about:blank without finishing the browser.
        longPressBack(browser);
        assertFalse(browser.isFinishing());
        assertEquals(1, browser.mTabsManager.size());
        assertEquals("about:blank", loaded(browser.mTabsManager.getCurrentTab()));

        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "three.html")));
        // Gives the current tab one history entry, so the list the next mode shows has exactly one
        // item.
        shadowOf(browser.mTabsManager.getCurrentTab().getWebView()).pushEntryToHistory(base + "three.html");
        choose(browser, "back_button_long_press", 6);
        longPressBack(browser);
        assertEquals(1, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size());
        choose(browser, "back_button_long_press", 7);
        // Mode 7 opens the app's main screen. Mode 4 after it finishes the browser and empties it,
        // and mode 5 finishes it but stores both tabs.
        longPressBack(browser);
        assertEquals(idm.internet.download.manager.MainActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        choose(browser, "back_button_long_press", 4);
        longPressBack(browser);
        assertTrue(browser.isFinishing());
        assertTrue(browser.mTabsManager.isEmpty());

        ActivityController<? extends BrowserActivity> controller = twoTabs(MainActivity.class);
        choose(controller.get(), "back_button_long_press", 5);
        longPressBack(controller.get());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertTrue(TestSupport.waitFor(10000, () -> savedTabs().size() == 2));

        // Relaunching restores the two stored tabs. The second is lazy until mode 9 loads it, and
        // mode 8 then reloads it once.
        browser = launch(MainActivity.class).get();
        LightningView lazy = browser.mTabsManager.getTabAtPosition(1);
        choose(browser, "back_button_long_press", 9);
        longPressBack(browser);
        assertEquals(base + "two.html", loaded(lazy));
        choose(browser, "back_button_long_press", 8);
        longPressBack(browser);
        assertEquals(1, shadowOf(lazy.getWebView()).getReloadInvocations());
    }

    @Test
    public void menuHeightAndAddressBarIconSpaceFromTheAccessibilitySettings() {
        settings.setBrowserMenuHeightPercentage(50, true);
        settings.setExtraSpaceIcons(8, true);
        ActivityController<? extends BrowserActivity> controller = launch(MainActivity.class);
        BrowserActivity browser = controller.get();
        View window = browser.getWindow().getDecorView();
        // Laid out 1000 by 2000, so the menu's 50% cap works out to 1000 px. The 8 from settings
        // is in dp and shows in pixels as the back button's start margin.
        window.layout(0, 0, 1000, 2000);
        browser.findViewById(R.id.browser_menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(1000, ((MaxScreenWidthLinearLayout) popup.getContentView()).getMaxHeight());
        assertEquals(DownloadUtils.dpToPixelSize(8), ((ViewGroup.MarginLayoutParams) browser.findViewById(R.id.browser_back).getLayoutParams()).getMarginStart());
    }
}
