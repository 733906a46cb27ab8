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
     * Set lazily by getInstance; public and not volatile, so other code can read it directly and
     * may see it before the constructor's writes are visible.
     */
    public static DownloadDatabase sInstance;

    /**
     * Every method of this facade forwards to this one helper, so all reads and writes go through
     * a single object.
     */
    public final ThreadInfoDao dao;

    public DownloadDatabase(Context context) {
        dao = new ThreadInfoDao(context);
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test under the class lock keeps two racing callers from building two helpers. The
     * context passed by the first caller is the one kept; later contexts are ignored.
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

    
     public Map<String, String> getSettings() { return dao.loadSettings(); }

     public void saveScriptRules(Collection<ScriptRule> col) { dao.saveScriptRules(col); }

     public void saveMenuItems(List<MenuStripItem> rows) { dao.saveMenuItems(rows); }

     public void setTabFlag(int id, boolean flag) { dao.setTabFlag(id, flag); }

     public void deleteByIds(Set<Long> ids) { dao.deleteByIds(ids); }

     public void removeTaskGroup(int groupId) { dao.removeTaskGroup(groupId); }

     public void clearIncognitoTabs() { dao.clearIncognitoTabs(); }

     public void clearDownloads() { dao.clearDownloads(); }

    /**
     * Synchronized like the other download and thread writes, so a delete cannot interleave with a
     * save running through this same instance.
     */
    public synchronized void deleteDownload(String url) {
        dao.deleteDownload(url);
    }

    public synchronized void deleteDownloads(final List<String> taskUrls) {
        dao.deleteDownloads(taskUrls);
    }

    public void putSetting(String name, String value) {
        dao.putSetting(name, value);
    }

     public void resetSettings() { dao.resetSettings(); }

     public int countTasks(String url) { return dao.countTasks(url); }

     public void saveDownloadRecord(DownloadRecord2 record) {
        dao.saveDownloadRecord(record);
    }

     public void deleteHosts(Set<String> hostSet) { dao.deleteHosts(hostSet); }

     public void removeCredential(String key) { dao.removeCredential(key); }

     public void removeDomainConfig(String host) { dao.removeDomainConfig(host); }

     public void saveDownloadRecords(Collection<DownloadRecord2> records) {  dao.saveDownloadRecords(records); }

     public void saveCredential(int authType, String host, String realm, boolean autoLogin) { dao.saveCredential(authType, host, realm, autoLogin); }

     public int countDownloads(String taskUrl) { return dao.countDownloads(taskUrl); }

     public void removeTabUrl(String url) { dao.removeTabUrl(url); }

     public void setSettingFlag(String key, boolean flag) { dao.setSettingFlag(key, flag); }

     public int countAllTasks() { return dao.countAllTasks(); }

     public Map<String, Credential> getCredentials() { return dao.getCredentials(); }

     public List<Credential> getCredentialList() { return dao.getCredentialList(); }

     public List<StringPair> getStringPairs() { return dao.getStringPairs(); }

     public Map<String, String> getStringMap() { return dao.getStringMap(); }

     public List<BrowserTab> getBrowserTabs() { return dao.getBrowserTabs(); }

     public List<BrowserTab> getClosedBrowserTabs() { return dao.getClosedBrowserTabs(); }

     public List<BannerDetail> getBannerDetails() { return dao.getBannerDetails(); }

     public Set<String> getHostSet() { return dao.getHostSet(); }

     public void deleteRecordsByIds(Set<Long> ids) { dao.deleteRecordsByIds(ids); }

     public boolean hasThreadInfo(String id, int i) { return dao.hasThreadInfo(id, i); }

     public void markDeleted(Set<Long> set) { dao.markDeleted(set); }

     public DownloadRecord2 getDownloadRecord(String fileUrl) { return dao.getDownloadRecord(fileUrl); }

     public List<DownloadRecord2> loadRecords(AtomicInteger typeInt) { return dao.loadRecords(typeInt); }

     public List<String> getNames() { return dao.getNames(); }

     public Set<Integer> getIdsByResolver(HostIdResolver resolver) { return dao.getIdsByResolver(resolver); }

     public synchronized void deleteThreadsFor(String taskUrl) {  dao.deleteThreadsFor(taskUrl);}

     public void removeSavedUrl(String s) {
        dao.removeSavedUrl(s);
    }

     public Map<String, Set<String>> getMapOfSets(Set<String> excluded) throws Exception { return dao.getMapOfSets(excluded); }
     public Set<String> getKeys() { return dao.getKeys(); }

     public List<String> getAllKeys() { return dao.getAllKeys(); }

     public Set<String> getSetOfNames() { return dao.getSetOfNames(); }

     public DownloadInfo getDownloadInfo(String arg) { return dao.getDownloadInfo(arg); }

     public List<DownloadInfo> getDownloadInfos(List<String> downloadUrls) { return dao.getDownloadInfos(downloadUrls); }

     public DownloadInfo findDownloadInfo(String normalizedUrl) { return dao.findDownloadInfo(normalizedUrl); }

     public Map<String, String> getAllSettings() { return dao.getAllSettings(); }

     public List<DownloadInfo> getDownloadInfosByIds(int[] ids, boolean lock) { return dao.getDownloadInfosByIds(ids, lock); }

     public List<DownloadInfo> getDownloadInfoList(boolean flag) { return dao.getDownloadInfoList(flag); }

     public Set<Integer> getThreadIds(String section, String order) { return dao.getThreadIds(section, order); }

     public List<DownloadRecord> getDownloadRecords(String key) { return dao.getDownloadRecords(key); }

     public TreeMap<String, DownloadRecord> getRecordMap(String section, String order) { return dao.getRecordMap(section, order); }

     public List<DownloadTaskGroup> buildTaskGroups(LinkedHashMap<String, DownloadInfo> map, CancelSignal cancellationSignal) { return dao.buildTaskGroups(map, cancellationSignal); }

     public int countRecords(String url) { return dao.countRecords(url); }

     public Set<String> getAllNames() { return dao.getAllNames(); }

     public Map<String, List<ScriptRule>> getScriptRules() { return dao.getScriptRules(); }

     public Map<String, DomainShardConfig> getDomainShardConfigs() { return dao.getDomainShardConfigs(); }

     public ThreadInfo getThreadInfo(String url, int index) { return dao.getThreadInfo(url,index); }

     public List<DownloadInfo> getAllDownloadInfos() { return dao.getAllDownloadInfos(); }

     public List<SavedPage> getSavedPages() { return dao.getSavedPages(); }

     public List<ThreadInfo> getThreadInfos(String mainId) { return dao.getThreadInfos(mainId); }

     public DownloadInfo getDownloadInfoByPair(String section, String order) { return dao.getDownloadInfoByPair(section, order); }

     public List<DownloadInfo> getDownloadInfosFor(Context context, ArrayList<String> keys) { return dao.getDownloadInfosFor(context, keys); }

     public int countThreads(String mainId) { return dao.countThreads(mainId); }

     public Set<String> getSetOfHosts() { return dao.getSetOfHosts(); }

     public List<DownloadInfo> getDownloadInfosFrom(Context context) { return dao.getDownloadInfosFrom(context); }

     public Map<String, Integer> getIntMap() { return dao.getIntMap(); }

     public List<String> getStringList() { return dao.getStringList(); }

     public Set<String> getStringSet() { return dao.getStringSet(); }

     public List<HostEntry> getHostEntries() { return dao.getHostEntries(); }

     public List<HostEntry> getDisabledHostEntries() { return dao.getDisabledHostEntries(); }

     public List<MenuStripItem> getMenuItems() { return dao.getMenuItems(); }

     public List<DownloadRecord2> getRecords(AtomicBoolean filterAdult) { return dao.getRecords(filterAdult); }

     public List<HostsSource> getHostsSources() { return dao.getHostsSources(); }

     /**
      * Saves the download row, then replaces its thread rows: old threads are deleted before the
      * new list is written, so a task never holds both old and new thread rows. With a null or
      * empty list the existing thread rows are left as they are. Any exception is swallowed and
      * reported only as false, and rows written before the failure are not rolled back here.
      */
     public synchronized boolean saveDownloadWithThreads(final DownloadInfo downloadInfo, final List<ThreadInfo> updateThreads, final boolean completed) {
        try {
            dao.saveDownloadInfo(downloadInfo, false, completed);
            // An empty list must not trigger the delete, or a task would lose all its thread rows
            // with nothing written back.
            if (updateThreads != null && updateThreads.size() > 0) {
                // The same key from the download is used for both the delete and the save, so the
                // replaced rows and the new rows belong to the same task.
                dao.deleteThreadsFor(downloadInfo.getKey());
                dao.saveThreads(downloadInfo.getKey(), updateThreads);
            }
        } catch (final Exception e) {
            return false;
        }
        return true;
    }

    public synchronized void saveDownloadInfos(List<DownloadInfo> infos, boolean asNewTask, CancelSignal cancellationSignal) {
        dao.saveDownloadInfos(infos, asNewTask, cancellationSignal);
    }

    public synchronized void saveThreadInfo(ThreadInfo info) {
        dao.saveThreadInfo(info);
    }

     public boolean isTaskExists(String id) { return dao.isTaskExists(id); }

    public synchronized void saveThreadInfos(List<ThreadInfo> threadInfos, CancelSignal cancellationSignal) {
        dao.saveThreadInfos(threadInfos, cancellationSignal);
    }

    public synchronized void saveThreads(String id, List<ThreadInfo> threadInfos) {
        dao.saveThreads(id, threadInfos);
    }

    public synchronized void saveDownloadInfo(DownloadInfo downloadInfo, boolean cacheUrl, boolean newTask) {
        dao.saveDownloadInfo(downloadInfo, cacheUrl, newTask);
    }

    public synchronized void setDownloadInfo(DownloadInfo downloadInfo, boolean cacheUrl) {
        dao.updateDownloadInfo(downloadInfo, cacheUrl);
    }

    public synchronized boolean updateDownloadInfo(DownloadInfo value) {
        return dao.updateDownloadInfo(value, false);
    }

     /**
      * Always passes completed as true; the lock is re-entrant, so calling the synchronized
      * saveDownloadWithThreads from here does not deadlock.
      */
     public synchronized boolean saveDownloadAndThreads(DownloadInfo downloadInfo, final List<ThreadInfo> threadInfos) { return saveDownloadWithThreads(downloadInfo, threadInfos,true); }

     public synchronized void updateThreadInfo(ThreadInfo info, DownloadInfo downloadInfo) { dao.updateThreadInfo(info, downloadInfo); }

     public boolean isSettingEqual(String key, String expectedValue) { return dao.isSettingEqual(key, expectedValue); }

     public boolean isTaskPaused(String url) { return dao.isTaskPaused(url); }

     public Map<String, WebsiteSettingsInfo> getWebsiteSettings() {  return dao.getWebsiteSettings(); }

     
    /**
     * Hands out the raw database, so writes made through it bypass this class's synchronization.
     */
    public SQLiteDatabase getWritableDatabase() {
        return dao.getWritableDatabase();
    }


     public boolean isHostBlocked(String mapKey) { return  dao.isHostBlocked(mapKey); }

     
    public boolean isHostAllowed(String host) {
        return dao.isHostAllowed(host);
    }

     public Map<String, WebsiteDownloadLimit> getWebsiteDownloadLimits() { return dao.getWebsiteDownloadLimits(); }

     /**
      * Unlike deleteThreadsFor, this is not synchronized and can run alongside a synchronized
      * save.
      */
     public void removeThreadsFor(String url) {
        dao.removeThreadsFor(url);
    }

     public void clearThreads() {
        dao.clearThreads();
    }

     public void deleteDownloadInfo(final DownloadInfo downloadInfo) {
        dao.deleteDownloadInfo(downloadInfo);
    }

     public void deleteRecordById(long id)throws Exception {dao.deleteRecordById(id);}

     public void deleteByUrl(final String value)throws Exception {dao.deleteByUrl(value);}

     public void removeDownloadTasks(String fastOpenHost) {dao.removeDownloadTasks(fastOpenHost);}

     public void deleteAllTasks()throws  Exception { dao.deleteAllTasks(); }

    public void deleteAllThreads()throws  Exception { dao.deleteAllThreads(); }

    public void saveHostEntry(HostEntry host) {dao.saveHostEntry(host); }

    public void setHostState(int state, String hostNamePattern) {
        dao.setHostState(state, hostNamePattern);
    }

     public void removeHostEntry(HostEntry host) { dao.removeHostEntry(host); }

     public void saveHostEntries(Collection<HostEntry> list)  { dao.saveHostEntries(list); }

     public void deleteHostsByIds(Set<Long> excluded)  { dao.deleteHostsByIds(excluded); }

     public void deleteHostEntry(String id) { dao.deleteHostEntry(id); }

     public void  saveRecord(DownloadRecord2 record){ dao.saveRecord(record);}

     public void removeRecordsOfType(int type) {  dao.removeRecordsOfType(type); }

     public void deleteAllRecords()throws  Exception{ dao.deleteAllRecords(); }

     public void deleteRecordsByName(final String name) throws Exception {dao.deleteRecordsByName(name);}

    public synchronized void updateTaskState(int id, int state) {
        dao.updateTaskState(id, state);
    }

    public synchronized void updateDownloadInfoState(final DownloadInfo downloadInfo) {
        dao.updateDownloadInfoState(downloadInfo);
    }

    public synchronized void setStateForUrls(List<String> urls, final int state) {
        dao.setStateForUrls(urls, state);
    }

     public boolean hasPendingTask(String url, int i) { return dao.hasPendingTask(url, i); }

    /**
     * Arguments pass through in order; many are of the same type, so swapping two of them compiles
     * without error.
     */
    public synchronized void saveTaskDetails(String url, int state, long totalBytes, long etag, long lastModified, String title, String filePath, long contentLength, String etagValue, String status, int progress, boolean completed, String cookie, long completionTime, int notificationId, String flag) {
        dao.saveTaskDetails(url, state, totalBytes, etag, lastModified, title, filePath, contentLength, etagValue, status, progress, completed, cookie, completionTime, notificationId, flag);
    }

     /**
      * Not synchronized, unlike updateProgress, so it can overlap a synchronized thread write.
      */
     public boolean updateThreadProgress(String url, Map<Integer, Long> map) { return dao.updateThreadProgress(url, map); }

    public synchronized void setTaskStatus(String url, int status) {
        dao.setTaskStatus(url, status);
    }

    public void updateTaskFlag(int id, String flag) {
        dao.updateTaskFlag(id, flag);
    }

     public void saveHostsSource(HostsSource hostsSource) { dao.saveHostsSource(hostsSource); }

     public boolean saveSavedPage(SavedPage page) { return dao.saveSavedPage(page); }

     public void saveWebsiteSettings(Collection<WebsiteSettingsInfo> list)throws Exception { dao.saveWebsiteSettings(list); }

     public void saveDownloadLimit(WebsiteDownloadLimit limit, boolean autoStart) { dao.saveDownloadLimit(limit, autoStart); }

     public void saveWebsiteSetting(WebsiteSettingsInfo info) throws Exception { dao.saveWebsiteSetting(info); }

     public void saveBannerDetails(List<BannerDetail> list, boolean flag) { dao.saveBannerDetails(list, flag); }

     public void saveRedirect(long id, String str, String referer, String url, boolean flag) { dao.saveRedirect(id, str, referer, url, flag); }

     public void saveBrowserTabs(List<BrowserTab> list) { dao.saveBrowserTabs(list); }

     public void updateTaskInfo(long timeStamp, final String title, int iconRes, boolean remove, boolean flag)throws Exception {dao.updateTaskInfo(timeStamp, title, iconRes, remove, flag);}

     public void saveRecordDetails(long id, String value, String originKey, String to, boolean firstFlag, boolean secondFlag, boolean thirdFlag) { dao.saveRecordDetails(id, value, originKey, to, firstFlag, secondFlag, thirdFlag); }

     public void saveStrings(Map<String, String> map) { dao.saveStrings(map); }

     public void updateTaskSize(long size, long id) { dao.updateTaskSize(size, id); }

     public void setDownloadPath(DownloadInfo downloadInfo, String path) { dao.setDownloadPath(downloadInfo, path); }

    public synchronized void updateThreadsAndTask(ThreadInfo info, DownloadInfo downloadInfo) {
        dao.updateThreadsAndTask(info, downloadInfo);
    }

    public synchronized void saveThreadsForTask(String url, DownloadInfo infoToRemove, List<ThreadInfo> threadInfos) {
        dao.saveThreadsForTask(url, infoToRemove, threadInfos);
    }

    public synchronized void setTaskIndex(String url, int index) {
        dao.setTaskIndex(url, index);
    }

     public boolean isTaskActive(String url) { return dao.isTaskActive(url); }

    public synchronized void setTaskTimestamp(String url, long timestamp) {
        dao.setTaskTimestamp(url, timestamp);
    }

    public void setTaskField(String key, String value, String path) {
        dao.setTaskField(key, value, path);
    }

     public void addHostEntry(HostEntry host) { dao.addHostEntry(host); }

     public void deleteHost(HostEntry host) {
        dao.deleteHost(host);
    }

     public void setSettingValue(String key, String s) { dao.setSettingValue(key, s); }

     public void setSettingPair(String key, String value, String key2) { dao.setSettingPair(key, value, key2); }

     public void saveDownloadInfosList(Collection<DownloadInfo> list) { dao.saveDownloadInfosList(list); }

    /**
     * Synchronized so that frequent progress writes are serialized with the saves and deletes of
     * threads.
     */
    public synchronized void updateProgress(String url, int id, long progress, long millis) {
        dao.updateProgress(url, id, progress, millis);
    }

     public void clearProgress() { dao.clearProgress(); }
}
