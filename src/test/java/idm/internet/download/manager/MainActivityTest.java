package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import acr.browser.lightning.activity.BrowserLauncher;
import acr.browser.lightning.activity.BrowserLauncherInternal;
import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.Utils;
import app.download.TestSupport;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.MenuStripItem;
import app.download.ThemeStore;
import idm.internet.download.manager.adm.lite.R;

/**
 * The launcher driven as a user drives it, against a server on 127.0.0.1: rows show the live state
 * and size of the downloads, and each row and menu job runs through the first commit's classes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 2 MiB, which the rows show as "2 MB"; big is four times this, 8 MiB.
     */
    private static final int SIZE = 2 * 1024 * 1024;

    private Application app;
    private HttpServer server;
    private File dir;
    private final byte[] body = new byte[SIZE];
    /**
     * big is never filled; only its 8 MiB length is checked, against the file size and the "Size:
     * 8 MB" line.
     */
    private final byte[] big = new byte[4 * SIZE];
    /**
     * Every request is counted; tests compare the count before and after to prove a file was
     * fetched again and not reused.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private ServiceController<DownloadService> service;
    private MainActivity activity;

    /** /file/* is sent at once, /slow/* in 4 KiB pieces 100 ms apart, /big/* (8 MiB) at once; all take ranges. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        for (int i = 0; i < SIZE; i++) {
            // The body follows a repeating pattern, so a misplaced range or a zero-filled leftover
            // fails the comparison. For example, i = 9 gives 286, which is stored as the byte 30.
            body[i] = (byte) (i * 31 + 7);
        }
        dir = Files.createTempDirectory("dl").toFile();
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            byte[] data = exchange.getRequestURI().getPath().startsWith("/big") ? big : body;
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = data.length - 1;
            // Only "bytes=from-" and "bytes=from-to" are read. Range "bytes=1048576-" on body
            // gives from 1048576 and to 2097151, so 1048576 bytes are sent with status 206.
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-");
                from = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) {
                    to = Integer.parseInt(parts[1]);
                }
                // The total after the slash is the whole resource, so a client can check each part
                // against the full size.
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                exchange.sendResponseHeaders(206, to - from + 1);
            } else {
                exchange.sendResponseHeaders(200, data.length);
            }
            // A paused or restarted download drops its connection mid-write. The write then fails
            // and the exception is swallowed, which ends that response quietly.
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow sends 4096 bytes every 100 ms, so 2 MiB takes 512 pieces, about 51 s. A
                // slow row therefore stays running well past the waits that pause or filter it.
                int piece = slow ? 4096 : 65536;
                for (int off = from; off <= to; off += piece) {
                    // Math.min trims the last piece so it ends exactly at to, even when the range
                    // length is not a multiple of the piece size.
                    out.write(data, off, Math.min(piece, to + 1 - off));
                    out.flush();
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // Each exchange gets its own thread, so parallel part requests and a slow response never
        // wait on one another.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
        TestSupport.onWifi();
        service = Robolectric.buildService(DownloadService.class).create();
        // Binding returns this same service's binder, so the activity talks to the service
        // instance the test drives through pump().
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops, so running parts end against a live
        // server first.
        if (service != null) {
            service.destroy();
        }
        server.stop(0);
        // The settings the tests saved (scheduler window, data limits) leave the cached settings.
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A download as the add dialog stores it after connecting: link, name, folder and size. */
    private DownloadInfo saved(String path, String name) {
        // The total size is fixed at SIZE whatever the path; the add dialog test is the one where
        // the server supplies the size.
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl(url(path));
        info.setFolder(dir.getAbsolutePath());
        info.setFileName(name);
        info.setName(name);
        info.setTotalSize(SIZE);
        // Off here; the wifi-only test turns it on, and only that row asks before starting on
        // mobile data.
        info.setDefaultFlag(false);
        // Failing here makes a rejected or duplicate store show up at its cause, not in a later
        // row lookup.
        assertTrue(DownloadStore.getInstance(app).addDownload(info, null, false));
        return info;
    }

    /** Hands the service the commands the app sent it, as the system would. */
    private void pump() {
        Intent next;
        // Started-service intents are used up as they are read. Those aimed at other components
        // are dropped, and each DownloadService one reaches the service in order.
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                service.withIntent(next).startCommand(0, 1);
            }
        }
    }

    private boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms, running the main looper and pumping the service each time. After the
        // deadline it checks once more, so a condition met during the last sleep still counts.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            pump();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    private MainActivity launch() throws Exception {
        // launch() waits for at least the stored rows but ignores a timeout; a short list fails
        // later, at the row lookup. Each call replaces the activity field.
        int stored = DownloadManager.getInstance().getAllInfos(app).size();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(5000, () -> activity.downloadMenu.adapter.getCount() >= stored);
        return activity;
    }

    private DownloadInfo row(DownloadInfo info) {
        return TestSupport.row(activity, info);
    }

    private String rowText(DownloadInfo info) {
        return TestSupport.rowText(activity, info);
    }

    /** Opens the row's menu and picks the item, as a tap on the row and then on the item does. */
    private void rowAction(DownloadInfo info, int itemId) {
        // A menu item hidden for this row's state fails the test here.
        assertTrue(TestSupport.rowAction(activity, info, itemId).isVisible());
    }

    private MaterialDialog latestDialog() {
        // Runs the main looper first, so a dialog posted by the last click is already showing.
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the launcher's toolbar menu. */
    private void menu(int id) {
        ShadowLooper.idleMainLooper();
        MenuItem item = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
    }

    @Test
    public void runningRowOffersPauseAndRowsShowSizeAndState() throws Exception {
        DownloadInfo done = saved("/file/done.bin", "done.bin");
        DownloadInfo slow = saved("/slow/slow.bin", "slow.bin");
        launch();
        rowAction(done, R.id.action_start);
        assertTrue("finished", waitFor(15000, () -> row(done).isCompleted()));
        // SIZE is 2097152 bytes, shown as 2 MB of 2 MB, 100%.
        assertEquals("2 MB/2 MB (100%) | Completed", rowText(done));

        rowAction(slow, R.id.action_start);
        assertTrue("running", waitFor(15000, () -> row(slow).isDownloading() && row(slow).getDownloadedBytes() > 0));
        // A refresh reads the stored rows again; the running one keeps the service's live state.
        activity.new RefreshTask(false).execute();
        // After the reload, the running row must still read as downloading, not as the stored idle
        // state.
        assertTrue(waitFor(3000, () -> row(slow).isDownloading()));
        assertTrue(rowText(slow), rowText(slow).contains("/2 MB ("));

        rowAction(slow, R.id.action_pause);
        assertTrue("paused", waitFor(10000, () -> row(slow).isPaused()));
        assertTrue(rowText(slow).endsWith("| Paused"));
        // The pause must also stop the manager's own task, not only change the row's label.
        assertFalse(DownloadManager.getInstance().isDownloading(slow.getKey()));
    }

    @Test
    public void startOfARowThatCanNotResumeAsksAndStartsOver() throws Exception {
        File file = new File(dir, "over.bin");
        // A half-length file of zeros and a downloaded count of SIZE / 2, stored without part
        // records, make a row with progress that cannot resume.
        Files.write(file.toPath(), new byte[SIZE / 2]);
        DownloadInfo info = saved("/file/over.bin", "over.bin");
        DownloadStore.getInstance(app).update(info.setDownloaded(SIZE / 2));
        launch();
        assertTrue(row(info).getDownloadedBytes() > 0 && !row(info).isResumable());
        rowAction(info, R.id.action_start);
        ShadowLooper.idleMainLooper();
        // This drains the started-service queue, so only commands sent after the answer count
        // below.
        assertFalse("nothing starts before the answer", startedDownload());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The file must equal body, not keep the zero-filled first half, which proves the download
        // started over from byte 0.
        assertTrue(waitFor(15000, () -> row(info).isCompleted() && java.util.Arrays.equals(body, Files.readAllBytes(file.toPath()))));
    }

    @Test
    public void wifiOnlyRowAsksOnMobileDataAndStartsWhenAnswered() throws Exception {
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        DownloadInfo info = saved("/file/wifi.bin", "wifi.bin");
        DownloadStore.getInstance(app).update(info.setDefaultFlag(true));
        launch();
        rowAction(info, R.id.action_start);
        MaterialDialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(startedDownload());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // A plain loop, not waitFor, because waitFor pumps the service queue and would use up the
        // action_download command before startedDownload could see it.
        long end = System.currentTimeMillis() + 3000;
        boolean started = false;
        while (!started && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            started = startedDownload();
        }
        assertTrue(started);
    }

    @Test
    public void restartOfAFinishedDownloadDownloadsItAgain() throws Exception {
        DownloadInfo info = saved("/file/again.bin", "again.bin");
        launch();
        rowAction(info, R.id.action_start);
        assertTrue("finished", waitFor(15000, () -> row(info).isCompleted()));
        File file = new File(dir, "again.bin");
        // Zeros overwrite the finished file, so a match with body below can only come from a new
        // fetch; the request count confirms the server was hit.
        Files.write(file.toPath(), new byte[SIZE]);
        int before = requests.get();

        rowAction(info, R.id.action_restart);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("fetched again", waitFor(15000, () -> requests.get() > before && row(info).isCompleted()
                && java.util.Arrays.equals(body, Files.readAllBytes(file.toPath()))));
    }

    @Test
    public void deleteKeepsOrRemovesTheFileAsTicked() throws Exception {
        File kept = new File(dir, "kept.bin");
        File gone = new File(dir, "gone.bin");
        Files.write(kept.toPath(), body);
        Files.write(gone.toPath(), body);
        DownloadInfo keep = saved("/file/kept.bin", "kept.bin");
        DownloadInfo remove = saved("/file/gone.bin", "gone.bin");
        launch();

        rowAction(keep, R.id.action_delete);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> DownloadManager.getInstance().getDownload(keep.getKey()) == null && row(keep) == null));
        assertTrue(kept.exists());

        rowAction(remove, R.id.action_delete);
        MaterialDialog dialog = latestDialog();
        // Ticking choice 0 is what makes the delete remove the file as well; the first delete,
        // left unticked, keeps kept.bin.
        dialog.setSelectedIndices(new Integer[]{0});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> DownloadManager.getInstance().getDownload(remove.getKey()) == null && !gone.exists()));
    }

    @Test
    public void editedLinkNameAndFolderAreStoredAndStarted() throws Exception {
        DownloadInfo info = saved("/missing/old.bin", "old.bin");
        DownloadStore.getInstance(app).update(info.setMaxThreads(4));
        File folder = Files.createTempDirectory("edited").toFile();
        launch();
        // Saving an edit (a new name, its warning confirmed) keeps the download's own part count;
        // the row reads the new name.
        rowAction(info, R.id.action_edit);
        ((MaterialEditText) latestDialog().findViewById(R.id.name)).setText("saved.bin");
        // The NEGATIVE button saves without starting; the POSITIVE one on the next dialog confirms
        // the name warning.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> app.getString(R.string.import_download_success).equals(ShadowToast.getTextOfLatestToast()) && row(info) != null
                && "saved.bin".equals(row(info).getDisplayName())));
        // Four was set before the edit; the edit must not reset it.
        assertEquals(4, DownloadStore.getInstance(app).loadDownloadInfo(info.getKey()).getDisplayTotal());
        rowAction(info, R.id.action_edit);
        MaterialDialog dialog = latestDialog();
        // The file name label goes with the hidden name row; the folder field says what it holds.
        assertEquals(View.GONE, dialog.findViewById(R.id.save_as_label).getVisibility());
        assertEquals(app.getString(R.string.location), ((MaterialEditText) dialog.findViewById(R.id.location)).getHint().toString());
        ((MaterialEditText) dialog.findViewById(R.id.link)).setText(url("/file/new.bin"));
        ((MaterialEditText) dialog.findViewById(R.id.name)).setText("new.bin");
        ((MaterialEditText) dialog.findViewById(R.id.location)).setText(folder.getAbsolutePath());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The name differs from the detected one: the warning is confirmed.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        File file = new File(folder, "new.bin");
        // The file lands in the edited folder under the edited name, fetched from the edited link.
        assertTrue("downloaded", waitFor(15000, () -> file.length() == SIZE && row(info) != null && row(info).isCompleted()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        DownloadInfo stored = DownloadManager.getInstance().getDownload(info.getKey());
        assertEquals(url("/file/new.bin"), stored.getUrl());
        assertEquals("new.bin", stored.getFileName());
        // After the list reloads from the store, the row and its Delete prompt name the new file.
        launch();
        assertEquals("new.bin", row(info).getDisplayName());
        rowAction(info, R.id.action_delete);
        assertEquals(app.getString(R.string.delete_download, "new.bin"), latestDialog().getContentView().getText().toString());
    }

    @Test
    public void renamedFinishedDownloadStartsOverUnderItsNewName() throws Exception {
        DownloadInfo info = saved("/file/first.bin", "first.bin");
        launch();
        rowAction(info, R.id.action_start);
        assertTrue("finished", waitFor(15000, () -> row(info).isCompleted()));
        int before = requests.get();

        rowAction(info, R.id.action_edit);
        MaterialDialog dialog = latestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.name)).setText("renamed.bin");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        File file = new File(dir, "renamed.bin");
        // A renamed finished download is fetched again, not moved: the request count must rise and
        // the new file must be whole.
        assertTrue("downloaded again", waitFor(15000, () -> requests.get() > before && file.length() == SIZE
                && row(info) != null && row(info).isCompleted()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void addDialogAddsALinkAndStartsAConnectedOne() throws Exception {
        launch();
        menu(R.id.action_add_download);
        MaterialDialog dialog = latestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.link)).setText(url("/file/added.bin"));
        ((acr.browser.lightning.view.FileNameView) dialog.findViewById(R.id.file_name_layout)).setFileName("added.bin");
        // The folder icon (its word says so) opens FolderPicker; the folder picked there is the one stored.
        assertEquals("Select folder", String.valueOf(((com.rengwuxian.materialedittext.EImageView) dialog.findViewById(R.id.fmDestBrowse)).word));
        // The location field has a row of its own, the dialog's whole width (320dp screen), so a path shows its folder's name.
        View content = ((android.view.ViewGroup) dialog.getCustomView()).getChildAt(0);
        // The location field fills the dialog's content width minus its padding.
        assertEquals(content.getWidth() - content.getPaddingLeft() - content.getPaddingRight(), dialog.findViewById(R.id.location).getWidth());
        dialog.findViewById(R.id.fmDestBrowse).performClick();
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FolderPicker.class.getName(), picker.getComponent().getClassName());
        // FolderPicker returns the chosen path in the "result" extra.
        Shadows.shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("result", dir.getAbsolutePath()));
        // NEGATIVE stores the download without connecting or starting, which is why no file exists
        // afterwards.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue("stored", waitFor(5000, () -> find(url("/file/added.bin")) != null && !dialog.isShowing()));
        assertEquals("added.bin", find(url("/file/added.bin")).getFileName());
        assertEquals(dir.getAbsolutePath(), find(url("/file/added.bin")).getFolder());
        assertFalse(new File(dir, "added.bin").exists());

        menu(R.id.action_add_download);
        MaterialDialog second = latestDialog();
        // The size line is empty until a connect fills it, so no heading stands above the folder box.
        assertEquals("", ((TextView) second.findViewById(R.id.size)).getText().toString());
        ((MaterialEditText) second.findViewById(R.id.link)).setText(url("/big/started.bin"));
        // History lists the recent folders; the picked one fills the location field.
        DownloadManager.getInstance().getDatabase().addRecentFolder(dir.getAbsolutePath());
        // The history button lists recent folders; the one added just above is position 0.
        second.findViewById(R.id.fmDestRecent).performClick();
        androidx.recyclerview.widget.RecyclerView folders = (androidx.recyclerview.widget.RecyclerView) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's list is never laid out on its own, so it is measured and laid out here;
        // otherwise no view holder exists to click.
        folders.measure(0, 0);
        folders.layout(0, 0, 1000, 1000);
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(dir.getAbsolutePath(), ((MaterialEditText) second.findViewById(R.id.location)).getText().toString());
        // The first POSITIVE click connects; once connected, the same button starts the download.
        second.getActionButton(DialogAction.POSITIVE).performClick();
        // Connected: the server's name and size are shown, and the button now starts it.
        assertTrue("connected", waitFor(10000, () -> "started.bin".equals(
                ((acr.browser.lightning.view.FileNameView) second.findViewById(R.id.file_name_layout)).getFileNameWithExtension())));
        assertEquals("Size: 8 MB", ((TextView) second.findViewById(R.id.size)).getText().toString());
        // The link takes ranges: the parts row shows, and the 3 parts chosen there are the ones it runs in.
        assertEquals(View.VISIBLE, second.findViewById(R.id.threadLL).getVisibility());
        ((android.widget.SeekBar) second.findViewById(R.id.sliderThreadNum)).setProgress(2);
        // The seek bar is zero-based, so progress 2 chooses 3 parts, as the stored part records
        // confirm below.
        second.getActionButton(DialogAction.POSITIVE).performClick();
        File file = new File(dir, "started.bin");
        assertTrue("downloaded", waitFor(15000, () -> file.length() == big.length && find(url("/big/started.bin")) != null
                && find(url("/big/started.bin")).isCompleted()));
        assertEquals(3, DownloadManager.getInstance().getStore().getThreadInfos(find(url("/big/started.bin")).getKey()).size());
    }

    @Test
    public void magnetLinkInTheAddDialogIsNeverStoredWithoutTorrents() throws Exception {
        launch();
        menu(R.id.action_add_download);
        MaterialDialog dialog = latestDialog();
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567";
        ((MaterialEditText) dialog.findViewById(R.id.link)).setText(magnet);
        ((MaterialEditText) dialog.findViewById(R.id.location)).setText(dir.getAbsolutePath());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TextView status = (TextView) dialog.findViewById(R.id.status);
        // The status reads "Error: ..." and the magnet link is never stored.
        assertTrue(waitFor(5000, () -> status.getText().toString().startsWith(app.getString(R.string.title_error) + ": ")));
        assertNull(find(magnet));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOpensFromTheLauncher() throws Exception {
        launch();
        Object[][] screens = {
                {R.id.action_settings, IDMSettingsActivity.class}, {R.id.action_saved_passwords, SavedPasswords.class},
                {R.id.action_limit, WebsiteDownloadLimit.class}, {R.id.action_domain_part_limit, DomainPartLimitActivity.class},
                {R.id.action_hosts_management, HostsManagement.class}, {R.id.action_archive, Archive.class}};
        for (Object[] screen : screens) {
            menu((Integer) screen[0]);
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            // Each screen must survive its own setup with the launcher's intent and not finish at
            // once.
            assertFalse(Robolectric.buildActivity((Class<? extends android.app.Activity>) screen[1], intent).setup().get().isFinishing());
        }
        for (int id : new int[]{R.id.action_view_browser, R.id.action_open_incognito_tab}) {
            menu(id);
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(BrowserLauncherInternal.class.getName(), intent.getComponent().getClassName());
            BrowserLauncherInternal launcher = Robolectric.buildActivity(BrowserLauncherInternal.class, intent).setup().get();
            Class<?> browser = id == R.id.action_view_browser ? acr.browser.lightning.activity.MainActivity.class
                    : acr.browser.lightning.activity.IncognitoActivity.class;
            // Each menu item goes through BrowserLauncherInternal, which opens the normal or the
            // incognito browser.
            assertEquals(browser.getName(), Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }

        // A torrent row opens its details screen.
        DownloadInfo torrent = new DownloadInfo(true);
        // A row with a Torrent set opens TorrentDetails, passing the row's key in
        // "extra_download_info_uuid".
        torrent.setFileName("t");
        torrent.setTorrent(new com.aspsine.multithreaddownload.Torrent());
        activity.downloadMenu.onRowClick(null, torrent);
        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TorrentDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(torrent.getKey(), details.getStringExtra("extra_download_info_uuid"));
    }

    @Test
    public void dataUsageLimitSavedInItsDialogReachesTheService() throws Exception {
        launch();
        menu(R.id.action_data_usage);
        MaterialDialog dialog = latestDialog();
        // Taller than a phone's screen: its rows scroll.
        assertTrue(dialog.getCustomView() instanceof android.widget.ScrollView);
        assertEquals(app.getString(R.string.mobile_data), ((android.widget.CompoundButton) dialog.findViewById(R.id.mobile_data)).getText().toString());
        ((android.widget.CompoundButton) dialog.findViewById(R.id.mobile_data)).setChecked(true);
        ((android.widget.EditText) dialog.findViewById(R.id.mobile_data_interval)).setText("1");
        ((android.widget.EditText) dialog.findViewById(R.id.mobile_data_limit)).setText("100");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The dialog must close and the limit must reach the running service; the saved settings
        // must agree.
        assertTrue(waitFor(5000, () -> !dialog.isShowing() && service.get().mobileLimit != null));
        assertEquals(100, service.get().mobileLimit.getLimitMb());
        assertEquals(100, DownloadUtils.getSettings(app).getMobileUsageLimit().getLimitMb());
    }

    @Test
    public void schedulerSavesItsWindowAndARowIsMarkedScheduled() throws Exception {
        DownloadInfo info = saved("/file/later.bin", "later.bin");
        launch();
        menu(R.id.action_scheduler);
        MaterialDialog dialog = latestDialog();
        android.widget.LinearLayout layout = (android.widget.LinearLayout) dialog.getCustomView();
        ((android.widget.CheckBox) layout.getChildAt(0)).setChecked(true);
        // Each entry is a child index, an hour and a minute: child 1 sets the start, child 2 the
        // stop.
        int[][] times = {{1, 22, 30}, {2, 6, 15}};
        for (int[] time : times) {
            layout.getChildAt(time[0]).performClick();
            MaterialDialog picker = latestDialog();
            android.widget.TimePicker timePicker = (android.widget.TimePicker) picker.getCustomView();
            timePicker.setHour(time[1]);
            timePicker.setMinute(time[2]);
            picker.getActionButton(DialogAction.POSITIVE).performClick();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        com.aspsine.multithreaddownload.util.Scheduler scheduler = DownloadUtils.getSettings(app).getScheduler();
        assertTrue(scheduler.isEnabled());
        // The window is kept as minutes after midnight: 22:30 is 1350 and 06:15 is 375, so it runs
        // across midnight.
        assertEquals(22 * 60 + 30, scheduler.getStart());
        assertEquals(6 * 60 + 15, scheduler.getStop());

        rowAction(info, R.id.action_schedule);
        assertTrue(waitFor(3000, () -> DownloadManager.getInstance().getDownload(info.getKey()).scheduled));
    }

    @Test
    public void decryptionKeyAndIvOfAStreamAreEdited() throws Exception {
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl(url("/file/list.m3u8"));
        info.setFolder(dir.getAbsolutePath());
        info.setFileName("list.ts");
        DownloadStore store = DownloadStore.getInstance(app);
        java.util.List<com.aspsine.multithreaddownload.db.ThreadInfo> parts = new java.util.ArrayList<>();
        // One part record, because the key and IV are stored on the download's part rows.
        parts.add(new com.aspsine.multithreaddownload.db.ThreadInfo(0, info.getKey(), 0, 100));
        assertTrue(store.addDownload(info, parts, false));
        store.update(info.setLive(true));
        launch();
        rowAction(info, R.id.action_decryption_key);
        MaterialDialog dialog = latestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.decryption_key)).setText("http://127.0.0.1/key.bin");
        ((MaterialEditText) dialog.findViewById(R.id.decryption_iv)).setText("0x0102");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(5000, () -> !dialog.isShowing()));
        android.database.Cursor cursor = store.getReadableDatabase().rawQuery(
                "select m3u8key, m3u8iv from threads where upper(tag) = ?", new String[]{info.getKey().toUpperCase()});
        assertTrue(cursor.moveToNext());
        assertEquals("http://127.0.0.1/key.bin", cursor.getString(0));
        assertEquals("0x0102", cursor.getString(1));
        cursor.close();
    }

    @Test
    public void sdCardPathIsCheckedBeforeItIsSaved() throws Exception {
        launch();
        menu(R.id.action_sdcard_path);
        MaterialDialog dialog = latestDialog();
        View card = dialog.getCustomView();
        // The card stays hidden until a path has been checked and saved.
        assertEquals(View.GONE, card.getVisibility());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog prompt = latestDialog();
        prompt.getInputEditText().setText("/storage");
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // A rejected path opens a new message dialog; the card stays hidden.
        assertTrue(waitFor(3000, () -> latestDialog() != prompt));
        assertEquals(app.getString(R.string.invalid_path), latestDialog().getContentView().getText().toString());
        assertEquals(View.GONE, card.getVisibility());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog again = latestDialog();
        again.getInputEditText().setText(dir.getAbsolutePath());
        again.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(3000, () -> card.getVisibility() == View.VISIBLE));
        assertEquals(dir.getAbsolutePath(), DownloadUtils.prefs(app).getString("external_card_path"));
    }

    @Test
    public void clearAppDataAsksThenClears() throws Exception {
        launch();
        menu(R.id.action_clear_app_data);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        android.app.ActivityManager manager = (android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(waitFor(3000, () -> Shadows.shadowOf(manager).isApplicationUserDataCleared()));
    }

    /** Whether an action_download command was sent since the last look (the commands are used up). */
    private boolean startedDownload() {
        boolean found = false;
        Intent next;
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // Only the action's ending is compared, so any prefix before ":action_download"
            // matches.
            found |= next.getAction() != null && next.getAction().endsWith(":action_download");
        }
        return found;
    }

    private DownloadInfo find(String url) {
        for (DownloadInfo info : DownloadManager.getInstance().getAllInfos(app)) {
            if (url.equals(info.getUrl())) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void aRowHeldBackByALowBatteryNamesTheBatteryThreshold() throws Exception {
        // The threshold is saved as a string preference; the row text shows it as 15%.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idm_pref_low_battery_threshold", "15").commit();
        DownloadInfo info = saved("/file/battery.bin", "battery.bin");
        DownloadStore.getInstance(app).updateStatus(info.getKey(), 148);
        launch();
        assertTrue(rowText(info), rowText(info).endsWith("| Battery low, paused below 15%"));
    }

    @Test
    public void launcherResumesAndListsStoredDownload() throws Exception {
        DownloadInfo info = saved("/file/report.pdf", "report.pdf");
        launch();
        int position = activity.downloadMenu.items.indexOf(row(info));
        // A null convertView makes the adapter inflate a fresh row view.
        View view = activity.downloadMenu.adapter.getView(position, null, activity.downloadMenu.listView);
        assertEquals("report.pdf", ((TextView) view.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void launcherShowsTheSavedHomeTabsAndTheCustomToolbarColour() throws Exception {
        // A toolbar colour picked and saved in the custom theme's screen
        org.robolectric.android.controller.ActivityController<ColorSelection> theme = Robolectric.buildActivity(ColorSelection.class,
                new Intent(app, ColorSelection.class).putExtra("dark", false)).setup();
        theme.get().onColorSelected(ThemeStore.TOOLBAR, android.graphics.Color.RED);
        // The fab saves the picked colour; the screen is destroyed before the launcher reads it.
        theme.get().findViewById(R.id.fab).performClick();
        theme.pause().stop().destroy();

        DownloadInfo idle = saved("/file/idle.bin", "idle.bin");
        DownloadInfo slow = saved("/slow/slow.bin", "slow.bin");
        launch();
        View toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar instanceof MyToolbar);
        assertEquals(android.graphics.Color.RED, ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor());

        // Home lists every download, Downloading those in progress
        com.google.android.material.tabs.TabLayout tabs = activity.tabLayout;
        // Home is tab 0 and is selected at launch.
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.home), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.downloading), tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        rowAction(slow, R.id.action_start);
        assertTrue("running", waitFor(15000, () -> row(slow) != null && row(slow).isInProgress()));
        assertNotNull(row(idle));
        tabs.getTabAt(1).select();
        // The Downloading tab drops the idle row and keeps the running one.
        assertTrue("filtered", waitFor(5000, () -> row(idle) == null && row(slow) != null));

        // Home unticked in the settings' "Select tabs": the launcher keeps the Downloading tab
        Intent page = new Intent(app, IDMSettingsActivity.class)
                .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT, IDMSettingsActivity.ADVANCE_FRAGMENT);
        IDMSettingsActivity settings = Robolectric.buildActivity(IDMSettingsActivity.class, page).setup().get();
        ShadowLooper.idleMainLooper();
        android.preference.Preference selectTabs = null;
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof IDMSettingsActivity.AdvancePreferenceFragment) {
                selectTabs = ((IDMSettingsActivity.AdvancePreferenceFragment) fragment).findPreference("idm_pref_select_tabs");
            }
        }
        selectTabs.getOnPreferenceClickListener().onPreferenceClick(selectTabs);
        MaterialDialog dialog = latestDialog();
        androidx.recyclerview.widget.RecyclerView list = dialog.getCustomView().findViewById(R.id.list);
        // An exact 800 by 1600 measure gives the dialog's list real bounds, so position 0, the
        // Home entry, has a holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // With Home unticked, only the Downloading tab remains.
        assertTrue(waitFor(5000, () -> tabs.getTabCount() == 1));
        assertEquals(app.getString(R.string.downloading), tabs.getTabAt(0).getText().toString());

        // A paused download leaves the Downloading tab
        rowAction(slow, R.id.action_pause);
        // Once paused, the row leaves the Downloading tab.
        assertTrue("paused", waitFor(10000, () -> row(slow) == null));
    }

    /** The browser, opened from the launcher's menu. */
    private acr.browser.lightning.activity.MainActivity browser() throws Exception {
        launch();
        menu(R.id.action_view_browser);
        BrowserLauncherInternal launcher = Robolectric.buildActivity(BrowserLauncherInternal.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        return Robolectric.buildActivity(acr.browser.lightning.activity.MainActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Test
    public void launcherReturnedToShowsTheToolbarColourSavedMeanwhile() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The launcher is only stopped, not destroyed, so coming back must re-read the colour
        // saved meanwhile.
        launcher.pause().stop();
        org.robolectric.android.controller.ActivityController<ColorSelection> theme = Robolectric.buildActivity(ColorSelection.class,
                new Intent(app, ColorSelection.class).putExtra("dark", false)).setup();
        theme.get().onColorSelected(ThemeStore.TOOLBAR, android.graphics.Color.BLUE);
        theme.get().findViewById(R.id.fab).performClick();
        theme.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        launcher.restart().resume();
        View toolbar = launcher.get().findViewById(R.id.toolbar);
        assertEquals(android.graphics.Color.BLUE, ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void rememberTabsExitAppOnTheBrowserStripClosesTheLauncherToo() throws Exception {
        ShortcutMenuStrip strip = ShortcutMenuStrip.newInstance();
        strip.setEnabled(true);
        DownloadUtils.getSettings(app).save(JsonHelper.getInstance().toJson(strip), true);
        DownloadStore.getInstance(app).replaceBrowserShortcutMenu(java.util.Collections.singletonList(
                new MenuStripItem(ShortcutMenuStrip.Action.REMEMBER_TABS_EXIT_APP, null, "", null, null, null, null, null, false)));
        // Clearing the cached strip makes the browser read the stored one; the finally block
        // clears both again so later tests start without it.
        Utils.setShortcutMenuStrip(null);
        try {
            acr.browser.lightning.activity.MainActivity browser = browser();
            androidx.recyclerview.widget.RecyclerView items = browser.findViewById(R.id.menu_strip);
            items.measure(0, 0);
            // Laid out by hand so the first strip item has a holder to click.
            items.layout(0, 0, 100, 2000);
            items.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The one action finishes both the browser and the launcher behind it.
            assertTrue(browser.isFinishing());
            assertTrue(activity.isFinishing());
        } finally {
            DownloadStore.getInstance(app).replaceBrowserShortcutMenu(new java.util.ArrayList<>());
            Utils.setShortcutMenuStrip(null);
        }
    }

    @Test
    public void browserShortcutCreatedInTheBrowserSettingsOpensTheBrowser() throws Exception {
        acr.browser.lightning.activity.MainActivity browser = browser();
        browser.onMenuStripAction(ShortcutMenuStrip.Action.SETTINGS, null);
        // ":android:show_fragment" is the key PreferenceActivity reads to open a single settings
        // page.
        Intent page = Shadows.shadowOf(browser).getNextStartedActivity().putExtra(":android:show_fragment", SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME);
        android.preference.PreferenceFragment accessibility = (android.preference.PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class, page)
                .setup().get().getFragmentManager().getFragments().get(0);
        android.preference.Preference row = accessibility.findPreference("create_browser_shortcut");
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        // The first pinned shortcut is the one the row just created.
        Intent shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(shortcut, 0);
        assertEquals(BrowserLauncher.class.getName(), resolved.activityInfo.name);
        BrowserLauncher opened = Robolectric.buildActivity(BrowserLauncher.class, shortcut).setup().get();
        assertEquals(acr.browser.lightning.activity.MainActivity.class.getName(),
                Shadows.shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloaderShowsViewIntentLink() {
        String url = "http://127.0.0.1:1/files/archive.zip";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Downloader.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        // A VIEW intent's data fills the link field as given.
        Downloader downloader = Robolectric.buildActivity(Downloader.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(url, downloader.linkInput.getText().toString());
    }
}
