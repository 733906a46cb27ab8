package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

// Queries for menu strip items, protected content consent, recent folders, hosts files,
// host whitelists, ad blocker filter sources and downloads.
public class ThreadInfoDao extends BaseDao<ThreadInfo>{

    public final String databaseName;

    /**
     * Unlike the other queries here, exceptions reach the caller; the cursor is still closed.
     */
    public List<MenuStripItem> getMenuStripItems(){
        Cursor cursor = null;
        try {
            cursor = getReadDatabase().rawQuery("select * from browser_shortcut_menu_strip order by _id", null);
            List<MenuStripItem> items = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final MenuStripItem nv = new MenuStripItem();
                nv.setActionId(cursor.getInt(cursor.getColumnIndex("action_id")));
                nv.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                nv.setData(cursor.getString(cursor.getColumnIndex("data")));
                // Only the stored value 1 counts as true.
                nv.setApplyIconColor(cursor.getInt(cursor.getColumnIndex("apply_icon_color")) == 1);
                items.add(nv);
            }
            return items;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns consent values keyed by lower-cased host. Any failure, including a null host, yields
     * an empty map, and rows already read are discarded.
     */
    public Map<String, Integer> getProtectedContentConsents(){
        Cursor cursor = null;
        try {
            cursor = getReadDatabase().rawQuery("select host, selected from protected_content_consent", null);
            Map<String, Integer> sites = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                sites.put(cursor.getString(cursor.getColumnIndex("host")).toLowerCase(), cursor.getInt(cursor.getColumnIndex("selected")));
            }
            return sites;
        } catch (Exception e){
            return new HashMap<>(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns at most the 10 most recently inserted folders, newest first. On failure it returns
     * whatever was read before the error.
     */
    public List<String> getRecentFolders(){
        List<String> folders = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadDatabase().rawQuery("select path from recent_folders order by _id desc limit 0, 10", null);
            while (cursor.moveToNext()) {
                folders.add(cursor.getString(cursor.getColumnIndex("path")));
            }
        } catch (Exception ignored) {
        } finally {
            closeCursor(cursor);
        }
        return folders;
    }

    /**
     * Matches the host exactly as given, without lower-casing it as getProtectedContentConsents
     * does. Returns -1 when there is no row or the query fails.
     */
    public int getProtectedContentConsent(String host){
        final SQLiteDatabase database = getReadDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select selected from protected_content_consent where host = ?", new String[]{host});
            if (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("selected"));
            }
        } catch (Throwable ignored) {
        } finally {
            closeCursor(cursor);
        }
        return -1;
    }

    public List<HostsSource> getHostsFiles(){
        List<HostsSource> sources = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The size passed to HostsSource is always 0 here; only id, name, file name and added
            // come from the table.
            cursor = getReadDatabase().rawQuery("select _id, name, file_name, added from hosts_files order by added asc", null);

            while (cursor.moveToNext()) {
                final HostsSource hosts = new HostsSource(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("file_name")), 0L, cursor.getLong(cursor.getColumnIndex("added")));
                sources.add(hosts);
            }
            // Online sources come first, each group ordered by its added value
            final Comparator<HostsSource> comparator = new Comparator<HostsSource>(){
                @Override
                public int compare(HostsSource lhs, HostsSource rhs){
                    if (lhs.getSourceType() == HostsSource.SourceType.ONLINE && rhs.getSourceType() == HostsSource.SourceType.ONLINE){
                        return Double.compare(lhs.getAdded(), rhs.getAdded());
                    } else if (lhs.getSourceType() == HostsSource.SourceType.ONLINE) {
                        return -1;
                    } else if (rhs.getSourceType() == HostsSource.SourceType.ONLINE) {
                        return 1;
                    }
                    return Double.compare(lhs.getAdded(), rhs.getAdded());
                }
            };
            Collections.sort(sources, comparator);
            return sources;
        } catch (Exception e){
            return sources;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * On failure, the entries read before the error are returned.
     */
    public List<HostEntry> getHostSources(){
        List<HostEntry> sources = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadDatabase().rawQuery("select _id, host, selected from host_sources order by _id asc", null);
            while (cursor.moveToNext()) {
                final HostEntry hosts = new HostEntry(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("host")), cursor.getInt(cursor.getColumnIndex("selected")));
                sources.add(hosts);
            }
        } catch (Exception e){
            return sources;
        } finally {
            closeCursor(cursor);
        }
        return sources;
    }

    /**
     * Tags are upper-cased in SQL, so tags that differ only in case collapse into one entry. The
     * value is read by index because the column is named after the expression.
     */
    public Set<String> getDownloadTags(){
        Set<String> tags = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = getReadDatabase().rawQuery("select upper(tag) from downloads", null);
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(0));
            }
        } catch (Exception ignored) {
        } finally {
            closeCursor(cursor);
        }
        return tags;
    }

    /**
     * Returns enabled filter sources in order_id order whose local file is missing or empty.
     * hasError is set and an empty list is returned if any source has no full path or the query
     * fails. A source with no path therefore discards the sources collected before it.
     */
    public List<FilterSource> getPendingFilterSources(AtomicBoolean hasError){
        Cursor cursor = null;
        List<FilterSource> filters;
        try {
            cursor = getWriteDatabase().rawQuery("select * from adblocker_filter_source_details where enabled = 1 order by order_id", null);
            filters = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final FilterSource source = new FilterSource(
                        cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getInt(cursor.getColumnIndex("order_id")));
                source.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                source.setName(cursor.getString(cursor.getColumnIndex("name")));
                source.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                source.setSourceUrl(cursor.getString(cursor.getColumnIndex("source_url")));
                source.setFileSize(cursor.getLong(cursor.getColumnIndex("source_size")));
                source.setSourceLastModified(cursor.getLong(cursor.getColumnIndex("source_last_modified")));
                source.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                source.setLocalSize(cursor.getLong(cursor.getColumnIndex("local_size")));
                source.setLocalLastUpdated(cursor.getLong(cursor.getColumnIndex("local_last_updated")));
                source.setTotalFilterCount(cursor.getInt(cursor.getColumnIndex("total_filter_count")));
                source.setLastStatusText(cursor.getString(cursor.getColumnIndex("last_status_text")));
                // The resolved path is set before the full path is read again, so fullPath below
                // may depend on it.
                source.setResolvedPath(DownloadUtils.resolvePath(source.getFullPath(true)));
                final String fullPath = source.getFullPath(true);
                // One source without a usable path aborts the whole call instead of skipping just
                // that source.
                if (TextUtils.isEmpty(fullPath)){
                    hasError.set(true);
                    return new ArrayList<>(0);
                }
                // Sources whose local file already exists with content are skipped
                final LocalFile localFile = new LocalFile(fullPath);
                if (localFile.exists() && localFile.getLength(false) > 0L) {
                    continue;
                }
                filters.add(source);
            }
        } catch (Throwable e){
            e.printStackTrace();
            hasError.set(true);
            filters = new ArrayList<>(0);
        } finally {
            closeCursor(cursor);
        }
        return filters;
    }

    /**
     * Duplicate hosts collapse in the set. Any failure yields an empty set.
     */
    public Set<String> getWhitelistedHosts() {
        Cursor cursor = null;
        Set<String> hosts;
        try {
            cursor = getReadDatabase().rawQuery("select host from host_whitelist order by _id asc", null);
            hosts = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                hosts.add(cursor.getString(cursor.getColumnIndex("host")));
            }
        } catch (Exception e){
            hosts = new HashSet<>(0);
        } finally {
            closeCursor(cursor);
        }
        return hosts;
    }

    /**
     * Any failure yields an empty list, even if some rows were already read.
     */
    public List<HostEntry> getHostWhitelist(){
        Cursor cursor = null;
        try {
            cursor = getReadDatabase().rawQuery("select _id, host, selected from host_whitelist order by _id asc", null);
            final List<HostEntry> hosts = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final HostEntry host = new HostEntry(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("host")), cursor.getInt(cursor.getColumnIndex("selected")));
                hosts.add(host);
            }
            return hosts;
        } catch (Exception e){
            return new ArrayList<>(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Maps each download path to the names in use in it, skipping rows whose state is 105 or 135.
     * Every tag that is read is also added to the caller's set. Unlike the other queries here,
     * exceptions reach the caller, and the caller's set may already be partly filled.
     */
    public Map<String, Set<String>> getDownloadFileNames(Set<String> downloadTags) throws Exception{
        final Map<String, Set<String>> idsMap = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = getReadDatabase().rawQuery("select tag, path, name, info_hash from downloads where state not in(?, ?)", new String[]{String.valueOf(105), String.valueOf(135)});
            while (cursor.moveToNext()) {
                final String path = cursor.getString(cursor.getColumnIndex("path"));
                Set<String> values = idsMap.get(path);
                if (values == null){
                    values = new HashSet<>();
                    idsMap.put(path, values);
                }
                final String tag = cursor.getString(cursor.getColumnIndex("tag"));
                downloadTags.add(tag);
                final String infoHash = cursor.getString(cursor.getColumnIndex("info_hash"));
                // Downloads without an info hash reserve both their tag and file name. Torrent
                // downloads reserve only "." followed by the info hash.
                if (TextUtils.isEmpty(infoHash)) {
                    values.add(tag);
                    values.add(cursor.getString(cursor.getColumnIndex("name")));
                } else {
                    values.add("." + infoHash);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return idsMap;
    }

    /**
     * Inserts all downloads as multi-row "insert ... select ... union all select ..." statements
     * of at most 451 rows each. If updateIDs is set, it then looks up the generated _id for each
     * tag and writes it back to the matching DownloadInfo. Cancelling returns at once without
     * flushing queued rows or updating IDs. Earlier batches that were already executed stay
     * inserted.
     */
    public void insertDownloads(List<DownloadInfo> downloadInfos, boolean updateIDs, CancelSignal signal) {

        final SQLiteDatabase database = getWriteDatabase();
        int stmtCount = 0;
        boolean rowsAppended = false;

        List<String> tags = new ArrayList<>(downloadInfos.size());
        Cursor cursor = null;
        StringBuilder statement = new StringBuilder("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields, is_torrent, is_sequential, file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, new_torrent, info_hash) select ");

        boolean lastBatchFlushed = false;

        for (final DownloadInfo downloadInfo : downloadInfos){
            // Returns before the pending batch is executed, so rows queued since the last flush
            // are dropped.
            if (signal.isCancelled()) {
                return;
            }
            if (updateIDs) {
                tags.add(downloadInfo.ۦۛۦ());
            }
            final Torrent torrent = downloadInfo.ۦۚۗ();
            appendString(statement, "tag", downloadInfo.ۦۛۦ());
            appendString(statement, "uri", downloadInfo.ۦۛ۟());
            appendString(statement, "path", downloadInfo.ۦۗۥ());
            appendString(statement, "name", downloadInfo.ۦۘ۟());
            appendLong(statement, "threadnum", downloadInfo.ۦۚۖ());
            appendLong(statement, "state", downloadInfo.ۦۚۥ(true));
            appendString(statement, "user", downloadInfo.ۦۛۤ());
            appendString(statement, "pass", DownloadUtils.encodePassword(downloadInfo.ۦۙۥ()));
            appendLong(statement, "type", downloadInfo.ۦۛۥ());
            appendLong(statement, "resume", downloadInfo.ۦۙ۠().ۦۖ۫());
            appendLong(statement, "addedon", downloadInfo.ۦۖۛ());
            appendLong(statement, "completedon", downloadInfo.ۦۗۤ());
            appendBoolean(statement, "scheduled", downloadInfo.ۦ۠ۜ());
            appendLong(statement, "speedlimit", downloadInfo.ۦۗۦ());
            appendBoolean(statement, "wifionly", downloadInfo.ۦۢۛ());
            appendBoolean(statement, "proxy", downloadInfo.ۦ۠ۥ());
            appendBoolean(statement, "retry", downloadInfo.ۦ۠ۦ());
            appendBoolean(statement, "advance_download_method", downloadInfo.ۦۛۚ());
            appendLong(statement, "link_type", downloadInfo.ۦۘۜ());
            appendLong(statement, "special_type", downloadInfo.ۦۙۘ());
            appendBoolean(statement, "conversion_needed", downloadInfo.ۦۜ۬());
            appendColumnValue(statement, "runtime", downloadInfo.ۦۙۚ());
            appendBoolean(statement, "use_uuid4_parts", downloadInfo.ۦۢۖ());
            appendString(statement, "useragent", downloadInfo.ۦۛۡ());
            appendLong(statement, "usesaf", 0L);
            appendString(statement, "referer", downloadInfo.ۦۙۜ());
            appendString(statement, "contenttype", downloadInfo.ۦۗۢ());
            appendLong(statement, "maxretries", downloadInfo.ۦۘۡ());
            appendLong(statement, "length", downloadInfo.ۦۘۧ());
            appendBoolean(statement, "hidden", downloadInfo.ۦ۟ۖ());
            appendLong(statement, "m3u8threadnum", downloadInfo.ۦۘ۠());
            appendLong(statement, "ordernum", downloadInfo.ۦۙ۫());
            appendLong(statement, "use_referer", downloadInfo.ۦۛ۠());
            appendString(statement, "referer_orig", downloadInfo.ۦۙ۟());
            appendBoolean(statement, "use_db_resume", downloadInfo.ۦ۠۟());
            appendString(statement, "cookies", downloadInfo.ۦۗۧ());
            appendLong(statement, "thread_count_user", downloadInfo.ۦۚۡ());
            appendString(statement, "original_name", downloadInfo.ۦۘۘ());
            appendString(statement, "content_encoding", downloadInfo.ۦۗۡ());
            appendBoolean(statement, "move_file", downloadInfo.ۦ۟ۧ());
            appendLong(statement, "active_time", downloadInfo.ۦۖۥ());
            appendString(statement, "audio_uri", downloadInfo.ۦۖۗ());
            appendBoolean(statement, "is_m3u8", downloadInfo.ۦ۠ۖ());
            appendBoolean(statement, "is_m3u8_encrypted", downloadInfo.ۦ۟۫());
            appendBoolean(statement, "is_split_type", downloadInfo.ۦ۠۠());
            appendLong(statement, "part_count", downloadInfo.ۦۚۙ());
            appendLong(statement, "m3u8_percent_completeion", downloadInfo.ۦۛۨ());
            appendLong(statement, "version", downloadInfo.ۦۛۢ());
            appendLong(statement, "torrent_finished", downloadInfo.ۦۗۘ());
            appendString(statement, "thread_percents", downloadInfo.ۦۙۤ());
            appendBoolean(statement, "ffmpeg_concat_required", downloadInfo.ۦۢۙ());
            appendString(statement, "identifier", downloadInfo.ۦۘ۫());
            appendBoolean(statement, "ffmpeg_concat_required_audio", downloadInfo.ۦۡ۫());
            appendBoolean(statement, "ffmpeg_concat_required_video", downloadInfo.ۦۡ۬());
            appendString(statement, "additional_headers", downloadInfo.ۦۖۜ());
            appendBoolean(statement, "m3u8_key_req", downloadInfo.ۦ۠ۗ());
            appendString(statement, "initial_url", downloadInfo.ۦۘۤ());
            appendBoolean(statement, "secure_uri", downloadInfo.ۦ۠ۚ());
            appendString(statement, "additional_fields", downloadInfo.ۦۖۘ());
            appendBoolean(statement, "is_torrent", torrent != null);
            appendBoolean(statement, "is_sequential", torrent != null && torrent.ۦۘۧ());
            appendString(statement, "file_priorities", torrent != null ? torrent.ۦۖۙ() : null);
            appendString(statement, "file_progress", torrent != null ? torrent.ۦۖ۟() : null);
            appendString(statement, "new_trackers", torrent != null ? torrent.ۦۗۧ() : null);
            appendLong(statement, "torrent_down_limit", downloadInfo.ۦۗۦ());
            appendLong(statement, "torrent_up_limit", downloadInfo.ۦۛ۬());
            appendLong(statement, "torrent_seeders", torrent != null ? torrent.ۦۗۜ() : 0L);
            appendLong(statement, "torrent_leechers", torrent != null ? torrent.ۦۗۡ() : 0L);
            appendBoolean(statement, "new_torrent", torrent != null && torrent.ۦۘۦ());
            // This is the last column, so it is appended with the flag set to false, unlike the
            // helpers above.
            appendStringColumn(statement, "info_hash", torrent != null ? torrent.ۦۗۤ() : null, false);

            // Rows are joined into one insert; the trailing " union all select " (18 chars) is cut before executing
            statement.append(" union all select ");
            stmtCount++;
            rowsAppended = true;
            if (stmtCount > 450){
                lastBatchFlushed = true;
                // Flushes once more than 450 rows are queued, so each full batch carries 451 rows;
                // cutting 18 characters drops the trailing " union all select " that every row
                // appends.
                database.execSQL(statement.substring(0, statement.length() - 18));
                statement.setLength(0);
                statement.append("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields, is_torrent, is_sequential, file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, new_torrent, info_hash) select ");
                stmtCount = 0;
            } else {
                lastBatchFlushed = false;
            }
        }
        // Runs only when rows were queued after the last flush. If the final row filled a batch,
        // the statement now holds only the bare insert prefix, which must not be executed.
        if (rowsAppended && !lastBatchFlushed){
            database.execSQL(statement.substring(0, statement.length() - 18));
        }
        // The builder is reused for the ID lookup. Clearing it here keeps the length()==0 check
        // below true for the first tag.
        statement.setLength(0);
        if (updateIDs && tags.size() > 0){
            try {
                for (final String tag : tags){
                    // An empty builder marks the first tag, which opens the in('...') list. Every
                    // later tag is preceded by "','".
                    if (statement.length() == 0){
                        statement.append("select tag, _id from downloads where tag in('");
                    } else {
                        statement.append("','");
                    }
                    // Single quotes are doubled so that a tag holding a quote cannot end the SQL
                    // literal early. A null tag becomes the text "null".
                    statement.append(String.valueOf(tag).replace("'", "''"));
                }
                tags.clear();
                statement.append("')");
                cursor = database.rawQuery(statement.toString(), null);
                statement.setLength(0);

                if (cursor.getCount() > 0) {
                    final Map<String, Integer> ids = new HashMap<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ids.put(cursor.getString(0), cursor.getInt(1));
                    }
                    // Downloads whose tag returned no row keep their current ID. If several rows
                    // share a tag, the last one read wins.
                    for (final DownloadInfo downloadInfo : downloadInfos) {
                        final Integer id = ids.get(downloadInfo.ۦۛۦ());
                        if (id != null) {
                            downloadInfo.ۦۥۛ(id.intValue());
                        }
                    }
                    ids.clear();
                }
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Delegates to insertDownload with the final argument set to true.
     */
    public boolean saveDownload(DownloadInfo downloadInfo, boolean updateID) {
        return insertDownload(downloadInfo, updateID, true);
    }
}
