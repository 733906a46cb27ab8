package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one store: the SQLite layer of ThreadInfoDao (downloads, threads, site settings,
 * credentials, limits, hosts, saved pages, tabs, filter sources ...) kept as a single instance.
 * DownloadManager hands it out; screens also reach it through getInstance(Context). The members
 * below are the names its callers use for DAO operations.
 */
public class DownloadStore extends ThreadInfoDao {

    /**
     * Volatile, so a thread that sees the instance without the lock sees it fully built.
     */
    public static volatile DownloadStore instance;

    public DownloadStore(Context context) {
        super(context);
    }

    /**
     * The first caller's context (its application context) opens the store; later contexts are
     * not used.
     */
    public static DownloadStore getInstance(Context context) {
        // The unlocked check skips the lock once the store exists. The second check, under the
        // lock, makes two racing first callers build only one store.
        if (instance == null) {
            synchronized (DownloadStore.class) {
                if (instance == null) {
                    // Falls back to the given context when it has no application context.
                    instance = new DownloadStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return instance;
    }

    public static DownloadStore getInstance() {
        return getInstance(DownloadUtils.getAppContext());
    }

    public static DownloadStore getStore(Context context) {
        return getInstance(context);
    }

    public SQLiteDatabase getWritableDatabase() {
        return writableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return readableDatabase();
    }

    // ---- downloads and their parts

    /** Writes every column of a stored download. */
    public void update(DownloadInfo info) {
        updateDownloadInfo(info);
    }

    /**
     * Adds a new download with its parts. A download whose key is already stored is not added and
     * gives false; so does a failed insert.
     */
    public boolean addDownload(DownloadInfo info, List<ThreadInfo> threadInfos, boolean deleteBeforeExists) {
        // A stored key gives false before anything is written, so the stored parts stay as they
        // are.
        if (hasDownload(info.getKey())) {
            return false;
        }
        // Parts are written only after the row went in, so a failed insert leaves no orphan parts.
        if (!insertDownload(info, true, deleteBeforeExists)) {
            return false;
        }
        // A null or empty list stores the download without parts.
        if (threadInfos != null && threadInfos.size() > 0) {
            insertThreadsWithTag(info.getKey(), threadInfos);
        }
        return true;
    }

    public DownloadInfo loadDownloadInfo(String key) {
        return getDownloadInfoByTag(key);
    }

    /** The file names of the stored downloads in this folder, but the one with exceptKey. */
    public Set<String> getFileNames(String path, String exceptKey) {
        // The names are copied into a new set, so changing it does not touch the map it came from.
        return new java.util.HashSet<>(getRecordsByPath(path, exceptKey).keySet());
    }

    /** The address of the stored download with this key, or null. */
    public String getUrlByKey(String key) {
        DownloadInfo info = key == null ? null : getDownloadInfoByTag(key);
        return info == null ? null : info.getUrl();
    }

    /** All stored downloads. */
    public List<DownloadInfo> getDownloads() {
        return getDownloads(false);
    }

    public List<DownloadInfo> getAll() {
        return getDownloads(false);
    }

    /** Sets the stored state of one download. */
    public void updateStatus(String key, int state) {
        updateDownloadState(key, state);
    }

    public List<ThreadInfo> getThreadInfos(String key) {
        return getThreadInfoListByTag(key);
    }

    /**
     * Whether the stored part of this download has received all its bytes.
     */
    public boolean isThreadFinished(String key, int id) {
        ThreadInfo threadInfo = getThreadInfo(key, id);
        // A length of 0 or less never counts as finished. Example: length 1000 with finished 1000
        // gives true, while length 0 gives false whatever was received.
        return threadInfo != null && threadInfo.getLength() > 0 && threadInfo.getFinished() >= threadInfo.getLength();
    }

    /** Deletes a download's row and its part rows. */
    public void remove(String key) {
        deleteThreadsByTag(key);
        deleteDownloadByTag(key);
    }

    /**
     * Stores info with its parts in place of the stored download with this id: the old rows are
     * deleted and info, which takes over the id, is added.
     */
    public void replaceDownload(int id, DownloadInfo info, List<ThreadInfo> threadInfos) {
        // If no row holds this id, nothing is removed and info is simply added under it.
        for (DownloadInfo old : getDownloadInfos(new int[]{id}, false)) {
            remove(old.getKey());
        }
        // The id is set before the insert, so the new row takes it.
        info.setId(id);
        addDownload(info, threadInfos, true);
    }

    /**
     * Stores a download with its parts: a key still stored (an edited download, a torrent given
     * new trackers) has its row written again and, when parts are given, its parts replaced.
     */
    public boolean save(DownloadInfo info, List<ThreadInfo> threadInfos) {
        if (!hasDownload(info.getKey())) {
            return addDownload(info, threadInfos, false);
        }
        updateDownloadInfo(info);
        // An empty or null list keeps the stored parts. It does not clear them.
        if (threadInfos != null && threadInfos.size() > 0) {
            deleteThreadsByTag(info.getKey());
            insertThreadsWithTag(info.getKey(), threadInfos);
        }
        return true;
    }

    public boolean insertTask(DownloadInfo info, List<ThreadInfo> threadInfos, boolean deleteBeforeExists) {
        return addDownload(info, threadInfos, deleteBeforeExists);
    }

    /** Writes a download row again (ThreadInfoDao.saveDownload). */
    public boolean updateInfo(DownloadInfo info, boolean updateID) {
        return saveDownload(info, updateID);
    }

    public void saveInfo(DownloadInfo info) {
        updateDownloadInfo(info);
    }

    /** Inserts one download row (ThreadInfoDao.insertDownload). */
    public boolean insert(DownloadInfo info, boolean singleRow, boolean deleteBeforeExists) {
        return insertDownload(info, singleRow, deleteBeforeExists);
    }

    /** Adds a new download and its parts; false when the key is already stored or the insert fails. */
    public boolean addTask(DownloadInfo info, List<ThreadInfo> threadInfos) {
        return addDownload(info, threadInfos, false);
    }

    /** Writes a download row again (ThreadInfoDao.saveDownload). */
    public boolean saveTask(DownloadInfo info, boolean updateID) {
        return saveDownload(info, updateID);
    }

    /** Sets the stored state of one download. */
    public void updateProgress(String key, int state) {
        updateDownloadState(key, state);
    }

    /** Stores the download's tracker list as cleared (new_trackers emptied). */
    public void updateTrackers(DownloadInfo info) {
        clearNewTrackers(info);
    }

    /** The addresses (and referers) of every stored download. */
    public Set<String> getKeys() {
        return getUrisAndReferers();
    }

    /** Addresses that are already stored, so a link found again is not added twice. */
    public Set<String> getSkippedUrls() {
        return getUrisAndReferers();
    }

    // ---- torrents

    /** The torrent download with this info hash under another key than the given one. */
    public DownloadInfo find(String infoHash, String key) {
        return findActiveTorrent(infoHash, key);
    }

    public DownloadInfo findDownload(String infoHash, String key) {
        return findActiveTorrent(infoHash, key);
    }

    public DownloadInfo findTorrent(String infoHash, String key) {
        return findActiveTorrent(infoHash, key);
    }

    /** The stored torrent download with this info hash, or null. */
    public DownloadInfo findTorrent(String infoHash) {
        return getTorrentDownload(infoHash);
    }

    public boolean hasTorrent(String infoHash) {
        return hasInfoHash(infoHash);
    }

    // ---- site settings, limits, domains

    public void update(Collection<WebsiteSettingsInfo> settings) throws Exception {
        saveWebsiteSettings(settings);
    }

    public void saveLimit(WebsiteDownloadLimit limit, boolean refreshWebsiteSettings) {
        saveWebsiteDownloadLimit(limit, refreshWebsiteSettings);
    }

    public void deleteLimit(String domain) {
        deleteWebsiteDownloadLimit(domain);
    }

    public void clearLimits() {
        try {
            clearWebsiteDownloadLimit();
        } catch (Exception e) {
            // The checked exception is wrapped, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** The website download limits keyed by their lower-cased domain. */
    public Map<String, WebsiteLimit> getLimits() {
        Map<String, WebsiteLimit> limits = new LinkedHashMap<>();
        // The map keeps the order in which getWebsiteDownloadLimits gives the limits.
        for (Map.Entry<String, WebsiteDownloadLimit> entry : getWebsiteDownloadLimits().entrySet()) {
            limits.put(entry.getKey(), new WebsiteLimit(entry.getValue()));
        }
        return limits;
    }

    public Map<String, DomainShardConfig> getDomains() {
        return getDomainShardConfigs();
    }

    // ---- hosts sources

    public void saveHost(HostEntry entry) {
        updateHostSource(entry);
    }

    // ---- ad-block filter sources

    public DownloadRecord2 getDownload(String uuid) {
        return getAdblockerSource(uuid);
    }

    public DownloadRecord2 findRecord(String uuid) {
        return getAdblockerSource(uuid);
    }

    public void update(DownloadRecord2 record) {
        saveFilterSource(record);
    }

    public void updateDownload(DownloadRecord2 record) {
        saveFilterSource(record);
    }

    public void saveRecord(DownloadRecord2 record) {
        saveFilterSource(record);
    }

    public void delete(DownloadRecord2 record) {
        deleteFilterSource(record);
    }

    public void clear() {
        clearFilterSources();
    }

    public List<DownloadRecord2> getRecords(AtomicInteger maxOrderId) {
        return getDownloadRecords(maxOrderId);
    }

    /** The filter sources, each with its list file's state, as the screen's add path gives it. */
    public List<DownloadRecord2> loadSources(AtomicInteger maxOrderId) {
        List<DownloadRecord2> sources = getDownloadRecords(maxOrderId);
        for (DownloadRecord2 source : sources) {
            // The file state is read from disk again on every load.
            source.setFileExists(DownloadUtils.fileExists(source.getFilePath(true)));
        }
        return sources;
    }

    /** Enabled filter sources whose list file is still missing or empty (hasError: a source without a path). */
    public List<DownloadRecord2> getPendingRecords(AtomicBoolean hasError) {
        return getPendingFilterSources(hasError);
    }

    // ---- browser shortcut strip

    public List<MenuStripItem> getMenuItems() {
        return getMenuStripItems();
    }

    // ---- saved logins

    /** Saves the login for a host (ThreadInfoDao.saveDownload, which stores it encrypted). */
    public void insertRecord(long id, String host, String username, String password, boolean useForSubdomains) {
        saveDownload(id, host, username, password, useForSubdomains);
    }

    public void insertTask(long id, String host, String username, String password, boolean useForSubdomains) {
        saveDownload(id, host, username, password, useForSubdomains);
    }

    // ---- saved passwords

    /** Deletes every saved login; a failure reaches the caller unchecked. */
    public void deleteAll() {
        try {
            clearCredentials();
        } catch (Exception e) {
            throw rethrow$(e);
        }
    }

    // ---- protected media (DRM) choices kept per origin

    private void ensureDrmTable() {
        // Runs on every use. IF NOT EXISTS makes every call after the first do nothing.
        writableDatabase().execSQL("CREATE TABLE IF NOT EXISTS drm_decision (origin TEXT PRIMARY KEY, allowed INTEGER)");
    }

    /** The choice stored for the origin: 1 allowed, 0 blocked, -1 none stored. */
    public int getDrmDecision(String origin) {
        ensureDrmTable();
        // The origin is bound as an argument. An origin with no row falls through to -1.
        try (android.database.Cursor c = writableDatabase().rawQuery("SELECT allowed FROM drm_decision WHERE origin = ?", new String[]{origin})) {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        }
        return -1;
    }

    public void saveAllowed(String origin) {
        saveDrmDecision(origin, 1);
    }

    public void saveBlocked(String origin) {
        saveDrmDecision(origin, 0);
    }

    private void saveDrmDecision(String origin, int allowed) {
        ensureDrmTable();
        // The origin is the primary key, so a new choice replaces the old one.
        writableDatabase().execSQL("INSERT OR REPLACE INTO drm_decision (origin, allowed) VALUES (?, ?)", new Object[]{origin, allowed});
    }

    /** The saved tabs of the normal browser that UrlStore keeps (browser_tab_urls). */
    public static UrlCache getDatabase(Context context) {
        // Each call builds a new wrapper over the one shared store.
        return new UrlCache(getInstance(context));
    }

    public static class UrlCache {
        private final ThreadInfoDao dao;

        UrlCache(ThreadInfoDao dao) {
            this.dao = dao;
        }

        public void insert(int id, String url, String title, boolean desktopMode) {
            dao.saveBrowserTabUrl(id, url, title, desktopMode);
        }

        public void updateCount(int id, int order) {
            // Only the row with this tab_id changes. An unknown id changes nothing.
            dao.writableDatabase().execSQL("update browser_tab_urls set order_id = ? where tab_id = ?", new Object[]{order, id});
        }

        public void delete(int id) {
            dao.deleteBrowserTabUrl(id);
        }

        public void deleteAll() {
            dao.clearBrowserTabUrls();
        }

        public List<CacheRecord> getAll() {
            List<CacheRecord> list = new ArrayList<>();
            for (BrowserTab tab : dao.getBrowserTabs()) {
                list.add(new CacheRecord(tab.getTabId(), tab.getUrl(), tab.getTitle(), tab.isPrivate(), tab.getOrderId()));
            }
            return list;
        }
    }

    /** Keeps a link out of the link history popup (DialogListCallback's row icon). */
    public void addUrl(String url) {
        writableDatabase().execSQL("CREATE TABLE IF NOT EXISTS removed_history_urls (url TEXT PRIMARY KEY)");
        // The url is the primary key, so adding the same link twice keeps one row.
        writableDatabase().execSQL("INSERT OR IGNORE INTO removed_history_urls (url) VALUES (?)", new Object[]{url});
    }

    /** The links kept out of the link history popup. */
    public java.util.Set<String> getRemovedUrls() {
        java.util.Set<String> urls = new java.util.HashSet<>();
        // The table is created before reading, so the first read gives an empty set instead of
        // failing on a missing table.
        writableDatabase().execSQL("CREATE TABLE IF NOT EXISTS removed_history_urls (url TEXT PRIMARY KEY)");
        try (android.database.Cursor c = writableDatabase().rawQuery("SELECT url FROM removed_history_urls", null)) {
            while (c.moveToNext()) urls.add(c.getString(0));
        }
        return urls;
    }
}
