package acr.browser.lightning.activity;

import static app.download.TestSupport.clickRow;
import static app.download.TestSupport.menu;
import static app.download.TestSupport.openBrowser;
import static app.download.TestSupport.settingsPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.fragment.AccessibilitySettingsFragment;
import acr.browser.lightning.fragment.AdvancedSettingsFragment;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.view.LightningView;
import app.download.DatePickerDialog;
import app.download.DownloadUtils;
import app.download.TestSupport;
import idm.internet.download.manager.EListPreference;
import idm.internet.download.manager.HostsManagement;
import idm.internet.download.manager.adm.lite.R;

/**
 * Jobs the browser joins from its settings and its menu: the settings pages tell the open browser
 * of a new search engine or safe-browsing choice on the bus, exit app closes every browser screen,
 * a tab's history stack is offered to go to, and screens get their members through the injectors.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJoinsTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.servePage("/", "<html><head><title>Page</title></head><body>hello</body></html>");
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void searchEngineChosenInSettingsIsUsedByOpenBrowser() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        EListPreference engine = (EListPreference) clickRow(settingsPage(browser, SettingsActivity.TAB_GENERAL_FRAGMENT_NAME), "search");
        engine.dialog.setSelectedIndex(1);
        engine.dialog.getActionButton(DialogAction.POSITIVE).performClick();

        EditText search = browser.findViewById(R.id.search);
        search.setText("cats and dogs");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        LightningView tab = browser.mTabsManager.getCurrentTab();
        assertEquals("https://www.bing.com/search?q=cats+and+dogs", shadowOf(tab.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void safeBrowsingSwitchReachesOpenTabs() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        LightningView tab = browser.mTabsManager.getCurrentTab();
        tab.getWebView().getSettings().setSafeBrowsingEnabled(true);
        clickRow(settingsPage(browser, SettingsActivity.TAB_ADVANCE_FRAGMENT_NAME), "idm_pref_safe_browsing");
        assertFalse(tab.getWebView().getSettings().getSafeBrowsingEnabled());
    }

    @Test
    public void gestureStripsChosenInDisplaySettingsAreKeptFromBackGestures() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        clickRow(settingsPage(browser, SettingsActivity.TAB_DISPLAY_FRAGMENT_NAME), "nav_gesture_override");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.left_top_to_bottom)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.left_percentage)).setText("25");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        try {
            View layout = (View) browser.findViewById(R.id.browser_root).getParent();
            layout.layout(0, 0, 1000, 2000);
            assertEquals(Collections.singletonList(new Rect(0, 0, 500, 500)), layout.getSystemGestureExclusionRects());
        } finally {
            DownloadUtils.getPrefs(browser).resetGestureOverride(true);
        }
    }

    @Test
    public void settingsSearchFromTheMenuOpensTheBrowserSettingFound() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        menu(browser, Action.SETTINGS_SEARCH);
        MaterialDialog search = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.getCustomView().findViewById(R.id.search)).setText("do not track");
        RecyclerView list = search.getCustomView().findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.TAB_ADVANCE_FRAGMENT_NAME, page.getStringExtra(":android:show_fragment"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, page).setup().get();
        assertTrue(settings.getFragmentManager().getFragments().get(0) instanceof AdvancedSettingsFragment);
    }

    @Test
    public void menuOpensReadingModeHostsAndTheDownloadList() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        menu(browser, Action.READER_MODE);
        Intent reading = shadowOf(browser).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals(base + "page.html", reading.getStringExtra("ReadingUrl"));
        menu(browser, Action.HOSTS_MANAGEMENT);
        assertEquals(HostsManagement.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        menu(browser, Action.RETURN_IDM);
        assertEquals(idm.internet.download.manager.MainActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textSizeSavedFromTheStripReachesOpenAndNewTabs() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        browser.onMenuStripAction(Action.TEXT_SIZE, null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("150");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        try {
            assertEquals(150, browser.mTabsManager.getCurrentTab().getWebView().getSettings().getTextZoom());
            browser.onMenuStripAction(Action.NEW_TAB, null);
            assertEquals(150, browser.mTabsManager.getCurrentTab().getWebView().getSettings().getTextZoom());
        } finally {
            DownloadUtils.getPrefs(browser).setTextSize(100, true);
        }
    }

    @Test
    public void stripTabActionsCloneSwitchAndCloseOthers() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        LightningView first = browser.mTabsManager.getCurrentTab();
        browser.onMenuStripAction(Action.CLONE_TAB, null);
        LightningView clone = browser.mTabsManager.getCurrentTab();
        assertEquals(2, browser.mTabsManager.size());
        assertEquals(base + "page.html", shadowOf(clone.getWebView()).getLastLoadedUrl());
        browser.onMenuStripAction(Action.SWITCH_TO_PREVIOUS_TAB, null);
        assertSame(first, browser.mTabsManager.getCurrentTab());
        browser.onMenuStripAction(Action.SWITCH_TO_NEXT_TAB, null);
        assertSame(clone, browser.mTabsManager.getCurrentTab());
        browser.onMenuStripAction(Action.CLOSE_OTHER_TABS, null);
        assertEquals(1, browser.mTabsManager.size());
        assertSame(clone, browser.mTabsManager.getCurrentTab());
        browser.onMenuStripAction(Action.OPEN_TAB_DRAWER, null);
        assertEquals(1, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size());
    }

    @Test
    public void exitAppClosesEveryBrowserScreen() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        IncognitoActivity incognito = openBrowser(IncognitoActivity.class, base + "page.html");
        menu(browser, Action.EXIT_APP);
        assertTrue(browser.isFinishing());
        assertTrue(incognito.isFinishing());
    }

    @Test
    public void urlBackStackGoesToThePageChosen() {
        MainActivity browser = openBrowser(MainActivity.class, base + "one.html");
        LightningView tab = browser.mTabsManager.getCurrentTab();
        // Robolectric's web view loads nothing: the pages the tab went through go in its history
        // as their loads would put them.
        for (String page : new String[]{"one.html", "two.html", "three.html"}) {
            shadowOf(tab.getWebView()).pushEntryToHistory(base + page);
        }
        // The menu strip hands its actions to the browser here.
        browser.onMenuStripAction(Action.URL_BACK_STACK, null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getItems().size());
        assertEquals("2. " + base + "two.html", dialog.getItems().get(1).toString());
        RecyclerView rows = dialog.getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(base + "one.html", tab.getWebView().copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void screensGetTheirMembersThroughTheirInjectors() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        AccessibilitySettingsFragment accessibility = (AccessibilitySettingsFragment) settingsPage(browser,
                SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME);
        assertSame(BrowserApp.getAppComponent().provider(BookmarkManager.class).get(), accessibility.mBookmarkManager);
        menu(browser, Action.HISTORY);
        BrowserHistoryActivity history = Robolectric.buildActivity(BrowserHistoryActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        assertSame(browser.mEventBus, history.mEventBus);
        assertSame(browser.mHistoryDatabase, history.mHistoryDatabase);
    }

    @Test
    public void historyDatePickerRebuiltByARotationGoesRatherThanShowWithNoListener() {
        MainActivity browser = openBrowser(MainActivity.class, base + "page.html");
        menu(browser, Action.HISTORY);
        ActivityController<BrowserHistoryActivity> history = Robolectric.buildActivity(BrowserHistoryActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        history.get().showFilterStartDatePicker(new AtomicInteger(), new AtomicInteger(), new AtomicInteger(),
                new TextView(history.get()), null);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);
        history.recreate();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (Fragment fragment : history.get().getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof DatePickerDialog);
        }
    }
}
