package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import acr.browser.lightning.view.BrowserCoordinatorLayout;
import idm.internet.download.manager.EFloatingActionButton;
import idm.internet.download.manager.adm.lite.R;

/**
 * Settings written through the settings objects reach the screens that read them: the back-gesture
 * strips of the browser layout and the custom theme's button colour; unset, the defaults hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears stored preferences and resets settings, so no earlier test's values leak in and
        // the defaults hold.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        DownloadUtils.resetSettings(context, true);
    }

    private List<Rect> layoutStrips() {
        BrowserCoordinatorLayout layout = new BrowserCoordinatorLayout(new ContextThemeWrapper(context, R.style.AppTheme));
        // A 1000 x 2000 layout turns the saved percentages into exact pixels.
        layout.layout(0, 0, 1000, 2000);
        return layout.getSystemGestureExclusionRects();
    }

    @Test
    public void gestureStripsFollowTheSavedOverride() {
        // Nothing saved: no strip is taken from the system gesture.
        assertTrue(layoutStrips().isEmpty());

        // Left 25% measured from the bottom, right 10% from the top (the dialog's switches).
        DownloadUtils.getPrefs(context).setGestureOverride(false, 25, true, 10, true);
        List<Rect> strips = layoutStrips();
        assertEquals(2, strips.size());
        // Left 25% from the bottom: 25% of 2000 is 500, giving y 1500..2000 over the left half, x
        // 0..500.
        assertEquals(new Rect(0, 1500, 500, 2000), strips.get(0));
        // Right 10% from the top: 10% of 2000 is 200, giving y 0..200 over x 500..1000.
        assertEquals(new Rect(500, 0, 1000, 200), strips.get(1));

        DownloadUtils.getPrefs(context).resetGestureOverride(true);
        assertTrue(layoutStrips().isEmpty());
    }

    private EFloatingActionButton newButton() {
        return new EFloatingActionButton(new ContextThemeWrapper(context, R.style.AppTheme), null);
    }

    @Test
    public void customThemeColourReachesTheButton() {
        // The colour screen writes colours as signed ints ("color_33:-15654349" for 0xFF112233).
        int opaque = 0xFF112233;
        DownloadUtils.getThemeStore(context).setThemeData(false, "color_8:5,color_33:" + opaque);

        // Saved but the built-in theme is on: the button keeps its own tint.
        EFloatingActionButton builtIn = newButton();
        assertFalse(builtIn.getBackgroundTintList() != null && builtIn.getBackgroundTintList().getDefaultColor() == opaque);

        DownloadUtils.getThemeStore(context).setActiveTheme(false);
        assertEquals(opaque, newButton().getBackgroundTintList().getDefaultColor());

        // Half-transparent: the view takes the alpha, the tint the opaque colour.
        DownloadUtils.getThemeStore(context).setThemeData(false, "color_33:" + 0x80112233);
        EFloatingActionButton half = newButton();
        assertEquals(opaque, half.getBackgroundTintList().getDefaultColor());
        // Alpha byte 0x80 = 128, so the alpha is 128 / 255 ≈ 0.502.
        assertEquals(128 / 255f, half.getAlpha(), 0.001f);
    }

    @Test
    public void textSettingsKeepTheirTypeAndListValuesReadAsNumbers() {
        AppSettings settings = DownloadUtils.getSettings(context);
        // Unset: the defaults.
        assertTrue(settings.isDhtEnabled());
        assertEquals(3, settings.getRetryCount());

        // A list preference stores its number as text.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("idm_pref_retry_count", "7").commit();
        assertEquals(7, settings.getRetryCount());

        // Remote and imported settings arrive as text and keep the stored type.
        settings.putBoolean("enable_dht", true);
        DownloadUtils.getSettingsEditor(context).put("enable_dht", "false");
        // Reading with getBoolean would throw ClassCastException if "false" had been stored as a
        // String.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_dht", true));
        assertFalse(settings.isDhtEnabled());
    }
}
