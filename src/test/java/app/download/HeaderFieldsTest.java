package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.Downloader;
import idm.internet.download.manager.adm.lite.R;

/**
 * The request headers a download sends, from the app's own starts against a server on 127.0.0.1
 * that records them: the user agent and referer given for a download go with its probe and with
 * every request the download makes.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderFieldsTest {
    private Application app;
    private HttpServer server;
    private File dir;
    private final byte[] file = new byte[5 * 1024 * 1024];
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();
    /** "path|User-Agent|Referer|Range" of each request, in the order received. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        dir = Files.createTempDirectory("headers").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Ranges are served, so a download is fetched in parts.
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(exchange.getRequestURI().getPath() + "|" + exchange.getRequestHeaders().getFirst("User-Agent") + "|"
                    + exchange.getRequestHeaders().getFirst("Referer") + "|" + range);
            int from = 0, to = file.length - 1;
            if (range != null && range.startsWith("bytes=")) {
                String[] ends = range.substring(6).split("-", -1);
                from = Integer.parseInt(ends[0]);
                to = ends[1].isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file, from, to - from + 1);
            } catch (java.io.IOException ignored) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        for (ServiceController<DownloadService> service : services) {
            for (String key : service.get().listeners.keySet()) DownloadManager.getInstance().cancel(key);
            service.destroy();
        }
        server.stop(0);
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
        }
        return false;
    }

    /** Hands each command sent to the download service to one running service. */
    private void runService() {
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (services.isEmpty()) services.add(Robolectric.buildService(DownloadService.class, next).create());
            services.get(0).withIntent(next).startCommand(0, 1);
        }
    }

    private boolean completes(File target) throws Exception {
        return waitFor(() -> {
            runService();
            return target.length() == file.length && Arrays.equals(file, Files.readAllBytes(target.toPath()));
        });
    }

    /** The requests for path, each as "User-Agent|Referer". */
    private List<String> sent(String path) {
        List<String> list = new ArrayList<>();
        for (String request : requests) {
            String[] f = request.split("\\|");
            if (f[0].equals(path)) list.add(f[1] + "|" + f[2]);
        }
        return list;
    }

    @Test
    public void userAgentAndRefererFromTheAddDialogGoWithEveryRequest() throws Exception {
        Downloader downloader = Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url("/ua.bin")))).setup().get();
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue("probed", waitFor(() -> app.getString(R.string.start).equals(add.getActionButton(DialogAction.POSITIVE).getText().toString())));
        ((MaterialBetterSpinner) add.getCustomView().findViewById(R.id.user_agent)).onItemClick(null, null, 1, 1);
        ((TextView) add.getCustomView().findViewById(R.id.referer)).setText("http://page.test/list");
        downloader.locationInput.setText(dir.getAbsolutePath());
        requests.clear();
        add.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("downloaded", completes(new File(dir, "ua.bin")));
        List<String> sent = sent("/ua.bin");
        assertTrue("connect and download: " + sent, sent.size() >= 2);
        for (String request : sent) {
            assertEquals(DownloadUtils.getUserAgent(app, 1) + "|http://page.test/list", request);
        }
    }
}
