package idm.internet.download.manager;

import acr.browser.lightning.activity.BrowserLauncherInternal;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.TorrentInfo;
import app.download.DownloadRecord;
import app.download.BroadcastHelper;
import app.download.DownloadNotifier;
import common.JsonUtils;
import app.download.TorrentEventListener;
import common.TaskScheduler;
import common.ThreadMap;
import common.AppSettings;
import common.M3u8Segment;
import app.download.ConnectTask;
import common.DeviceConfig;
import app.download.DownloadListener3;
import common.DownloadError;
import common.DatabaseHolder;
import app.download.TorrentLoader;
import app.download.FetchCallback;
import common.DownloadFile2;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadService extends Service implements TorrentEventListener, BroadcastHelper.Callback {

    public PowerManager.WakeLock wakeLock;

    public WifiManager.WifiLock wifiLock;

    public DownloadNotifier notifier;

    public Timer timer;

    public volatile DeviceConfig deviceConfig;

    public Integer pendingId;

    public volatile DeviceConfig deviceConfigBackup;

    public volatile DownloadBinder binder;

    public Timer watchdogTimer;

    public final ConcurrentHashMap<String, DownloadListener3> listeners = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    public final ThreadMap<String, DownloadInfo> downloadInfos = new ThreadMap<>();

    public final AtomicBoolean initialized = new AtomicBoolean(false);

    public final AtomicBoolean running = new AtomicBoolean(false);

    public final AtomicBoolean loading = new AtomicBoolean(false);

    public final AtomicBoolean closed = new AtomicBoolean(false);

    public final AtomicLong totalBytes = new AtomicLong(0L);

    public final AtomicLong downloadedBytes = new AtomicLong(0L);

    public final AtomicInteger activeTasks = new AtomicInteger(0);

    public final AtomicInteger pendingTasks = new AtomicInteger(0);

    public final AtomicLong lastTick = new AtomicLong(0L);

    public final Executor executor = Executors.newCachedThreadPool();

    public final AtomicBoolean stopRequested = new AtomicBoolean(false);

    public final AtomicLong startTime = new AtomicLong(0L);

    public volatile int priority = -1;

    public final AtomicBoolean active = new AtomicBoolean(false);

    public final ExecutorService threadPool = Executors.newCachedThreadPool();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final AtomicBoolean started = new AtomicBoolean(false);

    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    public final ClipboardManager.OnPrimaryClipChangedListener clipboardListener = () -> onClipboardChanged();

    /**
     * Queues each link in urls on the thread pool. fileNames is matched to urls by index and may
     * be shorter; links past its end get a null name. Each link raises activeTasks by one. That
     * count is lowered exactly once on each path: when the link is skipped, from the connect or
     * torrent callbacks, or after the 3500 ms delay that follows a message. When activeTasks drops
     * and no listeners or download infos remain, the service checks whether it can stop.
     */
    public void startTask(List<String> urls, List<String> fileNames, String cookies, String referrer, String headers,
            boolean isTorrent, String userAgent, boolean secureUri, boolean silent) {
        try {
            // This outer count is held for the whole loop and released in the finally block, so
            // the service cannot be judged idle while later links in the list are still being
            // queued.
            activeTasks.incrementAndGet();
            // messages are only shown when a single link is added
            boolean single = urls.size() <= 1;
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                String fileName = i < fileNames.size() ? fileNames.get(i) : null;
                // This is the per-link count. Every branch below must lower it once. Otherwise the
                // service never reaches the idle check, or reaches it early if it is lowered
                // twice.
                activeTasks.incrementAndGet();
                try {
                    // An empty entry is dropped right away. It must give back its own count here,
                    // because no task or callback will run for it.
                    if (DownloadUtils.isEmpty(url)) {
                        activeTasks.decrementAndGet();
                        if (this.listeners.size() == 0 && this.downloadInfos.getCount() == 0) {
                            checkIdle();
                        }
                        continue;
                    }
                    try {
                        // The scheme decides how the link is read. A magnet link is always treated
                        // as a torrent. A file link is reduced to its path. A content link is
                        // replaced by the name resolved from the Uri. In the last two cases, a
                        // name ending in .torrent marks the link as a torrent. Any error while
                        // parsing is ignored, and the link goes on as it stands.
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme() != null) {
                            if (uri.getScheme().equalsIgnoreCase("magnet")) {
                                isTorrent = true;
                            } else if (uri.getScheme().equalsIgnoreCase("file")) {
                                url = uri.getPath();
                                if (!DownloadUtils.isEmpty(url) && url.toLowerCase().endsWith(".torrent")) {
                                    isTorrent = true;
                                }
                            } else if (uri.getScheme().equalsIgnoreCase("content")) {
                                url = DownloadFile2.getFileNameFromUri(getApplicationContext(), uri);
                                if (!DownloadUtils.isEmpty(url) && url.toLowerCase().endsWith(".torrent")) {
                                    isTorrent = true;
                                }
                            }
                        } else {
                            DownloadFile2 file = new DownloadFile2(url);
                            if (file.isValidPath()
                                    && (file.isFile() && file.getFileName().toLowerCase().endsWith(".torrent"))) {
                                isTorrent = true;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // Checked again because resolving a file or content Uri can leave url empty.
                    // An empty result is dropped with the same count release as above.
                    if (DownloadUtils.isEmpty(url)) {
                        activeTasks.decrementAndGet();
                        if (this.listeners.size() == 0 && this.downloadInfos.getCount() == 0) {
                            checkIdle();
                        }
                        continue;
                    }
                    // Values that apply to every link are set first: cookies, secure flag, user
                    // agent, referrer, headers, folder, and the values read from the settings
                    // object. The connect result later overwrites the fields it reports.
                    DownloadInfo info = new DownloadInfo(true);
                    info.ۦۢۨ(cookies).ۦۧۘ(secureUri);
                    info.ۦۡۡ(userAgent);
                    info.ۦۨۗ(referrer);
                    info.ۦۥۥ(headers);
                    info.ۦۢۡ(AppSettings.resolveFolder(getApplicationContext(),
                            AppSettings.getPrefs(getApplicationContext()).getPath(), 7, false));
                    info.ۦۧ۬(AppSettings.getSettings(getApplicationContext(), false).getName())
                            .ۦۨ۟(url)
                            .ۦۧ۟(AppSettings.getSettings(getApplicationContext(), false).getCount())
                            .ۦۦۛ(AppSettings.getSettings(getApplicationContext(), false).getTimeout())
                            .ۦۥ۟(AppSettings.getSettings(getApplicationContext(), false).getRetries())
                            .ۦۦۥ(AppSettings.getSettings(getApplicationContext(), false).getBuffer(), true)
                            .ۦۢۢ(getApplicationContext());
                    // Links already known to be torrents get the torrent folder (kind 8) and a
                    // Torrent object before any network access. This routes them to the loader
                    // further down instead of the connect task.
                    if (isTorrent) {
                        Torrent torrent = new Torrent();
                        torrent.ۦۚۧ(AppSettings.getPrefs(getApplicationContext()).getSavePath());
                        info.ۦۢۡ(AppSettings.resolveFolder(getApplicationContext(),
                                AppSettings.getPrefs(getApplicationContext()).getPath(), 8, false));
                        info.ۦۨۜ(torrent);
                    }
                    // Shared by the early torrent path and by a connect response that turns out to
                    // be a torrent file. Every outcome ends by lowering activeTasks after 3500 ms,
                    // so the count is released whether the fetch succeeds, fails, or finds a
                    // duplicate hash.
                    FetchCallback torrentCallback = new FetchCallback() {
                        @Override
                        public void onResult(String url, String hash, TorrentInfo torrentInfo, String name,
                                long size, String[] files, FetchCallback.Status result, String error) {
                            if (result == FetchCallback.Status.SUCCESS) {
                                // A hash already stored in the database is not added a second
                                // time. The user is told only when a single link was added and
                                // silent mode does not hide it.
                                if (!DownloadUtils.isEmpty(hash)
                                        && DatabaseHolder.getInstance().getDao().hasTorrent(hash)) {
                                    JsonUtils.getInstance().post(() -> {
                                        if (single) {
                                            if (AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(true)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                DownloadUtils.showToast(DownloadService.this.getApplicationContext(),
                                                        DownloadService.this.getString(R.string.torrent_exists));
                                            }
                                        }
                                        // The count is released after a delay rather than at once.
                                        // This keeps the service alive while the message is still
                                        // showing.
                                        JsonUtils.getInstance().postDelayed(() -> {
                                            try {
                                                DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                                if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                        && DownloadService.getDownloadInfos(DownloadService.this)
                                                        .getCount() == 0) {
                                                    DownloadService.stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                } else {
                                    // The fetched metadata replaces the connect-time values: url,
                                    // name, size and hash. The torrent type and folder are set
                                    // again, because this callback can also be reached from a
                                    // plain HTTP response.
                                    info.ۦۨ۟(url);
                                    info.ۦۦۜ(name);
                                    info.ۦۤ۫(size);
                                    info.ۦۚۗ().ۦۙۡ(hash);
                                    info.ۦۨ۠(8);
                                    info.ۦۚۗ().ۦۚۧ(AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                            .getSavePath());
                                    info.ۦۢۡ(AppSettings.resolveFolder(DownloadService.this.getApplicationContext(),
                                            AppSettings.getPrefs(DownloadService.this.getApplicationContext()).getPath(),
                                            8, false));
                                    // The record is stored before the download starts, so the
                                    // started task finds a saved entry. The delayed setting
                                    // decides between starting through the skip-editor route and
                                    // starting directly.
                                    DatabaseHolder.getInstance().getDao().insert(info, false, single);
                                    if (AppSettings.getPrefs(DownloadService.this.getApplicationContext()).isDelayed()) {
                                        DownloadService.startWithSkipEditor(DownloadService.this, info, true);
                                    } else {
                                        DownloadService.startDownload(DownloadService.this, info);
                                    }
                                    JsonUtils.getInstance().post(() -> {
                                        if (single) {
                                            // The short pause runs only when no positive delay is
                                            // in effect, or the delayed mode is off, and the flag
                                            // is set.
                                            if ((AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .getDelay() <= 0L
                                                    || !AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isDelayed())
                                                    && AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(false)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                if (AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                        .isDelayed()) {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.downloading_file,
                                                            info.ۦۘ۟()));
                                                } else {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.added_file,
                                                            info.ۦۘ۟()));
                                                }
                                            }
                                        }
                                        JsonUtils.getInstance().postDelayed(() -> {
                                            try {
                                                DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                                if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                        && DownloadService.getDownloadInfos(DownloadService.this)
                                                        .getCount() == 0) {
                                                    DownloadService.stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                }
                            } else {
                                // A failed torrent fetch shows the error text it was given. It
                                // still releases the count after the same delay.
                                JsonUtils.getInstance().post(() -> {
                                    if (single) {
                                        if (AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                .isFlag(true)) {
                                            DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                        }
                                        if (!silent || !AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                .isSilent()) {
                                            DownloadUtils.showToast(DownloadService.this.getApplicationContext(), error);
                                        }
                                    }
                                    JsonUtils.getInstance().postDelayed(() -> {
                                        try {
                                            DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                            if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                    && DownloadService.getDownloadInfos(DownloadService.this)
                                                    .getCount() == 0) {
                                                DownloadService.stopIfIdle(DownloadService.this);
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }, 3500L);
                                });
                            }
                        }
                    };
                    TaskScheduler.ResponseListener listener = new TaskScheduler.ResponseListener() {

                        @Override
                        public boolean isDataUsageExceededLimitInCurrentSession() {
                            return DownloadService.this.isDataUsageExceededLimitInCurrentSession();
                        }

                        @Override
                        public boolean isLowBattery(Context context) {
                            return DownloadService.this.isLowBattery(context);
                        }

                        // Canceling or pausing a connect ends the link with no further callback.
                        // The count is released here directly, with no delay.
                        @Override
                        public void onConnectCanceled() {
                            DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                            if (DownloadService.getListeners(DownloadService.this).size() == 0
                                    && DownloadService.getDownloadInfos(DownloadService.this).getCount() == 0) {
                                DownloadService.stopIfIdle(DownloadService.this);
                            }
                        }

                        @Override
                        public void onConnectPaused() {
                            DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                            if (DownloadService.getListeners(DownloadService.this).size() == 0
                                    && DownloadService.getDownloadInfos(DownloadService.this).getCount() == 0) {
                                DownloadService.stopIfIdle(DownloadService.this);
                            }
                        }

                        @Override
                        public void onM3u8Connected(List<M3u8Segment> segments, long index, int count,
                                String pathname, int position, int length) {
                            // Only the first segment is passed on. An empty or null list is
                            // ignored and nothing is released here.
                            if (segments != null && segments.size() > 0) {
                                M3u8Segment target = segments.get(0);
                                onConnected(target.getUrl(true), target.getFileName(true), referrer, index,
                                        target.getCookies(), target.getSize(), target.getHash(),
                                        target.getMime(), target.getReferrer(), null, target.getCount(),
                                        true, null, count, pathname, position, length, null, target.getPeers(),
                                        target.getCode(), false, target.getFlag(), target.getState(),
                                        target.getRange(), target.getTitle(), target.getType(),
                                        target.getEnd(), null, null);
                            }
                        }

                        @Override
                        public void onConnected(String url, String physicalPath, String referrer,
                                long length, long contentLength, boolean resumable, String fileName, int downloadType,
                                String mime, String hashMd5, ArrayList<ThreadInfo> threadInfos,
                                boolean m3u8, String headers, int httpTimeout, String cookies, int mode,
                                int multiThreading, String extra, boolean live, double fileRatio,
                                boolean unsupportedResponseCode, boolean autoCheck, boolean staySubscribePage,
                                int buffer, String remoteStatLength, String userAgent, boolean resume,
                                String saveName, String type) {
                            info.ۦۨ۟(url).ۦۢۨ(cookies);
                            info.ۦۡ۟(physicalPath);
                            info.ۦۢۤ(hashMd5);
                            info.ۦۨۗ(referrer);
                            info.ۦۨ۠(downloadType).ۦۢ۫(live).ۦۧ۠(fileRatio).ۦۤۡ(m3u8)
                                    .ۦۥۜ(remoteStatLength).ۦۡۡ(userAgent).ۦۤ۟(resume).ۦۥۖ(saveName)
                                    .ۦۡۜ(type);
                            if (!TextUtils.isEmpty(headers)) {
                                info.ۦۥۥ(headers);
                            }
                            info.ۦۨۙ(httpTimeout).ۦۤ۠(mode).ۦۧۖ(multiThreading);
                            info.ۦۤۤ(autoCheck).ۦۦۨ(staySubscribePage).ۦۨۚ(buffer);
                            // A response whose name ends in .torrent, or whose MIME type is
                            // application/x-bittorrent, is sent to the torrent loader instead of
                            // being saved as a plain file. This only happens when torrent support
                            // is enabled.
                            if (DownloadUtils.isTorrentEnabled() && (!DownloadUtils.isEmpty(fileName)
                                    && fileName.toLowerCase().endsWith(".torrent")
                                    || !DownloadUtils.isEmpty(mime)
                                    && mime.equalsIgnoreCase("application/x-bittorrent"))) {
                                // The torrent setup is added only if the info was not already set
                                // up as a torrent before the connect. This avoids replacing a
                                // Torrent object made earlier.
                                if (!info.ۦ۠ۡ()) {
                                    Torrent torrent1 = new Torrent();
                                    torrent1.ۦۚۧ(AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                            .getSavePath());
                                    info.ۦۨ۠(8);
                                    info.ۦۢۡ(AppSettings.resolveFolder(DownloadService.this.getApplicationContext(),
                                            AppSettings.getPrefs(DownloadService.this.getApplicationContext()).getPath(),
                                            8, false));
                                    info.ۦۨۜ(torrent1);
                                }
                                TorrentLoader loader = new TorrentLoader(DownloadService.this, info.ۦۛ۟(),
                                        info.ۦۙۡ(), info.ۦۚۗ().ۦۗۗ(), torrentCallback, info.ۦ۠ۥ()).setRetry(true);
                                DownloadService.getExecutorService(DownloadService.this).execute(loader);
                            } else {
                                // A folder is chosen only when none is set yet. An empty path in
                                // the preferences falls back to the default folder.
                                if (DownloadUtils.isEmpty(info.ۦۘ۟())) {
                                    if (DownloadUtils.isEmpty(AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                            .getPath())) {
                                        info.ۦۢۡ(AppSettings.resolveFolder(DownloadService.this.getApplicationContext(),
                                                AppSettings.getDefaultFolder(), info.ۦۛۥ(), info.ۦ۟ۖ()));
                                    } else {
                                        info.ۦۢۡ(AppSettings.resolveFolder(DownloadService.this.getApplicationContext(),
                                                AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                .getPath(), info.ۦۛۥ(), info.ۦ۟ۖ()));
                                    }
                                }
                                info.ۦۡۦ(true, false);
                                info.ۦۦۜ(fileName);
                                info.ۦۤ۬ۗ(resumable);
                                info.ۦۤ۫(contentLength);
                                info.ۦۧۜ(resumable);
                                info.ۦۢۥ(mime);
                                // Each thread entry is updated from the info before the entries
                                // are handed on with it.
                                if (threadInfos != null) {
                                    for (ThreadInfo threadInfo : threadInfos) {
                                        threadInfo.O(info.ۦۛۦ());
                                    }
                                }
                                // linkExists checks the database for this url. fileExists checks
                                // the target file. confirm is true when the link exists and either
                                // mode 0 is set, or mode 1 is set and the alternate value is not
                                // valid.
                                boolean linkExists = DatabaseHolder.getInstance().hasLink(url);
                                boolean fileExists = info.ۦۖۡ(new DownloadRecord(), 0L);
                                boolean alternate = DownloadUtils.isValid(info.ۦۗ۠());
                                boolean confirm = linkExists
                                        && (AppSettings.getPrefs(DownloadService.this.getApplicationContext()).getMode(0)
                                        || AppSettings.getPrefs(DownloadService.this.getApplicationContext()).getMode(1)
                                        && !alternate);
                                // The editor screen is opened only when exactly one link was
                                // given. For a batch, an existing link is skipped and an existing
                                // file is renamed, so nothing is asked of the user.
                                if (urls.size() == 1 && (confirm || fileExists
                                        && AppSettings.getPrefs(DownloadService.this.getApplicationContext()).getMode(2))) {
                                    Intent intent = new Intent(DownloadService.this.getApplicationContext(),
                                            DownloaderForSkipEditor.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(url))
                                            .putExtra("secure_uri", secureUri);
                                    intent.putExtra("extra_download_info", info);
                                    intent.putExtra("extra_thread_infos", threadInfos);
                                    intent.putExtra("extra_download_link_exists", linkExists);
                                    // When the prompt comes from a duplicate link, this extra
                                    // carries the alternate check. Otherwise it carries the file
                                    // check.
                                    intent.putExtra("extra_file_exists", confirm ? alternate : fileExists);
                                    intent.putExtra("extra_download_file", true);
                                    DownloadService.startActivityFromService(DownloadService.this, intent);
                                    JsonUtils.getInstance().postDelayed(() -> {
                                        try {
                                            DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                            if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                    && DownloadService.getDownloadInfos(DownloadService.this)
                                                    .getCount() == 0) {
                                                DownloadService.stopIfIdle(DownloadService.this);
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }, 3500L);
                                } else if (linkExists) {
                                    JsonUtils.getInstance().post(() -> {
                                        if (single) {
                                            if (AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(true)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                DownloadUtils.showToast(DownloadService.this.getApplicationContext(),
                                                        DownloadService.this.getString(R.string.download_exists));
                                            }
                                        }
                                        JsonUtils.getInstance().postDelayed(() -> {
                                            try {
                                                DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                                if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                        && DownloadService.getDownloadInfos(DownloadService.this)
                                                        .getCount() == 0) {
                                                    DownloadService.stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                } else {
                                    // An existing target file is not overwritten. The record gets
                                    // a unique name before it is stored.
                                    if (fileExists) {
                                        info.ۦۦۜ(AppSettings.getUniqueFileName(DownloadService.this.getApplicationContext(),
                                                info, true));
                                    }
                                    DatabaseHolder.getInstance().getDao().insert(info, false, single);
                                    if (AppSettings.getPrefs(DownloadService.this.getApplicationContext()).isDelayed()) {
                                        DownloadService.startWithSkipEditor(DownloadService.this, info, true);
                                    } else {
                                        DownloadService.startDownload(DownloadService.this, info);
                                    }
                                    JsonUtils.getInstance().post(() -> {
                                        if (single) {
                                            if ((AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .getDelay() <= 0L
                                                    || !AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isDelayed())
                                                    && AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(false)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                            }
                                            if (!silent || !AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isSilent()) {
                                                if (AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                        .isDelayed()) {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.downloading_file,
                                                            info.ۦۘ۟()));
                                                } else {
                                                    DownloadUtils.showNotification(DownloadService.this.getApplicationContext(),
                                                            DownloadService.this.getString(R.string.added_file,
                                                            info.ۦۘ۟()));
                                                }
                                            }
                                        }
                                        JsonUtils.getInstance().postDelayed(() -> {
                                            try {
                                                DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                                if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                        && DownloadService.getDownloadInfos(DownloadService.this)
                                                        .getCount() == 0) {
                                                    DownloadService.stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                    });
                                }
                            }
                        }

                        @Override
                        public void onConnectFailed(DownloadError error, int code, long current) {
                            JsonUtils.getInstance().post(() -> {
                                // For code 117 with the browser setting on, the link is opened in
                                // the in-app browser instead of showing an error. The browser
                                // opens only for a single link, but the count is still released
                                // after the delay either way. The return skips the toast below.
                                if (code == 117) {
                                    if (AppSettings.getPrefs(DownloadService.this.getApplicationContext()).isBrowser()) {
                                        if (single) {
                                            if (AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                    .isFlag(true)) {
                                                DownloadUtils.vibrate(DownloadService.this.getApplicationContext(),
                                                        AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                                        .getPauseDelay());
                                            }
                                            DownloadService.startActivityFromService(DownloadService.this,
                                                    new Intent(DownloadService.this.getApplicationContext(),
                                                    BrowserLauncherInternal.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    .putExtra("extra_called_from_within_app", true)
                                                    .putExtra("extra_download_info_list",
                                                    new ArrayList<>(Collections.singletonList(info.ۦۖۨ(true)))));
                                        }
                                        JsonUtils.getInstance().postDelayed(() -> {
                                            try {
                                                DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                                if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                        && DownloadService.getDownloadInfos(DownloadService.this)
                                                        .getCount() == 0) {
                                                    DownloadService.stopIfIdle(DownloadService.this);
                                                }
                                            } catch (Throwable ignored) {
                                            }
                                        }, 3500L);
                                        return;
                                    }
                                    if (single && AppSettings.getPrefs(DownloadService.this.getApplicationContext())
                                            .isFlag(true)) {
                                        DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                    }
                                } else if (single
                                        && AppSettings.getPrefs(DownloadService.this.getApplicationContext()).isFlag(true)) {
                                    DownloadUtils.vibrate(DownloadService.this.getApplicationContext(), 200L);
                                }
                                // The error text is rendered from HTML before being shown as a
                                // toast.
                                if (single && (!silent
                                        || !AppSettings.getPrefs(DownloadService.this.getApplicationContext()).isSilent())) {
                                    DownloadUtils.showToast(DownloadService.this.getApplicationContext(),
                                            Html.fromHtml(error.getMessage(DownloadService.this, false, current, info)));
                                }
                                JsonUtils.getInstance().postDelayed(() -> {
                                    try {
                                        DownloadService.getActiveTasks(DownloadService.this).decrementAndGet();
                                        if (DownloadService.getListeners(DownloadService.this).size() == 0
                                                && DownloadService.getDownloadInfos(DownloadService.this)
                                                .getCount() == 0) {
                                            DownloadService.stopIfIdle(DownloadService.this);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }, 3500L);
                            });
                        }

                        // These callbacks are not needed while only adding links, so they are left
                        // empty.
                        @Override
                        public void onConnectTorrent(String callId) {
                        }

                        @Override
                        public void onConnecting() {
                        }

                        @Override
                        public void onCreateFile(long localLength, long contentLength) {
                        }

                        @Override
                        public void onResourcesNotFetched(int contentLength, Set<String> urls, boolean needInit) {
                        }

                        @Override
                        public void onResponse(String url, int level, int count, int total, String path,
                                String referrer, String thisUrl, String lastModifiedTime, String mime, String status,
                                long time, boolean okay, String remoteFilename, String localName,
                                List<M3u8Segment> segments, String range, boolean head, String folder, int retries,
                                int buffer, int limit, String saveName, boolean cancelled, String lastUrl,
                                String title) {
                        }
                    };
                    // A link that is already a torrent skips the connect task, because its
                    // metadata comes from the loader. The count is released through
                    // torrentCallback, so continue must not release it here.
                    if (DownloadUtils.isTorrentEnabled() && info.ۦ۠ۡ()) {
                        TorrentLoader loader = new TorrentLoader(this, info.ۦۛ۟(), info.ۦۙۡ(), info.ۦۚۗ().ۦۗۗ(),
                                torrentCallback, info.ۦ۠ۥ()).setRetry(true);
                        threadPool.execute(loader);
                        continue;
                    }
                    // Retry is off for the first connect. A failure is reported through
                    // onConnectFailed instead of being retried.
                    ConnectTask task = new ConnectTask(this, null, info.ۦۛ۟(), info.ۦۗۥ(), info.ۦۗۘ(), info.ۦۛۤ(),
                            info.ۦۙۥ(), listener, info.ۦۛۡ(), info.ۦۗۧ(), true, info.ۦ۠ۥ(), info.ۦۙۜ(),
                            info.ۦۙ۟(), info.ۦۢۛ(), fileName, info.ۦۛ۠(), info.ۥۡ۬ۗ()).setRetry(false);
                    threadPool.execute(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (single) {
                        JsonUtils.getInstance().post(() -> showError(silent, e));
                    }
                    JsonUtils.getInstance().postDelayed(() -> hideNotification(), 3500L);
                }
            }
        } finally {
            // Releases the outer count taken at the start. If nothing else is pending, the idle
            // check runs.
            activeTasks.decrementAndGet();
            if (this.listeners.size() == 0 && this.downloadInfos.getCount() == 0) {
                checkIdle();
            }
        }
    }
}
