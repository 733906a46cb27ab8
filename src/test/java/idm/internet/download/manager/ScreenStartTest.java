package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import acr.browser.lightning.app.BrowserApp;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.TestSupport;

/**
 * A first-commit screen built on MyAppCompatActivity starts to resumed: its onCreate runs
 * AppUtils.initializeAppUtils, BrowserApp.initApp, the theme and the maintenance receiver, and the
 * activity tracking registered by BrowserApp counts it while it is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    @Test
    public void websiteLimitsScreenStartsToResumed() {
        ActivityController<WebsiteDownloadLimit> controller = Robolectric.buildActivity(WebsiteDownloadLimit.class).setup();
        WebsiteDownloadLimit screen = controller.get();

        assertEquals(Lifecycle.State.RESUMED, screen.getLifecycle().getCurrentState());
        assertNotNull(AppUtils.appContext);
        assertNotNull(BrowserApp.getAppComponent());
        assertEquals(1, AppUtils.activityCount.get());
        assertTrue(AppUtils.foreground.get());

        controller.pause().stop();
        assertEquals(0, AppUtils.activityCount.get());
        controller.destroy();
        // Stop and destroy are both reported; the screen is counted off once.
        assertEquals(0, AppUtils.activityCount.get());
    }

    @Test
    public void everyActivityOfTheManifestCanStart() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES);
        assertTrue(info.activities.length > 10);
        for (android.content.pm.ActivityInfo activity : info.activities) {
            String name = activity.targetActivity != null ? activity.targetActivity : activity.name;
            // an abstract class or a non-activity throws here, as the system's start would
            Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class)).create();
        }
    }

    @Test
    public void maintenanceReceiverBelowApi33TakesTheAppsOwnBroadcastsOnly() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        int sdk = android.os.Build.VERSION.SDK_INT;
        // the screen registers its receiver as on a device below API 33
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        ActivityController<WebsiteDownloadLimit> controller;
        try {
            controller = Robolectric.buildActivity(WebsiteDownloadLimit.class).setup();
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(other);
        String action = "idm.internet.download.manager.adm.lite:action_refresh_settings";
        java.util.HashMap<String, Object> own = new java.util.HashMap<>();
        own.put("idm_pref_mega_sid", "own");
        java.util.HashMap<String, Object> foreign = new java.util.HashMap<>();
        foreign.put("idm_pref_mega_sid", "other");

        try {
            app.sendBroadcast(new android.content.Intent(action).putExtra("items", own));
            assertTrue(TestSupport.waitFor(5000, () -> "own".equals(DownloadUtils.getAppSettings(app).getString("idm_pref_mega_sid"))));
            app.createPackageContext(other.packageName, 0).sendBroadcast(new android.content.Intent(action).putExtra("items", foreign));
            assertFalse(TestSupport.waitFor(1000, () -> "other".equals(DownloadUtils.getAppSettings(app).getString("idm_pref_mega_sid"))));
        } finally {
            controller.pause().stop().destroy();
            DownloadUtils.notifySettingsChanged(null, false);
        }
    }
}
