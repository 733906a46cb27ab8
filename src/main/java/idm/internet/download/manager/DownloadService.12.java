package idm.internet.download.manager;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask;
import core.BroadcastCallback;
import app.download.DownloadInfoCache;
import app.download.DownloadListener3;
import app.download.DownloadManager;
import app.download.DownloadNotifier;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import core.NoLinksException;
import app.download.RemoteDownloadService;
import app.download.SocialMediaSite;
import app.download.StorageFile;
import core.TorrentEvents;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements BroadcastCallback, TorrentEvents.TorrentEventListener {
    public DownloadNotifier notifier;
    public Timer timer;
    public volatile ServiceBinder binder;
    public ArrayList<DownloadInfo> downloadInfos;
    public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Object> extras = new ConcurrentHashMap<>();
    public final DownloadInfoCache<String, DownloadInfo> infoCache = new DownloadInfoCache<>();
    public final AtomicBoolean serviceStarted = new AtomicBoolean(false);
    public final AtomicBoolean serviceStopping = new AtomicBoolean(false);
    public final AtomicBoolean queueChecking = new AtomicBoolean(false);
    public final AtomicLong lastUpdateTime = new AtomicLong(0L);
    public final AtomicLong lastNotifyTime = new AtomicLong(0L);
    public final AtomicInteger activeTasks = new AtomicInteger(0);
    public final AtomicLong lastCheckTime = new AtomicLong(0L);
    public final Executor executor = Executors.newCachedThreadPool();
    public volatile int currentStartId = -1;
    public final AtomicBoolean monitoring = new AtomicBoolean(false);
    public final TorrentEvents torrentEvents = new TorrentEvents();
    public final ClipboardManager.OnPrimaryClipChangedListener clipboardListener = () -> onClipboardChanged();

    public void fetchLinks(final String youtubeUrl, final SocialMediaSite socialMediaSite, final boolean addToQueue, final boolean silent) {
        // Counts this fetch as running work. It is only decremented in finishTask, 3.5 s after the
        // result is handled, and the service only considers stopping at that point.
        activeTasks.incrementAndGet();

        // Read once on the calling thread. It decides both whether the found links start at once
        // and which count message is shown.
        final boolean nativeNotifications = DownloadUtils.getSettings(this.getApplicationContext()).isAutoStart();
        (new BackgroundTask<Void>() {
            public Throwable exception;

            public int links = 0;

            @Override
            public Void doInBackground() {
                try {
                    final StringBuilder errorMessage = new StringBuilder();
                    final AtomicInteger responseCode = new AtomicInteger(0);
                    // Twitter links are parsed from the URL alone, so no page is fetched. The
                    // empty string keeps the replace below from seeing null.
                    String htmlFile = (socialMediaSite == SocialMediaSite.TWITTER) ? "" :
                            DownloadUtils.fetchPage(youtubeUrl, null, null,
                                    DownloadUtils.getSettings(DownloadService.this.getApplicationContext()).getUserAgent(),
                                    30000, DownloadUtils.getDefaultHeaders(DownloadService.this.getApplicationContext()), null, null, responseCode, errorMessage, null, false, null);
                    // Any positive response code counts as a failure. A 404 becomes
                    // NoLinksException so the user gets the site login hint; other codes report
                    // the collected error text.
                    if (responseCode.get() > 0) {
                        if (responseCode.get() == 404) {
                            exception = new NoLinksException();
                        } else {
                            exception = new Exception(errorMessage.toString());
                        }
                        return null;
                    }
                    // For the other sites an empty page ends the task with no exception and zero
                    // links. onPostExecute then shows the generic zero-count message.
                    if (TextUtils.isEmpty(htmlFile) && socialMediaSite != SocialMediaSite.TWITTER) {
                        return null;
                    }
                    // Turns HTML-escaped quotes back into real quotes before the site parsers read
                    // the page.
                    htmlFile = htmlFile.replace("&quot;", "\"");
                    final StringBuilder resultsSummary = new StringBuilder();
                    final StringBuilder title = new StringBuilder();
                    final Map<String, ?> videoTypes;
                    if (socialMediaSite == SocialMediaSite.TUMBLR) {
                        videoTypes = DownloadUtils.parseTumblrLinks(htmlFile, youtubeUrl);
                    } else if (socialMediaSite == SocialMediaSite.REDDIT) {
                        videoTypes = DownloadUtils.parseRedditLinks(htmlFile, youtubeUrl, title);
                    } else if (socialMediaSite == SocialMediaSite.TWITTER) {
                        videoTypes = DownloadUtils.parseTwitterLinks(youtubeUrl, null);
                    } else {
                        videoTypes = null;
                    }
                    // Both a null result (a site with no parser) and an empty map are reported as
                    // no links.
                    if (videoTypes == null || videoTypes.size() == 0) {
                        throw new NoLinksException();
                    }
                    final List<DownloadInfo> downloadInfos = new ArrayList<>();
                    // Skipped URLs are still counted below, so the title numbers follow each
                    // link's position in the map, not the number of links added.
                    final Set<String> unwantedFormats = DownloadManager.getInstance().getDatabase().getSkippedUrls();
                    // Each entry gets a distinct timestamp one millisecond apart. For example,
                    // three links found at t get t, t+1 and t+2, so sorting by date ascending
                    // keeps the parser's order.
                    long dateAdded = System.currentTimeMillis();
                    int count = 0;
                    for (final String url : videoTypes.keySet()) {
                        ++count;
                        if (unwantedFormats == null || !unwantedFormats.contains(url)) {
                            final DownloadInfo downloadInfo = new DownloadInfo(true)
                                    .ۦۢۡ(DownloadUtils.resolveFolder(
                                            DownloadService.this.getApplicationContext(),
                                            DownloadUtils.getSettings(DownloadService.this.getApplicationContext()).getDownloadFolder(),
                                            7, false));
                            downloadInfo.ۦۧ۬(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).getThreadCount())
                                    .ۦۨ۟(url)
                                    .ۦۧ۟(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).getReferer())
                                    .ۦۡۨ(dateAdded)
                                    .ۦۦۛ(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).getRetryCount())
                                    .ۦۥ۟(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).getUserAgent())
                                    .ۦۦۥ(DownloadUtils.getDefaults(DownloadService.this.getApplicationContext(), false).getSpeedLimit(), true)
                                    .ۦۢۢ(DownloadService.this.getApplicationContext())
                                    .ۦۥۥ(youtubeUrl)
                                    .ۦۧۘ(addToQueue);

                            dateAdded += 1;
                            // Only the Reddit parser fills the title. When several links exist
                            // each one gets a position suffix, for example "Clip - 2"; a single
                            // link uses the bare title.
                            if (title.length() > 0) {
                                downloadInfo.ۦۦۖ((count > 0 && videoTypes.size() > 1) ?
                                        TextUtils.concat(title, " - ", String.valueOf(count)).toString() : title.toString());
                            }
                            // Only rows the database accepts are kept, counted and started.
                            if (DownloadManager.getInstance().getDatabase().addDownload(downloadInfo, null, false)) {
                                downloadInfos.add(downloadInfo);
                            }
                        }
                    }
                    if (downloadInfos.size() > 0) {
                        if (nativeNotifications) {
                            startDownloads(getApplicationContext(), downloadInfos, false, R.id.date_asc);
                        }
                        links = downloadInfos.size();
                        // Sent whenever rows were added, even if they were not started, so lists
                        // showing downloads can refresh.
                        sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED"));
                    } else {
                        if (resultsSummary.length() > 0) {
                            throw new Exception(resultsSummary.toString());
                        }
                    }
                } catch (final Throwable e) {
                    exception = e;
                }

                return null;
            }

            @Override
            public void onPostExecute(final Void result) {
                super.onPostExecute(result);

                // A missing link vibrates by default, but only the three supported sites get the
                // login-and-reboot message.
                if (exception instanceof NoLinksException) {
                    if (DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(true)) {
                        DownloadUtils.vibrate(getApplicationContext(), 200L);
                    }
                    // The silent flag hides the toast only while silent mode is also turned on in
                    // settings. Vibration does not depend on it.
                    if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                        if (socialMediaSite == SocialMediaSite.TUMBLR) {
                            DownloadUtils.showErrorToast(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(R.string.tumblr), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                        } else if (socialMediaSite == SocialMediaSite.REDDIT) {
                            DownloadUtils.showErrorToast(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(R.string.reddit), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                        } else if (socialMediaSite == SocialMediaSite.TWITTER) {
                            DownloadUtils.showErrorToast(getApplicationContext(), TextUtils.concat(getString(R.string.no_download_links), ". ", DownloadUtils.getFormattedString(DownloadService.this, R.string.login_website_x, getString(R.string.twitter), getString(R.string.app_name_browser)), ". ", getString(R.string.reboot_required)));
                        }
                    }
                } else {
                    if (links > 0) {
                        // On success, vibrate only if the downloads were not started or would
                        // start with no delay.
                        if ((DownloadUtils.getSettings(getApplicationContext()).getStartDelay() <= 0L || !nativeNotifications)
                                && DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(false)) {
                            DownloadUtils.vibrate(getApplicationContext(), 200L);
                        }
                        if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                            DownloadUtils.showToast(getApplicationContext(), getString(nativeNotifications ? R.string.n_links_downloaded : R.string.n_links_added, links));
                        }
                    } else if (exception != null && !TextUtils.isEmpty(exception.getMessage())) {
                        if (DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(true)) {
                            DownloadUtils.vibrate(getApplicationContext(), 200L);
                        }
                        if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                            DownloadUtils.showErrorToast(getApplicationContext(), exception.getMessage());
                        }
                    } else {
                        if (DownloadUtils.getSettings(getApplicationContext()).isVibrationEnabled(true)) {
                            DownloadUtils.vibrate(getApplicationContext(), 200L);
                        }
                        if (!silent || !DownloadUtils.getSettings(getApplicationContext()).isSilentModeEnabled()) {
                            DownloadUtils.showErrorToast(getApplicationContext(), getString(nativeNotifications ? R.string.n_links_downloaded : R.string.n_links_added, 0));
                        }
                    }
                }

                // The task stays counted as busy for 3.5 s after the result is shown before it is
                // released.
                JsonHelper.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishTask();
                    }
                }, 3500L);
            }

            // Stopping is requested only when no download has a listener and the info cache is
            // empty. Any error here is swallowed so that releasing the task cannot throw on the
            // handler.
            private void finishTask() {
                try {
                    DownloadService.getTaskCounter(DownloadService.this).decrementAndGet();
                    if (DownloadService.getListeners(DownloadService.this).size() == 0
                            && DownloadService.getInfoCache(DownloadService.this).count() == 0) {
                        DownloadService.stopWhenIdle(DownloadService.this);
                    }
                } catch (final Throwable ignore) {

                }
            }
        }).execute();
    }

    @Override
    public void onConnected() {}

    @Override
    public void onMessage(String message) {}

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * These calls arrive through the remote interface. Each one catches its own errors and returns
     * null, false or an empty list rather than throwing across the process boundary.
     */
    public class ServiceBinder extends RemoteDownloadService.Stub {
        @Override
        public DownloadInfo getDownload(final String id) {
            try {
                // A download with a live listener is read from it first. Otherwise the cached info
                // is used, and an unknown id gives null.
                if (DownloadService.getListeners(DownloadService.this).containsKey(id)) {
                    return DownloadService.getListeners(DownloadService.this).get(id).getInfo();
                } else {
                    return DownloadService.getInfoCache(DownloadService.this).get(id);
                }
            } catch (final Throwable e) {
                return null;
            }
        }

        @Override
        public DownloadInfo getDownloadCopy(final String id) {
            // Returns a separate object built from the stored one, not the live instance. It is
            // null when the id is unknown.
            final DownloadInfo info = this.getDownload(id);
            if (info != null) {
                final DownloadInfo output = info.ۦۖۨ(true);
                output.ۦۚۗ().ۦۚ۟(info.ۦۚۗ().ۦۗۘ());
                output.ۦۚۗ().ۦۙۙ(info.ۦۚۗ().ۦۗۥ());
                return output;
            }

            return null;
        }

        @Override
        public List<DownloadInfo> getActiveDownloads() {
            final List<DownloadInfo> infos = new ArrayList<>();
            try {
                // A failing listener is left out of the result without stopping the loop over the
                // others.
                for (final DownloadListener3 listener : DownloadService.getListeners(DownloadService.this).values()) {
                    try {
                        if (listener.getInfo() != null) {
                            infos.add(listener.getInfo().ۦۖۨ(true));
                        }
                    } catch (final Throwable ignore) {

                    }
                }
            } catch (final Throwable ignore) {
            }
            return infos;
        }

        @Override
        public boolean hasActiveDownloads() {
            // A download counts as active when it has a listener or is still in the info cache.
            return DownloadService.getListeners(DownloadService.this).size() > 0
                    || DownloadService.getInfoCache(DownloadService.this).count() > 0;
        }

        @Override
        public void removeDownloads(final List<String> info) {
            try {
                // A null list means remove everything. The removal handler is told with null, then
                // the whole cache is cleared.
                if (info == null) {
                    if (DownloadService.getRemovalHandler(DownloadService.this) != null) {
                        DownloadService.getRemovalHandler(DownloadService.this).onDownloadsRemoved(null);
                    }
                    DownloadService.getInfoCache(DownloadService.this).clear();
                } else {
                    DownloadService.getRemovalHandler(DownloadService.this).onDownloadsRemoved(info);
                    // Each listed id is dropped from the cache after the handler has been told.
                    for (final String id : info) {
                        DownloadService.getInfoCache(DownloadService.this).remove(id);
                    }
                }
            } catch (final Throwable ignore) {
            }
        }

        @Override
        public boolean checkDownload(final String id) {
            try {
                final DownloadInfo info = this.getDownload(id);
                // False both for an unknown id and for any error thrown while checking.
                return info != null && info.ۦۤۧۗ();
            } catch (final Throwable ignore) {
                return false;
            }
        }

        @Override
        public boolean exportDownload(final String id, final String path, final boolean copyArrays) {
            try {
                final DownloadInfo info = this.getDownload(id);
                if (info != null) {
                    if (copyArrays) {
                        final DownloadInfo output = info.ۦۖۨ(true);
                        output.ۦۚۗ().ۦۚ۟(info.ۦۚۗ().ۦۗۘ());
                        output.ۦۚۗ().ۦۙۙ(info.ۦۚۗ().ۦۗۥ());
                        return (new StorageFile(path)).writeBytes(DownloadUtils.getGson().toJson(output).getBytes());
                    } else {
                        return (new StorageFile(path)).writeBytes(DownloadUtils.getGson().toJson(info).getBytes());
                    }
                }
            } catch (final Throwable ignore) {
            }
            return false;
        }
    }

    public class DownloadListener2 implements DownloadListener3 {
        public final Context context;
        public final DownloadInfo info;

        public final Handler handler;
        public Runnable callback;

        /**
         * Each listener starts its own named handler thread, so its callbacks run off the main
         * thread and one download's callbacks do not wait on another's.
         */
        public DownloadListener2(final DownloadInfo info, final Context context) {
            this.context = context;
            this.info = info;

            final HandlerThread handlerThread = new HandlerThread("DownloadCallBack-" + info.ۦۘ۬());
            handlerThread.start();

            this.handler = new Handler(handlerThread.getLooper());
        }
    }

}
