package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.ActivityHandler;
import app.download.AppUtils;
import idm.internet.download.manager.WebsiteDownloadLimit;

/** A screen's consent-and-ads start (MyAppCompatActivity.onPostCreate) with the consent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsStartTest {

    @Test
    public void unknownRegionEndsAsConsentNotRequiredAndNoAd() {
        Context context = RuntimeEnvironment.getApplication();
        // The flag is raised before the screen is built so that its start goes through the consent
        // check. The check has to clear the flag again, as the asserts below require.
        AppUtils.consentCheckPending = true;
        WebsiteDownloadLimit activity = Robolectric.buildActivity(WebsiteDownloadLimit.class).setup().get();
        assertFalse(activity.isFinishing());
        assertFalse(AppUtils.consentCheckPending);
        assertEquals(ActivityHandler.NOT_REQUIRED, AppUtils.getConsentStatus(context));
        // The check runs once per process: a second screen applies the stored status without asking again.
        assertFalse(activity.initializeConsentAndAds(null));
    }
}
