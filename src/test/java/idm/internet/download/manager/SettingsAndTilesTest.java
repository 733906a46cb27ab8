package idm.internet.download.manager;

import static app.download.TestSupport.openPage;
import static app.download.TestSupport.shownPage;
import static app.download.TestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.utils.ShortcutMenuStrip.Action;
import acr.browser.lightning.view.IDMMenuItem;
import app.download.AppSettings;
import app.download.DownloadUtils;
import idm.internet.download.manager.adm.lite.R;

import static app.download.TestSupport.waitFor;

/**
 * The download-manager settings open on a page whose rows write the settings the app reads; a
 * quick-settings tile runs the action chosen for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndTilesTest {

    /** The next service start with this action; other starts (the app's own) are passed over. */
    private static Intent nextStarted(Application app, String action) {
        // Each call takes intents off the queue, so the non-matching starts it passes over are
        // gone afterwards.
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // Null means the queue ran out without a match.
        return null;
    }

    /** The row of key as its page's list shows it before any tap. */
    private static android.view.View row(PreferenceFragment page, String key) {
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Identity compare: the adapter holds the page's own preference objects.
            if (list.getAdapter().getItem(i) == page.findPreference(key)) {
                // A fresh view is built with no recycled row, as the list does the first time it
                // shows the row.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Null when the key is not on the page; callers then fail on the null.
        return null;
    }

    /** A switch row shows on or off as given and its summary says the same. */
    private static void assertSwitch(PreferenceFragment page, String key, boolean on) {
        // The view is discarded; building it first means the value and summary are read as a shown
        // row has them.
        row(page, key);
        ESwitchPreference shown = (ESwitchPreference) page.findPreference(key);
        assertEquals(on, shown.getCurrentValue());
        assertEquals(page.getString(on ? R.string.action_yes : R.string.action_no), shown.getSummary().toString());
    }

    private static void assertTitles(PreferenceFragment page, String... keysAndTitles) {
        // Arguments come in key/title pairs; an odd count throws on the last i + 1.
        for (int i = 0; i < keysAndTitles.length; i += 2) {
            assertEquals(keysAndTitles[i + 1], page.findPreference(keysAndTitles[i]).getTitle().toString());
        }
    }

    @After
    public void tearDown() {
        // Drops the settings kept in memory so the next test reads its own store.
        DownloadUtils.notifySettingsChanged(null, false);
    }

    @Test
    public void settingsRowsChangeTheirValuesFromTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup before the toolbar menu is read.
        ShadowLooper.idleMainLooper();
        launcher.onOptionsItemSelected(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        IDMSettingsActivity settings = Robolectric.buildActivity(IDMSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // the top-level screen carries the settings label, so its search item shows
        MenuItem search = ((Toolbar) settings.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());

        // an edit row: the retry count typed in its dialog is what the downloads read
        MaterialDialog edit = tapRow(openPage(settings, 2), "idm_pref_retry_count");
        assertEquals("3", edit.getInputEditText().getText().toString());
        edit.getInputEditText().setText("7");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(7, DownloadUtils.getSettings(app).getRetryCount());

        // a list row: the torrent encryption level picked in its list
        settings.onBackPressed();
        PreferenceFragment torrent = openPage(settings, 4);
        MaterialDialog list = tapRow(torrent, "encrypt_level_connection");
        // The entry at position 1 stores encryption level 2, whose summary is the plaintext label.
        list.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        list.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, DownloadUtils.getSettings(app).getEncryptionLevel());
        assertEquals(app.getString(R.string.plaintext), torrent.findPreference("encrypt_level_connection").getSummary().toString());

        // a ringtone row: the silent entry picked in the sound chooser
        settings.onBackPressed();
        PreferenceFragment notification = openPage(settings, 1);
        MaterialDialog ringtones = tapRow(notification, "idm_pref_sound_ringtone_error");
        RecyclerView rows = (RecyclerView) ringtones.getCustomView().findViewById(R.id.list);
        // The ringtone list fills in later, so this waits for more than one row and for row 0 to
        // be bound.
        assertTrue(waitFor(5000, () -> rows.getAdapter().getItemCount() > 1 && rows.findViewHolderForAdapterPosition(0) != null));
        // Row 0 is the silent entry.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        ringtones.getActionButton(DialogAction.POSITIVE).performClick();
        // Silent is stored as an empty string, not left unset, so the null default is not
        // returned.
        assertEquals("", DownloadUtils.getSettings(app).getString("idm_pref_sound_ringtone_error", null));
        assertEquals(app.getString(R.string.pref_ringtone_silent), notification.findPreference("idm_pref_sound_ringtone_error").getSummary().toString());
    }

    @Test
    public void generalPageWritesThemeAndSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, IDMSettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, IDMSettingsActivity.GENERAL_FRAGMENT);
        IDMSettingsActivity activity = Robolectric.buildActivity(IDMSettingsActivity.class, intent).setup().get();
        PreferenceFragment page = shownPage(activity);
        assertNotNull(page);
        assertTrue(page instanceof IDMSettingsActivity.GeneralPreferenceFragment);

        // choosing the dark theme in the list row goes through the page's change listener
        ListPreference theme = (ListPreference) page.findPreference("idm_pref_theme");
        assertFalse(DownloadUtils.getSettings(app).isDarkTheme());
        Preference.OnPreferenceChangeListener listener = theme.getOnPreferenceChangeListener();
        // List values are strings; "1" becomes theme index 1, the dark theme, and true means the
        // change was accepted.
        assertTrue(listener.onPreferenceChange(theme, "1"));
        assertEquals(1, DownloadUtils.getSettings(app).getThemeIndex());
        assertTrue(DownloadUtils.getSettings(app).isDarkTheme());

        // a switch row stores its state under its key
        ESwitchPreference smart = (ESwitchPreference) page.findPreference("idm_pref_smart_download");
        // Checking the switch writes the setting with no dialog or save step.
        smart.setChecked(true);
        assertTrue(DownloadUtils.getSettings(app).isSmartDownload());
        assertTrue(smart.getCurrentValue());
    }

    @Test
    public void tileTogglesSmartDownloadAndTellsService() {
        Application app = RuntimeEnvironment.getApplication();
        // Tile action 3 is the smart-download toggle that this test clicks.
        DownloadUtils.getPrefs(app).putInt("tile_action_p", 3);
        DownloadUtils.getPrefs(app).putBoolean("idm_pref_smart_download", false);
        IDMTileServicePrimary tile = Robolectric.buildService(IDMTileServicePrimary.class).create().get();
        assertEquals(3, tile.getTileAction());

        tile.onClick();

        assertTrue(DownloadUtils.getSettings(app).isSmartDownload());
        // The action is prefixed with the package name.
        Intent started = nextStarted(app, "idm.internet.download.manager.adm.lite:action_toggle_smart_download");
        assertNotNull(started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // extra_data carries the new state, here on.
        assertTrue(started.getBooleanExtra("extra_data", false));

        // A second click turns it back off.
        tile.onClick();
        assertFalse(DownloadUtils.getSettings(app).isSmartDownload());
    }

    @Test
    public void tileSettingsOpenTheTileRows() {
        Application app = RuntimeEnvironment.getApplication();
        IDMTileSettingsActivity screen = Robolectric.buildActivity(IDMTileSettingsActivity.class).setup().get();
        // The tile settings screen only forwards to the general page and closes itself.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(IDMSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(IDMSettingsActivity.GENERAL_FRAGMENT, next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        AppSettingInfo info = next.getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS).getParcelable("ext_app_setting");
        // The tile rows span settings ids 2 to 5, first to fourth.
        assertEquals(2, info.getFirstPosition());
        assertEquals(5, info.getFourthPosition());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tileChoiceSavedBySettingsIdReachesItsTile() {
        Application app = RuntimeEnvironment.getApplication();
        // the settings pages and the tile chooser name the tiles by their settings ids 2 to 5
        DownloadUtils.getSettings(app).setTileAction(3, 13, true);
        DownloadUtils.getSettings(app).setTileAction(5, 10, true);
        assertEquals(13, Robolectric.buildService(IDMTileServiceSecondary.class).create().get().getTileAction());
        assertEquals(10, Robolectric.buildService(IDMTileServiceQuaternary.class).create().get().getTileAction());
        assertEquals(13, DownloadUtils.getSettings(app).getTileAction(3));
        // Id 2 was never set, so it reads 0.
        assertEquals(0, DownloadUtils.getSettings(app).getTileAction(2));
    }

    @Test
    public void rowsReadInWordsAndOpenOnTheValuesTheCodeReads() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings code = DownloadUtils.getSettings(app);
        DownloadUtils.initialized.set(true);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        launcher.onOptionsItemSelected(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        IDMSettingsActivity settings = Robolectric.buildActivity(IDMSettingsActivity.class, Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertTitles(openPage(settings, 0), "seactioncond", "Cases that still ask when the download editor is skipped");
        settings.onBackPressed();
        PreferenceFragment notification = openPage(settings, 1);
        assertTitles(notification, "hide_dn_lock_sc", "Hide download details in the notification");
        assertSwitch(notification, "idm_pref_vibrate_options", true);
        assertSwitch(notification, "idm_pref_sound_options", code.isNotificationSoundEnabled());
        assertSwitch(notification, "idm_pref_show_action_buttons_notification", true);
        settings.onBackPressed();
        assertSwitch(openPage(settings, 4), "sequential_download", code.isSequentialDownload());
        settings.onBackPressed();
        // the move-files dialog scrolls, so its last box stays in reach on a short screen
        assertTrue(tapRow(openPage(settings, 5), "idm_pref_move_files_download_finish").getCustomView() instanceof android.widget.ScrollView);
        settings.onBackPressed();
        PreferenceFragment overlay = openPage(settings, 7);
        assertEquals(String.valueOf(code.getOverlayWidth()), ((TextView) row(overlay, "idm_pref_window_width_overlay").findViewById(R.id.seekbar_value)).getText().toString());
        assertEquals(String.valueOf(code.getOverlayHeight()), ((TextView) row(overlay, "idm_pref_window_height_overlay").findViewById(R.id.seekbar_value)).getText().toString());
        // Overlay items 0 to 3 are on by default; the summary joins their labels with ", " in that
        // order.
        assertEquals(Arrays.asList(0, 1, 2, 3), code.getOverlayInfoItems());
        assertEquals(TextUtils.join(", ", new String[]{app.getString(R.string.file_name), app.getString(R.string.progress), app.getString(R.string.speed), app.getString(R.string.eta)}),
                overlay.findPreference("idm_pref_information_shown_window_overlay").getSummary().toString());

        // the browser's settings, from its menu
        acr.browser.lightning.activity.MainActivity browser = Robolectric.buildActivity(acr.browser.lightning.activity.MainActivity.class).setup().get();
        browser.findViewById(R.id.browser_menu).performClick();
        ListView menu = Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // The settings item is found by its id, not its position in the menu.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((IDMMenuItem) menu.getAdapter().getItem(i)).getId() == Action.SETTINGS) {
                menu.performItemClick(null, i, i);
            }
        }
        Intent browserSettings = Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(app.getString(R.string.browser_settings), ((Toolbar) Robolectric.buildActivity(SettingsActivity.class, browserSettings).setup().get().findViewById(R.id.toolbar)).getTitle().toString());
        String[][] pages = {
                {SettingsActivity.TAB_GENERAL_FRAGMENT_NAME, "search", "Search engine (Normal browser)", "suggestions_choice", "Search suggestions (Normal browser)",
                        "rv_img_srch", "Search by image (Normal browser)", "search_inc", "Search engine (Incognito browser)",
                        "suggestions_choice_inc", "Search suggestions (Incognito browser)", "rv_img_srch_inc", "Search by image (Incognito browser)",
                        "skip_editor_download_click", "Skip the download editor when Download is tapped in the captured list"},
                {SettingsActivity.TAB_PRIVACY_FRAGMENT_NAME, "cb_req_desktop_persist", "Keep Request desktop site on for every page",
                        "smbpndetc", "Show a message when a popup, new tab, camera, microphone or location request is blocked"},
                {SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME, "a_o_e_app", "Allow websites to open external apps", "pv_o_a", "Open videos in the app"},
                {SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME, "enable_lr_ges_ab_sw_tabs", "Swipe the address bar left or right to switch tabs",
                        "esabi", "Extra space between address bar icons (dp)", "bmhpct", "Browser menu height (%)"}};
        for (String[] page : pages) {
            // ":android:show_fragment" is the value of PreferenceActivity.EXTRA_SHOW_FRAGMENT;
            // each page gets its own copy of the intent.
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(browserSettings)
                    .putExtra(":android:show_fragment", page[0])).setup().get();
            // The first fragment is the page shown; dropping the fragment name leaves the
            // key/title pairs.
            assertTitles((PreferenceFragment) screen.getFragmentManager().getFragments().get(0), Arrays.copyOfRange(page, 1, page.length));
        }
    }
}
