package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An HLS master playlist and a DASH manifest served on 127.0.0.1 are read into their streams:
 * bit rate, resolution, the separate audio, and the addresses of the parts.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamManifestTest {

    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio/en.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\n"
            + "low/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2560000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"\n"
            + "high/index.m3u8\n";

    private static String media(String dir, boolean encrypted) {
        // Media sequence 7, parts of 4 + 4 + 2 = 10 s. The key URI is absolute, so it resolves
        // against the host, not the playlist's folder.
        return "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + (encrypted ? "#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k1\"\n" : "")
                + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXTINF:2.0,\nseg2.ts\n#EXT-X-ENDLIST\n";
    }

    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\">\n"
            + " <Period>\n"
            + "  <AdaptationSet mimeType=\"video/mp4\">\n"
            + "   <SegmentTemplate timescale=\"1\" duration=\"2\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>\n"
            + "   <Representation id=\"vlow\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>\n"
            + "   <Representation id=\"vhigh\" bandwidth=\"1600000\" width=\"1280\" height=\"720\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n"
            + "   <SegmentTemplate timescale=\"1\" duration=\"2\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>\n"
            + "   <Representation id=\"aen\" bandwidth=\"128000\"/>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        final Map<String, String[]> files = new HashMap<>();
        files.put("/hls/master.m3u8", new String[]{"application/vnd.apple.mpegurl", MASTER});
        files.put("/hls/low/index.m3u8", new String[]{"application/vnd.apple.mpegurl", media("low", false)});
        // Only the high variant is encrypted, so the two variants differ in isEncrypted().
        files.put("/hls/high/index.m3u8", new String[]{"application/vnd.apple.mpegurl", media("high", true)});
        files.put("/hls/audio/en.m3u8", new String[]{"application/vnd.apple.mpegurl", media("audio", false)});
        files.put("/dash/manifest.mpd", new String[]{"application/dash+xml", MPD});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] file = files.get(exchange.getRequestURI().getPath());
            byte[] body = file == null ? new byte[0] : file[1].getBytes(StandardCharsets.UTF_8);
            if (file != null) {
                exchange.getResponseHeaders().add("Content-Type", file[0]);
            }
            // An unknown path gets a 404 with no body.
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static HttpConnection get(String url) throws Exception {
        HttpRequest request = new HttpRequest.Builder().url(new URL(url)).build();
        // NO_PROXY sends the request straight to the local server.
        return new HttpConnection(request, 10000, Proxy.NO_PROXY).execute();
    }

    @Test
    public void hlsMasterPlaylistGivesEachVariantWithItsPartsAndAudio() throws Exception {
        String url = base + "/hls/master.m3u8";
        HttpConnection conn = get(url);
        List<M3u8Segment> streams = DownloadUtils.loadStreamVariants(false, false, conn, url, url, "application/vnd.apple.mpegurl", -1,
                null, null, null, null, "movie.mp4", null, null, false, null, null, null, null, null, null, null, null);
        assertNotNull(streams);
        // the two variants first, then the audio rendition
        assertEquals(3, streams.size());
        M3u8Segment low = streams.get(0);
        assertEquals(1280000, low.getBandwidth());
        assertEquals("640x360", low.getResolution());
        assertEquals(640, low.getWidth());
        assertEquals(360, low.getHeight());
        assertEquals(M3u8Segment.StreamType.VIDEO, low.getStreamType(false));
        assertEquals(base + "/hls/audio/en.m3u8", low.getAudioUrl(false));
        assertEquals(3, low.getThreadCount());
        // Segment URIs resolve against the variant playlist's folder, not the master's.
        assertEquals(base + "/hls/low/seg0.ts", low.getThreads().get(0).getUrl());
        assertEquals(base + "/hls/low/seg2.ts", low.getThreads().get(2).getUrl());
        // 4 + 4 + 2 seconds of EXTINF.
        assertEquals(10, low.getDuration());
        assertFalse(low.isEncrypted());
        assertFalse(low.isLive());

        M3u8Segment high = streams.get(1);
        assertEquals(2560000, high.getBandwidth());
        assertEquals("1280x720", high.getResolution());
        assertTrue(high.isEncrypted());
        ThreadInfo first = high.getThreads().get(0);
        assertEquals(base + "/hls/high/seg0.ts", first.getUrl());
        // "/keys/k1" resolves against the host root.
        assertEquals(base + "/keys/k1", first.m3u8Key);
        // no IV in the playlist: the media sequence number is the IV
        assertEquals("0x00000000000000000000000000000007", first.m3u8Iv);
        // Sequence 7 and 8 for the first two segments, written as 32 hex digits.
        assertEquals("0x00000000000000000000000000000008", high.getThreads().get(1).m3u8Iv);

        M3u8Segment audio = streams.get(2);
        assertEquals(M3u8Segment.StreamType.AUDIO, audio.getStreamType(false));
        assertEquals("en", audio.getLanguage());
        assertEquals(base + "/hls/audio/seg1.ts", audio.getThreads().get(1).getUrl());

        // The variant with the higher bandwidth is picked.
        assertEquals(high, DownloadUtils.selectVariant(streams));
    }

    @Test
    public void dashManifestGivesEachRepresentationWithItsSegments() throws Exception {
        String url = base + "/dash/manifest.mpd";
        HttpConnection conn = get(url);
        String text = new String(conn.readBytes(), StandardCharsets.UTF_8);
        List<M3u8Segment> tracks = DashManifestParser.parse(url, text, "movie.mp4", null);
        assertNotNull(tracks);
        // with FFmpeg there to mux, each video also comes combined with the audio, before it
        assertEquals(5, tracks.size());
        M3u8Segment combined = tracks.get(0);
        assertTrue(combined.bundled);
        // The vhigh size plus the audio size: 2000000 + 160000.
        assertEquals(2000000 + 160000, combined.getTotalSize());
        // Six video parts then six audio parts.
        assertEquals(12, combined.getThreadCount());
        // The last video part and the first audio part are marked with different split types,
        // which is where the two tracks separate.
        assertEquals(2, combined.getThreads().get(5).splitFileType);
        assertEquals(base + "/dash/aen/init.mp4", combined.getThreads().get(6).getUrl());
        assertEquals(1, combined.getThreads().get(6).splitFileType);
        assertEquals(combined, DownloadUtils.selectVariant(tracks));

        // video before audio, the higher bit rate first
        M3u8Segment high = tracks.get(1);
        assertEquals(M3u8Segment.StreamType.VIDEO, high.getStreamType(false));
        assertEquals("1280x720", high.getResolution());
        assertEquals(1280, high.getWidth());
        assertEquals(720, high.getHeight());
        assertEquals(10, high.getDuration());
        // bandwidth 1600000 bit/s over 10 s
        assertEquals(2000000, high.getTotalSize());
        assertTrue(high.getMetadataJson().contains("\"bandwidth\":\"1600000\""));
        // the initialization part and 10 s / 2 s = 5 media parts
        assertEquals(6, high.getThreadCount());
        assertEquals(base + "/dash/vhigh/init.mp4", high.getThreads().get(0).getUrl());
        assertEquals(base + "/dash/vhigh/seg-1.m4s", high.getThreads().get(1).getUrl());
        assertEquals(base + "/dash/vhigh/seg-5.m4s", high.getThreads().get(5).getUrl());

        // Index 2 is the low video combined with the audio, so the plain low video is at 3.
        M3u8Segment low = tracks.get(3);
        assertEquals("640x360", low.getResolution());
        // 800000 bit/s over 10 s is 1000000 bytes.
        assertEquals(1000000, low.getTotalSize());
        assertEquals(base + "/dash/vlow/seg-3.m4s", low.getThreads().get(3).getUrl());

        M3u8Segment audio = tracks.get(4);
        assertEquals(M3u8Segment.StreamType.AUDIO, audio.getStreamType(false));
        // 128000 bit/s over 10 s is 160000 bytes.
        assertEquals(160000, audio.getTotalSize());
        assertEquals(base + "/dash/aen/seg-2.m4s", audio.getThreads().get(2).getUrl());
    }
}
