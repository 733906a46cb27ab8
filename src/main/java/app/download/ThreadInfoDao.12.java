package app.download;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.error_code;
import com.frostwire.jlibtorrent.swig.string_vector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads scheduled downloads from the "downloads" table and their per-thread rows from the
 * "threads" table, and rebuilds DownloadInfo objects from them, including torrent state when
 * torrents are supported.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {



    /**
     * Returns the scheduled downloads newest first by "addedon". Only those accepted by the
     * per-item check with the given context are returned. Any exception outside the torrent block
     * ends the load, and the caller then gets the items collected so far, or an empty list.
     */
    public List<DownloadInfo> loadScheduledDownloads(Context context) {
        List<DownloadInfo> infos = new ArrayList<>();
        try {
            SQLiteDatabase database = openDatabase();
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
            closeCursor(cursorThreads);

            try {
                for (Set<String> keys : map.values()) {
                    try {
                        // The placeholder count comes from keys.size(), and the bound values come
                        // from the same set, so the two always match.
                        cursorThreads = database.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DownloadUtils.buildInClause("tag", keys.size()), keys.toArray(new String[]{}));
                        while (cursorThreads.moveToNext()) {
                            ThreadInfo threadInfo = new ThreadInfo();
                            threadInfo.ۦۗۥ(cursorThreads.getInt(cursorThreads.getColumnIndex("id")));
                            String tag = cursorThreads.getString(cursorThreads.getColumnIndex("tag"));
                            threadInfo.O(tag);
                            // only the first thread of a download with a non-empty uri keeps it
                            if (!hasUri.contains(threadInfo.ۦۖۦ())) {
                                threadInfo.ۦۘ۫(cursorThreads.getString(cursorThreads.getColumnIndex("uri")));
                                if (!TextUtils.isEmpty(threadInfo.ۦۖۗ())) {
                                    hasUri.add(threadInfo.ۦۖۦ());
                                }
                            }
                            threadInfo.ۦۗۗ(cursorThreads.getInt(cursorThreads.getColumnIndex("split_file_type")));
                            threadInfo.ۦۗۧ(cursorThreads.getLong(cursorThreads.getColumnIndex("finished")));
                            threadInfo.ۦۗۦ(cursorThreads.getLong(cursorThreads.getColumnIndex("length")));
                            // The m3u8key column is read inside its own catch, so a failure on
                            // that one column does not drop the thread row.
                            try {
                                threadInfo.ۦۗۜ(cursorThreads.getString(cursorThreads.getColumnIndex("m3u8key")));
                            } catch (Throwable ignored) {}

                            // Thread rows are grouped by tag, in query order, so each download
                            // below can pick up its own list.
                            List<ThreadInfo> threadList = threadInfoMap.get(threadInfo.ۦۖۦ());
                            if (threadList == null) {
                                threadList = new ArrayList<>();
                                threadInfoMap.put(threadInfo.ۦۖۦ(), threadList);
                            }
                            threadList.add(threadInfo);
                        }
                    } finally {
                        closeCursor(cursorThreads);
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
                    info.ۦۥۛ(cursor.getInt(cursor.getColumnIndex("_id")));
                    info.ۦۦ۬(cursor.getInt(cursor.getColumnIndex("state")));
                    // The state read from the row is copied into the second field before any
                    // override below, which keeps the stored value available.
                    info.ۦۥ۬(info.ۦۚۤ());
                    String tag = cursor.getString(cursor.getColumnIndex("tag"));
                    info.ۦۤۨ(tag);
                    info.ۦۨ۟(cursor.getString(cursor.getColumnIndex("uri")));
                    info.ۦۢۡ(cursor.getString(cursor.getColumnIndex("path")));
                    info.ۦۦۜ(cursor.getString(cursor.getColumnIndex("name")));
                    info.ۦۦۥ(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    info.ۦۥۤ(cursor.getInt(cursor.getColumnIndex("resume")));
                    info.ۦۤ۬ۗ(info.ۦۙ۠() == TriState.YES);
                    // The password column is decrypted on load. The user name is read as plain
                    // text.
                    info.ۦۢۜ(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                    info.ۦۨ۠(cursor.getInt(cursor.getColumnIndex("type")));
                    info.ۦۡۛ(cursor.getString(cursor.getColumnIndex("addedon")));
                    info.ۦۢ۬(cursor.getString(cursor.getColumnIndex("completedon")));
                    info.ۦۧۗ(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    info.ۦۤۘ(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    info.ۦۨۡ(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    info.ۦۧ۬(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                    info.ۦۥ۟(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    info.ۦۧ۟(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    info.ۦۨۗ(cursor.getString(cursor.getColumnIndex("useragent")));
                    info.ۦۥۥ(cursor.getString(cursor.getColumnIndex("referer")));
                    info.ۦۢۥ(cursor.getString(cursor.getColumnIndex("contenttype")));
                    info.ۦۦۛ(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    info.ۦۥۘ(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    info.ۦۦۚ(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    info.ۦۥ۫(cursor.getInt(cursor.getColumnIndex("ordernum")));
                    info.ۦۨۙ(cursor.getInt(cursor.getColumnIndex("use_referer")));
                    info.ۦۨۘ(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                    info.ۦۦۤ(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                    info.ۦۦۖ(cursor.getString(cursor.getColumnIndex("original_name")));
                    info.ۦۥۨ(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                    info.ۦۥۧ(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                    info.ۦۥۗ(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                    info.ۦۡۢ(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                    info.ۦۤ۠(cursor.getInt(cursor.getColumnIndex("link_type")));
                    info.ۦۧۖ(cursor.getInt(cursor.getColumnIndex("special_type")));
                    info.ۦۨۖ(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                    info.ۦۢ۫(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                    info.ۦۧ۠(cursor.getDouble(cursor.getColumnIndex("runtime")));
                    info.ۦۢۨ(cursor.getString(cursor.getColumnIndex("cookies")));
                    info.ۦۥۦ(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    info.ۦۢۤ(cursor.getString(cursor.getColumnIndex("content_encoding")));
                    info.ۦۡۧ(cursor.getLong(cursor.getColumnIndex("active_time")));
                    info.ۦۡ۟(cursor.getString(cursor.getColumnIndex("audio_uri")));
                    info.ۦۤۡ(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    info.ۦۤۤ(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.ۦۦۨ(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                    info.ۦۨۚ(cursor.getInt(cursor.getColumnIndex("part_count")));
                    info.ۦۨۛ(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                    info.ۦۧ۫(cursor.getInt(cursor.getColumnIndex("version")));
                    info.ۦۧۡ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.ۦۥۜ(cursor.getString(cursor.getColumnIndex("identifier")));
                    info.ۦۧۢ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.ۦۧۧ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    info.ۦۡۡ(cursor.getString(cursor.getColumnIndex("additional_headers")));
                    info.ۦۤ۟(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                    info.ۦۥۖ(cursor.getString(cursor.getColumnIndex("initial_url")));
                    info.ۦۧۘ(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                    info.ۦۡۜ(cursor.getString(cursor.getColumnIndex("additional_fields")));

                    // State overrides are tested in order and only the first match applies. The
                    // raw state codes 171, 145 and 0 are kept as the code uses them.
                    if (info.ۦۜ۫()){
                        info.ۦۦ۬(171);
                    } else if (info.ۦ۟ۤ(true, false)){
                        info.ۦۦ۬(145);
                    } else if (info.ۦۜۧ()) {
                        info.ۦۦ۬(0);
                    }

                    List<ThreadInfo> threadInfoList = threadInfoMap.get(info.ۦۛۦ());
                    if (threadInfoList == null || threadInfoList.isEmpty()) {
                        // With no thread rows, the stored length is used only when both listed
                        // conditions hold. Otherwise the length stays unset here.
                        if (info.ۦۘۜ() != 1 && info.ۦۙۘ() <= 0) {
                            info.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));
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
                                if (!DownloadUtils.isEmpty(threadInfo.ۦۖۗ())) {
                                    hasOneUri = true;
                                }
                            }
                            finished += threadInfo.ۦۖ۠();
                            length += threadInfo.ۦۖۧ();
                            if (threadInfo.ۦۖۧ() > 0) {
                                // A thread with finished at or above its length counts as complete
                                // and adds 100 to maxValue. A partial thread adds 100 times its
                                // fraction. For example, 30 of 120 adds 25. maxValue is an int, so
                                // each partial contribution is truncated by the compound
                                // assignment.
                                if (threadInfo.ۦۖ۠() >= threadInfo.ۦۖۧ()) {
                                    if (!hasOneUri) {
                                        map1.put(threadInfo.ۦۖۡ(), 1f);
                                    }
                                    threadCount++;
                                    maxValue += 100;
                                } else {
                                    float f = (float)threadInfo.ۦۖ۠() / threadInfo.ۦۖۧ();
                                    maxValue += 100f * f;
                                    if (!hasOneUri) {
                                        map1.put(threadInfo.ۦۖۡ(), f);
                                    }
                                }
                            } else {
                                // A thread with zero or unknown length is recorded as 0 progress.
                                // It adds nothing to the totals except its finished bytes.
                                if (!hasOneUri) {
                                    map1.put(threadInfo.ۦۖۡ(), 0f);
                                }
                            }

                            if (!info.ۦ۟۫()) {
                                if (!DownloadUtils.isEmpty(threadInfo.ۦۖۥ())) {
                                    info.ۦۤۤ(true);
                                }
                            }

                            if (threadInfo.ۦۖ۟() > 0) {
                                if (!info.ۦ۠۠()) {
                                    info.ۦۦۨ(true);
                                }
                            }
                        }

                        // The thread count comes from the number of loaded rows. If that value is
                        // not positive, the code falls back to the other getter.
                        info.ۦۦۧ(threadInfoList.size());
                        if (info.ۦۚ۠() <= 0) {
                            info.ۦۦۧ(info.ۦۚۖ());
                        }
                        info.ۦۤۚ(finished);
                        info.ۦۤۡ(hasOneUri);
                        // In uri mode the counters describe parts: the total parts, the completed
                        // parts and the summed percent. Otherwise the per-thread fraction map is
                        // stored.
                        if (hasOneUri) {
                            info.ۦۨۚ(threadInfoList.size());
                            info.ۦۨۛ(threadCount);
                            info.ۦۤۢ(maxValue);
                        } else {
                            info.ۦۥۢ(map1);
                        }
                        // The finished state 105 is forced only when the summed bytes cover a
                        // known positive length and none of the listed exclusions apply. This
                        // never happens in uri mode.
                        if (length > 0 && finished >= length && !info.ۦ۟ۤ(true, true) && !info.ۦ۟ۨ() && !hasOneUri) {
                            info.ۦۦ۬(105);
                        }
                        // In uri mode, unless the download is already 105 or excluded, the summed
                        // thread lengths are not used. The stored column length is taken only when
                        // the last check passes. In every other case the summed length wins.
                        if (hasOneUri && info.ۦۚۤ() != 105 && !info.ۦ۟ۨ() && !info.ۦ۟ۤ(true, true)) {
                            if (info.ۦ۟ۦ()) {
                                info.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));
                            }
                        } else {
                            info.ۦۤ۫(length);
                        }
                    }

                    // Torrent rows overwrite the length, the finished count and several options
                    // loaded above. These include the thread number 1, retry on and max retries 0.
                    // They are applied only when torrent support is available.
                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                    if (isTorrent && DownloadUtils.isTorrentSupported()) {
                        try {
                            Torrent torrent = new Torrent();
                            torrent.ۦۙ۠(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.ۦۙۡ(cursor.getString(cursor.getColumnIndex("info_hash")));
                            info.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));
                            info.ۦۤۚ(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            info.ۦۦۥ(1, true);
                            info.ۦۧۜ(true);
                            info.ۦۤ۬ۗ(true);
                            info.ۦۦۛ(0);
                            info.ۦۧ۟(true);
                            info.ۦۨ۠(8);

                            torrent.ۦۚۧ(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);

                            // Live counters are reset to zero on load. Only the seeder and leecher
                            // counts come from the row.
                            torrent.ۦۙۦ(0L);
                            torrent.ۦۚۜ(0L);
                            torrent.ۦۘۖ(0.0);
                            torrent.ۦۙۧ(false);
                            torrent.ۦۚ۬(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.ۦۙ۟(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params params = null;
                            if (!DownloadUtils.isEmpty(torrent.ۦۗۛ())) {
                                StorageFile storageFile = new StorageFile(torrent.ۦۗۛ());
                                byte[] data = storageFile.getFile();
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

                            if (!DownloadUtils.isEmpty(torrent.ۦۗۗ()) && new File(torrent.ۦۗۗ()).exists()) {
                                TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.ۦۗۗ()));
                                torrent.ۦۙ۫(torrentInfo.comment());
                                // creationDate is multiplied by 1000, which turns seconds into
                                // milliseconds.
                                torrent.ۦۚۥ(torrentInfo.creationDate() * 1000L);
                                torrent.ۦۚ۫(torrentInfo.numPieces());
                                torrent.ۦۙۚ(torrentInfo.pieceLength());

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

                                torrent.ۦۙۛ(files);
                                torrent.ۦۚ۟(trackers);
                            }

                            if (params != null) {
                                torrent.ۦۚۢ(params.getTotal_uploaded());
                                torrent.ۦۘۙ(params.getActive_time());
                                torrent.ۦۚۦ(params.getSeeding_time());
                                torrent.ۦۙۤ(params.getHave_pieces().count());
                            }

                            // The ratio is computed only when the divisor is positive, which
                            // avoids dividing by zero.
                            if (info.ۦۗۘ() > 0) {
                                torrent.ۦۚۤ((double)torrent.ۦۘۤ() / info.ۦۗۘ());
                            }
                            torrent.ۦۙۖ(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));
                            info.ۦۨۜ(torrent);
                        } catch (Exception e) {
                            Log.e("ThreadInfoDao", DownloadUtils.formatError(e.getMessage(), e.toString()));
                        }
                    }

                    info.ۦۦ۟(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
                    if (info.ۦ۠ۧ(context)) {
                        infos.add(info);
                    }
                }
            } finally {
                closeCursor(cursor);
                // The grouped thread lists are cleared in finally so they are released even when
                // reading fails part way through.
                threadInfoMap.clear();
            }
        } catch (Exception ignored) {
        }

        return infos;
    }


}
