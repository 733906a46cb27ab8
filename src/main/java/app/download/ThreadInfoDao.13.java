package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Reads thread records from the threads table and browser tab order rows from the database.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    /**
     * Returns every thread row for the tag, ordered by ascending id, and returns an empty list
     * when nothing matches. Each row is mapped column by column in the same order as the other two
     * readers, so a schema change must be applied to all three.
     */
    public List<ThreadInfo> getThreadInfoListByTag(String key) {
        List<ThreadInfo> list = new LinkedList<>();
        Cursor cursor = null;
        try {
            String querySql = "select * from threads where upper(tag) = ? order by id asc";

            // Tag matching ignores case: both the column and the argument are upper-cased, so
            // "abc" and "ABC" select the same rows. A null key throws before any query runs.
            cursor = getDatabase().rawQuery(querySql, new String[]{key.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.ۦۗۥ(cursor.getInt(cursor.getColumnIndex("id")));
                info.O(cursor.getString(cursor.getColumnIndex("tag")));
                info.ۦۗۢ(cursor.getLong(cursor.getColumnIndex("end")));
                info.ۦۗۘ(cursor.getLong(cursor.getColumnIndex("start")));
                info.ۦۗۧ(cursor.getLong(cursor.getColumnIndex("finished")));
                info.ۦۗۦ(cursor.getLong(cursor.getColumnIndex("length")));
                info.ۦۘ۫(cursor.getString(cursor.getColumnIndex("uri")));

                info.ۦۘۤ(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.ۦۗ۟(cursor.getLong(cursor.getColumnIndex("position")));
                // Only the m3u8key read is guarded: if the column is absent, getColumnIndex
                // returns -1, the read throws, and the row keeps going with no key set. Every
                // other column read here has no guard and would abort the whole query.
                try {
                    info.ۦۗۜ(cursor.getString(cursor.getColumnIndex("m3u8key")));
                } catch (Throwable ignore) {
                }

                info.ۦۗۛ(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.ۦۗۗ(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                // The column holds an integer flag; only the value 1 counts as true, so 0, 2 or
                // NULL all count as false.
                info.ۦۗۨ(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);

                info.ۦۗۡ(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.ۦۗۚ(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.ۦۗۙ(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                list.add(info);
            }
        } finally {
            // The cursor is closed on every path, including when a column read throws. It is still
            // null if rawQuery itself failed.
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Same mapping and ordering as getThreadInfoListByTag, but it runs on the database passed in
     * instead of getDatabase(), so the caller decides which connection is used.
     */
    public final List<ThreadInfo> queryThreadInfoListByTag(String key, SQLiteDatabase db) {
        List<ThreadInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            String querySql = "select * from threads where upper(tag) = ? order by id asc";

            cursor = db.rawQuery(querySql, new String[]{key.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.ۦۗۥ(cursor.getInt(cursor.getColumnIndex("id")));
                info.O(cursor.getString(cursor.getColumnIndex("tag")));
                info.ۦۗۢ(cursor.getLong(cursor.getColumnIndex("end")));
                info.ۦۗۘ(cursor.getLong(cursor.getColumnIndex("start")));
                info.ۦۗۧ(cursor.getLong(cursor.getColumnIndex("finished")));
                info.ۦۗۦ(cursor.getLong(cursor.getColumnIndex("length")));
                info.ۦۘ۫(cursor.getString(cursor.getColumnIndex("uri")));

                info.ۦۘۤ(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.ۦۗ۟(cursor.getLong(cursor.getColumnIndex("position")));
                try {
                    info.ۦۗۜ(cursor.getString(cursor.getColumnIndex("m3u8key")));
                } catch (Throwable ignore) {
                }

                info.ۦۗۛ(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.ۦۗۗ(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.ۦۗۨ(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);

                info.ۦۗۡ(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.ۦۗۚ(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.ۦۗۙ(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                list.add(info);
            }
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Maps tab_id to order_id. With no ids or a null array, every row is read. Otherwise the ids
     * are bound as parameters to an IN clause built for exactly tabIds.length placeholders. If a
     * tab_id appears more than once, the last row read wins.
     */
    public final Map<Integer, Integer> getBrowserTabOrders(SQLiteDatabase db, String...tabIds) {
        Cursor cursor = null;
        try {
            String querySql = "select tab_id, order_id from browser_tab_urls";
            if (tabIds == null || tabIds.length == 0) {
                cursor = db.rawQuery(querySql, null);
            } else {
                String inWhereClause = AppSettings.createInClause("tab_id", tabIds.length);
                querySql += " where " + inWhereClause;
                cursor = db.rawQuery(querySql, tabIds);
            }
            // The map is sized from the row count to avoid rehashing while it fills.
            Map<Integer, Integer> taborders = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int tabId = cursor.getInt(cursor.getColumnIndex("tab_id"));
                int orderId = cursor.getInt(cursor.getColumnIndex("order_id"));
                taborders.put(tabId, orderId);
            }
            return taborders;
        } catch (Exception e) {
            return new HashMap<>(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the first row matching both tag and id, or null when there is none. The tag
     * comparison ignores case here as well.
     */
    public ThreadInfo getThreadInfo(String key, int id) {
        Cursor cursor = null;
        try {
            String querySql = "select * from threads where upper(tag) = ? and id = ? limit 1";

            cursor = getDatabase().rawQuery(querySql, new String[]{key.toUpperCase(), String.valueOf(id)});
            if (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.ۦۗۥ(cursor.getInt(cursor.getColumnIndex("id")));
                info.O(cursor.getString(cursor.getColumnIndex("tag")));
                info.ۦۗۢ(cursor.getLong(cursor.getColumnIndex("end")));
                info.ۦۗۘ(cursor.getLong(cursor.getColumnIndex("start")));
                info.ۦۗۧ(cursor.getLong(cursor.getColumnIndex("finished")));
                info.ۦۗۦ(cursor.getLong(cursor.getColumnIndex("length")));
                info.ۦۘ۫(cursor.getString(cursor.getColumnIndex("uri")));

                info.ۦۘۤ(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.ۦۗ۟(cursor.getLong(cursor.getColumnIndex("position")));
                try {
                    info.ۦۗۜ(cursor.getString(cursor.getColumnIndex("m3u8key")));
                } catch (Throwable ignore) {
                }

                info.ۦۗۛ(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.ۦۗۗ(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.ۦۗۨ(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);

                info.ۦۗۡ(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.ۦۗۚ(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.ۦۗۙ(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                return info;
            }
        } finally {
            closeCursor(cursor);
        }
        return null;
    }
}
