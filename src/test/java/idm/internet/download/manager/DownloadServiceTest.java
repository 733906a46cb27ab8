package idm.internet.download.manager;

import static app.download.TestSupport.command;
import static app.download.TestSupport.destroyKept;
import static app.download.TestSupport.download;
import static app.download.TestSupport.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.download.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import app.download.TestSupport;
import app.download.DownloadManager;
import app.download.DownloadUtils;

/**
 * The download service driven by the intents the app sends: a download saved in the store is
 * fetched from a server on 127.0.0.1, paused, deleted, and queued beyond the parallel limit.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Every action the service sends or takes carries this prefix, e.g. P + "action_pause".
     */
    private static final String P = "idm.internet.download.manager.adm.lite:";

    private HttpServer server;
    private Application app;
    private File dir;
    private final byte[] small = body(64 * 1024);
    private final byte[] large = body(2 * 1024 * 1024);

    private static byte[] body(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte depends on its position, so a part written at the wrong offset fails the
            // array comparison. For example, i = 9 gives 286, stored as (byte) 30.
            b[i] = (byte) (i * 31 + 7);
        }
        return b;
    }

    /**
     * /small is sent at once; /slow/* is sent in 16 KiB pieces 40 ms apart (about 5 s), so a
     * download of it is still running while the test acts on it. Neither offers ranges, so the
     * engine waits about 5 s after the first request before it fetches the body.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("dl").toFile();
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/small", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, small.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(small);
            }
        });
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, large.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 2 MiB in 16 KiB pieces is 128 writes, and at 40 ms each that comes to about 5.1
                // s.
                for (int off = 0; off < large.length; off += 16 * 1024) {
                    out.write(large, off, Math.min(16 * 1024, large.length - off));
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception ignored) {
            }
        });
        // Without an executor, exchanges run one at a time on the server's dispatcher thread, so a
        // /slow body would hold up every other request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        destroyKept();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The bytes the download's parts have received, as the store keeps them. */
    private static long received(DownloadInfo info) {
        long sum = 0;
        // This sums getFinished over every part stored under the key. A download with no parts
        // gives 0.
        for (com.aspsine.multithreaddownload.db.ThreadInfo part : DownloadManager.getInstance().getStore().getThreadInfos(info.getKey())) {
            sum += part.getFinished();
        }
        return sum;
    }

    private boolean broadcast(String action, String key) {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The loop works on a copy, because download threads may add broadcasts while it runs.
        for (Intent intent : sent.toArray(new Intent[0])) {
            if ((P + action).equals(intent.getAction())) {
                DownloadInfo info = intent.getParcelableExtra("extra_download_info");
                if (info != null && key.equals(info.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void downloadCompletesTheFileAndBroadcastsProgressAndFinish() throws Exception {
        DownloadInfo info = saved(url("/small"), dir, "small.bin");
        ServiceController<DownloadService> service = download(app, info);

        File file = new File(dir, "small.bin");
        assertTrue("finished broadcast", waitFor(10000, () -> broadcast("action_download_finished", info.getKey())));
        // A progress broadcast for the same key must have been sent as well.
        assertTrue(broadcast("action_download_broad_cast", info.getKey()));
        assertArrayEquals(small, Files.readAllBytes(file.toPath()));
        // Once a download finishes, its listener is removed.
        assertFalse(service.get().listeners.containsKey(info.getKey()));
    }

    @Test
    public void pauseStopsARunningDownloadAndDeleteRemovesRecordAndFile() throws Exception {
        DownloadInfo info = saved(url("/slow/a"), dir, "a.bin");
        ServiceController<DownloadService> service = download(app, info);
        File file = new File(dir, "a.bin");
        // Wait until bytes are on disk, so the pause lands while the download is still running.
        assertTrue("running", waitFor(10000, () -> DownloadManager.getInstance().isDownloading(info.getKey()) && file.length() > 0));

        // Each later command gets a new start id.
        service.withIntent(command(app, "action_pause", info)).startCommand(0, 2);
        assertTrue("paused", waitFor(5000, () -> !DownloadManager.getInstance().isDownloading(info.getKey())));
        // A read already in flight may still land; after that the part writes nothing more. The
        // file has its full size from the start (the server names it), so the parts' bytes count.
        Thread.sleep(300);
        long size = received(info);
        Thread.sleep(300);
        assertEquals("no more bytes after the pause", size, received(info));
        // The pause came before the whole 2 MiB arrived.
        assertTrue(size < large.length);

        // With extra_delete_file true, the delete also removes the file on disk.
        service.withIntent(command(app, "action_delete", info).putExtra("extra_delete_file", true)).startCommand(0, 3);
        assertTrue("record removed", waitFor(5000, () -> DownloadManager.getInstance().getDownload(info.getKey()) == null));
        assertTrue("file removed", waitFor(5000, () -> !file.exists()));
    }

    @Test
    public void downloadBeyondTheParallelLimitWaitsAndStartsWhenOneEnds() throws Exception {
        // commit() writes before it returns, so the getSettings call that follows reads the limit
        // of 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("idm_pref_max_downloads", 1).commit();
        DownloadUtils.getSettings(app, true);
        DownloadInfo first = saved(url("/slow/first"), dir, "first.bin");
        DownloadInfo second = saved(url("/small"), dir, "second.bin");
        ServiceController<DownloadService> service = download(app, first);
        assertTrue(waitFor(10000, () -> service.get().listeners.containsKey(first.getKey())));

        service.withIntent(command(app, "action_download", second)).startCommand(0, 2);
        // At the limit, the second download waits in infoCache: it has no listener and no file
        // yet.
        assertTrue("second waits", waitFor(5000, () -> service.get().infoCache.contains(second.getKey())));
        assertFalse(service.get().listeners.containsKey(second.getKey()));
        assertFalse(new File(dir, "second.bin").exists());

        assertTrue("first finishes", waitFor(15000, () -> broadcast("action_download_finished", first.getKey())));
        // The next queued download is started through a new action_download command.
        assertTrue("second started", waitFor(15000, () -> {
            Intent next;
            // This drains every started service intent, and only the action_download ones reach
            // the same service.
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if ((P + "action_download").equals(next.getAction())) {
                    service.withIntent(next).startCommand(0, 3);
                }
            }
            return broadcast("action_download_finished", second.getKey());
        }));
        assertArrayEquals(small, Files.readAllBytes(new File(dir, "second.bin").toPath()));
    }
}
