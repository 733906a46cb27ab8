package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import acr.browser.lightning.view.LightningView;
import app.download.TestSupport;
import idm.internet.download.manager.adm.lite.R;

/**
 * A link handed to the browser (a VIEW intent, as BrowserLauncher passes it on) opens in a tab
 * of its own; a new-tab request opens another, and closing the shown tab shows the one beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private HttpServer server;
    private String pageUrl;

    @Before
    public void startServer() throws Exception {
        // The port is read back from the running server, so pageUrl only holds once the server has
        // started.
        server = TestSupport.servePage("/page.html", "<html><head><title>Page</title></head><body>hello</body></html>");
        pageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges. Each test starts its
        // own server, so none may be left running.
        server.stop(0);
    }

    @Test
    public void viewIntentOpensTabForUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(pageUrl))
                .putExtra("extra_called_from_within_app", true);
        // setup() runs the activity through create, start and resume, so the tab exists by the
        // time get() returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(1, activity.mTabsManager.size());
        LightningView tab = activity.mTabsManager.getCurrentTab();
        assertNotNull(tab);
        assertFalse(tab.isIncognito());
        // Robolectric's web view loads nothing. Its shadow records the last URL asked for, and
        // that is what is compared here.
        assertEquals(pageUrl, Shadows.shadowOf(tab.getWebView()).getLastLoadedUrl());
        assertEquals(MainActivity.class, BrowserActivity.getCurrentBrowserClass());
    }

    @Test
    public void newTabAndCloseTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncognitoActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(pageUrl));
        IncognitoActivity activity = Robolectric.buildActivity(IncognitoActivity.class, intent).setup().get();
        LightningView first = activity.mTabsManager.getCurrentTab();
        assertNotNull(first);
        // the address bar's tab buttons say in words what they do
        assertEquals(activity.getString(R.string.action_new_tab), activity.findViewById(R.id.browser_new_tab).getContentDescription());
        // At 320dp wide the address field holds 20 characters, and each of the eight buttons shows
        // its word whole, on screen, overlapping no other.
        View window = activity.getWindow().getDecorView();
        // Views get real sizes only once they are measured and laid out. Without this, every width
        // reads 0 and the fit checks below fail.
        window.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 320, 470);
        TextView field = activity.findViewById(R.id.search);
        // The usable width is the view's width less its compound paddings, and the 20-character
        // sample must fit inside it.
        assertTrue(field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight() >= field.getPaint().measureText("https://example.com/"));
        ViewGroup buttons = activity.findViewById(R.id.browser_toolbar);
        assertEquals(8, buttons.getChildCount());
        Rect[] seen = new Rect[8];
        for (int i = 0; i < 8; i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            String word = button.getText().toString();
            // The word shown must begin with the spoken description, so what is heard matches what
            // is seen.
            assertTrue(word, word.startsWith(button.getContentDescription().toString()));
            assertTrue(word, button.getPaint().measureText(word) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
            seen[i] = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
            // Each button must lie inside the toolbar, and the toolbar must be no wider than the
            // window.
            assertTrue(word, seen[i].left >= 0 && seen[i].right <= buttons.getWidth() && buttons.getWidth() <= 320);
            // Each button is checked only against the earlier ones, so every pair is tested once:
            // eight buttons give 28 checks.
            for (int j = 0; j < i; j++) {
                assertFalse(word, Rect.intersects(seen[i], seen[j]));
            }
        }

        // The new-tab request comes in through onNewIntent, as for a browser that is already
        // running.
        activity.onNewIntent(new Intent(activity, IncognitoActivity.class).putExtra("extra_open_new_tab", true));
        assertEquals(2, activity.mTabsManager.size());
        LightningView second = activity.mTabsManager.getCurrentTab();
        // The new tab goes after the first one, at index 1, and becomes the shown tab.
        assertEquals(1, activity.mTabsManager.indexOfTab(second));

        activity.getBrowserPresenter().deleteTab(second);
        assertEquals(1, activity.mTabsManager.size());
        assertEquals(first, activity.mTabsManager.getCurrentTab());
        // The remaining tab keeps the page it had, with no fresh load of another URL.
        assertEquals(pageUrl, Shadows.shadowOf(first.getWebView()).getLastLoadedUrl());
    }
}
