package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import idm.internet.download.manager.DownloadService;

/** Engine rules the service's downloads rest on: the Wi-Fi only rule and a download's size. */
@RunWith(RobolectricTestRunner.class)
public class EngineSlipsTest {
    private static final String P = "idm.internet.download.manager.adm.lite:";

    private HttpServer server;
    private Application app;
    private File dir;
    private final byte[] file = new byte[200_000];
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();

    /** Every path answers the same bytes without ranges, as a plain server does; on mobile data. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("slips").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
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
    public void tearDown() {
        for (ServiceController<DownloadService> service : services) {
            for (String key : service.get().listeners.keySet()) {
                DownloadManager.getInstance().cancel(key);
            }
            service.destroy();
        }
        server.stop(0);
    }

    private static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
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
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            DownloadInfo sent = (P + "action_download_finished").equals(intent.getAction()) ? intent.getParcelableExtra("extra_download_info") : null;
            if (sent != null && info.getKey().equals(sent.getKey())) {
                return sent;
            }
        }
        return null;
    }
}
