package acr.browser.lightning.activity;

import static app.download.TestSupport.menu;
import static app.download.TestSupport.settingsPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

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
import acr.browser.lightning.view.LightningView;
import app.download.DatabaseHolder;
import app.download.DownloadDatabase;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.TestSupport;
import idm.internet.download.manager.EListPreference;
import idm.internet.download.manager.adm.lite.R;

/**
 * A site's own settings (browser menu, Website settings, +, the site) as its pages meet them: the
 * site's rows come first, "use browser setting" and other sites keep the browser's own.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteSettingsTest {

    private HttpServer server;
    private String base;
    private String other;
    private MainActivity browser;

    @Before
    public void setUp() throws Exception {
        // The singletons may still hold a previous test's application and site settings, so they
        // are dropped before the browser opens.
        dropStores();
        server = TestSupport.servePage("/", "<html><body>site</body></html>");
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        other = "http://localhost:" + server.getAddress().getPort() + "/";
        browser = TestSupport.openBrowser(MainActivity.class, base + "one.html");
    }

    @After
    public void tearDown() {
        server.stop(0);
        dropStores();
    }

    /** The stores and the site settings kept for another test's application go. */
    private static void dropStores() {
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
        DatabaseHolder.instance = null;
        // Marking the site settings dirty makes the next page load read them anew.
        DownloadUtils.markSiteSettingsDirty(true);
    }

    /** Browser menu → Website settings → + → the domain: its settings screen. */
    private WebSiteSettingsActivity siteSettings(String domain) {
        menu(browser, Action.SITE_SETTINGS);
        WebsiteSettingsListActivity list = Robolectric.buildActivity(WebsiteSettingsListActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        list.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The domain is entered bare, with no scheme or port, and still matches pages on any port
        // of that host.
        dialog.getInputEditText().setText(domain);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return Robolectric.buildActivity(WebSiteSettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Taps the site's row titled title and saves the option at index. */
    private static void choose(WebSiteSettingsActivity site, int title, int index) {
        RecyclerView rows = site.findViewById(R.id.list);
        rows.measure(0, 0);
        // The tall layout binds every row, since the loop only visits children the list has laid
        // out.
        rows.layout(0, 0, 1000, 20000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (site.getString(title).equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                assertNull(row.findViewById(R.id.file_extension)); // the row holds its title and summary only
                row.performClick();
                MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                dialog.setSelectedIndex(index);
                dialog.getActionButton(DialogAction.POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + site.getString(title));
    }

    private LightningView tab() {
        return browser.mTabsManager.getCurrentTab();
    }

    private void go(String url) {
        EditText search = browser.findViewById(R.id.search);
        search.setText(url);
        // The Go action loads the text as the address bar does.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void siteRowsComeFirstOnTheSitesNextLoadWhileOtherSitesKeepTheBrowsers() {
        WebSiteSettingsActivity site = siteSettings("127.0.0.1");
        // Index 2 of the user-agent list ends as DownloadUtils.getUserAgent(browser, 1), as
        // asserted after the load.
        choose(site, R.string.title_user_agent, 2);
        choose(site, R.string.java, 2);
        choose(site, R.string.window, 1);
        choose(site, R.string.wideViewPort, 2);
        choose(site, R.string.do_not_track, 2);
        site.finish();

        go(base + "two.html");
        // The same settings object is read again after the other site loads. That shows the site's
        // values are replaced on that load, not left behind.
        WebSettings settings = tab().getWebView().getSettings();
        assertEquals(DownloadUtils.getUserAgent(browser, 1), tab().getUserAgent());
        assertFalse(settings.getJavaScriptEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertFalse(settings.getUseWideViewPort());
        // With the site's Do Not Track row set, no DNT header is sent; the browser's default sends
        // "1".
        assertNull(shadowOf(tab().getWebView()).getLastAdditionalHttpHeaders().get("DNT"));

        go(other + "three.html");
        assertEquals(DownloadUtils.getUserAgent(browser), tab().getUserAgent());
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.supportMultipleWindows());
        assertTrue(settings.getUseWideViewPort());
        assertEquals("1", shadowOf(tab().getWebView()).getLastAdditionalHttpHeaders().get("DNT"));
    }

    /** A page of origin asks to play protected video; answers "granted", "denied" or null (asked). */
    private String drmRequest(String origin) {
        String[] answer = {null};
        shadowOf(tab().getWebView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID};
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
        // The answer may be posted to the main looper, so it is run before reading. A null answer
        // means the prompt was shown.
        ShadowLooper.idleMainLooper();
        return answer[0];
    }

    @Test
    public void siteDrmRowAsksAndThePromptsPickerSetsTheBrowsersChoice() {
        // Before any site entry exists, the browser's own choice denies protected video.
        assertEquals("denied", drmRequest(other));
        WebSiteSettingsActivity site = siteSettings("127.0.0.1");
        // Index 3 is the site's "Always ask".
        choose(site, R.string.drm_protected_video_handling, 3);
        site.finish();

        // The site's "Always ask" shows the prompt; its settings icon opens the browser's choice.
        assertNull(drmRequest(base));
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        prompt.getIconView().performClick();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 1 is stored in the browser's row as "1", which grants other sites.
        picker.setSelectedIndex(1);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        // The prompt is closed without answering, so this site's setting stays "Always ask".
        prompt.getActionButton(DialogAction.NEGATIVE).performClick();

        // The row stands on the page the prompt names (Advanced), reads the choice, and other
        // sites get it; this site still asks.
        PreferenceFragment advanced = settingsPage(browser, SettingsActivity.TAB_ADVANCE_FRAGMENT_NAME);
        assertTrue(prompt.getContentView().getText().toString().contains(advanced.getPreferenceScreen().getTitle()));
        EListPreference row = (EListPreference) advanced.findPreference("drm_protected_video_handling");
        assertEquals("1", row.getValue());
        assertEquals("granted", drmRequest(other));
        // The site's own row still comes first over the browser's new choice.
        assertNull(drmRequest(base));
    }
}
