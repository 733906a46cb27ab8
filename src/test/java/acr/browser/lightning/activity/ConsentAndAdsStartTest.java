package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;

import com.explorestack.iab.mraid.i_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import app.download.ActivityHandler;
import app.download.AttributesBridge;
import app.download.AppUtils;
import idm.internet.download.manager.WebsiteDownloadLimit;

/**
 * A screen's consent-and-ads start (MyAppCompatActivity.onPostCreate) with the consent stand-in, and
 * the ad view's script bridge to stored attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsStartTest {

    @Test
    public void unknownRegionEndsAsConsentNotRequiredAndNoAd() {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.consentCheckPending = true;
        WebsiteDownloadLimit activity = Robolectric.buildActivity(WebsiteDownloadLimit.class).setup().get();
        assertFalse(activity.isFinishing());
        assertFalse(AppUtils.consentCheckPending);
        assertEquals(ActivityHandler.NOT_REQUIRED, AppUtils.getConsentStatus(context));
        // The check runs once per process: a second screen applies the stored status without asking again.
        assertFalse(activity.initializeConsentAndAds(null));
    }

    @Test
    public void adBridgeKeepsItsFilesAndPreferencesApartFromTheApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (OutputStream out = context.openFileOutput("data", 0)) {
            out.write("app".getBytes());
        }
        context.getSharedPreferences("settings", 0).edit().putString("id", "app").commit();
        i_2 view = new i_2(context);
        AttributesBridge bridge = new AttributesBridge.AttributesBridgeFactory().create(new WeakReference<>(view));
        String ad = Base64.encodeToString("ad".getBytes(), Base64.NO_WRAP);
        bridge.storeFileAttributes("data", ad);
        bridge.storeStoreAttributes("settings", "id", ad);
        assertEquals("app", new String(Files.readAllBytes(context.getFileStreamPath("data").toPath())));
        assertEquals("app", context.getSharedPreferences("settings", 0).getString("id", null));
        // The page reads back what it stored.
        bridge.collectFileAttributes("data", "ok", "fail");
        assertEquals("ok('" + ad + "');", shadowOf(view).getLastEvaluatedJavascript());
        bridge.collectStoreAttributes("settings", "id", "ok", "fail");
        assertEquals("ok('" + ad + "');", shadowOf(view).getLastEvaluatedJavascript());
    }
}
