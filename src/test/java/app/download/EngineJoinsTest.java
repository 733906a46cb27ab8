package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.download.TestSupport.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import acr.browser.lightning.activity.GrabberActivity;
import acr.browser.lightning.activity.MainActivity;
import acr.browser.lightning.activity.PageResourceListActivity;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.view.JSInterface;
import acr.browser.lightning.view.LightningView;
import download.DeviceConfig;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

/**
 * Engine and service jobs joined where the program starts them: the service's timer (progress
 * notifications, data-usage limits), the grabber's requests and the page's link scan.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJoinsTest {
    private static final String P = "idm.internet.download.manager.adm.lite:";
    /**
     * Matches both "bytes=N-" and "bytes=N-M".
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private HttpServer server;
    private Application app;
    private File dir;
    /**
     * 4 MiB sent in 8 KiB pieces every 50 ms is about 160 KiB/s, so one connection takes about 26
     * s; the download is still running while the tests check it.
     */
    private final byte[] file = new byte[4 * 1024 * 1024];
    /** Request headers by path, as the server received them. */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();

    /** /file.bin answers ranges in 8 KiB pieces 50 ms apart; other paths answer a page or a few bytes. */
    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("joins").toFile();
        // Port 0 takes any free port; url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A later request to the same path replaces the headers kept for it.
            requests.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            if (exchange.getRequestURI().getPath().equals("/file.bin")) {
                serveSlowly(exchange);
                return;
            }
            byte[] body = "data".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A pool, so a slow file answer does not hold up requests to other paths.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
    }

    private void serveSlowly(HttpExchange exchange) throws java.io.IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range) : null;
        int start = 0;
        int end = file.length - 1;
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            // An open-ended range runs to the last byte, and a given end is clamped to it.
            end = m.group(2).isEmpty() ? end : Math.min(Integer.parseInt(m.group(2)), end);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        // 206 only when a Range header matched; the length counts the inclusive end, so it is end
        // − start + 1.
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, end - start + 1);
        // A write failing when the client stops reading ends the answer quietly.
        try (OutputStream out = exchange.getResponseBody()) {
            for (int off = start; off <= end; off += 8 * 1024) {
                out.write(file, off, Math.min(8 * 1024, end - off + 1));
                out.flush();
                Thread.sleep(50);
            }
        } catch (Exception ignored) {
        }
    }

    @After
    public void tearDown() throws Exception {
        // Every download a service still tracks is cancelled before the service is destroyed, so
        // no worker keeps writing after the test.
        for (ServiceController<DownloadService> service : services) {
            for (String key : service.get().listeners.keySet()) {
                DownloadManager.getInstance().cancel(key);
            }
            service.destroy();
        }
        server.stop(0);
        // The filter singleton is cleared through reflection, so the next test loads its own
        // filters and not the one added here.
        Field adBlock = AdBlock.class.getDeclaredField("instance");
        adBlock.setAccessible(true);
        adBlock.set(null, null);
        DownloadUtils.notifySettingsChanged(null, false);
        ShadowTrafficStats.restoreDefaults();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The download of /file.bin saved and handed to the service as the app starts it. */
    private DownloadInfo startDownload(ServiceController<DownloadService> service) {
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl(url("/file.bin"));
        info.setFolder(dir.getAbsolutePath());
        info.setFileName("file.bin");
        info.setName("file.bin");
        // Saved first because the service is sent only the key and looks the download up by it.
        assertTrue(DownloadManager.getInstance().getStore().addDownload(info, null, false));
        service.withIntent(new Intent(app, DownloadService.class).setAction(P + "action_download")
                .putExtra("extra_download_info_uuid", info.getKey())).startCommand(0, 1);
        return info;
    }

    private ServiceController<DownloadService> service() {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        services.add(service);
        return service;
    }

    /** The text of the download's own notification: its progress, speed and time left. */
    private String shown(DownloadInfo info) {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Each download's notification is tagged with its key.
            if (info.getKey().equals(n.getTag())) {
                return String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    @Test
    public void theServiceTimerMovesARunningDownloadsNotification() throws Exception {
        DownloadInfo info = startDownload(service());
        // Bytes on disk show the download running; the notification text must then change.
        assertTrue("running", waitFor(15000, () -> new File(dir, "file.bin").length() > 0));
        String first = shown(info);
        assertTrue("progress moves", waitFor(5000, () -> shown(info) != null && !shown(info).equals(first)));
    }

    @Test
    public void aDataLimitSetInSettingsPausesTheRunningDownloadOnceReached() throws Exception {
        // The device counters start at 1000 bytes each, so usage is measured from that point.
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ServiceController<DownloadService> service = service();
        // As the data usage dialog sends a combined limit of 1 MB a day.
        DeviceConfig limit = new DeviceConfig();
        limit.setType("B");
        limit.setEnabled(true);
        limit.setInterval(1);
        limit.setIntervalType("D");
        limit.setLimitMb(1);
        app.sendBroadcast(new Intent(P + "ACTION_DATA_USAGE_LIMIT_CHANGE").putExtra("sid", "").putExtra("ediv", false)
                .putExtra("ext_wifi_mobile", JsonHelper.getInstance().toJson(limit)));
        assertTrue(waitFor(5000, () -> service.get().wifiMobileLimit != null));

        DownloadInfo info = startDownload(service);
        assertTrue("running", waitFor(15000, () -> DownloadManager.getInstance().isDownloading(info.getKey())
                && new File(dir, "file.bin").length() > 0));
        // The counters have not moved yet, so counted usage is 0 and the download must go on.
        Thread.sleep(1500);
        assertTrue("still running below the limit", DownloadManager.getInstance().isDownloading(info.getKey()));
        // The device's counters pass the limit.
        ShadowTrafficStats.setMobileRxBytes(1000 + 2 * 1024 * 1024);
        assertTrue("paused", waitFor(5000, () -> !DownloadManager.getInstance().isDownloading(info.getKey())));
        assertTrue(service.get().dataPaused.get());
        // Writes already under way are allowed to finish, and then the size must stay the same for
        // 500 ms.
        Thread.sleep(300);
        long size = new File(dir, "file.bin").length();
        Thread.sleep(500);
        assertEquals("no more bytes", size, new File(dir, "file.bin").length());
    }

    @Test
    public void grabberRequestsCarryItsUserAgentAndThePageAsReferer() throws Exception {
        String page = url("/page.html");
        List<StringPair> pages = new ArrayList<>();
        // The page's HTML is handed over through DataHolder; the intent carries only the key it
        // returns.
        pages.add(new StringPair(page, "<html><body><a href=\"a.zip\">A</a></body></html>"));
        Intent intent = new Intent(app, GrabberActivity.class)
                .putExtra("extra_download_info_uuid", DataHolder.getInstance().save("joins", pages))
                .putExtra("ua", "JoinsAgent/1.0");
        GrabberActivity grabber = Robolectric.buildActivity(GrabberActivity.class, intent).setup().get();
        // Runs the work posted during setup before the buttons are used.
        shadowOf(Looper.getMainLooper()).idle();
        ((CompoundButton) grabber.findViewById(R.id.cbCompressed)).setChecked(true);
        grabber.findViewById(R.id.btnGrab).performClick();

        assertTrue("link fetched", waitFor(30000, () -> requests.containsKey("/a.zip")));
        Headers sent = requests.get("/a.zip");
        assertEquals("JoinsAgent/1.0", sent.getFirst("User-Agent"));
        assertEquals(page, sent.getFirst("Referer"));
        // The grabber was given no cookie, so none may be sent.
        assertFalse(sent.containsKey("Cookie"));
    }

    @Test
    public void pageLinkScanFollowsTheVideoLinksTheFiltersLetThrough() throws Exception {
        String page = url("/videos");
        MainActivity browser = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(page)).putExtra("extra_called_from_within_app", true)).setup().get();
        // A load of the filters under way starts by clearing the added ones: it ends first.
        AdBlock adBlock = AdBlock.getInstance(app);
        Field loader = AdBlock.class.getDeclaredField("loader");
        loader.setAccessible(true);
        Thread loading = (Thread) loader.get(adBlock);
        if (loading != null) loading.join(30000);
        // With "/ads/" filtered, only the promo video should be blocked.
        adBlock.addFilterToTempEngine(NetworkFilter.parse("/ads/"));
        LightningView tab = browser.mTabsManager.getCurrentTab();
        // The same bridge the page's script calls.
        JSInterface bridge = (JSInterface) shadowOf(tab.getWebView()).getJavascriptInterface("JSInterface");
        String html = "<html><body><video src=\"" + url("/ads/promo.mp4") + "\"></video>"
                + "<video src=\"" + url("/clip.mp4") + "\"></video></body></html>";
        bridge.getVideos(page, page, "Videos", html);

        assertTrue("allowed link followed", waitFor(30000, () -> requests.containsKey("/clip.mp4")));
        // Gives a request for the blocked link time to arrive before asserting that it never came.
        Thread.sleep(300);
        assertFalse("blocked link skipped", requests.containsKey("/ads/promo.mp4"));
    }

    @Test
    public void aPageResourcesPreviewOpensThePreviewSheet() throws Exception {
        ResourceCollection<AdBlockResult> resources = new ResourceCollection<>();
        resources.add(new AdBlockResult().setRequestInfo(RequestInfo.create(1, url("/videos"), url("/clip.mp4"),
                null, false, false, false, false, false, true, false, false)));
        Intent intent = new Intent(app, PageResourceListActivity.class).putExtra("extra_url", url("/videos"))
                .putExtra("extra_data_holder_uuid", DataHolder.getInstance().save("resources", resources));
        PageResourceListActivity screen = Robolectric.buildActivity(PageResourceListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // The list needs a measure and layout pass before view holders exist; without it the
        // lookup below returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The preview item is found by its id, not by its position in the menu.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.action_preview) {
                menu.performItemClick(null, i, i);
            }
        }
        assertTrue("preview shown", waitFor(5000, () -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof PreviewBottomSheet)));
    }
}
