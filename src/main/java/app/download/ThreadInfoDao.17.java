package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    public final String tableName;

    /**
     * Inserts many thread rows through batched INSERT ... SELECT ... UNION ALL statements built as
     * literal SQL, so each value goes through the append helpers rather than bound arguments.
     */
    public void insertThreads(List<ThreadInfo> threads, CancelSignal cancelSignal) {
        SQLiteDatabase db = getWritableDatabase();
        // Tracks whether the last row added is still unwritten: null means no rows were seen, true
        // means the final row was just flushed with a chunk, false means rows are pending in the
        // builder.
        Boolean flushed = null;
        int count = 0;
        StringBuilder sb = new StringBuilder(
                "insert into " +
                        "threads" +
                        "(id, " +
                        "tag, " +
                        "start, " +
                        "end, " +
                        "finished, " +
                        "length, " +
                        "uri, " +
                        "uri_resoluted, " +
                        "position, " +
                        "m3u8key, " +
                        "m3u8iv, " +
                        "split_file_type, " +
                        "has_byte_range, " +
                        "content_encoding, " +
                        "m3u8_thread_type, " +
                        "m3u8_raw_url" +
                        ") " +
                        "select ");
        for (ThreadInfo t : threads) {
            // Cancelling returns at once without writing the rows gathered since the last flush;
            // chunks already executed stay in the table, since this method opens no transaction of
            // its own.
            if (cancelSignal.isCancelled()) {
                return;
            }
            appendLong(sb, "id", t.ۦۖۡ());
            appendString(sb, "tag", t.ۦۖۦ());
            appendLong(sb, "start", t.ۦۖۜ());
            appendLong(sb, "end", t.ۦۖۢ());
            appendLong(sb, "finished", t.ۦۖ۠());
            appendLong(sb, "length", t.ۦۖۧ());
            appendString(sb, "uri", t.ۦۖۗ());
            appendString(sb, "uri_resoluted", t.ۦۗ۬());
            appendLong(sb, "position", t.ۦۖۘ());
            appendString(sb, "m3u8key", t.ۦۖۥ());
            appendString(sb, "m3u8iv", t.ۦۖۤ());
            appendLong(sb, "split_file_type", t.ۦۖ۟());
            appendBoolean(sb, "has_byte_range", t.ۦۗۤ());
            appendString(sb, "content_encoding", t.ۦۖ۬());
            appendLong(sb, "m3u8_thread_type", t.ۦۖۛ());
            appendText(sb, "m3u8_raw_url", t.ۦۖۚ(), false);
            sb.append(" union all select ");
            count++;
            // Rows are flushed in chunks of 451 (count goes past 450), keeping each compound
            // SELECT below SQLite's limit on terms in one statement; the builder is then reset to
            // the bare prefix.
            if (count > 450) {
                count = 0;
                flushed = true;
                // The trailing " union all select " is 18 characters; cutting them leaves a
                // complete INSERT ... SELECT statement ending with the last row's values.
                String insertSql = sb.substring(0, sb.length() - 18);
                db.execSQL(insertSql);
                sb.setLength(0);
                sb.append(
                        "insert into " +
                                "threads" +
                                "(id, " +
                                "tag, " +
                                "start, " +
                                "end, " +
                                "finished, " +
                                "length, " +
                                "uri, " +
                                "uri_resoluted, " +
                                "position, " +
                                "m3u8key, " +
                                "m3u8iv, " +
                                "split_file_type, " +
                                "has_byte_range, " +
                                "content_encoding, " +
                                "m3u8_thread_type, " +
                                "m3u8_raw_url" +
                                ") " +
                                "select ");
            } else {
                flushed = false;
            }
        }
        // Only a pending tail is written; on an empty list (null) or when the last row closed a
        // chunk (true), the builder holds just the prefix and running it would be invalid SQL.
        if (flushed != null && !flushed.booleanValue()) {
            String insertSql = sb.substring(0, sb.length() - 18);
            db.execSQL(insertSql);
        }
    }

    /**
     * Same batched insert as insertThreads, but every row gets the given tag instead of its own,
     * and no cancel check is made.
     */
    public void insertThreadsWithTag(String tag, List<ThreadInfo> save) {
        SQLiteDatabase db = getWritableDatabase();
        // Joins a transaction the caller already holds; only when none is open does this method
        // begin, mark successful and end its own, so a caller's transaction decides the commit.
        boolean isInTransaction = db.inTransaction();
        if (!isInTransaction) {
            db.beginTransaction();
        }
        try {
            // The tag is upper-cased to match the upper(tag) lookups and has single quotes
            // doubled, since it is placed into the literal SQL text.
            tag = tag.toUpperCase().replaceAll("'", "''");
            Boolean flushed = null;
            int count = 0;
            StringBuilder sb = new StringBuilder(
                    "insert into " +
                            "threads" +
                            "(id, " +
                            "tag, " +
                            "start, " +
                            "end, " +
                            "finished, " +
                            "length, " +
                            "uri, " +
                            "uri_resoluted, " +
                            "position, " +
                            "m3u8key, " +
                            "m3u8iv, " +
                            "split_file_type, " +
                            "has_byte_range, " +
                            "content_encoding, " +
                            "m3u8_thread_type, " +
                            "m3u8_raw_url" +
                            ") " +
                            "select ");
            for (ThreadInfo t : save) {
                appendLong(sb, "id", t.ۦۖۡ());
                appendString(sb, "tag", tag);
                appendLong(sb, "start", t.ۦۖۜ());
                appendLong(sb, "end", t.ۦۖۢ());
                appendLong(sb, "finished", t.ۦۖ۠());
                appendLong(sb, "length", t.ۦۖۧ());
                appendString(sb, "uri", t.ۦۖۗ());
                appendString(sb, "uri_resoluted", t.ۦۗ۬());
                appendLong(sb, "position", t.ۦۖۘ());
                appendString(sb, "m3u8key", t.ۦۖۥ());
                appendString(sb, "m3u8iv", t.ۦۖۤ());
                appendLong(sb, "split_file_type", t.ۦۖ۟());
                appendBoolean(sb, "has_byte_range", t.ۦۗۤ());
                appendString(sb, "content_encoding", t.ۦۖ۬());
                appendLong(sb, "m3u8_thread_type", t.ۦۖۛ());
                appendText(sb, "m3u8_raw_url", t.ۦۖۚ(), false);
                sb.append(" union all select ");
                count++;
                if (count > 450) {
                    count = 0;
                    flushed = true;
                    String insertSql = sb.substring(0, sb.length() - 18);
                    db.execSQL(insertSql);
                    sb.setLength(0);
                    sb.append(
                            "insert into " +
                                    "threads" +
                                    "(id, " +
                                    "tag, " +
                                    "start, " +
                                    "end, " +
                                    "finished, " +
                                    "length, " +
                                    "uri, " +
                                    "uri_resoluted, " +
                                    "position, " +
                                    "m3u8key, " +
                                    "m3u8iv, " +
                                    "split_file_type, " +
                                    "has_byte_range, " +
                                    "content_encoding, " +
                                    "m3u8_thread_type, " +
                                    "m3u8_raw_url" +
                                    ") " +
                                    "select ");
                } else {
                    flushed = false;
                }
            }
            // Same tail rule as in insertThreads: run only when rows remain after the last chunk.
            if (flushed != null && !flushed.booleanValue()) {
                String insertSql = sb.substring(0, sb.length() - 18);
                db.execSQL(insertSql);
            }
            if (!isInTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (!isInTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * True when another download with the same info hash exists under a different tag; both sides
     * are compared upper-cased, and an empty hash or any query error yields false.
     */
    public boolean hasInfoHashOtherTag(String infoHash, String tag) {
        if (AppSettings.isNullOrEmpty(infoHash)) {
            return false;
        }
        boolean has = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(
                    "select info_hash from " +
                            "downloads" +
                            " where " +
                            "upper(info_hash)" +
                            " = ? and upper(tag) <> ? limit 1",
                    new String[]{infoHash.toUpperCase(), tag.toUpperCase()});
            if (cursor.getCount() > 0) {
                has = true;
            }
        } catch (Exception e) {
            has = false;
        } finally {
            closeCursor(cursor);
        }
        return has;
    }

    /**
     * True when the tag has at least one thread row with a non-empty m3u8key; the match is
     * case-insensitive through upper().
     */
    public boolean hasM3u8Key(String tag) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "select * from "
                            + "threads"
                            + " where upper(tag) = ? and m3u8key is not null and length(m3u8key) > 0 limit 1",
                    new String[]{
                            tag.toUpperCase(),
                    });
            return cursor.getCount() > 0 ? true : false;
        } finally {
            this.closeCursor(cursor);
        }
    }

    /**
     * Case-insensitive check for any download with this info hash; empty input and query failures
     * both give false.
     */
    public boolean hasInfoHash(String infoHash) {
        if (AppSettings.isNullOrEmpty(infoHash)) {
            return false;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(
                    "select info_hash from " +
                            "downloads" +
                            " where " +
                            "upper(info_hash)" +
                            " = ? limit 1",
                    new String[]{infoHash.toUpperCase()});
            return cursor.getCount() > 0 ? true : false;
        } catch (Exception e) {
            return false;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Inserts one thread with bound arguments, storing the tag upper-cased and the boolean as 1 or
     * 0, then refreshes the download's active_time when dlInfo carries a positive value.
     */
    public void insertThread(ThreadInfo threadInfo, DownloadInfo dlInfo) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(
                    "insert into " +
                            "threads" +
                            "(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            threadInfo.ۦۖۡ(),
                            threadInfo.ۦۖۦ().toUpperCase(),
                            threadInfo.ۦۖۜ(),
                            threadInfo.ۦۖۢ(),
                            threadInfo.ۦۖ۠(),
                            threadInfo.ۦۖۧ(),
                            threadInfo.ۦۖۗ(),
                            threadInfo.ۦۗ۬(),
                            threadInfo.ۦۖۘ(),
                            threadInfo.ۦۖۥ(),
                            threadInfo.ۦۖۤ(),
                            threadInfo.ۦۖ۟(),
                            threadInfo.ۦۗۤ() ? 1 : 0,
                            threadInfo.ۦۖ۬(),
                            threadInfo.ۦۖۛ(),
                            threadInfo.ۦۖۚ()
                    });
            // A value of zero or less is taken as not set, so active_time is left unchanged.
            if (dlInfo != null && dlInfo.ۦۖۚ() > 0L) {
                String sql = "update " +
                        "downloads" +
                        " set active_time = ? where upper(tag) = ?";
                db.execSQL(
                        sql,
                        new Object[]{
                                dlInfo.ۦۖۚ(),
                                dlInfo.ۦۛۦ().toUpperCase(),
                        }
                );
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the tag has a thread row whose uri has length above zero; a null uri has null
     * length and does not match.
     */
    public boolean hasUri(String tag) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "select * from " +
                            "threads" +
                            " where upper(tag) = ? and length(uri) > 0 limit 1",
                    new String[]{
                            tag.toUpperCase(),
                    });
            return cursor.getCount() > 0 ? true : false;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns saved pages newest first by _id; on any error the partly filled list is dropped and
     * an empty one is returned.
     */
    public List<SavedPage> getSavedPages() {
        Cursor cursor = null;
        List<SavedPage> list;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(
                    "select _id, " +
                            "saved, "
                            + "url, "
                            + "title, "
                            + "path, "
                            + "icon_path, "
                            + "uuid "
                            + "from " +
                            "saved_pages"
                            + " order by _id desc",
                    null);
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                SavedPage space = new SavedPage(
                        cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
                        cursor.getLong(cursor.getColumnIndex("saved")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("path")),
                        cursor.getString(cursor.getColumnIndex("icon_path"))
                );
                list.add(space);
            }
        } catch (Exception e) {
            list = new ArrayList<>(0);
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Builds a map keyed by lower-cased domain; a later row with the same domain replaces an
     * earlier one, and the flags are true only when stored as exactly 1.
     */
    public Map<String, WebsiteDownloadLimit> getWebsiteDownloadLimits() {
        Map<String, WebsiteDownloadLimit> map = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(
                    "select _id, domain, download_limit, download_link, referer_link from website_download_limit",
                    null);
            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                // Lower-casing keys lets lookups match regardless of how the domain was stored; a
                // null domain throws here and ends reading, leaving the rows read so far.
                domain = domain.toLowerCase();
                WebsiteDownloadLimit limit = new WebsiteDownloadLimit(
                        cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                        domain,
                        cursor.getInt(cursor.getColumnIndex("download_limit")),
                        cursor.getInt(cursor.getColumnIndex("download_link")) == 1,
                        cursor.getInt(cursor.getColumnIndex("referer_link")) == 1);
                map.put(domain, limit);
            }
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return map;
    }

}
