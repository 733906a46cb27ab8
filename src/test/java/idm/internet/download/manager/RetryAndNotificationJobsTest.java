package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.download.DownloadListener3;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.TestSupport;
import idm.internet.download.manager.adm.lite.R;

/**
 * Retries of a download whose server stops (their interval, and one added in the launcher's add
 * dialog), a finished DASH row's size, a download's notification buttons and the service's
 * notification title, and the smart download row reaching a running service.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryAndNotificationJobsTest {
    /**
     * 512 KiB is 32 pieces of 16 KiB, so a full reply takes about 32 × 20 ms = 640 ms, or about
     * 3.2 s on /slow paths.
     */
    private static final int SIZE = 512 * 1024;

    private Application app;
    private HttpServer server;
    private File dir;
    private final byte[] body = new byte[SIZE];
    /** Once set, the server sends 64 KiB of a reply and then answers nothing. */
    private volatile boolean cut;
    /**
     * Once set, it stays set for the rest of the test, so every later request is logged and closed
     * with no reply.
     */
    private volatile boolean gone;
    /** The service's clock at each request refused once the server stopped answering. */
    private final List<Long> refused = new CopyOnWriteArrayList<>();
    private ServiceController<DownloadService> service;

    /** Byte ranges of a 512 KiB file, 16 KiB pieces 20 ms apart (/slow/*: 100 ms). */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("retry").toFile();
        // Port 0 takes any free port; url() reads the chosen one back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (gone) {
                refused.add(SystemClock.uptimeMillis());
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the range's start is read, so "bytes=65536-" gives 65536 and the reply always
            // runs to the file's end. No Range header gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null) {
                // For example, from 65536 gives "bytes 65536-524287/524288".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
            }
            // The declared length is what remains from the start, for example 524288 - 65536 =
            // 458752. A cut reply ends short of it.
            exchange.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = from; off < SIZE; off += 16384) {
                    // The cut falls after four pieces (64 KiB) of this reply. It then trips gone,
                    // so every request after it is refused.
                    if (cut && off - from >= 65536) {
                        gone = true;
                        break;
                    }
                    out.write(body, off, 16384);
                    out.flush();
                    // An interrupted sleep lands in the catch below and ends the reply early.
                    Thread.sleep(exchange.getRequestURI().getPath().startsWith("/slow") ? 100 : 20);
                }
            } catch (InterruptedException ignored) {
            }
        });
        // Each request runs on its own thread, so parallel parts of one download and a slow reply
        // never queue behind each other.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
        TestSupport.onWifi();
        service = Robolectric.buildService(DownloadService.class).create();
        // Binding to the service returns this controller's binder, so the app talks to the same
        // instance the test drives.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Downloads still running are cancelled before the service goes, so no engine thread keeps
        // writing into the next test.
        for (String key : service.get().listeners.keySet()) {
            DownloadManager.getInstance().cancel(key);
        }
        service.destroy();
        server.stop(0);
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper, its clock 250 ms on each turn, and hands the service the app's commands until condition holds. */
    private boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each turn moves the looper clock 250 ms while only about 20 ms of real time passes.
            // Retry waits read on that clock are therefore run through quickly.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Intent next;
            // A started service is only recorded, not run, so each command for DownloadService is
            // handed to this one controller. Intents for other services are taken off the queue
            // and dropped.
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    service.withIntent(next).startCommand(0, 1);
                }
            }
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check after the time runs out, so a condition met on the final turn still
        // counts.
        return condition.call();
    }

    private DownloadInfo stored(String link) {
        for (DownloadInfo info : DownloadManager.getInstance().getAllInfos(app)) {
            if (link.equals(info.getUrl())) {
                return info;
            }
        }
        return null;
    }

    /** Waits until the stored download of link failed with the connection error and left the service. */
    private boolean failsWithConnectionError(String link) throws Exception {
        // Leaving the listeners means the service has given up, so no retry is still pending.
        return waitFor(20000, () -> stored(link) != null && stored(link).getStatus() == 109
                && !service.get().listeners.containsKey(stored(link).getKey()));
    }

    /** The add screen opened with the link and started into the test folder. */
    private void addScreenStart(String link) throws Exception {
        Downloader downloader = Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue("probed", waitFor(10000, () -> TestSupport.probed(downloader, dialog)));
        downloader.locationInput.setText(dir.getAbsolutePath());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private MainActivity launcher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    @Test
    public void retriesWaitTheSecondsOfTheRetryIntervalRow() throws Exception {
        // Page 2 holds the retry interval row; "1" is one second.
        MaterialDialog interval = TestSupport.tapRow(TestSupport.settingsPage(launcher(), 2), "idm_pref_retry_interval");
        interval.getInputEditText().setText("1");
        interval.getActionButton(DialogAction.POSITIVE).performClick();
        // Set before the start, so the very first try is cut after 64 KiB.
        cut = true;
        addScreenStart(url("/interval.bin"));
        assertTrue("failed", failsWithConnectionError(url("/interval.bin")));
        // the first try and the retry count's 3 retries, each a second or a little more apart
        Long[] tries = new TreeSet<>(refused).toArray(new Long[0]);
        assertEquals(refused.toString(), 4, tries.length);
        for (int i = 1; i < tries.length; i++) {
            // One second plus up to three clock steps of 250 ms falls between 1000 and 2000.
            assertTrue(refused.toString(), tries[i] - tries[i - 1] >= 1000 && tries[i] - tries[i - 1] < 2000);
        }
    }

    @Test
    public void aDownloadAddedInTheLaunchersAddDialogIsRetried() throws Exception {
        MainActivity launcher = launcher();
        launcher.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add_download));
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.link)).setText(url("/added.bin"));
        ((MaterialEditText) dialog.findViewById(R.id.location)).setText(dir.getAbsolutePath());
        // The first tap probes the link; the file name appears once the server has answered.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("connected", waitFor(10000, () -> "added.bin".equals(
                ((acr.browser.lightning.view.FileNameView) dialog.findViewById(R.id.file_name_layout)).getFileNameWithExtension())));
        // Cut only after the probe. A cut probe would trip gone and refuse the download from its
        // first request.
        cut = true;
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("failed", failsWithConnectionError(url("/added.bin")));
        assertEquals(refused.toString(), 4, new TreeSet<>(refused).size());
    }

    @Test
    public void aDownloadAddedWithItsRetryBoxUntickedIsNotRetriedAndIsStoredSo() throws Exception {
        MainActivity launcher = launcher();
        launcher.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add_download));
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.link)).setText(url("/once.bin"));
        ((MaterialEditText) dialog.findViewById(R.id.location)).setText(dir.getAbsolutePath());
        ((android.widget.CheckBox) dialog.findViewById(R.id.cbRetry)).setChecked(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("connected", waitFor(10000, () -> "once.bin".equals(
                ((acr.browser.lightning.view.FileNameView) dialog.findViewById(R.id.file_name_layout)).getFileNameWithExtension())));
        cut = true;
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("failed", failsWithConnectionError(url("/once.bin")));
        // With retries off, the only refusal allowed is that of the first try's own parts.
        assertTrue(refused.toString(), new TreeSet<>(refused).size() <= 1);
        // The list and the edit dialog read the choice back from the store.
        assertFalse(stored(url("/once.bin")).isAutoRetry());
    }

    @Test
    public void aFinishedDashDownloadKeepsItsSizeInTheList() throws Exception {
        // a video track of an init and five segments
        server.createContext("/dash/", exchange -> {
            // PT10S in 2-second segments gives five segments plus init.mp4. Every request other
            // than the .mpd gets 160,000 bytes.
            byte[] reply = exchange.getRequestURI().getPath().endsWith(".mpd") ? ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                    + " mediaPresentationDuration=\"PT10S\"><Period><AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"1\""
                    + " duration=\"2\" initialization=\"init.mp4\" media=\"seg-$Number$.m4s\"/><Representation id=\"v\" bandwidth=\"800000\"/>"
                    + "</AdaptationSet></Period></MPD>").getBytes("UTF-8") : new byte[160_000];
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        addScreenStart(url("/dash/clip.mpd"));
        assertTrue("done", waitFor(20000, () -> stored(url("/dash/clip.mpd")) != null && stored(url("/dash/clip.mpd")).isCompleted()));
        // Six pieces of 160,000 bytes: 6 × 160,000 = 960,000.
        assertEquals(960_000, new File(dir, "clip.mp4").length());
        MainActivity list = launcher();
        DownloadInfo row = stored(url("/dash/clip.mpd"));
        int position = -1;
        // The last match wins; if the row is missing, position stays -1.
        for (int i = 0; i < list.downloadMenu.items.size(); i++) {
            position = row.getKey().equals(list.downloadMenu.items.get(i).getKey()) ? i : position;
        }
        View view = list.downloadMenu.adapter.getView(position, null, list.downloadMenu.listView);
        // 960,000 / 1024 = 937.5 KB.
        assertEquals("937.5 KB/937.5 KB (100%) | Completed", ((TextView) view.findViewById(R.id.status)).getText().toString());
    }

    /** The download's own notification, or null. */
    private Notification notificationOf(DownloadInfo info) {
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (info.getKey().equals(shown.getTag())) {
                return shown.getNotification();
            }
        }
        return null;
    }

    /** Whether the download's notification offers these buttons, in this order. */
    private boolean buttons(DownloadInfo info, int... labels) {
        Notification shown = notificationOf(info);
        // A missing notification, no actions, or a different number of buttons all count as no
        // match.
        if (shown == null || shown.actions == null || shown.actions.length != labels.length) {
            return false;
        }
        for (int i = 0; i < labels.length; i++) {
            // Case is ignored when titles are compared.
            if (!app.getString(labels[i]).equalsIgnoreCase(shown.actions[i].title.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the download is transferring (its bytes coming in) with Pause and Stop on its
     * notification. Both buttons show from the moment it connects, while the engine is still
     * connecting and setting up its parts.
     */
    private boolean transferring(DownloadInfo info) {
        DownloadListener3 running = service.get().listeners.get(info.getKey());
        return running != null && running.getDownloadInfo().isDownloading() && running.getDownloadInfo().getDownloadedBytes() > 0
                && buttons(info, R.string.pause, R.string.stop);
    }

    /** Taps the download notification's button at index: the system hands its command to the service. */
    private void press(DownloadInfo info, int index) {
        // The button's pending intent is delivered straight to the service, as the system would on
        // a tap.
        Intent command = Shadows.shadowOf(notificationOf(info).actions[index].actionIntent).getSavedIntent();
        service.withIntent(command).startCommand(0, 2);
    }

    @Test
    public void aDownloadsNotificationPausesResumesAndStopsIt() throws Exception {
        // A slow path lets the transfer last about 3.2 s, long enough to pause it before it
        // finishes.
        DownloadInfo info = TestSupport.saved(url("/slow/noted.bin"), dir, "noted.bin");
        service.withIntent(TestSupport.command(app, "action_download", info)).startCommand(0, 1);
        assertTrue("running", waitFor(10000, () -> transferring(info)));
        // Index 0 is Pause while running and Start while paused; index 1 is Stop.
        press(info, 0);
        assertTrue("paused", waitFor(10000, () -> stored(info.getUrl()).isPaused() && buttons(info, R.string.start, R.string.stop)));
        press(info, 0);
        assertTrue("resumed", waitFor(10000, () -> transferring(info)));
        press(info, 1);
        assertTrue("stopped", waitFor(10000, () -> !service.get().listeners.containsKey(info.getKey())));
        assertFalse(stored(info.getUrl()).isCompleted());
    }

    @Test
    public void theServicesNotificationTitleReadsItsStateSteadily() throws Exception {
        DownloadInfo info = TestSupport.saved(url("/steady.bin"), dir, "steady.bin");
        service.withIntent(TestSupport.command(app, "action_download", info)).startCommand(0, 1);
        List<String> titles = new CopyOnWriteArrayList<>();
        assertTrue("done", waitFor(15000, () -> {
            // Titles are sampled once per looper turn, only while the download is in the service.
            if (service.get().listeners.containsKey(info.getKey())) {
                titles.add(title());
            }
            return stored(info.getUrl()).isCompleted();
        }));
        // once the download's summary is up, it stays while the download runs
        int shown = titles.indexOf(app.getString(R.string.my_app_name));
        // More than three samples after the summary first appears, so "steady" is checked over
        // several turns.
        assertTrue(titles.toString(), shown >= 0 && titles.size() - shown > 3);
        assertEquals(titles.toString(), 1, new TreeSet<>(titles.subList(shown, titles.size())).size());
        assertTrue("idle again", waitFor(5000, () -> app.getString(R.string.idle).equals(title())));
    }

    /** The title of the service's own notification as shown. */
    private String title() {
        // Id 1 is the service's own notification; downloads' notifications are tagged with their
        // key instead.
        Notification shown = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void smartDownloadSwitchedInTheSettingsReachesTheRunningService() throws Exception {
        android.preference.PreferenceFragment general = TestSupport.settingsPage(launcher(), 0);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        TestSupport.tapRow(general, "idm_pref_smart_download");
        // The looper runs half a second so the switch reaches the service before the clipboard
        // changes.
        waitFor(500, () -> false);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url("/copied.bin")));
        assertTrue("add screen", waitFor(5000, () -> {
            Intent started = Shadows.shadowOf(app).getNextStartedActivity();
            return started != null && Downloader.class.getName().equals(started.getComponent().getClassName())
                    && url("/copied.bin").equals(String.valueOf(started.getData()));
        }));
        TestSupport.tapRow(general, "idm_pref_smart_download");
        waitFor(500, () -> false);
        // Activities started earlier are cleared, so only one started by the second copy can
        // count.
        Shadows.shadowOf(app).clearNextStartedActivities();
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url("/again.bin")));
        // With the switch off, 1.5 s pass with no screen started.
        assertFalse("nothing offered", waitFor(1500, () -> Shadows.shadowOf(app).getNextStartedActivity() != null));
    }
}
