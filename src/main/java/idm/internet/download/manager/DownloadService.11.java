package idm.internet.download.manager;

import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import app.download.JsonHelper;
import app.download.TorrentEventListener;
import app.download.MediaLink;
import app.download.DownloadUtils;
import app.download.SocialMediaSite;
import app.download.CryptoInfo;
import common.NoLinksException;
import app.download.DownloadListener3;
import app.download.DownloadManager;
import app.download.BackgroundTask;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {

    public DownloadNotifier notifier;
    public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> pendingKeys = new ConcurrentHashMap<>();
    public final AtomicBoolean running = new AtomicBoolean(false), stopped = new AtomicBoolean(false);
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicLong lastUpdate = new AtomicLong(0);
    public volatile DownloadBinder binder;
    public final AtomicInteger pendingCount = new AtomicInteger(0);
    public final AtomicLong lastRefresh = new AtomicLong(0);


    /**
     * Refreshes the notification before any task is started, then starts up to the thread count
     * configured in the download manager.
     */
    public final void startDownloads(int resId) {
        updateNotification(false);
        startTasks(resId, DownloadManager.getInstance().getThreadCount(getApplicationContext()), false, false);
    }

    public void addSiteLink(String url, SocialMediaSite site, boolean silent, boolean quiet) {
        // Counts this request as pending until finish() runs, so the service is not stopped while
        // links are still being resolved in the background.
        pendingCount.incrementAndGet();
        boolean startNow = DownloadUtils.getAppSettings(getApplicationContext()).isStartNow();
        new BackgroundTask<Void>() {
            public int count = 0;
            public Throwable error;

            @Override
            public Void doInBackground() {
                try {
                    // Pinterest and Google image links have their own resolvers; every other site
                    // goes through getMediaLink. A null result is reported as "no links" rather
                    // than as an error.
                    MediaLink mediaLink = site == SocialMediaSite.PINTEREST ? DownloadUtils.getPinterestMedia(url, null) : (site == SocialMediaSite.GOOGLE_APP_IMAGE ? DownloadUtils.getGoogleImageMedia(url, null) : DownloadUtils.getMediaLink(url, null, true));
                    if (mediaLink == null) {
                        throw new NoLinksException();
                    }
                    Set<String> keys = DownloadManager.getInstance().getDatabase().getKeys();
                    DownloadInfo di = null;
                    // A URL already stored in the database is skipped without error, leaving count
                    // at 0, so the user sees the "0 links" result. A null key set means no
                    // duplicate check is made.
                    if (keys == null || !keys.contains(mediaLink.getUrl())) {
                        di = new DownloadInfo(true).ۦۢۡ(DownloadUtils.resolveFolder(getApplicationContext(), DownloadUtils.getAppSettings(getApplicationContext()).getDownloadDir(), 7, false));
                        di.ۦۧ۬(DownloadUtils.getDownloadSettings(getApplicationContext(), false).isCreateSubfolder())
                                .ۦۨ۟(mediaLink.getUrl()).ۦۧ۟(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getUserAgent()).ۦۧۘ(silent)
                                .ۦۦۛ(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getCookies())
                                .ۦۥ۟(DownloadUtils.getDownloadSettings(getApplicationContext(), false).isWifiOnly())
                                .ۦۦۥ(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getDefaultThreads(), true).ۦۢۢ(getApplicationContext()).ۦۥۥ(mediaLink.getFileName()).ۦۦۗ(mediaLink.getTitle());
                        if (!startNow) {
                            di.ۦۦۖ(mediaLink.getTitle());
                        }
                        // If the database refuses the task, di is cleared so the task is neither
                        // started nor counted.
                        if (!DownloadManager.getInstance().getDatabase().addTask(di, null)) {
                            di = null;
                        }
                        if (di != null) {
                            if (startNow) {
                                startDownloadInternal(DownloadService.this, di, true);
                            }
                            count++;
                        }
                    }
                } catch (Throwable e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The order of branches matters. "No links" comes first, then a success count,
                // then any other error that has a message, and last a plain "0 links" result. An
                // error without a message falls through to that last case.
                if (error instanceof NoLinksException) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    // The message is hidden only when the caller asks for quiet and quiet mode is
                    // also on in the app settings. Either one being false is enough to show it.
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        // Any site other than Pinterest or Google is named as TikTok in the login
                        // hint.
                        int resId = site == SocialMediaSite.PINTEREST ? R.string.pinterest : (site == SocialMediaSite.GOOGLE_APP_IMAGE ? R.string.google : R.string.tiktok);
                        DownloadUtils.showMessage(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(resId), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                    }
                } else if (count > 0) {
                    // The short wait uses shouldPause(false) and happens only when no download has
                    // ever run or the links were only queued. The failure branches check
                    // shouldPause(true) instead.
                    if ((DownloadUtils.getAppSettings(getApplicationContext()).getLastDownloadTime() <= 0 || !startNow) && DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(false)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, count));
                    }
                } else if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showMessage(getApplicationContext(), error.getMessage());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!quiet || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, 0));
                    }
                }
                // finish() runs 3.5 s later, so the result message stays up before the service may
                // stop itself.
                JsonHelper.getInstance().postDelayed(() -> finish(), 3500);
            }

            // Releases this request and stops the service once nothing is left running.
            private void finish() {
                try {
                    // Releases the count taken at the start. The service is stopped only when no
                    // task is active and the binder also reports none.
                    getPendingCount(DownloadService.this).decrementAndGet();
                    if (getActiveTasks(DownloadService.this).size() == 0 && getBinder(DownloadService.this).getActiveCount() == 0) {
                        checkStop(DownloadService.this);
                    }
                } catch (Throwable ignored) {
                }
            }
        }.execute();
    }

    public void addLinks(String links, boolean silent) {
        // Counts this request as pending. See addSiteLink for how the count is released.
        pendingCount.incrementAndGet();
        boolean startNow = DownloadUtils.getAppSettings(getApplicationContext()).isStartNow();
        new BackgroundTask<Void>() {
            public int count = 0;
            public Throwable error;

            @Override
            public Void doInBackground() {
                try {
                    boolean subfolder = DownloadUtils.getDownloadSettings(getApplicationContext(), false).isCreateSubfolder();
                    boolean wifi = DownloadUtils.getDownloadSettings(getApplicationContext(), false).isWifiOnly();
                    DownloadInfo di;
                    String downloadDir = DownloadUtils.getAppSettings(getApplicationContext()).getDownloadDir();
                    List<DownloadInfo> dil = new ArrayList<>();
                    // The raw links text can expand into several entries. A null or empty list is
                    // treated as "no links".
                    List<CryptoInfo> cryptoInfos = DownloadUtils.getCryptoList(DownloadService.this, links, wifi, null);
                    if (cryptoInfos == null || cryptoInfos.size() == 0) {
                        throw new NoLinksException();
                    }
                    Set<String> keys = DownloadManager.getInstance().getDatabase().getKeys();
                    // Each new task gets its own timestamp, one millisecond apart. For example,
                    // with three links and a start of 1000 they get 1000, 1001 and 1002, which
                    // keeps the date_asc order used below the same as the input order.
                    long createdAt = System.currentTimeMillis();
                    for (CryptoInfo cryptoInfo : cryptoInfos) {
                        // Entries whose URL is already stored are skipped, and skipped entries do
                        // not use up a timestamp.
                        if (keys != null && keys.contains(cryptoInfo.getUrl())) {
                            continue;
                        }
                        di = new DownloadInfo(true)
                                .ۦۢۡ(downloadDir + "/" + cryptoInfo.getFileName());
                        di.ۦۧ۬(subfolder)
                                .ۦۨ۟(cryptoInfo.getUrl())
                                .ۦۨ۠(cryptoInfo.getName())
                                .ۦۧۜ(true)
                                .ۦۤ۫(cryptoInfo.getFileSize())
                                .ۦۦۜ(cryptoInfo.getSize())
                                .ۦۥۥ(cryptoInfo.getUrl())
                                .ۦۨ۠(DownloadUtils.getFileName(cryptoInfo.getSize(), null))
                                .ۦۧ۟(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getUserAgent())
                                .ۦۦۛ(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getCookies())
                                .ۦۥ۟(wifi)
                                .ۦۡۨ(createdAt++)
                                .ۦۦۥ(DownloadUtils.getDownloadSettings(getApplicationContext(), false).getDefaultThreads(), true).ۦۢۢ(getApplicationContext())
                                .ۦۡۜ(DownloadUtils.encryptParams(DownloadUtils.createParams("key", cryptoInfo.getKey(), "iv", cryptoInfo.getIv())));
                        // The size text is worked out from the DownloadInfo itself, so this must
                        // run after the fields above are set.
                        di.ۦۦۜ(DownloadUtils.getSizeText(getApplicationContext(), di, false));
                        // Only tasks the database accepted are counted and started.
                        if (DownloadManager.getInstance().getDatabase().insertTask(di, null, false)) {
                            dil.add(di);
                        }
                    }
                    if (dil.size() > 0) {
                        if (startNow) {
                            // The new tasks start together, ordered by their creation time, only
                            // when the settings say to start at once. Otherwise they stay queued.
                            insertDownloads(getApplicationContext(), dil, false, R.id.date_asc);
                        }
                        count = dil.size();
                        // The insert broadcast is sent only when at least one row was added.
                        sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED"));
                    }
                } catch (Throwable e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error instanceof NoLinksException) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    // Here the silent flag also acts as the quiet request. The message is hidden
                    // only when it is set and quiet mode is on.
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showMessage(getApplicationContext(), getString(R.string.no_download_links));
                    }
                } else if (count > 0) {
                    if ((DownloadUtils.getAppSettings(getApplicationContext()).getLastDownloadTime() <= 0 || !startNow) && DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(false)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, count));
                    }
                } else if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showMessage(getApplicationContext(), error.getMessage());
                    }
                } else {
                    if (DownloadUtils.getAppSettings(getApplicationContext()).shouldPause(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    if (!silent || !DownloadUtils.getAppSettings(getApplicationContext()).isQuiet()) {
                        DownloadUtils.showResultMessage(getApplicationContext(), getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, 0));
                    }
                }
                // Same delayed release as in addSiteLink.
                JsonHelper.getInstance().postDelayed(() -> finish(), 3500);
            }

            // Releases this request and stops the service once nothing is left running.
            private void finish() {
                try {
                    getPendingCount(DownloadService.this).decrementAndGet();
                    if (getActiveTasks(DownloadService.this).size() == 0 && getBinder(DownloadService.this).getActiveCount() == 0) {
                        checkStop(DownloadService.this);
                    }
                } catch (Throwable ignored) {
                }
            }
        }.execute();
    }
}
