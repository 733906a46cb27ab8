package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.view.BannerManager;
import acr.browser.lightning.view.BannerView;
import acr.browser.lightning.view.DefaultBannerCallback;
import idm.internet.download.manager.adm.lite.R;

/** Events posted through AppUtils.postEvent reach the first commit's @Subscribe methods on the app's one bus. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsBusTest {

    private BannerView registeredBanner(Application app) {
        BannerView banner = new BannerView(app);
        ImageView icon = new ImageView(app);
        icon.setId(R.id.icon);
        banner.addView(icon);
        TextView title = new TextView(app);
        title.setId(R.id.title);
        banner.addView(title);
        Button action = new Button(app);
        action.setId(R.id.action);
        banner.addView(action);
        banner.onFinishInflate();
        BrowserApp.getBus(app).register(banner);
        return banner;
    }

    private BannerDetail detail(String title) {
        BannerDetail detail = new BannerDetail();
        detail.setTitle(title);
        return detail;
    }

    @Test
    public void postedBannerReachesTheBannerView() {
        Application app = RuntimeEnvironment.getApplication();
        BrowserApp.initApp(app, app);
        BannerView banner = registeredBanner(app);

        AppUtils.postEvent(app, new DefaultBannerCallback(null, detail("Offer")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Offer", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void bannerShowsAfterAScreenReportsNoNetworkAd() {
        Application app = RuntimeEnvironment.getApplication();
        BrowserApp.initApp(app, app);
        BannerView banner = registeredBanner(app);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        try {
            // A screen reports that no network ad fills its banner space.
            AppUtils.showBanner(activity, null);
            AppUtils.postEvent(app, new DefaultBannerCallback(null, detail("Offer")));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(View.VISIBLE, banner.getVisibility());
        } finally {
            BannerManager.getInstance().resetNetworkAdShowing(activity);
        }
    }

    @Test
    public void eventPostedOffTheMainThreadIsDeliveredOnIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrowserApp.initApp(app, app);
        BannerView banner = registeredBanner(app);

        // The bus only accepts events on the main thread; postEvent hands them over.
        Thread worker = new Thread(() -> AppUtils.postEvent(app, new DefaultBannerCallback(null, detail("Later"))));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Later", ((TextView) banner.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void everyScreenSharesOneBus() {
        Application app = RuntimeEnvironment.getApplication();
        BrowserApp.initApp(app, app);
        assertTrue(BrowserApp.getBus(app) == BrowserApp.getAppComponent().bus());
    }
}
