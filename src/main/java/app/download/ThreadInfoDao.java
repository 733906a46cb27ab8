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
import android.content.ContentValues;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import com.aspsine.multithreaddownload.StringPair;
import android.util.Log;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.error_code;
import com.frostwire.jlibtorrent.swig.string_vector;
import java.io.File;
import java.util.TreeMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import android.content.Intent;
import android.provider.BaseColumns;
import java.util.UUID;
import android.util.Base64;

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
        this.dbName = tableName;
        this.databaseName = tableName;
        this.name = tableName;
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
            DownloadUtils.closeQuietly(cursor);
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

    /**
     * Every insert below names this table directly. Renaming it here changes the target of all
     * default rows at once.
     */
    private static final String TABLE_FILTER_SOURCE_DETAILS = "adblocker_filter_source_details";

    /**
     * Inserts the full default list with order_id running 1 to 27 and no gaps: 1 to 18 here, 19 to
     * 25 through insertSourcesFrom, then 26 and 27. Each row is tried on its own, so a row that
     * fails is skipped and the rest still go in.
     */
    public static void insertDefaultSources(SQLiteDatabase database) {
        // Only manage the transaction when the caller has not already opened one
        boolean startedTransaction = false;

        // If the caller already holds a transaction, these inserts join it and the caller decides
        // on commit or rollback. Beginning a nested one here would tie this method's commit to the
        // caller's outcome in a way the caller might not expect.
        if(!database.inTransaction()) {
            database.beginTransaction();
            startedTransaction = true;
        }

        // The outer try exists only so endTransaction in finally runs even if something outside
        // the per-row catches throws.
        try {
            // Each row has its own catch of Throwable so that one failing insert does not stop the
            // others. An example is a row whose uuid is already present when seeding runs again.
            // The same catch also swallows errors from resolving the local path.
            try {
                // The uuid is both the row key and the input to the local path. The file for a
                // source is therefore named after its uuid, and the two must stay in step.
                String uUID1 = DownloadUtils.DEFAULT_UUID;
                // Values are bound through placeholders rather than concatenated, so names with
                // quotes, such as "Peter Lowe's" or "Fanboy's", need no escaping. The seven values
                // must stay in the same order as the column list.
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id)" +
                                " values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID1,
                                1,
                                "1DM filters",
                                FilterSourceType.WEB.getValue(),
                                "https://adblock.example/filters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID1),
                                1
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID2 = "UUID2";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID2,
                                1,
                                "EasyList",
                                FilterSourceType.WEB.getValue(),
                                "https://easylist.to/easylist/easylist.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID2),
                                2
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID3 = "UUID3";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID3,
                                1,
                                "uBlock filters",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/filters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID3),
                                3
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID4 = "UUID4";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS +
                                "(uuid, enabled, name, source_type, source_url, local_path, order_id)" +
                                " values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID4,
                                1,
                                "AdGuard Base filter",
                                FilterSourceType.WEB.getValue(),
                                "https://filters.adtidy.org/extension/ublock/filters/2_without_easylist.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID4),
                                4
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID5 = "UUID5";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID5,
                                1,
                                "EasyPrivacy",
                                FilterSourceType.WEB.getValue(),
                                "https://easylist.to/easylist/easyprivacy.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID5),
                                5
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID6 = "UUID6";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID6,
                                1,
                                "Peter Lowe's Ad and tracking server list",
                                FilterSourceType.WEB.getValue(),
                                "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=hosts&showintro=1&mimetype=plaintext",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID6),
                                6
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID7 = "UUID7";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID7,
                                1,
                                "AakList (Anti-Adblock Killer)",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/reek/anti-adblock-killer/master/anti-adblock-killer-filters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID7),
                                7
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID8 = "UUID8";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID8,
                                1,
                                "Adblock Warning Removal List",
                                FilterSourceType.WEB.getValue(),
                                "https://easylist-downloads.adblockplus.org/antiadblockfilters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID8),
                                8
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID9 = "UUID9";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID9,
                                1,
                                "uBlock filters \u2013 Unbreak",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/unbreak.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID9),
                                9
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID10 = "UUID10";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS +
                                "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID10,
                                1,
                                "AdGuard Mobile Ads filter",
                                FilterSourceType.WEB.getValue(),
                                "https://filters.adtidy.org/extension/ublock/filters/11.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID10),
                                10
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID11 = "UUID11";
                // The enabled flag is 0 here, unlike most rows, so this source is present but off
                // by default. The same holds for the rows with order_id 12, 14, 18 and 19.
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID11,
                                0,
                                "uBlock filters \u2013 Badware risks",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/badware.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID11),
                                11
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID12 = "UUID12";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID12,
                                0,
                                "uBlock filters \u2013 Privacy",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/privacy.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID12),
                                12
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID13 = "UUID13";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID13,
                                1,
                                "uBlock filters \u2013 Resource abuse",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/resource-abuse.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID13),
                                13
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID14 = "UUID14";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID14,
                                0,
                                "Online Malicious URL Blocklist",
                                FilterSourceType.WEB.getValue(),
                                "https://curben.gitlab.io/malware-filter/urlhaus-filter-online.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID14),
                                14
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID15 = "UUID15";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID15,
                                1,
                                "AdGuard Annoyances",
                                FilterSourceType.WEB.getValue(),
                                "https://filters.adtidy.org/extension/ublock/filters/14.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID15),
                                15
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID16 = "UUID16";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID16,
                                1,
                                "Fanboy's Annoyance List",
                                FilterSourceType.WEB.getValue(),
                                "https://secure.fanboy.co.nz/fanboy-annoyance.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID16),
                                16
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID17 = "UUID17";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID17,
                                1,
                                "uBlock filters \u2013 Annoyances",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/annoyances.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID17),
                                17
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID18 = "UUID18";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID18,
                                0,
                                "Easylist Cookie List",
                                FilterSourceType.WEB.getValue(),
                                "https://secure.fanboy.co.nz/fanboy-cookiemonster.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID18),
                                18
                        });
            } catch(Throwable ignored) {
            }

            // Passing 18 makes the delegated rows continue the numbering: 19 through 25. Passing
            // true skips the max order_id check, because during a full seed that check is not
            // wanted. The next row must then use 26 to keep the sequence gap-free.
            insertSourcesFrom(database, 18, true);

            try {
                // Rows 26 and 27 come after the delegated block on purpose, so their order_id
                // follows on from 25.
                String uUID26 = "UUID26";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID26,
                                1,
                                "OISD Abp Full",
                                FilterSourceType.WEB.getValue(),
                                "https://abp.oisd.nl",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID26),
                                26
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID27 = "UUID27";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID27,
                                1,
                                "FFAdblock (Anti-Adblock Killer)",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/bogachenko/fuckfuckadblock/master/fuckfuckadblock.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID27),
                                27
                        });
            } catch(Throwable ignored) {
            }

            // The transaction is marked successful only when this method began it. A caller-owned
            // transaction is left for the caller to mark.
            if(startedTransaction) {
                database.setTransactionSuccessful();
            }

        } finally {
            // The transaction is ended only by whoever began it. Ending a caller's transaction
            // here would break the caller's later setTransactionSuccessful or endTransaction
            // calls.
            if(startedTransaction) {
                database.endTransaction();
            }
        }
    }

    /**
     * Inserts the seven sources that follow a given order_id. They take orderId + 1 through
     * orderId + 7. For example, orderId 18 yields 19 to 25. changeDbVersion true always inserts
     * them. With false, the method proceeds only when getMaxOrderId returns exactly orderId, so
     * the block is added once, right after the expected last row.
     */
    public static void insertSourcesFrom(SQLiteDatabase database, int orderId, boolean changeDbVersion) {

        // If the current maximum differs from orderId, nothing is inserted. This covers both a
        // table that already has these rows and one whose numbering does not end where this block
        // expects.
        if(!changeDbVersion && getMaxOrderId(database) != orderId) return;

        try {
            // The same per-row catch applies here, so a duplicate or failing row is skipped
            // without aborting the later ones.
            String uUID19 = "UUID19";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID19,
                            0,
                            "Energized Protection - Basic Hosts",
                            FilterSourceType.WEB.getValue(),
                            "https://block.energized.pro/basic/formats/domains.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID19),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID20 = "UUID20";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID20,
                            1,
                            "Fanboy's Indian filter",
                            FilterSourceType.WEB.getValue(),
                            "https://secure.fanboy.co.nz/fanboy-indian.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID20),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID21 = "UUID21";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID21,
                            1,
                            "AdGuard Turkish filter",
                            FilterSourceType.WEB.getValue(),
                            "https://filters.adtidy.org/windows/filters/13.txt?id=13",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID21),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID22 = "UUID22";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID22,
                            1,
                            "ABPindo Indonesian filter",
                            FilterSourceType.WEB.getValue(),
                            "https://raw.githubusercontent.com/ABPindo/indonesianadblockrules/master/subscriptions/abpindo.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID22),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID23 = "UUID23";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID23,
                            1,
                            "AdGuard Russian filter",
                            FilterSourceType.WEB.getValue(),
                            "https://filters.adtidy.org/windows/filters/1.txt?id=1",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID23),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID24 = "UUID24";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID24,
                            1,
                            "AdGuard Spanish/Portuguese filter",
                            FilterSourceType.WEB.getValue(),
                            "https://filters.adtidy.org/extension/ublock/filters/9.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID24),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID25 = "UUID25";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID25,
                            1,
                            "EasyList German filter",
                            FilterSourceType.WEB.getValue(),
                            "https://easylist-downloads.adblockplus.org/easylistgermany.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID25),
                            orderId + 1
                    });
        } catch (Throwable ignored) {
        }

    }

	/**
	 * Runs every upgrade step whose threshold is above oldVersion, in ascending order, so a
	 * database several versions behind gets each step once in sequence. newVersion is never read.
	 * Example: oldVersion 47 runs the blocks for < 48 through < 61 and skips everything before
	 * them.
	 */
	public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) {
			// Column additions go through execAlter, while the table creations around it call
			// execSQL directly, so a failing CREATE or DROP here is not caught in this method.
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN original_name text");

			// Dropping first means the three host tables start out empty, and migrateHostTables
			// below runs against these fresh tables.
			db.execSQL("DROP TABLE IF EXISTS host_whitelist");
			db.execSQL("create table host_whitelist("
					+ "_id integer primary key autoincrement, host text unique not null, selected int default 1)");

			db.execSQL("DROP TABLE IF EXISTS protected_content_consent");
			db.execSQL("create table protected_content_consent("
					+ "_id integer primary key autoincrement, host text unique not null, selected int default 1)");

			db.execSQL("DROP TABLE IF EXISTS host_sources");
			db.execSQL("create table host_sources("
					+ "_id integer primary key autoincrement, host text unique not null, selected int default 1)");
			insertDefaultHostSources(db);
		}
		if (oldVersion < 4) {
			// Added before the update below so that update has a column to write to.
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN old_parts_type integer default 0");
			execSqlSilently(db, "ALTER TABLE threads ADD COLUMN split_file_type integer default 0");
			try {
				// Rows already present when upgrading are marked with 1, while rows inserted later
				// get the column default of 0. Any failure is swallowed, so the rest of the
				// upgrade keeps going.
				db.execSQL("update downloads set old_parts_type = 1");
			} catch (Throwable e) {
			}
		}
		if (oldVersion < 5) {
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN old_m3u8_type integer default 0");
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN has_no_audio integer default 0");
			try {
				// Same split as old_parts_type: existing downloads get 1 and new ones default to
				// 0.
				db.execSQL("update downloads set old_m3u8_type = 1");
			} catch (Throwable e) {
			}
		}
		if (oldVersion < 6) {
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN advance_download_method integer default 1");
		}
		if (oldVersion < 7) {
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN link_type integer default 0");
			execSqlSilently(db, "ALTER TABLE credentials ADD COLUMN use_for_subdomain integer default 0");

			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN special_type integer default 0");
			execSqlSilently(db, "ALTER TABLE threads ADD COLUMN uri_resoluted text");
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN new_torrent integer default 1");
		}
		if (oldVersion < 8) {
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN conversion_needed integer default 0");
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN runtime double default 0");
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN use_uuid4_parts integer default 1");
			try {
                // host_sources.host is unique, so a second insert of the same URL fails, and that
                // failure is swallowed here.
                db.execSQL("insert into host_sources(host) values(?)", new Object[]{"https://hostsfile.org/Downloads/hosts.txt"});
			} catch (Throwable e) {
			}
		}
		if (oldVersion < 9) {
			execSqlSilently(db, "ALTER TABLE threads ADD COLUMN has_byte_range integer default 0");
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN content_encoding text");
			execSqlSilently(db, "ALTER TABLE threads ADD COLUMN content_encoding text");
			try {
                db.execSQL("insert into host_sources(host) values(?)", new Object[]{"https://raw.githubusercontent.com/EnergizedProtection/block/master/unified/formats/domains.txt"});
			} catch (Throwable e) {
			}
		}
		// Deletes the source inserted in the < 9 block. A database coming from below 9 therefore
		// gets the row added and then removed within the same run.
		if (oldVersion < 40) {
			try {
                db.execSQL("delete from host_sources where host = ?", new Object[]{"https://raw.githubusercontent.com/EnergizedProtection/block/master/unified/formats/domains.txt"});
            } catch (Throwable e) {
            }
        }
        if (oldVersion < 41) {
			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN move_file integer default 0");
		}
        if (oldVersion < 42) {
			// The table is dropped and recreated, so any rows it held before this step are gone.
			db.execSQL("DROP TABLE IF EXISTS domain_disable_context_menu");
			db.execSQL("create table domain_disable_context_menu("
					+ "_id integer primary key autoincrement, domain text unique not null)");

			execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN active_time long default 0");
		}
        if (oldVersion < 43) {
        	try {
                db.execSQL("delete from host_sources where host = ?", new Object[]{"https://hosts-file.net/ad_servers.txt"});
	        } catch (Throwable e) {
	        }
        }
        if (oldVersion < 44) {
        	// browser_tab_urls is recreated here with d_mode and order_id already in place. The
        	// later ALTERs that add those same columns (< 47, < 58) then only take effect on
        	// databases that skip this block, and execAlter is the path those duplicate additions
        	// go through.
        	db.execSQL("DROP TABLE IF EXISTS browser_tab_urls");
            db.execSQL("create table browser_tab_urls("
                    + "tab_id integer primary key, url text not null, title text, d_mode integer default 0, order_id integer)");
            
            db.execSQL("DROP TABLE IF EXISTS banner_details");
            // This create already includes the columns that the < 45 and < 56 ALTERs add again, so
            // those ALTERs only matter for tables that were created without them.
            db.execSQL("create table banner_details("
            		+ "id integer primary key, shown_counter long default 0, icon text, title text, action_text text, bg_color text, "
            		+ "a_bg_color text, t_text_color text, a_text_color text, ref_interval integer, disable integer default 0, url text, "
            		+ "package_name text, tracking text, ignore_installed integer default 0, countries text, o_package_name text, "
            		+ "deep_link text, strict_country integer default 0, version integer default 0, is_ad integer default 0)");
        }

        if (oldVersion < 45) {
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN audio_uri text");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN is_m3u8 integer default 0");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN is_m3u8_encrypted integer default 0");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN is_split_type integer default 0");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN part_count integer default 0");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN m3u8_percent_completeion integer default 0");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN thread_percents text");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN version integer default 0");

            // Repeats columns that the < 44 create already defines. It only adds something for a
            // banner_details table that existed without them.
            execSqlSilently(db, "ALTER TABLE banner_details ADD COLUMN o_package_name text");
            execSqlSilently(db, "ALTER TABLE banner_details ADD COLUMN deep_link text");
            execSqlSilently(db, "ALTER TABLE banner_details ADD COLUMN strict_country integer default 0");
            execSqlSilently(db, "ALTER TABLE banner_details ADD COLUMN version integer default 0");

            db.execSQL("DROP TABLE IF EXISTS domain_part_limit");
            db.execSQL("create table domain_part_limit("
                    + "_id integer primary key autoincrement, domain text not null unique, part_limit integer default 0, use_for_subdomain integer default 0)");
        }

        if (oldVersion < 46) {
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required integer default 0");
        }

        if (oldVersion < 47) {
            execSqlSilently(db, "ALTER TABLE browser_tab_urls ADD COLUMN d_mode integer default 0");

            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN identifier text");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required_audio integer default 0");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required_video integer default 0");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN additional_headers text");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN m3u8_key_req integer default 0");

            execSqlSilently(db, "ALTER TABLE threads ADD COLUMN m3u8_thread_type integer default 0");

            db.execSQL("DROP TABLE IF EXISTS site_settings");
            // Includes four_bit_store1 from the start. The < 61 ALTER only adds that column for
            // tables created without it.
            db.execSQL("create table site_settings(_id integer primary key autoincrement, domain text not null unique, features long default 0, "
                    + "one_bit_store long default 0, four_bit_store long default 0, four_bit_store1 long default 0, useragent text, additional_extensions text, "
                    + "additional_contenttypes text)");
        }

        if (oldVersion < 48) {
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN initial_url text");
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN secure_uri integer default 0");

            execSqlSilently(db, "ALTER TABLE threads ADD COLUMN m3u8_raw_url text");
        }

        if (oldVersion < 49) {
            db.execSQL("DROP TABLE IF EXISTS browser_shortcut_menu_strip");
            db.execSQL("create table browser_shortcut_menu_strip(_id integer primary key autoincrement, action_id integer, label text, data text, "
                    + "apply_icon_color integer default 0)");
        }

        if (oldVersion < 50) {
            db.execSQL("DROP TABLE IF EXISTS browser_download_button_injection");
            db.execSQL("create table browser_download_button_injection(script_id integer, url text, domain text, match_condition text, "
                    + "disable_def_av_capture integer default 1, script text)");
        }

        if (oldVersion < 51) {
            db.execSQL("DROP TABLE IF EXISTS adblocker_filter_source_details");
            db.execSQL("create table adblocker_filter_source_details("
                    + "uuid text primary key, enabled integer, name text, source_type integer, source_url text, "
                    + "source_size long default 0, source_last_modified long default 0, local_path text, "
                    + "local_size long default 0, local_last_updated long default 0, total_filter_count integer default 0, "
                    + "last_status_text text, order_id integer)");

            // Must run after the table is recreated just above, because the source rows it works
            // with go into this fresh, empty table.
            insertDefaultSources(db);
        }

        if (oldVersion < 52) {
            execSqlSilently(db, "ALTER TABLE browser_shortcut_menu_strip ADD COLUMN apply_icon_color integer default 0");
        }
        if (oldVersion < 53) {
            insertSourcesFrom(db, 18, false);
        }
        if (oldVersion < 54) {
            execSqlSilently(db, "ALTER TABLE downloads ADD COLUMN additional_fields text");
        }
        if (oldVersion < 56) {
            try {
                db.execSQL("update adblocker_filter_source_details set enabled = 1 where uuid in('UUID10', 'UUID20', 'UUID21', 'UUID22', 'UUID23', 'UUID24', 'UUID25')");
                // Removing the last-run key presumably makes the automatic filter download run
                // again so the newly enabled sources get fetched. The same reset follows every
                // step that enables or adds sources.
                DownloadUtils.getPrefs(DownloadUtils.getContext()).remove("abf_auto_download_last_run");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            execSqlSilently(db, "ALTER TABLE banner_details ADD COLUMN is_ad integer default 0");
        }
        if (oldVersion < 57) {
            execSqlSilently(db, "ALTER TABLE saved_pages ADD COLUMN uuid text");
        }
        if (oldVersion < 58) {
            execSqlSilently(db, "ALTER TABLE browser_tab_urls ADD COLUMN order_id integer");
            try {
                // Seeds the new order column from tab_id, so the existing tab order stays the
                // same.
                db.execSQL("update browser_tab_urls set order_id = tab_id");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (oldVersion < 59) {
            db.execSQL("DROP TABLE IF EXISTS incognito_browser_tab_urls");
            db.execSQL("create table incognito_browser_tab_urls(tab_id integer primary key, url text not null, title text, d_mode integer default 0, order_id integer)");
        }
        if (oldVersion < 60) {
            try {
                db.execSQL("update adblocker_filter_source_details set enabled = 1 where uuid in('UUID13', 'UUID15', 'UUID16', 'UUID17')");
                DownloadUtils.getPrefs(DownloadUtils.getContext()).remove("abf_auto_download_last_run");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (oldVersion < 61)  {
            execSqlSilently(db, "ALTER TABLE site_settings ADD COLUMN four_bit_store1 long default 0");

            try {
                // Tracks the order_id values handed out. New rows take incrementAndGet(), so they
                // follow whatever queryFilterSources leaves in this counter.
                AtomicInteger sourceOrderId = new AtomicInteger(0);
                boolean exist26 = false;
                boolean exist27 = false;
                for (DownloadRecord2 sourceItem : loadAdblockerFilterSources(db, false, sourceOrderId)) {
                    // The source is matched by its uuid or by its URL host. This keeps a source
                    // the user added by hand from being inserted a second time under a new uuid.
                    String host = DownloadUtils.substringBefore(DownloadUtils.getHost(sourceItem.getUrl(false)), "/");
                    if ("UUID26".equalsIgnoreCase(sourceItem.getUuid()) || "abp.oisd.nl".equalsIgnoreCase(host)) {
                        exist26 = true;
                        continue;
                    }
                    // The comparison value includes a path, while the host is cut at the first
                    // "/". Whether this branch can match by URL therefore depends on what getHost
                    // returns.
                    if ("UUID27".equalsIgnoreCase(sourceItem.getUuid()) || ("raw.githubusercontent.com/bogachenko/fuckfuckadblock/master/fuckfuckadblock.txt".equalsIgnoreCase(host))) {
                        exist27 = true;
                        continue;
                    }
                }
                if (!exist26) {
                    try {
                        db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                                new Object[] {"UUID26", 1, "OISD Abp Full", FilterSourceType.WEB.getValue(), "https://abp.oisd.nl", DownloadUtils.getLocalPath(DownloadUtils.getContext()).getPath("UUID26"), sourceOrderId.incrementAndGet()});
                    } catch (Throwable t) {
                    }
                }

                if (!exist27) {
                    try {
                        db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                                new Object[] {"UUID27", 1, "FFAdblock (Anti-Adblock Killer)", FilterSourceType.WEB.getValue(), "https://raw.githubusercontent.com/bogachenko/fuckfuckadblock/master/fuckfuckadblock.txt", DownloadUtils.getLocalPath(DownloadUtils.getContext()).getPath("UUID27"), sourceOrderId.incrementAndGet()});
                    } catch (Throwable t) {
                    }
                }

                // The last-run key is reset only when at least one source was actually attempted.
                // If both already existed, the download schedule is left unchanged.
                if (!exist26 || !exist27) {
                    try {
                        DownloadUtils.getPrefs(DownloadUtils.getContext()).remove("abf_auto_download_last_run");
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
        }

	}
    
    public void clearIncognitoTabs() {
    	
    	try {
    		
    		// Passing a null where clause deletes every row. Any error is ignored, so callers
    		// cannot tell whether the clear actually succeeded.
    		writableDatabase().delete("incognito_browser_tab_urls", null, null);
    	} catch (Throwable t) {
    	}
    	
    	
    }

    // Inserts new banners and updates existing ones; shown_counter is only overwritten when updateCounter is set.
    public void upsertBanners(List<BannerDetail> banners, boolean updateCounter) {
    	
    	if(banners == null) {
    		return ;
    	}
    	
    	if(banners.size() == 0) {
    		return ;
    	}

		SQLiteDatabase writableDatabase = null;
		boolean toEndTransaction = false;
    	try {

			writableDatabase = writableDatabase();
			// Opens its own transaction only when none is active, so it can join a transaction the
			// caller already owns. toEndTransaction records who has to end it.
			if (!writableDatabase.inTransaction()) {
				writableDatabase.beginTransaction();
				toEndTransaction = true;
			}
			
			for (BannerDetail banner : banners) {
    	
				boolean exists = false;
				Cursor c = null;
				try {
    			
					c = writableDatabase.rawQuery("select id from banner_details where id = ? limit 1", 
					new String[]{String.valueOf(banner.getId())});
    			
					// If this lookup throws, exists stays false and the code falls through to the
					// insert. For an existing id that insert hits the primary key, and the outer
					// catch then ends the whole batch.
					exists = c.getCount() > 0;
				
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					closeQuietly(c);
				}
    		
				if(exists) {
					// Keeps the locally counted shown_counter unless the caller explicitly asks to
					// overwrite it.
					if(updateCounter) {
						
						
						writableDatabase.execSQL("update banner_details set shown_counter = ?, icon = ?, title = ?, action_text = ?, bg_color = ?, "
		   						+ "a_bg_color = ?, t_text_color = ?, a_text_color = ?, ref_interval = ?, disable = ?, url = ?, "
		   						+ "package_name = ?, tracking = ?, ignore_installed = ?, countries = ?, o_package_name = ?, "
		   						+ "deep_link = ?, strict_country = ?, version = ?, is_ad = ? where id = ?", new Object[] {
		   										banner.getShownCounter(), banner.getIcon(),
		   										banner.getTitle(), banner.getActionText(), banner.getBgColor(), banner.getActionBgColor(),
		   										banner.getTitleTextColor(), banner.getATextColor(), banner.getRefInterval(), 
		   										banner.isDisable() ? 1 : 0,  banner.getUrl() ,
		   										banner.getPackageName() ,  banner.getTracking() ,
		   										banner.isIgnoreInstalled() ? 1 : 0, 
		   										banner.getCountries(), banner.getOriginalPackageName(), banner.getDeepLink(), 
		   										banner.isStrictCountry() ? 1 : 0, 
		   										banner.getVersion(), banner.isAd() ? 1 : 0, banner.getId()
		   						});
						
					} else {
					
						writableDatabase.execSQL("update banner_details set icon = ?, title = ?, action_text = ?, bg_color = ?, "
								+ "a_bg_color = ?, t_text_color = ?, a_text_color = ?, ref_interval = ?, disable = ?, url = ?, "
								+ "package_name = ?, tracking = ?, ignore_installed = ?, countries = ?, o_package_name = ?, "
								+ "deep_link = ?, strict_country = ?, version = ?, is_ad = ? where id = ?", 
								new Object[] {
									banner.getIcon(),
	   								banner.getTitle(), banner.getActionText(), banner.getBgColor(), banner.getActionBgColor(),
	   								banner.getTitleTextColor(), banner.getATextColor(), banner.getRefInterval(), 
	   								banner.isDisable() ? 1 : 0,  banner.getUrl() ,
	   								banner.getPackageName() ,  banner.getTracking() ,
	   								banner.isIgnoreInstalled() ? 1 : 0, 
	   								banner.getCountries(), banner.getOriginalPackageName(), banner.getDeepLink(), 
	   								banner.isStrictCountry() ? 1 : 0, 
	   								banner.getVersion(), banner.isAd() ? 1 : 0, banner.getId()
	   							});
					}
				} else {
					
					// New banners always take the counter from the incoming object.
					writableDatabase.execSQL("insert into banner_details(id, shown_counter, icon, title, action_text, bg_color, a_bg_color, "
   						+ "t_text_color, a_text_color, ref_interval, disable, url, package_name, tracking, ignore_installed, "
   						+ "countries, o_package_name, deep_link, strict_country, version, is_ad) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
   						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
   			
   							banner.getId(), banner.getShownCounter(), banner.getIcon(), 
   							banner.getTitle(), banner.getActionText(), banner.getBgColor(), 
   							banner.getActionBgColor(), banner.getTitleTextColor(), banner.getATextColor(), 
   							banner.getRefInterval(), banner.isDisable() ? 1 : 0, banner.getUrl(), 
   							banner.getPackageName(), banner.getTracking(), 
   							banner.isIgnoreInstalled() ? 1 : 0,
   							banner.getCountries(), banner.getOriginalPackageName(), banner.getDeepLink(), 
   							banner.isStrictCountry() ? 1 : 0, 
   							banner.getVersion(), banner.isAd() ? 1 : 0
   						});
				}
    		
			}    
    	
			// This point is reached only if every banner succeeded. After any throw,
			// endTransaction rolls back the whole batch when this method owns the transaction.
			if(toEndTransaction) {
				writableDatabase.setTransactionSuccessful();
			}
    	
    	} catch (Throwable t) {
    		
    		t.printStackTrace();
    	}
    	finally {
    		
			// An outer transaction the caller owns is never ended here. Errors from this method
			// are still printed and swallowed, so the caller's transaction can commit whatever
			// partial writes were made.
			if(writableDatabase != null && toEndTransaction) {
				
				try {
					writableDatabase.endTransaction();
				} catch (Throwable t) {
				}
			}
    	}
    	
    }

    /**
     * Returns without writing when the value bound to the domain column is null or empty. A null
     * database falls back to the writable one, so callers can pass their own handle to join a
     * transaction they already hold.
     */
    public final void saveSiteSettings(SQLiteDatabase sql, WebsiteSettingsInfo settings) throws Exception {
        if (DownloadUtils.isNullOrEmpty(settings.getTitle()))
            return;
        if (null == sql)
            sql = this.writableDatabase();
        // A positive stored id means the row is known, so it is updated by _id and the domain
        // column is rewritten as well.
        if (settings.getId() > 0)
            sql.execSQL("update site_settings " +
                            "set domain = ?, features = ?, one_bit_store = ?, " +
                            "four_bit_store = ?, four_bit_store1 = ?, useragent = ?, " +
                            "additional_extensions = ?, additional_contenttypes = ? " +
                            "where _id = ?",
                    new Object[]{settings.getTitle(),
                            settings.getMask(), settings.getFlags(),
                            settings.getValuesLow(), settings.getValuesHigh(),
                            settings.getDescription(), settings.getPrimaryText(),
                            settings.getSecondaryText(), settings.getId()});
        else {
            // With no positive id, the row is looked up by its domain. A hit copies that id into
            // the settings object and updates every column except domain.
            long id = getSiteSettingsId(settings.getTitle());
            if (id > 0) {
                settings.setId(id);
                sql.execSQL("update site_settings " +
                                "set features = ?, one_bit_store = ?, " +
                                "four_bit_store = ?, four_bit_store1 = ?, useragent = ?, " +
                                "additional_extensions = ?, additional_contenttypes = ? " +
                                "where _id = ?",
                        new Object[]{settings.getMask(), settings.getFlags(),
                                settings.getValuesLow(), settings.getValuesHigh(),
                                settings.getDescription(), settings.getPrimaryText(),
                                settings.getSecondaryText(), settings.getId()});
            } else {
                ContentValues values = new ContentValues();
                values.put("domain", settings.getTitle());
                values.put("features", settings.getMask());
                values.put("one_bit_store", settings.getFlags());
                values.put("four_bit_store", settings.getValuesLow());
                values.put("four_bit_store1", settings.getValuesHigh());
                values.put("useragent", settings.getDescription());
                values.put("additional_extensions", settings.getPrimaryText());
                values.put("additional_contenttypes", settings.getSecondaryText());
                // Stores the new row id on the object so later saves take the update-by-id branch.
                // SQLiteDatabase.insert returns -1 on failure, and the id check above then treats
                // the object as unsaved.
                settings.setId(sql.insert("site_settings", null, values));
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
        SQLiteDatabase sql = this.writableDatabase();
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
        SQLiteDatabase sql = this.writableDatabase();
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
        SQLiteDatabase sql = this.writableDatabase();
        sql.execSQL("insert into host_sources(host) values(?)", new Object[]{host});
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select _id from host_sources where host = ?", new String[]{host});
            while (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            closeQuietly(cursor);
        }
        return -1;
    }

    public void addHostWhitelist(String host, boolean selected) {
        SQLiteDatabase sql = this.writableDatabase();
        sql.execSQL("insert into host_whitelist(host, selected) values(?, ?)", new Object[]{host, selected ? 1 : 0});
    }

    /**
     * Builds "insert ... select 'h1' as host union all select 'h2' as host ..." so many hosts are
     * inserted per statement instead of one per host.
     */
    public void addHostWhitelistAll(Set<String> hosts) {
        SQLiteDatabase sql = this.writableDatabase();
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
        SQLiteDatabase sql = this.writableDatabase();
        sql.execSQL("insert into host_whitelist(host) values(?)", new Object[]{host});
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select _id from host_whitelist where host = ?", new String[]{host});
            while (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            closeQuietly(cursor);
        }
        return -1;
    }

    public void saveFilterSource(DownloadRecord2 app, SQLiteDatabase sql) {
        // Null records, records without a uuid, and manual sources are never stored.
        if (null == app || TextUtils.isEmpty(app.getUuid()) || app.getSourceType() == FilterSourceType.MANUAL.getValue())
            return;
        if (null == sql)
            sql = this.writableDatabase();
        boolean exists = false;
        if (!TextUtils.isEmpty(app.getUuid())) {
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery("select uuid from adblocker_filter_source_details where uuid = ? limit 1", new String[]{app.getUuid()});
                exists = cursor.getCount() > 0;
            } finally {
                closeQuietly(cursor);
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
        SQLiteDatabase sql = this.writableDatabase();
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
            SQLiteDatabase sql = this.writableDatabase();
            boolean exists = false;
            Cursor cursor = null;
            try {
                cursor = sql.rawQuery("select tab_id from browser_tab_urls where tab_id = ? limit 1", new String[]{String.valueOf(tabId)});
                exists = cursor.getCount() > 0;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                closeQuietly(cursor);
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
            SQLiteDatabase sql = this.writableDatabase();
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
            SQLiteDatabase sql = this.writableDatabase();
            sql.execSQL("insert into domain_disable_context_menu(domain) values(?)", new Object[]{domain.toLowerCase()});
        } catch (Throwable e) {
        }
    }

    public Set<String> getDisableContextMenuDomains() {
        Set<String> domains = new HashSet<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = this.readableDatabase();
            cursor = sql.rawQuery("select domain from domain_disable_context_menu " +
                    "order by domain asc", null);
            while (cursor.moveToNext()) {
                domains.add(cursor.getString(cursor.getColumnIndex("domain")));
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
        return domains;
    }

    public void deleteThreadsByTag(String tag) {
        try {
            SQLiteDatabase sql = this.writableDatabase();
            sql.execSQL("delete from threads where upper(tag) = ?", new Object[]{
                    tag.toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public void deleteDownloadByTag(String tag) {
        try {
            SQLiteDatabase sql = this.writableDatabase();
            sql.execSQL("delete from threads where upper(tag) = ?", new Object[]{
                    tag.toUpperCase()
            });
            sql.execSQL("delete from downloads where upper(tag) = ?", new Object[]{
                    tag.toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    /**
     * Stores the thread count (threadnum) of the download with this tag.
     */
    public void updateThreadCount(String tag, int threadCount) {
        try {
            SQLiteDatabase sql = this.writableDatabase();
            sql.execSQL("update downloads set threadnum = ? where upper(tag) = ?", new Object[]{
                    threadCount, tag.toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public void deleteBrowserTabUrl(int tabId) {
        try {
            SQLiteDatabase sql = this.writableDatabase();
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
            SQLiteDatabase sql = this.writableDatabase();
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
            SQLiteDatabase sql = this.writableDatabase();
            Set<String> tags = new HashSet<>();
            long msec = DownloadUtils.nowMillis() - TimeUnit.DAYS.toMillis(keepDays);
            // Only rows in state 105 are selected here. The isStoppedStatus filter below then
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
                if (onlyPurgeInQueueStateSkipped || !isStoppedStatus(cursor.getInt(cursor.getColumnIndex("state")))) {
                    // Tags are uppercased into a set, so tags that differ only in case are purged
                    // once.
                    tags.add(cursor.getString(cursor.getColumnIndex("tag")).toUpperCase());
                }
            }
            closeQuietly(cursor);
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
            closeQuietly(cursor);
        }
    }

    public void deleteThreadsAndDownloads(List<String> allTags) {
        try {
            if (null == allTags || allTags.size() == 0)
                return;
            SQLiteDatabase sql = this.writableDatabase();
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
            SQLiteDatabase sql = this.writableDatabase();
            List<String> allTags = new ArrayList<>();
            cursor = sql.rawQuery("select tag from downloads " +
                    "where upper(path) = ? and upper(name) = ?",
                    new String[]{
                            path.toUpperCase(), name.toUpperCase()
                    });
            while (cursor.moveToNext()) {
                allTags.add(cursor.getString(cursor.getColumnIndex("tag")).toUpperCase());
            }
            closeQuietly(cursor);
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
            closeQuietly(cursor);
        }
    }

    /**
     * Delete-then-insert keeps one consent row per host. Unlike denyProtectedContent, errors here
     * propagate to the caller.
     */
    public void allowProtectedContent(String host) {
        SQLiteDatabase sql = this.writableDatabase();
        sql.execSQL("delete from protected_content_consent where host = ?", new Object[]{
                host
        });
        sql.execSQL("insert into protected_content_consent(host, selected) " +
                "values(?, 1)", new Object[]{host});
    }

    public void denyProtectedContent(String host) {
        try {
            SQLiteDatabase sql = this.writableDatabase();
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
        SQLiteDatabase sql = this.readableDatabase();
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select username from credentials where lower(domain) = ? limit 1", new String[]{
                    domain
            });
            exists = cursor.getCount() > 0;
        } finally {
            closeQuietly(cursor);
        }
        return exists;
    }

    /**
     * Compares the file name case-insensitively. Any error, including a null fileName, yields
     * false.
     */
    public boolean hasHostsFile(String fileName) {
        boolean exists = false;
        SQLiteDatabase sql = this.readableDatabase();
        Cursor cursor = null;
        try {
            cursor = sql.rawQuery("select * from hosts_files where upper(file_name) = ? limit 1", new String[]{
                fileName.toUpperCase()
            });
            exists = cursor.getCount() > 0;
        } catch (Throwable e) {
        } finally {
            closeQuietly(cursor);
        }
        return exists;
    }

    public void clearBrowserTabUrls() {
        try {
            SQLiteDatabase sql = this.writableDatabase();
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
            SQLiteDatabase sql = this.readableDatabase();
            cursor = sql.rawQuery("select _id, domain, username, password, use_for_subdomain " +
                    "from credentials", null);
            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain")).toLowerCase();
                Credential cred = new Credential(cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(),
                        DownloadUtils.decrypt(cursor.getString(cursor.getColumnIndex("username"))),
                        DownloadUtils.decrypt(cursor.getString(cursor.getColumnIndex("password"))),
                        cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);
                creds.put(domain, cred);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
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
            SQLiteDatabase sql = this.readableDatabase();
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
            closeQuietly(cursor);
        }
        return versions;
    }

    public boolean hasDownload(String tag) {
        SQLiteDatabase db = readableDatabase();
        Cursor cursor = null;
        try {
            // The tag is upper-cased and compared against upper(tag), so the match ignores case; a
            // null tag binds as null and "upper(tag) = null" never matches, so the result is
            // false.
            cursor = db.rawQuery("select * from downloads where upper(tag) = ? limit 1"
                    , new String[]{ tag != null ? tag.toUpperCase() : tag });
            return cursor.getCount() > 0;
        } finally {
            closeQuietly(cursor);
        }
    }

    public List<DownloadRecord2> getDownloadRecords(AtomicInteger counter) {
        SQLiteDatabase db = writableDatabase();
        return loadAdblockerFilterSources(db, true, counter);
    }

    public boolean isDomainLimited(String domain) {
        // Invalid domains are reported as not limited without touching the database.
        if (DownloadUtils.isInvalidDomain(domain)) {
            return false;
        }

        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select domain from domain_part_limit where domain = ? limit 1"
                    , new String[]{domain});
            return cursor.getCount() > 0;
        } finally {
            closeQuietly(cursor);
        }
    }

    public boolean hasThread(String md5, int id) {
        SQLiteDatabase db = readableDatabase();
        Cursor cursor = null;
        try {
            // The md5 is upper-cased to match upper(tag) case-insensitively, so a null md5 throws
            // here before any query runs; the id is bound as text and SQLite compares it to the
            // column by affinity.
            cursor = db.rawQuery("select * from threads where upper(tag) = ? and id = ? limit 1"
                    , new String[]{ md5.toUpperCase(), id + ""});
            return cursor.getCount() > 0;
        } finally {
            closeQuietly(cursor);
        }
    }

    public Set<Integer> getWhitelistHostIds(HostIdResolver idResolver) {
        Set<Integer> results = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select host from host_whitelist where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                // Hosts are read in _id order, but the set keeps only distinct resolved ids, so
                // two hosts that resolve to the same id add one entry.
                results.add(idResolver.resolve(host));
            }
        } catch (Exception e) {
            // the ids read so far are returned
        } finally {
            closeQuietly(cursor);
        }

        return results;
    }

    public List<String> getSelectedHosts() {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select host from host_sources where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("host")));
            }
        } catch (Exception e) {
            // the hosts read so far are returned
        } finally {
            closeQuietly(cursor);
        }
        return result;
    }

    public List<StringPair> getBrowserTabUrls() {
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select url, title, d_mode from browser_tab_urls order by order_id", null);
            // The cursor's row count sizes the list up front, so it does not grow while rows are
            // read.
            List<StringPair> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // A d_mode of exactly 1 maps to true; any other value, including 0 or null read as
                // 0, maps to false.
                StringPair stringPair = new StringPair(cursor.getString(cursor.getColumnIndex("url")), cursor.getString(cursor.getColumnIndex("title")), cursor.getInt(cursor.getColumnIndex("d_mode")) == 1);
                result.add(stringPair);
            }
            // On any failure while reading, the partial list is dropped and an empty list is
            // returned below.
            return result;
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
        return new ArrayList<>(0);
    }

    public List<BrowserTab> getBrowserTabs() {
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select tab_id, url, title, d_mode, order_id from browser_tab_urls order by order_id", null);
            // Same row mapping as getBrowserTabs' incognito counterpart; only the table differs,
            // and errors also yield an empty list.
            List<BrowserTab> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                BrowserTab stringPair = new BrowserTab(
                        cursor.getInt(cursor.getColumnIndex("tab_id"))
                        , cursor.getString(cursor.getColumnIndex("url"))
                        , cursor.getString(cursor.getColumnIndex("title"))
                        , cursor.getInt(cursor.getColumnIndex("d_mode")) == 1
                        , cursor.getInt(cursor.getColumnIndex("order_id")));
                result.add(stringPair);
            }
            return result;
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
        return new ArrayList<>(0);
    }

    public List<BrowserTab> getIncognitoTabs() {
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select tab_id, url, title, d_mode, order_id from incognito_browser_tab_urls order by order_id", null);
            List<BrowserTab> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                BrowserTab stringPair = new BrowserTab(
                        cursor.getInt(cursor.getColumnIndex("tab_id"))
                        , cursor.getString(cursor.getColumnIndex("url"))
                        , cursor.getString(cursor.getColumnIndex("title"))
                        , cursor.getInt(cursor.getColumnIndex("d_mode")) == 1
                        , cursor.getInt(cursor.getColumnIndex("order_id")));
                result.add(stringPair);
            }
            return result;
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
        return new ArrayList<>(0);
    }

    public DownloadRecord2 getAdblockerSource(String uuid) {
        Cursor cursor = null;
        try {
            // Rows are ordered by order_id and cut to one, so if the uuid appears more than once
            // the row with the lowest order_id wins.
            cursor = writableDatabase().rawQuery("select * from adblocker_filter_source_details where uuid = ? order by order_id limit 1"
                , new String[]{ uuid });
            if (cursor.moveToNext()) {
                DownloadRecord2 result = new DownloadRecord2(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getInt(cursor.getColumnIndex("order_id")));
                result.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                result.setName(cursor.getString(cursor.getColumnIndex("name")));
                result.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                result.setSourceUrl(cursor.getString(cursor.getColumnIndex("source_url")));
                result.setFileSize(cursor.getLong(cursor.getColumnIndex("source_size")));
                result.setSourceLastModified(cursor.getLong(cursor.getColumnIndex("source_last_modified")));
                result.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                result.setLocalSize(cursor.getLong(cursor.getColumnIndex("local_size")));
                result.setLocalLastUpdated(cursor.getLong(cursor.getColumnIndex("local_last_updated")));
                result.setTotalFilterCount(cursor.getInt(cursor.getColumnIndex("total_filter_count")));
                result.setLastStatusText(cursor.getString(cursor.getColumnIndex("last_status_text")));
                // The resolved path is taken from getLocalPath(true) before the fallback below, so
                // a path filled in from the older store does not change it.
                result.setResolvedPath(DownloadUtils.resolvePath(result.getLocalPath(true)));
                // When no local path is stored in the row, the path kept by the filter source
                // store for this uuid is used instead, and only if that one is non-empty.
                if (TextUtils.isEmpty(result.getLocalPath(false))) {
                    String oldPath = DownloadUtils.getFilterSourceStore(DownloadUtils.getAppContext()).getPathForUuid(result.getUuid());
                    if (!TextUtils.isEmpty(oldPath)) {
                        result.setLocalPath(oldPath);
                    }
                }
                return result;
            }
        } finally {
            closeQuietly(cursor);
        }
        // No matching row gives null; exceptions from the query are not caught here and reach the
        // caller.
        return null;
    }

    public Map<String, String> getAdblockerSourceUuids() {
        Cursor cursor = null;
        try {
            // The map is keyed by source_url, so when two rows share a url the later row read
            // replaces the earlier uuid.
            cursor = writableDatabase().rawQuery("select uuid, source_url from adblocker_filter_source_details", null);
            Map<String, String> uuids = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                uuids.put(cursor.getString(cursor.getColumnIndex("source_url"))
                        , cursor.getString(cursor.getColumnIndex("uuid")));
            }
            return uuids;
        } finally {
            closeQuietly(cursor);
        }
    }

    public List<BannerDetail> getBannerDetails() {
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select * from banner_details", null);
            List<BannerDetail> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Disabled rows are skipped before any field is read, and rows that fail isValid
                // are dropped too, so the list can be shorter than the row count.
                if (cursor.getInt(cursor.getColumnIndex("disable")) == 1) {
                    continue;
                }
                BannerDetail banner = new BannerDetail();
                banner.setId(cursor.getLong(cursor.getColumnIndex("id")));
                banner.setShownCounter(cursor.getLong(cursor.getColumnIndex("shown_counter")));
                banner.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                banner.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                banner.setActionText(cursor.getString(cursor.getColumnIndex("action_text")));
                banner.setBgColor(cursor.getString(cursor.getColumnIndex("bg_color")));
                banner.setActionBgColor(cursor.getString(cursor.getColumnIndex("a_bg_color")));
                banner.setTitleTextColor(cursor.getString(cursor.getColumnIndex("t_text_color")));
                banner.setActionTextColor(cursor.getString(cursor.getColumnIndex("a_text_color")));
                banner.setRefInterval(cursor.getInt(cursor.getColumnIndex("ref_interval")));
                // Rows with disable set were skipped above, so every banner loaded here is enabled.
                banner.setDisable(false);
                banner.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                banner.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                banner.setTracking(cursor.getString(cursor.getColumnIndex("tracking")));
                banner.setIgnoreInstalled(cursor.getInt(cursor.getColumnIndex("ignore_installed")) == 1);
                banner.setCountries(cursor.getString(cursor.getColumnIndex("countries")));
                banner.setOriginalPackageName(cursor.getString(cursor.getColumnIndex("o_package_name")));
                banner.setDeepLink(cursor.getString(cursor.getColumnIndex("deep_link")));
                banner.setStrictCountry(cursor.getInt(cursor.getColumnIndex("strict_country")) == 1);
                banner.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                banner.setAd(cursor.getInt(cursor.getColumnIndex("is_ad")) == 1);

                if (banner.isValid()) {
                    result.add(banner);
                }
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
        return new ArrayList<>(0);
    }

    public void enableBanners(Set<Long> ids) {
        try {
            // Null or empty input returns early, so the IN clause is never built with zero
            // placeholders.
            if (ids == null || ids.size() == 0) {
                return;
            }
            String q = TextUtils.concat("update banner_details set disable = 0 where ",
                DownloadUtils.buildInClause("id", ids.size())).toString();
            writableDatabase().execSQL(q, ids.toArray(new Long[0]));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns an empty list, never null, when id is null or empty. Rows come back in "addedon
     * desc" order. If any step throws, the downloads read before the failure are still returned.
     */
    public List<DownloadInfo> getDownloadInfos(int[] id, boolean flag)
    {
        final List<DownloadInfo> list = new ArrayList<>();
        if (id == null || id.length == 0) return list;

        SQLiteDatabase db;
        StringBuilder builder;
        Cursor cursor = null;
        Map<Integer, Set<String>> downloadKeyMap = null;
        Map<String, List<ThreadInfo>> downloadThreadMap = null;
        try
        {
            db = writableDatabase();

            downloadThreadMap = new HashMap<>();
            final Set<String> prefferedUri = new HashSet<>();

            builder = new StringBuilder();

            // The ids are ints written straight into the SQL text, so they need no bound
            // arguments. For ids {3, 7} the query is "select * from downloads where _id in(3, 7)
            // order by addedon desc".
            builder.append("select * from downloads where _id in(");

            for (int i = 0; i < id.length; i++)
            {
                if (i > 0) builder.append(", ");
                builder.append(id[i]);
            }

            builder.append(") ");
            builder.append("order by addedon desc");
            String downloadsTargetQuery = builder.toString();
            builder.setLength(0);
            cursor = db.rawQuery(downloadsTargetQuery, null);

            downloadKeyMap = new HashMap<>();
            Set<String> currentKeySet;
            int index_ = 0;

            // Split the tags into chunks of at most 100 for the "in" condition
            while (cursor.moveToNext())
            {
                // A new set is started once the current one holds 100 tags, so each threads query
                // binds at most 100 arguments. For 250 downloads the sets hold 100, 100 and 50
                // tags under keys 0, 1 and 2.
                currentKeySet = downloadKeyMap.get(index_);

                if (currentKeySet == null || currentKeySet.size() > 99)
                {
                    if (currentKeySet != null)
                    {
                        index_++;
                    }

                    currentKeySet = new HashSet<>();
                    downloadKeyMap.put(index_, currentKeySet);
                }

                currentKeySet.add(cursor.getString(cursor.getColumnIndex("tag")));
            }

            closeQuietly(cursor);

            for (Set<String> keySet_ : downloadKeyMap.values())
            {
                List<ThreadInfo> threadInfoList;

                // One bound argument per tag in the chunk. The placeholder count comes from the
                // chunk size, so the two must stay equal.
                cursor = db.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where "
                                + DownloadUtils.buildWhereIn("tag", keySet_.size()),
                        keySet_.toArray(new String[0]));

                while (cursor.moveToNext())
                {
                    final ThreadInfo threadInfo = new ThreadInfo();

                    threadInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    threadInfo.setKey(cursor.getString(cursor.getColumnIndex("tag")));

                    // The uri is read only for threads of a tag that has not yet produced a
                    // non-empty uri. After that, later threads of the same tag keep the default
                    // uri from new ThreadInfo().
                    if (!prefferedUri.contains(threadInfo.getKey()))
                    {
                        threadInfo.setUrl(cursor.getString(cursor.getColumnIndex("uri")));

                        if (!TextUtils.isEmpty(threadInfo.getUrl()))
                        {
                            prefferedUri.add(threadInfo.getKey());
                        }
                    }

                    threadInfo.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                    threadInfo.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                    threadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                    // Reading m3u8key is wrapped on its own, so a failure on this one column still
                    // keeps the thread row.
                    try
                    {
                        threadInfo.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    }
                    catch (Throwable ignored)
                    {
                    }

                    // Threads are grouped by tag. This is the key the second pass uses to find a
                    // download's threads.
                    threadInfoList = downloadThreadMap.get(threadInfo.getKey());

                    if (threadInfoList == null)
                    {
                        threadInfoList = new ArrayList<>();
                        downloadThreadMap.put(threadInfo.getKey(), threadInfoList);
                    }

                    threadInfoList.add(threadInfo);
                }

                closeQuietly(cursor);
            }

            downloadKeyMap.clear();
            downloadKeyMap = null;
            prefferedUri.clear();

            // The downloads query is run a second time because the first cursor was closed after
            // collecting tags. Both passes see the same ordered rows.
            cursor = db.rawQuery(downloadsTargetQuery, null);

            builder.setLength(0);

            DownloadInfo info;
            List<ThreadInfo> value;
            long length;

            while (cursor.moveToNext())
            {
                info = new DownloadInfo();
                info.setForceDisabled(flag);
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));

                int state = cursor.getInt(cursor.getColumnIndex("state"));
                info.setStatus(state);
                // The state read from the row is copied into the second field before the state
                // overrides below change it.
                info.setSubStatus(info.getStatus());

                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                info.setFolder(cursor.getString(cursor.getColumnIndex("path")));
                info.setFileName(cursor.getString(cursor.getColumnIndex("name")));
                info.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
                info.setResumable(info.getRangeSupport() == TriState.YES);
                info.applyCredentials(cursor.getString(cursor.getColumnIndex("user")),
                        DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
                info.setFileType(cursor.getInt(cursor.getColumnIndex("type")));
                info.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
                info.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));
                info.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                info.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                info.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                info.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
                info.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
                info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                info.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                info.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));
                info.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                info.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                info.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                info.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                info.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                info.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                info.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                info.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                info.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                info.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                info.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                info.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                info.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                info.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                info.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                info.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                info.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                info.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                info.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                info.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                info.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                info.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                info.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                info.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                info.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                info.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                info.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                info.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                info.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                info.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                // At most one override applies, checked in order: 171, then 145, then 0.
                if (info.isCancelable())
                {
                    info.setStatus(171);
                }
                else if (info.isPostProcessState(true, false))
                {
                    info.setStatus(145);
                }
                else if(info.isStoppedFamily())
                {
                    info.setStatus(0);
                }

                value = downloadThreadMap.get(info.getKey());

                // A download with no thread rows takes the length from the database, unless the
                // field checked just below equals 1 or a positive length is already set.
                if (value == null || value.isEmpty())
                {
                    if (info.getMode() != 1)
                    {
                        // Take the length stored in the database when none is known yet
                        if (info.getStreamType() <= 0)
                        {
                            info.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    }
                }
                else
                {
                    TreeMap<Integer, Float> partProgressMap = new TreeMap<>();

                    long finished = 0;
                    length = 0;
                    Iterator<ThreadInfo> iterator = value.iterator();
                    ThreadInfo threadInfo = null;
                    int percentCompletion = 0;
                    int allPartsCompleteCount = 0;
                    boolean bHasUnknownParts = false;

                    while (iterator.hasNext())
                    {
                        threadInfo = iterator.next();

                        // One thread with a non-empty value here switches the whole download to
                        // the count-based progress branch. Threads after it no longer add entries
                        // to partProgressMap.
                        if (!bHasUnknownParts && !DownloadUtils.isEmpty(threadInfo.getUrl()))
                        {
                            bHasUnknownParts = true;
                        }

                        finished += threadInfo.getFinished();
                        length += threadInfo.getLength();

                        // Only threads with a positive length add to percentCompletion. A thread
                        // with finished 50 of length 200 adds 25, and a thread that is complete
                        // adds 100.
                        if (threadInfo.getLength() > 0)
                        {
                            //is partial segment completed 1.0f
                            if (threadInfo.getFinished() >= threadInfo.getLength())
                            {
                                if (!bHasUnknownParts)
                                {
                                    partProgressMap.put(threadInfo.getId(), 1.0f);
                                }
                                allPartsCompleteCount++;
                                percentCompletion += 100;
                            }
                            else
                            {
                                // A float is used so progress is a fraction. Integer division
                                // would give 0 for any part that is not complete.
                                float progress = (float) threadInfo.getFinished() / threadInfo.getLength();
                                percentCompletion += (progress * 100.0f);

                                if (!bHasUnknownParts)
                                {
                                    partProgressMap.put(threadInfo.getId(), progress);
                                }
                            }
                        }
                        else if (!bHasUnknownParts)
                        {
                            partProgressMap.put(threadInfo.getId(), 0.0f);
                        }

                        if (!info.isLive() && !DownloadUtils.isEmpty(threadInfo.getM3u8Key()))
                        {
                            info.setM3u8Encrypted(true);
                        }

                        if (threadInfo.getSplitFileType() > 0 && !info.isConverting())
                        {
                            info.setSplitType(true);
                        }
                    }

                    info.setMaxThreads(value.size());

                    // When the first count is 0 or less, it falls back to the second value.
                    if (info.getMaxThreads() <= 0)
                    {
                        info.setMaxThreads(info.getDefaultThreads());
                    }

                    info.setDownloaded(finished);
                    info.setM3u8(bHasUnknownParts);

                    // In the count-based branch, part count, completed part count and summed
                    // percent are stored. Otherwise the per-part progress map, ordered by part
                    // key, is stored.
                    if (bHasUnknownParts)
                    {
                        info.setPartCount(value.size());
                        info.setM3u8PercentCompletion(allPartsCompleteCount);
                        info.setSegmentProgress(percentCompletion);
                    }
                    else
                    {
                        info.setThreadProgress(partProgressMap);
                    }

                    // The state is set to 105 only when the summed length is known and fully
                    // finished, the two checks here pass, and there are no unknown parts.
                    if (length > 0 && finished >= length)
                    {
                        if (!info.isPostProcessState(true, true) && !info.isPostProcessError() && !bHasUnknownParts)
                        {
                            info.setStatus(105);
                        }
                    }

                    // For unknown parts on a download that is not complete, the database length is
                    // used only when the check below allows it. In every other case the summed
                    // thread length replaces the length.
                    if (bHasUnknownParts && info.getStatus() != 105
                            && !info.isPostProcessError() && !info.isPostProcessState(true, true))
                    {
                        if (info.isSecondaryMode())
                        {
                            info.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    }
                    else
                    {
                        info.setTotalSize(length);
                    }
                }

                // The torrent section runs only when the row is flagged and torrent support is
                // available. Any exception in it is logged and the download is still added without
                // a Torrent attached.
                final boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                if (isTorrent && DownloadUtils.isTorrentSupported())
                {
                    try
                    {
                        final Torrent t = new Torrent();
                        t.setEnabled(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        t.setHash(cursor.getString(cursor.getColumnIndex("info_hash")));

                        // For a torrent, length and finished come from the torrent columns and
                        // replace the values derived from threads above.
                        info.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                        info.setDownloaded(cursor.getLong(cursor.getColumnIndex("torrent_finished")));

                        // Actual thread count should be '1'
                        info.setDefaultThreads(1, true);

                        info.setRangeSupported(true);
                        info.setResumable(true);
                        info.setRetryLimit(0);
                        info.setRetry(true);
                        info.setFileType(8);

                        t.setActive(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);

                        // These runtime counters start at zero here. Resume data below may
                        // overwrite some of them.
                        t.setDownloadRate(0L);
                        t.setUploadRate(0L);
                        t.setAvailability(0.0);
                        t.setFinished(false);

                        t.setTotalWasted(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        t.setBytesLeft(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        add_torrent_params param = null;

                        // Read resume data
                        if (!DownloadUtils.isEmpty(t.getBaseName()))
                        {
                            StorageFile storageFile = new StorageFile(t.getBaseName());
                            byte[] bytes = storageFile.readBytes();

                            if (bytes != null)
                            {
                                error_code ec = new error_code();
                                param = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(bytes), ec);

                                // A nonzero error code from parsing the resume data discards it.
                                // Trackers then come from the metadata and the resume-derived
                                // counters are left at zero.
                                if (ec.value() != 0)
                                {
                                    param = null;
                                }
                            }
                        }

                        final Priority[] priorities = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                        final long[] progress = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                        // Read torrent metadata
                        if (!DownloadUtils.isEmpty(t.getDirPath()) && (new File(t.getDirPath()).exists()))
                        {
                            TorrentInfo ti = new TorrentInfo(new File(t.getDirPath()));

                            t.setComment(ti.comment());
                            // creationDate is in seconds. It is multiplied by 1000 to get
                            // milliseconds.
                            t.setTotalSize(ti.creationDate() * 1000L);
                            t.setTotalPieces(ti.numPieces());
                            t.setTotalBytes(ti.pieceLength());

                            TorrentFile[] files = new TorrentFile[ti.numFiles()];
                            final FileStorage fileStorage = ti.files();

                            for (int i = 0; i < ti.numFiles(); i++)
                            {
                                // Files beyond the end of the saved progress or priority arrays,
                                // or files where an array is null, get 0 completed bytes and
                                // NORMAL priority.
                                long bytesCompleted = (progress != null && i < progress.length) ? progress[i] : 0;
                                Priority priority = (priorities != null && i < priorities.length) ? priorities[i] : Priority.NORMAL;

                                files[i] = new TorrentFile(i, fileStorage.fileName(i),
                                        fileStorage.filePath(i), bytesCompleted, fileStorage.fileSize(i), priority);
                            }

                            Tracker[] trackers;

                            // Parse added trackers
                            if (param != null)
                            {
                                string_vector v = param.get_trackers();
                                int c = (int) v.size();
                                trackers = new Tracker[c];

                                for (int i = 0; i < c; i++)
                                {
                                    trackers[i] = new Tracker(v.get(i), 3, "");
                                }
                            }
                            else
                            {
                                // Parse tracker URLs from the torrent metadata
                                ArrayList<AnnounceEntry> entries = ti.trackers();

                                trackers = new Tracker[entries.size()];

                                for (int i = 0; i < entries.size(); i++)
                                {
                                    trackers[i] = new Tracker(entries.get(i).url(), 3, "");
                                }
                            }

                            // Set the parsed TorrentFiles and Trackers
                            t.setFiles(files);
                            t.setTrackers(trackers);
                        }

                        // Set parameters of the torrent, retrieved from resume data
                        if (param != null)
                        {
                            t.setTotalDownloaded(param.getTotal_uploaded());
                            t.setTimeElapsed(param.getActive_time());
                            t.setBytesDone(param.getSeeding_time());
                            t.setDonePieces(param.getHave_pieces().count());
                        }

                        // The ratio is computed only for a positive length, which avoids dividing
                        // by zero.
                        if (info.getDownloadedBytes() > 0)
                        {
                            final double tmpProgVal = t.getTotalDownloaded();
                            final double tmpLnVal = (double) info.getDownloadedBytes();
                            t.setShareRatio(tmpProgVal / tmpLnVal);
                        }

                        // Get the saved tracker URLs, from the DB
                        t.setTrackerUrls(trackerUrls(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers")))));

                        info.setTorrent(t);
                    }
                    catch (Exception e)
                    {
                        Log.e("ThreadInfoDao", DownloadUtils.buildErrorMessage(e.getMessage(), e.toString()));
                    }
                }

                // This is read for every row, whether or not it is a torrent.
                int moveState = cursor.getInt(cursor.getColumnIndex("move_file"));
                info.setMoveFile(moveState == 1);

                list.add(info);
            }
        }
        catch (Exception e)
        {
            // Return the downloads read so far
        }
        finally
        {
            // The cursor is closed here as well, so a failure during either pass does not leak it.
            if (cursor != null)
            {
                closeQuietly(cursor);
            }

            if (downloadKeyMap != null)
            {
                downloadKeyMap.clear();
            }

            if (downloadThreadMap != null)
            {
                downloadThreadMap.clear();
            }
        }

        return list;
    }

	public final String dbName;
	
	/**
	 * Returns an empty list on any Throwable, so callers cannot tell a failure from an empty
	 * table.
	 */
	public List<String> getScriptIds() {
		Cursor cursor = null;
		try { 
			cursor = readableDatabase().rawQuery("select script_id from browser_download_button_injection", null);
			// The cursor's row count is used only to size the list up front.
			final List<String> listFilePaths = new ArrayList<String>(cursor.getCount());
			while(cursor.moveToNext()) {
		        listFilePaths.add(cursor.getString(cursor.getColumnIndex("script_id")));
		    }
		    return listFilePaths;
	    } catch (Throwable e){
	    	return new ArrayList<String>(0);
	    } finally {
	        closeQuietly(cursor);
	    }
	}

	/**
	 * Collects every download uri and, where DownloadUtils.shouldKeepReferer allows, its referer.
	 * On failure, the entries gathered so far are returned. A null column value is added as null.
	 */
	public Set<String> getUrisAndReferers() {
		Set<String> urisAndReferers = new HashSet<String>();
		Cursor cursor = null;
		try { 
			cursor = readableDatabase().rawQuery("select uri, referer from downloads", null);
			while (cursor.moveToNext()) {
				final String uri = cursor.getString(cursor.getColumnIndex("uri"));
				urisAndReferers.add(uri);
				final String referer = cursor.getString(cursor.getColumnIndex("referer"));
				if(DownloadUtils.shouldKeepReferer(uri, referer)) {
					urisAndReferers.add(referer);
				}
			} 
		} catch (Exception e) {
		    //No action required
	    } finally {
	        closeQuietly(cursor);
	    }
	    return urisAndReferers;
	}

	/**
	 * Rows that still need migration are first rebuilt from their thread rows, then every download
	 * row is loaded. Any exception ends the work silently and returns the downloads collected so
	 * far, which may be an empty or partial list.
	 */
	public List<DownloadInfo> getDownloads(boolean isOverwrite) {
		
		List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
		
		try {
		    SQLiteDatabase db = writableDatabase();
		    int i = 0;
		    Map<Integer, Set<String>> inClauseTags = new HashMap<Integer, Set<String>>();
			
		    //group the tags in sets of at most 100 elements for the "in ()" clause
		    Cursor inClauseCursor = null;
		    try {
		    	// Only rows with version below 1 are migrated. The update below writes version 1,
		    	// so a migrated download is skipped on later calls.
		    	inClauseCursor = db.rawQuery("select tag from downloads where version < " + 1, null);
			    while (inClauseCursor.moveToNext()) {
					String tag = inClauseCursor.getString(inClauseCursor.getColumnIndex(
								"tag"));
			        Set<String> set = inClauseTags.get(i);
			        // A new group starts once the current one holds 100 tags, so 250 pending tags
			        // become groups of 100, 100 and 50. This keeps the bound parameters of each
			        // "in ()" query at 100 or fewer.
			        if ((set == null) || (set.size() > 99)) {
			            if (set != null) {
			                i++;
			            }
			            set = new HashSet<String>();
			            inClauseTags.put(i, set);
			        }
			        set.add(tag);
			    }
		    } finally {
		    	closeQuietly(inClauseCursor);
		    }
		    if (inClauseTags.size() > 0) {
		    	Set<String> foundUris = new HashSet<String>();
		    	Map<String, List<ThreadInfo>> completedMap = new HashMap<String, List<ThreadInfo>>();
	            try {
	            	for (Set<String> inClauseTagSet: inClauseTags.values()) {
		    			Cursor migrateCursor = null;
		            	try {
		    				migrateCursor = db.rawQuery("select id, tag, uri, split_file_type, finished, length, "
		                			+ "m3u8key from threads where " + DownloadUtils.buildInClause("tag", inClauseTagSet.size()),
		                			inClauseTagSet.toArray(new String[0]));
		            		while (migrateCursor.moveToNext()) {
		                		ThreadInfo thread = new ThreadInfo();
		                		thread.setId(migrateCursor.getInt(migrateCursor.getColumnIndex("id")));
		                		thread.setKey(migrateCursor.getString(migrateCursor.getColumnIndex("tag")));
		                		// The uri column is read only until a non-empty value has been
		                		// found for this key. Later threads with the same key skip it.
		                		if (!foundUris.contains(thread.getKey())) {
			                		thread.setUrl(migrateCursor.getString(migrateCursor.getColumnIndex("uri")));
			            			if (!TextUtils.isEmpty(thread.getUrl())) {
			                			foundUris.add(thread.getKey());
			                		}
		                		}
		        				thread.setSplitFileType(migrateCursor.getInt(migrateCursor.getColumnIndex(
	                    				"split_file_type")));
			                	thread.setFinished(migrateCursor.getLong(migrateCursor.getColumnIndex(
	                    				"finished")));
			                	thread.setLength(migrateCursor.getLong(migrateCursor.getColumnIndex(
	                    				"length")));
		                		
		                		/** For M3U8 */
		                		try {
		                			thread.setM3u8Key(migrateCursor.getString(
			                				migrateCursor.getColumnIndex("m3u8key")));
		                		} catch (Throwable e) {
		                			
		                		}
		                		// Threads are grouped by the same key that the update below
		                		// matches against the tag column.
		                		List<ThreadInfo> threadList = completedMap.get(thread.getKey());
		                		if (threadList == null) {
		                			threadList = new ArrayList<ThreadInfo>();
		                			completedMap.put(thread.getKey(), threadList);
		                		}
		                		threadList.add(thread);
		                	}
		    			} finally {
		    				closeQuietly(migrateCursor);
		    			}
		            }
		            foundUris.clear();
		            if (completedMap.size() > 0) {
		            	// only manage the transaction when none is already open
		            	boolean beganTransaction = false;
		            	// Nesting inside a caller's transaction leaves commit and rollback to that
		            	// caller. Starting one here batches every update into a single commit.
		            	if (!db.inTransaction()) {
		            		db.beginTransaction();
		            		beganTransaction = true;
		            	}
		            	try {
				            for (Map.Entry<String, List<ThreadInfo>> me: completedMap.entrySet()) {
				            	int percent = 0;
				            	boolean isM3U8 = false;
				            	boolean isM3U8Encrypted = false;
				            	boolean isSplitType = false;
				            	long mysize = 0;
				            	// A TreeMap, so encodePercents receives the fractions ordered by
				            	// that key. Two threads with the same key keep only the later
				            	// fraction.
				            	Map<Integer, Float> percentMap = new TreeMap<>();
				            	for (ThreadInfo thread: me.getValue()) {
				            		// Once any thread in the group sets isM3U8, it stays set.
				            		// Fractions stored before that point are ignored, because
				            		// thread_percents is then written as null.
				            		if (!isM3U8) {
				            			if (!DownloadUtils.isEmpty(thread.getUrl())) {
				            				isM3U8 = true;
				            			}
				            		}
				            		// mysize sums finished bytes across all threads and is stored
				            		// as torrent_finished.
				            		mysize += thread.getFinished();
				                	// Threads with no positive length add nothing to percent and
				                	// are recorded as 0.
				                	if (thread.getLength() > 0) {
				                		if (thread.getFinished() >= thread.getLength()) {
				                			percent += 100;
				                			if (!isM3U8) {
					                			percentMap.put(thread.getId(), 1f);
				                			}
				                		} else {
				                			float percentFloat = (float) (double) thread.getFinished() /
				                					thread.getLength();
				                			percent += percentFloat * 100;
				                			if (!isM3U8) {
					                			percentMap.put(thread.getId(), percentFloat);
				                			}
				                		}
				                	}
				                	else if (!isM3U8) {
			            				percentMap.put(thread.getId(), 0f);
				                	}
				                	if (!isM3U8Encrypted) {
				                		if (!DownloadUtils.isEmpty(thread.getM3u8Key())) {
				                			isM3U8Encrypted = true;
				                		}
				                	}
				                	if (!isSplitType && thread.getSplitFileType() > 0) {
				                		isSplitType = true;
				                	}
				                }
				            	// Each thread adds 0 to 100 to percent. For example, threads at
				            	// 100%, 50% and 0% sum to 150, which becomes 1 here.
				            	percent = (int) (percent / 100);
				                db.execSQL("update downloads set torrent_finished = ?, is_m3u8 = ?, "
				                		+ "is_m3u8_encrypted = ?, is_split_type = ?, part_count = ?, "
				                		+ "m3u8_percent_completeion = ?, version = ?, thread_percents = ? "
				                		+ "where tag = ?", 
				           				new Object[] {mysize, (isM3U8 ? 1 : 0), (isM3U8Encrypted ? 1 : 0),
				           						isSplitType ? 1 : 0, 
				           						me.getValue().size(), percent, 1, isM3U8 ? null :
				           							DownloadUtils.encodePercents(percentMap.values()),
				           							me.getKey()});
				            }
				            // Unless this is reached, endTransaction rolls back every update made
				            // in the loop.
				            if (beganTransaction) {
				                db.setTransactionSuccessful();
				            }
		            	} finally {
		            		if (beganTransaction) {
		            			db.endTransaction();
		            		}
		            	}
		            }
		        } finally {
		            completedMap.clear();
		        }
		    }
		    inClauseTags.clear();
		    
		    // Newest first, so the returned list keeps that order.
		    final Cursor cursor = db.rawQuery("select * from downloads "
		    		+ "order by addedon desc", null);
		    try {
			    while (cursor.moveToNext()) {
					final DownloadInfo downloadInfo = new DownloadInfo();
					downloadInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					downloadInfo.setKey(cursor.getString(cursor.getColumnIndex("tag")));
					downloadInfo.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
					downloadInfo.setFolder(cursor.getString(cursor.getColumnIndex("path")));
					downloadInfo.setFileName(cursor.getString(cursor.getColumnIndex("name")));
					downloadInfo.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
					downloadInfo.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
					downloadInfo.setResumable(downloadInfo.getRangeSupport() == TriState.YES);
					downloadInfo.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
					downloadInfo.setSubStatus(downloadInfo.getStatus());
					downloadInfo.applyCredentials(cursor.getString(cursor.getColumnIndex("user")), 
							DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
					downloadInfo.setFileType(cursor.getInt(cursor.getColumnIndex("type")));
					downloadInfo.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
					downloadInfo.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));
					downloadInfo.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
					downloadInfo.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
					downloadInfo.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
					downloadInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
					downloadInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
					downloadInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
					downloadInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
					downloadInfo.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
					downloadInfo.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
					downloadInfo.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
					downloadInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
					downloadInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
					downloadInfo.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));
					downloadInfo.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
					downloadInfo.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
					downloadInfo.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
					downloadInfo.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
					downloadInfo.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
					downloadInfo.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
					downloadInfo.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
					downloadInfo.setAdvanceDownloadMethod(
							cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
					downloadInfo.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
					downloadInfo.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
					downloadInfo.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
					downloadInfo.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
					downloadInfo.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
					downloadInfo.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
					downloadInfo.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
					downloadInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
					downloadInfo.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
					downloadInfo.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
					downloadInfo.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
					downloadInfo.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
					downloadInfo.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
					downloadInfo.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
					downloadInfo.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex(
							"m3u8_percent_completeion")));
					downloadInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
					downloadInfo.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex(
							"ffmpeg_concat_required")) == 1);
					downloadInfo.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
					downloadInfo.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex(
							"ffmpeg_concat_required_audio")) == 1);
					downloadInfo.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex(
							"ffmpeg_concat_required_video")) == 1);
					downloadInfo.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex(
							"additional_headers")));
					downloadInfo.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
					downloadInfo.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
					downloadInfo.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
					downloadInfo.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));
					downloadInfo.setMaxThreads(downloadInfo.getTotalCount());
					downloadInfo.setThreadProgress(DownloadUtils.decodePercents(cursor.getString(
							cursor.getColumnIndex("thread_percents"))));
					// The state read from the row is replaced when one of these checks holds. The
					// first check that passes decides the value.
					if (downloadInfo.isCancelable()) {
						downloadInfo.setStatus(171);
					} else if (downloadInfo.isPostProcessState(true, false)) {
						downloadInfo.setStatus(145);
					} else if (downloadInfo.isStoppedFamily()) {
						downloadInfo.setStatus(0);
					}
					downloadInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
					// A finished stream of known size counts all of it as downloaded instead of the
					// stored torrent_finished.
					if (downloadInfo.isSegmented() && downloadInfo.isCompleted() && 
							downloadInfo.getTotalSize() > 0) {
						downloadInfo.setDownloaded(downloadInfo.getTotalSize());
					} else {
						downloadInfo.setDownloaded(cursor.getLong(cursor.getColumnIndex(
								"torrent_finished")));
					}
					// Torrent rows are only turned into torrent downloads when torrent support is
					// available. Otherwise they load as plain downloads.
					if (cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1 && 
							DownloadUtils.isTorrentSupported()) {
						// If anything here throws, the error is logged and the download is still
						// added. It then has no Torrent attached, but any setters that already ran
						// keep their values.
						try {
							final Torrent torrentInfo = new Torrent();
							torrentInfo.setEnabled(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
							torrentInfo.setHash(cursor.getString(cursor.getColumnIndex("info_hash")));
							downloadInfo.setDefaultThreads(1, true);
							downloadInfo.setRangeSupported(true);
							downloadInfo.setResumable(true);
							downloadInfo.setRetryLimit(0);
							downloadInfo.setRetry(true);
							downloadInfo.setFileType(8);
							torrentInfo.setActive(cursor.getInt(cursor.getColumnIndex(
									"is_sequential")) == 1);
							torrentInfo.setDownloadRate(0L);
							torrentInfo.setUploadRate(0L);
							torrentInfo.setAvailability(0.0);
							torrentInfo.setFinished(false);
							torrentInfo.setTotalWasted(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
			    			torrentInfo.setBytesLeft(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));
			    			torrentInfo.setTrackerUrls(trackerUrls(DownloadUtils.parseTrackers(cursor.getString(
			    					cursor.getColumnIndex("new_trackers")))));
			    			downloadInfo.setTorrent(torrentInfo);
						} catch (Exception e) {
							Log.e("ThreadInfoDao", DownloadUtils.formatError(
									e.getMessage(), e.toString()));
						}
					}
					downloadInfo.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
					// The flag is only ever set to true here. A false argument leaves the object's
					// default untouched.
					if (isOverwrite) {
						downloadInfo.refreshResumable(isOverwrite);
					}
					downloads.add(downloadInfo);
				}
		    } finally {
			    closeQuietly(cursor);
			}
		    // Downloads with the same key collapse to the last one in added-on descending order
		    // before updateTorrentFinished runs.
		    Map<String, DownloadInfo> torrents = new HashMap<String, DownloadInfo>(downloads.size());
		    for (DownloadInfo downloadInfo : downloads) {
	    		if (!downloadInfo.isTorrentInfo() && !downloadInfo.isSegmented() && 
	    				downloadInfo.isCompleted() && downloadInfo.getDownloadedBytes() != 
	    					downloadInfo.getTotalSize()) {
	    			torrents.put(downloadInfo.getKey(), downloadInfo);
	    		}
			}
		    updateTorrentFinished(torrents);
		    torrents.clear();
		} catch (Exception e) {
	    	//No action required
	    }
		return downloads;
	}

	/**
	 * Maps tag to path for paths beginning with "content", compared in lowercase. A later row with
	 * the same tag overwrites an earlier one. On failure, the entries read so far are returned.
	 */
	public Map<String, String> getTagToPath() {
		Map<String, String> tagToPath = new HashMap<>();
		Cursor cursor = null;
		try { 
			cursor = readableDatabase().rawQuery(
			        "select tag, path from downloads where lower(path) like 'content%'", null);	
		    while (cursor.moveToNext()) {
		        tagToPath.put(cursor.getString(cursor.getColumnIndex("tag")), cursor.getString(
		        		cursor.getColumnIndex("path")));
		    } 
		} catch (Exception e) {
		    //No action required
	    } finally {
	        closeQuietly(cursor);
	    }
	    return tagToPath;
	}

	/**
	 * Returns each stored path once. On failure, the paths read so far are returned.
	 */
	public Set<String> getDistinctPaths() {
		Set<String> distinctPaths = new HashSet<>();
		Cursor cursor = null;
		try { 
			cursor = readableDatabase().rawQuery("select distinct path from downloads", null);
			while (cursor.moveToNext()) {
				distinctPaths.add(cursor.getString(cursor.getColumnIndex("path")));
			} 
		} catch (Exception e) {
		    //No action required
	    } finally {
	        closeQuietly(cursor);
	    }
	    return distinctPaths;
	}

    /**
     * Builds one group per key of downloadInfos. Groups that have thread rows come first, ordered
     * by their lowest thread id; the rest follow in the map's iteration order. Returns an empty
     * list, never a partial one, if cs is cancelled.
     */
    public List<DownloadTaskGroup> getDownloadTaskGroups(LinkedHashMap<String, DownloadInfo> downloadInfos, CancelSignal cs) {
        Cursor cursor = null;

        try {
            Map<String, DownloadTaskGroup> taskGroups = new LinkedHashMap<>();
            // A copy of the keys, so clearing it below leaves the caller's map untouched.
            Set<String> tags = new HashSet<>(downloadInfos.keySet());
            StringBuilder sql = new StringBuilder();
            // The IN clause gets one placeholder per tag, matching the argument array built from
            // the same set. Each row's tag is upper-cased and compared with the keys exactly as
            // given, so a key only matches if it is itself upper case.
            sql.append("select * from threads where ").append(DownloadUtils.buildInClause("upper(tag)", tags.size())).append(" order by id asc");
            cursor = writableDatabase().rawQuery(sql.toString(), tags.toArray(new String[]{}));

            // The tags are already bound as query arguments, so the set is not needed after this
            // point.
            tags.clear();

            // Rows arrive in ascending id order, so each group's thread list keeps that order.
            while (cursor.moveToNext()) {
                // Cancellation discards everything collected so far; the finally block still
                // closes the cursor.
                if (cs.isCancelled()) {
                    return new ArrayList<>(0);
                }
                ThreadInfo threadInfo = new ThreadInfo();
                // id from sqlite
                threadInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                // tag from download group
                threadInfo.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                // range of this thread
                threadInfo.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                threadInfo.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                threadInfo.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                threadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                threadInfo.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                threadInfo.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                threadInfo.setPosition(cursor.getLong(cursor.getColumnIndex("position")));
                // m3u8 - data for crypto
                try {
                       // Only this column read is guarded. If it throws, the key stays unset and
                       // the rest of the row is still read.
                       threadInfo.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                }
                catch (Throwable ignored) {}
                threadInfo.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                threadInfo.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                threadInfo.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);
                threadInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                threadInfo.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                threadInfo.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                // A row whose tag has no matching DownloadInfo creates no group and is dropped.
                DownloadTaskGroup group = taskGroups.get(threadInfo.getKey());
                if (group == null) {
                    DownloadInfo downloadInfo = downloadInfos.get(threadInfo.getKey());
                    if (downloadInfo != null) {
                        // The thread count only sizes the list. A download can have more or fewer
                        // rows than that.
                        List<ThreadInfo> threadsInfos = new ArrayList<>(downloadInfo.getDefaultThreads());
                        threadsInfos.add(threadInfo);
                        group = new DownloadTaskGroup(downloadInfo, threadsInfos);
                        taskGroups.put(threadInfo.getKey(), group);
                    }
                } else {
                    group.getThreadInfos().add(threadInfo);
                }
            }

            // downloads without stored threads get an empty group
            for (Map.Entry<String, DownloadInfo> info : downloadInfos.entrySet()) {
                if (cs.isCancelled()) {
                    return new ArrayList<>(0);
                }
                if (!taskGroups.containsKey(info.getKey())) {
                    // A download with no thread rows gets a null thread list, not an empty one.
                    taskGroups.put(info.getKey(), new DownloadTaskGroup(info.getValue(), null));
                }
            }
            return new ArrayList<DownloadTaskGroup>(taskGroups.values());
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Returns the torrent download whose info hash matches, ignoring case. Returns null when the
     * hash is empty, torrents are disabled, no row matches, or any read fails. Only the first
     * matching row is used.
     */
    public DownloadInfo getTorrentDownload(String infoHash) {
        Cursor cursor = null;

        try {
            if (DownloadUtils.isEmpty(infoHash) || !DownloadUtils.isTorrentEnabled()) {
                return null;
            }

            // Both sides are upper-cased, so the hash matches regardless of case.
            cursor = writableDatabase().rawQuery("select * from downloads where upper(info_hash) = ? and is_torrent = 1", new String[]{infoHash.toUpperCase()});
            if (cursor.moveToNext()) {
                DownloadInfo downloadInfo = new DownloadInfo();

                downloadInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                downloadInfo.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
                downloadInfo.setSubStatus(downloadInfo.getStatus());
                downloadInfo.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                downloadInfo.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                downloadInfo.setFolder(cursor.getString(cursor.getColumnIndex("path")));
                downloadInfo.setFileName(cursor.getString(cursor.getColumnIndex("name")));
                downloadInfo.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                downloadInfo.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
                // Depends on setResume having run on the line above.
                downloadInfo.setResumable(downloadInfo.getRangeSupport() == TriState.YES);
                downloadInfo.applyCredentials(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decryptPassword(cursor.getString(cursor.getColumnIndex("pass"))));
                downloadInfo.setFileType(cursor.getInt(cursor.getColumnIndex("type")));
                downloadInfo.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
                downloadInfo.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));
                downloadInfo.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                downloadInfo.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                downloadInfo.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                downloadInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                downloadInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                downloadInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                downloadInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                downloadInfo.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                downloadInfo.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
                downloadInfo.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
                downloadInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                downloadInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                downloadInfo.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));
                downloadInfo.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                downloadInfo.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                downloadInfo.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                downloadInfo.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                downloadInfo.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                downloadInfo.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                downloadInfo.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                downloadInfo.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                downloadInfo.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                downloadInfo.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                downloadInfo.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                downloadInfo.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                downloadInfo.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                downloadInfo.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                downloadInfo.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
                downloadInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                downloadInfo.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                downloadInfo.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                downloadInfo.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                downloadInfo.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                downloadInfo.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                downloadInfo.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                downloadInfo.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                downloadInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                downloadInfo.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                downloadInfo.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                downloadInfo.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                downloadInfo.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                downloadInfo.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                downloadInfo.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                downloadInfo.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                downloadInfo.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                downloadInfo.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                // normalize the stored state
                if (downloadInfo.isCompletedState()) {
                    downloadInfo.setStatus(171);
                } else if (downloadInfo.isPostProcessState(true, false)) {
                    downloadInfo.setStatus(145);
                } else if (downloadInfo.isStoppedFamily()) {
                    downloadInfo.setStatus(0);
                }

                // The length is set here for every row and set again from the same column inside
                // the torrent block.
                downloadInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));

                // torrent information
                boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                if (isTorrent && DownloadUtils.isTorrentEnabled()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.setEnabled(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        torrent.setHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                        // set torrent file size
                        downloadInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                        downloadInfo.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        // torrents use a single thread
                        downloadInfo.setDefaultThreads(1, true);
                        downloadInfo.setSeedingEnabled(true);
                        downloadInfo.setResumable(true);
                        downloadInfo.setRetryLimit(0);
                        downloadInfo.setRetry(true);
                        // torrent type enum value
                        downloadInfo.setFileType(8);
                        torrent.setActive(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        // statistics are reset
                        torrent.setTotalDownloaded(0);
                        torrent.setUploadRate(0);
                        // no ratio
                        torrent.setAvailability(0);
                        torrent.setFinished(false);
                        torrent.setTotalWasted(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        torrent.setBytesLeft(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        // resume data
                        add_torrent_params params = null;
                        // params stays null if there is no resume path, the file gives no bytes,
                        // or decoding reports a non-zero error code. A null params means trackers
                        // come from the .torrent file and the upload and time statistics keep
                        // their reset values.
                        if (!DownloadUtils.isEmpty(torrent.getBaseName())) {
                            StorageFile resumeFile = new StorageFile(torrent.getBaseName());
                            byte[] resumeData = resumeFile.readBytes();
                            if (resumeData != null) {
                                error_code ec = new error_code();
                                params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(resumeData), ec);
                                if (ec.value() != 0) {
                                    params = null;
                                }
                            }
                        }

                        // per-file priorities and progress
                        Priority []files = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                        long[] progress = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                        if (!DownloadUtils.isEmpty(torrent.getDirPath()) && new File(torrent.getDirPath()).exists()) {
                            TorrentInfo ti = new TorrentInfo(new File(torrent.getDirPath()));
                            torrent.setComment(ti.comment());
                            // The library returns seconds and this value is kept in milliseconds,
                            // for example 1,600,000,000 becomes 1,600,000,000,000.
                            torrent.setTotalSize(ti.creationDate() * 1000);
                            torrent.setTotalPieces(ti.numPieces());
                            torrent.setTotalBytes(ti.pieceLength());

                            // The file list and trackers are set only when the .torrent file
                            // exists on disk. Otherwise the torrent keeps no file or tracker list.
                            TorrentFile[] torrentFiles = new TorrentFile[ti.numFiles()];
                            FileStorage fs = ti.files();

                            for (int i = 0; i < ti.numFiles(); i++) {
                                // Stored progress and priority arrays can be shorter than the file
                                // list or absent. Missing entries default to 0 and NORMAL. For
                                // example, with 3 files and 2 progress values, the third file gets
                                // 0.
                                long fp = progress != null && i < progress.length ? progress[i] : 0;
                                Priority fpriority = files != null && i < files.length ? files[i] : Priority.NORMAL;
                                torrentFiles[i] = new TorrentFile(i, fs.fileName(i), fs.filePath(i), fp, fs.fileSize(i), fpriority);
                            }

                            Tracker[] trackers;

                            // Trackers saved in the resume data take precedence over the ones in
                            // the .torrent file.
                            if (params != null) {
                                string_vector v2 = params.get_trackers();

                                int size = (int) v2.size();
                                trackers = new Tracker[size];

                                for (int i = 0; i < size; i++) {
                                    // Every tracker gets the same fixed value 3 and an empty
                                    // string.
                                    trackers[i] = new Tracker(v2.get(i), 3, "");
                                }
                            } else {
                                ArrayList<AnnounceEntry> v2 = ti.trackers();

                                int size = v2.size();
                                trackers = new Tracker[size];

                                for (int i = 0; i < size; i++) {
                                    trackers[i] = new Tracker(v2.get(i).url(), 3, "");
                                }
                            }

                            torrent.setFiles(torrentFiles);
                            torrent.setTrackers(trackers);
                        }

                        if (params != null) {
                            torrent.setTotalUploaded(params.getTotal_uploaded());
                            torrent.setTimeElapsed(params.getActive_time());
                            torrent.setBytesDone(params.getSeeding_time());
                            // Counts the pieces marked as present in the resume data.
                            torrent.setDonePieces(params.getHave_pieces().count());
                        }

                        // This guard avoids dividing by zero. With a length of 0 or less, the
                        // share ratio is left unset.
                        if (downloadInfo.getDownloadedBytes() > 0) {
                            torrent.setShareRatio((double) torrent.getTotalUploaded() / (double) downloadInfo.getDownloadedBytes());
                        }

                        torrent.setTrackerUrls(trackerUrls(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers")))));

                        // The torrent is attached only if every step above succeeded. Any
                        // exception skips this line.
                        downloadInfo.setTorrent(torrent);

                    } catch (Exception e) {
                        // Torrent failures are only logged. The download is still returned, just
                        // without a Torrent.
                        Log.e("ThreadInfoDao", DownloadUtils.joinMessage(e.getMessage(), e.toString()));
                    }
                }
                // separate code block as it should be executed even if the torrent part failed
                downloadInfo.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
                return downloadInfo;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure while reading the row returns null, the same result as no match.
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }
	
	/**
	 * Tags are grouped so that each thread query binds at most QUERY_INTERVAL + 1 (100)
	 * parameters. For example, 250 downloads give groups of 100, 100 and 50.
	 */
	private static final int QUERY_INTERVAL = 99;
	
	/**
	 * 根据标签查询下载任务,并加载其线程信息
	 */
	public List<DownloadInfo> getDownloadsByTags(List<String> preDefinedTags) 
	{
		// A null or empty tag list returns an empty list without touching the database.
		if (preDefinedTags == null || preDefinedTags.size() == 0) 
		{
			return new ArrayList<DownloadInfo>();
		}

		List<DownloadInfo> tasks = new ArrayList<DownloadInfo>();

		try 
		{
			String sqlQuery = "";

			StringBuilder sb = new StringBuilder();

			Cursor cursor = null;

			sb.append("select * from downloads");
			sb.append(" where ").append("upper(tag)").append(" in(");

			for (int i = 0; i < preDefinedTags.size(); i++) 
			{
				// Tags are upper-cased to match upper(tag) in the clause, and each single quote is
				// doubled so it stays inside the quoted literal.
				sb.append("'").append(preDefinedTags.get(i).toUpperCase().replace("'", "''"));

				if (i == preDefinedTags.size() - 1) 
				{
					sb.append("'");
				} 
				else 
				{
					sb.append("', ");
				}
			}

			sb.append(") order by ").append("addedon").append(" desc");
			sqlQuery = sb.toString();
			sb.setLength(0);

			SQLiteDatabase db = writableDatabase();

			Map<String, List<ThreadInfo>> allThreads = new HashMap<String, List<ThreadInfo>>();

			Map<Integer, Set<String>> inCauses = new HashMap<Integer, Set<String>>();

			int index = 0;

			Set<String> inTagSet = new HashSet<String>();

			// This first pass reads only the tag column, to build the groups for the thread
			// queries. The same query runs again later to build the downloads.
			cursor = db.rawQuery(sqlQuery, null);

			Set<String> inTageSet = null;

			// 将标签分组,每组最多 QUERY_INTERVAL + 1 个,用于分批查询线程表
			while (cursor.moveToNext()) 
			{
				inTageSet = inCauses.get(index);

				// A new group starts only once the current one already holds more than
				// QUERY_INTERVAL tags, so each set grows to 100 before the index moves on.
				if (inTageSet == null || inTageSet.size() > QUERY_INTERVAL) 
				{
					if (inTageSet != null) 
					{
						index++;
					}

					inTageSet = new HashSet<String>();
					inCauses.put(index, inTageSet);
				}

				inTageSet.add(cursor.getString(cursor.getColumnIndex("tag")));
			}

			closeQuietly(cursor);

			try 
			{
				ThreadInfo threadInfo = null;

				String key = null;

				StringBuilder inTagQueryBuilder = new StringBuilder();

				for (Set<String> inCauseTags : inCauses.values()) 
				{
					inTagQueryBuilder.setLength(0);
					inTagQueryBuilder
							.append("select id, tag, uri, split_file_type, finished, length, m3u8key from ")
							.append("threads").append(" where ");

					// The tags are passed as bound arguments, so makeInClause must emit exactly
					// inTags.length placeholders.
					String[] inTags = inCauseTags.toArray(new String[0]);

					inTagQueryBuilder.append(DownloadUtils.makeInClause("tag",inTags.length));

					try 
					{
						cursor = db.rawQuery(inTagQueryBuilder.toString(), inTags);

						while (cursor.moveToNext()) 
						{
							threadInfo = new ThreadInfo();
							threadInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
							threadInfo.setKey(cursor.getString(cursor.getColumnIndex("tag")));
							// The uri column is read only while no non-empty value has been seen
							// for this tag. After that, the tag is in inTagSet and later rows skip
							// it.
							if (!inTagSet.contains(threadInfo.getKey())) 
							{
								threadInfo.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
								if (!TextUtils.isEmpty(threadInfo.getUrl())) 
								{
									inTagSet.add(threadInfo.getKey());
								}
							}
							threadInfo.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
							threadInfo.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
							threadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
							// If reading m3u8key throws, for example because the column is absent
							// and getColumnIndex returns -1, the value is left unset and the row
							// is still kept.
							try 
							{
								threadInfo.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
							} 
							catch (Throwable e) 
							{
							}

							key = threadInfo.getKey();

							// Thread rows are grouped by tag, and each download below picks up its
							// list with the same key.
							List<ThreadInfo> subThreads = allThreads.get(key);

							if (subThreads == null) 
							{
								subThreads = new ArrayList<ThreadInfo>();
								allThreads.put(key, subThreads);
							}

							subThreads.add(threadInfo);
						}
					} 
					finally 
					{
						closeQuietly(cursor);
					}
				}
			} 
			finally 
			{
				// Cleared in finally so the group and tag sets are released even when a thread
				// query fails.
				inCauses.clear();
				inTagSet.clear();
			}

			inTagSet = null;
			
			// The download query is run a second time and not cached from the first pass, so rows
			// come back in the same addedon-descending order.
			cursor = db.rawQuery(sqlQuery, null);

			try 
			{
				DownloadInfo downloadInfo = null;

				while (cursor.moveToNext()) 
				{
					downloadInfo = new DownloadInfo();

					downloadInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));

					downloadInfo.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
					// The stored state is read back and passed on before any of the overrides
					// below change it.
					downloadInfo.setSubStatus(downloadInfo.getStatus());
					downloadInfo.setKey(cursor.getString(cursor.getColumnIndex("tag")));
					downloadInfo.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
					downloadInfo.setFolder(cursor.getString(cursor.getColumnIndex("path")));
					downloadInfo.setFileName(cursor.getString(cursor.getColumnIndex("name")));
					downloadInfo.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
					downloadInfo.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
					downloadInfo.setResumable(downloadInfo.getRangeSupport() == TriState.YES);
					
					downloadInfo.applyCredentials(cursor.getString(cursor.getColumnIndex("user")), 
							DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
					
					downloadInfo.setFileType(cursor.getInt(cursor.getColumnIndex("type")));

					downloadInfo.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
					downloadInfo.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));

					downloadInfo.setScheduled((cursor.getInt(cursor.getColumnIndex("scheduled")) == 1));

					downloadInfo.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
					downloadInfo.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));

					downloadInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
					downloadInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
					downloadInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);

					downloadInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
					downloadInfo.setReferer(cursor.getString(cursor.getColumnIndex("referer")));

					downloadInfo.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
					downloadInfo.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
					
					downloadInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
					
					downloadInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
					downloadInfo.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));	
					
					downloadInfo.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
					downloadInfo.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
					
					downloadInfo.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
					downloadInfo.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
					
					downloadInfo.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
					
					downloadInfo.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
					
					downloadInfo.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
					
					downloadInfo.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
					
					downloadInfo.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
					
					downloadInfo.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
					
					downloadInfo.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
					
					downloadInfo.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
					
					downloadInfo.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
					
					downloadInfo.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
					
					downloadInfo.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
					
					downloadInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
					
					downloadInfo.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
					
					downloadInfo.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
					
					downloadInfo.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);	
					downloadInfo.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
					
					downloadInfo.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
					
					downloadInfo.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
					
					downloadInfo.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));

					downloadInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));	
					
					downloadInfo.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
					
					downloadInfo.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));	
					
					downloadInfo.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
					
					downloadInfo.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);		
					
					downloadInfo.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));					
					
					downloadInfo.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
					
					downloadInfo.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
					
					downloadInfo.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
					
					downloadInfo.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

					// Only the first matching check sets the state. The completion check further
					// down may still replace it with 105.
					if (downloadInfo.isCancelable()) 
					{
						downloadInfo.setStatus(171);
					} 
					else if (downloadInfo.isPostProcessState(true, false)) 
					{
						downloadInfo.setStatus(145);
					} 
					else if (downloadInfo.isStoppedFamily()) 
					{
						downloadInfo.setStatus(0);
					}

					List<ThreadInfo> subThreads = allThreads.get(downloadInfo.getKey());

					// Without thread rows, the length comes from the downloads table, subject to
					// the check in the else branch.
					if (subThreads != null && !subThreads.isEmpty()) 
					{
						long finished = 0;
						long totalSize = 0;

						boolean m3u8Human = false;

						TreeMap<Integer, Float> partProgress = null;

						int numDownloadedParts = 0;

						int m3u8Progress = 0;

						for (ThreadInfo t : subThreads) 
						{
							// Once any thread has a non-empty value here, the flag stays true for
							// the rest of the loop, and per-part progress is no longer recorded.
							if (!m3u8Human && !DownloadUtils.isEmpty(t.getUrl()) ) 
							{
								m3u8Human = true;
							}

							finished += t.getFinished();

							totalSize += t.getLength();

							// A thread with zero or negative length counts as 0 progress and adds
							// nothing to m3u8Progress or numDownloadedParts.
							if (t.getLength() > 0) 
							{
								if (t.getFinished() >= t.getLength()) 
								{
									if (!m3u8Human) 
									{
										if (partProgress == null) 
										{
											partProgress = new TreeMap<Integer, Float>();
										}

										partProgress.put(t.getId(), 1.0f);
									}
									numDownloadedParts++;
									m3u8Progress += 100;
								} 
								else 
								{
									// Partial progress is finished over length. For example, 30 of
									// 120 gives 0.25, which adds 25 to m3u8Progress.
									float partProg = t.getFinished() / (float) t.getLength();
									m3u8Progress += 100 * partProg;

									if (!m3u8Human) 
									{
										if (partProgress == null) 
										{
											partProgress = new TreeMap<Integer, Float>();
										}

										partProgress.put(t.getId(), partProg);
									}

								}
							} 
							else 
							{
								if (!m3u8Human) 
								{
									if (partProgress == null) 
									{
										partProgress = new TreeMap<Integer, Float>();
									}

									partProgress.put(t.getId(), 0.0f);
								}
							}

							if (!downloadInfo.isLive() && !DownloadUtils.isEmpty(t.getM3u8Key())) 
							{
								downloadInfo.setM3u8Encrypted(true);
							}
							if ((t.getSplitFileType() > 0) && (!downloadInfo.isConverting())) 
							{
								downloadInfo.setSplitType(true);
							}
						}

						downloadInfo.setMaxThreads(subThreads.size());

						// If the value read back is zero or less, the value from the other getter
						// is used in its place.
						if (downloadInfo.getMaxThreads() <= 0) 
						{
							downloadInfo.setMaxThreads(downloadInfo.getDefaultThreads());
						}

						downloadInfo.setDownloaded(finished);
						downloadInfo.setM3u8(m3u8Human);

						if (m3u8Human) 
						{
							downloadInfo.setPartCount(subThreads.size());
							downloadInfo.setM3u8PercentCompletion(numDownloadedParts);
							downloadInfo.setSegmentProgress(m3u8Progress);
						} 
						else 
						{
							downloadInfo.setThreadProgress(partProgress);
						}
						// A download is marked 105 only when the summed finished bytes reach a
						// positive total and the per-part path (not m3u8Human) applies.
						if ((totalSize > 0)
								&& (finished >= totalSize)
								&& (!downloadInfo.isPostProcessState(true, true))
								&& (!downloadInfo.isPostProcessError())
								&& (!m3u8Human)) 
						{
							downloadInfo.setStatus(105);
						}


						// In the m3u8Human case the length may come from the downloads row.
						// Otherwise the summed thread lengths are used.
						if ((m3u8Human)
								&& (downloadInfo.getStatus() != 105)
								&& (!downloadInfo.isPostProcessError()) 
								&& (!downloadInfo.isPostProcessState(true, true))) 
						{					
							if (downloadInfo.isSecondaryMode()) 
							{
								downloadInfo.setTotalSize(cursor.getLong(cursor
										.getColumnIndex("length")));
							}
						} 
						else 
						{
							downloadInfo.setTotalSize(totalSize);
						}
					} 
					else 
					{
						if ((downloadInfo.getMode() != 1) && (downloadInfo.getStreamType() <= 0)) 
						{
							downloadInfo.setTotalSize(cursor.getLong(cursor
									.getColumnIndex("length")));
						}
					}

					boolean isTorrent = cursor.getInt(cursor
							.getColumnIndex("is_torrent")) == 1;

					// Torrent data is loaded only when the row is flagged and torrent support is
					// available. Any exception in this block is logged, and the download is still
					// added without a Torrent object.
					if (isTorrent && DownloadUtils.isTorrentSupported()) 
					{
						try 
						{
							Torrent t = new Torrent();

							t.setEnabled(cursor.getInt(cursor
									.getColumnIndex("new_torrent")) == 1);

							t.setHash(cursor.getString(cursor
									.getColumnIndex("info_hash")));

							downloadInfo.setTotalSize(cursor.getLong(cursor
									.getColumnIndex("length")));

							downloadInfo.setDownloaded(cursor.getLong(cursor
									.getColumnIndex("torrent_finished")));

							// These torrent values are applied after the general columns were
							// read, so they override what the row held.
							downloadInfo.setDefaultThreads(1, true);
							downloadInfo.setRangeSupported(true);
							downloadInfo.setResumable(true);
							downloadInfo.setRetryLimit(0);
							downloadInfo.setRetry(true);
							downloadInfo.setFileType(8);

							t.setActive(cursor.getInt(cursor
									.getColumnIndex("is_sequential")) == 1);

							t.setDownloadRate(0);
							t.setUploadRate(0);
							t.setAvailability(0.0);
							t.setFinished(false);

							t.setTotalWasted(cursor.getInt(cursor
									.getColumnIndex("torrent_seeders")));
							t.setBytesLeft(cursor.getInt(cursor
									.getColumnIndex("torrent_leechers")));

							add_torrent_params p = null;

							// Resume data is read only when the value from this getter is
							// non-empty and the file yields bytes.
							boolean missing = DownloadUtils.isEmpty(t.getBaseName());

							if (!missing) 
							{
								StorageFile sf = new StorageFile(t.getBaseName());
								byte[] resume = sf.readBytes();
								if (resume != null) 
								{
									error_code ec = new error_code();
									p = add_torrent_params.read_resume_data(
											Vectors.bytes2byte_vector(resume), ec);
									// A non-zero error code discards the parsed resume data, and
									// trackers then come from the torrent file.
									if (ec.value() != 0) 
									{
										p = null;
									}
								}
							}

							String filePrioritiesStr = cursor
									.getString(cursor
											.getColumnIndex("file_priorities"));
							Priority[] priorities = DownloadUtils.parsePriorities(filePrioritiesStr);

							String filePrgStr = cursor.getString(cursor
									.getColumnIndex("file_progress"));
							long[] filePrg = DownloadUtils.parseFileProgress(filePrgStr);

							if (!DownloadUtils.isEmpty(t.getDirPath())) 
							{
								File f = new File(t.getDirPath());
								if (f.exists()) 
								{
									TorrentInfo ti = new TorrentInfo(f);

									t.setComment(ti.comment());
									// creationDate is in seconds and is stored in milliseconds.
									// For example, 1000 becomes 1000000.
									t.setTotalSize(ti.creationDate() * 1000);
									t.setTotalPieces(ti.numPieces());
									t.setTotalBytes(ti.pieceLength());

									TorrentFile[] files = new TorrentFile[ti
											.numFiles()];

									FileStorage storage = ti.files();

									for (int i = 0; i < ti.numFiles(); i++) 
									{
										// When the stored progress or priority arrays are shorter
										// than the file count, the missing entries fall back to 0
										// bytes and Priority.NORMAL.
										long completedBytes = (filePrg != null && i < filePrg.length) ? filePrg[i]
												: 0;
										Priority priority = (priorities != null && i < priorities.length) ? priorities[i]
												: Priority.NORMAL;

										files[i] = new TorrentFile(i,
												storage.fileName(i),
												storage.filePath(i),
												completedBytes,
												storage.fileSize(i), priority);
									}

									Tracker[] ts = null;

									// Trackers from the resume data take precedence over those
									// listed in the torrent file.
									if (p != null) 
									{
										string_vector trackers = p.get_trackers();
										ts = new Tracker[(int) trackers.size()];
										for (int i = 0; i < ts.length; i++) 
										{
											ts[i] = new Tracker(trackers.get(i), 3, "");
										}
									} 
									else 
									{
										ArrayList<AnnounceEntry> trackers = ti.trackers();
										ts = new Tracker[trackers.size()];
										for (int i = 0; i < ts.length; i++) 
										{
											ts[i] = new Tracker(trackers.get(i).url(), 3, "");
										}
									}

									t.setFiles(files);
									t.setTrackers(ts);
								}
							}

							// These statistics are set only when resume data was parsed without
							// error. Otherwise they keep the zeros set above.
							if (p != null) 
							{
								t.setTotalDownloaded(p.getTotal_uploaded());
								t.setTimeElapsed(p.getActive_time());
								t.setBytesDone(p.getSeeding_time());
								t.setDonePieces(p.getHave_pieces().count());
							}

							// The division runs only for a positive divisor. Otherwise the value
							// is left unset.
							if (downloadInfo.getDownloadedBytes() > 0) 
							{
								double percentAvail = t.getTotalDownloaded() / (double) downloadInfo.getDownloadedBytes();
								t.setShareRatio(percentAvail);
							}

							String newTrackersStr = (cursor.getString(cursor.getColumnIndex("new_trackers")));

							t.setTrackerUrls(trackerUrls(DownloadUtils.parseTrackers(newTrackersStr)));

							downloadInfo.setTorrent(t);

						} 
						catch (Exception e) 
						{
							Log.e("ThreadInfoDao", 
									DownloadUtils.valueOrDefault(e.getMessage(), 
									e.toString()));
						}

					}

					// This column is read for every row, torrent or not, after any torrent failure
					// has been logged.
					downloadInfo.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);		

					tasks.add(downloadInfo);
				}
			} 
			finally 
			{
				// The cursor is closed and the thread map released whether or not building the
				// downloads succeeds.
				closeQuietly(cursor);
				allThreads.clear();
			}

		} 
		catch (Exception e) 
		{
			// 出错时返回已读取的任务
		}

		// If any step throws, the downloads already added are returned, possibly an empty list.
		return tasks;
	}

    /**
     * Returns -1 for an empty tag or when no row matches, but 0 when the query throws, so callers
     * can tell a failed lookup from a missing one.
     */
    public int getIdByTag(String finaltag) {
        if (DownloadUtils.isEmpty(finaltag)) {
            return -1;
        }
        Cursor c = null;
        int id = -1;
        try {
            String finalTag = finaltag;
            String[] args = {finalTag.toUpperCase()};
            // Both sides are upper-cased, so tags match regardless of case.
            String sql = "select _id from downloads where upper(tag) = ?";
            c = writableDatabase().rawQuery(sql, args);
            if (c.moveToNext()) {
                id = c.getInt(c.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            id = 0;
        } finally {
            // Runs on every path, including the exception path, so the cursor is never left open.
            closeQuietly(c);
        }
        return id;
    }

    /**
     * Builds a DownloadInfo from the first row whose tag matches case-insensitively. Returns null
     * for an empty tag or when no row matches. The cursor is closed before every return, and any
     * Throwable is rethrown after closing.
     */
    public DownloadInfo getDownloadInfoByTag(String tag) {
        String finalTag = tag;
        if (DownloadUtils.isEmpty(finalTag)) {
            return null;
        }
        SQLiteDatabase database = writableDatabase();
        Cursor c = null;
        try {
            String[] args = {finalTag.toUpperCase()};
            c = database.rawQuery("select * from downloads where upper(tag) = ?", args);
            if (c.moveToNext()) {
                // Scratch flag reused for each 0/1 column below. Only a stored value of exactly 1
                // gives true; 0, any other number or NULL gives false.
                boolean hasBitmaps;
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setId(c.getInt(c.getColumnIndex("_id")));
                downloadInfo.setKey(c.getString(c.getColumnIndex("tag")));
                downloadInfo.setUrl(c.getString(c.getColumnIndex("uri")));
                downloadInfo.setFolder(c.getString(c.getColumnIndex("path")));
                downloadInfo.setFileName(c.getString(c.getColumnIndex("name")));
                downloadInfo.setDefaultThreads(c.getInt(c.getColumnIndex("threadnum")), false);
                downloadInfo.setRangeSupportCode(c.getInt(c.getColumnIndex("resume")));
                downloadInfo.setResumable(downloadInfo.getRangeSupport() == TriState.YES);
                downloadInfo.setStatus(c.getInt(c.getColumnIndex("state")));
                downloadInfo.setSubStatus(downloadInfo.getStatus());
                downloadInfo.applyCredentials(c.getString(c.getColumnIndex("user")), DownloadUtils.decodePassword(c.getString(c.getColumnIndex("pass"))));
                downloadInfo.setFileType(c.getInt(c.getColumnIndex("type")));
                downloadInfo.parseTimestamp(c.getString(c.getColumnIndex("addedon")));
                downloadInfo.parseFinishTime(c.getString(c.getColumnIndex("completedon")));
                boolean moveFile = false;
                if (c.getInt(c.getColumnIndex("scheduled")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setScheduled(hasBitmaps);
                downloadInfo.setDownloadLimit(c.getInt(c.getColumnIndex("speedlimit")));
                downloadInfo.setUploadLimit(c.getInt(c.getColumnIndex("torrent_up_limit")));
                if (c.getInt(c.getColumnIndex("wifionly")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setWifiOnly(hasBitmaps);
                if (c.getInt(c.getColumnIndex("proxy")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setProxy(hasBitmaps);
                if (c.getInt(c.getColumnIndex("retry")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setRetry(hasBitmaps);
                downloadInfo.setUserAgent(c.getString(c.getColumnIndex("useragent")));
                downloadInfo.setReferer(c.getString(c.getColumnIndex("referer")));
                downloadInfo.setMimeType(c.getString(c.getColumnIndex("contenttype")));
                downloadInfo.setRetryLimit(c.getInt(c.getColumnIndex("maxretries")));
                if (c.getInt(c.getColumnIndex("hidden")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setHidden(hasBitmaps);
                downloadInfo.setM3u8ThreadNum(c.getInt(c.getColumnIndex("m3u8threadnum")));
                downloadInfo.setSequenceNumber(c.getInt(c.getColumnIndex("ordernum")));
                downloadInfo.setUseReferer(c.getInt(c.getColumnIndex("use_referer")));
                if (c.getInt(c.getColumnIndex("use_db_resume")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setUseDbResume(hasBitmaps);
                downloadInfo.setThreadCountUser(c.getInt(c.getColumnIndex("thread_count_user")));
                downloadInfo.setOriginalName(c.getString(c.getColumnIndex("original_name")));
                if (c.getInt(c.getColumnIndex("old_parts_type")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setOldPartsType(hasBitmaps);
                if (c.getInt(c.getColumnIndex("old_m3u8_type")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setOldM3u8Type(hasBitmaps);
                if (c.getInt(c.getColumnIndex("has_no_audio")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setHasNoAudio(hasBitmaps);
                if (c.getInt(c.getColumnIndex("advance_download_method")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setAdvanceDownloadMethod(hasBitmaps);
                downloadInfo.setLinkType(c.getInt(c.getColumnIndex("link_type")));
                downloadInfo.setSpecialType(c.getInt(c.getColumnIndex("special_type")));
                if (c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setUseUuid4Parts(hasBitmaps);
                if (c.getInt(c.getColumnIndex("conversion_needed")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setConversionNeeded(hasBitmaps);
                downloadInfo.setRuntime(c.getDouble(c.getColumnIndex("runtime")));
                downloadInfo.setCookies(c.getString(c.getColumnIndex("cookies")));
                downloadInfo.setPageUrl(c.getString(c.getColumnIndex("referer_orig")));
                downloadInfo.setContentEncoding(c.getString(c.getColumnIndex("content_encoding")));
                downloadInfo.setActiveTime(c.getLong(c.getColumnIndex("active_time")));
                downloadInfo.setAudioUri(c.getString(c.getColumnIndex("audio_uri")));
                if (c.getInt(c.getColumnIndex("is_m3u8")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setM3u8(hasBitmaps);
                if (c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setM3u8Encrypted(hasBitmaps);
                if (c.getInt(c.getColumnIndex("is_split_type")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setSplitType(hasBitmaps);
                downloadInfo.setPartCount(c.getInt(c.getColumnIndex("part_count")));
                downloadInfo.setM3u8PercentCompletion(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
                downloadInfo.setVersion(c.getInt(c.getColumnIndex("version")));
                if (c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setFfmpegConcatRequired(hasBitmaps);
                downloadInfo.setIdentifier(c.getString(c.getColumnIndex("identifier")));
                if (c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setFfmpegConcatRequiredAudio(hasBitmaps);
                if (c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setFfmpegConcatRequiredVideo(hasBitmaps);
                downloadInfo.setAdditionalHeaders(c.getString(c.getColumnIndex("additional_headers")));
                if (c.getInt(c.getColumnIndex("m3u8_key_req")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setM3u8KeyReq(hasBitmaps);
                downloadInfo.setInitialUrl(c.getString(c.getColumnIndex("initial_url")));
                if (c.getInt(c.getColumnIndex("secure_uri")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.setSecureUri(hasBitmaps);
                downloadInfo.setAdditionalFields(c.getString(c.getColumnIndex("additional_fields")));
                // These checks override the state read from the row, so they must run after every
                // field they test has been set. The first true check wins.
                if (downloadInfo.isCancelable()) {
                    downloadInfo.setStatus(171);
                } else if (downloadInfo.isPostProcessState(true, false)) {
                    downloadInfo.setStatus(145);
                } else if (downloadInfo.isStoppedFamily()) {
                    downloadInfo.setStatus(0);
                }
                // Per-thread rows are summed into the totals below. When the list is null or
                // empty, the stored length column is used instead, under the condition in the else
                // branch.
                List<ThreadInfo> threadInfos = queryThreadInfoListByTag(finalTag, database);
                if (!(threadInfos == null || threadInfos.isEmpty())) {
                    long totalLength = 0;
                    long tempFinished = 0;
                    int numberDownloadComplete = 0;
                    int percent = 0;
                    // Becomes true once any thread has a non-empty value from this getter, and it
                    // never resets. Parts seen before it flips may already be in partPercentages.
                    // That map is only handed on when the flag stays false to the end.
                    boolean usedBitmaps = false;
                    // Keyed by the thread's part key and iterated in sorted key order. A duplicate
                    // key keeps only the last part's fraction.
                    TreeMap<Integer, Float> partPercentages = new TreeMap<>();
                    Iterator<ThreadInfo> finished = threadInfos.iterator();
                    while (true) {
                        if (!finished.hasNext()) {
                            downloadInfo.setMaxThreads(threadInfos.size());
                            // Fallback applied when the getter still reports zero or less after
                            // being given the list size.
                            if (downloadInfo.getMaxThreads() <= 0) {
                                downloadInfo.setMaxThreads(downloadInfo.getDefaultThreads());
                            }
                            downloadInfo.setDownloaded(tempFinished);
                            downloadInfo.setM3u8(usedBitmaps);
                            if (usedBitmaps) {
                                downloadInfo.setPartCount(threadInfos.size());
                                downloadInfo.setM3u8PercentCompletion(numberDownloadComplete);
                                downloadInfo.setSegmentProgress(percent);
                            } else {
                                downloadInfo.setThreadProgress(partPercentages);
                            }
                            // every part has received all of its bytes
                            if (totalLength > 0 && tempFinished >= totalLength && !downloadInfo.isPostProcessState(true, true) && !downloadInfo.isPostProcessError() && !usedBitmaps) {
                                downloadInfo.setStatus(105);
                            }
                            // With the per-part mode on, and none of these state checks true, the
                            // total length comes from the row's length column rather than from the
                            // summed part lengths.
                            if (usedBitmaps && downloadInfo.getStatus() != 105 && !downloadInfo.isPostProcessError() && !downloadInfo.isPostProcessState(true, true)) {
                                if (downloadInfo.isSecondaryMode()) {
                                    downloadInfo.setTotalSize(c.getLong(c.getColumnIndex("length")));
                                }
                            } else {
                                downloadInfo.setTotalSize(totalLength);
                            }
                            // The thread list is only used to build the totals, so it is cleared
                            // once they are stored.
                            threadInfos.clear();
                            break;
                        }
                        ThreadInfo threadInfo = finished.next();
                        if (!usedBitmaps && !DownloadUtils.isEmpty(threadInfo.getUrl())) {
                            usedBitmaps = true;
                        }
                        // Finished and total bytes are summed over all parts. For example, parts
                        // of 50/100 and 100/100 give 150 finished out of 200.
                        tempFinished += threadInfo.getFinished();
                        totalLength += threadInfo.getLength();
                        // A part with length zero or less adds nothing to percent and is recorded
                        // as 0.0. This also keeps the division below from having a zero divisor.
                        if (threadInfo.getLength() > 0) {
                            if (threadInfo.getFinished() >= threadInfo.getLength()) {
                                if (!usedBitmaps) {
                                    partPercentages.put(threadInfo.getId(), 1.0f);
                                }
                                numberDownloadComplete++;
                                percent += 100;
                            } else {
                                float partPercent = ((float) threadInfo.getFinished()) / ((float) threadInfo.getLength());
                                // percent is an int, so each compound add truncates the sum. For
                                // example, 0 + 33.3 gives 33. With parts at 50% and 100% the total
                                // is 150, a sum of per-part percentages rather than an average.
                                percent += partPercent * 100.0f;
                                if (!usedBitmaps) {
                                    partPercentages.put(threadInfo.getId(), partPercent);
                                }
                            }
                        } else if (!usedBitmaps) {
                            partPercentages.put(threadInfo.getId(), 0.0f);
                        }
                        if (!(downloadInfo.isLive() || DownloadUtils.isEmpty(threadInfo.getM3u8Key()))) {
                            downloadInfo.setM3u8Encrypted(true);
                        }
                        if (threadInfo.getSplitFileType() > 0 && !downloadInfo.isConverting()) {
                            downloadInfo.setSplitType(true);
                        }
                    }
                } else if (downloadInfo.getMode() != 1 && downloadInfo.getStreamType() <= 0) {
                    downloadInfo.setTotalSize(c.getLong(c.getColumnIndex("length")));
                }
                // Torrent rows are only filled in when torrent support is enabled. Otherwise the
                // row is returned as a plain download.
                boolean isTorrent = c.getInt(c.getColumnIndex("is_torrent")) == 1;
                if (isTorrent && DownloadUtils.isTorrentEnabled()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.setEnabled(c.getInt(c.getColumnIndex("new_torrent")) == 1);
                        torrent.setHash(c.getString(c.getColumnIndex("info_hash")));
                        // Overwrites the length and finished byte counts computed from the thread
                        // rows with the torrent's own columns.
                        downloadInfo.setTotalSize(c.getLong(c.getColumnIndex("length")));
                        downloadInfo.setDownloaded(c.getLong(c.getColumnIndex("torrent_finished")));
                        downloadInfo.setDefaultThreads(1, true);
                        downloadInfo.setRangeSupported(true);
                        downloadInfo.setResumable(true);
                        downloadInfo.setRetryLimit(0);
                        downloadInfo.setRetry(true);
                        downloadInfo.setFileType(8);
                        torrent.setActive(c.getInt(c.getColumnIndex("is_sequential")) == 1);
                        torrent.setDownloadRate(0L);
                        torrent.setUploadRate(0L);
                        torrent.setAvailability(0.0d);
                        torrent.setFinished(false);
                        torrent.setTotalWasted(c.getInt(c.getColumnIndex("torrent_seeders")));
                        torrent.setBytesLeft(c.getInt(c.getColumnIndex("torrent_leechers")));
                        // resume data saved for the torrent, if it can be read
                        add_torrent_params atp = null;
                        if (!DownloadUtils.isEmpty(torrent.getBaseName())) {
                            byte[] read_resume_data = new StorageFile(torrent.getBaseName()).readBytes();
                            if (read_resume_data != null) {
                                error_code ec = new error_code();
                                add_torrent_params read_resume_data2 = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(read_resume_data), ec);
                                if (ec.value() == 0) {
                                    atp = read_resume_data2;
                                }
                            }
                        }
                        // Either array may be null or shorter than the file count. Missing entries
                        // fall back to 0 progress and NORMAL priority.
                        Priority[] file_priorities = DownloadUtils.parsePriorities(c.getString(c.getColumnIndex("file_priorities")));
                        long[] downloadFileProgress = DownloadUtils.parseProgress(c.getString(c.getColumnIndex("file_progress")));
                        // File, tracker and piece details are only filled in when the torrent file
                        // path is set and the file exists on disk.
                        if (!(DownloadUtils.isEmpty(torrent.getDirPath()) || !new File(torrent.getDirPath()).exists())) {
                            TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getDirPath()));
                            torrent.setComment(torrentInfo.comment());
                            // libtorrent gives the creation date in seconds. Multiplying by 1000
                            // turns it into milliseconds, so 1,000 becomes 1,000,000.
                            torrent.setTotalSize(torrentInfo.creationDate() * 1000L);
                            torrent.setTotalPieces(torrentInfo.numPieces());
                            torrent.setTotalBytes(torrentInfo.pieceLength());
                            TorrentFile[] torrentFiles = new TorrentFile[torrentInfo.numFiles()];
                            FileStorage fileStorage = torrentInfo.files();
                            for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                long fileProgress = 0;
                                if (downloadFileProgress != null && i < downloadFileProgress.length) {
                                    fileProgress = downloadFileProgress[i];
                                }
                                Priority filePriority = Priority.NORMAL;
                                if (file_priorities != null && i < file_priorities.length) {
                                    filePriority = file_priorities[i];
                                }
                                torrentFiles[i] = new TorrentFile(i, fileStorage.fileName(i), fileStorage.filePath(i), fileProgress, fileStorage.fileSize(i), filePriority);
                            }
                            Tracker[] trackers;
                            int i2;
                            // Trackers stored in the resume data take precedence over those listed
                            // in the torrent file.
                            if (atp != null) {
                                string_vector trackerStr = atp.get_trackers();
                                trackers = new Tracker[((int) trackerStr.size())];
                                for (i2 = 0; i2 < trackers.length; i2++) {
                                    trackers[i2] = new Tracker(trackerStr.get(i2), 3, "");
                                }
                            } else {
                                ArrayList<AnnounceEntry> trackersStr = torrentInfo.trackers();
                                trackers = new Tracker[trackersStr.size()];
                                for (i2 = 0; i2 < trackers.length; i2++) {
                                    trackers[i2] = new Tracker(trackersStr.get(i2).url(), 3, "");
                                }
                            }
                            torrent.setFiles(torrentFiles);
                            torrent.setTrackers(trackers);
                        }
                        // Upload, time and piece counts are only known from resume data. Without
                        // it they keep their defaults.
                        if (atp != null) {
                            torrent.setTotalDownloaded(atp.getTotal_uploaded());
                            torrent.setTimeElapsed(atp.getActive_time());
                            torrent.setBytesDone(atp.getSeeding_time());
                            torrent.setDonePieces(atp.getHave_pieces().count());
                        }
                        // The length is checked first so the division never uses a zero or
                        // negative divisor. For example, 500 divided by 1000 gives 0.5.
                        if (downloadInfo.getDownloadedBytes() > 0) {
                            double d = (double) torrent.getTotalDownloaded();
                            double length = (double) downloadInfo.getDownloadedBytes();
                            torrent.setShareRatio(d / length);
                        }
                        torrent.setTrackerUrls(trackerUrls(DownloadUtils.parseTrackers(c.getString(c.getColumnIndex("new_trackers")))));
                        downloadInfo.setTorrent(torrent);
                    } catch (Exception ex) {
                        Log.e("ThreadInfoDao", DownloadUtils.firstNonEmpty(ex.getMessage(), ex.toString()));
                    }
                }
                // Read after the torrent block, so it is set even when that block fails.
                if (c.getInt(c.getColumnIndex("move_file")) == 1) {
                    moveFile = true;
                }
                downloadInfo.setMoveFile(moveFile);
                closeQuietly(c);
                return downloadInfo;
            }
            closeQuietly(c);
            return null;
        } catch (Throwable e) {
            closeQuietly(c);
            throw rethrow$(e);
        }
    }

    // retrieve all file (tag, length) by name
    public List<DownloadRecord> getRecordsByName(String name) {
        Cursor cursor = null;
        try {
            // An invalid name gives an empty list, but a failing query gives null, so callers must
            // handle both.
            if (DownloadUtils.isInvalidPath(name)) {
                return new ArrayList<>(0);
            }

            SQLiteDatabase database = writableDatabase();
            // Matching is case-insensitive on both sides; rows with torrent_finished set sort
            // ahead of the rest.
            cursor = database.rawQuery("select tag, length from downloads where upper(name) = ? order by torrent_finished desc", new String[]{name.toUpperCase()});

            List<DownloadRecord> downloadRecords = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                downloadRecords.add(new DownloadRecord(cursor.getString(cursor.getColumnIndex("tag")), cursor.getLong(cursor.getColumnIndex("length"))));
            }
            return downloadRecords;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Maps each domain to its part limit. If two rows hold the same domain, the later row replaces
     * the earlier. Any failure yields an empty map.
     */
    public Map<String, DomainShardConfig> getDomainShardConfigs() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = writableDatabase();
            cursor = database.rawQuery("select _id, domain, part_limit, use_for_subdomain from domain_part_limit", null);

            Map<String, DomainShardConfig> domainPartLimitMap = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                DomainShardConfig domainShardConfig = new DomainShardConfig(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("domain")),
                        cursor.getInt(cursor.getColumnIndex("part_limit")), cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);

                domainPartLimitMap.put(domain, domainShardConfig);
            }
            return domainPartLimitMap;
        } catch (Exception e) {
            return new HashMap<>(0);
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Groups script rules by domain. Unlike the other readers there is no catch here, so a query
     * or column error reaches the caller. A column missing from the select * gives index -1.
     */
    public java.util.Map<String, List<ScriptRule>> getScriptRulesByDomain() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = writableDatabase();
            cursor = database.rawQuery("select * from browser_download_button_injection", null);

            Map<String, List<ScriptRule>> scriptRulesMap = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ScriptRule scriptRule = new ScriptRule();
                scriptRule.setScriptId(cursor.getInt(cursor.getColumnIndex("script_id")));
                scriptRule.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                scriptRule.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
                scriptRule.setMatchCondition(cursor.getString(cursor.getColumnIndex("match_condition")));
                scriptRule.setDisableDefAvCapture(cursor.getInt(cursor.getColumnIndex("disable_def_av_capture")));
                scriptRule.setScript(cursor.getString(cursor.getColumnIndex("script")));

                // A rule stored without a domain is filed under the domain taken from its url, so
                // lookups by domain still find it.
                if (TextUtils.isEmpty(scriptRule.getDomain())) {
                    scriptRule.setDomain(DownloadUtils.extractDomain(scriptRule.getUrl()));
                }
                // Several rules may share one domain and are kept in table order within its list.
                List<ScriptRule> scriptRules = scriptRulesMap.get(scriptRule.getDomain());
                if (scriptRules == null) {
                    scriptRules = new ArrayList<>();
                    scriptRulesMap.put(scriptRule.getDomain(), scriptRules);
                }
                scriptRules.add(scriptRule);
            }
            return scriptRulesMap;
        } finally {
            closeQuietly(cursor);
        }
    }

    // retrieve all file (tag, length) keyed by name in path
    public TreeMap<String, DownloadRecord> getRecordsByPath(String path, String exceptTagName) {
        // Keys compare case-insensitively, matching the upper() comparison in the queries. Names
        // that differ only in case collapse into one entry, and the last row read wins.
        TreeMap<String, DownloadRecord> downloadRecords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = null;
        try {
            if (DownloadUtils.isInvalidPath(path)) {
                return downloadRecords;
            }

            SQLiteDatabase database = writableDatabase();
            // With no tag to exclude, every row in the path is returned. Otherwise rows whose tag
            // equals exceptTagName, ignoring case, are skipped.
            if (TextUtils.isEmpty(exceptTagName)) {
                cursor = database.rawQuery("select tag, name, length from downloads where upper(path) = ?", new String[]{path.toUpperCase()});
            } else {
                cursor = database.rawQuery("select tag, name, length from downloads where upper(path) = ? and upper(tag) <> ?", new String[]{path.toUpperCase(), exceptTagName.toUpperCase()});
            }

            while (cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndex("name"));
                // Rows without a name cannot be keyed and are dropped.
                if (!TextUtils.isEmpty(fileName)) {
                    downloadRecords.put(fileName, new DownloadRecord(cursor.getString(cursor.getColumnIndex("tag")), cursor.getLong(cursor.getColumnIndex("length"))));
                }
            }
        } catch (Exception e) {
            // records read before the failure are still returned
        } finally {
            closeQuietly(cursor);
        }
        return downloadRecords;
    }

    // retrieve normalized names of all files in path
    public Set<Integer> getNamesByPath(String path, String exceptTagName) {
        Cursor cursor = null;
        try {
            if (DownloadUtils.isInvalidPath(path)) {
                return new HashSet<>(0);
            }

            SQLiteDatabase database = writableDatabase();
            if (TextUtils.isEmpty(exceptTagName)) {
                cursor = database.rawQuery("select name from downloads where upper(path) = ?", new String[]{path.toUpperCase()});
            } else {
                cursor = database.rawQuery("select name from downloads where upper(path) = ? and upper(tag) <> ?", new String[]{path.toUpperCase(), exceptTagName.toUpperCase()});
            }

            // Any failure discards partial results and returns an empty set, unlike
            // getRecordsByPath.
            Set<Integer> downloadRecords = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                downloadRecords.add(DownloadUtils.nameHash(cursor.getString(cursor.getColumnIndex("name"))));
            }
            return downloadRecords;
        } catch (Exception e) {
            return new HashSet<>(0);
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Returns the largest ordernum in downloads, or 0 when the table is empty or the query fails.
     * max() over an empty table yields one row holding NULL, which getInt reads as 0.
     */
    public int getMaxOrderNum() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = writableDatabase();
            cursor = database.rawQuery("select max(ordernum) as ordernum from downloads", null);

            // The aggregate query returns at most one row, so this loop reads that row and returns
            // at once.
            while (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("ordernum"));
            }
        } catch (Throwable e) {
            // falls back to 0
        } finally {
            closeQuietly(cursor);
        }
        return 0;
    }

    public Set<String> getSavedPageKeys() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = writableDatabase();
            cursor = database.rawQuery("select uuid, url from saved_pages", null);

            int length = cursor.getCount();
            // Each row can add up to two keys, url and uuid, so the set is sized at twice the row
            // count.
            Set<String> keys = new HashSet<>(length * 2);
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(cursor.getColumnIndex("url")));

                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                // An empty uuid is left out, so it never matches as a key. The url is added
                // unconditionally.
                if (!TextUtils.isEmpty(uuid)) {
                    keys.add(uuid);
                }
            }
            return keys;
        } catch (Exception e) {
            return new HashSet<>(0);
        } finally {
            closeQuietly(cursor);
        }
    }



    /**
     * Returns the scheduled downloads newest first by "addedon". Only those accepted by the
     * per-item check with the given context are returned. Any exception outside the torrent block
     * ends the load, and the caller then gets the items collected so far, or an empty list.
     */
    public List<DownloadInfo> loadScheduledDownloads(Context context) {
        List<DownloadInfo> infos = new ArrayList<>();
        try {
            SQLiteDatabase database = readableDatabase();
            Cursor cursorThreads = null;
            Map<String, List<ThreadInfo>> threadInfoMap = new HashMap<>();
            Set<String> hasUri = new HashSet<>();
            cursorThreads = database.rawQuery("select tag from downloads where scheduled = 1", null);

            //Trimit in chunks de 100
            Map<Integer, Set<String>> map = new HashMap<>();
            // Splits the tags into sets of at most 100, so one IN clause never binds more than 100
            // arguments. For example, 250 tags give chunks 0, 1 and 2 holding 100, 100 and 50.
            // Duplicate tags collapse inside a set, so a set can end up with fewer than 100.
            int chunk = 0;
            while (cursorThreads.moveToNext()) {
                Set<String> set = map.get(chunk);
                // A new set starts only when the current one already holds 100 entries. The first
                // set is still chunk 0, because the counter moves only when a previous set exists.
                if (set == null || set.size() > 99) {
                    if (set != null) {
                        chunk++;
                    }
                    set = new HashSet<String>();
                    map.put(chunk, set);
                }
                set.add(cursorThreads.getString(cursorThreads.getColumnIndex("tag")));
            }
            closeQuietly(cursorThreads);

            try {
                for (Set<String> keys : map.values()) {
                    try {
                        // The placeholder count comes from keys.size(), and the bound values come
                        // from the same set, so the two always match.
                        cursorThreads = database.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DownloadUtils.buildInClause("tag", keys.size()), keys.toArray(new String[]{}));
                        while (cursorThreads.moveToNext()) {
                            ThreadInfo threadInfo = new ThreadInfo();
                            threadInfo.setId(cursorThreads.getInt(cursorThreads.getColumnIndex("id")));
                            String tag = cursorThreads.getString(cursorThreads.getColumnIndex("tag"));
                            threadInfo.setKey(tag);
                            // only the first thread of a download with a non-empty uri keeps it
                            if (!hasUri.contains(threadInfo.getKey())) {
                                threadInfo.setUrl(cursorThreads.getString(cursorThreads.getColumnIndex("uri")));
                                if (!TextUtils.isEmpty(threadInfo.getUrl())) {
                                    hasUri.add(threadInfo.getKey());
                                }
                            }
                            threadInfo.setSplitFileType(cursorThreads.getInt(cursorThreads.getColumnIndex("split_file_type")));
                            threadInfo.setFinished(cursorThreads.getLong(cursorThreads.getColumnIndex("finished")));
                            threadInfo.setLength(cursorThreads.getLong(cursorThreads.getColumnIndex("length")));
                            // The m3u8key column is read inside its own catch, so a failure on
                            // that one column does not drop the thread row.
                            try {
                                threadInfo.setM3u8Key(cursorThreads.getString(cursorThreads.getColumnIndex("m3u8key")));
                            } catch (Throwable ignored) {}

                            // Thread rows are grouped by tag, in query order, so each download
                            // below can pick up its own list.
                            List<ThreadInfo> threadList = threadInfoMap.get(threadInfo.getKey());
                            if (threadList == null) {
                                threadList = new ArrayList<>();
                                threadInfoMap.put(threadInfo.getKey(), threadList);
                            }
                            threadList.add(threadInfo);
                        }
                    } finally {
                        closeQuietly(cursorThreads);
                    }
                }
            } finally {
                map.clear();
                hasUri.clear();
            }

            Cursor cursor = null;
            try {
                cursor = database.rawQuery("select * from downloads where scheduled = 1 order by addedon desc", null);
                while (cursor.moveToNext()) {

                    DownloadInfo info = new DownloadInfo();
                    info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    info.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
                    // The state read from the row is copied into the second field before any
                    // override below, which keeps the stored value available.
                    info.setSubStatus(info.getStatus());
                    String tag = cursor.getString(cursor.getColumnIndex("tag"));
                    info.setKey(tag);
                    info.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                    info.setFolder(cursor.getString(cursor.getColumnIndex("path")));
                    info.setFileName(cursor.getString(cursor.getColumnIndex("name")));
                    info.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    info.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
                    info.setResumable(info.getRangeSupport() == TriState.YES);
                    // The password column is decrypted on load. The user name is read as plain
                    // text.
                    info.applyCredentials(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                    info.setFileType(cursor.getInt(cursor.getColumnIndex("type")));
                    info.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
                    info.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));
                    info.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    info.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    info.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                    info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                    info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                    info.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
                    info.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    info.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    info.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));
                    info.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                    info.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                    info.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                    info.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                    info.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                    info.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                    info.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                    info.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                    info.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                    info.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                    info.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                    info.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                    info.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                    info.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                    info.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                    info.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                    info.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                    info.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    info.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                    info.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                    info.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                    info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    info.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                    info.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    info.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                    info.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                    info.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                    info.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                    info.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                    // State overrides are tested in order and only the first match applies. The
                    // raw state codes 171, 145 and 0 are kept as the code uses them.
                    if (info.isCancelable()){
                        info.setStatus(171);
                    } else if (info.isPostProcessState(true, false)){
                        info.setStatus(145);
                    } else if (info.isStoppedFamily()) {
                        info.setStatus(0);
                    }

                    List<ThreadInfo> threadInfoList = threadInfoMap.get(info.getKey());
                    if (threadInfoList == null || threadInfoList.isEmpty()) {
                        // With no thread rows, the stored length is used only when both listed
                        // conditions hold. Otherwise the length stays unset here.
                        if (info.getMode() != 1 && info.getStreamType() <= 0) {
                            info.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    } else {
                        TreeMap<Integer, Float> map1 = new TreeMap<>();
                        long finished = 0;
                        long length = 0;
                        boolean hasOneUri = false;
                        int threadCount = 0;
                        int maxValue = 0;
                        // hasOneUri flips at the first thread with a uri and never resets. Threads
                        // before it still write per-thread fractions into map1, but once it is set
                        // the map is not used.
                        for (ThreadInfo threadInfo : threadInfoList) {
                            if (!hasOneUri) {
                                if (!DownloadUtils.isEmpty(threadInfo.getUrl())) {
                                    hasOneUri = true;
                                }
                            }
                            finished += threadInfo.getFinished();
                            length += threadInfo.getLength();
                            if (threadInfo.getLength() > 0) {
                                // A thread with finished at or above its length counts as complete
                                // and adds 100 to maxValue. A partial thread adds 100 times its
                                // fraction. For example, 30 of 120 adds 25. maxValue is an int, so
                                // each partial contribution is truncated by the compound
                                // assignment.
                                if (threadInfo.getFinished() >= threadInfo.getLength()) {
                                    if (!hasOneUri) {
                                        map1.put(threadInfo.getId(), 1f);
                                    }
                                    threadCount++;
                                    maxValue += 100;
                                } else {
                                    float f = (float)threadInfo.getFinished() / threadInfo.getLength();
                                    maxValue += 100f * f;
                                    if (!hasOneUri) {
                                        map1.put(threadInfo.getId(), f);
                                    }
                                }
                            } else {
                                // A thread with zero or unknown length is recorded as 0 progress.
                                // It adds nothing to the totals except its finished bytes.
                                if (!hasOneUri) {
                                    map1.put(threadInfo.getId(), 0f);
                                }
                            }

                            if (!info.isLive()) {
                                if (!DownloadUtils.isEmpty(threadInfo.getM3u8Key())) {
                                    info.setM3u8Encrypted(true);
                                }
                            }

                            if (threadInfo.getSplitFileType() > 0) {
                                if (!info.isConverting()) {
                                    info.setSplitType(true);
                                }
                            }
                        }

                        // The thread count comes from the number of loaded rows. If that value is
                        // not positive, the code falls back to the other getter.
                        info.setMaxThreads(threadInfoList.size());
                        if (info.getMaxThreads() <= 0) {
                            info.setMaxThreads(info.getDefaultThreads());
                        }
                        info.setDownloaded(finished);
                        info.setM3u8(hasOneUri);
                        // In uri mode the counters describe parts: the total parts, the completed
                        // parts and the summed percent. Otherwise the per-thread fraction map is
                        // stored.
                        if (hasOneUri) {
                            info.setPartCount(threadInfoList.size());
                            info.setM3u8PercentCompletion(threadCount);
                            info.setSegmentProgress(maxValue);
                        } else {
                            info.setThreadProgress(map1);
                        }
                        // The finished state 105 is forced only when the summed bytes cover a
                        // known positive length and none of the listed exclusions apply. This
                        // never happens in uri mode.
                        if (length > 0 && finished >= length && !info.isPostProcessState(true, true) && !info.isPostProcessError() && !hasOneUri) {
                            info.setStatus(105);
                        }
                        // In uri mode, unless the download is already 105 or excluded, the summed
                        // thread lengths are not used. The stored column length is taken only when
                        // the last check passes. In every other case the summed length wins.
                        if (hasOneUri && info.getStatus() != 105 && !info.isPostProcessError() && !info.isPostProcessState(true, true)) {
                            if (info.isSecondaryMode()) {
                                info.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                            }
                        } else {
                            info.setTotalSize(length);
                        }
                    }

                    // Torrent rows overwrite the length, the finished count and several options
                    // loaded above. These include the thread number 1, retry on and max retries 0.
                    // They are applied only when torrent support is available.
                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                    if (isTorrent && DownloadUtils.isTorrentSupported()) {
                        try {
                            Torrent torrent = new Torrent();
                            torrent.setEnabled(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.setHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                            info.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                            info.setDownloaded(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            info.setDefaultThreads(1, true);
                            info.setRangeSupported(true);
                            info.setResumable(true);
                            info.setRetryLimit(0);
                            info.setRetry(true);
                            info.setFileType(8);

                            torrent.setActive(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);

                            // Live counters are reset to zero on load. Only the seeder and leecher
                            // counts come from the row.
                            torrent.setDownloadRate(0L);
                            torrent.setUploadRate(0L);
                            torrent.setAvailability(0.0);
                            torrent.setFinished(false);
                            torrent.setTotalWasted(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.setBytesLeft(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params params = null;
                            if (!DownloadUtils.isEmpty(torrent.getBaseName())) {
                                StorageFile storageFile = new StorageFile(torrent.getBaseName());
                                byte[] data = storageFile.readBytes();
                                if (data != null) {
                                    error_code ec = new error_code();
                                    // Resume data is used only if the bytes parse with no error
                                    // code. On failure, params stays null and the code falls back
                                    // to the torrent file.
                                    params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);
                                    if (ec.value() != 0) {
                                        params = null;
                                    }
                                }
                            }

                            Priority[] priorities = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                            long[] progress = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                            if (!DownloadUtils.isEmpty(torrent.getDirPath()) && new File(torrent.getDirPath()).exists()) {
                                TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getDirPath()));
                                torrent.setComment(torrentInfo.comment());
                                // creationDate is multiplied by 1000, which turns seconds into
                                // milliseconds.
                                torrent.setTotalSize(torrentInfo.creationDate() * 1000L);
                                torrent.setTotalPieces(torrentInfo.numPieces());
                                torrent.setTotalBytes(torrentInfo.pieceLength());

                                TorrentFile[] files = new TorrentFile[torrentInfo.numFiles()];
                                FileStorage fileStorage = torrentInfo.files();
                                for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                    // The progress and priority arrays may be shorter than the
                                    // file count or missing. Files past their end get 0 progress
                                    // and NORMAL priority.
                                    long progress1 = progress != null && i < progress.length ? progress[i] : 0;
                                    Priority priority1 = priorities != null && i < priorities.length ? priorities[i] : Priority.NORMAL;
                                    files[i] = new TorrentFile(i, fileStorage.fileName(i), fileStorage.filePath(i), progress1, fileStorage.fileSize(i), priority1);
                                }

                                Tracker[] trackers = null;
                                // Trackers are taken from the resume data when it exists, because
                                // it may hold tracker changes. Otherwise they come from the
                                // torrent file. Either way every tracker starts with status 3 and
                                // an empty message.
                                if (params != null) {
                                    string_vector trackers1 = params.get_trackers();
                                    int count = (int) trackers1.size();
                                    trackers = new Tracker[count];
                                    for (int i = 0; i < count; i++) {
                                        trackers[i] = new Tracker(trackers1.get(i), 3, "");
                                    }
                                } else {
                                    ArrayList<AnnounceEntry> infoTrackers = torrentInfo.trackers();
                                    int count = infoTrackers.size();
                                    trackers = new Tracker[count];
                                    for (int i = 0; i < count; i++) {
                                        trackers[i] = new Tracker(infoTrackers.get(i).url(), 3, "");

                                    }
                                }

                                torrent.setFiles(files);
                                torrent.setTrackers(trackers);
                            }

                            if (params != null) {
                                torrent.setTotalDownloaded(params.getTotal_uploaded());
                                torrent.setTimeElapsed(params.getActive_time());
                                torrent.setBytesDone(params.getSeeding_time());
                                torrent.setDonePieces(params.getHave_pieces().count());
                            }

                            // The ratio is computed only when the divisor is positive, which
                            // avoids dividing by zero.
                            if (info.getDownloadedBytes() > 0) {
                                torrent.setShareRatio((double)torrent.getTotalDownloaded() / info.getDownloadedBytes());
                            }
                            torrent.setTrackerUrls(trackerUrls(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers")))));
                            info.setTorrent(torrent);
                        } catch (Exception e) {
                            Log.e("ThreadInfoDao", DownloadUtils.formatError(e.getMessage(), e.toString()));
                        }
                    }

                    info.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
                    if (info.isPausable(context)) {
                        infos.add(info);
                    }
                }
            } finally {
                closeQuietly(cursor);
                // The grouped thread lists are cleared in finally so they are released even when
                // reading fails part way through.
                threadInfoMap.clear();
            }
        } catch (Exception ignored) {
        }

        return infos;
    }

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
            cursor = writableDatabase().rawQuery(querySql, new String[]{key.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("uri")));

                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));
                // Only the m3u8key read is guarded: if the column is absent, getColumnIndex
                // returns -1, the read throws, and the row keeps going with no key set. Every
                // other column read here has no guard and would abort the whole query.
                try {
                    info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                } catch (Throwable ignore) {
                }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                // The column holds an integer flag; only the value 1 counts as true, so 0, 2 or
                // NULL all count as false.
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);

                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                list.add(info);
            }
        } finally {
            // The cursor is closed on every path, including when a column read throws. It is still
            // null if rawQuery itself failed.
            closeQuietly(cursor);
        }

        return list;
    }

    /**
     * Same mapping and ordering as getThreadInfoListByTag, but it runs on the database passed in
     * instead of writableDatabase(), so the caller decides which connection is used.
     */
    public final List<ThreadInfo> queryThreadInfoListByTag(String key, SQLiteDatabase db) {
        List<ThreadInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            String querySql = "select * from threads where upper(tag) = ? order by id asc";

            cursor = db.rawQuery(querySql, new String[]{key.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("uri")));

                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));
                try {
                    info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                } catch (Throwable ignore) {
                }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);

                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                list.add(info);
            }
        } finally {
            closeQuietly(cursor);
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
                String inWhereClause = DownloadUtils.createInClause("tab_id", tabIds.length);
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
            closeQuietly(cursor);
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

            cursor = writableDatabase().rawQuery(querySql, new String[]{key.toUpperCase(), String.valueOf(id)});
            if (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("uri")));

                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));
                try {
                    info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                } catch (Throwable ignore) {
                }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);

                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                return info;
            }
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }
    private static final String LOG_TAG = "ThreadInfoDao";

    public List<DownloadInfo> getDownloadsByTags(Context context, ArrayList<String> tags) {
        // A null tag list loads every download whose state is not 105. An empty list returns an
        // empty result at once, without touching the database.
        if (tags != null && tags.size() == 0)
            return  new ArrayList<DownloadInfo>();

        List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();

        try {
            StringBuilder strSql;
            String sql = "select * from downloads where state <> 105 order by addedon desc";

            // When tags are given, the state filter is dropped and downloads in every state are
            // listed.
            if (tags != null && tags.size() > 0) {
                strSql = new StringBuilder();
                strSql.append("select * from downloads where upper(tag) in(");
                for (int i = 0; i < tags.size(); i++) {
                    strSql.append("'");
                    // Tags are upper-cased so they match upper(tag) case-insensitively. Single
                    // quotes are doubled so a tag such as O'Brien becomes 'O''BRIEN' inside the
                    // literal.
                    strSql.append(tags.get(i).toUpperCase().replace("'", "''"));

                    if (i == tags.size() - 1)
                        strSql.append("'");
                    else
                        strSql.append("', ");
                }
                strSql.append(") order by addedon desc");
                sql = strSql.toString();
                strSql.setLength(0);
            }

            SQLiteDatabase db = writableDatabase();
            Cursor cursor;
            Cursor threadInfoCursor;
            ThreadInfo threadInfo;
            DownloadInfo taskInfo;
            StorageFile fd;
            int numOfItemsToQuery = 99;
            Map<String, List<ThreadInfo>> tempMap = new HashMap<String, List<ThreadInfo>>();
            Set<String> foundSet = new HashSet<String>();
            Map<Integer, Set<String>> subMap = new HashMap<Integer, Set<String>>();
            Set<String> tempList;
            int counter = 0;

            cursor = db.rawQuery(sql, null);

            // Group the tags in batches for the thread queries
            while (cursor.moveToNext()) {
                tempList = subMap.get(counter);

                // A new batch starts only once the current one holds more than 99 tags, so each
                // batch carries at most 100 tags. This keeps each threads query to at most 100
                // bound parameters. For example, 250 tags give batches of 100, 100 and 50.
                if (tempList == null  || tempList.size() > numOfItemsToQuery) {
                    // The very first batch stays at index 0. Later batches take the next index.
                    if (tempList != null)
                        counter++;

                    tempList = new HashSet<String>();
                    subMap.put(counter, tempList);
                }

                tempList.add(cursor.getString(cursor.getColumnIndex("tag")));
            }

            // The download cursor is closed here because the query is run again further down to
            // build the records. The thread rows must be grouped by tag before that second pass
            // reads them.
            closeQuietly(cursor);

            try {

                for (Set<String> list : subMap.values()) {
                    strSql = new StringBuilder();
                    strSql.append("select ").append("id, tag, uri, split_file_type, finished, length, m3u8key ");
                    strSql.append("from threads where ");
                    // One placeholder is emitted per tag, and the tags are bound as arguments
                    // rather than spliced into the SQL.
                    strSql.append(DownloadUtils.buildInClause("tag", list.size()));

                    threadInfoCursor = db.rawQuery(strSql.toString(), list.toArray(new String[0]));

                    try {

                        while (threadInfoCursor.moveToNext()) {
                            threadInfo = new ThreadInfo();
                            threadInfo.setId(threadInfoCursor.getInt(threadInfoCursor.getColumnIndex("id")));
                            threadInfo.setKey(threadInfoCursor.getString(threadInfoCursor.getColumnIndex("tag")));

                            // A uri is read only until some row of this tag yields a non-empty
                            // one. Later rows for that tag keep no uri.
                            if (!foundSet.contains(threadInfo.getKey())) {
                                threadInfo.setUrl(threadInfoCursor.getString(threadInfoCursor.getColumnIndex("uri")));

                                if (!TextUtils.isEmpty(threadInfo.getUrl()))
                                    foundSet.add(threadInfo.getKey());
                            }

                            threadInfo.setSplitFileType(threadInfoCursor.getInt(threadInfoCursor.getColumnIndex("split_file_type")));

                            threadInfo.setFinished(threadInfoCursor.getLong(threadInfoCursor.getColumnIndex("finished")));
                            threadInfo.setLength(threadInfoCursor.getLong(threadInfoCursor.getColumnIndex("length")));

                            // If reading m3u8key throws, the error is ignored and the key is left
                            // unset, so the row still loads.
                            try {
                                threadInfo.setM3u8Key(threadInfoCursor.getString(threadInfoCursor.getColumnIndex("m3u8key")));
                            } catch (Throwable t) {}

                            // Thread rows are grouped by the exact tag text stored in threads. The
                            // later lookup uses the tag from downloads, so both tables must store
                            // the same spelling.
                            List<ThreadInfo> chunkList = tempMap.get(threadInfo.getKey());

                            if (chunkList == null) {
                                chunkList = new ArrayList<ThreadInfo>();
                                tempMap.put(threadInfo.getKey(), chunkList);
                            }

                            chunkList.add(threadInfo);
                        }

                    } finally {
                        closeQuietly(threadInfoCursor);
                    }
                }

            } finally {
                // The batches and the uri tracking are only needed while the thread rows are read.
                // They are cleared even if a query throws.
                subMap.clear();
                foundSet.clear();
            }

            cursor = null;

            try {
                // This is the same SQL as the first pass, so rows and their order match the
                // grouping built above.
                cursor = db.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    taskInfo = new DownloadInfo();
                    taskInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    taskInfo.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
                    // The state as stored is kept before the checks below may replace it.
                    taskInfo.setSubStatus(taskInfo.getStatus());
                    taskInfo.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                    taskInfo.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                    taskInfo.setFolder(cursor.getString(cursor.getColumnIndex("path")));
                    taskInfo.setFileName(cursor.getString(cursor.getColumnIndex("name")));
                    taskInfo.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    taskInfo.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
                    // Whether it resumes follows from the stored range support.
                    taskInfo.setResumable(taskInfo.getRangeSupport() == TriState.YES);
                    // The stored password is passed through decryptPassword before it is handed to
                    // the record.
                    taskInfo.applyCredentials(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decryptPassword(cursor.getString(cursor.getColumnIndex("pass"))));
                    taskInfo.setFileType(cursor.getInt(cursor.getColumnIndex("type")));
                    taskInfo.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
                    taskInfo.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));
                    taskInfo.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    taskInfo.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    taskInfo.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    taskInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                    taskInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    taskInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    taskInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                    taskInfo.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                    taskInfo.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
                    taskInfo.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    taskInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    taskInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    taskInfo.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));
                    taskInfo.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                    taskInfo.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);

                    taskInfo.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                    taskInfo.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                    taskInfo.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                    taskInfo.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                    taskInfo.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                    taskInfo.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                    taskInfo.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                    taskInfo.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                    taskInfo.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                    taskInfo.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                    taskInfo.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                    taskInfo.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                    taskInfo.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    taskInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                    taskInfo.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));

                    taskInfo.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                    taskInfo.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    taskInfo.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    taskInfo.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                    taskInfo.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                    taskInfo.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                    taskInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    taskInfo.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                    taskInfo.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                    taskInfo.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    taskInfo.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    taskInfo.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                    taskInfo.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                    taskInfo.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                    taskInfo.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                    taskInfo.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                    long totalFinished = 0;
                    long partTotal = 0;
                    boolean uriFound = false;
                    int completedParts = 0;
                    int percentTemp = 0;
                    TreeMap<Integer, Float> partsMap = null;

                    // These checks are ordered: deleted wins over finished, and finished wins over
                    // new.
                    if (taskInfo.isCancelable())
                        taskInfo.setStatus(171);
                    else if (taskInfo.isPostProcessState(true, false))
                        taskInfo.setStatus(145);
                    else if (taskInfo.isStoppedFamily())
                        taskInfo.setStatus(0);

                    List<ThreadInfo> chunkList = tempMap.get(taskInfo.getKey());

                    // When a download has thread rows, progress and length come from those rows
                    // instead of the length column.
                    if (chunkList != null && !chunkList.isEmpty()) {
                        partsMap = new TreeMap<Integer, Float>();

                        for (ThreadInfo chunk : chunkList) {
                            // As soon as any chunk has a non-blank uri, the download is treated as
                            // segmented. From that chunk on, nothing more is put into partsMap,
                            // and partsMap is discarded at the end.
                            if (!uriFound && !DownloadUtils.isBlank(chunk.getUrl()))
                                uriFound = true;

                            // These sums run over every chunk, with or without a uri.
                            totalFinished += chunk.getFinished();
                            partTotal += chunk.getLength();

                            // A chunk with zero or negative length counts as 0 in partsMap and
                            // adds nothing to the percentage.
                            if (chunk.getLength() > 0) {

                                if (chunk.getFinished() >= chunk.getLength()) {

                                    if (!uriFound)
                                        partsMap.put(chunk.getId(), 1.0f);

                                    completedParts++;
                                    percentTemp += 100;
                                } else {
                                    // For example, 50 of 200 bytes gives 0.25 and adds 25 to
                                    // percentTemp. The compound assignment truncates the added
                                    // value to an int.
                                    float percent = (float)chunk.getFinished() / (float)chunk.getLength();
                                    // percentTemp is the sum of the per-chunk percentages, not
                                    // their average. Three chunks at 100%, 50% and 0% give 150.
                                    percentTemp += percent * 100;

                                    if (!uriFound)
                                        partsMap.put(chunk.getId(), percent);
                                }

                            } else {

                                if (!uriFound)
                                    partsMap.put(chunk.getId(), 0.0f);
                            }

                            // A non-blank display tag on any chunk marks the download as
                            // encrypted.
                            if (!taskInfo.isLive() && !DownloadUtils.isBlank(chunk.getM3u8Key()))
                                taskInfo.setM3u8Encrypted(true);

                            if (chunk.getSplitFileType() > 0 && !taskInfo.isConverting())
                                taskInfo.setSplitType(true);
                        }

                        taskInfo.setMaxThreads(chunkList.size());

                        if (taskInfo.getMaxThreads() <= 0)
                            taskInfo.setMaxThreads(taskInfo.getDefaultThreads());

                        taskInfo.setDownloaded(totalFinished);
                        taskInfo.setM3u8(uriFound);

                        // For segmented downloads, the count of fully completed chunks is stored
                        // as the m3u8 completion figure, and the summed percentages as the percent
                        // completion.
                        if (uriFound) {
                            taskInfo.setPartCount(chunkList.size());
                            taskInfo.setM3u8PercentCompletion(completedParts);
                            taskInfo.setSegmentProgress(percentTemp);
                        } else {
                            taskInfo.setThreadProgress(partsMap);
                        }

                        // This applies to non-segmented downloads that are neither finished nor
                        // paused. If the finished bytes reach the summed chunk length, the state
                        // is set to 105.
                        if (partTotal > 0L && totalFinished >= partTotal && !taskInfo.isPostProcessState(true, true) && !taskInfo.isPaused() && ! uriFound)
                            taskInfo.setStatus(105);

                        // An active segmented download keeps its stored length, because the chunk
                        // lengths may not cover the whole file. In every other case, the length
                        // becomes the sum of the chunk lengths.
                        if (uriFound && taskInfo.getStatus() != 105 && !taskInfo.isPaused() && !taskInfo.isPostProcessState(true, true)) {

                            if (taskInfo.isSecondaryMode())
                                taskInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));

                        } else {
                            taskInfo.setTotalSize(partTotal);
                        }
                    } else if (taskInfo.getMode() != 1 && taskInfo.getTotalSize() <= 0) {
                        taskInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                    }

                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                    // The torrent flag is honoured only while torrents are enabled. Otherwise the
                    // row loads as a plain download.
                    if (isTorrent && DownloadUtils.isTorrentEnabled()) {

                        try {
                            Torrent torrent = new Torrent();
                            torrent.setEnabled(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.setHash(cursor.getString(cursor.getColumnIndex("info_hash")));

                            // For torrents, length and finished come from the torrent columns and
                            // override the values computed from thread rows above.
                            taskInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                            taskInfo.setDownloaded(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            taskInfo.setDefaultThreads(1, true);

                            taskInfo.setResumable(true);
                            taskInfo.setRangeSupported(true);
                            taskInfo.setRetryLimit(0);
                            taskInfo.setRetry(true);
                            taskInfo.setFileType(8);

                            torrent.setActive(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                            // Live transfer counters start at zero. They are not read from the
                            // database.
                            torrent.setDownloadRate(0);
                            torrent.setUploadRate(0);
                            torrent.setProgress(0);
                            torrent.setFinished(false);
                            torrent.setTotalWasted(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.setBytesLeft(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params params = null;

                            // The resume file is read only when the torrent reports a resume path.
                            if (!DownloadUtils.isBlank(torrent.getBaseName())) {
                                fd = new StorageFile(torrent.getBaseName());
                                byte[] bytes = fd.readBytes();

                                if (bytes != null) {
                                    error_code ec = new error_code();
                                    params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(bytes), ec);

                                    // Resume data that fails to parse is dropped. In that case,
                                    // trackers come from the .torrent file and the resume-only
                                    // totals below are skipped.
                                    if (ec.value() != 0)
                                        params = null;
                                }
                            }

                            Priority[] prioritys = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                            long[] progresses = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                            if (!DownloadUtils.isBlank(torrent.getDirPath())) {

                                if (new File(torrent.getDirPath()).exists()) {
                                    TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getDirPath()));
                                    torrent.setComment(torrentInfo.comment());
                                    // The creation date is multiplied by 1000, turning seconds
                                    // into milliseconds.
                                    torrent.setTotalSize(torrentInfo.creationDate() * 1000L);
                                    torrent.setTotalPieces(torrentInfo.numPieces());
                                    torrent.setTotalBytes(torrentInfo.pieceLength());

                                    TorrentFile[] files = new TorrentFile[torrentInfo.numFiles()];
                                    FileStorage fileStorage = torrentInfo.files();

                                    // Per-file progress and priority are matched by index. If the
                                    // stored lists are shorter or missing, the remaining files get
                                    // 0 bytes and normal priority.
                                    for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                        long filesize = 0L;

                                        if (progresses != null && i < progresses.length)
                                            filesize = progresses[i];

                                        Priority priority = Priority.NORMAL;

                                        if (prioritys != null && i < prioritys.length)
                                            priority = prioritys[i];

                                        files[i] = new TorrentFile(i, fileStorage.fileName(i), fileStorage.filePath(i),
                                                filesize, fileStorage.fileSize(i), priority);
                                    }

                                    Tracker[] trackers;

                                    // Trackers from the resume data take precedence over those
                                    // listed in the .torrent file.
                                    if (params != null) {
                                        string_vector stringVector = params.get_trackers();
                                        trackers = new Tracker[(int)stringVector.size()];

                                        for (int i = 0; i < trackers.length; i++) {
                                            // Every tracker is created with the same fixed status
                                            // 3 and an empty message.
                                            trackers[i] = new Tracker(stringVector.get(i), 3, "");
                                        }

                                    } else {
                                        ArrayList<AnnounceEntry> announceEntries = torrentInfo.trackers();

                                        trackers = new Tracker[announceEntries.size()];

                                        for (int i = 0; i < trackers.length; i++) {
                                            trackers[i] = new Tracker(announceEntries.get(i).url(), 3, "");
                                        }

                                    }

                                    // Files and trackers are set only when the .torrent file
                                    // exists on disk.
                                    torrent.setFiles(files);
                                    torrent.setTrackers(trackers);
                                }
                            }

                            if (params != null) {
                                torrent.setTotalUploaded(params.getTotal_uploaded());
                                torrent.setTimeElapsed(params.getActive_time());
                                torrent.setBytesDone(params.getSeeding_time());
                                torrent.setDonePieces(params.getHave_pieces().count());
                            }

                            // The ratio is computed only for a positive total, which avoids
                            // dividing by zero. Progress was set to 0 above, so the ratio is 0
                            // unless getProgress reports otherwise.
                            if (taskInfo.getDownloadedBytes() > 0L)
                                torrent.setShareRatio(torrent.getProgress() / (double)taskInfo.getDownloadedBytes());

                            torrent.setTrackerUrls(trackerUrls(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers")))));
                            taskInfo.setTorrent(torrent);

                        } catch (Exception e) {
                            Log.e(LOG_TAG, DownloadUtils.logMessage(e.getMessage(), e.toString()));
                        }
                    }

                    taskInfo.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);

                    // Finished and deleted downloads are never returned.
                    if (!taskInfo.isPostProcessState(true, true) && !taskInfo.isCancelable()) {

                        // A download that fails the wifi-only check is included only while it is
                        // retrying and the current settings allow it.
                        if (!taskInfo.isCompleted() || (taskInfo.isTorrentInfo() && DownloadUtils.getSettings(context).isAllowed()))
                            downloadList.add(taskInfo);
                    }
                }

            } finally {
                // The cursor is closed and the grouped thread rows are released even when a row
                // fails to load.
                closeQuietly(cursor);
                tempMap.clear();
            }

        } catch (Exception e) {}

        return downloadList;
    }

    public final String databaseName;

    /**
     * Unlike the other queries here, exceptions reach the caller; the cursor is still closed.
     */
    public List<MenuStripItem> getMenuStripItems(){
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select * from browser_shortcut_menu_strip order by _id", null);
            List<MenuStripItem> items = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final MenuStripItem nv = new MenuStripItem();
                nv.setAction(cursor.getInt(cursor.getColumnIndex("action_id")));
                nv.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                nv.setUuid(cursor.getString(cursor.getColumnIndex("data")));
                // Only the stored value 1 counts as true.
                nv.setApplyColor(cursor.getInt(cursor.getColumnIndex("apply_icon_color")) == 1);
                items.add(nv);
            }
            return items;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Returns consent values keyed by lower-cased host. Any failure, including a null host, yields
     * an empty map, and rows already read are discarded.
     */
    public Map<String, Integer> getProtectedContentConsents(){
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select host, selected from protected_content_consent", null);
            Map<String, Integer> sites = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                sites.put(cursor.getString(cursor.getColumnIndex("host")).toLowerCase(), cursor.getInt(cursor.getColumnIndex("selected")));
            }
            return sites;
        } catch (Exception e){
            return new HashMap<>(0);
        } finally {
            closeQuietly(cursor);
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
            cursor = readableDatabase().rawQuery("select path from recent_folders order by _id desc limit 0, 10", null);
            while (cursor.moveToNext()) {
                folders.add(cursor.getString(cursor.getColumnIndex("path")));
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(cursor);
        }
        return folders;
    }

    /**
     * Matches the host exactly as given, without lower-casing it as getProtectedContentConsents
     * does. Returns -1 when there is no row or the query fails.
     */
    public int getProtectedContentConsent(String host){
        final SQLiteDatabase database = readableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select selected from protected_content_consent where host = ?", new String[]{host});
            if (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("selected"));
            }
        } catch (Throwable ignored) {
        } finally {
            closeQuietly(cursor);
        }
        return -1;
    }

    public List<HostsSource> getHostsFiles(){
        List<HostsSource> sources = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The size passed to HostsSource is always 0 here; only id, name, file name and added
            // come from the table.
            cursor = readableDatabase().rawQuery("select _id, name, file_name, added from hosts_files order by added asc", null);

            while (cursor.moveToNext()) {
                final HostsSource hosts = new HostsSource(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("file_name")), 0L, cursor.getLong(cursor.getColumnIndex("added")));
                sources.add(hosts);
            }
            // Online sources come first, each group ordered by its added value
            final Comparator<HostsSource> comparator = new Comparator<HostsSource>(){
                @Override
                public int compare(HostsSource lhs, HostsSource rhs){
                    if (lhs.getType() == HostsSource.SourceType.ONLINE && rhs.getType() == HostsSource.SourceType.ONLINE){
                        return Double.compare(lhs.getLastUpdated(), rhs.getLastUpdated());
                    } else if (lhs.getType() == HostsSource.SourceType.ONLINE) {
                        return -1;
                    } else if (rhs.getType() == HostsSource.SourceType.ONLINE) {
                        return 1;
                    }
                    return Double.compare(lhs.getLastUpdated(), rhs.getLastUpdated());
                }
            };
            Collections.sort(sources, comparator);
            return sources;
        } catch (Exception e){
            return sources;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * On failure, the entries read before the error are returned.
     */
    public List<HostEntry> getHostSources(){
        List<HostEntry> sources = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select _id, host, selected from host_sources order by _id asc", null);
            while (cursor.moveToNext()) {
                final HostEntry hosts = new HostEntry(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("host")), cursor.getInt(cursor.getColumnIndex("selected")) != 0);
                sources.add(hosts);
            }
        } catch (Exception e){
            return sources;
        } finally {
            closeQuietly(cursor);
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
            cursor = readableDatabase().rawQuery("select upper(tag) from downloads", null);
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(0));
            }
        } catch (Exception ignored) {
        } finally {
            closeQuietly(cursor);
        }
        return tags;
    }

    /**
     * Returns enabled filter sources in order_id order whose local file is missing or empty.
     * hasError is set and an empty list is returned if any source has no full path or the query
     * fails. A source with no path therefore discards the sources collected before it.
     */
    public List<DownloadRecord2> getPendingFilterSources(AtomicBoolean hasError){
        Cursor cursor = null;
        List<DownloadRecord2> filters;
        try {
            cursor = writableDatabase().rawQuery("select * from adblocker_filter_source_details where enabled = 1 order by order_id", null);
            filters = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final DownloadRecord2 source = new DownloadRecord2(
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
                source.setResolvedPath(DownloadUtils.resolvePath(source.getFilePath(true)));
                final String fullPath = source.getFilePath(true);
                // One source without a usable path aborts the whole call instead of skipping just
                // that source.
                if (TextUtils.isEmpty(fullPath)){
                    hasError.set(true);
                    return new ArrayList<>(0);
                }
                // Sources whose local file already exists with content are skipped
                final StorageFile localFile = new StorageFile(fullPath);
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
            closeQuietly(cursor);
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
            cursor = readableDatabase().rawQuery("select host from host_whitelist order by _id asc", null);
            hosts = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                hosts.add(cursor.getString(cursor.getColumnIndex("host")));
            }
        } catch (Exception e){
            hosts = new HashSet<>(0);
        } finally {
            closeQuietly(cursor);
        }
        return hosts;
    }

    /**
     * Any failure yields an empty list, even if some rows were already read.
     */
    public List<HostEntry> getHostWhitelist(){
        Cursor cursor = null;
        try {
            cursor = readableDatabase().rawQuery("select _id, host, selected from host_whitelist order by _id asc", null);
            final List<HostEntry> hosts = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                final HostEntry host = new HostEntry(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("host")), cursor.getInt(cursor.getColumnIndex("selected")) != 0);
                hosts.add(host);
            }
            return hosts;
        } catch (Exception e){
            return new ArrayList<>(0);
        } finally {
            closeQuietly(cursor);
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
            cursor = readableDatabase().rawQuery("select tag, path, name, info_hash from downloads where state not in(?, ?)", new String[]{String.valueOf(105), String.valueOf(135)});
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
            closeQuietly(cursor);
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

        final SQLiteDatabase database = writableDatabase();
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
                tags.add(downloadInfo.getKey());
            }
            final Torrent torrent = downloadInfo.getTorrent();
            appendStringAs(statement, "tag", downloadInfo.getKey());
            appendStringAs(statement, "uri", downloadInfo.getUrl());
            appendStringAs(statement, "path", downloadInfo.getFolder());
            appendStringAs(statement, "name", downloadInfo.getFileName());
            appendLongAs(statement, "threadnum", downloadInfo.getDefaultThreads());
            appendLongAs(statement, "state", downloadInfo.getStatusFor(true));
            appendStringAs(statement, "user", downloadInfo.getUsername());
            appendStringAs(statement, "pass", DownloadUtils.encodePassword(downloadInfo.getPassword()));
            appendLongAs(statement, "type", downloadInfo.getFileType());
            appendLongAs(statement, "resume", downloadInfo.getRangeSupport().getCode());
            appendLongAs(statement, "addedon", downloadInfo.getTimestamp());
            appendLongAs(statement, "completedon", downloadInfo.getFinishTime());
            appendBooleanAs(statement, "scheduled", downloadInfo.isScheduled());
            appendLongAs(statement, "speedlimit", downloadInfo.getDownloadLimit());
            appendBooleanAs(statement, "wifionly", downloadInfo.isDefaultFlag());
            appendBooleanAs(statement, "proxy", downloadInfo.isTrackable());
            appendBooleanAs(statement, "retry", downloadInfo.isAutoRetry());
            appendBooleanAs(statement, "advance_download_method", downloadInfo.isIgnoreSizeFlag());
            appendLongAs(statement, "link_type", downloadInfo.getMode());
            appendLongAs(statement, "special_type", downloadInfo.getStreamType());
            appendBooleanAs(statement, "conversion_needed", downloadInfo.isPostConvert());
            appendDoubleAs(statement, "runtime", downloadInfo.getDuration());
            appendBooleanAs(statement, "use_uuid4_parts", downloadInfo.isReadyFlag());
            appendStringAs(statement, "useragent", downloadInfo.getUserAgent());
            appendLongAs(statement, "usesaf", 0L);
            appendStringAs(statement, "referer", downloadInfo.getReferer());
            appendStringAs(statement, "contenttype", downloadInfo.getMimeType());
            appendLongAs(statement, "maxretries", downloadInfo.getRetryLimit());
            appendLongAs(statement, "length", downloadInfo.getTotalSize());
            appendBooleanAs(statement, "hidden", downloadInfo.isFromCache());
            appendLongAs(statement, "m3u8threadnum", downloadInfo.getRetryCountOverride());
            appendLongAs(statement, "ordernum", downloadInfo.getSequenceNumber());
            appendLongAs(statement, "use_referer", downloadInfo.getPriority());
            appendStringAs(statement, "referer_orig", downloadInfo.getPageUrl());
            appendBooleanAs(statement, "use_db_resume", downloadInfo.isForceBrowser());
            appendStringAs(statement, "cookies", downloadInfo.getSourceName());
            appendLongAs(statement, "thread_count_user", downloadInfo.getSelectedIndex());
            appendStringAs(statement, "original_name", downloadInfo.getOriginalName());
            appendStringAs(statement, "content_encoding", downloadInfo.getMetaInfo());
            appendBooleanAs(statement, "move_file", downloadInfo.isSeedingEnabled());
            appendLongAs(statement, "active_time", downloadInfo.getActiveTime());
            appendStringAs(statement, "audio_uri", downloadInfo.getTag());
            appendBooleanAs(statement, "is_m3u8", downloadInfo.isSegmented());
            appendBooleanAs(statement, "is_m3u8_encrypted", downloadInfo.isLive());
            appendBooleanAs(statement, "is_split_type", downloadInfo.isConverting());
            appendLongAs(statement, "part_count", downloadInfo.getDisplayTotal());
            appendLongAs(statement, "m3u8_percent_completeion", downloadInfo.getEffectiveCompletedCount());
            appendLongAs(statement, "version", downloadInfo.getVersion());
            appendLongAs(statement, "torrent_finished", downloadInfo.getDownloadedBytes());
            appendStringAs(statement, "thread_percents", downloadInfo.getThreadSummary());
            appendBooleanAs(statement, "ffmpeg_concat_required", downloadInfo.isIgnoreSize());
            appendStringAs(statement, "identifier", downloadInfo.getMetadataJson());
            appendBooleanAs(statement, "ffmpeg_concat_required_audio", downloadInfo.isCanResume());
            appendBooleanAs(statement, "ffmpeg_concat_required_video", downloadInfo.isMirrored());
            appendStringAs(statement, "additional_headers", downloadInfo.getHeadersJson());
            appendBooleanAs(statement, "m3u8_key_req", downloadInfo.isConfirmed());
            appendStringAs(statement, "initial_url", downloadInfo.getInitialUrl());
            appendBooleanAs(statement, "secure_uri", downloadInfo.isNonSeekable());
            appendStringAs(statement, "additional_fields", downloadInfo.getResponseHeadersJson());
            appendBooleanAs(statement, "is_torrent", torrent != null);
            appendBooleanAs(statement, "is_sequential", torrent != null && torrent.isActive());
            appendStringAs(statement, "file_priorities", torrent != null ? torrent.getPrioritiesString() : null);
            appendStringAs(statement, "file_progress", torrent != null ? torrent.getDownloadedString() : null);
            appendStringAs(statement, "new_trackers", torrent != null ? torrent.getTrackerUrlsString() : null);
            appendLongAs(statement, "torrent_down_limit", downloadInfo.getDownloadLimit());
            appendLongAs(statement, "torrent_up_limit", downloadInfo.getUploadLimit());
            appendLongAs(statement, "torrent_seeders", torrent != null ? torrent.getTotalWasted() : 0L);
            appendLongAs(statement, "torrent_leechers", torrent != null ? torrent.getBytesLeft() : 0L);
            appendBooleanAs(statement, "new_torrent", torrent != null && torrent.isEnabled());
            // This is the last column, so it is appended with the flag set to false, unlike the
            // helpers above.
            appendStringAsColumn(statement, "info_hash", torrent != null ? torrent.getHash() : null, false);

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
                        final Integer id = ids.get(downloadInfo.getKey());
                        if (id != null) {
                            downloadInfo.setId(id.intValue());
                        }
                    }
                    ids.clear();
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * Delegates to insertDownload with the final argument set to true.
     */
    public boolean saveDownload(DownloadInfo downloadInfo, boolean updateID) {
        return insertDownload(downloadInfo, updateID, true);
    }
    /**
     * The class only declares this field; nothing shown here assigns or reads it.
     */
    public final String name;

    /**
     * Inserts a download row. When singleRow is false an existing row with the same tag is updated instead.
     * The row-inserted broadcast is sent after a new insert only when deleteBeforeExists is set.
     */
    public boolean insertDownload(DownloadInfo downloadInfo, boolean singleRow, boolean deleteBeforeExists) {
        // Any exception thrown while checking, inserting or looking up the id returns false. A
        // failure partway through can still leave a row written.
        try {
            if (singleRow) {
                // An existing tag ends the call early with true. Nothing is written, the id is not
                // set on downloadInfo, and no broadcast is sent.
                if (hasDownload(downloadInfo.getKey())) {
                    return true;
                }
                SQLiteDatabase db = writableDatabase();
                // The torrent column set is used only when the item reports torrent content and
                // the torrent check passes. Otherwise the item is stored with the general column
                // set, even if it has torrent data.
                if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
                    final Torrent torrent = downloadInfo.getTorrent();
                    // Values bind by position. Each array entry must line up with its column, and
                    // the placeholder count must equal the column count: 54 here. Adding a column
                    // means changing all three lists together. The torrent statement is repeated
                    // below, so both copies must stay in step.
                    db.execSQL("insert into downloads" +
                                    "(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, " +
                                    "speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, " +
                                    "conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, " +
                                    "maxretries, length, hidden, m3u8threadnum, ordernum, is_torrent, is_sequential, " +
                                    "file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, " +
                                    "torrent_seeders, torrent_leechers, torrent_finished, new_torrent, info_hash, " +
                                    "use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, " +
                                    "content_encoding, move_file, active_time, version) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, " +
                                    "?, ?)",
                            new Object[]{
                                    downloadInfo.getKey().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getDefaultThreads(),
                                    downloadInfo.getStatusFor(true), downloadInfo.getUsername(), DownloadUtils.encrypt(downloadInfo.getPassword()), downloadInfo.getFileType(), downloadInfo.getRangeSupport().getCode(), downloadInfo.getTimestamp(), downloadInfo.getFinishTime(), downloadInfo.isScheduled() ? 1 : 0,
                                    downloadInfo.getDownloadLimit(), downloadInfo.isDefaultFlag() ? 1 : 0, downloadInfo.isTrackable() ? 1 : 0, downloadInfo.isAutoRetry() ? 1 : 0, downloadInfo.isIgnoreSizeFlag() ? 1 : 0,
                                    downloadInfo.getMode(), downloadInfo.getStreamType(), downloadInfo.isPostConvert() ? 1 : 0, downloadInfo.getDuration(), downloadInfo.isReadyFlag() ? 1 : 0, downloadInfo.getUserAgent(), 0,
                                    downloadInfo.getReferer(), downloadInfo.getMimeType(), downloadInfo.getRetryLimit(), downloadInfo.getTotalSize(), downloadInfo.isFromCache() ? 1 : 0,
                                    downloadInfo.getRetryCountOverride(), downloadInfo.getSequenceNumber(), 1, torrent.isActive() ? 1 : 0, torrent.getPrioritiesString(),
                                    torrent.getDownloadedString(), torrent.getTrackerUrlsString(), downloadInfo.getDownloadLimit(), downloadInfo.getUploadLimit(), torrent.getTotalWasted(),
                                    torrent.getBytesLeft(), downloadInfo.getDownloadedBytes(), torrent.isEnabled() ? 1 : 0, torrent.getHash(), downloadInfo.getPriority(),
                                    downloadInfo.getPageUrl(), downloadInfo.isForceBrowser() ? 1 : 0, downloadInfo.getSourceName(), downloadInfo.getSelectedIndex(), downloadInfo.getOriginalName(),
                                    downloadInfo.getMetaInfo(), downloadInfo.isSeedingEnabled() ? 1 : 0, downloadInfo.getActiveTime(), downloadInfo.getVersion()}
                    );
                } else {
                    // This statement has 59 columns and 59 placeholders, and the array must match
                    // them in order. Torrent-only columns such as is_torrent and info_hash are
                    // left out and take whatever the table gives them.
                    db.execSQL("insert into downloads" +
                                    "(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, " +
                                    "speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, " +
                                    "conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, " +
                                    "maxretries, length, hidden, m3u8threadnum, ordernum, " +
                                    "use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, " +
                                    "content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, " +
                                    "part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, " +
                                    "ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, " +
                                    "additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields" +
                                    ") " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?)",
                            new Object[]{
                                    downloadInfo.getKey().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getDefaultThreads(),
                                    downloadInfo.getStatusFor(true), downloadInfo.getUsername(), DownloadUtils.encrypt(downloadInfo.getPassword()), downloadInfo.getFileType(), downloadInfo.getRangeSupport().getCode(), downloadInfo.getTimestamp(), downloadInfo.getFinishTime(), downloadInfo.isScheduled() ? 1 : 0,
                                    downloadInfo.getDownloadLimit(), downloadInfo.isDefaultFlag() ? 1 : 0, downloadInfo.isTrackable() ? 1 : 0, downloadInfo.isAutoRetry() ? 1 : 0, downloadInfo.isIgnoreSizeFlag() ? 1 : 0,
                                    downloadInfo.getMode(), downloadInfo.getStreamType(), downloadInfo.isPostConvert() ? 1 : 0, downloadInfo.getDuration(), downloadInfo.isReadyFlag() ? 1 : 0, downloadInfo.getUserAgent(), 0,
                                    downloadInfo.getReferer(), downloadInfo.getMimeType(), downloadInfo.getRetryLimit(), downloadInfo.getTotalSize(), downloadInfo.isFromCache() ? 1 : 0,
                                    downloadInfo.getRetryCountOverride(), downloadInfo.getSequenceNumber(),
                                    downloadInfo.getPriority(), downloadInfo.getPageUrl(), downloadInfo.isForceBrowser() ? 1 : 0, downloadInfo.getSourceName(), downloadInfo.getSelectedIndex(),
                                    downloadInfo.getOriginalName(), downloadInfo.getMetaInfo(), downloadInfo.isSeedingEnabled() ? 1 : 0, downloadInfo.getActiveTime(), downloadInfo.getTag(),
                                    downloadInfo.isSegmented() ? 1 : 0, downloadInfo.isLive() ? 1 : 0, downloadInfo.isConverting() ? 1 : 0,
                                    downloadInfo.getDisplayTotal(), downloadInfo.getEffectiveCompletedCount(), downloadInfo.getVersion(), downloadInfo.getDownloadedBytes(), downloadInfo.getThreadSummary(),
                                    downloadInfo.isIgnoreSize() ? 1 : 0, downloadInfo.getMetadataJson(), downloadInfo.isCanResume() ? 1 : 0,
                                    downloadInfo.isMirrored() ? 1 : 0, downloadInfo.getHeadersJson(), downloadInfo.isConfirmed() ? 1 : 0,
                                    downloadInfo.getInitialUrl(), downloadInfo.isNonSeekable() ? 1 : 0, downloadInfo.getResponseHeadersJson()
                            }
                    );
                }
                // The id is read back by tag after the insert so the in-memory object carries the
                // row id. The tag was stored upper-cased, so a lookup only finds the row if it
                // matches that form.
                downloadInfo.setId(getIdByTag(downloadInfo.getKey()));
                if (deleteBeforeExists) {
                    // A broadcast failure is swallowed so that a row already inserted still
                    // reports true.
                    try {
                        DownloadUtils.getContext().sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED"));
                    } catch (Throwable ignore) {}
                }
                return true;
            } else {
                // When singleRow is false and the row already exists, its return value is ignored
                // and the call returns true.
                if (hasDownload(downloadInfo.getKey())) {
                    updateDownloadInfo(downloadInfo);
                    return true;
                }
                SQLiteDatabase db = writableDatabase();
                if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
                    final Torrent torrent = downloadInfo.getTorrent();
                    // This is the same torrent insert as in the singleRow branch. The column list,
                    // placeholders and value order must stay identical to that copy.
                    db.execSQL("insert into downloads" +
                                    "(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, " +
                                    "speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, " +
                                    "conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, " +
                                    "maxretries, length, hidden, m3u8threadnum, ordernum, is_torrent, is_sequential, " +
                                    "file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, " +
                                    "torrent_seeders, torrent_leechers, torrent_finished, new_torrent, info_hash, " +
                                    "use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, " +
                                    "content_encoding, move_file, active_time, version) " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, " +
                                    "?, ?)",
                            new Object[]{
                                    downloadInfo.getKey().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getDefaultThreads(),
                                    downloadInfo.getStatusFor(true), downloadInfo.getUsername(), DownloadUtils.encrypt(downloadInfo.getPassword()), downloadInfo.getFileType(), downloadInfo.getRangeSupport().getCode(), downloadInfo.getTimestamp(), downloadInfo.getFinishTime(), downloadInfo.isScheduled() ? 1 : 0,
                                    downloadInfo.getDownloadLimit(), downloadInfo.isDefaultFlag() ? 1 : 0, downloadInfo.isTrackable() ? 1 : 0, downloadInfo.isAutoRetry() ? 1 : 0, downloadInfo.isIgnoreSizeFlag() ? 1 : 0,
                                    downloadInfo.getMode(), downloadInfo.getStreamType(), downloadInfo.isPostConvert() ? 1 : 0, downloadInfo.getDuration(), downloadInfo.isReadyFlag() ? 1 : 0, downloadInfo.getUserAgent(), 0,
                                    downloadInfo.getReferer(), downloadInfo.getMimeType(), downloadInfo.getRetryLimit(), downloadInfo.getTotalSize(), downloadInfo.isFromCache() ? 1 : 0,
                                    downloadInfo.getRetryCountOverride(), downloadInfo.getSequenceNumber(), 1, torrent.isActive() ? 1 : 0, torrent.getPrioritiesString(),
                                    torrent.getDownloadedString(), torrent.getTrackerUrlsString(), downloadInfo.getDownloadLimit(), downloadInfo.getUploadLimit(), torrent.getTotalWasted(),
                                    torrent.getBytesLeft(), downloadInfo.getDownloadedBytes(), torrent.isEnabled() ? 1 : 0, torrent.getHash(), downloadInfo.getPriority(),
                                    downloadInfo.getPageUrl(), downloadInfo.isForceBrowser() ? 1 : 0, downloadInfo.getSourceName(), downloadInfo.getSelectedIndex(), downloadInfo.getOriginalName(),
                                    downloadInfo.getMetaInfo(), downloadInfo.isSeedingEnabled() ? 1 : 0, downloadInfo.getActiveTime(), downloadInfo.getVersion()}
                    );
                } else {
                    // This is the same general insert as in the singleRow branch, with 59 columns
                    // bound by position. Any edit must be mirrored in the other copy.
                    db.execSQL("insert into downloads" +
                                    "(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, " +
                                    "speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, " +
                                    "conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, " +
                                    "maxretries, length, hidden, m3u8threadnum, ordernum, " +
                                    "use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, " +
                                    "content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, " +
                                    "part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, " +
                                    "ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, " +
                                    "additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields" +
                                    ") " +
                                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?)",
                            new Object[]{
                                    downloadInfo.getKey().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getDefaultThreads(),
                                    downloadInfo.getStatusFor(true), downloadInfo.getUsername(), DownloadUtils.encrypt(downloadInfo.getPassword()), downloadInfo.getFileType(), downloadInfo.getRangeSupport().getCode(), downloadInfo.getTimestamp(), downloadInfo.getFinishTime(), downloadInfo.isScheduled() ? 1 : 0,
                                    downloadInfo.getDownloadLimit(), downloadInfo.isDefaultFlag() ? 1 : 0, downloadInfo.isTrackable() ? 1 : 0, downloadInfo.isAutoRetry() ? 1 : 0, downloadInfo.isIgnoreSizeFlag() ? 1 : 0,
                                    downloadInfo.getMode(), downloadInfo.getStreamType(), downloadInfo.isPostConvert() ? 1 : 0, downloadInfo.getDuration(), downloadInfo.isReadyFlag() ? 1 : 0, downloadInfo.getUserAgent(), 0,
                                    downloadInfo.getReferer(), downloadInfo.getMimeType(), downloadInfo.getRetryLimit(), downloadInfo.getTotalSize(), downloadInfo.isFromCache() ? 1 : 0,
                                    downloadInfo.getRetryCountOverride(), downloadInfo.getSequenceNumber(),
                                    downloadInfo.getPriority(), downloadInfo.getPageUrl(), downloadInfo.isForceBrowser() ? 1 : 0, downloadInfo.getSourceName(), downloadInfo.getSelectedIndex(),
                                    downloadInfo.getOriginalName(), downloadInfo.getMetaInfo(), downloadInfo.isSeedingEnabled() ? 1 : 0, downloadInfo.getActiveTime(), downloadInfo.getTag(),
                                    downloadInfo.isSegmented() ? 1 : 0, downloadInfo.isLive() ? 1 : 0, downloadInfo.isConverting() ? 1 : 0,
                                    downloadInfo.getDisplayTotal(), downloadInfo.getEffectiveCompletedCount(), downloadInfo.getVersion(), downloadInfo.getDownloadedBytes(), downloadInfo.getThreadSummary(),
                                    downloadInfo.isIgnoreSize() ? 1 : 0, downloadInfo.getMetadataJson(), downloadInfo.isCanResume() ? 1 : 0,
                                    downloadInfo.isMirrored() ? 1 : 0, downloadInfo.getHeadersJson(), downloadInfo.isConfirmed() ? 1 : 0,
                                    downloadInfo.getInitialUrl(), downloadInfo.isNonSeekable() ? 1 : 0, downloadInfo.getResponseHeadersJson()
                            }
                    );
                }
                // The id is refreshed here, as in the singleRow path, before any early return.
                // Callers therefore get the id whether or not a broadcast is sent.
                downloadInfo.setId(getIdByTag(downloadInfo.getKey()));
                if (!deleteBeforeExists) {
                    return true;
                }
                try {
                    // Errors from sending the broadcast are ignored, so the insert still reports
                    // success.
                    DownloadUtils.getContext().sendBroadcast(new Intent("idm.internet.download.manager.adm.lite:ACTION_DOWNLOAD_ROW_INSERTED"));
                } catch (Throwable ignore) {}
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inserts one thread row unless a row with the same tag and thread id already exists. The call
     * is silent: it returns nothing and swallows every exception. A caller cannot tell a skipped
     * row from a failed insert from a successful one.
     */
    public void insertThread(ThreadInfo threadInfo) {
        try {
            // Thread rows are keyed by the pair of tag and thread id. A duplicate pair is a no-op,
            // not an update, so existing progress values are never overwritten here.
            if (hasThread(threadInfo.getKey(), threadInfo.getId())) {
                return;
            }
            SQLiteDatabase db = writableDatabase();
            // The 16 columns and 16 placeholders bind by position against the array below. The tag
            // is stored upper-cased, the same as in the downloads table.
            db.execSQL("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            threadInfo.getId(), threadInfo.getKey().toUpperCase(), threadInfo.getStart(), threadInfo.getEnd(), threadInfo.getFinished(), threadInfo.getLength(), threadInfo.getUrl(), threadInfo.getUriResoluted(), threadInfo.getPosition(), threadInfo.getM3u8Key(), threadInfo.getM3u8Iv(), threadInfo.getSplitFileType(), threadInfo.isHasByteRange() ? 1 : 0, threadInfo.getContentEncoding(), threadInfo.getM3u8ThreadType(), threadInfo.getM3u8RawUrl()
                    }
            );
        } catch (Exception ignore) {}
    }

    /**
     * Returns false both when no download is found for the tag and when the lookup throws. A false
     * result therefore does not prove the download exists and is unfinished.
     */
    public boolean hasCompleted(final String tag) {
        try {
            DownloadInfo info = getDownloadInfoByTag(tag);
            if (info != null) {
                // The result comes straight from the stored info. Any Throwable during the read
                // falls through to false instead of propagating.
                return info.isCompleted();
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Inserts many thread rows through batched INSERT ... SELECT ... UNION ALL statements built as
     * literal SQL, so each value goes through the append helpers rather than bound arguments.
     */
    public void insertThreads(List<ThreadInfo> threads, CancelSignal cancelSignal) {
        SQLiteDatabase db = writableDatabase();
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
            appendLongAs(sb, "id", t.getId());
            appendStringAs(sb, "tag", t.getKey());
            appendLongAs(sb, "start", t.getStart());
            appendLongAs(sb, "end", t.getEnd());
            appendLongAs(sb, "finished", t.getFinished());
            appendLongAs(sb, "length", t.getLength());
            appendStringAs(sb, "uri", t.getUrl());
            appendStringAs(sb, "uri_resoluted", t.getUriResoluted());
            appendLongAs(sb, "position", t.getPosition());
            appendStringAs(sb, "m3u8key", t.getM3u8Key());
            appendStringAs(sb, "m3u8iv", t.getM3u8Iv());
            appendLongAs(sb, "split_file_type", t.getSplitFileType());
            appendBooleanAs(sb, "has_byte_range", t.isHasByteRange());
            appendStringAs(sb, "content_encoding", t.getContentEncoding());
            appendLongAs(sb, "m3u8_thread_type", t.getM3u8ThreadType());
            appendStringAsColumn(sb, "m3u8_raw_url", t.getM3u8RawUrl(), false);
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
        SQLiteDatabase db = writableDatabase();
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
                appendLongAs(sb, "id", t.getId());
                appendStringAs(sb, "tag", tag);
                appendLongAs(sb, "start", t.getStart());
                appendLongAs(sb, "end", t.getEnd());
                appendLongAs(sb, "finished", t.getFinished());
                appendLongAs(sb, "length", t.getLength());
                appendStringAs(sb, "uri", t.getUrl());
                appendStringAs(sb, "uri_resoluted", t.getUriResoluted());
                appendLongAs(sb, "position", t.getPosition());
                appendStringAs(sb, "m3u8key", t.getM3u8Key());
                appendStringAs(sb, "m3u8iv", t.getM3u8Iv());
                appendLongAs(sb, "split_file_type", t.getSplitFileType());
                appendBooleanAs(sb, "has_byte_range", t.isHasByteRange());
                appendStringAs(sb, "content_encoding", t.getContentEncoding());
                appendLongAs(sb, "m3u8_thread_type", t.getM3u8ThreadType());
                appendStringAsColumn(sb, "m3u8_raw_url", t.getM3u8RawUrl(), false);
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
        if (DownloadUtils.isNullOrEmpty(infoHash)) {
            return false;
        }
        boolean has = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = readableDatabase();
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
            closeQuietly(cursor);
        }
        return has;
    }

    /**
     * True when the tag has at least one thread row with a non-empty m3u8key; the match is
     * case-insensitive through upper().
     */
    public boolean hasM3u8Key(String tag) {
        SQLiteDatabase db = this.readableDatabase();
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
            this.closeQuietly(cursor);
        }
    }

    /**
     * Case-insensitive check for any download with this info hash; empty input and query failures
     * both give false.
     */
    public boolean hasInfoHash(String infoHash) {
        if (DownloadUtils.isNullOrEmpty(infoHash)) {
            return false;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = readableDatabase();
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
            closeQuietly(cursor);
        }
    }

    /**
     * Inserts one thread with bound arguments, storing the tag upper-cased and the boolean as 1 or
     * 0, then refreshes the download's active_time when dlInfo carries a positive value.
     */
    public void insertThread(ThreadInfo threadInfo, DownloadInfo dlInfo) {
        try {
            SQLiteDatabase db = writableDatabase();
            db.execSQL(
                    "insert into " +
                            "threads" +
                            "(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            threadInfo.getId(),
                            threadInfo.getKey().toUpperCase(),
                            threadInfo.getStart(),
                            threadInfo.getEnd(),
                            threadInfo.getFinished(),
                            threadInfo.getLength(),
                            threadInfo.getUrl(),
                            threadInfo.getUriResoluted(),
                            threadInfo.getPosition(),
                            threadInfo.getM3u8Key(),
                            threadInfo.getM3u8Iv(),
                            threadInfo.getSplitFileType(),
                            threadInfo.isHasByteRange() ? 1 : 0,
                            threadInfo.getContentEncoding(),
                            threadInfo.getM3u8ThreadType(),
                            threadInfo.getM3u8RawUrl()
                    });
            // A value of zero or less is taken as not set, so active_time is left unchanged.
            if (dlInfo != null && dlInfo.getActiveTime() > 0L) {
                String sql = "update " +
                        "downloads" +
                        " set active_time = ? where upper(tag) = ?";
                db.execSQL(
                        sql,
                        new Object[]{
                                dlInfo.getActiveTime(),
                                dlInfo.getKey().toUpperCase(),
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
        SQLiteDatabase db = readableDatabase();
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
            closeQuietly(cursor);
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
            SQLiteDatabase db = readableDatabase();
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
            closeQuietly(cursor);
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
            SQLiteDatabase db = readableDatabase();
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
            closeQuietly(cursor);
        }
        return map;
    }

    // Returns the download with the given info hash whose tag differs from the given one, or null.
    public DownloadInfo findActiveTorrent(String infoHash, String tag) {
        if (DownloadUtils.isEmpty(infoHash)) {
            return null;
        }

        Cursor cursor = null;
        String query = "select * from downloads where upper(info_hash) = ? and upper(tag) <> ?";

        try {
            // Both values are upper-cased so the comparison is case-insensitive on each side; tag
            // must be non-null or this throws, which the outer catch turns into a null result.
            String[] values = new String[] { infoHash.toUpperCase(), tag.toUpperCase() };

            cursor = writableDatabase().rawQuery(query, values);

            // Only the first matching row is used; with several matches the rest are ignored.
            if (cursor.moveToNext()) {
                DownloadInfo d = new DownloadInfo();

                d.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                d.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                d.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                d.setFolder(cursor.getString(cursor.getColumnIndex("path")));
                d.setFileName(cursor.getString(cursor.getColumnIndex("name")));
                d.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                d.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
                // Auto start is derived from the object's own auto start state, not from a column
                // of this row.
                d.setResumable(d.getRangeSupport() == TriState.YES ? true : false);
                // The stored password is decrypted before being set; the user name is used as
                // stored.
                d.applyCredentials(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                d.setFileType(cursor.getInt(cursor.getColumnIndex("type")));
                d.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
                d.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));
                d.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1 ? true : false);
                d.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                d.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                d.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1 ? true : false);
                d.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1 ? true : false);
                d.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1 ? true : false);
                d.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                d.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                d.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
                d.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
                d.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1 ? true : false);
                d.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                d.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));
                d.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                d.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1 ? true : false);
                d.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                d.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                d.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1 ? true : false);
                d.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1 ? true : false);
                d.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1 ? true : false);
                d.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1 ? true : false);
                d.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                d.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                d.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1 ? true : false);
                d.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1 ? true : false);
                d.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                d.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                d.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
                d.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                d.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                d.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                d.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1 ? true : false);
                d.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1 ? true : false);
                d.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1 ? true : false);
                d.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                // The column name is spelled this way in the schema and must match it exactly.
                d.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                d.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                d.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1 ? true : false);
                d.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                d.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1 ? true : false);
                d.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1 ? true : false);
                d.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                d.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1 ? true : false);
                d.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                d.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1 ? true : false);
                d.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                if (d.isCompleted()) {
                    d.setStatus(171);
                } else if (d.isPostProcessState(true,false)) {
                    d.setStatus(145);
                } else if (d.isStoppedFamily()) {
                    d.setStatus(0);
                }

                d.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));

                boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                // Torrent rows are expanded only when torrent support is enabled; otherwise the
                // row loads as a plain download with the generic fields above.
                if (isTorrent && DownloadUtils.isTorrentEnabled()) {
                    try {
                        Torrent t = new Torrent();

                        t.setEnabled(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        t.setHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                        d.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));
                        d.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        // Torrent downloads use fixed settings here (one thread, resume supported,
                        // auto start, retry with zero max retries, type 8) that replace the values
                        // read from the generic columns.
                        d.setDefaultThreads(1, true);
                        d.setRangeSupported(true);
                        d.setAutoStart(true);
                        d.setRetryLimit(0);
                        d.setRetry(true);
                        d.setFileType(8);
                        t.setActive(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        t.setTotalDownloaded(0);
                        t.setUploadRate(0);
                        t.setAvailability(0);
                        t.setFinished(false);
                        t.setTotalWasted(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        t.setBytesLeft(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        add_torrent_params p = null;

                        if (!DownloadUtils.isEmpty(t.getBaseName())) {

                            byte[] data = new StorageFile(t.getBaseName()).readBytes();

                            if (data != null) {
                                error_code ec = new error_code();

                                // Resume data is read only when a resume file path is set and the
                                // file yields bytes; any error code other than zero discards the
                                // parsed params, so trackers and upload statistics then come from
                                // the torrent file or are left unset.
                                p = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);

                                if (ec.value() != 0) {
                                    p = null;
                                }
                            }
                        }

                        Priority[] priorities = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                        long[] progresses = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                        if (!DownloadUtils.isEmpty(t.getDirPath()) && new File(t.getDirPath()).exists()) {
                            TorrentInfo ti = new TorrentInfo(new File(t.getDirPath()));

                            t.setComment(ti.comment());
                            // The creation date from the torrent info is in seconds and is scaled
                            // to milliseconds, e.g. 1500000000 becomes 1500000000000.
                            t.setTotalSize(ti.creationDate() * 1000);
                            t.setTotalPieces(ti.numPieces());
                            t.setTotalBytes(ti.pieceLength());

                            TorrentFile[] files = new TorrentFile[ti.numFiles()];

                            FileStorage fs = ti.files();

                            for (int i = 0; i < ti.numFiles(); i++) {
                                long progress = 0;

                                // Stored progress and priority arrays may be shorter than the file
                                // count or absent; missing entries fall back to zero progress and
                                // Priority.NORMAL.
                                if (progresses != null && i < progresses.length) {
                                    progress = progresses[i];
                                }

                                Priority priority = Priority.NORMAL;

                                if (priorities != null && i < priorities.length) {
                                    priority = priorities[i];
                                }

                                files[i] = new TorrentFile(i, fs.fileName(i), fs.filePath(i), progress, fs.fileSize(i), priority);
                            }

                            Tracker[] trackers = null;

                            // Trackers stored in the resume data take precedence over those listed
                            // in the torrent file; each tracker is built with the same fixed
                            // values 3 and "".
                            if (p != null) {// If resume data was read
                                string_vector v = p.get_trackers();
                                int size = (int) v.size();

                                trackers = new Tracker[size];

                                for (int i = 0; i < size; i++) {
                                    trackers[i] = new Tracker(v.get(i), 3, "");
                                }
                            } else {
                                ArrayList<AnnounceEntry> trackersList = ti.trackers();
                                int size = trackersList.size();

                                trackers = new Tracker[size];

                                for (int i = 0; i < size; i++) {
                                    trackers[i] = new Tracker(trackersList.get(i).url(), 3, "");
                                }
                            }

                            t.setFiles(files);
                            t.setTrackers(trackers);
                        }

                        if (p != null) {
                            t.setTotalUploaded(p.getTotal_uploaded());
                            t.setTimeElapsed(p.getActive_time());
                            t.setBytesDone(p.getSeeding_time());
                            t.setDonePieces(p.getHave_pieces().count());
                        }

                        if (d.getDownloadedBytes() > 0) {
                            // Downloaded bytes were set to zero above, so this ratio is always 0.0
                            // here; the length check avoids dividing by zero.
                            t.setShareRatio(t.getTotalUploaded() / (double) d.getDownloadedBytes());
                        }

                        ArrayList<Tracker> newTrackers = DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers")));
                        t.setTrackerUrls(trackerUrls(newTrackers));

                        d.setTorrent(t);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, DownloadUtils.buildLogMessage(e.getMessage(), e.toString()));
                    }
                }

                int state = cursor.getInt(cursor.getColumnIndex("state"));
                d.setStatus(state);

                // A torrent whose finished size differs from its length is treated as state 106
                long length = cursor.getLong(cursor.getColumnIndex("length"));
                long torrentFinished = cursor.getLong(cursor.getColumnIndex("torrent_finished"));

                if (length > 0 && length != torrentFinished) {
                    // The check uses the length and torrent_finished columns for every row,
                    // torrent or not, and it only changes the local value passed to the status
                    // choice below; setState above has already received the stored value.
                    state = 106;
                }

                // This status assignment always runs last, so it overrides the status chosen
                // earlier from isCompleted, hasState and isIdle; any row ends with status 141 or
                // 140.
                if (state == 105 || state == 135) {
                    d.setStatus(141);
                } else {
                    d.setStatus(140);
                }

                d.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);

                return d;

            }
        } catch (final Exception ex) {
            // A failed read yields no result
        } finally {
            // The cursor is closed on every path, including the early return of a found row.
            closeQuietly(cursor);
        }

        return null;
    }

    public List<DownloadInfo> getSecureDownloads() {
        List<DownloadInfo> infos = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Only non-torrent rows with secure_uri = 1 are returned, and any row whose state is
            // 105 is left out. Each column is read by name, so a column missing from the table
            // makes getColumnIndex return -1 and the read throws.
            cursor = readableDatabase().rawQuery("select * from downloads where is_torrent <> 1 and secure_uri == 1 and state" +
                    " <> ?", new String[]{String.valueOf(105)});

            while (cursor.moveToNext()) {
                DownloadInfo di = new DownloadInfo();

                di.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                di.setKey(cursor.getString(cursor.getColumnIndex("tag")));
                di.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                di.setFolder(cursor.getString(cursor.getColumnIndex("path")));
                di.setFileName(cursor.getString(cursor.getColumnIndex("name")));
                di.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                di.setRangeSupportCode(cursor.getInt(cursor.getColumnIndex("resume")));
                di.setResumable(di.getRangeSupport() == TriState.YES);
                // The stored state is set first; the checks further down may replace it, and the
                // call below reads values that are already set.
                di.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
                di.setSubStatus(di.getStatus());
                di.applyCredentials(cursor.getString(cursor.getColumnIndex("user")),
                        DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
                di.setFileType(cursor.getInt(cursor.getColumnIndex("type")));
                di.parseTimestamp(cursor.getString(cursor.getColumnIndex("addedon")));
                di.parseFinishTime(cursor.getString(cursor.getColumnIndex("completedon")));
                di.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                di.setDownloadLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                di.setUploadLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                di.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                di.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                di.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                di.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                di.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                di.setMimeType(cursor.getString(cursor.getColumnIndex("contenttype")));
                di.setRetryLimit(cursor.getInt(cursor.getColumnIndex("maxretries")));
                di.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                di.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                di.setSequenceNumber(cursor.getInt(cursor.getColumnIndex("ordernum")));
                di.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                di.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                di.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                di.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                di.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                di.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                di.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                di.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                di.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                di.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                di.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                di.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                di.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                di.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                di.setPageUrl(cursor.getString(cursor.getColumnIndex("referer_orig")));
                di.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                di.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                di.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                di.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                di.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                di.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                di.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                di.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                di.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                di.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                di.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                di.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                di.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                di.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                di.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                di.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                di.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                di.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                // This copies a value derived from fields set above, so it has to stay after them.
                di.setMaxThreads(di.getTotalCount());
                di.setThreadProgress(DownloadUtils.parseThreadPercents(cursor.getString(cursor.getColumnIndex("thread_percents"))));


                // These checks may replace the stored state with 171, 145 or 0, tried in that
                // order. The first one that holds wins, and if none holds the state from the
                // column is kept.
                if (di.isCancelable()) {
                    di.setStatus(171);
                } else if (di.isPostProcessState(true, false)) {
                    di.setStatus(145);
                } else if (di.isStoppedFamily()) {
                    di.setStatus(0);
                }

                di.setTotalSize(cursor.getLong(cursor.getColumnIndex("length")));

                // A finished stream of known size counts all of it as downloaded. Otherwise the
                // torrent_finished column is used.
                if (di.isSegmented() && di.isCompleted() && di.getTotalSize() > 0) {
                    di.setDownloaded(di.getTotalSize());
                } else {
                    di.setDownloaded(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                }

                di.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);

                infos.add(di);
            }
        } finally {
            // The cursor is closed even if reading a row throws, but the exception still reaches
            // the caller.
            closeQuietly(cursor);
        }

        return infos;
    }

    public long getSiteSettingsId(String domain) {
        // Returns -1 both for an empty domain and for a domain with no row, so callers cannot tell
        // the two apart.
        if (DownloadUtils.isEmpty(domain)) {
            return -1;
        }

        Cursor cursor = null;

        try {
            cursor = readableDatabase().rawQuery("select _id from site_settings where domain = ? limit 1", new String[]{domain});

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            closeQuietly(cursor);
        }

        return -1;
    }

    public Map<String, WebsiteSettingsInfo> getWebsiteSettings() {
        Cursor cursor = null;

        try {
            cursor = readableDatabase().rawQuery("select * from site_settings", null);
            // The map is sized to the row count. It is keyed by domain, so if several rows share a
            // domain, the last one read replaces the earlier ones.
            Map<String, WebsiteSettingsInfo> data = new HashMap<>(cursor.getCount());

            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                WebsiteSettingsInfo wsi = new WebsiteSettingsInfo();

                wsi.setTitle(domain);
                wsi.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                wsi.setMask(cursor.getLong(cursor.getColumnIndex("features")));
                wsi.setFlags(cursor.getLong(cursor.getColumnIndex("one_bit_store")));
                wsi.setValuesLow(cursor.getLong(cursor.getColumnIndex("four_bit_store")));
                wsi.setValuesHigh(cursor.getLong(cursor.getColumnIndex("four_bit_store1")));
                wsi.setDescription(cursor.getString(cursor.getColumnIndex("useragent")));
                wsi.setPrimaryText(cursor.getString(cursor.getColumnIndex("additional_extensions")));
                wsi.setSecondaryText(cursor.getString(cursor.getColumnIndex("additional_contenttypes")));

                data.put(domain, wsi);
            }

            return data;
        } catch (Exception e) {
            return new HashMap<>(0);
        } finally {
            closeQuietly(cursor);
        }
    }

    public void deleteRecentFolder(String path) {
        SQLiteDatabase db;

        try {
            db = writableDatabase();
            // Both sides are uppercased, so the match ignores case. A null path throws inside the
            // try and is swallowed, so nothing is deleted.
            db.execSQL("delete from recent_folders where upper(path) = ?", new Object[]{path.toUpperCase()});
        } catch (Throwable e) {}
    }

    public void deleteWebsiteDownloadLimit(String domain) {
        SQLiteDatabase db = null;

        try {
            if (DownloadUtils.isEmpty(domain)) {
                return;
            }

            db = writableDatabase();
            // Only the column is lowercased; the argument is bound as given, so it matches only
            // when passed in lower case.
            db.execSQL("delete from website_download_limit where lower(domain) = ?", new Object[]{domain});
        } catch (Exception e) {}

        // This runs even if the delete failed, but not for an empty domain, because that return
        // skips it.
        DownloadUtils.markSiteSettingsDirty(true);
    }

    public void clearHostWhitelist() {
        try {
            SQLiteDatabase db = writableDatabase();

            db.delete("host_whitelist", null, null);
            // Clearing the sqlite_sequence row restarts the AUTOINCREMENT ids for this table.
            db.execSQL("delete from sqlite_sequence where name='host_whitelist'");
        } catch (Exception e) {}
    }

    public void clearNewTrackers(DownloadInfo di) {
        if (di == null) {
            return;
        }

        try {
            writableDatabase().execSQL("update downloads set new_trackers = '' where upper(tag) = ?", new Object[]{di.getKey().toUpperCase()});
        } catch (Exception e) {}
    }

    /**
     * Passing a db lets the caller run this inside its own transaction; null falls back to the
     * writable database. An id of 0 or less does nothing.
     */
    public final void deleteSiteSettingsById(SQLiteDatabase db, long id) throws Exception {
        if (id <= 0) {
            return;
        }

        if (db == null) {
            db = writableDatabase();
        }

        db.execSQL("delete from site_settings where _id = ?", new Object[]{id});
    }

    public final void deleteSiteSettingsByDomain(SQLiteDatabase db, String domain) throws Exception {
        if (DownloadUtils.isEmpty(domain)) {
            return;
        }

        if (db == null) {
            db = writableDatabase();
        }

        db.execSQL("delete from site_settings where domain = ?", new Object[]{domain});
    }

    public void clearWebsiteDownloadLimit() throws Exception {
        SQLiteDatabase db = writableDatabase();

        db.delete("website_download_limit", null, null);
        // The flag is set only after the delete succeeds. A failure resetting the sequence
        // afterwards is ignored.
        DownloadUtils.markSiteSettingsDirty(true);

        try {
            db.execSQL("delete from sqlite_sequence where name='website_download_limit'");
        } catch (Exception ignore) {}
    }

    public void deleteHostWhitelistEntry(HostEntry he) {
        SQLiteDatabase db = writableDatabase();

        // Rows are matched by id or by host, so this can delete more than one row.
        db.execSQL("delete from host_whitelist where _id = ? or host = ?",
                new Object[]{he.getId(), he.getHost()});
    }

    public void deleteDomainPartLimit(String domain) throws Exception {
        if (DownloadUtils.isEmpty(domain)) {
            return;
        }

        writableDatabase().execSQL("delete from domain_part_limit where domain = ?", new Object[]{domain});
        // The dirty flag is not set when the delete throws, because the exception propagates
        // first.
        DownloadUtils.markDomainPartDirty(true);
    }

    public void clearDomainPartLimit() throws Exception {
        SQLiteDatabase db = writableDatabase();

        db.delete("domain_part_limit", null, null);
        DownloadUtils.markDomainPartDirty(true);

        try {
            db.execSQL("delete from sqlite_sequence where name='domain_part_limit'");
        } catch (Exception ignore) {}
    }

    public void deleteHostSource(HostEntry he) {
        SQLiteDatabase db = writableDatabase();

        db.execSQL("delete from host_sources where _id = ? or host = ?",
                new Object[]{he.getId(), he.getHost()});
    }

    public void deleteHostWhitelistEntries(Collection<HostEntry> his) {
        if (his == null || his.size() == 0) {
            return;
        }

        SQLiteDatabase db = writableDatabase();
        // Sets drop duplicate ids and hosts, so each value is bound only once.
        Set<String> ids = new HashSet<>(his.size());
        Set<String> hosts = new HashSet<>(his.size());

        for (HostEntry he : his) {
            if (he == null) {
                continue;
            }

            ids.add(String.valueOf(he.getId()));

            // delete in batches so the number of bound arguments stays small
            if (ids.size() > 99) {
                db.delete("host_whitelist", DownloadUtils.buildInClause("_id", ids.size()), ids.toArray(new String[0]));
                ids.clear();
            }

            // Empty hosts are never added, so rows are matched only by their id.
            if (!TextUtils.isEmpty(he.getHost())) {
                hosts.add(he.getHost());
            }

            if (hosts.size() > 99) {
                db.delete("host_whitelist", DownloadUtils.buildInClause("host", hosts.size()), hosts.toArray(new String[0]));
                hosts.clear();
            }
        }

        // This flushes whatever is left after the last full batch.
        if (ids.size() > 0) {
            db.delete("host_whitelist", DownloadUtils.buildInClause("_id", ids.size()), ids.toArray(new String[0]));
            ids.clear();
        }

        if (hosts.size() > 0) {
            db.delete("host_whitelist", DownloadUtils.buildInClause("host", hosts.size()), hosts.toArray(new String[0]));
            hosts.clear();
        }
    }

    public void deleteHostsFile(int id, String hostFile) {
        SQLiteDatabase db = null;

        try {
            db = writableDatabase();
            db.execSQL("delete from hosts_files where _id = ? or file_name = ?", new Object[]{id, hostFile});
        } catch (Exception e) {}
    }

    public void deleteSavedPage(int id) {
        SQLiteDatabase db = null;

        try {
            db = writableDatabase();
            db.execSQL("delete from saved_pages where _id = ?", new Object[]{id});
        } catch (Exception e) {}
    }

    public void deleteBannerDetails(Set<Long> ids) {
        try {
            if (ids == null || ids.size() == 0) {
                return;
            }

            // The IN clause gets one placeholder per id, so the clause and the argument array must
            // have the same size.
            writableDatabase().execSQL(TextUtils.concat("delete from banner_details where "
                    , DownloadUtils.buildInClause("id", ids.size())).toString(), ids.toArray(new Long[0]));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void deleteFilterSource(DownloadRecord2 dr2) {
        // Manual sources and entries without a uuid are never deleted here.
        if (dr2 == null || TextUtils.isEmpty(dr2.getUuid()) || dr2.getType() == FilterSourceType.MANUAL.getValue()) {
            return;
        }

        writableDatabase().delete("adblocker_filter_source_details", "uuid = ?", new String[]{dr2.getUuid()});
    }

    public void clearCredentials() throws Exception {
        SQLiteDatabase db = writableDatabase();

        db.delete("credentials", null, null);
        // The flag is set only when the delete succeeds; a failure resetting the sequence
        // afterwards is ignored.
        DownloadUtils.markCredentialsDirty(true);

        try {
            db.execSQL("delete from sqlite_sequence where name='credentials'");
        } catch (Exception ignore) {}
    }

    public void deleteCredentials(String domain) {
        SQLiteDatabase db = null;

        try {
            if (DownloadUtils.isEmpty(domain)) {
                return;
            }

            db = writableDatabase();
            db.execSQL("delete from credentials where lower(domain) = ?", new Object[]{domain});
        } catch (Exception e) {}

        // This also runs when the delete failed, but not for an empty domain.
        DownloadUtils.markCredentialsDirty(true);
    }

    public void saveIncognitoTabs(List<BrowserTab> tabs) {
        // An empty or null list returns before the delete, so the stored tabs are kept rather than
        // cleared.
        if (tabs == null || tabs.size() == 0) {
            return;
        }

        SQLiteDatabase db = writableDatabase();
        boolean inTrans = false;

        // If the caller already has a transaction open, this method joins it and leaves commit and
        // rollback to the caller. It only ends a transaction it began itself.
        if (!db.inTransaction()) {
            db.beginTransaction();
            inTrans = true;
        }

        try {
            // All stored rows are replaced, so the table ends up holding exactly the tabs passed
            // in, minus data: URLs.
            db.delete("incognito_browser_tab_urls", null, null);

            for (BrowserTab tab : tabs) {
                // Tabs whose URL starts with data: are not stored.
                if (DownloadUtils.startsWith(tab.getUrl(), "data:")) {
                    continue;
                }

                db.execSQL("insert into incognito_browser_tab_urls(tab_id, url, title, d_mode, order_id) values(?, ?, ?, ?, ?)",
                        new Object[]{tab.getTabId(), tab.getUrl(), tab.getTitle(), tab.isPrivate() ? 1 : 0, tab.getOrderId()});
            }

            if (inTrans) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTrans) {
                db.endTransaction();
            }
        }
    }

    public void deleteSiteSettingsByDomainNoDb(String domain) throws Exception {
        deleteSiteSettingsByDomain(null, domain);
    }

    public void clearFilterSources() {
        SQLiteDatabase db = writableDatabase();
        boolean inTrans = false;

        if (!db.inTransaction()) {
            db.beginTransaction();
            inTrans = true;
        }

        try {
            db.delete("adblocker_filter_source_details", null, null);
            // This runs in the same transaction as the delete, so the two take effect together.
            insertDefaultSources(db);

            if (inTrans) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTrans) {
                db.endTransaction();
            }
        }
    }

    public void updateDownloadState(String tag, int state) {
        try {
            SQLiteDatabase db = writableDatabase();

            // The tag is uppercased on both sides, so the match ignores case.
            db.execSQL("update downloads set state = ? where upper(tag) = ?", new Object[] {
                    state, tag.toUpperCase() });
        } catch (Exception e) {}
    }

    public void updateThreadFinished(String tag, int id, long finished, long activeTime) {
        try {
            SQLiteDatabase db = writableDatabase();

            db.execSQL("update threads set finished = ? where upper(tag) = ? and id = ? ", new Object[] {
                    finished, tag.toUpperCase(), id });

            // active_time is written only when it is above zero, so a 0 leaves the stored value
            // unchanged.
            if (activeTime > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[] {
                   activeTime, tag.toUpperCase() });
            }
        } catch (Exception e) {}
    }

    public void swapBrowserTabOrder(int firstId, int secondId) {
        try {
            SQLiteDatabase db = writableDatabase();
            Map<Integer, Integer> orderIds = getBrowserTabOrders(db, String.valueOf(firstId), String.valueOf(secondId));

            // The swap happens only when both tabs are found; otherwise nothing is written.
            if (orderIds.size() == 2) {
                // The second tab takes the first tab's order_id and the first takes the second's.
                db.execSQL("update browser_tab_urls set order_id = ? where tab_id = ?",
                        new Object[]{orderIds.get(firstId), secondId});
                db.execSQL("update browser_tab_urls set order_id = ? where tab_id = ?",
                        new Object[]{orderIds.get(secondId), firstId});
            }
        } catch (Throwable e) {}
    }


    /**
     * Writes every stored column of one download row, chosen by tag. Does nothing for null, and
     * any database failure is swallowed, so callers get no signal that the row was not written.
     */
    public void updateDownloadInfo(DownloadInfo downloadInfo) {

        if (downloadInfo == null) return;


        try {

            SQLiteDatabase database = this.writableDatabase();

            // The torrent branch runs only when both the download's own check and the global
            // torrent setting are true. Otherwise the row is written as a normal download with
            // is_torrent forced to 0.
            if (downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()) {

                Torrent torrent = downloadInfo.getTorrent();

                // The bound array is positional. Each value must stay in the same order as the "?"
                // placeholders, so adding or moving a column means editing both lists together.
                // addedon and completedon keep any stored value longer than one character, so only
                // an empty or one-character value is overwritten.
                database.execSQL("update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, type = ?, " +
                        "resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, " +
                        "wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, special_type = ?, conversion_needed = ?, " +
                        "runtime = ?, use_uuid4_parts = ?, useragent = ?, usesaf = ?, referer = ?, contenttype = ?, " +
                        "maxretries = ?, threadnum = ?, length = ?, hidden = ?, m3u8threadnum = ?, ordernum = ?, " +
                        "is_torrent = ?, is_sequential = ?, file_priorities = ?, file_progress = ?, new_trackers = ?, " +
                        "torrent_down_limit = ?, torrent_up_limit = ?, torrent_seeders = ?, torrent_leechers = ?, " +
                        "torrent_finished = ?, new_torrent = ?, info_hash = ?, use_referer = ?, referer_orig = ?, " +
                        "use_db_resume = ?, cookies = ?, thread_count_user = ?, original_name = ?, content_encoding = ?, " +
                        "move_file = ?, active_time = ?, version = ? where upper(tag) = ?",
                        new Object[]{downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getStatusFor(true), downloadInfo.getUsername(),
                                DownloadUtils.encrypt(downloadInfo.getPassword()), downloadInfo.getFileType(), downloadInfo.getRangeSupport().getCode(),
                                downloadInfo.getTimestamp(), downloadInfo.getFinishTime(), downloadInfo.isScheduled() ? 1 : 0, downloadInfo.getDownloadLimit(), downloadInfo.isDefaultFlag() ? 1 : 0,
                                downloadInfo.isTrackable() ? 1 : 0, downloadInfo.isAutoRetry() ? 1 : 0, downloadInfo.isIgnoreSizeFlag() ? 1 : 0, downloadInfo.getMode(),
                                downloadInfo.getStreamType(), downloadInfo.isPostConvert() ? 1 : 0, downloadInfo.getDuration(), downloadInfo.isReadyFlag() ? 1 : 0,
                                downloadInfo.getUserAgent(), 0, downloadInfo.getReferer(), downloadInfo.getMimeType(), downloadInfo.getRetryLimit(), downloadInfo.getDefaultThreads(),
                                downloadInfo.getTotalSize(), downloadInfo.isFromCache() ? 1 : 0, downloadInfo.getRetryCountOverride(), downloadInfo.getSequenceNumber(),
                                1, torrent.isActive() ? 1 : 0, torrent.getPrioritiesString(), torrent.getDownloadedString(), torrent.getTrackerUrlsString(),
                                downloadInfo.getDownloadLimit(), downloadInfo.getUploadLimit(),
                                torrent.getTotalWasted(), torrent.getBytesLeft(), downloadInfo.getDownloadedBytes(), torrent.isEnabled() ? 1 : 0, torrent.getHash(),
                                downloadInfo.getPriority(), downloadInfo.getPageUrl(), downloadInfo.isForceBrowser() ? 1 : 0, downloadInfo.getSourceName(),
                                downloadInfo.getSelectedIndex(), downloadInfo.getOriginalName(), downloadInfo.getMetaInfo(), downloadInfo.isSeedingEnabled() ? 1 : 0,
                                downloadInfo.getActiveTime(), downloadInfo.getVersion(), downloadInfo.getKey().toUpperCase()});

            } else { //update a normal (non-torrent) download

                // When both checks hold, a value is copied into the download before the update, so
                // the row written below includes it.
                if (downloadInfo.isSecondaryMode() && downloadInfo.isCompleted()) {
                    downloadInfo.setTotalSize(downloadInfo.getDownloadedBytes());
                }

                // Same rules as the torrent update: positional parameters, addedon and completedon
                // kept once set, and the tag matched upper-cased. is_torrent is a literal 0 here
                // rather than a bound value.
                database.execSQL("update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, " +
                        "type = ?, resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, " +
                        "wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, " +
                        "special_type = ?, conversion_needed = ?, runtime = ?, use_uuid4_parts = ?, useragent = ?, " +
                        "usesaf = ?, referer = ?, contenttype = ?, maxretries = ?, threadnum = ?, length = ?, hidden = ?, " +
                        "m3u8threadnum = ?, ordernum = ?, is_torrent = 0, use_referer = ?, referer_orig = ?, use_db_resume = ?, cookies = ?, " +
                        "thread_count_user = ?, original_name = ?, content_encoding = ?, move_file = ?, active_time = ?, " +
                        "audio_uri = ?, is_m3u8 = ?, is_m3u8_encrypted = ?, is_split_type = ?, part_count = ?, " +
                        "m3u8_percent_completeion = ?, version = ?, torrent_finished = ?, thread_percents = ?, ffmpeg_concat_required = ?, identifier = ?, " +
                        "ffmpeg_concat_required_audio = ?, ffmpeg_concat_required_video = ?, additional_headers = ?, " +
                        "m3u8_key_req = ?, initial_url = ?, secure_uri = ?, additional_fields = ? where upper(tag) = ?",
                        new Object[]{downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getStatusFor(true),
                                downloadInfo.getUsername(), DownloadUtils.encrypt(downloadInfo.getPassword()), downloadInfo.getFileType(),
                                downloadInfo.getRangeSupport().getCode(), downloadInfo.getTimestamp(), downloadInfo.getFinishTime(), downloadInfo.isScheduled() ? 1 : 0,
                                downloadInfo.getDownloadLimit(), downloadInfo.isDefaultFlag() ? 1 : 0, downloadInfo.isTrackable() ? 1 : 0, downloadInfo.isAutoRetry() ? 1 : 0,
                                downloadInfo.isIgnoreSizeFlag() ? 1 : 0, downloadInfo.getMode(), downloadInfo.getStreamType(), downloadInfo.isPostConvert() ? 1 : 0,
                                downloadInfo.getDuration(), downloadInfo.isReadyFlag() ? 1 : 0, downloadInfo.getUserAgent(), 0, downloadInfo.getReferer(), downloadInfo.getMimeType(),
                                downloadInfo.getRetryLimit(), downloadInfo.getDefaultThreads(), downloadInfo.getTotalSize(), downloadInfo.isFromCache() ? 1 : 0,
                                downloadInfo.getRetryCountOverride(), downloadInfo.getSequenceNumber(), downloadInfo.getPriority(), downloadInfo.getPageUrl(), downloadInfo.isForceBrowser() ? 1 : 0,
                                downloadInfo.getSourceName(), downloadInfo.getSelectedIndex(), downloadInfo.getOriginalName(), downloadInfo.getMetaInfo(), downloadInfo.isSeedingEnabled() ? 1 : 0,
                                downloadInfo.getActiveTime(), downloadInfo.getTag(), downloadInfo.isSegmented() ? 1 : 0, downloadInfo.isLive() ? 1 : 0, downloadInfo.isConverting() ? 1 : 0,
                                downloadInfo.getDisplayTotal(), downloadInfo.getEffectiveCompletedCount(), downloadInfo.getVersion(), downloadInfo.getDownloadedBytes(), downloadInfo.getThreadSummary(),
                                downloadInfo.isIgnoreSize() ? 1 : 0, downloadInfo.getMetadataJson(), downloadInfo.isCanResume() ? 1 : 0, downloadInfo.isMirrored() ? 1 : 0,
                                downloadInfo.getHeadersJson(), downloadInfo.isConfirmed() ? 1 : 0, downloadInfo.getInitialUrl(), downloadInfo.isNonSeekable() ? 1 : 0,
                                downloadInfo.getResponseHeadersJson(), downloadInfo.getKey().toUpperCase()});
            }


        } catch (Exception e) {

        }


    }


    /**
     * Updates one thread row, keyed by tag (case-insensitive) and id, and optionally stamps the
     * parent download. Failures are swallowed.
     */
    public void updateThread(String tag, int id, long finished, long end, long length, String uri, String uri_resoluted,
                             long position, String m3u8key, String m3u8iv, int split_file_type, boolean has_byte_range,
                             String content_encoding, long activeTime, int m3u8_thread_type, String m3u8_raw_url) {


        try {

            SQLiteDatabase database = this.writableDatabase();

            // has_byte_range is stored as 1 or 0. tag must be non-null, or toUpperCase throws and
            // the whole call becomes a silent no-op.
            database.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, " +
                    "m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, " +
                    "m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ",
                    new Object[]{finished, end, length, uri, uri_resoluted, position, m3u8key, m3u8iv,
                            split_file_type, has_byte_range ? 1 : 0, content_encoding, m3u8_thread_type,
                            m3u8_raw_url, tag.toUpperCase(), id});

            //güncellenen zamanı atalım download info (downloads) tablosuna
            if (activeTime > 0L) {

                // Only a positive activeTime is written, so passing 0 leaves the stored
                // active_time as it was.
                database.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{activeTime, tag.toUpperCase()});
            }


        } catch (Exception e) {

        }


    }


    /**
     * Bulk-writes finished byte counts, with the map keyed by thread id. Returns false for a null
     * map or any outer failure. An empty map returns true without touching rows.
     */
    public boolean updateThreadsFinished(String tag, Map<Integer, Long> finished) {

        if (finished == null) return false;


        SQLiteDatabase database = null;
        boolean has_error = false;
        boolean create_transaction = false;


        try {


            // Upper-cased once here so each per-row statement reuses the same value. A null tag
            // throws and the method returns false.
            tag = tag.toUpperCase();


            database = this.writableDatabase();


            // Opens a transaction only if none is active. When called inside a caller's
            // transaction, the commit or rollback is left to that caller.
            if (!database.inTransaction()) {
                database.beginTransaction();
                create_transaction = true;
            }


            // Iterate Map entries and assign value to update query
            for (Map.Entry<Integer, Long> m : finished.entrySet()) {


                // One bad row does not stop the loop. The error is recorded and the remaining rows
                // are still written.
                try {
                    database.execSQL("update threads set finished = ? where upper(tag) = ? and id = ?", new Object[]{m.getValue(), tag, m.getKey()});
                } catch (Exception e) {
                    has_error = true;
                }


            }


            // Committed even when some rows failed. The failed rows are only reported through the
            // false return value.
            if (create_transaction)
                database.setTransactionSuccessful();


            return !has_error;


        } catch (Throwable e) {

        } finally {


            // Ends only a transaction this method began. Without setTransactionSuccessful, for
            // example after an exception, ending it rolls back.
            if (database != null && create_transaction) {

                try {
                    database.endTransaction();
                } catch (Throwable e) {

                }
            }

        }


        return false;
    }


    /**
     * Applies a batch of website settings in one transaction: entries that pass the check are
     * saved, and the rest are deleted. Unlike most methods here, exceptions reach the caller, and
     * the transaction started here is rolled back.
     */
    public void saveWebsiteSettings(Collection<WebsiteSettingsInfo> settings) throws Exception {


        if (settings == null || settings.size() == 0) return;


        SQLiteDatabase database = this.writableDatabase();
        boolean createTransaction = false;

        try {


            if (!database.inTransaction()) {
                database.beginTransaction();
                createTransaction = true;
            }


            for (WebsiteSettingsInfo settingsInfo : settings) {

                if (settingsInfo.isMaskSet()) {//delete edilmemiş. update edilecek
                    this.saveSiteSettings(database, settingsInfo);
                } else {

                    // A positive id selects deletion by id. Otherwise the row is deleted by its
                    // domain.
                    if (settingsInfo.getId() > 0) {
                        this.deleteSiteSettingsById(database, settingsInfo.getId());
                    } else {
                        this.deleteSiteSettingsByDomain(database, settingsInfo.getTitle());
                    }


                }

            }


            if (createTransaction) {
                database.setTransactionSuccessful();
            }


        } finally {

            // No setTransactionSuccessful is reached when an exception occurs, so ending here
            // rolls back every change in the batch.
            if (createTransaction) {
                try {
                    database.endTransaction();
                } catch (Throwable e) {

                }
            }

        }


    }


    /**
     * Sets one state on many downloads with a single statement. A null or empty list does nothing,
     * and failures are swallowed.
     */
    public void updateDownloadStates(List<String> tags, int state) {

        try {

            if (tags == null || tags.size() == 0)
                return;

            SQLiteDatabase database = this.writableDatabase();

            StringBuilder builder = new StringBuilder();

            // Builds a quoted IN list by hand. Each tag is upper-cased and its single quotes are
            // doubled, so ["a", "b'c"] becomes 'A', 'B''C'.
            for (int i = 0; i < tags.size(); i++) {
                builder.append("'");
                builder.append(tags.get(i).toUpperCase().replace("'", "''"));

                if (i == tags.size() - 1)
                    builder.append("'");
                else
                    builder.append("', ");

            }

            // state is an int, so it is concatenated as a plain number.
            database.execSQL("update downloads set state = " + state + " where upper(tag) in(" + builder.toString() + ")");

            builder.setLength(0);

        } catch (Exception e) {

        }


    }


    /**
     * Saves one setting with no database handed in, leaving saveSettings to obtain its own.
     */
    public void saveWebsiteSetting(WebsiteSettingsInfo settingsInfo) throws Exception {

        this.saveSiteSettings(null, settingsInfo);


    }


    // True unless the given id is at least the highest thread id stored for the tag
    public boolean hasNewerThreads(String tag, int threadId) {


        Cursor cursor = null;

        try {


            // Here the tag is compared exactly, not upper-cased like the other queries.
            SQLiteDatabase database = this.readableDatabase();


            String sql = "select max(id) from threads where tag = ?";

            cursor = database.rawQuery(sql, new String[]{tag});


            // max(id) always yields one row. With no threads for the tag the value is NULL, which
            // getInt reads as 0, so any id of 0 or more gives false. For example, with a stored
            // max of 3, id 2 gives true and id 3 gives false.
            while (cursor.moveToNext()) {
                return threadId >= cursor.getInt(0) ? false : true;
            }


        } catch (Throwable e) {

        } finally {

            this.closeQuietly(cursor);

        }


        // Reached only when the query fails, so an error is reported as "has newer threads".
        return true;
    }


    public void updateSavedPageTitle(int pageId, String title) {

        try {

            SQLiteDatabase database = this.writableDatabase();

            database.execSQL("update saved_pages set title = ? where _id = ?", new Object[]{title, pageId});

        } catch (Exception e) {

        }


    }


    /**
     * Updates by id when one is set, and otherwise updates or inserts by domain. An empty domain
     * does nothing. The settings refresh runs even if the write failed, because the failure is
     * swallowed.
     */
    public void saveWebsiteDownloadLimit(WebsiteDownloadLimit websiteLimit, final boolean refreshWebsiteSettings) {


        try {


            if (websiteLimit == null || DownloadUtils.isNullOrEmpty(websiteLimit.getDomain())) {
                return;
            }


            SQLiteDatabase database = this.writableDatabase();


            if (websiteLimit.getId() > 0L) {

                database.execSQL("update website_download_limit set domain = ?, download_limit = ?, download_link = ?, referer_link = ? where _id = ?",
                        new Object[]{websiteLimit.getDomain(), websiteLimit.getLimit(), websiteLimit.isDownloadLink() ? 1 : 0,
                                websiteLimit.isRefererLink() ? 1 : 0, websiteLimit.getId()});

            } else {

                if (this.hasWebsiteLimit(websiteLimit.getDomain())) {

                    // Only the stored column is lower-cased. The argument is passed as given.
                    database.execSQL("update website_download_limit set download_limit = ?, download_link = ?, referer_link = ? where lower(domain) = ?",
                            new Object[]{websiteLimit.getLimit(), websiteLimit.isDownloadLink() ? 1 : 0, websiteLimit.isRefererLink() ? 1 : 0, websiteLimit.getDomain()});

                } else {

                    database.execSQL("insert into website_download_limit(domain, download_limit, download_link, referer_link) values(?, ?, ?, ?)",
                            new Object[]{websiteLimit.getDomain(), websiteLimit.getLimit(), websiteLimit.isDownloadLink() ? 1 : 0,
                                    websiteLimit.isRefererLink() ? 1 : 0});
                }

            }


        } catch (Exception e) {

        }


        // Runs outside the try, so the refresh happens whether or not the write succeeded.
        if (refreshWebsiteSettings)
            DownloadUtils.markSiteSettingsDirty(true);


    }


    /**
     * Online sources are matched by file name, case-insensitively, and updated if present. Every
     * other source type always inserts a new row.
     */
    public void saveHostsSource(HostsSource hostsSource) {


        try {


            if (hostsSource == null) return;


            if (DownloadUtils.isNullOrEmpty(hostsSource.getPath())) return;


            SQLiteDatabase database = this.writableDatabase();


            if (hostsSource.getType() == HostsSource.SourceType.ONLINE) {

                if (this.hasHostsFile(hostsSource.getPath())) {
                    database.execSQL("update hosts_files set name = ?, added = ? where upper(file_name) = ?", new Object[]{hostsSource.getName(), hostsSource.getLastUpdated(),
                            hostsSource.getPath().toUpperCase()});

                } else {
                    database.execSQL("insert into hosts_files(name, file_name, added) values(?, ?, ?)",
                            new Object[]{hostsSource.getName(), hostsSource.getPath(), hostsSource.getLastUpdated()});
                }


            } else {
                database.execSQL("insert into hosts_files(name, file_name, added) values(?, ?, ?)", new Object[]{hostsSource.getName(), hostsSource.getPath(), hostsSource.getLastUpdated()});
            }


        } catch (Exception e) {

        }


    }


    /**
     * Returns false without writing if the URL or path is missing. Database exceptions reach the
     * caller.
     */
    public boolean insertSavedPage(SavedPage savedPage) {


        if (savedPage == null || DownloadUtils.isNullOrEmpty(savedPage.getUrl()) || DownloadUtils.isNullOrEmpty(savedPage.getPath()))
            return false;


        // Assigns a random UUID on the passed object itself, so the caller sees the generated
        // value afterwards.
        if (DownloadUtils.isNullOrEmpty(savedPage.getUuid()))
            savedPage.setUuid(UUID.randomUUID().toString());


        SQLiteDatabase database = this.writableDatabase();

        database.execSQL("insert into saved_pages(saved, url, title, path, icon_path, uuid) values(?, ?, ?, ?, ?, ?)",
                new Object[]{savedPage.getSaved(), savedPage.getUrl(), savedPage.getTitle(), savedPage.getPath(), savedPage.getIconPath(),
                        savedPage.getUuid()});


        return true;


    }


    /**
     * Saves credentials for a domain. With a positive id the row is always overwritten, even with
     * empty values. Without an id, an entry whose username and password are both empty is ignored
     * rather than written. encrypt applies to both the username and the password.
     */
    public void saveCredentials(final long id, final String domain, final String username, final String password,
                                final boolean use_for_subdomain, final boolean encrypt, final boolean refresh_credentials) {


        try {


            if (DownloadUtils.isNullOrEmpty(domain)) return;

            SQLiteDatabase database = this.writableDatabase();


            if (id > 0L) {

                database.execSQL("update credentials set domain = ?, username = ?, password = ?, use_for_subdomain = ? where _id = ?",
                        new Object[]{domain, encrypt ? DownloadUtils.encrypt(username) : username,
                                encrypt ? DownloadUtils.encrypt(password) : password, use_for_subdomain ? 1 : 0, id});

            } else {

                if (this.hasCredential(domain)) {

                    // Without an id, blank credentials never clear an existing row. The method
                    // returns before any refresh, so no refresh happens in that case.
                    if (DownloadUtils.isNullOrEmpty(username) && DownloadUtils.isNullOrEmpty(password)) {
                        return;
                    }

                    database.execSQL("update credentials set username = ?, password = ?, use_for_subdomain = ? where lower(domain) = ?",
                            new Object[]{encrypt ? DownloadUtils.encrypt(username) : username,
                                    encrypt ? DownloadUtils.encrypt(password) : password, use_for_subdomain ? 1 : 0, domain});

                } else {

                    if (DownloadUtils.isNullOrEmpty(username) && DownloadUtils.isNullOrEmpty(password)) {
                        return;
                    }

                    database.execSQL("insert into credentials(domain, username, password, use_for_subdomain) values(?, ?, ?, ?)",
                            new Object[]{domain, encrypt ? DownloadUtils.encrypt(username) : username,
                                    encrypt ? DownloadUtils.encrypt(password) : password, use_for_subdomain ? 1 : 0});

                }

            }

        } catch (Exception e) {

        }

        if (refresh_credentials)
            DownloadUtils.refreshCredentials(true);

    }


    /**
     * Same id / update / insert pattern as the other settings, but the domain is compared exactly.
     * Exceptions reach the caller, and in that case the refresh is skipped.
     */
    public void savePartLimit(long id, String domain, int part_limit, boolean use_for_subdomains, boolean refresh)
            throws Exception {

        if (DownloadUtils.isNullOrEmpty(domain)) return;


        SQLiteDatabase database = this.writableDatabase();


        if (id > 0L) {
            database.execSQL("update domain_part_limit set domain = ?, part_limit = ?, use_for_subdomain = ? where _id = ?",
                    new Object[]{domain, part_limit, use_for_subdomains ? 1 : 0, id});

        } else {

            if (this.isDomainLimited(domain)) {

                database.execSQL("update domain_part_limit set part_limit = ?, use_for_subdomain = ? where domain = ?",
                        new Object[]{part_limit, use_for_subdomains ? 1 : 0, domain});

            } else {

                database.execSQL("insert into domain_part_limit(domain, part_limit, use_for_subdomain) values(?, ?, ?)",
                        new Object[]{domain, part_limit, use_for_subdomains ? 1 : 0});
            }
        }


        if (refresh) {
            DownloadUtils.refreshPartLimits(true);
        }

    }

	/**
	 * 更新下载的分块线程信息
	 * @param threadInfo
	 * @param downloadInfo
	 */
	public void updateThreadInfo(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
		try {
			SQLiteDatabase db = writableDatabase();
			// Rows are matched on upper(tag), so tags that differ only in letter case update the
			// same thread rows.
			db.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ",
					new Object[] {threadInfo.getFinished(), threadInfo.getEnd(), threadInfo.getLength(), threadInfo.getUrl(),
							threadInfo.getUriResoluted(), threadInfo.getPosition(), threadInfo.getM3u8Key(),
							threadInfo.getM3u8Iv(), threadInfo.getSplitFileType(),
							threadInfo.isHasByteRange() ? 1 : 0, threadInfo.getContentEncoding(), threadInfo.getM3u8ThreadType(),
							threadInfo.getM3u8RawUrl(), threadInfo.getKey().toUpperCase(), threadInfo.getId()});

			// Active time is written only for a positive value, so a zero or negative value never
			// overwrites the stored time.
			if(downloadInfo != null && downloadInfo.getActiveTime() > 0) {
				db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[] {downloadInfo.getActiveTime(), downloadInfo.getKey().toUpperCase()});
			}
		}catch(Exception ex) {}
	}

	/**
	 * 更新下载及下载的各个分块线程下载的url列表所有属性
	 * @param downloadInfo 下载信息对象
	 * @param splitInfoList 分块信息列表
	 */
	public void updateUris(String tag, DownloadInfo downloadInfo, List<ThreadInfo> splitInfoList) {
		try {
			SQLiteDatabase db = writableDatabase();
			// The tag is uppercased once here, and both the downloads update and the per-thread
			// updates reuse it.
			tag = tag.toUpperCase();
			boolean beginTrans = false;
			if(!db.inTransaction()) {
				db.beginTransaction();
				beginTrans = true;
			}
			try {
				db.execSQL("update downloads set uri = ?, audio_uri = ?, cookies = ?, additional_headers = ?, initial_url = ? where upper(tag) = ?",
						new Object[] {downloadInfo.getUrl(), downloadInfo.getTag(), downloadInfo.getSourceName(), downloadInfo.getHeadersJson(),
								downloadInfo.getInitialUrl(), tag});

				if(splitInfoList != null && splitInfoList.size() > 0) {
					for(ThreadInfo ti : splitInfoList) {
						db.execSQL("update threads set uri = ?, uri_resoluted = ? where upper(tag) = ? and id = ?",
								new Object[] {ti.getUrl(), ti.getUriResoluted(), tag, ti.getId()});
					}
				}
				// The commit is marked only when the transaction was opened here. Any exception
				// skips it, so the downloads row and the thread rows roll back together.
				if(beginTrans) db.setTransactionSuccessful();
			}
			finally {
				if(beginTrans) db.endTransaction();
			}
		}catch(Exception ex) {}
	}

	/**
	 * 跟新download表中的scheduled字段信息
	 * @param tag
	 * @param scheduled
	 */
	public void updateScheduled(String tag, int scheduled) {
		SQLiteDatabase db = writableDatabase();
		db.execSQL("update downloads set scheduled = ? where upper(tag) = ?", new Object[] {scheduled, tag.toUpperCase()});
	}

	public boolean hasWebsiteLimit(String domain) {
		// An empty domain returns false without running any query.
		if(DownloadUtils.isEmptyDomain(domain)) return false;
		boolean rv = false;
		Cursor c = null;
		try {
			// The domain column is compared in lower case, but the argument is bound unchanged, so
			// only a lower-case domain can match.
			c = readableDatabase().rawQuery("select domain from website_download_limit where lower(domain) = ? limit 1",
					new String[] {domain});
			rv = c.getCount() > 0;
		}finally {
			closeQuietly(c);
		}
		return rv;
	}

	public boolean hasDownloadWithUri(String uri) {
		boolean rv = false;
		Cursor c = null;
		try {
			c = readableDatabase().rawQuery("select * from downloads where uri = ? limit 1", new String[] {uri});
			rv = c.getCount() > 0;
		}catch(Exception ex) {} finally {
			closeQuietly(c);
		}
		return rv;
	}

	/**
	 * 更新源信息
	 * @param hsEntry
	 */
	public void updateHostSource(HostEntry hsEntry) {
		// Rows are matched by _id or by host, so an entry whose id is not stored still updates the
		// row with the same host.
		writableDatabase().execSQL("update host_sources set selected = ?, host = ? where _id = ? or host = ?",
				new Object[] {hsEntry.isSelected() ? 1 : 0, hsEntry.getHost(), hsEntry.getId(), hsEntry.getHost()});
	}

	/**
	 * 更新种子的已完成大小（每批最多100个tag查询）
	 * @param downloads
	 */
	public final void updateTorrentFinished(Map<String, DownloadInfo> downloads) {
		if(downloads == null || downloads.size() == 0) return;
		Map<Integer, Set<String>> downloadsLists = new HashMap<>();
		int key = 0;
		for(String tag : downloads.keySet()) {
			Set<String> tags = downloadsLists.get(key);
			// Tags are split into batches of at most 100, so each IN clause binds no more than 100
			// parameters. With 250 tags the batches hold 100, 100 and 50, under keys 0, 1 and 2.
			if(tags == null || tags.size() > 99) {
				if(tags != null) key++;
				tags = new HashSet<>();
				downloadsLists.put(key, tags);
			}
			tags.add(tag);
		}

		if(downloadsLists.size() > 0) {
			Map<String, Long> torrContruct = new HashMap<>();
			try {
				SQLiteDatabase db = writableDatabase();

				for(Set<String> tags : downloadsLists.values()) {
					Cursor c = null;
					try {
						c = db.rawQuery("select tag, sum(finished) as size from threads where " +
								DownloadUtils.buildInClause("tag", tags.size()) + " group by tag", tags.toArray(new String[0]));
						String tag;
						long totalFinished;
						Long existent;
						while (c.moveToNext()) {
							tag = c.getString(c.getColumnIndex("tag"));
							totalFinished = c.getLong(c.getColumnIndex("size"));
							existent = torrContruct.get(tag);
							// The same tag can appear in more than one result row, so the sums are
							// added together instead of one replacing another.
							if(existent == null) torrContruct.put(tag, totalFinished);
							else torrContruct.put(tag, existent.longValue() + totalFinished);
						}
					} finally {
						closeQuietly(c);
					}
				}
				// The batches are no longer needed once the sums are collected, so they are
				// released before the write phase.
				downloadsLists.clear();

				if(torrContruct.size() > 0) {
					// A transaction is opened only when none is active. When the caller already
					// owns one, that caller decides whether it commits.
					boolean beginTrans = false;
					if (!db.inTransaction()) {
						db.beginTransaction();
						beginTrans = true;
					}
					try {
						DownloadInfo dwInfo;
						for (Map.Entry<String, Long> entry : torrContruct.entrySet()) {
							dwInfo = downloads.get(entry.getKey());
							// The summed finished size is written only when it does not exceed the
							// download's value from getTotalSize(), so a larger sum leaves both the row and
							// the object unchanged.
							if(dwInfo != null && entry.getValue().longValue() <= dwInfo.getTotalSize()) {
								db.execSQL("update downloads set torrent_finished = ? where tag = ?",
										new Object[]{entry.getValue(), entry.getKey()});
								dwInfo.setDownloaded(entry.getValue());
							}
						}
						if (beginTrans) db.setTransactionSuccessful();
					} finally {
						if (beginTrans) db.endTransaction();
					}
				}
			}catch(Throwable ex) {
				ex.printStackTrace();
			}finally {
				torrContruct.clear();
			}
		}
	}

	public void updateHostWhitelist(HostEntry hsEntry) {
		writableDatabase().execSQL("update host_whitelist set selected = ?, host = ? where _id = ? or host = ?",
				new Object[] {hsEntry.isSelected() ? 1 : 0, hsEntry.getHost(), hsEntry.getId(), hsEntry.getHost()});
	}

	public void updateM3u8Key(String tag, String m3u8Key, String m3u8Iv) {
		SQLiteDatabase db = writableDatabase();
		// Every thread of the tag gets the key and has its IV cleared first. Only thread id 0 then
		// receives the IV, and only when it is non-empty.
		db.execSQL("update threads set m3u8key = ?, m3u8iv = null where upper(tag) = ?", new Object[] {m3u8Key, tag.toUpperCase()});

		if(!TextUtils.isEmpty(m3u8Iv)) {
			db.execSQL("update threads set m3u8iv = ? where upper(tag) = ? and id = 0", new Object[] {m3u8Iv, tag.toUpperCase()});
		}
	}

	public void replaceBrowserShortcutMenu(List<MenuStripItem> menuItems) {
		SQLiteDatabase db = writableDatabase();
		boolean beginTrans = false;
		if(!db.inTransaction()) {
			db.beginTransaction();
			beginTrans = true;
		}
		try {
			// All rows are deleted before the new items are inserted, so the table holds exactly
			// the given list. A null list leaves it empty.
			db.delete("browser_shortcut_menu_strip", null, null);
			try {
				// Clearing the sqlite_sequence entry restarts autoincrement ids for the new rows.
				// It is wrapped in its own try because that table may not exist.
				db.execSQL("delete from sqlite_sequence where name='browser_shortcut_menu_strip'");
			}catch(Throwable ex) {}
			if(menuItems != null) {
				for(MenuStripItem msItem : menuItems) {
					db.execSQL("insert into browser_shortcut_menu_strip(action_id, label, data, apply_icon_color) values(?, ?, ?, ?)",
							new Object[] {msItem.getAction(), msItem.getLabel(), msItem.getUuid(), msItem.isApplyColor() ? 1 : 0});
				}
			}
			if(beginTrans) db.setTransactionSuccessful();
		}finally {
			if(beginTrans) try{db.endTransaction();}catch(Throwable e){}
		}
	}

	/**
	 * 根据下载任务标签号，更新downloads表的length字段
	 * @param tag
	 * @param length
	 */
	public void updateLength(String tag, long length) {
		try {
			SQLiteDatabase db = writableDatabase();
			db.execSQL("update downloads set length = ? where upper(tag) = ?", new Object[] {length, tag.toUpperCase()});
		}catch(Exception ex) {}
	}

	public void updatePathAndName(String tag, String path, String name) {
		writableDatabase().execSQL("update downloads set path = ?, name = ? where upper(tag) = ?", new Object[] {path, name, tag.toUpperCase()});
	}

	public void updateUri(String tag, String uri) {
		try {
			writableDatabase().execSQL("update downloads set uri = ? where upper(tag) = ?", new Object[]{uri, tag.toUpperCase()});
		}catch(Exception ex) {}
	}

	public void updateBannerShownCounter(long id, long counter) {
		try {
			writableDatabase().execSQL("update banner_details set shown_counter = ? where id = ?", new Object[] {counter, id});
		}catch(Throwable ex) {}
	}

	public void replaceScriptRules(Collection<ScriptRule> scriptRules) {
		if(scriptRules == null || scriptRules.size() == 0) return;
		SQLiteDatabase db = writableDatabase();
		boolean beginTrans = false;
		if(!db.inTransaction()) {
			db.beginTransaction();
			beginTrans = true;
		}
		try {
			// Each rule gets its own try, so one rule that fails to decode or insert is skipped
			// while the others are still written and committed.
			for(ScriptRule rule : scriptRules)
			try {
				// Old rows for the script id are always removed. A rule with an empty script
				// therefore only deletes its earlier entry.
				db.delete("browser_download_button_injection", "script_id = ?", new String[] {String.valueOf(rule.getScriptId())});

				if(!TextUtils.isEmpty(rule.getScript())) {
					// The stored script is decrypted first and then Base64-decoded with NO_WRAP,
					// and it is kept as plain text.
					String script = new String(Base64.decode(DownloadUtils.decryptScript(rule.getScript()), Base64.NO_WRAP));

					db.execSQL("insert into browser_download_button_injection(script_id, url, domain, match_condition, " +
									"disable_def_av_capture, script) values(?, ?, ?, ?, ?, ?)",
							new Object[]{rule.getScriptId(), rule.getUrl(), rule.getDomain(), rule.getMatchCondition(),
									rule.getDisableDefAvCapture(), script});
				}
			}catch(Throwable ex) {
				ex.printStackTrace();
			}
			// The commit is marked before the cache refresh, so a failed refresh does not roll
			// back the rules.
			if(beginTrans) db.setTransactionSuccessful();
			try {
				DownloadUtils.refreshScriptCache(true);
			}catch(Throwable ex) {
				ex.printStackTrace();
			}
		}finally {
			if(beginTrans) try {db.endTransaction();}catch(Throwable ex) {}
		}
	}

	/**
	 * 批量更新下载项的orderNum字段信息
	 * @param dwInfo
	 */
	public void updateOrderNums(Collection<DownloadInfo> dwInfo) {
		if(dwInfo == null || dwInfo.size() == 0) return;
		try {
			SQLiteDatabase db = writableDatabase();
			// A single CASE statement updates every order number in one execSQL call. Rows whose
			// _id is not listed keep their current ordernum.
			StringBuilder sb = new StringBuilder("update downloads set ordernum = case _id");

			for(DownloadInfo d : dwInfo) {
				// The values are appended as text instead of bound, which works only because both
				// come from numeric getters.
				sb.append(" when ").append(d.getId()).append(" then ").append(d.getSequenceNumber());
			}
			sb.append(" else ordernum end");
			String query = sb.toString();
			sb.setLength(0);
			db.execSQL(query);
		}catch(Throwable ex) {}
	}

	public void updateProgress(DownloadInfo info, String strProgress) {
		try {
			SQLiteDatabase db = writableDatabase();
			// isSegmented() chooses which progress column is written. One branch stores the m3u8 percent,
			// and the other stores the given progress string in thread_percents.
			if(info.isSegmented()) db.execSQL("update downloads set active_time = ?, torrent_finished = ?, m3u8_percent_completeion = ? where tag = ?",
					new Object[] {info.getActiveTime(), info.getDownloadedBytes(), info.getEffectiveCompletedCount(), info.getKey()});
			else db.execSQL("update downloads set active_time = ?, torrent_finished = ?, thread_percents = ? where tag = ?",
					new Object[] {info.getActiveTime(), info.getDownloadedBytes(), strProgress, info.getKey()});
		}catch(Throwable ex) {}
	}

	/**
	 * 更新下载项的path
	 * @param paths
	 */
	public void updatePaths(Map<String, String> paths) {
		try {
			if (paths == null || paths.size() == 0) return;
			SQLiteDatabase db = writableDatabase();
			boolean beginTrans = false;
			if(!db.inTransaction()) {
				db.beginTransaction();
				beginTrans = true;
			}
			try {
				for (Map.Entry<String, String> entry : paths.entrySet()) {
					// The key is upper-cased to match upper(tag); the path is stored as given.
					db.execSQL("update downloads set path = ? where upper(tag) = ?",
							new Object[] {entry.getValue(), entry.getKey().toUpperCase()});
				}
				if(beginTrans) db.setTransactionSuccessful();
			}finally {
				if(beginTrans) db.endTransaction();
			}
		}catch(Exception ex) {}
	}

	public void saveDownload(long id, String tag, String uri, String cookies,
	                         boolean updateUri) {
		// The two trailing flags are always passed as true here.
		saveCredentials(id, tag, uri, cookies, updateUri, true, true);
	}

	public void removeDownload(long id) throws Exception {
		deleteSiteSettingsById(null, id);
	}

	/**
	 * 判断状态码是否属于下列状态之一
	 * @param status
	 * @return
	 */
	public final boolean isStoppedStatus(int status) {
		// The method returns true only for the status codes listed here. Every other code,
		// including those not listed, counts as not stopped.
		return status == 101 || status == 104 || status == 116 || status == 103 || status == 102 || status == 111
				|| status == 131 || status == 133 || status == 134 || status == 135 || status == 136 || status == 137
				|| status == 112 || status == 113 || status == 149 || status == 150 || status == 144 || status == 151
				|| status == 152 || status == 153 || status == 158 || status == 170;
	}

    public List<Credential> getCredentialList() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = writableDatabase();
            cursor = database.rawQuery("select _id, domain, username, password, use_for_subdomain from credentials", null);

            List<Credential> credentials = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Domains are lowercased so they can be compared with lowercase hosts. A NULL
                // domain throws here, and the whole list comes back empty.
                Credential credential = new Credential(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(),
                        cursor.getString(cursor.getColumnIndex("username")), cursor.getString(cursor.getColumnIndex("password")),
                        cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);
                credentials.add(credential);
            }

            return credentials;
        } catch (Exception e) {
            return new ArrayList<>(0);
        } finally {
            closeQuietly(cursor);
        }
    }


    /**
     * Fills the tables of a new database that start with rows: the default hosts file sources and
     * the default filter sources.
     */
    public static void createExtraTables(SQLiteDatabase database) {
        insertDefaultHostSources(database);
        insertDefaultSources(database);
    }

    /**
     * The largest order_id among the filter sources, or 0 when there are none or the query fails.
     */
    public static int getMaxOrderId(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select max(order_id) from adblocker_filter_source_details", null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Throwable t) {
            return 0;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Throws the given throwable as it is, checked or not, for a caller that must end with a
     * throw statement.
     */
    /**
     * The URLs of trackers read from the new_trackers column, for Torrent.setTrackerUrls; null
     * when the column holds none, so the torrent keeps its own trackers.
     */
    public static String[] trackerUrls(List<Tracker> trackers) {
        if (trackers == null || trackers.isEmpty()) {
            return null;
        }
        String[] urls = new String[trackers.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = trackers.get(i).getUrl();
        }
        return urls;
    }

    public static RuntimeException rethrow$(Throwable throwable) {
        ThreadInfoDao.<RuntimeException>throwUnchecked(throwable);
        return new RuntimeException(throwable);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
