package app.download;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;

/**
 * DAO for ThreadInfo
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {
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
                if (exists(downloadInfo.ۦۛۦ())) {
                    return true;
                }
                SQLiteDatabase db = getDatabase();
                // The torrent column set is used only when the item reports torrent content and
                // the torrent check passes. Otherwise the item is stored with the general column
                // set, even if it has torrent data.
                if (downloadInfo.ۦ۠ۡ() && DownloadUtils.isTorrentSupported()) {
                    final Torrent torrent = downloadInfo.ۦۚۗ();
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
                                    downloadInfo.ۦۛۦ().toUpperCase(), downloadInfo.ۦۛ۟(), downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۚۖ(),
                                    downloadInfo.ۦۚۥ(true), downloadInfo.ۦۛۤ(), DownloadUtils.encrypt(downloadInfo.ۦۙۥ()), downloadInfo.ۦۛۥ(), downloadInfo.ۦۙ۠().ۦۖ۫(), downloadInfo.ۦۖۛ(), downloadInfo.ۦۗۤ(), downloadInfo.ۦ۠ۜ() ? 1 : 0,
                                    downloadInfo.ۦۗۦ(), downloadInfo.ۦۢۛ() ? 1 : 0, downloadInfo.ۦ۠ۥ() ? 1 : 0, downloadInfo.ۦ۠ۦ() ? 1 : 0, downloadInfo.ۦۛۚ() ? 1 : 0,
                                    downloadInfo.ۦۘۜ(), downloadInfo.ۦۙۘ(), downloadInfo.ۦۜ۬() ? 1 : 0, downloadInfo.ۦۙۚ(), downloadInfo.ۦۢۖ() ? 1 : 0, downloadInfo.ۦۛۡ(), 0,
                                    downloadInfo.ۦۙۜ(), downloadInfo.ۦۗۢ(), downloadInfo.ۦۘۡ(), downloadInfo.ۦۘۧ(), downloadInfo.ۦ۟ۖ() ? 1 : 0,
                                    downloadInfo.ۦۘ۠(), downloadInfo.ۦۙ۫(), 1, torrent.ۦۘۧ() ? 1 : 0, torrent.ۦۖۙ(),
                                    torrent.ۦۖ۟(), torrent.ۦۗۧ(), downloadInfo.ۦۗۦ(), downloadInfo.ۦۛ۬(), torrent.ۦۗۜ(),
                                    torrent.ۦۗۡ(), downloadInfo.ۦۗۘ(), torrent.ۦۘۦ() ? 1 : 0, torrent.ۦۗۤ(), downloadInfo.ۦۛ۠(),
                                    downloadInfo.ۦۙ۟(), downloadInfo.ۦ۠۟() ? 1 : 0, downloadInfo.ۦۗۧ(), downloadInfo.ۦۚۡ(), downloadInfo.ۦۘۘ(),
                                    downloadInfo.ۦۗۡ(), downloadInfo.ۦ۟ۧ() ? 1 : 0, downloadInfo.ۦۖۥ(), downloadInfo.ۦۛۢ()}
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
                                    downloadInfo.ۦۛۦ().toUpperCase(), downloadInfo.ۦۛ۟(), downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۚۖ(),
                                    downloadInfo.ۦۚۥ(true), downloadInfo.ۦۛۤ(), DownloadUtils.encrypt(downloadInfo.ۦۙۥ()), downloadInfo.ۦۛۥ(), downloadInfo.ۦۙ۠().ۦۖ۫(), downloadInfo.ۦۖۛ(), downloadInfo.ۦۗۤ(), downloadInfo.ۦ۠ۜ() ? 1 : 0,
                                    downloadInfo.ۦۗۦ(), downloadInfo.ۦۢۛ() ? 1 : 0, downloadInfo.ۦ۠ۥ() ? 1 : 0, downloadInfo.ۦ۠ۦ() ? 1 : 0, downloadInfo.ۦۛۚ() ? 1 : 0,
                                    downloadInfo.ۦۘۜ(), downloadInfo.ۦۙۘ(), downloadInfo.ۦۜ۬() ? 1 : 0, downloadInfo.ۦۙۚ(), downloadInfo.ۦۢۖ() ? 1 : 0, downloadInfo.ۦۛۡ(), 0,
                                    downloadInfo.ۦۙۜ(), downloadInfo.ۦۗۢ(), downloadInfo.ۦۘۡ(), downloadInfo.ۦۘۧ(), downloadInfo.ۦ۟ۖ() ? 1 : 0,
                                    downloadInfo.ۦۘ۠(), downloadInfo.ۦۙ۫(),
                                    downloadInfo.ۦۛ۠(), downloadInfo.ۦۙ۟(), downloadInfo.ۦ۠۟() ? 1 : 0, downloadInfo.ۦۗۧ(), downloadInfo.ۦۚۡ(),
                                    downloadInfo.ۦۘۘ(), downloadInfo.ۦۗۡ(), downloadInfo.ۦ۟ۧ() ? 1 : 0, downloadInfo.ۦۖۥ(), downloadInfo.ۦۖۗ(),
                                    downloadInfo.ۦ۠ۖ() ? 1 : 0, downloadInfo.ۦ۟۫() ? 1 : 0, downloadInfo.ۦ۠۠() ? 1 : 0,
                                    downloadInfo.ۦۚۙ(), downloadInfo.ۦۛۨ(), downloadInfo.ۦۛۢ(), downloadInfo.ۦۗۘ(), downloadInfo.ۦۙۤ(),
                                    downloadInfo.ۦۢۙ() ? 1 : 0, downloadInfo.ۦۘ۫(), downloadInfo.ۦۡ۫() ? 1 : 0,
                                    downloadInfo.ۦۡ۬() ? 1 : 0, downloadInfo.ۦۖۜ(), downloadInfo.ۦ۠ۗ() ? 1 : 0,
                                    downloadInfo.ۦۘۤ(), downloadInfo.ۦ۠ۚ() ? 1 : 0, downloadInfo.ۦۖۘ()
                            }
                    );
                }
                // The id is read back by tag after the insert so the in-memory object carries the
                // row id. The tag was stored upper-cased, so a lookup only finds the row if it
                // matches that form.
                downloadInfo.ۦۥۛ(getIdByTag(downloadInfo.ۦۛۦ()));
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
                if (exists(downloadInfo.ۦۛۦ())) {
                    update(downloadInfo);
                    return true;
                }
                SQLiteDatabase db = getDatabase();
                if (downloadInfo.ۦ۠ۡ() && DownloadUtils.isTorrentSupported()) {
                    final Torrent torrent = downloadInfo.ۦۚۗ();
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
                                    downloadInfo.ۦۛۦ().toUpperCase(), downloadInfo.ۦۛ۟(), downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۚۖ(),
                                    downloadInfo.ۦۚۥ(true), downloadInfo.ۦۛۤ(), DownloadUtils.encrypt(downloadInfo.ۦۙۥ()), downloadInfo.ۦۛۥ(), downloadInfo.ۦۙ۠().ۦۖ۫(), downloadInfo.ۦۖۛ(), downloadInfo.ۦۗۤ(), downloadInfo.ۦ۠ۜ() ? 1 : 0,
                                    downloadInfo.ۦۗۦ(), downloadInfo.ۦۢۛ() ? 1 : 0, downloadInfo.ۦ۠ۥ() ? 1 : 0, downloadInfo.ۦ۠ۦ() ? 1 : 0, downloadInfo.ۦۛۚ() ? 1 : 0,
                                    downloadInfo.ۦۘۜ(), downloadInfo.ۦۙۘ(), downloadInfo.ۦۜ۬() ? 1 : 0, downloadInfo.ۦۙۚ(), downloadInfo.ۦۢۖ() ? 1 : 0, downloadInfo.ۦۛۡ(), 0,
                                    downloadInfo.ۦۙۜ(), downloadInfo.ۦۗۢ(), downloadInfo.ۦۘۡ(), downloadInfo.ۦۘۧ(), downloadInfo.ۦ۟ۖ() ? 1 : 0,
                                    downloadInfo.ۦۘ۠(), downloadInfo.ۦۙ۫(), 1, torrent.ۦۘۧ() ? 1 : 0, torrent.ۦۖۙ(),
                                    torrent.ۦۖ۟(), torrent.ۦۗۧ(), downloadInfo.ۦۗۦ(), downloadInfo.ۦۛ۬(), torrent.ۦۗۜ(),
                                    torrent.ۦۗۡ(), downloadInfo.ۦۗۘ(), torrent.ۦۘۦ() ? 1 : 0, torrent.ۦۗۤ(), downloadInfo.ۦۛ۠(),
                                    downloadInfo.ۦۙ۟(), downloadInfo.ۦ۠۟() ? 1 : 0, downloadInfo.ۦۗۧ(), downloadInfo.ۦۚۡ(), downloadInfo.ۦۘۘ(),
                                    downloadInfo.ۦۗۡ(), downloadInfo.ۦ۟ۧ() ? 1 : 0, downloadInfo.ۦۖۥ(), downloadInfo.ۦۛۢ()}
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
                                    downloadInfo.ۦۛۦ().toUpperCase(), downloadInfo.ۦۛ۟(), downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۚۖ(),
                                    downloadInfo.ۦۚۥ(true), downloadInfo.ۦۛۤ(), DownloadUtils.encrypt(downloadInfo.ۦۙۥ()), downloadInfo.ۦۛۥ(), downloadInfo.ۦۙ۠().ۦۖ۫(), downloadInfo.ۦۖۛ(), downloadInfo.ۦۗۤ(), downloadInfo.ۦ۠ۜ() ? 1 : 0,
                                    downloadInfo.ۦۗۦ(), downloadInfo.ۦۢۛ() ? 1 : 0, downloadInfo.ۦ۠ۥ() ? 1 : 0, downloadInfo.ۦ۠ۦ() ? 1 : 0, downloadInfo.ۦۛۚ() ? 1 : 0,
                                    downloadInfo.ۦۘۜ(), downloadInfo.ۦۙۘ(), downloadInfo.ۦۜ۬() ? 1 : 0, downloadInfo.ۦۙۚ(), downloadInfo.ۦۢۖ() ? 1 : 0, downloadInfo.ۦۛۡ(), 0,
                                    downloadInfo.ۦۙۜ(), downloadInfo.ۦۗۢ(), downloadInfo.ۦۘۡ(), downloadInfo.ۦۘۧ(), downloadInfo.ۦ۟ۖ() ? 1 : 0,
                                    downloadInfo.ۦۘ۠(), downloadInfo.ۦۙ۫(),
                                    downloadInfo.ۦۛ۠(), downloadInfo.ۦۙ۟(), downloadInfo.ۦ۠۟() ? 1 : 0, downloadInfo.ۦۗۧ(), downloadInfo.ۦۚۡ(),
                                    downloadInfo.ۦۘۘ(), downloadInfo.ۦۗۡ(), downloadInfo.ۦ۟ۧ() ? 1 : 0, downloadInfo.ۦۖۥ(), downloadInfo.ۦۖۗ(),
                                    downloadInfo.ۦ۠ۖ() ? 1 : 0, downloadInfo.ۦ۟۫() ? 1 : 0, downloadInfo.ۦ۠۠() ? 1 : 0,
                                    downloadInfo.ۦۚۙ(), downloadInfo.ۦۛۨ(), downloadInfo.ۦۛۢ(), downloadInfo.ۦۗۘ(), downloadInfo.ۦۙۤ(),
                                    downloadInfo.ۦۢۙ() ? 1 : 0, downloadInfo.ۦۘ۫(), downloadInfo.ۦۡ۫() ? 1 : 0,
                                    downloadInfo.ۦۡ۬() ? 1 : 0, downloadInfo.ۦۖۜ(), downloadInfo.ۦ۠ۗ() ? 1 : 0,
                                    downloadInfo.ۦۘۤ(), downloadInfo.ۦ۠ۚ() ? 1 : 0, downloadInfo.ۦۖۘ()
                            }
                    );
                }
                // The id is refreshed here, as in the singleRow path, before any early return.
                // Callers therefore get the id whether or not a broadcast is sent.
                downloadInfo.ۦۥۛ(getIdByTag(downloadInfo.ۦۛۦ()));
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
            if (existsThread(threadInfo.ۦۖۦ(), threadInfo.ۦۖۡ())) {
                return;
            }
            SQLiteDatabase db = getDatabase();
            // The 16 columns and 16 placeholders bind by position against the array below. The tag
            // is stored upper-cased, the same as in the downloads table.
            db.execSQL("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            threadInfo.ۦۖۡ(), threadInfo.ۦۖۦ().toUpperCase(), threadInfo.ۦۖۜ(), threadInfo.ۦۖۢ(), threadInfo.ۦۖ۠(), threadInfo.ۦۖۧ(), threadInfo.ۦۖۗ(), threadInfo.ۦۗ۬(), threadInfo.ۦۖۘ(), threadInfo.ۦۖۥ(), threadInfo.ۦۖۤ(), threadInfo.ۦۖ۟(), threadInfo.ۦۗۤ() ? 1 : 0, threadInfo.ۦۖ۬(), threadInfo.ۦۖۛ(), threadInfo.ۦۖۚ()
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
            DownloadInfo info = getInfo(tag);
            if (info != null) {
                // The result comes straight from the stored info. Any Throwable during the read
                // falls through to false instead of propagating.
                return info.ۦۜۜ();
            }
        } catch (Throwable ignore) {}
        return false;
    }

}
