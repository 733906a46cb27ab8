package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A file served by a JDK HttpServer on 127.0.0.1 is fetched in parts by the app's part worker
 * (RangeDownloadTask over ThreadTask, HttpConnection, StorageFile): each part asks for its byte
 * range, the parts land at their offsets, a paused part is resumed from the offset saved in the
 * store, a server without ranges only serves a part that starts at 0, and a 404 ends the part
 * with the response code.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeTransferTest {

    static final int SIZE = 300_000;
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    byte[] content;
    byte[] big;
    HttpServer server;
    volatile boolean rangesSupported = true;
    /** Milliseconds between 16 KiB pieces of a ranged reply, so a transfer can be paused midway. */
    volatile int pieceDelay = 0;
    final java.util.concurrent.atomic.AtomicLong served = new java.util.concurrent.atomic.AtomicLong();
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    Context context;
    DownloadStore store;
    File folder;

    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        content = new byte[SIZE];
        new Random(8).nextBytes(content);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> serve(exchange, content));
        big = new byte[5 * 1024 * 1024];
        new Random(9).nextBytes(big);
        server.createContext("/big.bin", exchange -> serve(exchange, big));
        server.createContext("/missing.bin", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Each request gets its own thread: a reply that the engine stops reading (the probe, a
        // paused part) must not hold up the others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        context = RuntimeEnvironment.getApplication();
        DownloadManager.getInstance().init(context);
        store = DownloadManager.getInstance().getStore();
        folder = new File(context.getFilesDir(), "dl");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void serve(HttpExchange exchange, byte[] content) throws java.io.IOException {
        int size = content.length;
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        Matcher m = range != null ? RANGE.matcher(range) : null;
        if (rangesSupported && m != null && m.matches()) {
            int start = Integer.parseInt(m.group(1));
            int end = m.group(2).isEmpty() ? size - 1 : Math.min(Integer.parseInt(m.group(2)), size - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + size);
            exchange.sendResponseHeaders(206, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = start; off <= end; off += 16 * 1024) {
                    out.write(content, off, Math.min(16 * 1024, end - off + 1));
                    out.flush();
                    served.addAndGet(Math.min(16 * 1024, end - off + 1));
                    if (pieceDelay > 0) {
                        Thread.sleep(pieceDelay);
                    }
                }
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        } else {
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    DownloadInfo newDownload(String key, String path, String name) {
        DownloadInfo info = new DownloadInfo();
        info.setKey(key);
        info.setUrl(url(path));
        info.setFolder(folder.getAbsolutePath());
        info.setFileName(name);
        info.setTotalSize(SIZE);
        return info;
    }

    /** The owner side a part worker reports to: opens the target file and records the outcome. */
    class Owner implements ThreadTask.ThreadListener {
        volatile DownloadError error;
        volatile int errorCode;
        volatile boolean paused;
        volatile long pauseAt = -1;
        volatile ThreadTask pauseTask;

        @Override public long getBytesBefore(int threadId) { return 0L; }
        @Override public boolean hasProgressed() { return true; }
        @Override public boolean hasDataBefore(int threadId) { return true; }

        @Override
        public ChunkWriter createFile(String basePath, String fileName, long size) throws Exception {
            ChunkWriter writer = new StorageFile(basePath, fileName).openRandomAccess(context, true);
            writer.setLength(size);
            return writer;
        }

        @Override
        public void onProgress(int threadId, long blockDone, long blockTotal, long done, long total, long speedDelta) {
            if (pauseTask != null && pauseAt >= 0 && blockDone >= pauseAt) {
                pauseTask.pause();
            }
        }

        @Override
        public void onError(DownloadError e, int code, ThreadTask thread) {
            error = e;
            errorCode = code;
        }

        @Override public long getSpeed() { return 0L; }
        @Override public int throttle(int requested) { return requested; }
        @Override public void onCancelled() { }
        @Override public void onPaused() { paused = true; }
        @Override public void scheduleNext() { }
    }

    RangeDownloadTask part(DownloadInfo info, ThreadInfo threadInfo, Owner owner) {
        RangeDownloadTask task = new RangeDownloadTask(context, info, threadInfo.getId(), threadInfo, store, owner, info.getKey());
        task.setRangeSupported(true);
        return task;
    }

    byte[] read(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
            return bytes;
        }
    }

    @Test
    public void partsAskForTheirRangesAndMakeTheSameBytes() throws Exception {
        DownloadInfo info = newDownload("P1", "/file.bin", "parts.bin");
        long partSize = SIZE / 3;
        List<ThreadInfo> threads = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            long start = i * partSize;
            long end = i == 2 ? SIZE - 1 : start + partSize - 1;
            threads.add(new ThreadInfo(i, "P1", start, end).setLength(end - start + 1));
        }
        assertTrue(store.addDownload(info, threads, false));
        Owner owner = new Owner();
        for (ThreadInfo threadInfo : store.getThreadInfoListByTag("P1")) {
            part(info, threadInfo, owner).run();
        }
        assertNull(owner.error);
        assertEquals(3, ranges.size());
        assertTrue(ranges.contains("bytes=0-99999"));
        assertTrue(ranges.contains("bytes=100000-199999"));
        assertTrue(ranges.contains("bytes=200000-299999"));
        assertArrayEquals(content, read(new File(folder, "parts.bin")));
        for (ThreadInfo threadInfo : store.getThreadInfoListByTag("P1")) {
            assertTrue(store.isThreadFinished("P1", threadInfo.getId()));
        }
    }

    @Test
    public void aPausedPartResumesFromItsSavedOffset() throws Exception {
        DownloadInfo info = newDownload("R1", "/file.bin", "resume.bin");
        List<ThreadInfo> threads = new ArrayList<>();
        threads.add(new ThreadInfo(0, "R1", 0L, 149_999L).setLength(150_000L));
        threads.add(new ThreadInfo(1, "R1", 150_000L, SIZE - 1).setLength(SIZE - 150_000L));
        assertTrue(store.addDownload(info, threads, false));

        Owner owner = new Owner();
        ThreadInfo first = store.getThreadInfo("R1", 0);
        RangeDownloadTask pausing = part(info, first, owner);
        owner.pauseTask = pausing;
        owner.pauseAt = 40_000L;
        pausing.run();
        assertTrue(owner.paused);

        ThreadInfo saved = store.getThreadInfo("R1", 0);
        assertNotNull(saved);
        long done = saved.getFinished();
        assertTrue(done >= 40_000L && done < 150_000L);

        ranges.clear();
        Owner resumeOwner = new Owner();
        part(info, store.getThreadInfo("R1", 0), resumeOwner).run();
        part(info, store.getThreadInfo("R1", 1), resumeOwner).run();
        assertNull(resumeOwner.error);
        assertTrue(ranges.contains("bytes=" + done + "-149999"));
        assertArrayEquals(content, read(new File(folder, "resume.bin")));
    }

    @Test
    public void withoutRangesOnlyAPartFromZeroIsServed() throws Exception {
        rangesSupported = false;
        DownloadInfo info = newDownload("N1", "/file.bin", "norange.bin");
        List<ThreadInfo> single = new ArrayList<>();
        single.add(new ThreadInfo(0, "N1", 0L, SIZE - 1));
        assertTrue(store.addDownload(info, single, false));
        Owner owner = new Owner();
        part(info, store.getThreadInfo("N1", 0), owner).run();
        assertNull(owner.error);
        assertArrayEquals(content, read(new File(folder, "norange.bin")));

        DownloadInfo split = newDownload("N2", "/file.bin", "norange2.bin");
        Owner splitOwner = new Owner();
        part(split, new ThreadInfo(1, "N2", 150_000L, SIZE - 1), splitOwner).run();
        assertNotNull(splitOwner.error);
        assertEquals(200, splitOwner.error.getSubCode());
    }

    @Test
    public void aMissingFileEndsThePartWithItsResponseCode() throws Exception {
        DownloadInfo info = newDownload("M1", "/missing.bin", "missing.bin");
        Owner owner = new Owner();
        part(info, new ThreadInfo(0, "M1", 0L, SIZE - 1), owner).run();
        assertNotNull(owner.error);
        assertEquals(109, owner.errorCode);
        assertEquals(404, owner.error.getSubCode());
    }

    @Test
    public void aRedirectKeepsCookieAndLoginOnlyOnTheSameHost() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        server.createContext("/moved.bin", exchange -> {
            String host = exchange.getRequestURI().getQuery();
            exchange.getResponseHeaders().add("Location", "http://" + host + ":" + server.getAddress().getPort() + "/file2.bin");
            exchange.getResponseHeaders().add("Set-Cookie", "s=1");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/file2.bin", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("Cookie") + " | " + (exchange.getRequestHeaders().getFirst("Authorization") != null));
            serve(exchange, content);
        });
        for (String host : new String[]{"127.0.0.1", "localhost"}) {
            DownloadInfo info = newDownload("C" + host, "/moved.bin?" + host, host + ".bin");
            info.setCookie("id=7");
            info.setUsername("user").password = "pw";
            assertTrue(store.addDownload(info, null, false));
            Owner owner = new Owner();
            part(info, new ThreadInfo(0, info.getKey(), 0L, SIZE - 1), owner).run();
            assertNull(owner.error);
            assertArrayEquals(content, read(new File(folder, host + ".bin")));
        }
        assertEquals(java.util.Arrays.asList("s=1; id=7 | true", "null | false"), seen);
    }

    /** What the app's download service hears from the engine, as DownloadManager hands it on. */
    static class Events implements DownloadListener2 {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        volatile boolean completed;
        volatile DownloadError error;
        volatile int status;

        @Override public void onProgress(long offset, long bytesSoFar, long totalSize) { completed = true; done.countDown(); }
        @Override public void onFailed(DownloadError e, int taskStatus, int threadId) { error = e; status = taskStatus; done.countDown(); }
        @Override public void onConnectFailed(DownloadError e, int taskStatus, long threadId) { error = e; status = taskStatus; done.countDown(); }
        @Override public void onConnecting() { }
        @Override public void onRetry(int count, boolean willRetry) { }
        @Override public void onSegmentProgress(int segmentId, long progress, long completedSize, long totalSize) { }
        @Override public void onSpeed(float speed) { }
        @Override public void onAverageSpeed(float speed) { }
        @Override public void onDownloadStarted() { }
        @Override public void onFinished() { }
        @Override public void onError(DownloadError e) { }
        @Override public void onComplete() { }
        @Override public void onProgressPercent(float percent) { }
        @Override public void onPercent(int thread, float percent) { }
        @Override public void onConnectCanceled() { }
        @Override public void onStateChanged(boolean paused, boolean resumed, boolean finished) { }
        @Override public void onStatusChanged(int inProgressStatus) { }
        @Override public void onDownloadInfo(String url, long urlSize, long totalSize, boolean escapedUrl, String headerMimeType, String filename, int metaRedirectCount, String charset, String contentType, int numRetries, String extraInfo, int threadCount, int flags, String subType, DownloadInfo downloadInfo) { }
        @Override public void onStatistics(long bytesDownloaded, long bytesUploaded, java.util.TreeMap<Integer, Float> progress, long elapsedTime, long totalTime, long remainingTime) { }
        @Override public void onServerInfo(String host, String headerMimeType, int port) { }
        @Override public void onConnected() { }
        @Override public void onMessage(String tag, String message) { }
        @Override public void onCreateFile(long minChunkSize, long minFreeStorage) { }
        @Override public boolean isLowBattery(Context c) { return false; }
        @Override public boolean isStopped() { return false; }
        @Override public boolean isDataUsageExceededLimitInCurrentSession() { return false; }
        @Override public void onConnectTorrent(String magnetUri) { }
        @Override public void onFilesReady(ArrayList<String> files, boolean isFull) { }
    }

    /** Saves and starts a download as the add screen does after its probe found ranges and the size. */
    Events startThroughManager(String path, String name, long size) throws Exception {
        Events events = start(save(path, name, size), false);
        assertTrue(events.done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        return events;
    }

    DownloadInfo save(String path, String name, long size) {
        DownloadInfo info = new DownloadInfo(true);
        info.setResumable(true);
        info.setTotalSize(size);
        info.setUrl(url(path));
        info.setFolder(folder.getAbsolutePath());
        info.setFileName(name);
        info.setName(name);
        assertTrue(store.addDownload(info, null, false));
        lastKey = info.getKey();
        return info;
    }

    Events start(DownloadInfo info, boolean resume) {
        Events events = new Events();
        DownloadManager.getInstance().start(context, new DownloadRequest2.Builder().setInfo(info).build(), info.getKey(), events, resume);
        return events;
    }

    @Test
    public void aPausedDownloadResumesFromItsSavedPartOffsets() throws Exception {
        pieceDelay = 30;
        DownloadInfo info = save("/big.bin", "paused.bin", big.length);
        start(info, false);
        long end = System.currentTimeMillis() + 20000;
        while (served.get() < 512 * 1024 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        DownloadManager.getInstance().stop(info.getKey());
        Thread.sleep(500);
        long saved = finishedBytes(info.getKey());
        assertTrue(saved > 0 && saved < big.length);
        assertTrue(!DownloadManager.getInstance().isDownloading(info.getKey()));

        pieceDelay = 0;
        ranges.clear();
        Events events = start(DownloadManager.getInstance().getDownload(info.getKey()), true);
        assertTrue(events.done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        assertNull(events.error);
        assertArrayEquals(big, read(new File(folder, "paused.bin")));
        // Each part asks again from where it stopped, not from its start.
        long resumedBytes = 0;
        for (String range : ranges) {
            Matcher m = RANGE.matcher(range);
            if (m.matches() && !m.group(2).isEmpty()) {
                resumedBytes += Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1;
            }
        }
        assertTrue(resumedBytes <= big.length - saved);
    }

    @Test
    public void aDownloadPausedWhileConnectingKeepsItsStoredEntry() throws Exception {
        server.createContext("/late.bin", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            serve(exchange, content);
        });
        DownloadInfo info = save("/late.bin", "late.bin", SIZE);
        start(info, false);
        Thread.sleep(500);
        DownloadManager.getInstance().stop(info.getKey());
        Thread.sleep(2000);
        assertNotNull(DownloadManager.getInstance().getDownload(info.getKey()));
    }

    long finishedBytes(String key) {
        long sum = 0;
        for (ThreadInfo thread : store.getThreadInfos(key)) {
            sum += thread.getFinished();
        }
        return sum;
    }

    String lastKey;

    @Test
    public void theManagerFetchesAFileInPartsAndKeepsThemInTheStore() throws Exception {
        // The engine makes one part per 2 MiB, so a 5 MiB file comes in three.
        Events events = startThroughManager("/big.bin", "managed.bin", big.length);
        assertNull(events.error);
        assertTrue(events.completed);
        assertArrayEquals(big, read(new File(folder, "managed.bin")));
        assertTrue(ranges.size() > 3);
        assertTrue(store.getThreadInfos(lastKey).size() > 1);
        assertNotNull(DownloadManager.getInstance().getDownload(lastKey));
    }

    @Test
    public void theManagerReportsAMissingFileWithItsCode() throws Exception {
        Events events = startThroughManager("/missing.bin", "gone.bin", SIZE);
        assertNotNull(events.error);
        assertTrue(!events.completed);
        assertEquals(109, events.status);
        assertEquals(404, events.error.getSubCode());
    }
}
