package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ThreadInfoDao extends BaseDao<ThreadInfo> {
    public final String tableName;

    /**
     * Returns without writing when the value bound to the domain column is null or empty. A null
     * database falls back to the writable one, so callers can pass their own handle to join a
     * transaction they already hold.
     */
    public final void saveSiteSettings(SQLiteDatabase sql, WebsiteSettingsInfo settings) throws Exception {
        if (DownloadUtils.isNullOrEmpty(settings.ۦۗۤ()))
            return;
        if (null == sql)
            sql = this.writableDb();
        // A positive stored id means the row is known, so it is updated by _id and the domain
        // column is rewritten as well.
        if (settings.ۦۗ۠() > 0)
            sql.execSQL("update site_settings " +
                            "set domain = ?, features = ?, one_bit_store = ?, " +
                            "four_bit_store = ?, four_bit_store1 = ?, useragent = ?, " +
                            "additional_extensions = ?, additional_contenttypes = ? " +
                            "where _id = ?",
                    new Object[]{settings.ۦۗۤ(),
                            settings.O(), settings.ۦۘۤ(),
                            settings.ۦۗۙ(), settings.ۦۗۚ(),
                            settings.ۦۙۥ(), settings.ۦۖۡ(),
                            settings.ۦۖ۠(), settings.ۦۗ۠()});
        else {
            // With no positive id, the row is looked up by its domain. A hit copies that id into
            // the settings object and updates every column except domain.
            long id = findSiteSettingsId(settings.ۦۗۤ());
            if (id > 0) {
                settings.ۦۛ۫(id);
                sql.execSQL("update site_settings " +
                                "set features = ?, one_bit_store = ?, " +
                                "four_bit_store = ?, four_bit_store1 = ?, useragent = ?, " +
                                "additional_extensions = ?, additional_contenttypes = ? " +
                                "where _id = ?",
                        new Object[]{settings.O(), settings.ۦۘۤ(),
                                settings.ۦۗۙ(), settings.ۦۗۚ(),
                                settings.ۦۙۥ(), settings.ۦۖۡ(),
                                settings.ۦۖ۠(), settings.ۦۗ۠()});
            } else {
                ContentValues values = new ContentValues();
                values.put("domain", settings.ۦۗۤ());
                values.put("features", settings.O());
                values.put("one_bit_store", settings.ۦۘۤ());
                values.put("four_bit_store", settings.ۦۗۙ());
                values.put("four_bit_store1", settings.ۦۗۚ());
                values.put("useragent", settings.ۦۙۥ());
                values.put("additional_extensions", settings.ۦۖۡ());
                values.put("additional_contenttypes", settings.ۦۖ۠());
                // Stores the new row id on the object so later saves take the update-by-id branch.
                // SQLiteDatabase.insert returns -1 on failure, and the id check above then treats
                // the object as unsaved.
                settings.ۦۛ۫(sql.insert("site_settings", null, values));
            }
        }
    }

    /**
     * Deletes in batches so no single statement carries an unbounded number of bound parameters.
     */
    public void deleteSiteSettings(Set<Long> siteids) {
        // split the ids into groups of at most 100 per statement
        Map<Integer, Set<Long>> hash = new HashMap<>();
        int loop = 0;
        Set<Long> tmp;
        for (Long id : siteids) {
            tmp = hash.get(loop);
            // A new group starts once the current one already holds 100 ids, so groups never
            // exceed 100. For example, 250 ids give groups of 100, 100 and 50. The first id
            // creates group 0 without advancing loop.
            if (null == tmp || tmp.size() > 99) {
                if (tmp != null)
                    ++loop;
                tmp = new HashSet<>();
                hash.put(loop, tmp);
            }
            tmp.add(id);
        }
        SQLiteDatabase sql = this.writableDb();
        boolean closeTransaction = false;
        // Opens a transaction only if none is active, and only then marks it successful and ends
        // it. A caller's outer transaction stays under the caller's control.
        if (!sql.inTransaction()) {
            closeTransaction = true;
            sql.beginTransaction();
        }
        try {
            for (Set<Long> set : hash.values()) {
                sql.execSQL("delete from site_settings where " + DownloadUtils.buildInClause("_id", set.size()), set.toArray(new Long[]{}));
            }
            if (closeTransaction)
                sql.setTransactionSuccessful();
            // Reached only when every batch statement ran without throwing.
            DownloadUtils.notifySiteSettingsChanged(true);
        } finally {
            // Errors from ending the transaction are swallowed, so an exception thrown in the try
            // block is not replaced by one from endTransaction.
            if (closeTransaction) {
                try {
                    sql.endTransaction();
                } catch (Throwable e) {
                }
            }
        }
    }

    public void clearSiteSettings() {
        SQLiteDatabase sql = this.writableDb();
        // Passing "1=1" as the where clause removes every row.
        sql.delete("site_settings", "1=1", new String[]{});
        DownloadUtils.notifySiteSettingsChanged(true);
        try {
            // Clearing the sqlite_sequence entry restarts AUTOINCREMENT ids for the table. Any
            // failure here is ignored, and the rows are already deleted at that point.
            sql.execSQL("delete from sqlite_sequence where name='site_settings'");
        } catch (Exception e) {
        }
    }

    /**
     * Appends a fragment such as 'a''b' as col, to a select list. Single quotes are doubled so the
     * value stays inside the SQL literal, and null becomes an empty literal.
     */
    public final void appendStringAsColumn(StringBuilder stmt, String column, String value, boolean addComma) {
        stmt.append("'");
        stmt.append(value == null ? "" : value.replaceAll("'", "''"));
        stmt.append("' as ");
        stmt.append(column);
        if (addComma)
            stmt.append(",");
    }

    public final void appendStringAs(StringBuilder stmt, String column, String value) {
        appendStringAsColumn(stmt, column, value, true);
    }

    /**
     * The number is written unquoted as a literal. The same applies to the double and boolean
     * variants, where booleans are written as 1 or 0.
     */
    public final void appendLongAsColumn(StringBuilder stmt, String column, long value, boolean addComma) {
        stmt.append(value);
        stmt.append(" as ");
        stmt.append(column);
        if (addComma)
            stmt.append(",");
    }

    public final void appendLongAs(StringBuilder stmt, String column, long value) {
        appendLongAsColumn(stmt, column, value, true);
    }

    public final void appendDoubleAsColumn(StringBuilder stmt, String column, double value, boolean addComma) {
        stmt.append(value);
        stmt.append(" as ");
        stmt.append(column);
        if (addComma)
            stmt.append(",");
    }

    public final void appendDoubleAs(StringBuilder stmt, String column, double value) {
        appendDoubleAsColumn(stmt, column, value, true);
    }

    public final void appendBooleanAsColumn(StringBuilder stmt, String column, boolean value, boolean addComma) {
        stmt.append(value ? 1 : 0);
        stmt.append(" as ");
        stmt.append(column);
        if (addComma)
            stmt.append(",");
    }

    public final void appendBooleanAs(StringBuilder stmt, String column, boolean value) {
        appendBooleanAsColumn(stmt, column, value, true);
    }

    /**
     * Inserts the host, then reads back the first _id stored for it. Returns -1 only if the select
     * finds no row.
     */
    public int insertHostSourceId(String host) {
        SQLiteDatabase sql = this.writableDb();
        sql.execSQL("insert into host_sources(host) values(?)", new Object[]{host});
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select _id from host_sources where host = ?", new String[]{host});
            while (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            closeCursor(cursor);
        }
        return -1;
    }

    public void addHostWhitelist(String host, boolean selected) {
        SQLiteDatabase sql = this.writableDb();
        sql.execSQL("insert into host_whitelist(host, selected) values(?, ?)", new Object[]{host, selected ? 1 : 0});
    }

    /**
     * Builds "insert ... select 'h1' as host union all select 'h2' as host ..." so many hosts are
     * inserted per statement instead of one per host.
     */
    public void addHostWhitelistAll(Set<String> hosts) {
        SQLiteDatabase sql = this.writableDb();
        StringBuilder stmt = new StringBuilder("insert into host_whitelist(host) select ");
        int counter = 0;
        // Null means no host was seen, so nothing runs for an empty set. False means hosts are
        // still buffered. True means the last host triggered a flush and nothing remains.
        Boolean flush = null;
        boolean closeTransaction = false;
        if (!sql.inTransaction()) {
            closeTransaction = true;
            sql.beginTransaction();
        }
        try {
            Iterator<String> iterator = hosts.iterator();
            while (iterator.hasNext()) {
                String host = iterator.next();
                stmt.append("'");
                stmt.append(host.replaceAll("'", "''"));
                stmt.append("' as host union all select ");
                ++counter;
                // Flushes after every 451 hosts. For example, 1000 hosts run as 451, 451 and 98.
                if (counter > 450) {
                    flush = true;
                    // drop the trailing " union all select "
                    sql.execSQL(stmt.substring(0, stmt.length() - 18));
                    stmt.setLength(0);
                    stmt.append("insert into host_whitelist(host) select ");
                    counter = 0;
                } else
                    flush = false;
            }
            // Runs the final partial batch. This only happens when the last host did not cause a
            // flush.
            if (flush != null && !flush) {
                sql.execSQL(stmt.substring(0, stmt.length() - 18));
            }
            if (closeTransaction)
                sql.setTransactionSuccessful();
        } finally {
            if (closeTransaction)
                sql.endTransaction();
        }
    }

    /**
     * Same pattern as insertHostSourceId: insert, then return the first matching _id, or -1.
     */
    public int insertHostWhitelistId(String host) {
        SQLiteDatabase sql = this.writableDb();
        sql.execSQL("insert into host_whitelist(host) values(?)", new Object[]{host});
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select _id from host_whitelist where host = ?", new String[]{host});
            while (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            closeCursor(cursor);
        }
        return -1;
    }

    public void saveFilterSource(DownloadRecord2 app, SQLiteDatabase sql) {
        // Null records, records without a uuid, and manual sources are never stored.
        if (null == app || TextUtils.isEmpty(app.getUuid()) || app.getSourceType() == FilterSourceType.MANUAL.getValue())
            return;
        if (null == sql)
            sql = this.writableDb();
        boolean exists = false;
        if (!TextUtils.isEmpty(app.getUuid())) {
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery("select uuid from adblocker_filter_source_details where uuid = ? limit 1", new String[]{app.getUuid()});
                exists = cursor.getCount() > 0;
            } finally {
                closeCursor(cursor);
            }
        }
        ContentValues values = new ContentValues();
        values.put("enabled", app.isEnabled() ? 1 : 0);
        values.put("name", app.getName());
        values.put("source_type", app.getSourceType());
        values.put("source_url", app.getSourceUrl());
        values.put("source_size", app.getSourceSize());
        values.put("source_last_modified", app.getSourceLastModified());
        values.put("local_path", app.getLocalPath(false));
        values.put("local_size", app.getLocalSize());
        values.put("local_last_updated", app.getLocalLastUpdated());
        values.put("total_filter_count", app.getTotalFilterCount());
        values.put("last_status_text", DownloadUtils.encodeText(app.getLastStatusText()));
        values.put("order_id", app.getOrderId());
        // Existing rows are matched by uuid. The uuid column is written only on insert, so an
        // update never changes the key.
        if (exists)
            sql.update("adblocker_filter_source_details", values, "uuid = ?", new String[]{app.getUuid()});
        else {
            values.put("uuid", app.getUuid());
            sql.insert("adblocker_filter_source_details", null, values);
        }
    }

    public void saveFilterSource(DownloadRecord2 app) {
        saveFilterSource(app, null);
    }

    /**
     * All sources share one transaction, opened here only if none is active. An exception from any
     * save rolls back the whole batch when this method owns the transaction.
     */
    public void saveFilterSources(Collection<DownloadRecord2> apps) {
        if (null == apps || apps.size() == 0)
            return;
        SQLiteDatabase sql = this.writableDb();
        boolean closeTransaction = false;
        if (!sql.inTransaction()) {
            closeTransaction = true;
            sql.beginTransaction();
        }
        try {
            for (DownloadRecord2 app : apps)
                saveFilterSource(app, sql);
            if (closeTransaction)
                sql.setTransactionSuccessful();
        } finally {
            if (closeTransaction)
                sql.endTransaction();
        }
    }

    /**
     * A null url is stored as an empty string. Every error, including a failed write, is
     * swallowed.
     */
    public void saveBrowserTabUrl(int tabId, String url, String title, boolean mobileMode) {
        try {
            if (null == url)
                url = "";
            SQLiteDatabase sql = this.writableDb();
            boolean exists = false;
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery("select tab_id from browser_tab_urls where tab_id = ? limit 1", new String[]{String.valueOf(tabId)});
                exists = cursor.getCount() > 0;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
            // An update leaves order_id unchanged. A new row takes tabId as its initial order_id.
            if (exists)
                sql.execSQL("update browser_tab_urls set url = ?, title = ?, d_mode = ? where tab_id = ?", new Object[]{
                        url, title, mobileMode ? 1 : 0, tabId
                });
            else
                sql.execSQL("insert into browser_tab_urls(tab_id, url, title, d_mode, order_id) values(?, ?, ?, ?, ?)",
                        new Object[]{tabId, url, title, mobileMode ? 1 : 0, tabId});
        } catch (Throwable e) {
        }
    }

    public void disableBanners(Set<Long> bannerIds) {
        try {
            if (null == bannerIds || bannerIds.size() == 0)
                return;
            SQLiteDatabase sql = this.writableDb();
            StringBuilder stmt = new StringBuilder();
            stmt.append("update banner_details set disable = 1 where ");
            stmt.append(DownloadUtils.buildInClause("id", bannerIds.size()));
            sql.execSQL(stmt.toString(), bannerIds.toArray(new Long[]{}));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void addDomainDisableContextMenu(String domain) {
        try {
            SQLiteDatabase sql = this.writableDb();
            sql.execSQL("insert into domain_disable_context_menu(domain) values(?)", new Object[]{domain.toLowerCase()});
        } catch (Throwable e) {
        }
    }

    public Set<String> getDisableContextMenuDomains() {
        Set<String> domains = new HashSet<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = this.readableDb();
            cursor = sql.rawQuery("select domain from domain_disable_context_menu " +
                    "order by domain asc", null);
            while (cursor.moveToNext()) {
                domains.add(cursor.getString(cursor.getColumnIndex("domain")));
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return domains;
    }

    public void deleteThreadsByTag(String tag) {
        try {
            SQLiteDatabase sql = this.writableDb();
            sql.execSQL("delete from threads where upper(tag) = ?", new Object[]{
                    tag.toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public void deleteDownloadByTag(String tag) {
        try {
            SQLiteDatabase sql = this.writableDb();
            sql.execSQL("delete from threads where upper(tag) = ?", new Object[]{
                    tag.toUpperCase()
            });
            sql.execSQL("delete from downloads where upper(tag) = ?", new Object[]{
                    tag.toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public void deleteBrowserTabUrl(int tabId) {
        try {
            SQLiteDatabase sql = this.writableDb();
            sql.execSQL("delete from browser_tab_urls where tab_id = ?", new Object[]{
                    tabId
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Removes any earlier entry for the path, compared case-insensitively, before inserting it
     * again. This leaves one row per path regardless of case.
     */
    public void addRecentFolder(String path) {
        try {
            SQLiteDatabase sql = this.writableDb();
            sql.execSQL("delete from recent_folders where upper(path) = ?", new Object[]{
                    path.toUpperCase()
            });
            sql.execSQL("insert into recent_folders(path) values(?)", new Object[]{
                    path
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Negative keepDays does nothing. Zero selects everything added before now. For example,
     * keepDays 7 gives a cutoff of now minus 604800000 ms.
     */
    public void purgeDownloads(int keepDays, boolean onlyPurgeInQueueStateSkipped) {
        if (keepDays < 0)
            return;
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = this.writableDb();
            Set<String> tags = new HashSet<>();
            long msec = DownloadUtils.nowMillis() - TimeUnit.DAYS.toMillis(keepDays);
            // Only rows in state 105 are selected here. The isIgnoredState filter below then
            // applies only to the other branch.
            if (onlyPurgeInQueueStateSkipped) {
                String query = "select tag, state from downloads where state = ? and cast(addedon as long) < ?";
                cursor = sql.rawQuery(query, new String[]{String.valueOf(105), String.valueOf(msec)});
            } else {
                String query = "select tag, state from downloads where cast(addedon as long) < ?";
                cursor = sql.rawQuery(query, new String[]{
                        String.valueOf(msec)
                });
            }
            while (cursor.moveToNext()) {
                if (onlyPurgeInQueueStateSkipped || !isIgnoredState(cursor.getInt(cursor.getColumnIndex("state")))) {
                    // Tags are uppercased into a set, so tags that differ only in case are purged
                    // once.
                    tags.add(cursor.getString(cursor.getColumnIndex("tag")).toUpperCase());
                }
            }
            closeCursor(cursor);
            if (tags.size() > 0) {
                String[] args = tags.toArray(new String[]{});
                tags.clear();
                // Thread rows are deleted before their download rows, using the same argument
                // array for both statements.
                String query = "delete from threads where upper(tag) in(" +
                        TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
                sql.execSQL(query, args);
                query = "delete from downloads where upper(tag) in(" +
                        TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
                sql.execSQL(query, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor may already be closed above. Closing it again here covers the exception
            // path.
            closeCursor(cursor);
        }
    }

    public void deleteThreadsAndDownloads(List<String> allTags) {
        try {
            if (null == allTags || allTags.size() == 0)
                return;
            SQLiteDatabase sql = this.writableDb();
            StringBuilder tags = new StringBuilder();
            // Tags are uppercased and have their quotes doubled, then are written as a quoted
            // literal list such as 'A', 'B'. They are inlined rather than bound.
            for (int i = 0; i < allTags.size(); ++i) {
                tags.append("'");
                tags.append(allTags.get(i).toUpperCase().replace("'", "''"));
                if (i == allTags.size() - 1)
                    tags.append("'");
                else
                    tags.append("', ");
            }
            sql.execSQL("delete from threads where upper(tag) in(" +
                    tags.toString() + ")");
            sql.execSQL("delete from downloads where upper(tag) in(" +
                    tags.toString() + ")");
            tags.setLength(0);
        } catch (Exception e) {
        }
    }

    /**
     * Matches path and name case-insensitively. Null or empty inputs do nothing. Download rows go
     * first, then thread rows for the same tags.
     */
    public void deleteDownloadsByPathAndName(String path, String name) {
        Cursor cursor = null;
        try {
            if (DownloadUtils.isNullOrEmpty(path) || DownloadUtils.isNullOrEmpty(name))
                return;
            SQLiteDatabase sql = this.writableDb();
            List<String> allTags = new ArrayList<>();
            cursor = sql.rawQuery("select tag from downloads " +
                    "where upper(path) = ? and upper(name) = ?",
                    new String[]{
                            path.toUpperCase(), name.toUpperCase()
                    });
            while (cursor.moveToNext()) {
                allTags.add(cursor.getString(cursor.getColumnIndex("tag")).toUpperCase());
            }
            closeCursor(cursor);
            if (allTags.size() > 0) {
                String[] args = allTags.toArray(new String[]{});
                allTags.clear();
                String query = "delete from downloads where upper(tag) in(" +
                        TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
                sql.execSQL(query, args);
                query = "delete from threads where upper(tag) in(" +
                        TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
                sql.execSQL(query, args);
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Delete-then-insert keeps one consent row per host. Unlike denyProtectedContent, errors here
     * propagate to the caller.
     */
    public void allowProtectedContent(String host) {
        SQLiteDatabase sql = this.writableDb();
        sql.execSQL("delete from protected_content_consent where host = ?", new Object[]{
                host
        });
        sql.execSQL("insert into protected_content_consent(host, selected) " +
                "values(?, 1)", new Object[]{host});
    }

    public void denyProtectedContent(String host) {
        try {
            SQLiteDatabase sql = this.writableDb();
            sql.execSQL("delete from protected_content_consent where host = ?", new Object[]{
                    host
            });
            sql.execSQL("insert into protected_content_consent(host, selected) " +
                    "values(?, 0)", new Object[]{host});
        } catch (Throwable e) {
        }
    }

    /**
     * The stored domain is lowercased before comparing but the argument is not, so the caller must
     * pass it in lowercase to get a match.
     */
    public boolean hasCredential(String domain) {
        boolean exists = false;
        if (DownloadUtils.isNullOrEmpty(domain))
            return false;
        SQLiteDatabase sql = this.readableDb();
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select username from credentials where lower(domain) = ? limit 1", new String[]{
                    domain
            });
            exists = cursor.getCount() > 0;
        } finally {
            closeCursor(cursor);
        }
        return exists;
    }

    /**
     * Compares the file name case-insensitively. Any error, including a null fileName, yields
     * false.
     */
    public boolean hasHostsFile(String fileName) {
        boolean exists = false;
        SQLiteDatabase sql = this.readableDb();
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select * from hosts_files where upper(file_name) = ? limit 1", new String[]{
                fileName.toUpperCase()
            });
            exists = cursor.getCount() > 0;
        } catch (Throwable e) {
        } finally {
            closeCursor(cursor);
        }
        return exists;
    }

    public void clearBrowserTabUrls() {
        try {
            SQLiteDatabase sql = this.writableDb();
            sql.delete("browser_tab_urls", "1=1", new String[]{});
        } catch (Throwable e) {
        }
    }

    /**
     * Keys are lowercased domains. If two rows share a domain, the one read later replaces the
     * earlier. Errors return whatever was read before the failure.
     */
    public Map<String, Credential> getCredentials() {
        Map<String, Credential> creds = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = this.readableDb();
            cursor = sql.rawQuery("select _id, domain, username, password, use_for_subdomain " +
                    "from credentials", null);
            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain")).toLowerCase();
                Credential cred = new Credential(cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(),
                        DownloadUtils.decodeValue(cursor.getString(cursor.getColumnIndex("username"))),
                        DownloadUtils.decodeValue(cursor.getString(cursor.getColumnIndex("password"))),
                        cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);
                creds.put(domain, cred);
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return creds;
    }

    /**
     * Any failure returns an empty map, never null.
     */
    public Map<String, String> getBannerVersions() {
        Map<String, String> versions;
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = this.readableDb();
            cursor = sql.rawQuery("select id, version from banner_details", null);
            versions = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                versions.put(cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("version")));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            versions = new HashMap<>(0);
        } finally {
            closeCursor(cursor);
        }
        return versions;
    }
}
