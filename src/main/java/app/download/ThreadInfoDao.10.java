package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

// Reads download rows by their tag and fills in their thread and torrent details.
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    /**
     * Returns -1 for an empty tag or when no row matches, but 0 when the query throws, so callers
     * can tell a failed lookup from a missing one.
     */
    public int getIdByTag(String finaltag) {
        if (Utils.isEmpty(finaltag)) {
            return -1;
        }
        Cursor c = null;
        int id = -1;
        try {
            String finalTag = finaltag;
            String[] args = {finalTag.toUpperCase()};
            // Both sides are upper-cased, so tags match regardless of case.
            String sql = "select _id from downloads where upper(tag) = ?";
            c = getDatabase().rawQuery(sql, args);
            if (c.moveToNext()) {
                id = c.getInt(c.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            id = 0;
        } finally {
            // Runs on every path, including the exception path, so the cursor is never left open.
            closeCursor(c);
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
        if (Utils.isEmpty(finalTag)) {
            return null;
        }
        SQLiteDatabase database = getDatabase();
        Cursor c = null;
        try {
            String[] args = {finalTag.toUpperCase()};
            c = database.rawQuery("select * from downloads where upper(tag) = ?", args);
            if (c.moveToNext()) {
                // Scratch flag reused for each 0/1 column below. Only a stored value of exactly 1
                // gives true; 0, any other number or NULL gives false.
                boolean hasBitmaps;
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.ۦۥۛ(c.getInt(c.getColumnIndex("_id")));
                downloadInfo.ۦۤۨ(c.getString(c.getColumnIndex("tag")));
                downloadInfo.ۦۨ۟(c.getString(c.getColumnIndex("uri")));
                downloadInfo.ۦۢۡ(c.getString(c.getColumnIndex("path")));
                downloadInfo.ۦۦۜ(c.getString(c.getColumnIndex("name")));
                downloadInfo.ۦۦۥ(c.getInt(c.getColumnIndex("threadnum")), false);
                downloadInfo.ۦۥۤ(c.getInt(c.getColumnIndex("resume")));
                downloadInfo.ۦۤ۬ۗ(downloadInfo.ۦۙ۠() == TriState.YES);
                downloadInfo.ۦۦ۬(c.getInt(c.getColumnIndex("state")));
                downloadInfo.ۦۥ۬(downloadInfo.ۦۚۤ());
                downloadInfo.ۦۢۜ(c.getString(c.getColumnIndex("user")), Utils.decodePassword(c.getString(c.getColumnIndex("pass"))));
                downloadInfo.ۦۨ۠(c.getInt(c.getColumnIndex("type")));
                downloadInfo.ۦۡۛ(c.getString(c.getColumnIndex("addedon")));
                downloadInfo.ۦۢ۬(c.getString(c.getColumnIndex("completedon")));
                boolean moveFile = false;
                if (c.getInt(c.getColumnIndex("scheduled")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۧۗ(hasBitmaps);
                downloadInfo.ۦۤۘ(c.getInt(c.getColumnIndex("speedlimit")));
                downloadInfo.ۦۨۡ(c.getInt(c.getColumnIndex("torrent_up_limit")));
                if (c.getInt(c.getColumnIndex("wifionly")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۧ۬(hasBitmaps);
                if (c.getInt(c.getColumnIndex("proxy")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۥ۟(hasBitmaps);
                if (c.getInt(c.getColumnIndex("retry")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۧ۟(hasBitmaps);
                downloadInfo.ۦۨۗ(c.getString(c.getColumnIndex("useragent")));
                downloadInfo.ۦۥۥ(c.getString(c.getColumnIndex("referer")));
                downloadInfo.ۦۢۥ(c.getString(c.getColumnIndex("contenttype")));
                downloadInfo.ۦۦۛ(c.getInt(c.getColumnIndex("maxretries")));
                if (c.getInt(c.getColumnIndex("hidden")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۥۘ(hasBitmaps);
                downloadInfo.ۦۦۚ(c.getInt(c.getColumnIndex("m3u8threadnum")));
                downloadInfo.ۦۥ۫(c.getInt(c.getColumnIndex("ordernum")));
                downloadInfo.ۦۨۙ(c.getInt(c.getColumnIndex("use_referer")));
                if (c.getInt(c.getColumnIndex("use_db_resume")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۨۘ(hasBitmaps);
                downloadInfo.ۦۦۤ(c.getInt(c.getColumnIndex("thread_count_user")));
                downloadInfo.ۦۦۖ(c.getString(c.getColumnIndex("original_name")));
                if (c.getInt(c.getColumnIndex("old_parts_type")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۥۨ(hasBitmaps);
                if (c.getInt(c.getColumnIndex("old_m3u8_type")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۥۧ(hasBitmaps);
                if (c.getInt(c.getColumnIndex("has_no_audio")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۥۗ(hasBitmaps);
                if (c.getInt(c.getColumnIndex("advance_download_method")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۡۢ(hasBitmaps);
                downloadInfo.ۦۤ۠(c.getInt(c.getColumnIndex("link_type")));
                downloadInfo.ۦۧۖ(c.getInt(c.getColumnIndex("special_type")));
                if (c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۨۖ(hasBitmaps);
                if (c.getInt(c.getColumnIndex("conversion_needed")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۢ۫(hasBitmaps);
                downloadInfo.ۦۧ۠(c.getDouble(c.getColumnIndex("runtime")));
                downloadInfo.ۦۢۨ(c.getString(c.getColumnIndex("cookies")));
                downloadInfo.ۦۥۦ(c.getString(c.getColumnIndex("referer_orig")));
                downloadInfo.ۦۢۤ(c.getString(c.getColumnIndex("content_encoding")));
                downloadInfo.ۦۡۧ(c.getLong(c.getColumnIndex("active_time")));
                downloadInfo.ۦۡ۟(c.getString(c.getColumnIndex("audio_uri")));
                if (c.getInt(c.getColumnIndex("is_m3u8")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۤۡ(hasBitmaps);
                if (c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۤۤ(hasBitmaps);
                if (c.getInt(c.getColumnIndex("is_split_type")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۦۨ(hasBitmaps);
                downloadInfo.ۦۨۚ(c.getInt(c.getColumnIndex("part_count")));
                downloadInfo.ۦۨۛ(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
                downloadInfo.ۦۧ۫(c.getInt(c.getColumnIndex("version")));
                if (c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۧۡ(hasBitmaps);
                downloadInfo.ۦۥۜ(c.getString(c.getColumnIndex("identifier")));
                if (c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۧۢ(hasBitmaps);
                if (c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۧۧ(hasBitmaps);
                downloadInfo.ۦۡۡ(c.getString(c.getColumnIndex("additional_headers")));
                if (c.getInt(c.getColumnIndex("m3u8_key_req")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۤ۟(hasBitmaps);
                downloadInfo.ۦۥۖ(c.getString(c.getColumnIndex("initial_url")));
                if (c.getInt(c.getColumnIndex("secure_uri")) == 1) {
                    hasBitmaps = true;
                } else {
                    hasBitmaps = false;
                }
                downloadInfo.ۦۧۘ(hasBitmaps);
                downloadInfo.ۦۡۜ(c.getString(c.getColumnIndex("additional_fields")));
                // These checks override the state read from the row, so they must run after every
                // field they test has been set. The first true check wins.
                if (downloadInfo.ۦۜ۫()) {
                    downloadInfo.ۦۦ۬(171);
                } else if (downloadInfo.ۦ۟ۤ(true, false)) {
                    downloadInfo.ۦۦ۬(145);
                } else if (downloadInfo.ۦۜۧ()) {
                    downloadInfo.ۦۦ۬(0);
                }
                // Per-thread rows are summed into the totals below. When the list is null or
                // empty, the stored length column is used instead, under the condition in the else
                // branch.
                List<ThreadInfo> threadInfos = loadThreadInfos(finalTag, database);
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
                            downloadInfo.ۦۦۧ(threadInfos.size());
                            // Fallback applied when the getter still reports zero or less after
                            // being given the list size.
                            if (downloadInfo.ۦۚ۠() <= 0) {
                                downloadInfo.ۦۦۧ(downloadInfo.ۦۚۖ());
                            }
                            downloadInfo.ۦۤۚ(tempFinished);
                            downloadInfo.ۦۤۡ(usedBitmaps);
                            if (usedBitmaps) {
                                downloadInfo.ۦۨۚ(threadInfos.size());
                                downloadInfo.ۦۨۛ(numberDownloadComplete);
                                downloadInfo.ۦۤۢ(percent);
                            } else {
                                downloadInfo.ۦۥۢ(partPercentages);
                            }
                            // every part has received all of its bytes
                            if (totalLength > 0 && tempFinished >= totalLength && !downloadInfo.ۦ۟ۤ(true, true) && !downloadInfo.ۦ۟ۨ() && !usedBitmaps) {
                                downloadInfo.ۦۦ۬(105);
                            }
                            // With the per-part mode on, and none of these state checks true, the
                            // total length comes from the row's length column rather than from the
                            // summed part lengths.
                            if (usedBitmaps && downloadInfo.ۦۚۤ() != 105 && !downloadInfo.ۦ۟ۨ() && !downloadInfo.ۦ۟ۤ(true, true)) {
                                if (downloadInfo.ۦ۟ۦ()) {
                                    downloadInfo.ۦۤ۫(c.getLong(c.getColumnIndex("length")));
                                }
                            } else {
                                downloadInfo.ۦۤ۫(totalLength);
                            }
                            // The thread list is only used to build the totals, so it is cleared
                            // once they are stored.
                            threadInfos.clear();
                            break;
                        }
                        ThreadInfo threadInfo = finished.next();
                        if (!usedBitmaps && !Utils.isEmpty(threadInfo.ۦۖۗ())) {
                            usedBitmaps = true;
                        }
                        // Finished and total bytes are summed over all parts. For example, parts
                        // of 50/100 and 100/100 give 150 finished out of 200.
                        tempFinished += threadInfo.ۦۖ۠();
                        totalLength += threadInfo.ۦۖۧ();
                        // A part with length zero or less adds nothing to percent and is recorded
                        // as 0.0. This also keeps the division below from having a zero divisor.
                        if (threadInfo.ۦۖۧ() > 0) {
                            if (threadInfo.ۦۖ۠() >= threadInfo.ۦۖۧ()) {
                                if (!usedBitmaps) {
                                    partPercentages.put(threadInfo.ۦۖۡ(), 1.0f);
                                }
                                numberDownloadComplete++;
                                percent += 100;
                            } else {
                                float partPercent = ((float) threadInfo.ۦۖ۠()) / ((float) threadInfo.ۦۖۧ());
                                // percent is an int, so each compound add truncates the sum. For
                                // example, 0 + 33.3 gives 33. With parts at 50% and 100% the total
                                // is 150, a sum of per-part percentages rather than an average.
                                percent += partPercent * 100.0f;
                                if (!usedBitmaps) {
                                    partPercentages.put(threadInfo.ۦۖۡ(), partPercent);
                                }
                            }
                        } else if (!usedBitmaps) {
                            partPercentages.put(threadInfo.ۦۖۡ(), 0.0f);
                        }
                        if (!(downloadInfo.ۦ۟۫() || Utils.isEmpty(threadInfo.ۦۖۥ()))) {
                            downloadInfo.ۦۤۤ(true);
                        }
                        if (threadInfo.ۦۖ۟() > 0 && !downloadInfo.ۦ۠۠()) {
                            downloadInfo.ۦۦۨ(true);
                        }
                    }
                } else if (downloadInfo.ۦۘۜ() != 1 && downloadInfo.ۦۙۘ() <= 0) {
                    downloadInfo.ۦۤ۫(c.getLong(c.getColumnIndex("length")));
                }
                // Torrent rows are only filled in when torrent support is enabled. Otherwise the
                // row is returned as a plain download.
                boolean isTorrent = c.getInt(c.getColumnIndex("is_torrent")) == 1;
                if (isTorrent && Utils.isTorrentEnabled()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.ۦۙ۠(c.getInt(c.getColumnIndex("new_torrent")) == 1);
                        torrent.ۦۙۡ(c.getString(c.getColumnIndex("info_hash")));
                        // Overwrites the length and finished byte counts computed from the thread
                        // rows with the torrent's own columns.
                        downloadInfo.ۦۤ۫(c.getLong(c.getColumnIndex("length")));
                        downloadInfo.ۦۤۚ(c.getLong(c.getColumnIndex("torrent_finished")));
                        downloadInfo.ۦۦۥ(1, true);
                        downloadInfo.ۦۧۜ(true);
                        downloadInfo.ۦۤ۬ۗ(true);
                        downloadInfo.ۦۦۛ(0);
                        downloadInfo.ۦۧ۟(true);
                        downloadInfo.ۦۨ۠(8);
                        torrent.ۦۚۧ(c.getInt(c.getColumnIndex("is_sequential")) == 1);
                        torrent.ۦۙۦ(0L);
                        torrent.ۦۚۜ(0L);
                        torrent.ۦۘۖ(0.0d);
                        torrent.ۦۙۧ(false);
                        torrent.ۦۚ۬(c.getInt(c.getColumnIndex("torrent_seeders")));
                        torrent.ۦۙ۟(c.getInt(c.getColumnIndex("torrent_leechers")));
                        // resume data saved for the torrent, if it can be read
                        add_torrent_params atp = null;
                        if (!Utils.isEmpty(torrent.ۦۗۛ())) {
                            byte[] read_resume_data = new StorageFile(torrent.ۦۗۛ()).readBytes();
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
                        Priority[] file_priorities = Utils.parsePriorities(c.getString(c.getColumnIndex("file_priorities")));
                        long[] downloadFileProgress = Utils.parseLongArray(c.getString(c.getColumnIndex("file_progress")));
                        // File, tracker and piece details are only filled in when the torrent file
                        // path is set and the file exists on disk.
                        if (!(Utils.isEmpty(torrent.ۦۗۗ()) || !new File(torrent.ۦۗۗ()).exists())) {
                            TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.ۦۗۗ()));
                            torrent.ۦۙ۫(torrentInfo.comment());
                            // libtorrent gives the creation date in seconds. Multiplying by 1000
                            // turns it into milliseconds, so 1,000 becomes 1,000,000.
                            torrent.ۦۚۥ(torrentInfo.creationDate() * 1000L);
                            torrent.ۦۚ۫(torrentInfo.numPieces());
                            torrent.ۦۙۚ(torrentInfo.pieceLength());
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
                            torrent.ۦۙۛ(torrentFiles);
                            torrent.ۦۚ۟(trackers);
                        }
                        // Upload, time and piece counts are only known from resume data. Without
                        // it they keep their defaults.
                        if (atp != null) {
                            torrent.ۦۚۢ(atp.getTotal_uploaded());
                            torrent.ۦۘۙ(atp.getActive_time());
                            torrent.ۦۚۦ(atp.getSeeding_time());
                            torrent.ۦۙۤ(atp.getHave_pieces().count());
                        }
                        // The length is checked first so the division never uses a zero or
                        // negative divisor. For example, 500 divided by 1000 gives 0.5.
                        if (downloadInfo.ۦۗۘ() > 0) {
                            double d = (double) torrent.ۦۘۤ();
                            double length = (double) downloadInfo.ۦۗۘ();
                            torrent.ۦۚۤ(d / length);
                        }
                        torrent.ۦۙۖ(Utils.parseTrackers(c.getString(c.getColumnIndex("new_trackers"))));
                        downloadInfo.ۦۨۜ(torrent);
                    } catch (Exception ex) {
                        Log.e("ThreadInfoDao", Utils.firstNonEmpty(ex.getMessage(), ex.toString()));
                    }
                }
                // Read after the torrent block, so it is set even when that block fails.
                if (c.getInt(c.getColumnIndex("move_file")) == 1) {
                    moveFile = true;
                }
                downloadInfo.ۦۦ۟(moveFile);
                closeCursor(c);
                return downloadInfo;
            }
            closeCursor(c);
            return null;
        } catch (Throwable e) {
            closeCursor(c);
            throw rethrow$(e);
        }
    }
}
