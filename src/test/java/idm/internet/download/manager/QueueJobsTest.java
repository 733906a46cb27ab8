package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import app.download.DownloadDatabase;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.TestSupport;
import idm.internet.download.manager.adm.lite.R;

/**
 * The queue as the launcher drives it, against a server on 127.0.0.1: restart of a row, Start all,
 * Stop all (each part keeps its position and its stored cookies are sent again),
 * and the row's scheduled mark with the quick-settings tile that starts the marked downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {
    /**
     * With 16 KiB pieces 40 ms apart, a /slow/ body of 6 MiB is 384 pieces and takes about 15.4 s.
     * That leaves a running download in place long enough to restart, pause or stop it part-way.
     */
    private static final int SIZE = 6 * 1024 * 1024;

    private Application app;
    private HttpServer server;
    private File dir;
    private final byte[] body = new byte[SIZE];
    /** Bytes the server has sent. */
    private final AtomicLong served = new AtomicLong();
    /** The first byte of each range asked for. */
    private final List<Integer> asked = new CopyOnWriteArrayList<>();
    /** The Cookie header of each request. */
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    private ServiceController<DownloadService> service;
    private MainActivity activity;

    /** /file/* is sent at once, /slow/* in 16 KiB pieces 40 ms apart; both take ranges. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        for (int i = 0; i < SIZE; i++) {
            // Each byte depends on its position, so a part written at a wrong offset fails
            // fileIsWhole. Because 31 is odd the pattern repeats only every 256 bytes. For
            // example, i = 1 gives 38.
            body[i] = (byte) (i * 31 + 7);
        }
        dir = Files.createTempDirectory("queue").toFile();
        // Port 0 lets the system pick a free port; saved() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            String range = exchange.getRequestHeaders().getFirst("Range");
            // "bytes=1000-" or "bytes=1000-1999" both give from = 1000. With no Range header the
            // body is sent from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            asked.add(from);
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            // An open range "bytes=N-" runs to the last byte. For "bytes=100-199" the end is 199.
            int to = range == null || range.endsWith("-") ? SIZE - 1 : Integer.parseInt(range.replaceAll(".*-", ""));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + SIZE);
            }
            // The length is inclusive of both ends: 100-199 sends 100 bytes. A 206 answer is sent
            // only when a range was asked for.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = from; off <= to; off += 16384) {
                    out.write(body, off, Math.min(16384, to + 1 - off));
                    out.flush();
                    // This counts a piece only after its write and flush returned, so it grows
                    // only with bytes the client took.
                    served.addAndGet(Math.min(16384, to + 1 - off));
                    if (slow) {
                        Thread.sleep(40);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A pool serves each part's request on its own thread. Without one, the parts of a slow
        // download would be answered one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Start all takes every unfinished stored download: only this test's are stored.
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.instance = null;
        // This is built only after the cached instances are cleared, so store and database start
        // fresh for this test.
        DownloadManager.getInstance().init(app);
        TestSupport.onWifi();
        service = Robolectric.buildService(DownloadService.class).create();
        // This makes the app's bindService reach this test's service instance, whose commands
        // waitFor then delivers.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop(0);
        // The tile's action leaves the cached settings.
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private DownloadInfo saved(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        DownloadInfo info = TestSupport.saved("http://127.0.0.1:" + server.getAddress().getPort() + path, dir, name);
        DownloadManager.getInstance().getStore().update(info.setTotalSize(SIZE).setDefaultFlag(false));
        return info;
    }

    /** Runs the looper and hands the service the commands the app sent it, until condition holds. */
    private boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        return TestSupport.waitFor(service, millis, condition);
    }

    private void launch() throws Exception {
        int stored = DownloadManager.getInstance().getAllInfos(app).size();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This waits until the list shows at least every stored download, so row() finds the
        // test's entries.
        waitFor(5000, () -> activity.downloadMenu.adapter.getCount() >= stored);
    }

    private DownloadInfo row(DownloadInfo info) {
        return TestSupport.row(activity, info);
    }

    private DownloadInfo stored(DownloadInfo info) {
        return DownloadManager.getInstance().getDownload(info.getKey());
    }

    /** Taps the row, then the item of its menu; gives the item as the menu showed it. */
    private MenuItem rowAction(DownloadInfo info, int itemId) {
        return TestSupport.rowAction(activity, info, itemId);
    }

    private boolean fileIsWhole(String name) throws Exception {
        File file = new File(dir, name);
        return file.length() == SIZE && Arrays.equals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void restartRunsFromTheStartAndIsFinishedOnlyWhenTheFileIsWhole() throws Exception {
        DownloadInfo info = saved("/slow/a.bin");
        launch();
        rowAction(info, R.id.action_start);
        assertTrue("running", waitFor(15000, () -> row(info).getDownloadedBytes() > SIZE / 3));
        // Restart while it runs, pause the new run, then restart the paused row.
        rowAction(info, R.id.action_restart);
        assertTrue("restarted", waitFor(10000, () -> row(info).isDownloading()
                && row(info).getDownloadedBytes() > 0 && row(info).getDownloadedBytes() < SIZE / 3));
        rowAction(info, R.id.action_pause);
        assertTrue("paused", waitFor(10000, () -> row(info).isPaused()));
        rowAction(info, R.id.action_restart);
        // Running the looper shows the confirm dialog that a restart of a paused row asks for.
        ShadowLooper.idleMainLooper();
        // The counter is reset only now, so only the confirmed restart's bytes count. Reaching
        // SIZE means the whole body was fetched again.
        served.set(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue("stored as finished", waitFor(20000, () -> stored(info).isCompleted()));
        assertTrue("fetched from the start: " + served.get(), served.get() >= SIZE);
        assertTrue(waitFor(5000, () -> row(info).isCompleted()));
        assertTrue(fileIsWhole("a.bin"));
    }

    @Test
    public void startAllStartsTheUnfinishedAndLeavesTheFinishedAsItIs() throws Exception {
        DownloadInfo done = saved("/file/done.bin");
        DownloadInfo later = saved("/file/later.bin");
        launch();
        rowAction(done, R.id.action_start);
        assertTrue("finished", waitFor(15000, () -> row(done).isCompleted() && fileIsWhole("done.bin")));
        // Start all must not touch a finished file; an unchanged modification time shows it was
        // not rewritten.
        long modified = new File(dir, "done.bin").lastModified();

        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_start_all));
        assertTrue("started", waitFor(15000, () -> row(later).isCompleted() && fileIsWhole("later.bin")));
        assertTrue(row(done).isCompleted() && stored(done).isCompleted());
        assertTrue(fileIsWhole("done.bin"));
        assertEquals(modified, new File(dir, "done.bin").lastModified());
    }

    @Test
    public void stopAllKeepsEachPartsPositionAndTheNextStartAsksFromIt() throws Exception {
        DownloadInfo info = saved("/slow/parts.bin");
        DownloadManager.getInstance().getStore().update(info.setCookies("k=v"));
        launch();
        rowAction(info, R.id.action_start);
        assertTrue("running", waitFor(15000, () -> row(info).getDownloadedBytes() > SIZE / 8));
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_stop_all));
        assertTrue("stopped", waitFor(10000, () -> row(info).isPaused() && !DownloadManager.getInstance().isDownloading(info.getKey())));
        long kept = row(info).getDownloadedBytes();
        List<ThreadInfo> parts = DownloadManager.getInstance().getStore().getThreadInfos(info.getKey());
        // More than one part means the resume check below covers several ranges.
        assertTrue(parts.size() > 1);
        // Only requests made after Start all count toward the resume check.
        asked.clear();
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_start_all));
        // Each part is asked for again from the position the store kept for it.
        assertTrue("resumed", waitFor(10000, () -> parts.stream().allMatch(part -> part.getFinished() > 0
                && asked.contains((int) (part.getStart() + part.getFinished())))));
        assertTrue(row(info).getDownloadedBytes() >= kept);
        assertTrue("finished", waitFor(30000, () -> stored(info).isCompleted()));
        assertTrue(fileIsWhole("parts.bin"));
        // The stored cookies go with every request, the resumed ones too.
        assertTrue(cookies.toString(), cookies.stream().allMatch("k=v"::equals));
    }

    @Test
    public void scheduledMarkIsToggledAndTheTileStartsAndStopsTheMarked() throws Exception {
        DownloadInfo marked = saved("/slow/marked.bin");
        // The initial URL is set so the check after un-marking shows the other columns are kept.
        DownloadManager.getInstance().getStore().update(marked.setInitialUrl(marked.getUrl()));
        DownloadInfo other = saved("/slow/other.bin");
        launch();
        // The returned item carries the check state the menu showed before the tap; the tap flips
        // the stored mark.
        assertFalse(rowAction(other, R.id.action_schedule).isChecked());
        assertTrue(waitFor(3000, () -> stored(other).scheduled));
        assertTrue(rowAction(other, R.id.action_schedule).isChecked());
        assertTrue(waitFor(3000, () -> !stored(other).scheduled));
        rowAction(marked, R.id.action_schedule);
        assertTrue(waitFor(3000, () -> stored(marked).scheduled && row(marked).scheduled));

        // Quick settings: the first tile's action is "Start scheduled".
        DownloadUtils.getSettings(app).setTileAction(2, 2, true);
        IDMTileServicePrimary tile = Robolectric.buildService(IDMTileServicePrimary.class).create().get();
        tile.onClick();
        assertTrue("marked runs", waitFor(10000, () -> row(marked).isDownloading() && row(marked).getDownloadedBytes() > 0));
        assertFalse(row(other).isInProgress());
        // The running row's menu shows the stored mark; its tap clears it and keeps the other columns.
        assertTrue(rowAction(marked, R.id.action_schedule).isChecked());
        assertTrue(waitFor(3000, () -> !stored(marked).scheduled && marked.getUrl().equals(stored(marked).initialUrl)));
        rowAction(marked, R.id.action_schedule);
        assertTrue(waitFor(3000, () -> stored(marked).scheduled));
        // With the marked row running, a second click pauses it.
        tile.onClick();
        assertTrue("stopped", waitFor(10000, () -> row(marked).isPaused()));
    }
}
