package idm.internet.download.manager;

import static app.download.TestSupport.command;
import static app.download.TestSupport.destroyKept;
import static app.download.TestSupport.download;
import static app.download.TestSupport.keep;
import static app.download.TestSupport.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.download.TestSupport.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import app.download.TestSupport;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import idm.internet.download.manager.adm.lite.R;

/**
 * Service jobs reached from the app's own entry points: a torrent start, smart download on the
 * clipboard, a running download's notification, a website limit saved on its screen, and the
 * slow deletion of a finished download's temp files.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private HttpServer server;
    private Application app;
    private File dir;
    private final byte[] large = new byte[1024 * 1024];

    /** /slow/* is sent in 16 KiB pieces 40 ms apart (about 2.5 s), without ranges. */
    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("jobs").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, large.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = 0; off < large.length; off += 16 * 1024) {
                    out.write(large, off, 16 * 1024);
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception ignored) {
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        destroyKept();
        server.stop(0);
        // The limits and settings kept in memory go with this test's store.
        DownloadUtils.setLimitsChanged(true);
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aTorrentStartedOrStartedWithOthersHasTheServiceOpenItsTorrentSession() throws Exception {
        // As on a host where jlibtorrent's library loads; here the session then fails to load it.
        java.lang.reflect.Field supported = DownloadUtils.class.getDeclaredField("torrentSupported");
        supported.setAccessible(true);
        supported.set(null, true);
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(trace, true));
            DownloadInfo info = saved(url("/none.torrent"), dir, "none.torrent");
            info.setTorrent(new Torrent());
            ServiceController<DownloadService> service = keep(Robolectric.buildService(DownloadService.class).create());
            service.get().enqueue(info, true);
            assertTrue(trace.toString(), trace.toString().contains("jlibtorrent"));
            // Without a session the code drops the torrent: no task is registered for it.
            assertFalse(service.get().listeners.containsKey(info.getKey()));
            // Started again with others (start all, a list's start, the scheduler).
            trace.reset();
            service.get().startDownloads(-1, new ArrayList<>(java.util.Collections.singletonList(info)), false, false);
            assertTrue(trace.toString(), trace.toString().contains("jlibtorrent"));
        } finally {
            System.setErr(err);
            supported.set(null, null);
        }
    }

    @Test
    public void theServiceStartsWhereTheSystemAsksReceiversForAnExportFlag() {
        // As on Android 14 and later, where a receiver registered without a flag throws for apps
        // targeting 34; the service registers its receiver without one.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            keep(Robolectric.buildService(DownloadService.class).create());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void aCopiedLinkOpensTheAddScreenOnceSmartDownloadIsOn() throws Exception {
        ServiceController<DownloadService> service = keep(Robolectric.buildService(DownloadService.class).create());
        // The switch sends the service its action (tile, menu); the service runs it.
        DownloadService.setSmartDownload(app, true);
        service.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // the command has run to its end, the clipboard listener added
        assertTrue(waitFor(5000, () -> DownloadUtils.getSettings(app).isSmartDownload() && service.get().runningCount.get() == 0));
        service.get().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", url("/slow/copied.bin")));
        assertTrue("add screen", waitFor(10000, () -> {
            Intent started = Shadows.shadowOf(app).getNextStartedActivity();
            return started != null && Downloader.class.getName().equals(started.getComponent().getClassName())
                    && url("/slow/copied.bin").equals(String.valueOf(started.getData()));
        }));
    }

    @Test
    public void aRunningDownloadsNotificationShowsItsProgress() throws Exception {
        DownloadInfo info = saved(url("/slow/a"), dir, "a.bin");
        ServiceController<DownloadService> service = download(app, info);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertTrue("running", waitFor(15000, () -> new File(dir, "a.bin").length() > 64 * 1024));
        Notification shown = null;
        for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
            if (info.getKey().equals(n.getTag())) {
                shown = n.getNotification();
            }
        }
        assertNotNull(shown);
        String text = String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertFalse(text, text.contains("error"));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Once finished, the same notification says so, with the file's name, and can be dismissed.
        String done = app.getString(R.string.download_complete, "a.bin");
        assertTrue("finished", waitFor(15000, () -> {
            for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
                if (info.getKey().equals(n.getTag())) {
                    return done.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))
                            && (n.getNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0;
                }
            }
            return false;
        }));
    }

    @Test
    public void aWebsiteLimitSavedInItsLabelledFormHoldsASecondDownloadBack() throws Exception {
        org.robolectric.android.controller.ActivityController<WebsiteDownloadLimit> controller = Robolectric.buildActivity(WebsiteDownloadLimit.class).setup();
        WebsiteDownloadLimit screen = controller.get();
        screen.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Each field and box names its use; left as it opens, the limit counts the site's own links.
        android.widget.TextView website = (android.widget.TextView) dialog.findViewById(R.id.website);
        android.widget.TextView limit = (android.widget.TextView) dialog.findViewById(R.id.limit);
        android.widget.CompoundButton downloadLink = (android.widget.CompoundButton) dialog.findViewById(R.id.download_link);
        android.widget.CompoundButton downloadPage = (android.widget.CompoundButton) dialog.findViewById(R.id.referel_link);
        assertEquals(screen.getString(R.string.website_address), website.getHint().toString());
        assertEquals(screen.getString(R.string.concurrent_download_limit), limit.getHint().toString());
        assertEquals(screen.getString(R.string.download_link), downloadLink.getText().toString());
        assertEquals(screen.getString(R.string.download_page), downloadPage.getText().toString());
        assertTrue(downloadLink.isChecked());
        website.setText("127.0.0.1");
        limit.setText("1");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue("stored", waitFor(5000, () -> DownloadManager.getInstance().getStore().getLimits().containsKey("127.0.0.1")));
        // Leaving the screen hands the change on.
        controller.pause().stop().destroy();
        assertTrue(waitFor(5000, () -> DownloadUtils.findWebsiteLimit("127.0.0.1") != null));

        DownloadInfo first = saved(url("/slow/first"), dir, "first.bin");
        DownloadInfo second = saved(url("/slow/second"), dir, "second.bin");
        ServiceController<DownloadService> service = download(app, first);
        assertTrue(waitFor(10000, () -> service.get().listeners.containsKey(first.getKey())));
        service.withIntent(command(app, "action_download", second)).startCommand(0, 2);
        assertTrue("second waits", waitFor(5000, () -> service.get().infoCache.contains(second.getKey())));
        assertFalse(service.get().listeners.containsKey(second.getKey()));
    }

    @Test
    public void slowTempFileDeletionDeletesTheFiles() throws Exception {
        File part1 = new File(dir, "k_1");
        File part2 = new File(dir, "k_2");
        Files.write(part1.toPath(), new byte[10]);
        Files.write(part2.toPath(), new byte[10]);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(part1.getPath());
        paths.add(part2.getPath());
        DownloadService service = keep(Robolectric.buildService(DownloadService.class).create()).get();
        service.new DownloadListener2(saved(url("/slow/k"), dir, "k.bin"), app).onBackgroundTaskFileListReady(paths, false);
        Intent deletion = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(TempFilesDeletionService.class.getName(), deletion.getComponent().getClassName());
        keep(Robolectric.buildService(TempFilesDeletionService.class, deletion).create()).startCommand(0, 1);
        assertTrue(waitFor(5000, () -> !part1.exists() && !part2.exists()));
    }
}
