package app.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data access for ThreadInfo rows, plus static helpers that build the schema and read the filter
 * source table.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    public final String tableName = "ThreadInfoDao";


    /**
     * Passes the context to BaseDao.
     */
    public ThreadInfoDao(Context context) {
        super(context);
    }


    /**
     * Runs a statement and only logs any failure. This suits statements that may already have
     * taken effect, such as adding a column that already exists during an upgrade.
     */
    public static void execSqlSilently(SQLiteDatabase database, String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts null and ignores errors from close, so it can be used in finally blocks without
     * masking an earlier exception.
     */
    public static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses plain "create table" with no "if not exists". Every statement throws if its table is
     * already present, so this is meant only for a fresh database. Tables are created in sequence,
     * so a failure part way through leaves the earlier tables in place.
     */
    public static void createTables(SQLiteDatabase database) {
        // create download table
        database.execSQL("create table " + "downloads" + "("
                + "_id integer primary key autoincrement, "
                + "tag text unique not null, "
                + "uri text, "
                + "path text, "
                + "name text, "
                + "threadnum integer, "
                + "state integer, "
                + "user text, "
                + "pass text, "
                + "type integer, "
                + "resume integer, "
                + "addedon text, "
                + "completedon text, "
                + "scannable integer, "
                + "speedlimit integer, "
                + "wifionly integer, "
                + "proxy integer, "
                + "retry integer, "
                + "useragent text, "
                + "usesaf integer, "
                + "referer text, "
                + "contenttype text, "
                + "maxretries integer, "
                + "length long, "
                + "hidden integer, "
                + "m3u8threadnum integer, "
                + "ordernum integer, "
                + "is_torrent integer default 0, "
                + "is_sequential integer default 0, "
                + "file_priorities text, "
                + "file_progress text, "
                + "new_trackers text, "
                + "torrent_down_limit integer default 0, "
                + "torrent_up_limit integer default 0, "
                + "torrent_seeders integer default 0, "
                + "torrent_leechers integer default 0, "
                + "torrent_finished long default 0, "
                + "new_torrent integer default 1, "
                + "info_hash text, "
                + "use_referer integer default 0, "
                + "referer_orig text, "
                + "use_db_resume integer default 0, "
                + "scheduled integer default 1, "
                + "cookies text, "
                + "thread_count_user integer default 0, "
                + "original_name text, "

                + "old_parts_type integer default 0, "
                + "old_m3u8_type integer default 0, "
                + "has_no_audio integer default 0, "
                + "advance_download_method integer default 1, "

                + "link_type integer default 0, "
                + "special_type integer default 0, "
                + "conversion_needed integer default 0, "
                + "runtime double default 0, "
                + "use_uuid4_parts integer default 1, "
                + "content_encoding text, "

                + "move_file integer default 0, "
                + "active_time long default 0, "

                + "audio_uri text, "
                + "is_m3u8 integer default 0, "
                + "is_m3u8_encrypted integer default 0, "
                + "is_split_type integer default 0, "
                + "part_count integer default 0, "
                + "m3u8_percent_completeion integer default 0, "
                + "thread_percents text, "
                + "version integer default 0, "
                + "ffmpeg_concat_required integer default 0, "
                + "identifier text, "
                + "ffmpeg_concat_required_audio integer default 0, "
                + "ffmpeg_concat_required_video integer default 0, "
                + "additional_headers text, "
                + "m3u8_key_req integer default 0, "
                + "initial_url text, "
                + "secure_uri integer default 0, "
                + "additional_fields text"


                + ")");


        // create thread table
        database.execSQL("create table " + "threads" + "("
                + "_id integer primary key autoincrement, "
                + "id integer, "
                + "tag text, "
                + "start long, "
                + "end long, "
                + "finished long, "
                + "length long, "
                + "uri text, "
                + "uri_resoluted text, "
                + "position long, "
                + "m3u8key text, "
                + "m3u8iv text, "
                + "split_file_type integer default 0, "
                + "has_byte_range integer default 0, "
                + "content_encoding text, "
                + "m3u8_thread_type integer default 0, "
                + "m3u8_raw_url text, "
                + "unique (id, tag))");


        // create credential table
        database.execSQL("create table " + "credentials" + "(" + "_id integer primary key autoincrement, "
                + "domain text not null unique, "
                + "username text, "
                + "password text, "
                + "use_for_subdomain integer default 0)");

        // create version table
        database.execSQL("create table " + "app_version" + "("
                + "_id integer primary key autoincrement, "
                + "version integer, "
                + "day integer)");


        // create table download limit
        database.execSQL("create table " + "website_download_limit" + "("
                + "_id integer primary key autoincrement, "
                + "domain text not null unique, "
                + "download_limit integer, "
                + "download_link integer, "
                + "referer_link integer)");


        // create hostsfiles table
        database.execSQL("create table " + "hosts_files" + "("
                + "_id integer primary key autoincrement, "
                + "name text not null, "
                + "file_name text unique not null, "
                + "added long)");


        // create pages table
        database.execSQL("create table " + "saved_pages" + "("
                + "_id integer primary key autoincrement, "
                + "saved long, "
                + "url text not null, "
                + "title text, "
                + "path text not null, "
                + "icon_path text, "
                + "uuid text)");


        // create recent folders table
        database.execSQL("create table " + "recent_folders" + "(" + "_id integer primary key autoincrement, "
                + "path text unique not null)");


        // create domain whitelist table
        database.execSQL("create table " + "domain_whitelist" + "("
                + "_id integer primary key autoincrement, "
                + "domain text unique not null)");


        // create host table
        database.execSQL("create table " + "host_sources" + "("
                + "_id integer primary key autoincrement, "
                + "host" + " text unique not null, "
                + "selected" + " int default 1)");

        // create whitelist table
        database.execSQL("create table " + "host_whitelist" + "("
                + "_id integer primary key autoincrement, "
                + "host" + " text unique not null, "
                + "selected" + " int default 1)");


        // create protected content consent table
        database.execSQL("create table " + "protected_content_consent" + "("
                + "_id integer primary key autoincrement, "
                + "host" + " text unique not null, "
                + "selected" + " int default 1)");


        // create context menu disable table
        database.execSQL("create table " + "domain_disable_context_menu" + "("
                + "_id integer primary key autoincrement, "
                + "domain text unique not null)");


        // browser tab store
        database.execSQL("create table " + "browser_tab_urls" + "("
                + "tab_id integer primary key, "
                + "url text not null, "
                + "title text, "

                + "d_mode integer default 0, "
                + "order_id integer)"
        );


        // create banner details table
        database.execSQL("create table " + "banner_details" + "("
                + "id integer primary key, "
                + "shown_counter long default 0, "
                + "icon text, "
                + "title text, "
                + "action_text text, "
                + "bg_color text, "
                + "a_bg_color text, "
                + "t_text_color text, "
                + "a_text_color text, "
                + "ref_interval integer, "
                + "disable integer default 0, "
                + "url text, "
                + "package_name text, "
                + "tracking text, "
                + "ignore_installed integer default 0, "

                + "countries text, "
                + "o_package_name text, "
                + "deep_link text, "
                + "strict_country integer default 0, "
                + "version integer default 0, "
                + "is_ad integer default 0" + ")"


        );


        // create domain part limit table
        database.execSQL("create table " + "domain_part_limit" + "("
                + "_id integer primary key autoincrement, "
                + "domain text not null unique, "
                + "part_limit integer default 0, "
                + "use_for_subdomain integer default 0)");


        // create site settings table
        database.execSQL("create table " + "site_settings" + "("
                + "_id integer primary key autoincrement, "
                + "domain text not null unique, "
                + "features long default 0, "
                + "one_bit_store long default 0, "
                + "four_bit_store long default 0, "
                + "four_bit_store1 long default 0, "
                + "useragent text, "
                + "additional_extensions text, "
                + "additional_contenttypes text)"
        );


        // create browser shortcut menu strip table
        database.execSQL("create table " + "browser_shortcut_menu_strip" + "("
                + "_id integer primary key autoincrement, "
                + "action_id integer, "
                + "label text, "
                + "data text, "

                + "apply_icon_color integer default 0)");

        // create download button injection table
        database.execSQL("create table " + "browser_download_button_injection" + "("
                + "script_id integer, "
                + "url text, "
                + "domain text, "
                + "match_condition text, "
                + "disable_def_av_capture integer default 1, "
                + "script text" + ")");

        // filter sources
        database.execSQL("create table " + "adblocker_filter_source_details" + "("
                + "uuid text primary key, "
                + "enabled integer, "
                + "name text, "
                + "source_type integer, "
                + "source_url text, "
                + "source_size long default 0, "
                + "source_last_modified long default 0, "
                + "local_path text, "
                + "local_size long default 0, "
                + "local_last_updated long default 0, "
                + "total_filter_count integer default 0, "
                + "last_status_text text, "
                + "order_id integer" + ")");

        // tab store for incognito
        database.execSQL("create table " + "incognito_browser_tab_urls" + "("
                + "tab_id integer primary key, "
                + "url text not null, "
                + "title text, "
                + "d_mode integer default 0, "
                + "order_id integer)"
        );


        // create additional tables
        createExtraTables(database);

    }

    /**
     * Reads every filter source in order_id order. Any failure, including a column missing from
     * the table (getColumnIndex then returns -1 and the getter throws), discards the partial
     * result and returns an empty list. maxOrderId is only ever raised, never lowered, so the
     * caller chooses its starting value and receives the largest order_id seen.
     */
    public static List<DownloadRecord2> loadAdblockerFilterSources(SQLiteDatabase database, boolean useAppInitialPath, AtomicInteger maxOrderId) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from adblocker_filter_source_details order by order_id", null);
            // Both collections are sized from the row count, so a large table causes no regrowth
            // while reading.
            List<DownloadRecord2> filterRecords = new ArrayList<>(cursor.getCount());
            Map<String, String> pathsToUpdate = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DownloadRecord2 filterRecord = new DownloadRecord2(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getInt(cursor.getColumnIndex("order_id")));
                filterRecord.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                filterRecord.setName(cursor.getString(cursor.getColumnIndex("name")));
                filterRecord.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                filterRecord.setSourceUrl(cursor.getString(cursor.getColumnIndex("source_url")));
                filterRecord.setFileSize(cursor.getLong(cursor.getColumnIndex("source_size")));
                filterRecord.setSourceLastModified(cursor.getLong(cursor.getColumnIndex("source_last_modified")));
                filterRecord.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                filterRecord.setLocalSize(cursor.getLong(cursor.getColumnIndex("local_size")));
                filterRecord.setLocalLastUpdated(cursor.getLong(cursor.getColumnIndex("local_last_updated")));
                filterRecord.setTotalFilterCount(cursor.getInt(cursor.getColumnIndex("total_filter_count")));
                filterRecord.setLastStatusText(cursor.getString(cursor.getColumnIndex("last_status_text")));
                filterRecord.setResolvedPath(DownloadUtils.resolvePath(filterRecord.getFilePath(true)));
                // A source whose order_id column is null reads as 0 here.
                if (filterRecord.getOrderId() > maxOrderId.get()) {
                    maxOrderId.set(filterRecord.getOrderId());
                }
                // A source stored with no local path gets one rebuilt from the settings by uuid.
                // The rebuilt path is applied to the returned record in any case. It is written
                // back to the table only if useAppInitialPath is set and the initial path is
                // writable.
                if (TextUtils.isEmpty(filterRecord.getFilePath(false))) {
                    String reconstructedPath = DownloadUtils.getSettings(DownloadUtils.getContext()).getPathByUuid(filterRecord.getUuid());
                    if (!TextUtils.isEmpty(reconstructedPath)) {
                        filterRecord.setLocalPath(reconstructedPath);
                        pathsToUpdate.put(filterRecord.getUuid(), reconstructedPath);
                    }
                }
                filterRecords.add(filterRecord);
            }
            try {
                // Errors during the write-back are swallowed, so the records already built are
                // still returned even if no path was saved.
                if (useAppInitialPath && pathsToUpdate.size() > 0) {
                    String initialPath = DownloadUtils.getSettings(DownloadUtils.getContext()).getInitialPath();
                    //check if initial path is writable
                    if (DownloadUtils.isPathWritable(initialPath)) {
                        String message = "Initial path - " + DownloadUtils.getSettings(DownloadUtils.getContext()).getInitialPath();
                        boolean newTransaction = false;
                        // If the caller already holds a transaction, the updates join it and the
                        // caller decides whether they commit. Only a transaction opened here is
                        // marked successful and ended here.
                        if (!database.inTransaction()) {
                            database.beginTransaction();
                            newTransaction = true;
                        }
                        try {
                            for (Map.Entry<String, String> entry : pathsToUpdate.entrySet()) {
                                // Rows are matched by uuid, the table's primary key, so each entry
                                // updates at most one row.
                                database.execSQL("update adblocker_filter_source_details set local_path = ? where uuid = ?", new Object[]{entry.getValue(), entry.getKey()});
                            }
                            if (newTransaction) {
                                database.setTransactionSuccessful();
                            }
                        } finally {
                            if (newTransaction) {
                                try {
                                    // A failure while ending the transaction is ignored so it
                                    // cannot hide the result of the loop or stop the list from
                                    // being returned.
                                    database.endTransaction();
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                    // Cleared whether or not the path was writable. An unsaved rebuild is simply
                    // tried again on the next load.
                    pathsToUpdate.clear();
                }
            } catch (Throwable ignored) {
            }
            return filterRecords;
        } catch (Throwable ignored) {
        } finally {
            // Runs on every exit path, including the early return, so the cursor is always closed.
            closeQuietly(cursor);
        }
        // Reached only when something above threw.
        return new ArrayList<>(0);
    }

    /**
     * Returns 0 both for an empty table and when the query fails, so callers cannot tell these two
     * cases apart.
     */
    public static int countAdblockerFilterSources(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select count(1) from adblocker_filter_source_details", null);
            // count(1) always yields exactly one row when the query succeeds.
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Throwable ignored) {
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Each insert has its own try block. If one is rejected, for example by the unique constraint
     * on host when the row already exists, the remaining defaults are still inserted. Calling this
     * again adds no duplicate rows.
     */
    public static void insertDefaultHostSources(SQLiteDatabase database) {
        try {
            database.execSQL("insert into " + "host_sources" + "(" + "host" + ") values(?)", new Object[]{"https://adaway.org/hosts.txt"});
        } catch (Throwable ignored) {
        }
        try {
            database.execSQL("insert into " + "host_sources" + "(" + "host" + ") values(?)", new Object[]{"http://winhelp2002.mvps.org/hosts.txt"});
        } catch (Throwable ignored) {
        }
        try {
            database.execSQL("insert into " + "host_sources" + "(" + "host" + ") values(?)", new Object[]{"https://pgl.yoyo.org/adservers/serverlist.php?hostformat=hosts&showintro=0&mimetype=plaintext"});
        } catch (Throwable ignored) {
        }
        try {
            database.execSQL("insert into " + "host_sources" + "(" + "host" + ") values(?)", new Object[]{"https://hostsfile.org/Downloads/hosts.txt"});
        } catch (Throwable ignored) {
        }
    }
}
