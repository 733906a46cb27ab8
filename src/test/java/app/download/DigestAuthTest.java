package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.download.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import idm.internet.download.manager.DownloadService;
import org.robolectric.android.controller.ServiceController;

/**
 * A server on 127.0.0.1 that answers 401 with a Digest challenge (qop auth) unless the request
 * carries a valid Digest answer for alice: the login saved as the passwords screen saves it
 * opens the probe and every part of a download started through the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DigestAuthTest {
    private static final String P = "idm.internet.download.manager.adm.lite:";
    /**
     * A value is either quoted (group 2) or bare up to a comma or space (group 3).
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    /**
     * The end is optional: "bytes=100-" means to the last byte.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private HttpServer server;
    private Application app;
    private File dir;
    /**
     * 5 MiB = 5,242,880 bytes. The first test expects more than two answered requests for it.
     */
    private final byte[] body = new byte[5 * 1024 * 1024];
    /**
     * Synchronized because the server handles requests on pool threads.
     */
    private final List<String> answeredRanges = Collections.synchronizedList(new ArrayList<>());

    /** Every service a test creates, destroyed after it (its timer broadcasts until then). */
    private final List<ServiceController<?>> services = new ArrayList<>();

    private <T extends ServiceController<?>> T keep(T service) {
        services.add(service);
        return service;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        // A fixed seed gives the same body every run; the downloaded file is compared byte for
        // byte.
        new Random(3).nextBytes(body);
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("digest").toFile();
        // Port 0 takes any free port; the URL reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // The store (where the passwords screen saves) and the database (where a download's login
        // is looked up) are one file in the app; here each test has its own, so both start again.
        DownloadStore.instance = null;
        DownloadDatabase.sInstance = null;
        DownloadManager.getInstance().init(app);
        DownloadUtils.refreshCredentials(true);
    }

    @After
    public void tearDown() {
        // Services are destroyed before the server stops, so their timers end first.
        services.forEach(ServiceController::destroy);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestMethod())) {
            // A Basic challenge comes first. The client has to choose the Digest one, since
            // authorized refuses anything but Digest.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"files\", qop=\"auth\", nonce=\"" + UUID.randomUUID() + "\", algorithm=MD5");
            // -1: the 401 carries no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only requests that passed the login are recorded. A request without Range is recorded as
        // "null", so a wrong password leaves the list empty.
        answeredRanges.add(String.valueOf(range));
        Matcher m = range != null ? RANGE.matcher(range) : null;
        int start = 0;
        int end = body.length - 1;
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            // An open or too-large end is clamped to the last byte, e.g. "bytes=100-" serves
            // 100..5242879.
            end = m.group(2).isEmpty() ? end : Math.min(Integer.parseInt(m.group(2)), end);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        // 206 only for a parsed range. The length counts both ends, so 100..199 is 100 bytes.
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, start, end - start + 1);
        } catch (java.io.IOException ignored) {
        }
    }

    /** RFC 7616 with MD5 and qop auth, for the user alice whose password is secret. */
    private static boolean authorized(String header, String method) {
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        // Seven characters for "Digest ", which the check above requires.
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        // HA1 is MD5 of user:realm:password; the realm "files" must match the challenge.
        String ha1 = md5("alice:files:secret");
        String ha2 = md5(method + ":" + p.get("uri"));
        // For qop auth the response is MD5(HA1:nonce:nc:cnonce:auth:HA2).
        return "alice".equals(p.get("username")) && "auth".equals(p.get("qop"))
                && md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    private static String md5(String text) {
        try {
            // %032x restores the leading zeros that BigInteger drops from the digest.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private DownloadInfo start(String password) {
        // As the passwords screen stores a login: the domain as typed, normalized.
        DownloadManager.getInstance().getPasswordStore().saveCredentials(0, DownloadUtils.normalizeUrl("127.0.0.1"), "alice", password, false, true, true);
        DownloadInfo info = new DownloadInfo(true);
        // As the add screen saves it after its probe found ranges and the size.
        info.setResumable(true);
        info.setTotalSize(body.length);
        info.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin");
        info.setFolder(dir.getAbsolutePath());
        info.setFileName("file.bin");
        info.setName("file.bin");
        // The download must be in the store before the service looks up its key.
        assertTrue(DownloadManager.getInstance().getStore().addDownload(info, null, false));
        keep(Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)
                .setAction(P + "action_download").putExtra("extra_download_info_uuid", info.getKey())).create()).startCommand(0, 1);
        return info;
    }

    private boolean finished(String key) {
        // The broadcasts are copied to an array, since the service keeps broadcasting while the
        // loop runs.
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            DownloadInfo info = (P + "action_download_finished").equals(intent.getAction()) ? intent.getParcelableExtra("extra_download_info") : null;
            if (info != null && key.equals(info.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSavedLoginAnswersTheDigestChallengeOfTheProbeAndEveryPart() throws Exception {
        DownloadInfo info = start("secret");
        assertTrue("finished", waitFor(30000, () -> finished(info.getKey())));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "file.bin").toPath()));
        // The probe and at least two parts were let in.
        assertTrue(answeredRanges.toString(), answeredRanges.size() > 2);
    }

    @Test
    public void aWrongPasswordEndsWithTheRefusedCode() throws Exception {
        DownloadInfo info = start("wrong");
        // Waits up to 15 s for status 109.
        assertTrue("failed", waitFor(15000, () -> DownloadManager.getInstance().getDownload(info.getKey()).getStatus() == 109));
        assertTrue(answeredRanges.isEmpty());
        // File.length is 0 both for an empty file and for one that was never created.
        assertEquals(0, new File(dir, "file.bin").length());
    }
}
