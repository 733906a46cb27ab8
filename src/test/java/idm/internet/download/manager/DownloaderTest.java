package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.download.TestSupport.waitFor;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.EImageView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.download.TestSupport;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.M3u8Segment;
import idm.internet.download.manager.adm.lite.R;

/**
 * The add-download screen opened with a link, as links, shares and the launcher open it, against a
 * server on 127.0.0.1: the dialog's own classes probe the link, then store and start it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private HttpServer server;
    private Application app;
    private File dir;
    private ServiceController<DownloadService> service;
    private final Map<String, byte[]> files = new HashMap<>();

    private static byte[] body(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        // On Wi-Fi, so the dialog's Wi-Fi only box asks nothing before a download starts.
        TestSupport.onWifi();
        dir = Files.createTempDirectory("dl").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Byte ranges are served; /slow/x sends /x in 16 KiB pieces 40 ms apart.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            byte[] b = files.get(slow ? path.substring(5) : path);
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = b == null ? 0 : b.length - 1;
            if (b != null && range != null && range.startsWith("bytes=")) {
                String[] ends = range.substring(6).split("-", -1);
                from = Integer.parseInt(ends[0]);
                to = ends[1].isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(b == null ? 404 : range != null ? 206 : 200, b == null ? -1 : to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int off = from; b != null && off <= to; off += 16 * 1024) {
                    out.write(b, off, Math.min(16 * 1024, to + 1 - off));
                    out.flush();
                    if (slow) {
                        Thread.sleep(40);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands each command the screen sent to the download service to one running service. */
    private void runService() {
        Intent next;
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, next).create();
            }
            service.withIntent(next).startCommand(0, 1);
        }
    }

    private Downloader open(String link) {
        Intent intent = new Intent(app, Downloader.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        return Robolectric.buildActivity(Downloader.class, intent).setup().get();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String button(MaterialDialog dialog, DialogAction action) {
        return dialog.getActionButton(action).getText().toString();
    }

    /** Opens the screen with the link, waits for the probe, and presses Start with the test folder. */
    private Downloader start(String link) throws Exception {
        Downloader downloader = open(link);
        MaterialDialog dialog = dialog();
        assertTrue("probed", waitFor(10000, () -> TestSupport.probed(downloader, dialog)));
        downloader.locationInput.setText(dir.getAbsolutePath());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return downloader;
    }

    private boolean completes(File file, byte[] content) throws Exception {
        return waitFor(15000, () -> {
            runService();
            return file.length() == content.length && Arrays.equals(content, Files.readAllBytes(file.toPath()));
        });
    }

    private DownloadInfo stored(String link) {
        for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
            if (link.equals(info.getUrl())) {
                return info;
            }
        }
        return null;
    }

    private static String error(MaterialDialog dialog) {
        TextView view = dialog.getCustomView().findViewById(R.id.error);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void twoLinksAreProbedStoredAndComplete() throws Exception {
        files.put("/a.bin", body(48 * 1024, 1));
        files.put("/b.bin", body(16 * 1024 * 1024, 2));
        Downloader first = start(url("/a.bin"));
        assertTrue(completes(new File(dir, "a.bin"), files.get("/a.bin")));
        assertTrue(waitFor(5000, first::isFinishing));
        start(url("/b.bin"));
        assertTrue(completes(new File(dir, "b.bin"), files.get("/b.bin")));
        // The parts slider starts at the setting's default parts (8): 16 MiB go in 8 parts.
        assertEquals(8, DownloadManager.getInstance().getStore().getThreadInfos(stored(url("/b.bin")).getKey()).size());
    }

    @Test
    public void addStoresTheLinkWithoutStartingIt() throws Exception {
        files.put("/later.bin", body(10 * 1024, 6));
        String link = url("/later.bin");
        Downloader downloader = open(link);
        MaterialDialog dialog = dialog();
        assertTrue(waitFor(10000, () -> TestSupport.probed(downloader, dialog)));
        // A link that takes ranges shows the parts slider with its label, not the torrent upload slider.
        assertTrue(dialog.findViewById(R.id.threadText).isShown() && !dialog.findViewById(R.id.sliderUpSpeed).isShown());
        // The folder list's third row, Documents, puts the download in that folder as a document (type 2).
        MaterialBetterSpinner folders = dialog.getCustomView().findViewById(R.id.category);
        folders.showDropDown();
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals("Documents", folders.getText().toString());
        String documents = new File(DownloadUtils.getSettings(app).getDownloadDirectory(), "Documents").getPath();
        assertEquals(documents, downloader.locationInput.getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(waitFor(5000, () -> stored(link) != null));
        assertEquals("later.bin", stored(link).getFileName());
        assertEquals(2, stored(link).getFileType());
        assertEquals(documents, stored(link).getFolder());
        assertTrue(waitFor(5000, downloader::isFinishing));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void emptyAndMalformedLinksAreRefusedWithTheirMessages() throws Exception {
        Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)).setup();
        MaterialDialog empty = dialog();
        assertEquals(app.getString(R.string.wifi_only), ((TextView) empty.getCustomView().findViewById(R.id.cbWifi)).getText().toString());
        empty.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.title_error) + ": " + app.getString(R.string.err_no_download_link), error(empty));
        // Its line shows whole in the scrolling area (Robolectric's screen is 320dp wide) without scrolling.
        ShadowLooper.idleMainLooper();
        View line = empty.getCustomView().findViewById(R.id.error);
        Rect shown = new Rect();
        assertTrue(line.getLocalVisibleRect(shown) && shown.height() == line.getHeight());

        open("htp:/not a link");
        MaterialDialog malformed = dialog();
        assertTrue(waitFor(10000, () -> error(malformed).startsWith(app.getString(R.string.title_error) + ": ")));
        assertTrue(error(malformed).contains("htp"));
        assertEquals(app.getString(R.string.connect), button(malformed, DialogAction.POSITIVE));
        assertNull(stored("htp:/not a link"));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void sameLinkAgainOffersTheConflictChoices() throws Exception {
        files.put("/a.bin", body(40 * 1024, 1));
        start(url("/a.bin"));
        assertTrue(completes(new File(dir, "a.bin"), files.get("/a.bin")));

        start(url("/a.bin"));
        assertTrue(waitFor(5000, () -> app.getString(R.string.download_exists).equals(dialog().getTitleView().getText().toString())));
        MaterialDialog conflict = dialog();
        assertEquals(app.getString(R.string.add_duplicate_file), conflict.getItems().get(1).toString());
        conflict.setSelectedIndex(1);
        conflict.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(completes(new File(dir, "a (1).bin"), files.get("/a.bin")));

        files.put("/a.bin", body(40 * 1024, 9));
        start(url("/a.bin"));
        assertTrue(waitFor(5000, () -> app.getString(R.string.download_exists).equals(dialog().getTitleView().getText().toString())));
        MaterialDialog again = dialog();
        assertEquals(app.getString(R.string.overwrite_file_remove_download), again.getItems().get(3).toString());
        String old = null;
        for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
            old = url("/a.bin").equals(info.getUrl()) && "a.bin".equals(info.getFileName()) ? info.getKey() : old;
        }
        again.setSelectedIndex(3);
        again.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(completes(new File(dir, "a.bin"), files.get("/a.bin")));
        assertFalse(new File(dir, "a (2).bin").exists());
        // The old download of a.bin goes; the numbered copy stays beside the new one.
        assertNull(DownloadManager.getInstance().getDownload(old));
        int left = 0;
        for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
            left += url("/a.bin").equals(info.getUrl()) ? 1 : 0;
        }
        assertEquals(2, left);
    }

    @Test
    public void folderPickedInFolderPickerIsTheOneUsed() throws Exception {
        files.put("/f.bin", body(30 * 1024, 4));
        Downloader downloader = open(url("/f.bin"));
        MaterialDialog dialog = dialog();
        assertTrue(waitFor(10000, () -> TestSupport.probed(downloader, dialog)));
        File picked = new File(dir, "picked");
        assertTrue(picked.mkdirs());
        downloader.locationInput.setText(dir.getAbsolutePath());
        View browse = dialog.getCustomView().findViewById(R.id.fmDestBrowse);
        View row = (View) browse.getParent();
        // The dialog keeps its side margins; the folder button shows whole below the location, with its word.
        assertTrue(row.getLeft() > 0 && row.getRight() < dialog.getCustomView().getWidth() && browse.getRight() <= row.getWidth()
                && "Select folder".equals(String.valueOf(((EImageView) browse).word)));
        // The location field has a row of its own, the dialog's whole width, so the folder's name shows after its path.
        View content = ((android.view.ViewGroup) dialog.getCustomView()).getChildAt(0);
        assertEquals(content.getWidth() - content.getPaddingLeft() - content.getPaddingRight(), downloader.locationInput.getWidth());
        browse.performClick();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(downloader).getNextStartedActivityForResult();
        assertEquals(FolderPicker.class.getName(), picker.intent.getComponent().getClassName());
        // In the picker, a tap on the subfolder opens it and the button confirms it.
        FolderPicker folders = Robolectric.buildActivity(FolderPicker.class, picker.intent).setup().get();
        assertTrue(waitFor(5000, () -> folders.adapter.getCount() == 2));
        assertEquals("picked", folders.adapter.getItem(1).name);
        folders.folderList.performItemClick(folders.adapter.getView(1, null, folders.folderList), 1, 1);
        assertTrue(waitFor(5000, () -> folders.adapter.getCount() == 1 && folders.folderListContainer.getVisibility() == View.VISIBLE));
        assertEquals(picked.getAbsolutePath(), folders.currentPath);
        folders.fab.performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(folders).getResultCode());
        Shadows.shadowOf(downloader).receiveResult(picker.intent, Activity.RESULT_OK, Shadows.shadowOf(folders).getResultIntent());
        assertEquals(picked.getAbsolutePath(), downloader.locationInput.getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(completes(new File(picked, "f.bin"), files.get("/f.bin")));
    }

    @Test
    public void hlsLinkIsStoredAsStreamWithItsSegmentsAsParts() throws Exception {
        files.put("/hls/v.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\ns1.ts\n"
                + "#EXTINF:2.0,\ns2.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        String link = url("/hls/v.m3u8");
        start(link);
        // the row is stored first, then its parts
        assertTrue(waitFor(10000, () -> stored(link) != null
                && !DownloadManager.getInstance().getStore().getThreadInfos(stored(link).getKey()).isEmpty()));
        DownloadInfo info = stored(link);
        assertTrue(info.isSegmented());
        assertEquals("v.ts", info.getFileName());
        List<ThreadInfo> parts = DownloadManager.getInstance().getStore().getThreadInfos(info.getKey());
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(url("/hls/s" + i + ".ts"), parts.get(i).getUrl());
        }
    }

    @Test
    public void dashManifestIsNamedAfterTheManifestAndEndsInTheMuxError() throws Exception {
        files.put("/dash/clip.mpd", ("<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">\n"
                + " <Period>\n"
                + "  <AdaptationSet mimeType=\"video/mp4\">\n"
                + "   <SegmentTemplate timescale=\"1\" duration=\"2\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>\n"
                + "   <Representation id=\"v\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>\n"
                + "  </AdaptationSet>\n"
                + "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n"
                + "   <SegmentTemplate timescale=\"1\" duration=\"2\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>\n"
                + "   <Representation id=\"a\" bandwidth=\"128000\"/>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n").getBytes(StandardCharsets.UTF_8));
        int seed = 10;
        for (String track : new String[]{"v", "a"}) {
            for (String part : new String[]{"init.mp4", "1.m4s", "2.m4s"}) {
                files.put("/dash/" + track + "/" + part, body(3000, seed++));
            }
        }
        String link = url("/dash/clip.mpd");
        Downloader downloader = open(link);
        MaterialDialog dialog = dialog();
        assertTrue("probed", waitFor(10000, () -> TestSupport.probed(downloader, dialog)));
        assertEquals("clip.mp4", downloader.fileNameView.getFileNameWithExtension());
        downloader.locationInput.setText(dir.getAbsolutePath());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The stand-in FFmpeg fails to mux the two tracks: the service parks the download with
        // the mux error as its sub-status.
        assertTrue("ended", waitFor(20000, () -> {
            runService();
            DownloadInfo ended = stored(link) != null ? DownloadManager.getInstance().getDownload(stored(link).getKey()) : null;
            return ended != null && ended.getStatus() == 145 && !service.get().listeners.containsKey(ended.getKey());
        }));
        DownloadInfo info = DownloadManager.getInstance().getDownload(stored(link).getKey());
        assertEquals("clip.mp4", info.getFileName());
        assertEquals(155, info.getSubStatus());
        // The parked download would stay in the shared store, for the next services to take up.
        DownloadManager.getInstance().remove(info.getKey());
    }

    @Test
    public void magnetLinkIsNeverStoredAsHttpDownload() throws Exception {
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=x";
        open(magnet);
        MaterialDialog dialog = dialog();
        assertTrue(waitFor(10000, () -> error(dialog).startsWith(app.getString(R.string.title_error) + ": ")));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(3000, () -> false);
        assertNull(stored(magnet));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void sameFileFromAnotherLinkResumesTheStoredDownload() throws Exception {
        files.put("/c.bin", body(2 * 1024 * 1024, 3));
        String first = url("/slow/c.bin");
        start(first);
        File file = new File(dir, "c.bin");
        assertTrue(waitFor(15000, () -> {
            runService();
            return stored(first) != null && DownloadManager.getInstance().isDownloading(stored(first).getKey()) && file.length() > 0;
        }));
        String key = stored(first).getKey();
        service.withIntent(new Intent(app, DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_pause")
                .putExtra("extra_download_info_uuid", key)).startCommand(0, 2);
        assertTrue(waitFor(5000, () -> !DownloadManager.getInstance().isDownloading(key)));

        start(url("/c.bin"));
        assertTrue(waitFor(5000, () -> app.getString(R.string.file_exists).equals(dialog().getTitleView().getText().toString())));
        MaterialDialog exists = dialog();
        assertEquals(app.getString(R.string.update_existing_link), exists.getItems().get(3).toString());
        exists.setSelectedIndex(3);
        exists.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(completes(file, files.get("/c.bin")));
        assertEquals(url("/c.bin"), DownloadManager.getInstance().getDownload(key).getUrl());
    }

    @Test
    public void playlistStreamAlreadyInTheStoreIsMarked() throws Exception {
        String link = url("/hls/720.m3u8");
        DownloadInfo saved = TestSupport.saved(link, dir, "720.ts");
        M3u8Segment known = new M3u8Segment(link);
        M3u8Segment other = new M3u8Segment(url("/hls/360.m3u8"));
        Downloader downloader = Robolectric.buildActivity(Downloader.class, new Intent(app, Downloader.class)).setup().get();
        new ConnectListener(downloader, new DownloadInfo(true).setNonSeekable(true), null, new AtomicBoolean(true),
                new Handler(Looper.getMainLooper()), link, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null).onM3u8Connected(Arrays.asList(known, other), 0, 0, null, 0, 0);
        DownloadManager.getInstance().remove(saved.getKey());
        assertTrue(known.isMatched());
        assertFalse(other.isMatched());
    }
}
