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
 * add screen's Connect, and the service's own notification.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineSlipsTest {
    private static final String P = "idm.internet.download.manager.adm.lite:";

    private HttpServer server;
    private Application app;
    private File dir;
    private final byte[] file = new byte[200_000];
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    /** Request headers by path, as the server received them. */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();

    /** Every path answers the same bytes without ranges, as a plain server does; on mobile data. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("slips").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            // /chunked/* names no length; each reply comes in ten pieces 100 ms apart.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/chunked/") ? 0 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = 0; off < file.length; off += file.length / 10) {
                    out.write(file, off, file.length / 10);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<DownloadService> service : services) {
            for (String key : service.get().listeners.keySet()) {
                DownloadManager.getInstance().cancel(key);
            }
            service.destroy();
        }
        server.stop(0);
        java.lang.reflect.Field adBlock = AdBlock.class.getDeclaredField("instance");
        adBlock.setAccessible(true);
        adBlock.set(null, null);
        DownloadUtils.notifySettingsChanged(null, false);
    }

    /** A download stored without a size (the launcher's Add), then started by the service. */
    private DownloadInfo start(String name, boolean wifiOnly) {
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
        info.setFolder(dir.getAbsolutePath());
        info.setFileName(name.substring(name.lastIndexOf('/') + 1));
        info.setDefaultFlag(wifiOnly);
        assertTrue(DownloadManager.getInstance().getStore().addDownload(info, null, false));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        services.add(service);
        service.withIntent(new Intent(app, DownloadService.class).setAction(P + "action_download")
                .putExtra("extra_download_info_uuid", info.getKey())).startCommand(0, 1);
        return info;
    }

    private DownloadInfo stored(DownloadInfo info) {
        return DownloadManager.getInstance().getStore().loadDownloadInfo(info.getKey());
    }

    @Test
    public void theWifiOnlyFlagHoldsADownloadBackOnMobileDataAndOnlyThen() throws Exception {
        DownloadInfo free = start("free.bin", false);
        DownloadInfo held = start("held.bin", true);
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
        assertTrue("finished", waitFor(15000, () -> finished(info) != null));
        assertEquals(file.length, finished(info).getTotalSize());
    }

    /** The finished download the service hands the launcher. */
    private DownloadInfo finished(DownloadInfo info) {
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
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue("probed", waitFor(10000, () -> requests.containsKey("/first.bin")));
        ((android.widget.TextView) dialog.getCustomView().findViewById(R.id.referer)).setText("http://page.test/list");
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
        JSInterface bridge = (JSInterface) shadowOf(browser.mTabsManager.getCurrentTab().getWebView()).getJavascriptInterface("JSInterface");
        bridge.getVideos(page, page, "Videos", "<html><body><a href=\"next.html\">Next</a><video src=\"/clip.mp4\"></video></body></html>");
        assertTrue("video followed", waitFor(10000, () -> requests.containsKey("/clip.mp4")));
        assertFalse("page link left alone", requests.containsKey("/next.html"));
    }
}
