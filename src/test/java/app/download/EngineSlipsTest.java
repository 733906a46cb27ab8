package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.download.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.JSInterface;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.Downloader;
import idm.internet.download.manager.adm.lite.R;

/**
 * Engine rules the downloads rest on: the Wi-Fi only rule, a download's size, the headers of the
 * add screen's Connect, the service's own notification, a download in parts' progress, a broken
 * connection's error state and its resume, and a DASH row's segment count.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineSlipsTest {
    /**
     * Prefix of the service's intent actions; "action_download" and "action_download_finished" are
     * appended to it.
     */
    private static final String P = "idm.internet.download.manager.adm.lite:";

    private HttpServer server;
    private Application app;
    private File dir;
    /**
     * Only the length of this array matters here. It must stay a multiple of ten, as the "/"
     * handler writes it in tenths.
     */
    private final byte[] file = new byte[200_000];
    /**
     * Filled from a seeded Random in setUp, so a part written at the wrong offset fails the byte
     * comparison.
     */
    private final byte[] big = new byte[5 * 1024 * 1024];
    /** While set, /ranged/ replies break off after the file's first 64 KiB, and once one has, the server answers nothing. */
    private volatile boolean cut;
    /**
     * Set once a cut reply has broken off. Together with cut, it makes every later /ranged/
     * request get no reply at all.
     */
    private volatile boolean gone;
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    /** Request headers by path, as the server received them. */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();

    /** Every path answers the same bytes without ranges, as a plain server does; on mobile data. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("slips").toFile();
        // Port 0 takes any free port, so URLs read the real one from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the latest request's headers per path are kept; a second request to the same
            // path replaces the first.
            requests.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            // /chunked/* names no length; each reply comes in ten pieces 100 ms apart.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // A length of 0 makes the JDK server send a chunked body, so the client learns no size
            // up front.
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/chunked/") ? 0 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 200_000 / 10 = 20_000, so ten writes of 20_000 bytes cover the file exactly.
                for (int off = 0; off < file.length; off += file.length / 10) {
                    out.write(file, off, file.length / 10);
                    out.flush();
                    // Ten pieces 100 ms apart keep each reply running about a second, long enough
                    // to see the download while it runs.
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
            }
        });
        // /ranged/big* answers byte ranges of a 5 MiB file, other /ranged/ paths of the small one.
        server.createContext("/ranged/", exchange -> {
            if (cut && gone) {
                exchange.close();
                return;
            }
            byte[] body = exchange.getRequestURI().getPath().contains("big") ? big : file;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // "bytes=65536-" gives start 65536; with no Range header the reply starts at 0.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // An open range runs to the last byte, while "bytes=0-99999" gives end 99999.
            int end = range == null || range.endsWith("-") ? body.length - 1 : Integer.parseInt(range.replaceAll(".*-", ""));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            // The declared length is end - start + 1, for example 0-199999 gives 200000. The reply
            // is 206 only when a range was asked for.
            exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = start; off <= end; off += 16384) {
                    // After four 16 KiB pieces the reply stops short of its declared length, and
                    // gone shuts out every later request.
                    if (cut && off >= 65536) {
                        gone = true;
                        break;
                    }
                    out.write(body, off, Math.min(16384, end - off + 1));
                    out.flush();
                    Thread.sleep(5);
                }
            } catch (InterruptedException ignored) {
            }
        });
        // Seeded, so every run serves the same bytes and the comparison is repeatable.
        new java.util.Random(3).nextBytes(big);
        // Each exchange gets its own thread, so slow parts of one download are served side by
        // side.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
        // Mobile data is the network for every test, which is what lets the Wi-Fi only flag hold a
        // download back.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<DownloadService> service : services) {
            // Downloads still running are cancelled before their service is destroyed, so none
            // keeps writing into the next test.
            for (String key : service.get().listeners.keySet()) {
                DownloadManager.getInstance().cancel(key);
            }
            service.destroy();
        }
        server.stop(0);
        // The AdBlock singleton is cleared by reflection, so the next test starts without the one
        // made here.
        java.lang.reflect.Field adBlock = AdBlock.class.getDeclaredField("instance");
        adBlock.setAccessible(true);
        adBlock.set(null, null);
        DownloadUtils.notifySettingsChanged(null, false);
    }

    /** A download stored without a size (the launcher's Add), then started by the service. */
    private DownloadInfo start(String name, boolean wifiOnly) {
        // No total size is set, so the engine has to take it from the server.
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
        info.setFolder(dir.getAbsolutePath());
        // The file name is the last path segment, for example "chunked/unknown.bin" gives
        // "unknown.bin".
        info.setFileName(name.substring(name.lastIndexOf('/') + 1));
        info.setDefaultFlag(wifiOnly);
        assertTrue(DownloadManager.getInstance().getStore().addDownload(info, null, false));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        services.add(service);
        // Start id 1; resume() sends the same action with id 2.
        service.withIntent(new Intent(app, DownloadService.class).setAction(P + "action_download")
                .putExtra("extra_download_info_uuid", info.getKey())).startCommand(0, 1);
        return info;
    }

    /** The start command again, as the launcher's resume sends it. */
    private void resume(DownloadInfo info) {
        // Resumes always go through the first service the test started.
        services.get(0).withIntent(new Intent(app, DownloadService.class).setAction(P + "action_download")
                .putExtra("extra_download_info_uuid", info.getKey())).startCommand(0, 2);
    }

    /** The download as the service holds it while it runs, or null. */
    private DownloadInfo live(DownloadInfo info) {
        // Listeners are keyed by download key and hold an entry only while that download runs.
        Object listener = services.get(0).get().listeners.get(info.getKey());
        return listener == null ? null : ((DownloadService.DownloadListener2) listener).info;
    }

    private DownloadInfo stored(DownloadInfo info) {
        return DownloadManager.getInstance().getStore().loadDownloadInfo(info.getKey());
    }

    @Test
    public void theWifiOnlyFlagHoldsADownloadBackOnMobileDataAndOnlyThen() throws Exception {
        DownloadInfo free = start("free.bin", false);
        DownloadInfo held = start("held.bin", true);
        // The free download finishing shows the service runs on mobile data, so the held one
        // staying back comes from its flag.
        assertTrue("free one done", waitFor(15000, () -> stored(free).isCompleted()));
        assertTrue("held one refused", waitFor(5000, () -> stored(held).getStatus() == 128));
        assertEquals(file.length, new File(dir, "free.bin").length());
    }

    @Test
    public void aDownloadStoredWithoutASizeTakesTheServersSizeAndShowsItsProgress() throws Exception {
        DownloadInfo info = start("sizeless.bin", false);
        assertTrue("running", waitFor(10000, () -> new File(dir, "sizeless.bin").length() > 0
                && services.get(0).get().listeners.containsKey(info.getKey())));
        DownloadInfo live = ((DownloadService.DownloadListener2) services.get(0).get().listeners.get(info.getKey())).info;
        assertEquals(file.length, live.getTotalSize());
        assertTrue("done", waitFor(15000, () -> stored(info).isCompleted()));
        assertEquals(file.length, stored(info).getTotalSize());
    }

    @Test
    public void aDownloadOfUnknownLengthHasItsSizeOnceFinished() throws Exception {
        DownloadInfo info = start("chunked/unknown.bin", false);
        // A chunked reply names no size, so the size can only come from the finished broadcast.
        assertTrue("finished", waitFor(15000, () -> finished(info) != null));
        assertEquals(file.length, finished(info).getTotalSize());
    }

    /** The finished download the service hands the launcher. */
    private DownloadInfo finished(DownloadInfo info) {
        // Iterates over a copy, as the service may add broadcasts from other threads meanwhile.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            DownloadInfo sent = (P + "action_download_finished").equals(intent.getAction()) ? intent.getParcelableExtra("extra_download_info") : null;
            if (sent != null && info.getKey().equals(sent.getKey())) {
                return sent;
            }
        }
        return null;
    }

    @Test
    public void theAddScreensConnectSendsTheRefererTypedInItsDialog() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Downloader downloader = Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(base + "/first.bin"))).setup().get();
        // Opening the add screen probes its link at once, which is what puts /first.bin in
        // requests.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue("probed", waitFor(10000, () -> requests.containsKey("/first.bin")));
        ((android.widget.TextView) dialog.getCustomView().findViewById(R.id.referer)).setText("http://page.test/list");
        // A new link turns the positive button back into Connect; the click waits for that label.
        downloader.linkInput.setText(base + "/second.bin");
        assertTrue(waitFor(5000, () -> app.getString(R.string.connect).equals(dialog.getActionButton(DialogAction.POSITIVE).getText().toString())));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("probed again", waitFor(10000, () -> requests.containsKey("/second.bin")));
        assertEquals("http://page.test/list", requests.get("/second.bin").getFirst("Referer"));
    }

    @Test
    public void theServicesTimerShowsItsSummaryNotification() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        services.add(service);
        assertTrue(waitFor(5000, () -> app.getString(R.string.idle).equals(String.valueOf(shadowOf(service.get())
                .getLastForegroundNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))));
        assertEquals(3, shadowOf(service.get()).getLastForegroundNotification().actions.length);
    }

    @Test
    public void aSitesHtmlPageGoesThroughThePageScansSearch() throws Exception {
        String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/videos.html";
        acr.browser.lightning.activity.MainActivity browser = Robolectric.buildActivity(acr.browser.lightning.activity.MainActivity.class,
                new Intent(app, acr.browser.lightning.activity.MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(page))
                        .putExtra("extra_called_from_within_app", true)).setup().get();
        // The page's bridge is registered under the name "JSInterface".
        JSInterface bridge = (JSInterface) shadowOf(browser.mTabsManager.getCurrentTab().getWebView()).getJavascriptInterface("JSInterface");
        bridge.getVideos(page, page, "Videos", "<html><body><a href=\"next.html\">Next</a><video src=\"/clip.mp4\"></video></body></html>");
        assertTrue("video followed", waitFor(10000, () -> requests.containsKey("/clip.mp4")));
        // Checked only after /clip.mp4 arrived, so a request for the page link would have had the
        // same time to show.
        assertFalse("page link left alone", requests.containsKey("/next.html"));
    }

    @Test
    public void aDownloadInPartsShowsItsBytesOnlyGrowingToTheFilesSize() throws Exception {
        DownloadInfo info = start("ranged/big.bin", false);
        List<Long> seen = new ArrayList<>();
        assertTrue("done", waitFor(30000, () -> {
            DownloadInfo live = live(info);
            if (live != null && live.getStatus() == 104) {
                seen.add(live.getDownloadedBytes());
            }
            return finished(info) != null;
        }));
        // More than one part is needed, or the order check below would not test parts at all.
        assertTrue("in parts", DownloadManager.getInstance().getStore().getThreadInfos(info.getKey()).size() > 1);
        for (int i = 1; i < seen.size(); i++) {
            // Downloaded bytes must never shrink between two samples.
            assertTrue(seen.get(i - 1) + " then " + seen.get(i), seen.get(i) >= seen.get(i - 1));
        }
        // At least three samples, so the order check compared something.
        assertTrue(seen.size() > 2);
        assertEquals(big.length, finished(info).getDownloadedBytes());
        assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(new File(dir, "big.bin").toPath())));
    }

    @Test
    public void aServerBreakingOffEndsInAConnectionErrorThatAResumeFinishes() throws Exception {
        // Set before the start, so the very first reply breaks off at 64 KiB.
        cut = true;
        DownloadInfo info = start("ranged/cut.bin", false);
        // the service's retries wait on its clock
        assertTrue("connection error", waitFor(20000, () -> {
            // Each poll moves the main looper's clock on by 100 ms.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The listener must be gone too, so the stored status is taken after the retries have
            // ended.
            return live(info) == null && stored(info).getStatus() == 109;
        }));
        // Clearing cut alone reopens the server, because the refusal needs both cut and gone.
        cut = false;
        resume(info);
        assertTrue("resumed", waitFor(15000, () -> stored(info).isCompleted()));
        // The resumed file holds all 200_000 bytes.
        assertEquals(file.length, new File(dir, "cut.bin").length());
    }

    @Test
    public void aDashRowCountsItsSegmentsAsTheyFinish() throws Exception {
        // a video track of an init and three segments, segment n coming n half-seconds late
        server.createContext("/dash/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // PT6S in 2-second segments gives three media segments; with the init file that makes
            // the 4 the row counts.
            byte[] body = path.endsWith(".mpd") ? ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT6S\">"
                    + "<Period><AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"1\" duration=\"2\" initialization=\"init.mp4\""
                    + " media=\"seg-$Number$.m4s\"/><Representation id=\"v\" bandwidth=\"800000\"/></AdaptationSet></Period></MPD>").getBytes("UTF-8") : file;
            try {
                Thread.sleep(path.matches(".*seg-\\d.m4s") ? 500 * (path.charAt(path.length() - 6) - '0') : 0);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        DownloadInfo info = start("dash/clip.mpd", false);
        String[] row = {""};
        // row keeps the last text seen, so a failed wait reports it.
        boolean counting = waitFor(20000, () -> (row[0] = live(info) == null ? "" : live(info).getProgressText(app))
                .matches("[1-9]\\d% \\| .* - [1-3] of 4 segments"));
        assertTrue(row[0], counting);
    }
}
