package idm.internet.download.manager;

import static app.download.TestSupport.destroyKept;
import static app.download.TestSupport.keep;
import static app.download.TestSupport.openBrowser;
import static app.download.TestSupport.settingsPage;
import static app.download.TestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.ListView;
import android.widget.PopupMenu;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.view.LightningView;
import app.download.DatabaseHolder;
import app.download.DownloadDatabase;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.TestSupport;
import app.download.TorrentTask;
import idm.internet.download.manager.adm.lite.R;

/**
 * Settings rows changed on their screens reach the jobs that read them: the notification page's
 * vibrate and sound switches the alert of a finished download, the general page's progress-bar
 * display a running stream's row and its duplicate cases whether a known link asks again, and the
 * browser's DRM and blocked-message rows what a page's requests get.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsReachTest {

    private Application app;
    private HttpServer server;
    private File dir;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Serves files; paths under /slow/ in 4 KiB pieces 50 ms apart. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        TestSupport.onWifi();
        dir = Files.createTempDirectory("reach").toFile();
        // Port 0 lets the system pick a free port; url() reads the real one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
            // A length of -1 sends no body, which is what a 404 gets; a 200 declares the exact
            // byte count up front.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // A client that drops the connection mid-body makes write or flush throw; the catch
            // below swallows it so the handler just ends.
            try (OutputStream out = exchange.getResponseBody()) {
                // Bodies go out in 4096-byte pieces. A 1,000,000-byte segment is 245 pieces, and
                // under /slow/ that takes about 245 × 50 ms ≈ 12 s.
                for (int off = 0; body != null && off < body.length; off += 4096) {
                    out.write(body, off, Math.min(4096, body.length - off));
                    // Flushing each piece lets the client see progress during the pauses instead
                    // of getting the body in one burst.
                    out.flush();
                    if (path.contains("/slow/")) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A cached pool gives each exchange its own thread, so one slow segment doesn't hold up
        // the playlist or other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // Drops stores left by an earlier test so init builds them for this test's application.
        dropStores();
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        destroyKept();
        server.stop(0);
        DownloadUtils.notifySettingsChanged(null, false);
        dropStores();
    }

    /** The stores kept for another test's application go, before and after this test's own. */
    private static void dropStores() {
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
        DatabaseHolder.instance = null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<DownloadService> service() {
        return keep(Robolectric.buildService(DownloadService.class).create());
    }

    /** Hands the service the commands the app sent it, as the system would. */
    private void pump(ServiceController<DownloadService> service) {
        Intent next;
        // Drains every queued start. Starts aimed at other components are dropped, so a later pump
        // never sees them again.
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                // Flags 0 and start id 1 on every pass; the id is not checked here.
                service.withIntent(next).startCommand(0, 1);
            }
        }
    }

    // ---- the download settings, reached from the launcher's menu ----

    private MainActivity launcher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted during setup so its rows and menus exist before a test
        // uses them.
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    /** Taps the items at positions of a list dialog (a choice, or ticks toggled), then its positive button. */
    private static void choose(MaterialDialog dialog, int... positions) {
        for (int position : positions) {
            // Gives null for a position that is not laid out, which would throw here; positions
            // must be on screen in the dialog.
            dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A torrent that its session reports finished (the session's own callback). */
    private void finishTorrent(DownloadService service, String name) {
        DownloadInfo info = new DownloadInfo(true);
        // Masks the hash to an unsigned 32-bit value and zero-pads it to the 40 hex digits of an
        // info hash. A hash of 0x1234abcd gives 32 zeros then "1234abcd". Different names give
        // different links unless their hashes collide, so each call adds its own row.
        info.setUrl("magnet:?xt=urn:btih:" + String.format("%040x", name.hashCode() & 0xffffffffL));
        info.setFileName(name);
        info.setName(name);
        info.setFolder(dir.getAbsolutePath());
        info.setTorrent(new Torrent());
        assertTrue(DownloadStore.getInstance(app).addDownload(info, null, false));
        service.onTorrentFinished(new TorrentTask(app, null, info));
    }

    @Test
    public void vibrateAndSoundSwitchesDecideTheFinishedDownloadsAlert() {
        DownloadService service = service().get();
        AtomicInteger sounds = new AtomicInteger();
        // Every MediaPlayer created counts as one sound played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        PreferenceFragment notification = settingsPage(launcher(), 1);

        // both switches start on; vibrate turned off: the finished download only sounds
        tapRow(notification, "idm_pref_vibrate_options");
        // Reset right before the finish so players created while tapping rows don't count.
        sounds.set(0);
        finishTorrent(service, "quiet.bin");
        assertEquals(1, sounds.get());
        assertFalse(Shadows.shadowOf(vibrator).isVibrating());

        // vibrate on again, sound off: it only vibrates
        tapRow(notification, "idm_pref_vibrate_options");
        tapRow(notification, "idm_pref_sound_options");
        sounds.set(0);
        finishTorrent(service, "buzz.bin");
        assertEquals(0, sounds.get());
        assertTrue(Shadows.shadowOf(vibrator).isVibrating());
    }

    @Test
    public void progressBarDisplayChosenOnTheGeneralPageShowsInARunningStreamsRow() throws Exception {
        // Four 4.0 s segments matches the " of 4 " the row is expected to show.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        for (int i = 0; i < 4; i++) {
            // At 12 s per 1,000,000-byte slow segment, the stream is still running while both row
            // texts are checked.
            files.put("/slow/seg" + i + ".ts", new byte[1_000_000]);
            playlist.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
        }
        files.put("/slow/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes("UTF-8"));
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl(url("/slow/index.m3u8"));
        info.setFolder(dir.getAbsolutePath());
        info.setFileName("movie.ts");
        info.setName("movie.ts");
        assertTrue(DownloadStore.getInstance(app).addDownload(info, null, false));
        ServiceController<DownloadService> service = service();
        // Makes the launcher's bind to the service get this controller's service, so both share
        // one instance.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
        MainActivity launcher = launcher();
        assertTrue(waitFor(service, () -> TestSupport.row(launcher, info) != null));
        // The view passed is only an anchor for the popup menu.
        launcher.downloadMenu.onRowClick(new View(launcher), TestSupport.row(launcher, info));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_start));
        assertTrue("running", waitFor(service, () -> TestSupport.row(launcher, info).isDownloading() && TestSupport.rowText(launcher, info).contains(" of 4 ")));

        // the first choice shows the percentage, "MB - n of 4" (fixed) does not
        assertTrue(TestSupport.rowText(launcher, info), TestSupport.rowText(launcher, info).matches("\\d+% \\| .*"));
        // Position 2 is the "MB - n of 4" choice; the row must lose its percentage while still
        // running.
        choose(tapRow(settingsPage(launcher, 0), "idm_pref_customize_progress_bar"), 2);
        assertFalse(TestSupport.rowText(launcher, info), TestSupport.rowText(launcher, info).contains("%"));
    }

    private boolean waitFor(ServiceController<DownloadService> service, Callable<Boolean> condition) throws Exception {
        // Pumps the service on every poll, because commands the app sends only reach it through
        // pump(); gives up after 20 s.
        return TestSupport.waitFor(20000, () -> {
            pump(service);
            return condition.call();
        });
    }

    @Test
    public void duplicateCasesTickedOnTheGeneralPageDecideWhetherAKnownLinkAsks() throws Exception {
        files.put("/file/known.bin", new byte[1000]);
        DownloadInfo known = new DownloadInfo(true);
        known.setUrl(url("/file/known.bin"));
        known.setFolder(dir.getAbsolutePath());
        known.setFileName("known.bin");
        known.setName("known.bin");
        assertTrue(DownloadStore.getInstance(app).addDownload(known, null, false));
        ServiceController<DownloadService> service = service();
        // The title list has one entry to go with the one link, here empty.
        Intent again = new Intent(app, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_auto_download")
                .putStringArrayListExtra("extra_download_uri", new ArrayList<>(Collections.singletonList(url("/file/known.bin"))))
                .putStringArrayListExtra("extra_title", new ArrayList<>(Collections.singletonList("")));

        // nothing ticked yet counts as every case: the known link opens the editor to ask
        service.withIntent(again).startCommand(0, 1);
        // The same download is already stored, so the editor opening shows the link was asked
        // about again.
        assertTrue("asks", TestSupport.waitFor(15000, () -> editorStarted()));

        // "Download exists" and "link exists, file gone" unticked: the link is not asked again
        choose(tapRow(settingsPage(launcher(), 0), "seactioncond"), 0, 1);
        // A second command with a new start id, sent after the setting is saved.
        service.withIntent(again).startCommand(0, 2);
        assertTrue(TestSupport.waitFor(15000, () -> app.getString(R.string.download_exists).equals(ShadowToast.getTextOfLatestToast())));
        // The earlier editorStarted() call stopped at the first editor start, so only starts
        // queued after it are looked at here.
        assertFalse(editorStarted());
    }

    private boolean editorStarted() {
        Intent next;
        // Consumes started activities until the first editor start; anything before it is
        // discarded.
        while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && DownloaderForSkipEditor.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ---- the browser settings, reached from the browser's menu ----

    /** A request of the page shown for resource; gives "granted", "denied" or null while unanswered. */
    private static String[] request(LightningView tab, String origin, String resource) {
        // A one-element array lets the anonymous request write its answer, since a captured local
        // must be effectively final.
        String[] answer = new String[1];
        tab.getLightningChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{resource};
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
        // Runs answers posted to the main looper; if none came, the slot is still null on return.
        ShadowLooper.idleMainLooper();
        return answer;
    }

    @Test
    public void drmAndBlockedMessageRowsDecideWhatAPagesRequestsGet() throws Exception {
        files.put("/page.html", "<html><body>video</body></html>".getBytes("UTF-8"));
        acr.browser.lightning.activity.MainActivity browser = openBrowser(acr.browser.lightning.activity.MainActivity.class, url("/page.html"));
        LightningView tab = browser.mTabsManager.getCurrentTab();
        // The origin is only the text the request reports; nothing is served from it.
        String origin = "https://video.example.com/";

        // DRM: blocked while unchosen, allowed once "Allow" is chosen on the advanced page
        assertEquals("denied", request(tab, origin, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)[0]);
        // Position 1 is the "Allow" choice of the DRM row.
        choose(tapRow(settingsPage(browser, SettingsActivity.TAB_ADVANCE_FRAGMENT_NAME), "drm_protected_video_handling"), 1);
        assertEquals("granted", request(tab, origin, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)[0]);

        // a blocked camera request is told of while no kind is chosen (opening the privacy page
        // chooses none), not once only popups are, and again once camera is ticked too
        DownloadUtils.getPermissionStore(browser).setCameraPermission(false, 0, true);
        // The snack's visibility is how a blocked request being told of is seen.
        View snack = browser.findViewById(R.id.browser_snack);
        PreferenceFragment privacy = settingsPage(browser, SettingsActivity.TAB_PRIVACY_FRAGMENT_NAME);
        assertEquals("denied", request(tab, origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE)[0]);
        assertEquals(View.VISIBLE, snack.getVisibility());
        ((acr.browser.lightning.view.SnackView) snack).hide();
        // Position 0 is the popups kind; camera stays unticked, so the next denial shows no snack.
        tick(privacy, "smbpndetc", 0);
        assertEquals("denied", request(tab, origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE)[0]);
        assertFalse(snack.getVisibility() == View.VISIBLE);
        // Adds camera (position 2) to the ticked kinds, so a camera denial is told of again.
        tick(privacy, "smbpndetc", 2);
        assertEquals("denied", request(tab, origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE)[0]);
        assertEquals(View.VISIBLE, snack.getVisibility());
    }

    /** Ticks the kinds at positions in a multi-choice row's dialog and saves. */
    private static void tick(PreferenceFragment page, String key, int... positions) {
        TestSupport.clickRow(page, key);
        // The row must open a platform AlertDialog; any other dialog type fails this cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int position : positions) {
            // The item view comes straight from the adapter without being attached; it only serves
            // to fire the list's click listener, with the position also used as the id.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
