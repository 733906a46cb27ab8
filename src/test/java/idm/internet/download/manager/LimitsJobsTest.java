package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.TestSupport;
import download.DeviceConfig;
import idm.internet.download.manager.adm.lite.R;

/**
 * The launcher's limits and edits as a user reaches them: a download's own speed limit and the
 * global one, the data-usage limit pausing a running row, "No" to the Wi-Fi question, and an
 * edited paused download keeping its part.
 */
@RunWith(RobolectricTestRunner.class)
public class LimitsJobsTest {
    private static final int SIZE = 2 * 1024 * 1024;

    private Application app;
    private HttpServer server;
    private File dir;
    private final byte[] body = new byte[SIZE];
    private ServiceController<DownloadService> service;
    private MainActivity activity;

    /** /file/* is sent in 64 KiB pieces at once, /slow/* in 4 KiB pieces 100 ms apart; both take ranges. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        new java.util.Random(5).nextBytes(body);
        dir = Files.createTempDirectory("limits").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
            try (OutputStream out = exchange.getResponseBody()) {
                int piece = slow ? 4096 : 65536;
                for (int off = from; off < SIZE; off += piece) {
                    out.write(body, off, Math.min(piece, SIZE - off));
                    out.flush();
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
        TestSupport.onWifi();
        service = Robolectric.buildService(DownloadService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        for (String key : service.get().listeners.keySet()) {
            DownloadManager.getInstance().cancel(key);
        }
        service.destroy();
        server.stop(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("idm_pref_override_limit").remove("idm_pref_speed_limit").commit();
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private DownloadInfo saved(String path, String name) {
        DownloadInfo info = TestSupport.saved(url(path), dir, name);
        info.setTotalSize(SIZE);
        DownloadManager.getInstance().getStore().update(info.setDefaultFlag(false));
        return info;
    }

    /** Waits as the main looper runs, handing the service the commands the app sent it. */
    private boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        return TestSupport.waitFor(service, millis, condition);
    }

    private void launch() throws Exception {
        int stored = DownloadManager.getInstance().getAllInfos(app).size();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(5000, () -> activity.downloadMenu.adapter.getCount() >= stored);
    }

    private DownloadInfo row(DownloadInfo info) {
        return TestSupport.row(activity, info);
    }

    private String rowText(DownloadInfo info) {
        return TestSupport.rowText(activity, info);
    }

    /** A tap on the row, then on the item of its menu. */
    private void rowAction(DownloadInfo info, int itemId) {
        TestSupport.rowAction(activity, info, itemId);
    }

    private MaterialDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void menu(int id) {
        ShadowLooper.idleMainLooper();
        activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /** KiB/s the running download makes (as the service counts its bytes) from its first bytes until 128 KiB more have come. */
    private double speed(DownloadInfo info) throws Exception {
        DownloadInfo[] live = {null};
        assertTrue("running", waitFor(15000, () -> service.get().listeners.get(info.getKey()) != null
                && (live[0] = ((DownloadService.DownloadListener2) service.get().listeners.get(info.getKey())).info).getDownloadedBytes() > 0));
        long bytes = live[0].getDownloadedBytes();
        long start = System.currentTimeMillis();
        waitFor(5000, () -> live[0].getDownloadedBytes() >= bytes + 128 * 1024);
        return (live[0].getDownloadedBytes() - bytes) * 1000.0 / 1024 / (System.currentTimeMillis() - start);
    }

    @Test
    public void aDownloadsOwnSpeedLimitAndTheGlobalOneHoldItNearTheLimit() throws Exception {
        DownloadInfo free = saved("/file/free.bin", "free.bin");
        launch();
        rowAction(free, R.id.action_start);
        long start = System.currentTimeMillis();
        assertTrue("finished", waitFor(15000, () -> row(free).isCompleted()));
        double unlimited = SIZE / 1024.0 * 1000 / (System.currentTimeMillis() - start);

        // The add dialog's speed slider at 64 KB/s
        menu(R.id.action_add_download);
        MaterialDialog dialog = latestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.link)).setText(url("/file/own.bin"));
        ((MaterialEditText) dialog.findViewById(R.id.location)).setText(dir.getAbsolutePath());
        ((android.widget.SeekBar) dialog.findViewById(R.id.sliderSpeed)).setProgress(DownloadUtils.speedToProgress(64, false));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("connected", waitFor(10000, () -> "own.bin".equals(
                ((acr.browser.lightning.view.FileNameView) dialog.findViewById(R.id.file_name_layout)).getFileNameWithExtension())));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> find("/file/own.bin") != null));
        double own = speed(find("/file/own.bin"));

        // The global limit of 64 KB/s, overriding the download's own (none)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("idm_pref_override_limit", true).putInt("idm_pref_speed_limit", 64).commit();
        DownloadUtils.notifySettingsChanged(null, false);
        DownloadInfo global = saved("/file/global.bin", "global.bin");
        activity.new RefreshTask(false).execute();
        assertTrue(waitFor(5000, () -> row(global) != null));
        rowAction(global, R.id.action_start);
        double overridden = speed(global);

        String seen = "unlimited " + unlimited + ", own " + own + ", global " + overridden + " KiB/s";
        assertTrue(seen, own / unlimited < 0.2 && overridden / unlimited < 0.2);
        assertTrue(seen, own > 32 && own < 96 && overridden > 32 && overridden < 96);
    }

    private DownloadInfo find(String path) {
        for (DownloadInfo info : activity.downloadMenu.items) {
            if (url(path).equals(info.getUrl())) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void theDataUsageLimitPausesARunningRowAndItSaysWhy() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        DownloadInfo info = saved("/slow/counted.bin", "counted.bin");
        launch();
        menu(R.id.action_data_usage);
        MaterialDialog dialog = latestDialog();
        ((android.widget.CompoundButton) dialog.findViewById(R.id.wifi_data)).setChecked(true);
        ((android.widget.EditText) dialog.findViewById(R.id.wifi_data_interval)).setText("1");
        ((android.widget.EditText) dialog.findViewById(R.id.wifi_data_limit)).setText("1");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> service.get().wifiLimit != null));

        rowAction(info, R.id.action_start);
        assertTrue("running", waitFor(15000, () -> row(info).isDownloading() && row(info).getDownloadedBytes() > 0));
        // Once the service has read the counters while it runs, they pass the limit.
        assertTrue(waitFor(5000, () -> service.get().wifiLimit.primaryBase.get() >= 0));
        ShadowTrafficStats.setTotalRxBytes(1000 + 2 * 1024 * 1024);
        assertTrue(rowText(info), waitFor(10000, () -> rowText(info).endsWith("| " + app.getString(R.string.statusText162))));
        assertFalse(DownloadManager.getInstance().isDownloading(info.getKey()));
    }

    @Test
    public void aWeeklyDataLimitPeriodEndsAtTheStartOfAWeek() {
        DeviceConfig limit = new DeviceConfig();
        limit.setInterval(1);
        limit.setIntervalType("W");
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.JANUARY, 10, 12, 30, 0);
        limit.setPeriodStart(start.getTimeInMillis());
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(limit.getPeriodEnd());
        assertEquals(end.getFirstDayOfWeek(), end.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, end.get(Calendar.HOUR_OF_DAY));
        assertTrue(end.after(start) && end.getTimeInMillis() - start.getTimeInMillis() <= 7L * 24 * 3600 * 1000);
    }

    @Test
    public void noToTheWifiQuestionLeavesTheDownloadAsItWas() throws Exception {
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        DownloadInfo info = saved("/file/wifi.bin", "wifi.bin");
        DownloadManager.getInstance().getStore().update(info.setDefaultFlag(true));
        launch();
        int status = row(info).getStatus();
        rowAction(info, R.id.action_start);
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse("started", waitFor(1500, () -> service.get().listeners.containsKey(info.getKey())));
        assertEquals(status, DownloadManager.getInstance().getDownload(info.getKey()).getStatus());
        assertTrue(DownloadManager.getInstance().getDownload(info.getKey()).isWifiOnly());
    }

    @Test
    public void anEditedPausedDownloadKeepsItsPartUnderItsNewNameAndFolder() throws Exception {
        DownloadInfo info = saved("/slow/a.bin", "a.bin");
        File folder = Files.createTempDirectory("moved").toFile();
        launch();
        rowAction(info, R.id.action_start);
        assertTrue("running", waitFor(15000, () -> row(info).getDownloadedBytes() > 20000));
        rowAction(info, R.id.action_pause);
        assertTrue("paused", waitFor(10000, () -> row(info).isPaused()));

        // New name and folder, saved; the name differs from the detected one: confirmed
        rowAction(info, R.id.action_edit);
        MaterialDialog dialog = latestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.name)).setText("b.bin");
        ((MaterialEditText) dialog.findViewById(R.id.location)).setText(folder.getAbsolutePath());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("saved", waitFor(5000, () -> {
            DownloadInfo stored = DownloadManager.getInstance().getDownload(info.getKey());
            return stored != null && "b.bin".equals(stored.getFileName());
        }));
        activity.new RefreshTask(false).execute();
        assertTrue(waitFor(5000, () -> row(info) != null && "b.bin".equals(row(info).getFileName())));
        assertTrue(!new File(dir, "a.bin").exists() && new File(folder, "b.bin").exists());

        // A new link, started
        rowAction(info, R.id.action_edit);
        MaterialDialog again = latestDialog();
        ((MaterialEditText) again.findViewById(R.id.link)).setText(url("/file/a.bin"));
        again.getActionButton(DialogAction.POSITIVE).performClick();
        File file = new File(folder, "b.bin");
        assertTrue(waitFor(15000, () -> row(info) != null && row(info).isCompleted()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }
}
