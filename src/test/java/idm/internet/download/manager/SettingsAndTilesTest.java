package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.download.DownloadUtils;

/**
 * The download-manager settings open on a page whose rows write the settings the app reads; a
 * quick-settings tile runs the action chosen for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndTilesTest {

    private static PreferenceFragment shownPage(IDMSettingsActivity activity) {
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        return null;
    }

    /** The next service start with this action; other starts (the app's own) are passed over. */
    private static Intent nextStarted(Application app, String action) {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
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
        assertTrue(listener.onPreferenceChange(theme, "1"));
        assertEquals(1, DownloadUtils.getSettings(app).getThemeIndex());
        assertTrue(DownloadUtils.getSettings(app).isDarkTheme());

        // a switch row stores its state under its key
        ESwitchPreference smart = (ESwitchPreference) page.findPreference("idm_pref_smart_download");
        smart.setChecked(true);
        assertTrue(DownloadUtils.getSettings(app).isSmartDownload());
        assertTrue(smart.getCurrentValue());
    }

    @Test
    public void tileTogglesSmartDownloadAndTellsService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadUtils.getPrefs(app).putInt("tile_action_p", 3);
        DownloadUtils.getPrefs(app).putBoolean("idm_pref_smart_download", false);
        IDMTileServicePrimary tile = Robolectric.buildService(IDMTileServicePrimary.class).create().get();
        assertEquals(3, tile.getTileAction());

        tile.onClick();

        assertTrue(DownloadUtils.getSettings(app).isSmartDownload());
        Intent started = nextStarted(app, "idm.internet.download.manager.adm.lite:action_toggle_smart_download");
        assertNotNull(started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extra_data", false));

        tile.onClick();
        assertFalse(DownloadUtils.getSettings(app).isSmartDownload());
    }

    @Test
    public void tileSettingsOpenTheTileRows() {
        Application app = RuntimeEnvironment.getApplication();
        IDMTileSettingsActivity screen = Robolectric.buildActivity(IDMTileSettingsActivity.class).setup().get();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(IDMSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(IDMSettingsActivity.GENERAL_FRAGMENT, next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        AppSettingInfo info = next.getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS).getParcelable("ext_app_setting");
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
        assertEquals(0, DownloadUtils.getSettings(app).getTileAction(2));
    }
}
