/*
 * Wraps one ThreadInfoDao behind a lazily created shared instance, and most public methods pass
 * their arguments straight to a single dao call and return its result. A few add a step of their
 * own: a loop over urls, a delete-then-insert of thread rows, or reading the key or file name from
 * a DownloadInfo before forwarding. Callers get the shared instance from getInstance, which builds
 * the dao from the first Context it receives. Methods that write download or thread rows are
 * synchronized on the instance, so they run one at a time against each other. Methods without the
 * keyword, reads included, take no lock and can run alongside them.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton facade over the download database helper.
 * <p>
 * Forwards download, thread, settings, host and history operations to the
 * underlying helper; write operations on downloads and threads are synchronized.
 * </p>
 */
public class DownloadDatabase {

    /**
     * Shared instance, set once by getInstance and then returned to every caller; it is public, so
     * code can also read it directly while it is still null.
     */
    public static DownloadDatabase sInstance;

    /**
     * Single dao behind every method; this class keeps no other per-instance state, so all
     * persisted data lives behind this reference.
     */
    public final ThreadInfoDao dao;

    /**
     * Each call builds a new ThreadInfoDao, so calling the constructor directly gives a facade
     * separate from the shared one.
     */
    public DownloadDatabase(Context context) {
        dao = new ThreadInfoDao(context);
    }

    /**
     * Checks twice, once outside the class lock and again inside it, so two threads racing on
     * first use still create only one instance. After that, the context argument is ignored: a
     * second call with a different Context returns the instance built from the first one.
     */
    public static DownloadDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadDatabase.class) {
                if (sInstance == null) {
                    sInstance = new DownloadDatabase(context);
                }
            }
        }
        return sInstance;
    }

    
     /**
      * Returns the map from dao.getBannerVersions unchanged; it takes no lock, like the other
      * one-line forwarders without the synchronized keyword.
      */
     public Map<String, String> getSettings() { return dao.getBannerVersions(); }

     public void saveScriptRules(Collection<ScriptRule> col) { dao.replaceScriptRules(col); }

     public void saveMenuItems(List<MenuStripItem> rows) { dao.replaceBrowserShortcutMenu(rows); }

     public void setTabFlag(int id, boolean flag) { dao.purgeDownloads(id, flag); }

     public void deleteByIds(Set<Long> ids) { dao.deleteSiteSettings(ids); }

     public void removeTaskGroup(int groupId) { dao.deleteBrowserTabUrl(groupId); }

     public void clearIncognitoTabs() { dao.clearIncognitoTabs(); }

     public void clearDownloads() { dao.clearBrowserTabUrls(); }

    /**
     * Synchronized on this instance, so it cannot interleave with any other synchronized method
     * here, such as saveDownloadWithThreads writing rows for the same url.
     */
    public synchronized void deleteDownload(String url) {
        dao.deleteDownloadByTag(url);
    }

    public synchronized void setThreadCount(String url, int threadCount) {
        dao.updateThreadCount(url, threadCount);
    }

    /**
     * Makes one dao call per url while holding the lock for the whole loop, so no other
     * synchronized write runs between two urls. An empty list does nothing, and a null list throws
     * NullPointerException before any update.
     */
    public synchronized void setThreadCount(List<String> urls, int threadCount) {
        for (String url : urls) {
            dao.updateThreadCount(url, threadCount);
        }
    }

    public synchronized void deleteDownloads(final List<String> taskUrls) {
        dao.deleteThreadsAndDownloads(taskUrls);
    }

    /**
     * Not synchronized, unlike the download and thread writers above, so it can run while one of
     * them holds the lock.
     */
    public void putSetting(String name, String value) {
        dao.updateUri(name, value);
    }

     public void resetSettings() { dao.clearSiteSettings(); }

     public int countTasks(String url) { return dao.insertHostSourceId(url); }

     /**
      * Same dao call as saveRecord further down, so the two methods behave identically.
      */
     public void saveDownloadRecord(DownloadRecord2 record) {
        dao.saveFilterSource(record);
    }

     public void deleteHosts(Set<String> hostSet) { dao.addHostWhitelistAll(hostSet); }

     public void removeCredential(String key) { dao.deleteCredentials(key); }

     public void removeDomainConfig(String host) { dao.deleteWebsiteDownloadLimit(host); }

     public void saveDownloadRecords(Collection<DownloadRecord2> records) {  dao.saveFilterSources(records); }

     public void saveCredential(int authType, String host, String realm, boolean autoLogin) { dao.saveBrowserTabUrl(authType, host, realm, autoLogin); }

     public int countDownloads(String taskUrl) { return dao.getIdByTag(taskUrl); }

     public void removeTabUrl(String url) { dao.addDomainDisableContextMenu(url); }

     public void setSettingFlag(String key, boolean flag) { dao.addHostWhitelist(key, flag); }

     public int countAllTasks() { return dao.getMaxOrderNum(); }

     public Map<String, Credential> getCredentials() { return dao.getCredentials(); }

     public List<Credential> getCredentialList() { return dao.getCredentialList(); }

     public List<StringPair> getStringPairs() { return dao.getBrowserTabUrls(); }

     public Map<String, String> getStringMap() { return dao.getAdblockerSourceUuids(); }

     public List<BrowserTab> getBrowserTabs() { return dao.getBrowserTabs(); }

     public List<BrowserTab> getClosedBrowserTabs() { return dao.getIncognitoTabs(); }

     public List<BannerDetail> getBannerDetails() { return dao.getBannerDetails(); }

     public Set<String> getHostSet() { return dao.getWhitelistedHosts(); }

     public void deleteRecordsByIds(Set<Long> ids) { dao.deleteBannerDetails(ids); }

     public boolean hasThreadInfo(String id, int i) { return dao.hasThread(id, i); }

     public void markDeleted(Set<Long> set) { dao.disableBanners(set); }

     public DownloadRecord2 getDownloadRecord(String fileUrl) { return dao.getAdblockerSource(fileUrl); }

     public List<DownloadRecord2> loadRecords(AtomicInteger typeInt) { return dao.getDownloadRecords(typeInt); }

     public List<String> getNames() { return dao.getRecentFolders(); }

     public Set<Integer> getIdsByResolver(HostIdResolver resolver) { return dao.getWhitelistHostIds(resolver); }

     /**
      * Takes the instance lock around the same dao call that saveDownloadWithThreads makes before
      * it re-inserts thread rows.
      */
     public synchronized void deleteThreadsFor(String taskUrl) {  dao.deleteThreadsByTag(taskUrl);}

     public void removeSavedUrl(String s) {
        dao.deleteRecentFolder(s);
    }

     /**
      * The only read here declared to throw a checked Exception, so callers must catch or rethrow
      * whatever the dao raises.
      */
     public Map<String, Set<String>> getMapOfSets(Set<String> excluded) throws Exception { return dao.getDownloadFileNames(excluded); }
     public Set<String> getKeys() { return dao.getDownloadTags(); }

     public List<String> getAllKeys() { return dao.getScriptIds(); }

     public Set<String> getSetOfNames() { return dao.getSavedPageKeys(); }

     public DownloadInfo getDownloadInfo(String arg) { return dao.getDownloadInfoByTag(arg); }

     public List<DownloadInfo> getDownloadInfos(List<String> downloadUrls) { return dao.getDownloadsByTags(downloadUrls); }

     public DownloadInfo findDownloadInfo(String normalizedUrl) { return dao.getTorrentDownload(normalizedUrl); }

     public Map<String, String> getAllSettings() { return dao.getTagToPath(); }

     public List<DownloadInfo> getDownloadInfosByIds(int[] ids, boolean lock) { return dao.getDownloadInfos(ids, lock); }

     public List<DownloadInfo> getDownloadInfoList(boolean flag) { return dao.getDownloads(flag); }

     public Set<Integer> getThreadIds(String section, String order) { return dao.getNamesByPath(section, order); }

     public List<DownloadRecord> getDownloadRecords(String key) { return dao.getRecordsByName(key); }

     public TreeMap<String, DownloadRecord> getRecordMap(String section, String order) { return dao.getRecordsByPath(section, order); }

     public List<DownloadTaskGroup> buildTaskGroups(LinkedHashMap<String, DownloadInfo> map, CancelSignal cancellationSignal) { return dao.getDownloadTaskGroups(map, cancellationSignal); }

     public int countRecords(String url) { return dao.insertHostWhitelistId(url); }

     public Set<String> getAllNames() { return dao.getDistinctPaths(); }

     public Map<String, List<ScriptRule>> getScriptRules() { return dao.getScriptRulesByDomain(); }

     public Map<String, DomainShardConfig> getDomainShardConfigs() { return dao.getDomainShardConfigs(); }

     public ThreadInfo getThreadInfo(String url, int index) { return dao.getThreadInfo(url,index); }

     public List<DownloadInfo> getAllDownloadInfos() { return dao.getSecureDownloads(); }

     public List<SavedPage> getSavedPages() { return dao.getSavedPages(); }

     public List<ThreadInfo> getThreadInfos(String mainId) { return dao.getThreadInfoListByTag(mainId); }

     public DownloadInfo getDownloadInfoByPair(String section, String order) { return dao.findActiveTorrent(section, order); }

     public List<DownloadInfo> getDownloadInfosFor(Context context, ArrayList<String> keys) { return dao.getDownloadsByTags(context, keys); }

     public int countThreads(String mainId) { return dao.getProtectedContentConsent(mainId); }

     public Set<String> getSetOfHosts() { return dao.getDisableContextMenuDomains(); }

     public List<DownloadInfo> getDownloadInfosFrom(Context context) { return dao.loadScheduledDownloads(context); }

     public Map<String, Integer> getIntMap() { return dao.getProtectedContentConsents(); }

     public List<String> getStringList() { return dao.getSelectedHosts(); }

     public Set<String> getStringSet() { return dao.getUrisAndReferers(); }

     public List<HostEntry> getHostEntries() { return dao.getHostSources(); }

     public List<HostEntry> getDisabledHostEntries() { return dao.getHostWhitelist(); }

     public List<MenuStripItem> getMenuItems() { return dao.getMenuStripItems(); }

     public List<DownloadRecord2> getRecords(AtomicBoolean filterAdult) { return dao.getPendingFilterSources(filterAdult); }

     public List<HostsSource> getHostsSources() { return dao.getHostsFiles(); }

     /**
      * Writes the download row first with cacheUrl false, then replaces that download's thread
      * rows only when the list has at least one entry. Deleting by key before inserting keeps the
      * stored threads equal to the given list: with three old rows and a list of two, the delete
      * removes all three and the insert adds two. A null or empty list leaves existing thread rows
      * as they are.
      */
     public synchronized boolean saveDownloadWithThreads(final DownloadInfo downloadInfo, final List<ThreadInfo> updateThreads, final boolean completed) {
        try {
            dao.insertDownload(downloadInfo, false, completed);
            if (updateThreads != null && updateThreads.size() > 0) {
                dao.deleteThreadsByTag(downloadInfo.getKey());
                dao.insertThreadsWithTag(downloadInfo.getKey(), updateThreads);
            }
        } catch (final Exception e) {
            // Any Exception thrown by the three dao calls becomes false, and the rows written
            // before the failure are not undone here. Errors that are not Exceptions still
            // propagate.
            return false;
        }
        return true;
    }

    /**
     * Passes the cancellation signal through unchanged, so how a cancel stops the batch is decided
     * by the dao.
     */
    public synchronized void saveDownloadInfos(List<DownloadInfo> infos, boolean asNewTask, CancelSignal cancellationSignal) {
        dao.insertDownloads(infos, asNewTask, cancellationSignal);
    }

    public synchronized void saveThreadInfo(ThreadInfo info) {
        dao.insertThread(info);
    }

     public boolean isTaskExists(String id) { return dao.hasDownload(id); }

    public synchronized void saveThreadInfos(List<ThreadInfo> threadInfos, CancelSignal cancellationSignal) {
        dao.insertThreads(threadInfos, cancellationSignal);
    }

    public synchronized void saveThreads(String id, List<ThreadInfo> threadInfos) {
        dao.insertThreadsWithTag(id, threadInfos);
    }

    public synchronized void saveDownloadInfo(DownloadInfo downloadInfo, boolean cacheUrl, boolean newTask) {
        dao.insertDownload(downloadInfo, cacheUrl, newTask);
    }

    public synchronized void setDownloadInfo(DownloadInfo downloadInfo, boolean cacheUrl) {
        dao.saveDownload(downloadInfo, cacheUrl);
    }

    /**
     * Same dao call as setDownloadInfo with cacheUrl false, but it returns the dao's boolean
     * instead of dropping it.
     */
    public synchronized boolean updateDownloadInfo(DownloadInfo value) {
        return dao.saveDownload(value, false);
    }

     /**
      * Calls the synchronized saveDownloadWithThreads with completed set to true. Java monitors
      * are reentrant, so taking the same instance lock again from inside is allowed.
      */
     public synchronized boolean saveDownloadAndThreads(DownloadInfo downloadInfo, final List<ThreadInfo> threadInfos) { return saveDownloadWithThreads(downloadInfo, threadInfos,true); }

     public synchronized void updateThreadInfo(ThreadInfo info, DownloadInfo downloadInfo) { dao.updateThreadInfo(info, downloadInfo); }

     public boolean isSettingEqual(String key, String expectedValue) { return dao.hasInfoHashOtherTag(key, expectedValue); }

     public boolean isTaskPaused(String url) { return dao.hasCompleted(url); }

     public Map<String, WebsiteSettingsInfo> getWebsiteSettings() {  return dao.getWebsiteSettings(); }

     
    /**
     * Hands out the dao's database directly, so writes made through it skip this class's
     * synchronized methods and the instance lock.
     */
    public SQLiteDatabase getWritableDatabase() {
        return dao.writableDatabase();
    }


     public boolean isHostBlocked(String mapKey) { return  dao.hasWebsiteLimit(mapKey); }

     
    public boolean isHostAllowed(String host) {
        return dao.isDomainLimited(host);
    }

     public Map<String, WebsiteDownloadLimit> getWebsiteDownloadLimits() { return dao.getWebsiteDownloadLimits(); }

     public void removeThreadsFor(String url) {
        dao.addRecentFolder(url);
    }

     public void clearThreads() {
        dao.clearHostWhitelist();
    }

     /**
      * Deletes by the download's key with the same dao call as deleteDownload, but without taking
      * the instance lock. A null downloadInfo throws NullPointerException.
      */
     public void deleteDownloadInfo(final DownloadInfo downloadInfo) {
        dao.deleteDownloadByTag(downloadInfo.getKey());
    }

     /**
      * Declares the checked Exception from dao.removeDownload, so callers must handle it.
      */
     public void deleteRecordById(long id)throws Exception {dao.removeDownload(id);}

     public void deleteByUrl(final String value)throws Exception {dao.deleteSiteSettingsByDomainNoDb(value);}

     public void removeDownloadTasks(String fastOpenHost) {dao.allowProtectedContent(fastOpenHost);}

     public void deleteAllTasks()throws  Exception { dao.clearWebsiteDownloadLimit(); }

    public void deleteAllThreads()throws  Exception { dao.clearDomainPartLimit(); }

    public void saveHostEntry(HostEntry host) {dao.updateHostSource(host); }

    public void setHostState(int state, String hostNamePattern) {
        dao.deleteHostsFile(state, hostNamePattern);
    }

     public void removeHostEntry(HostEntry host) { dao.deleteHostSource(host); }

     public void saveHostEntries(Collection<HostEntry> list)  { dao.deleteHostWhitelistEntries(list); }

     public void deleteHostsByIds(Set<Long> excluded)  { dao.enableBanners(excluded); }

     public void deleteHostEntry(String id) { dao.denyProtectedContent(id); }

     /**
      * Identical to saveDownloadRecord; both send the record to dao.saveFilterSource.
      */
     public void  saveRecord(DownloadRecord2 record){ dao.saveFilterSource(record);}

     public void removeRecordsOfType(int type) {  dao.deleteSavedPage(type); }

     public void deleteAllRecords()throws  Exception{ dao.clearCredentials(); }

     public void deleteRecordsByName(final String name) throws Exception {dao.deleteDomainPartLimit(name);}

    /**
     * Holds the instance lock while passing both ints to dao.swapBrowserTabOrder.
     */
    public synchronized void updateTaskState(int id, int state) {
        dao.swapBrowserTabOrder(id, state);
    }

    public synchronized void updateDownloadInfoState(final DownloadInfo downloadInfo) {
        dao.updateDownloadInfo(downloadInfo);
    }

    /**
     * Passes the whole url list and one state to a single dao call, so every url gets the same
     * state in one locked step rather than one lock per url.
     */
    public synchronized void setStateForUrls(List<String> urls, final int state) {
        dao.updateDownloadStates(urls, state);
    }

     public boolean hasPendingTask(String url, int i) { return dao.hasNewerThreads(url, i); }

    /**
     * Passes all sixteen arguments to dao.updateThread in the same order, so callers must follow
     * that order exactly; arguments of the same type, such as the several longs, can be swapped
     * without a compile error.
     */
    public synchronized void saveTaskDetails(String url, int state, long totalBytes, long etag, long lastModified, String title, String filePath, long contentLength, String etagValue, String status, int progress, boolean completed, String cookie, long completionTime, int notificationId, String flag) {
        dao.updateThread(url, state, totalBytes, etag, lastModified, title, filePath, contentLength, etagValue, status, progress, completed, cookie, completionTime, notificationId, flag);
    }

     /**
      * Not synchronized, although updateProgress below writes through a similar per-thread path
      * under the lock. The map keys are passed as Integer and the values as Long.
      */
     public boolean updateThreadProgress(String url, Map<Integer, Long> map) { return dao.updateThreadsFinished(url, map); }

    public synchronized void setTaskStatus(String url, int status) {
        dao.updateDownloadState(url, status);
    }

    /**
     * Not synchronized, unlike setTaskStatus just above.
     */
    public void updateTaskFlag(int id, String flag) {
        dao.updateSavedPageTitle(id, flag);
    }

     public void saveHostsSource(HostsSource hostsSource) { dao.saveHostsSource(hostsSource); }

     public boolean saveSavedPage(SavedPage page) { return dao.insertSavedPage(page); }

     public void saveWebsiteSettings(Collection<WebsiteSettingsInfo> list)throws Exception { dao.saveWebsiteSettings(list); }

     public void saveDownloadLimit(WebsiteDownloadLimit limit, boolean autoStart) { dao.saveWebsiteDownloadLimit(limit, autoStart); }

     public void saveWebsiteSetting(WebsiteSettingsInfo info) throws Exception { dao.saveWebsiteSetting(info); }

     public void saveBannerDetails(List<BannerDetail> list, boolean flag) { dao.upsertBanners(list, flag); }

     /**
      * Forwards to the five-argument dao.saveDownload overload, not the two-argument one used by
      * setDownloadInfo and updateDownloadInfo.
      */
     public void saveRedirect(long id, String str, String referer, String url, boolean flag) { dao.saveDownload(id, str, referer, url, flag); }

     public void saveBrowserTabs(List<BrowserTab> list) { dao.saveIncognitoTabs(list); }

     public void updateTaskInfo(long timeStamp, final String title, int iconRes, boolean remove, boolean flag)throws Exception {dao.savePartLimit(timeStamp, title, iconRes, remove, flag);}

     public void saveRecordDetails(long id, String value, String originKey, String to, boolean firstFlag, boolean secondFlag, boolean thirdFlag) { dao.saveCredentials(id, value, originKey, to, firstFlag, secondFlag, thirdFlag); }

     public void saveStrings(Map<String, String> map) { dao.updatePaths(map); }

     public void updateTaskSize(long size, long id) { dao.updateBannerShownCounter(size, id); }

     /**
      * Reads both the key and the file name from downloadInfo, so a null downloadInfo throws
      * NullPointerException before the dao is called.
      */
     public void setDownloadPath(DownloadInfo downloadInfo, String path) { dao.updatePathAndName(downloadInfo.getKey(), path, downloadInfo.getFileName()); }

    public synchronized void updateThreadsAndTask(ThreadInfo info, DownloadInfo downloadInfo) {
        dao.insertThread(info, downloadInfo);
    }

    /**
     * The dao receives the url, the DownloadInfo and the thread list in a single call under the
     * instance lock.
     */
    public synchronized void saveThreadsForTask(String url, DownloadInfo infoToRemove, List<ThreadInfo> threadInfos) {
        dao.updateUris(url, infoToRemove, threadInfos);
    }

    public synchronized void setTaskIndex(String url, int index) {
        dao.updateScheduled(url, index);
    }

     public boolean isTaskActive(String url) { return dao.hasUri(url); }

    public synchronized void setTaskTimestamp(String url, long timestamp) {
        dao.updateLength(url, timestamp);
    }

    /**
     * Same dao call as setDownloadPath, but the caller supplies the key and both strings directly
     * instead of reading two of them from a DownloadInfo.
     */
    public void setTaskField(String key, String value, String path) {
        dao.updatePathAndName(key, value, path);
    }

     public void addHostEntry(HostEntry host) { dao.updateHostWhitelist(host); }

     public void deleteHost(HostEntry host) {
        dao.deleteHostWhitelistEntry(host);
    }

     /**
      * Passes the key and the string to dao.deleteDownloadsByPathAndName, without taking the
      * instance lock.
      */
     public void setSettingValue(String key, String s) { dao.deleteDownloadsByPathAndName(key, s); }

     public void setSettingPair(String key, String value, String key2) { dao.updateM3u8Key(key, value, key2); }

     public void saveDownloadInfosList(Collection<DownloadInfo> list) { dao.updateOrderNums(list); }

    /**
     * Holds the instance lock for each single-thread progress write, so frequent calls wait behind
     * any synchronized batch insert in progress.
     */
    public synchronized void updateProgress(String url, int id, long progress, long millis) {
        dao.updateThreadFinished(url, id, progress, millis);
    }

     /**
      * Unsynchronized pass-through to dao.clearFilterSources, with no arguments and no result.
      */
     public void clearProgress() { dao.clearFilterSources(); }
}
