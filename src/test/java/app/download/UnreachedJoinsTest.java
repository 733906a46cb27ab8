package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import acr.browser.lightning.activity.MainActivity;
import idm.internet.download.manager.Archive;
import idm.internet.download.manager.adm.lite.R;

/**
 * First-commit classes that the app's screens now construct where their job runs: the hidden
 * toggle of the browser's add dialog (DownloadToggleListener) and the saved pages that the
 * Archive screen hands the browser to open.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachedJoinsTest {
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared before as well as after, so no store, database or manager bound to an earlier
        // test's application is reused.
        dropSingletons();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same body with the platform charset, typed octet-stream.
            byte[] b = "<html><body>page</body></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        // Runs after the singletons are cleared, so the manager is built against this test's
        // application.
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
        dropSingletons();
    }

    private static void dropSingletons() {
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Checks before running the looper; after 10 s it gives false without a final check.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    private ActivityController<MainActivity> openBrowser() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url("/page.html")))).setup();
    }

    @Test
    public void hiddenToggleOfTheAddDialogLocksTheHiddenFolder() throws Exception {
        MainActivity browser = openBrowser().get();
        // Starts a download as a page would: no content disposition, octet-stream, 30 bytes long.
        browser.mTabsManager.getCurrentTab().getDownloadListener()
                .onDownloadStart(url("/a.bin"), "Mozilla/5.0", null, "application/octet-stream", 30);
        MaterialDialog[] add = new MaterialDialog[1];
        assertTrue("add dialog", waitFor(() -> {
            // Scans every dialog shown so far; the add dialog is the one whose view has the hidden
            // checkbox.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MaterialDialog && ((MaterialDialog) d).getCustomView() != null
                        && ((MaterialDialog) d).getCustomView().findViewById(R.id.cbHidden) != null) {
                    add[0] = (MaterialDialog) d;
                }
            }
            return add[0] != null;
        }));
        CompoundButton hidden = add[0].getCustomView().findViewById(R.id.cbHidden);
        TextView location = add[0].getCustomView().findViewById(R.id.location);
        // Reads the private listener field of CompoundButton, because the framework offers no
        // getter for it.
        Field listener = CompoundButton.class.getDeclaredField("mOnCheckedChangeListener");
        listener.setAccessible(true);
        assertTrue(listener.get(hidden) instanceof DownloadToggleListener);
        // Recorded before the toggle, so unchecking must restore exactly this text.
        String shown = location.getText().toString();
        hidden.setChecked(true);
        assertFalse("locked", location.isEnabled());
        assertFalse(shown.equals(location.getText().toString()));
        hidden.setChecked(false);
        assertTrue(location.isEnabled());
        assertEquals(shown, location.getText().toString());
    }

    @Test
    public void savedPagesPickedInTheArchiveOpenInBrowserTabs() throws Exception {
        ActivityController<MainActivity> browser = openBrowser();
        File saved = new File(app.getFilesDir(), "page.html");
        Files.write(saved.toPath(), "<html>saved</html>".getBytes());
        // The live URL is what the archive should open; the saved file only has to exist on disk.
        DownloadManager.getInstance().getDatabase().insertSavedPage(new SavedPage(null, url("/live.html"), "Live", saved.getPath(), ""));
        Archive archive = Robolectric.buildActivity(Archive.class, new Intent(app, Archive.class)).setup().get();
        // Records load in the background, so the list is polled until the one page shows.
        assertTrue(waitFor(() -> archive.adapter.records.size() == 1));
        archive.adapter.selectAll();
        shadowOf(archive).clickMenuItem(R.id.action_view_live);
        // The intent the archive started goes to the browser already open, as a new intent to its
        // running activity.
        browser.newIntent(shadowOf(archive).getNextStartedActivityForResult().intent);
        assertEquals(url("/live.html"), browser.get().mTabsManager.getCurrentTab().getUrl());
    }
}
