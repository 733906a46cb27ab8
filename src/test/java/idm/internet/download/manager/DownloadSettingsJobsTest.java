package idm.internet.download.manager;

import static app.download.TestSupport.command;
import static app.download.TestSupport.destroyKept;
import static app.download.TestSupport.download;
import static app.download.TestSupport.keep;
import static app.download.TestSupport.settingsPage;
import static app.download.TestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.download.TestSupport.waitFor;

import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.util.Scheduler;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.TestSupport;
import idm.internet.download.manager.adm.lite.R;

/**
 * Rows of the download settings, set on their screens as a user sets them, change the job they
 * are for: the alerts' ringtones and the service's notification, smart download's exclusions, the
 * list row's full name, deleting old links, Wi-Fi off at the scheduler's end, the torrent IP
 * filter, the overlay's combined window.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSettingsJobsTest {

    private Application app;
    private HttpServer server;
    private File dir;
    private MainActivity launcher;

    /** /slow/* is sent in 16 KiB pieces 40 ms apart (about 2.5 s), anything else at once; HEAD gets headers only. */
    @Before
    public void setUp() throws Exception {
        TestSupport.onWifi();
        app = RuntimeEnvironment.getApplication();
        DownloadUtils.initialized.set(true);
        dir = Files.createTempDirectory("jobs").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /slow gets 1 MiB, sent as 64 pieces 40 ms apart (about 2.6 s). Any other path gets
            // 64 KiB, sent as 4 pieces with no pause.
            byte[] body = new byte[exchange.getRequestURI().getPath().startsWith("/slow") ? 1024 * 1024 : 64 * 1024];
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // A length of -1 sends headers with no body, which is what HEAD needs.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Both body sizes are multiples of 16 KiB, so a full 16 KiB write never runs past
                // the end.
                for (int off = 0; off < body.length && !"HEAD".equals(exchange.getRequestMethod()); off += 16 * 1024) {
                    out.write(body, off, 16 * 1024);
                    out.flush();
                    Thread.sleep(body.length > 64 * 1024 ? 40 : 0);
                }
            } catch (Exception ignored) {
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        DownloadManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        destroyKept();
        server.stop(0);
        // Static shadow state, such as the create listener and media info provider, would
        // otherwise carry into the next test.
        ShadowMediaPlayer.resetStaticState();
        DownloadUtils.notifySettingsChanged(null, false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private DownloadInfo saved(String path, int status, long addedOn) {
        DownloadInfo info = new DownloadInfo(true);
        info.setUrl(url(path));
        info.setFolder(dir.getAbsolutePath());
        // The file name is the last path segment, e.g. "/file/a.bin" gives "a.bin".
        info.setFileName(Uri.parse(path).getLastPathSegment());
        info.setName(info.getFileName());
        info.setStatus(status);
        info.setTimestamp(addedOn);
        // The test stops here if the store refuses the row.
        assertTrue(DownloadManager.getInstance().getStore().addDownload(info, null, false));
        return info;
    }

    private ServiceController<DownloadService> service(Intent command) {
        // keep() hands the service to TestSupport, so destroyKept in tearDown ends it.
        return keep(Robolectric.buildService(DownloadService.class, command).create());
    }

    /** The launcher's menu opens the settings; a header tap shows its screen. */
    private PreferenceFragment screen(int header) {
        // One launcher is built and reused, so rows tapped on different screens change the same
        // settings.
        if (launcher == null) {
            launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Let the launcher's posted work run before a settings page opens.
            ShadowLooper.idleMainLooper();
        }
        return settingsPage(launcher, header);
    }

    private static void type(MaterialDialog dialog, String text) {
        // Fill the input, then confirm with the positive button.
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void aFinishedDownloadsAlertAndNotificationFollowTheNotificationRows() throws Exception {
        // A ringtone of the device's own, picked for "all downloads complete" in the sound chooser.
        android.content.ContentValues tone = new android.content.ContentValues();
        tone.put(MediaStore.MediaColumns.DISPLAY_NAME, "Chime.ogg");
        Uri chime = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, tone);
        // Players are created on other threads, so the list is synchronized, and it is read under
        // its lock.
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // The shadow player needs media info for a source before it can prepare it. Every source
        // gets empty info here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Both streams the alert may use get a nonzero volume.
        for (int stream : new int[]{android.media.AudioManager.STREAM_RING, android.media.AudioManager.STREAM_NOTIFICATION}) app.getSystemService(android.media.AudioManager.class).setStreamVolume(stream, 5, 0);
        PreferenceFragment notification = screen(1);
        MaterialDialog chooser = tapRow(notification, "idm_pref_sound_ringtone_complete_all");
        RecyclerView rows = (RecyclerView) chooser.getCustomView().findViewById(R.id.list);
        // The chooser's rows are laid out asynchronously. The third row's view must exist before
        // it can be clicked.
        assertTrue(waitFor(5000, () -> rows.findViewHolderForAdapterPosition(2) != null));
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        // The service's buttons off; on the general screen the persistent notification on.
        tapRow(notification, "idm_pref_show_action_buttons_notification");
        tapRow(screen(0), "idm_pref_show_persistent_notification");

        DownloadInfo info = saved("/file/a.bin", 0, System.currentTimeMillis());
        ServiceController<DownloadService> service = download(app, info);
        // It counts as finished once all 64 KiB are on disk and the listener is gone.
        assertTrue("finished", waitFor(15000, () -> new File(dir, "a.bin").length() == 64 * 1024 && !service.get().listeners.containsKey(info.getKey())));
        assertTrue("chime", waitFor(5000, () -> {
            synchronized (players) {
                return players.stream().anyMatch(p -> DataSource.toDataSource(app, chime).equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED);
            }
        }));
        // vibrate is on too, as the notification page starts
        assertTrue("buzz", waitFor(5000, () -> Shadows.shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating()));
        // Nothing runs, yet the service stays with its notification, which has no buttons.
        assertFalse(Shadows.shadowOf(service.get()).isStoppedBySelf());
        Notification shown = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertTrue(shown.actions == null || shown.actions.length == 0);
    }

    @Test
    public void smartDownloadPassesOverExcludedExtensionsUntilItTakesAll() throws Exception {
        PreferenceFragment general = screen(0);
        tapRow(general, "idm_pref_smart_download");
        type(tapRow(general, "idm_pref_smart_download_exclude_extensions"), ".bin, iso");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The service is started with no command, and it acts on the clipboard.
        service(null);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url("/copied.bin")));
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url("/copied.zip")));
        // ".bin" is excluded, so copied.bin opens nothing, and the next add screen is the one for
        // copied.zip.
        assertEquals(url("/copied.zip"), String.valueOf(nextAddScreen().getData()));
        tapRow(general, "idm_pref_smart_download_all");
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url("/copied.iso")));
        // With the take-all row on, an excluded extension ("iso", written without a dot) opens the
        // add screen as well.
        assertEquals(url("/copied.iso"), String.valueOf(nextAddScreen().getData()));
    }

    /** The next add screen the copied link opens (other starts are passed over). */
    private Intent nextAddScreen() throws Exception {
        Intent[] found = new Intent[1];
        assertTrue("add screen", waitFor(10000, () -> {
            Intent started = Shadows.shadowOf(app).getNextStartedActivity();
            // Only Downloader starts count. Any other started activity is taken off the queue and
            // dropped.
            if (started != null && started.getComponent() != null && Downloader.class.getName().equals(started.getComponent().getClassName())) {
                found[0] = started;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    @Test
    public void fullNameRowShowsTheWholeNameInTheDownloadList() throws Exception {
        DownloadInfo info = saved("/file/a-rather-long-name-that-takes-more-than-one-line-of-the-row.bin", 106, System.currentTimeMillis());
        PreferenceFragment general = screen(0);
        // Before the row is tapped, the name keeps to one line.
        assertEquals(1, rowName(info).getMaxLines());
        tapRow(general, "show_full_name_progress_bar");
        assertTrue(rowName(info).getMaxLines() > 1);
    }

    /** The name view of the download's row in the launcher's list. */
    private TextView rowName(DownloadInfo info) throws Exception {
        int[] position = {-1};
        assertTrue(waitFor(5000, () -> {
            for (int i = 0; i < launcher.downloadMenu.adapter.getCount(); i++) {
                // The last matching index wins, and -1 means the download is not listed yet.
                position[0] = info.getKey().equals(launcher.downloadMenu.adapter.getItem(i).getKey()) ? i : position[0];
            }
            return position[0] >= 0;
        }));
        // A null convertView builds a fresh row, so its name view reflects the current setting.
        return (TextView) launcher.downloadMenu.adapter.getView(position[0], null, launcher.downloadMenu.listView).findViewById(R.id.name);
    }

    @Test
    public void onlyFinishedLinksAreDeletedOnceTheirDaysHavePassed() throws Exception {
        PreferenceFragment automation = screen(5);
        tapRow(automation, "idm_pref_delete_links_after_days_only_finished");
        type(tapRow(automation, "idm_pref_delete_links_after_days"), "3");
        // Ten days in milliseconds is 864,000,000, well past the 3 days that were typed.
        long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000;
        DownloadInfo finished = saved("/file/old.bin", 105, tenDaysAgo);
        DownloadInfo paused = saved("/file/paused.bin", 106, tenDaysAgo);
        // This one was added now, so 0 days have passed and it must stay.
        DownloadInfo recent = saved("/file/new.bin", 105, System.currentTimeMillis());
        // The service starts with the app.
        service(null);
        // The service's create pass has already deleted the old record with status 105. The old
        // record with status 106 stays because the "only finished" row is on.
        assertNull(DownloadManager.getInstance().getStore().loadDownloadInfo(finished.getKey()));
        assertNotNull(DownloadManager.getInstance().getStore().loadDownloadInfo(paused.getKey()));
        assertNotNull(DownloadManager.getInstance().getStore().loadDownloadInfo(recent.getKey()));
    }

    @Test
    public void wifiGoesOffAtTheSchedulesEndOnlyWhenNoDownloadWasLeftRunning() throws Exception {
        PreferenceFragment automation = screen(5);
        tapRow(automation, "switch_off_wifi_all_downloads_finish");
        tapRow(automation, "switch_off_wifi_all_downloads_finish_only");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // A schedule that turns Wi-Fi off when its window closes; the window is over now.
        int minute = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) * 60 + java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE);
        // Start and end wrap past midnight, e.g. minute 1410 gives 30 and 90.
        Scheduler schedule = new Scheduler(true, (minute + 60) % 1440, (minute + 120) % 1440, false, true, false, true, false, false, false, "", -1);
        DownloadInfo running = saved("/slow/running.bin", 0, System.currentTimeMillis());
        ServiceController<DownloadService> service = download(app, running);
        assertTrue(waitFor(10000, () -> service.get().listeners.containsKey(running.getKey())));
        // A download is still running here, so with the "only" row on, Wi-Fi must stay on.
        service.get().runScheduler(schedule);
        service.destroy();
        assertTrue(wifi.isWifiEnabled());
        // With nothing left running at the window's end, Wi-Fi goes off.
        ServiceController<DownloadService> idle = service(null);
        // This second service has no download running, so the same schedule turns Wi-Fi off.
        idle.get().runScheduler(schedule);
        idle.destroy();
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void theTorrentSessionLoadsTheIpFilterOnlyWhileFilteringIsOn() throws Exception {
        PreferenceFragment torrent = screen(4);
        // The filter file comes back from the file picker the path row opens.
        File filter = new File(dir, "filter.dat");
        // A single-line filter covering one address range.
        Files.write(filter.toPath(), "1.2.3.0 - 1.2.3.255 , 000 , blocked\n".getBytes());
        tapRow(torrent, "ip_filter_path");
        // The result comes back under request code 115, with the chosen path in the "result"
        // extra.
        torrent.onActivityResult(115, android.app.Activity.RESULT_OK, new Intent().putExtra("result", filter.getPath()));
        ServiceController<DownloadService> off = service(null);
        off.get().onDownloadTimeout();
        // While filtering is off, the session records no filter path.
        assertNull(off.get().broadcastHelper.path);
        tapRow(torrent, "enable_ip_filtering");
        ServiceController<DownloadService> on = service(null);
        on.get().onDownloadTimeout();
        assertEquals(filter.getPath(), on.get().broadcastHelper.path);
    }

    @Test
    public void theCombineRowShowsOneOverlayForAllDownloadsInsteadOfOneEach() throws Exception {
        // Without overlay permission, no window could be shown.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceFragment overlay = screen(7);
        tapRow(overlay, "idm_pref_show_window_overlay");
        Set<String> each = overlaysOfTwoDownloads("each");
        // Two downloads without combining give two windows, one for each download.
        assertEquals(each.toString(), 2, each.size());
        assertFalse(each.contains("COMBINED_NOTIFICATION_ID"));
        tapRow(overlay, "idm_pref_combine_notifications_overlay");
        assertEquals(Collections.singleton("COMBINED_NOTIFICATION_ID"), overlaysOfTwoDownloads("combined"));
    }

    /** Two downloads run in one service: the overlay windows shown while both run, all on the screen. */
    private Set<String> overlaysOfTwoDownloads(String name) throws Exception {
        // The name differs per call, so the two calls never share a file.
        DownloadInfo one = saved("/slow/" + name + "1.bin", 0, System.currentTimeMillis()), two = saved("/slow/" + name + "2.bin", 0, System.currentTimeMillis());
        ServiceController<DownloadService> service = download(app, one);
        service.withIntent(command(app, "action_download", two)).startCommand(0, 2);
        Map<String, View> views = service.get().overlayNotifier.views;
        assertTrue(waitFor(10000, () -> service.get().listeners.size() == 2 && !views.isEmpty()));
        // This is a fixed 500 ms pause, and its result is ignored, so a late second window has
        // time to appear.
        waitFor(500, () -> false);
        // The keys are copied while both downloads run, because views changes once they end.
        Set<String> shown = new HashSet<>(views.keySet());
        // The windows must really be added to the window manager, not just kept in the map.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().containsAll(views.values()));
        // Wait for both downloads to end, so the next call starts with no listeners.
        assertTrue("done", waitFor(15000, () -> service.get().listeners.isEmpty()));
        return shown;
    }
}
