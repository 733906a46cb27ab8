package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.sun.net.httpserver.HttpServer;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.download.TestSupport;
import app.download.DownloadManager;
import carbon.widget.CheckBox;
import app.download.DownloadUtils;
import idm.internet.download.manager.adm.lite.R;

/**
 * Jobs the add-download screen hands to the first commit's classes, from the screen opened with a
 * link against a server on 127.0.0.1: a MEGA folder link lists its files in the MEGA list, the
 * user agent picked in the dialog's list and the referer go with every request of the download, and the gated proxy option
 * stays off and offers the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDownloadJoinsTest {

    private HttpServer server;
    private Application app;
    private File dir;
    private ServiceController<DownloadService> service;
    /**
     * Concurrent maps and lists, because the handler runs on pool threads while the test reads
     * them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> asked = ConcurrentHashMap.newKeySet();
    /** "path|User-Agent|Referer" of each request. */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Kept so tearDown can restore the static that a test redirects.
     */
    private final String megaApi = DownloadUtils.megaApiUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        TestSupport.onWifi();
        dir = Files.createTempDirectory("joins").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            sent.add(exchange.getRequestURI().getPath() + "|" + exchange.getRequestHeaders().getFirst("User-Agent")
                    + "|" + exchange.getRequestHeaders().getFirst("Referer"));
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404, and a length of -1 sends no body at all.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        // A cached pool serves parallel connections at once; the default executor would serve them
        // one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Each download the service still listens for is cancelled before the service is
            // destroyed.
            for (String key : service.get().listeners.keySet()) DownloadManager.getInstance().cancel(key);
            service.destroy();
        }
        server.stop(0);
        // Puts back the statics tests change, so later tests start from the defaults.
        DownloadUtils.megaApiUrl = megaApi;
        DownloadUtils.setLimitsChanged(true);
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 30 s deadline; the looper runs before each check, and there is no final check after the
        // deadline.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
        }
        return false;
    }

    private Downloader open(String link) {
        return Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))).setup().get();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Hands each command sent to the download service to one running service. */
    private void runService() {
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            // The first command creates the service; later ones reach the same instance.
            if (service == null) service = Robolectric.buildService(DownloadService.class, next).create();
            service.withIntent(next).startCommand(0, 1);
        }
    }

    private static String b64(byte[] bytes) {
        // URL-safe alphabet with no padding: 16 bytes give 22 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] aes(String mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // NoPadding: CBC and ECB input must be a whole number of 16-byte blocks; CTR takes any
        // length.
        Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding");
        // ECB takes no IV.
        if (iv == null) cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        else cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** A file node of a MEGA folder listing, its data encrypted under /dl/handle as MEGA serves it. */
    private String megaFile(String handle, String name, byte[] plain, byte[] folderKey, int seed) throws Exception {
        byte[] fileKey = new byte[32];
        new Random(seed).nextBytes(fileKey);
        ByteBuffer w = ByteBuffer.wrap(fileKey);
        // The 16-byte AES key is the 32-byte node key folded in half: key word k = node word k XOR
        // node word k+4, for k = 0..3.
        byte[] key = ByteBuffer.allocate(16).putInt(w.getInt(0) ^ w.getInt(16)).putInt(w.getInt(4) ^ w.getInt(20))
                .putInt(w.getInt(8) ^ w.getInt(24)).putInt(w.getInt(12) ^ w.getInt(28)).array();
        // The CTR IV is node bytes 16–23 followed by 8 zero bytes, where the counter starts.
        files.put("/dl/" + handle, aes("CTR", key, ByteBuffer.allocate(16).putInt(w.getInt(16)).putInt(w.getInt(20)).array(), plain));
        byte[] attributes = ("MEGA{\"n\":\"" + name + "\"}").getBytes("UTF-8");
        return "{\"h\":\"" + handle + "\",\"p\":\"\",\"t\":0,\"s\":" + plain.length + ",\"a\":\""
                + b64(aes("CBC", key, new byte[16], Arrays.copyOf(attributes, (attributes.length + 15) / 16 * 16)))
                + "\",\"k\":\"owner:" + b64(aes("ECB", folderKey, null, fileKey)) + "\"}";
    }

    @Test
    public void megaFolderLinkListsItsFilesAndThePickedOneIsDownloadedDecrypted() throws Exception {
        // Fixed seeds give the same key and content on every run.
        byte[] folderKey = new byte[16];
        new Random(1).nextBytes(folderKey);
        byte[] movie = new byte[50_000];
        new Random(2).nextBytes(movie);
        String listing = "[{\"f\":[" + megaFile("FILEHND1", "movie.bin", movie, folderKey, 3) + ","
                + megaFile("FILEHND2", "other.bin", new byte[1000], folderKey, 4) + "]}]";
        server.createContext("/cs", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Takes the handle named by "n" from the request; a request holding "a":"f" gets the
            // listing, any other gets a "g" link to /dl/handle.
            String handle = request.replaceAll("(?s).*\"n\":\"(\\w+)\".*", "$1");
            byte[] body = (request.contains("\"a\":\"f\"") ? listing
                    : "[{\"s\":1,\"g\":\"" + url("/dl/" + handle) + "\"}]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Points the MEGA API at the local server for this test; tearDown restores it.
        DownloadUtils.megaApiUrl = url("/cs");
        // The folder key goes in the fragment after '#'.
        Downloader downloader = open("https://mega.nz/folder/FOLDER01#" + b64(folderKey));

        assertTrue("listed", waitFor(() -> dialog().getCustomView() instanceof RecyclerView
                && ((RecyclerView) dialog().getCustomView()).findViewHolderForAdapterPosition(0) != null));
        MaterialDialog list = dialog();
        RecyclerView rows = (RecyclerView) list.getCustomView();
        // Both files plus position 0, whose row holds the location field.
        assertEquals(3, rows.getAdapter().getItemCount());
        ((MaterialEditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.location)).setText(dir.getAbsolutePath());
        // other.bin's row is tapped off; movie.bin stays picked
        rows.scrollToPosition(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View other = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("other.bin", ((TextView) other.findViewById(R.id.name)).getText().toString());
        other.performClick();
        list.getActionButton(DialogAction.POSITIVE).performClick();

        File file = new File(dir, "movie.bin");
        assertTrue("downloaded", waitFor(() -> {
            runService();
            return file.length() == movie.length && Arrays.equals(movie, Files.readAllBytes(file.toPath()));
        }));
        assertTrue(downloader.isFinishing());
        // The unpicked file must never reach the store.
        for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
            assertFalse("other.bin".equals(info.getFileName()));
        }
    }

    @Test
    public void userAgentPickedInTheListAndTheRefererGoWithEveryRequestOfTheDownload() throws Exception {
        byte[] body = new byte[20_000];
        new Random(3).nextBytes(body);
        files.put("/ua.bin", body);
        String link = url("/ua.bin");
        Downloader downloader = open(link);
        MaterialDialog add = dialog();
        assertTrue("probed", waitFor(() -> TestSupport.probed(downloader, add)));
        // the list's popup hands the tapped row ("desktop") to the spinner
        ((MaterialBetterSpinner) add.getCustomView().findViewById(R.id.user_agent)).onItemClick(null, null, 1, 1);
        ((TextView) add.getCustomView().findViewById(R.id.referer)).setText("http://page.test/list");
        downloader.locationInput.setText(dir.getAbsolutePath());
        // Cleared after the probe, so only the download's own requests are checked.
        sent.clear();
        add.getActionButton(DialogAction.POSITIVE).performClick();
        File file = new File(dir, "ua.bin");
        assertTrue("downloaded", waitFor(() -> {
            runService();
            return file.length() == body.length && Arrays.equals(body, Files.readAllBytes(file.toPath()));
        }));
        for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
            if (link.equals(info.getUrl())) assertEquals(DownloadUtils.getUserAgent(app, 1), info.getUserAgent());
        }
        assertFalse(sent.isEmpty());
        for (String request : sent) {
            // Every request, piece requests included, must carry both headers unchanged.
            assertEquals("/ua.bin|" + DownloadUtils.getUserAgent(app, 1) + "|http://page.test/list", request);
        }
    }

    @Test
    public void proxyOptionStaysOffAndOffersTheUpgrade() throws Exception {
        // Opened with no link, so the screen shows the empty add dialog.
        Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)).setup();
        CheckBox proxy = dialog().getCustomView().findViewById(R.id.cbProxy);
        proxy.performClick();
        // The gated option must stay off both before and after the upgrade dialog.
        assertFalse(proxy.isChecked());
        MaterialDialog upgrade = dialog();
        assertEquals(app.getString(R.string.upgrade_required), upgrade.getTitleView().getText().toString());
        upgrade.getActionButton(DialogAction.POSITIVE).performClick();
        // The upgrade button opens a market: URI.
        assertEquals("market", Shadows.shadowOf(app).getNextStartedActivity().getData().getScheme());
        assertFalse(proxy.isChecked());
    }

    /** An image link of the Google app: it names the picture itself, so nothing but the local server is asked. */
    private String googleImage(String picture) {
        // Both parameters are encoded, so the local URL survives as one query value.
        return "https://www.google.com/imgres?imgurl=" + Uri.encode(url(picture)) + "&imgrefurl=" + Uri.encode(url("/page.html"));
    }

    @Test
    public void socialImageLinkOpenedInTheScreenIsResolvedProbedAndDownloaded() throws Exception {
        byte[] picture = new byte[30_000];
        new Random(6).nextBytes(picture);
        files.put("/pic.jpg", picture);
        Downloader downloader = open(googleImage("/pic.jpg"));
        MaterialDialog add = dialog();
        assertTrue("probed", waitFor(() -> TestSupport.probed(downloader, add)));
        downloader.locationInput.setText(dir.getAbsolutePath());
        add.getActionButton(DialogAction.POSITIVE).performClick();
        File file = new File(dir, "pic.jpg");
        assertTrue("downloaded", waitFor(() -> {
            runService();
            // Null stands in for a file not yet written, so the comparison fails until the file
            // exists.
            return Arrays.equals(picture, file.exists() ? Files.readAllBytes(file.toPath()) : null);
        }));
    }

    @Test
    public void socialImageLinkTypedAndConnectedIsResolvedBeforeTheProbe() throws Exception {
        files.put("/typed.jpg", new byte[10_000]);
        Downloader downloader = Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)).setup().get();
        MaterialDialog add = dialog();
        downloader.linkInput.setText(googleImage("/typed.jpg"));
        // The typed link is only connected here, by Start, not when the screen opens.
        add.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("probed", waitFor(() -> TestSupport.probed(downloader, add)));
        // A request for the picture's own path shows the link was resolved before the probe.
        assertTrue(asked.contains("/typed.jpg"));
    }
}
