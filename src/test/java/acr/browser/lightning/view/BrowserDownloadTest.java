package acr.browser.lightning.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import acr.browser.lightning.activity.MainActivity;
import app.download.TestSupport;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

/**
 * Downloads a page starts in the browser, on pages of a server on 127.0.0.1: the add dialog and
 * its buttons, the choices for a file that is stored already, the media-link list of the toolbar
 * and a blob link. The WebView runs no script here, so the test calls the listener and the bridge
 * as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadTest {
    private HttpServer server;
    private Application app;
    private File dir;
    private volatile byte[] served = body(24 * 1024, 5);
    private ServiceController<DownloadService> service;
    private MainActivity activity;
    private LightningView tab;

    private static byte[] body(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 13 + seed);
        }
        return b;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        app = RuntimeEnvironment.getApplication();
        dir = Files.createTempDirectory("browser").toFile();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_folder_new", dir.getAbsolutePath())
                .putBoolean("idm_pref_disable_cataloguing", true).commit();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] b = page ? "<html><body>files</body></html>".getBytes() : served;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : exchange.getRequestURI().getPath().endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(b);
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

    private void openBrowser(DownloadInfo forDownload) {
        Intent intent = new Intent(app, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url("/page.html")));
        if (forDownload != null) {
            intent.putExtra("extra_download_info", forDownload);
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tab = activity.mTabsManager.getCurrentTab();
    }

    /** Runs the main looper and the download service the app starts, until the condition holds. */
    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    if (service == null) {
                        service = Robolectric.buildService(DownloadService.class, next).create();
                    }
                    service.withIntent(next).startCommand(0, 1);
                }
            }
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    private MaterialDialog dialog(Predicate<MaterialDialog> which) throws Exception {
        MaterialDialog[] found = new MaterialDialog[1];
        assertTrue("dialog shown", waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i) instanceof MaterialDialog && shown.get(i).isShowing() && which.test((MaterialDialog) shown.get(i))) {
                    found[0] = (MaterialDialog) shown.get(i);
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private MaterialDialog addDialog(String link) throws Exception {
        return dialog(d -> d.getCustomView() != null && d.getCustomView().findViewById(R.id.link) != null
                && link.equals(((TextView) d.getCustomView().findViewById(R.id.link)).getText().toString()));
    }

    private MaterialDialog titled(int title) throws Exception {
        return dialog(d -> d.getTitleView() != null && app.getString(title).contentEquals(d.getTitleView().getText()));
    }

    private boolean holds(String name, byte[] expected) throws Exception {
        File file = new File(dir, name);
        return file.length() == expected.length && java.util.Arrays.equals(expected, Files.readAllBytes(file.toPath()));
    }

    private void startFromPage(String link) {
        tab.getDownloadListener().onDownloadStart(link, "Mozilla/5.0", null, "application/octet-stream", served.length);
    }

    @Test
    public void addDialogStartsAddsOrCancels() throws Exception {
        openBrowser(null);
        startFromPage(url("/a.bin"));
        // The link's copy button shows (it had no size, so it could not be tapped).
        assertTrue(addDialog(url("/a.bin")).getCustomView().findViewById(R.id.linkCopy).getHeight() > 0);
        addDialog(url("/a.bin")).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("started", waitFor(() -> holds("a.bin", served)));

        startFromPage(url("/b.bin"));
        addDialog(url("/b.bin")).getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue("added", waitFor(() -> DownloadManager.getInstance().hasUrl(url("/b.bin"))));
        assertFalse("added only", new File(dir, "b.bin").exists());

        startFromPage(url("/c.bin"));
        MaterialDialog cancelled = addDialog(url("/c.bin"));
        cancelled.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(cancelled.isShowing());
        assertFalse(DownloadManager.getInstance().hasUrl(url("/c.bin")));

        // Without the confirm setting a new link goes to the list at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("idm_pref_confirm_download", false).commit();
        DownloadUtils.getSettings(app, true);
        int shown = ShadowDialog.getShownDialogs().size();
        startFromPage(url("/d.bin"));
        assertTrue("started without asking", waitFor(() -> holds("d.bin", served)));
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d instanceof MaterialDialog && ((MaterialDialog) d).getCustomView() != null);
        }
    }

    @Test
    public void storedFileOffersReplaceAndRename() throws Exception {
        openBrowser(null);
        byte[] first = served;
        startFromPage(url("/report.bin?t=1"));
        addDialog(url("/report.bin?t=1")).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> holds("report.bin", first)));

        // The same file behind a renewed link: overwrite it.
        served = body(20 * 1024, 9);
        startFromPage(url("/report.bin?t=2"));
        addDialog(url("/report.bin?t=2")).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog choices = titled(R.string.file_exists);
        assertEquals(4, choices.getItems().size());
        choices.setSelectedIndex(1);
        choices.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("replaced", waitFor(() -> holds("report.bin", served)));

        // Again: a numbered file beside it.
        byte[] second = served;
        served = body(16 * 1024, 3);
        startFromPage(url("/report.bin?t=3"));
        addDialog(url("/report.bin?t=3")).getActionButton(DialogAction.POSITIVE).performClick();
        choices = titled(R.string.file_exists);
        choices.setSelectedIndex(0);
        choices.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("renamed", waitFor(() -> holds("report (1).bin", served)));
        assertTrue(holds("report.bin", second));
    }

    @Test
    public void addingOverAStoredFileRemovesTheFileAndOnlyAdds() throws Exception {
        openBrowser(null);
        startFromPage(url("/sheet.bin?t=1"));
        addDialog(url("/sheet.bin?t=1")).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> holds("sheet.bin", served)));

        startFromPage(url("/sheet.bin?t=2"));
        addDialog(url("/sheet.bin?t=2")).getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog choices = titled(R.string.file_exists);
        choices.setSelectedIndex(1);
        choices.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("added", waitFor(() -> DownloadManager.getInstance().hasUrl(url("/sheet.bin?t=2")) && !choices.isShowing()));
        assertFalse("old file removed, new one not started", new File(dir, "sheet.bin").exists());
    }

    @Test
    public void sameLinkAgainOffersTheStoredDownloadsChoices() throws Exception {
        openBrowser(null);
        startFromPage(url("/same.bin"));
        addDialog(url("/same.bin")).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> holds("same.bin", served)));
        assertTrue("listed", DownloadManager.getInstance().hasUrl(url("/same.bin")));

        served = body(20 * 1024, 9);
        startFromPage(url("/same.bin"));
        addDialog(url("/same.bin")).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog choices = titled(R.string.download_exists);
        choices.setSelectedIndex(3);
        choices.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("overwritten", waitFor(() -> holds("same.bin", served)));
        // The old download went with its file: one download of the link is left, the new one.
        List<DownloadInfo> left = new java.util.ArrayList<>();
        for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
            if (url("/same.bin").equals(info.getUrl())) {
                left.add(info);
            }
        }
        assertEquals(1, left.size());
        assertEquals(served.length, left.get(0).getTotalSize());

        byte[] replaced = served;
        served = body(16 * 1024, 3);
        startFromPage(url("/same.bin"));
        addDialog(url("/same.bin")).getActionButton(DialogAction.POSITIVE).performClick();
        choices = titled(R.string.download_exists);
        choices.setSelectedIndex(2);
        choices.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog rename = dialog(d -> d.getCustomView() instanceof FileNameView);
        ((FileNameView) rename.getCustomView()).setFileName("same2.bin");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("renamed", waitFor(() -> holds("same2.bin", served)));
        assertTrue(holds("same.bin", replaced));
    }

    @Test
    public void tabOpenedForAStoppedDownloadResumesItWithThePagesLink() throws Exception {
        DownloadInfo stopped = new DownloadInfo(true).setUrl(url("/expired/movie.bin")).setFolder(dir.getAbsolutePath())
                .setFileName("movie.bin").setTotalSize(served.length);
        stopped.setName("movie.bin");
        assertTrue(DownloadManager.getInstance().getStore().addDownload(stopped, null, false));
        openBrowser(stopped);

        startFromPage(url("/movie.bin"));
        MaterialDialog choices = titled(R.string.files_detected);
        assertEquals(app.getString(R.string.update_existing_link), choices.getItems().get(0).toString());
        choices.setSelectedIndex(0);
        choices.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue("resumed", waitFor(() -> holds("movie.bin", served)));
        assertEquals(url("/movie.bin"), DownloadManager.getInstance().getDownload(stopped.getKey()).getUrl());
    }

    /** While armed, two threads' reads of the page address wait for each other (a second at most). */
    @Implements(WebView.class)
    public static class MeetingWebView extends ShadowWebView {
        static volatile CyclicBarrier meet;

        @Implementation
        protected String getUrl() {
            try {
                if (meet != null) {
                    meet.await(1, TimeUnit.SECONDS);
                }
            } catch (Exception ignore) {
            }
            return super.getUrl();
        }
    }

    @Test
    @Config(shadows = MeetingWebView.class)
    public void mediaLinksOfThePageAreListedAndOneIsDownloaded() throws Exception {
        openBrowser(null);
        // The page checker's two answers arrive together on its worker threads.
        MeetingWebView.meet = new CyclicBarrier(2);
        Thread[] answers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "one.mp4" : "two.mp4";
            answers[i] = new Thread(() -> activity.onResponse(tab.getId(), url("/page.html"), 200, "OK", url("/v/" + name), url("/v/" + name), "", null,
                    "video/mp4", served.length, true, url("/page.html"), "", null, null, false, name, -1, 0, 0, null, true, null, null));
            answers[i].start();
        }
        for (Thread answer : answers) {
            answer.join();
        }
        MeetingWebView.meet = null;
        activity.findViewById(R.id.browser_downloads).performClick();
        MaterialDialog list = dialog(d -> d.getCustomView() != null && d.getCustomView().findViewById(R.id.download_list) != null);
        RecyclerView rows = list.getCustomView().findViewById(R.id.download_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        assertEquals("header and two links", 3, rows.getAdapter().getItemCount());
        View more = rows.getChildAt(1).findViewById(R.id.moreLayout);
        assertTrue("row menu button shows and opens", more.getHeight() > 0 && more.performClick());
        pick(rows, "one.mp4");
        // The dialog keeps its side margins.
        View add = addDialog(url("/v/one.mp4")).getCustomView();
        assertTrue(add.findViewById(R.id.link).getLeft() > 0);
        // The sliders' labels read their values and follow a moved slider.
        SeekBar parts = add.findViewById(R.id.sliderThreadNum);
        SeekBar speed = add.findViewById(R.id.sliderSpeed);
        TextView partsText = add.findViewById(R.id.threadText);
        TextView speedText = add.findViewById(R.id.speedText);
        assertEquals(app.getString(R.string.no_of_parts, String.valueOf(parts.getProgress() + 1)), partsText.getText().toString());
        assertEquals(app.getString(R.string.download_speed_limit, app.getString(R.string.max)), speedText.getText().toString());
        parts.setProgress(2);
        speed.setProgress(127);
        assertEquals(app.getString(R.string.no_of_parts, "3"), partsText.getText().toString());
        assertEquals(app.getString(R.string.download_speed_limit, DownloadUtils.formatSpeed(app, 127, false)), speedText.getText().toString());
        addDialog(url("/v/one.mp4")).getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue("added", waitFor(() -> DownloadManager.getInstance().hasUrl(url("/v/one.mp4"))));
        pick(rows, "two.mp4");
        addDialog(url("/v/two.mp4")).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("downloaded", waitFor(() -> holds("two.mp4", served)));
        assertFalse("added only", new File(dir, "one.mp4").exists());
    }

    @Test
    public void addAndStartKeepThePageAsTheDownloadsReferer() throws Exception {
        openBrowser(null);
        for (DialogAction button : new DialogAction[]{DialogAction.NEUTRAL, DialogAction.POSITIVE}) {
            String link = url("/v/" + button + ".mp4");
            activity.showAddDialog(new DownloadInfo(true).setUrl(link).setReferer(url("/page.html")).setFolder(dir.getAbsolutePath())
                    .setFileName(button + ".mp4"), new java.util.ArrayList<>(), button + ".mp4", false);
            addDialog(link).getActionButton(button).performClick();
            assertTrue("stored", waitFor(() -> DownloadManager.getInstance().hasUrl(link)));
            for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
                if (link.equals(info.getUrl())) assertEquals(url("/page.html"), info.getReferer());
            }
        }
    }

    @Test
    public void pageDownloadsDialogKeepsThePageAsTheReferer() throws Exception {
        openBrowser(null);
        for (DialogAction button : new DialogAction[]{DialogAction.NEUTRAL, DialogAction.POSITIVE}) {
            String link = url("/p/" + button + ".bin");
            tab.getDownloadListener().onDownloadStart(link, url("/page.html"), "Mozilla/5.0", null, "application/octet-stream", served.length, false, null);
            addDialog(link).getActionButton(button).performClick();
            assertTrue("stored", waitFor(() -> DownloadManager.getInstance().hasUrl(link)));
            for (DownloadInfo info : DownloadManager.getInstance().getStore().getAll()) {
                if (link.equals(info.getUrl())) assertEquals(url("/page.html"), info.getReferer());
            }
        }
    }

    private static void pick(RecyclerView rows, String name) {
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText())) {
                rows.getChildAt(i).performClick();
            }
        }
    }

    /** The blob task waits in real time for the page's answer (Robolectric's clock only jumps). */
    @Implements(SystemClock.class)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    @Config(shadows = RealSleepClock.class)
    public void blobLinkIsSavedFromThePage() throws Exception {
        openBrowser(null);
        String blob = "blob:" + url("/3f2a");
        tab.getDownloadListener().onDownloadStart(blob, url("/page.html"), "Mozilla/5.0", "attachment; filename=\"notes.txt\"", "text/plain", 5, false, null);
        MaterialDialog add = addDialog(blob);
        add.getActionButton(DialogAction.POSITIVE).performClick();
        // The page reads the blob and hands it back through the bridge.
        Pattern save = Pattern.compile("saveBlob\\((\\d+), \"([^\"]+)\"");
        Matcher[] script = new Matcher[1];
        assertTrue("blob asked for", waitFor(() -> {
            String js = Shadows.shadowOf(tab.getWebView()).getLastEvaluatedJavascript();
            script[0] = js == null ? null : save.matcher(js);
            return script[0] != null && script[0].find();
        }));
        tab.getJsInterface().saveBlob(Long.parseLong(script[0].group(1)), script[0].group(2).replace("\\/", "/"),
                "data:text/plain;base64," + Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP));
        assertTrue("saved", waitFor(() -> holds("notes.txt", "hello".getBytes())));
        assertTrue("stored as finished", waitFor(() -> DownloadManager.getInstance().getStore().getDownloads().get(0).getStatus() != 108
                && app.getString(R.string.download_complete, "notes.txt").equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void storedPageScriptWithBracesRunsAsScript() {
        String script = "document.querySelectorAll('video').forEach(v => { v.controls = true; });";
        DownloadManager.getInstance().getStore().getWritableDatabase().execSQL(
                "insert into browser_download_button_injection(script_id, domain, script) values(1, '127.0.0.1', ?)", new Object[]{script});
        DownloadUtils.refreshScriptCache(false);
        openBrowser(null);
        tab.getLightningChromeClient().onProgressChanged(tab.getWebView(), 100);
        assertEquals(script, Shadows.shadowOf(tab.getWebView()).getLastEvaluatedJavascript());
        DownloadManager.getInstance().getStore().getWritableDatabase().delete("browser_download_button_injection", null, null);
        DownloadUtils.refreshScriptCache(false);
    }
}
