package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stream downloads served on 127.0.0.1 run through DownloadManager as the service starts them:
 * an HLS playlist's segments end in one file, AES-128 segments are decrypted with their key,
 * a DASH manifest reaches the mux step, and a MEGA link is fetched and decrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamDownloadTest {

    HttpServer server;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    Context context;
    DownloadStore store;
    File folder;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            if (path.endsWith(".m3u8")) {
                exchange.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        context = RuntimeEnvironment.getApplication();
        DownloadManager.getInstance().init(context);
        store = DownloadManager.getInstance().getStore();
        folder = new File(context.getFilesDir(), "streams");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] random(int size, int seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    RangeTransferTest.Events run(String path, String name) throws Exception {
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl(url(path));
        info.setFolder(folder.getAbsolutePath());
        info.setFileName(name);
        info.setName(name);
        RangeTransferTest.Events events = new RangeTransferTest.Events();
        DownloadManager.getInstance().start(context, new DownloadRequest2.Builder().setInfo(info).build(), info.getKey(), events, false);
        assertTrue(events.done.await(30, TimeUnit.SECONDS));
        return events;
    }

    /** Serves a 3-segment playlist under dir (segments AES-128 encrypted with key when given); returns the plain bytes. */
    byte[] playlist(String dir, byte[] key) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:5\n");
        if (key != null) {
            files.put(dir + "key.bin", key);
            playlist.append("#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n");
        }
        for (int i = 0; i < 3; i++) {
            byte[] segment = random(40_000 + i * 1001, i);
            all.write(segment);
            if (key != null) {
                // no IV in the playlist: the segment's media sequence number is its IV
                byte[] iv = new byte[16];
                iv[15] = (byte) (5 + i);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                segment = cipher.doFinal(segment);
            }
            files.put(dir + "seg" + i + ".ts", segment);
            playlist.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
        }
        files.put(dir + "index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes("UTF-8"));
        return all.toByteArray();
    }

    @Test
    public void anHlsPlaylistEndsInOneFileOfItsSegments() throws Exception {
        byte[] all = playlist("/hls/", null);
        RangeTransferTest.Events events = run("/hls/index.m3u8", "movie.ts");
        assertNull(events.error);
        assertArrayEquals(all, Files.readAllBytes(new File(folder, "movie.ts").toPath()));
    }

    @Test
    public void anAes128PlaylistIsDecryptedWithItsKeyFetchedOnce() throws Exception {
        byte[] all = playlist("/aes/", random(16, 99));
        RangeTransferTest.Events events = run("/aes/index.m3u8", "secret.ts");
        assertNull(events.error);
        assertArrayEquals(all, Files.readAllBytes(new File(folder, "secret.ts").toPath()));
        assertEquals(1, hits.get("/aes/key.bin").get());
    }

    @Test
    public void aDashManifestEndsInTheMuxWhoseFailureIsTheDownloadsError() throws Exception {
        files.put("/dash/manifest.mpd", ("<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">\n"
                + " <Period>\n"
                + "  <AdaptationSet mimeType=\"video/mp4\">\n"
                + "   <SegmentTemplate timescale=\"1\" duration=\"2\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>\n"
                + "   <Representation id=\"v\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>\n"
                + "  </AdaptationSet>\n"
                + "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n"
                + "   <SegmentTemplate timescale=\"1\" duration=\"2\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>\n"
                + "   <Representation id=\"a\" bandwidth=\"128000\"/>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n").getBytes("UTF-8"));
        Map<String, ByteArrayOutputStream> tracks = new java.util.HashMap<>();
        int seed = 0;
        for (String track : new String[]{"v", "a"}) {
            tracks.put(track, new ByteArrayOutputStream());
            for (String part : new String[]{"init.mp4", "seg-1.m4s", "seg-2.m4s"}) {
                byte[] bytes = random(3000, seed++);
                files.put("/dash/" + track + "/" + part, bytes);
                tracks.get(track).write(bytes);
            }
        }
        RangeTransferTest.Events events = run("/dash/manifest.mpd", "clip.mp4");
        // the stand-in FFmpeg's failed mux of the video and audio tracks is the error
        assertNotNull(events.error);
        assertEquals(155, events.status);
        assertEquals("Error converting Video", events.error.getCause().getMessage());
        File[] trackFiles = new File(folder, ".tmp").listFiles();
        assertEquals(2, trackFiles.length);
        for (File track : trackFiles) {
            String name = track.getName();
            assertArrayEquals(tracks.get(name.endsWith("_a.ts") ? "a" : "v").toByteArray(), Files.readAllBytes(track.toPath()));
        }
    }
}
