package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import idm.internet.download.manager.DownloadService;
import java.util.List;
import java.util.ArrayList;

/**
 * Stream downloads served on 127.0.0.1 run through DownloadManager as the service starts them:
 * an HLS playlist's segments end in one file, AES-128 segments are decrypted with their key,
 * a DASH manifest reaches the mux step; and a MEGA folder link given to the service gets its
 * file's download address from the (local) API and the file is decrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamDownloadTest {

    HttpServer server;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    Context context;
    DownloadStore store;
    File folder;

    /** Every service a test creates, destroyed after it (its timer broadcasts until then). */
    private final List<ServiceController<?>> services = new ArrayList<>();

    private <T extends ServiceController<?>> T keep(T service) {
        services.add(service);
        return service;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Requests are counted per path so a test can assert how often a file was fetched.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            if (path.endsWith(".m3u8")) {
                exchange.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            }
            // A length of -1 sends no body, which is what a 404 for an unknown path needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        // A pooled executor serves parallel segment requests at the same time instead of one after
        // another.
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
        // Services are destroyed here, because their timers keep broadcasting until then.
        services.forEach(ServiceController::destroy);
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
        // Fails the test if the download has not finished within 30 s.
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
            // Sizes 40000, 41001 and 42002 with distinct seeds, so a segment that is lost,
            // repeated or out of order changes the result.
            byte[] segment = random(40_000 + i * 1001, i);
            all.write(segment);
            if (key != null) {
                // no IV in the playlist: the segment's media sequence number is its IV
                byte[] iv = new byte[16];
                // The IV is the media sequence number, big-endian, in 16 bytes. The playlist
                // starts at 5, so the three segments get 5, 6 and 7 in the last byte.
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
        // All three segments share one key, so a second fetch means the key was not reused.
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
                // Seeds 0 to 5 give each of the six parts its own content.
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
        // The failed mux leaves both track files in .tmp. Each must hold its init part and its two
        // segments, in order.
        File[] trackFiles = new File(folder, ".tmp").listFiles();
        assertEquals(2, trackFiles.length);
        for (File track : trackFiles) {
            String name = track.getName();
            // A name ending in "_a.ts" is the audio track; any other name is the video track.
            assertArrayEquals(tracks.get(name.endsWith("_a.ts") ? "a" : "v").toByteArray(), Files.readAllBytes(track.toPath()));
        }
    }

    static String b64(byte[] bytes) {
        // URL-safe Base64 without '=' padding, the form used in the link and the API fields.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] aes(String mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // NoPadding: CBC and ECB callers pass whole 16-byte blocks, while CTR takes any length
        // (70000 here).
        Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding");
        if (iv == null) cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        else cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** A node's "a" attributes: {"n": name} encrypted as MEGA does (CBC, zero IV, zero padded). */
    static String attributes(byte[] key, String name) throws Exception {
        byte[] text = ("MEGA{\"n\":\"" + name + "\"}").getBytes("UTF-8");
        // Zero-pad up to a whole AES block. For example, MEGA{"n":"Shared"} is 18 bytes and
        // becomes 32.
        return b64(aes("CBC", key, new byte[16], java.util.Arrays.copyOf(text, (text.length + 15) / 16 * 16)));
    }

    @Test
    public void aMegaFolderLinkGetsItsFilesDownloadAddressAndDecrypts() throws Exception {
        byte[] folderKey = random(16, 10), dirKey = random(16, 11), fileKey = random(32, 12), plain = random(70_000, 13);
        java.nio.ByteBuffer words = java.nio.ByteBuffer.wrap(fileKey);
        // The 16-byte AES key is the 32-byte file key folded in half, word by word: word 0 ^ word
        // 4, 1 ^ 5, 2 ^ 6 and 3 ^ 7.
        byte[] key = java.nio.ByteBuffer.allocate(16).putInt(words.getInt(0) ^ words.getInt(16)).putInt(words.getInt(4) ^ words.getInt(20))
                .putInt(words.getInt(8) ^ words.getInt(24)).putInt(words.getInt(12) ^ words.getInt(28)).array();
        // The CTR IV is words 4 and 5 of the file key (bytes 16 to 23), then eight zero bytes
        // where the counter starts.
        byte[] iv = java.nio.ByteBuffer.allocate(16).putInt(words.getInt(16)).putInt(words.getInt(20)).array();
        // The served body is only readable if the download derives this same key and IV from the
        // folder listing.
        files.put("/dl/abc", aes("CTR", key, iv, plain));
        // The listing holds a folder node and a file node under it. Both node keys are
        // ECB-encrypted with the folder key from the link. The file's attributes are encrypted
        // with the folded 16-byte key, the folder's with its own key.
        String listing = "[{\"f\":[{\"h\":\"DIRHANDL\",\"p\":\"\",\"t\":1,\"a\":\"" + attributes(dirKey, "Shared")
                + "\",\"k\":\"owner:" + b64(aes("ECB", folderKey, null, dirKey)) + "\"},"
                + "{\"h\":\"FILEHNDL\",\"p\":\"DIRHANDL\",\"t\":0,\"s\":" + plain.length + ",\"a\":\"" + attributes(key, "movie.bin")
                + "\",\"k\":\"owner:" + b64(aes("ECB", folderKey, null, fileKey)) + "\"}]}]";
        server.createContext("/cs", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Every API call has to carry the folder handle from the link in its query.
            assertTrue(exchange.getRequestURI().getQuery().contains("n=FOLDER01"));
            // A listing request ("a":"f") gets the listing. A request for FILEHNDL with "g":1 gets
            // the size and the address of /dl/abc. Anything else gets [-9].
            byte[] body = (request.contains("\"a\":\"f\"") ? listing : request.contains("\"n\":\"FILEHNDL\"") && request.contains("\"g\":1")
                    ? "[{\"s\":" + plain.length + ",\"g\":\"" + url("/dl/abc") + "\"}]" : "[-9]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // All API requests go to the local /cs context instead of the public endpoint.
        DownloadUtils.megaApiUrl = url("/cs");
        DownloadUtils.initialized.set(true);
        ServiceController<DownloadService> service = keep(Robolectric.buildService(DownloadService.class, new Intent(context, DownloadService.class)
                .setAction("idm.internet.download.manager.adm.lite:action_auto_download")
                .putStringArrayListExtra("extra_download_uri", new java.util.ArrayList<>(java.util.Collections.singletonList(
                        "https://mega.nz/folder/FOLDER01#" + b64(folderKey))))).create());
        service.startCommand(0, 1);
        File file = null;
        // Poll for up to 30 s, 100 ms apart, because the service downloads on its own threads.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Run the work posted to the main looper, since Robolectric does not run it by itself.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // the found files are started through the service's own start command
            for (Intent next; (next = Shadows.shadowOf((android.app.Application) context).getNextStartedService()) != null; ) {
                service.withIntent(next).startCommand(0, 2);
            }
            for (DownloadInfo info : DownloadManager.getInstance().getAllInfos(context)) {
                // Loop until a movie.bin entry reports status 105; its path then names the written
                // file.
                if (info.getStatus() == 105 && "movie.bin".equals(info.getFileName())) file = new File(info.getPath());
            }
            if (file != null) break;
        }
        assertNotNull(file);
        // The file lands in a folder named after the folder node's decrypted name.
        assertTrue(file.getParent().endsWith("/Shared"));
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
    }
}
