package acr.browser.lightning.activity;

import static app.download.TestSupport.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.PermissionRequest;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.utils.Utils;
import app.download.AppSettings;
import app.download.AppUtils;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.MenuStripItem;
import app.download.TestSupport;
import idm.internet.download.manager.EListPreference;
import idm.internet.download.manager.adm.lite.R;

/**
 * Rows of the browser settings (browser menu, Settings) that open a dialog or switch: the
 * item-selection dialog of the menu strip and the address bar, the back-button lists, the
 * on/off rows, and the website camera row as the page's camera request meets it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    private HttpServer server;
    private MainActivity browser;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        // A live page gives the tab a web view whose chrome client receives the camera request in
        // cameraRequest().
        server = TestSupport.servePage("/", "<html><body>camera</body></html>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/cam.html")).putExtra("extra_called_from_within_app", true);
        browser = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settings = DownloadUtils.getSettings(browser);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The stored menu strip, the settings-changed notice and the static strip and toolbar
        // shortcuts outlive the activity. They are reset so the next test starts with no
        // shortcuts.
        DownloadStore.getInstance(RuntimeEnvironment.getApplication()).replaceBrowserShortcutMenu(new ArrayList<>());
        DownloadUtils.notifySettingsChanged(null, false);
        Utils.setShortcutMenuStrip(null);
        Utils.setRefreshToolbarShortcuts(null, false);
    }

    /** Browser menu, Settings, then the header at position: the page it shows. */
    private PreferenceFragment page(int header) {
        menu(browser, Action.SETTINGS);
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        // Headers are picked by position, so the numbers the tests pass (4, 6) follow the header
        // order.
        headers.getListView().performItemClick(null, header, header);
        // The fragment transaction has to commit before the fragment list is read.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of key and gives the dialog shown last. */
    private static Dialog tapRow(PreferenceFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row's real view is passed so the list's click reaches the preference's own
                // handler.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // If the tap shows no dialog, this is whatever dialog was shown before. Rows that
                // open their dialog later are waited for by the caller.
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Picks the entry at index in a list row's dialog and saves it. */
    private static void choose(PreferenceFragment page, String key, int entries, int index) {
        MaterialDialog dialog = (MaterialDialog) tapRow(page, key);
        // The entry count is checked first, so a longer or shorter list fails here instead of
        // saving the wrong index.
        assertEquals(entries, dialog.getItems().size());
        dialog.setSelectedIndex(index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Searches the item-selection dialog for the name, ticks the first row found and saves. */
    private static void addItem(MaterialDialog dialog, String name) {
        EditText search = dialog.getCustomView().findViewById(R.id.search);
        assertEquals(search.getContext().getString(R.string.hint_search), String.valueOf(search.getHint()));
        search.setText(name);
        RecyclerView rows = dialog.getCustomView().findViewById(R.id.list);
        // Under Robolectric the list gets no layout pass. Without measure and layout no row is
        // bound, and findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 5000);
        // Row 0 is the first match left by the search filter.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void accessibilityDialogsListsAndSwitches() throws Exception {
        PreferenceFragment page = page(6);
        String print = browser.getString(R.string.print_page);

        // The address bar's shortcuts: the dialog opens once the icons are read, Print page is added.
        Preference addressBar = page.findPreference("shortcuts_address_bar");
        tapRow(page, "shortcuts_address_bar");
        // This dialog appears only after the shortcut icons are read, so its custom view is
        // awaited rather than taken at once.
        assertTrue(TestSupport.waitFor(5000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null));
        addItem((MaterialDialog) ShadowDialog.getLatestDialog(), print);
        // The row's summary is updated asynchronously after saving.
        assertTrue(TestSupport.waitFor(5000, () -> print.equals(String.valueOf(addressBar.getSummary()))));
        // Print page is the first shortcut only because tearDown leaves the stored list empty.
        assertEquals(Action.PRINT_PAGE, AppUtils.getAllShortcuts().get(0).getAction());

        // The menu strip's screen: add menu item, Print page, then save the strip.
        tapRow(page, "shortcut_menu_strip");
        ShortcutMenuStripSettingsActivity strip = Robolectric.buildActivity(ShortcutMenuStripSettingsActivity.class,
                shadowOf(page.getActivity()).getNextStartedActivity()).setup().get();
        RecyclerView stripRows = strip.findViewById(R.id.list);
        assertTrue(TestSupport.waitFor(5000, () -> stripRows.getAdapter() != null));
        stripRows.measure(0, 0);
        stripRows.layout(0, 0, 1000, 5000);
        assertEquals(strip.getString(R.string.show_shortcut_menu_strip), ((TextView) stripRows.findViewById(R.id.enable)).getText().toString());
        // The strip's colours are picked from buttons that show.
        assertTrue(stripRows.findViewById(R.id.background_color_select).getHeight() > 0);
        assertTrue(stripRows.findViewById(R.id.add_menu_item).getHeight() > 0);
        stripRows.findViewById(R.id.add_menu_item).performClick();
        addItem((MaterialDialog) ShadowDialog.getLatestDialog(), print);
        strip.findViewById(R.id.fab).performClick();
        // Tapping the save button finishes the screen once the strip is stored.
        assertTrue(TestSupport.waitFor(5000, strip::isFinishing));
        List<MenuStripItem> items = Utils.getShortcutMenuStrip().getMenuItems();
        // An added item goes to the end of the strip.
        assertEquals(Action.PRINT_PAGE, items.get(items.size() - 1).getAction());

        // The back-button lists offer their modes; the one chosen is stored and shown.
        assertEquals(0, ((MaterialDialog) tapRow(page, "back_button_press")).getSelectedIndex()); // opens on the mode its summary names
        // 5 modes; index 2 is stored as 2 and shown as "close all tabs and exit".
        choose(page, "back_button_press", 5, 2);
        assertEquals(2, settings.getBackButtonPress());
        assertEquals(browser.getString(R.string.close_all_tabs_exit), page.findPreference("back_button_press").getSummary().toString());
        // 10 modes; index 6 is stored as 6 and shown as the URL stack.
        choose(page, "back_button_long_press", 10, 6);
        assertEquals(6, settings.getBackButtonLongPress());
        assertEquals(browser.getString(R.string.show_url_stack), page.findPreference("back_button_long_press").getSummary().toString());

        // An on/off row switches the setting its handler writes.
        tapRow(page, "bottom_address_bar");
        assertTrue(settings.getBoolean("idm_pref_bottom_address_bar"));
        tapRow(page, "bottom_address_bar");
        // The default of true means a missing key fails the check, so only a stored false passes.
        assertEquals(false, settings.getBoolean("idm_pref_bottom_address_bar", true));
    }

    /** A page's camera request, as the tab's chrome client gets it; answers "granted" or "denied". */
    private String cameraRequest() {
        // The anonymous request can only write to an array slot. The slot stays null if neither
        // grant nor deny runs during the call.
        String[] answer = {null};
        shadowOf(browser.mTabsManager.getCurrentTab().getWebView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    @Test
    public void websiteCameraChoiceAnswersThePagesRequest() {
        // The app's own camera permission is granted, so the answer depends only on the website
        // camera row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PreferenceFragment page = page(4);
        // The default choice is Block, and the page is denied.
        assertEquals(browser.getString(R.string.action_block), page.findPreference("wbcmara").getSummary().toString());
        assertEquals("denied", cameraRequest());

        // 3 entries; index 1 is Allow.
        choose(page, "wbcmara", 3, 1);
        assertEquals(browser.getString(R.string.action_allow), page.findPreference("wbcmara").getSummary().toString());
        assertEquals("granted", cameraRequest());
        // The incognito row is its own setting.
        assertEquals("0", ((EListPreference) page.findPreference("wbcmaraig")).getValue());
        // Its list dialog is titled in words, as its row is.
        assertEquals(page.findPreference("wbloaraig").getTitle().toString(), ((MaterialDialog) tapRow(page, "wbloaraig")).getTitleView().getText().toString());
    }
}
