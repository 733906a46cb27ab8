package app.download;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds DownloadInfo objects for a set of download ids from the downloads table, together with
 * their per-thread rows from the threads table and, for torrents, metadata and resume data read
 * from files.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo>
{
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
            db = getDatabase();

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

            closeCursor(cursor);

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

                    threadInfo.ۦۗۥ(cursor.getInt(cursor.getColumnIndex("id")));
                    threadInfo.O(cursor.getString(cursor.getColumnIndex("tag")));

                    // The uri is read only for threads of a tag that has not yet produced a
                    // non-empty uri. After that, later threads of the same tag keep the default
                    // uri from new ThreadInfo().
                    if (!prefferedUri.contains(threadInfo.ۦۖۦ()))
                    {
                        threadInfo.ۦۘ۫(cursor.getString(cursor.getColumnIndex("uri")));

                        if (!TextUtils.isEmpty(threadInfo.ۦۖۗ()))
                        {
                            prefferedUri.add(threadInfo.ۦۖۦ());
                        }
                    }

                    threadInfo.ۦۗۗ(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                    threadInfo.ۦۗۧ(cursor.getLong(cursor.getColumnIndex("finished")));
                    threadInfo.ۦۗۦ(cursor.getLong(cursor.getColumnIndex("length")));

                    // Reading m3u8key is wrapped on its own, so a failure on this one column still
                    // keeps the thread row.
                    try
                    {
                        threadInfo.ۦۗۜ(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    }
                    catch (Throwable ignored)
                    {
                    }

                    // Threads are grouped by tag. This is the key the second pass uses to find a
                    // download's threads.
                    threadInfoList = downloadThreadMap.get(threadInfo.ۦۖۦ());

                    if (threadInfoList == null)
                    {
                        threadInfoList = new ArrayList<>();
                        downloadThreadMap.put(threadInfo.ۦۖۦ(), threadInfoList);
                    }

                    threadInfoList.add(threadInfo);
                }

                closeCursor(cursor);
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
                info.ۦۤۛ(flag);
                info.ۦۥۛ(cursor.getInt(cursor.getColumnIndex("_id")));

                int state = cursor.getInt(cursor.getColumnIndex("state"));
                info.ۦۦ۬(state);
                // The state read from the row is copied into the second field before the state
                // overrides below change it.
                info.ۦۥ۬(info.ۦۚۤ());

                info.ۦۤۨ(cursor.getString(cursor.getColumnIndex("tag")));
                info.ۦۨ۟(cursor.getString(cursor.getColumnIndex("uri")));
                info.ۦۢۡ(cursor.getString(cursor.getColumnIndex("path")));
                info.ۦۦۜ(cursor.getString(cursor.getColumnIndex("name")));
                info.ۦۦۥ(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.ۦۥۤ(cursor.getInt(cursor.getColumnIndex("resume")));
                info.ۦۤ۬ۗ(info.ۦۙ۠() == TriState.YES);
                info.ۦۢۜ(cursor.getString(cursor.getColumnIndex("user")),
                        DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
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

                // At most one override applies, checked in order: 171, then 145, then 0.
                if (info.ۦۜ۫())
                {
                    info.ۦۦ۬(171);
                }
                else if (info.ۦ۟ۤ(true, false))
                {
                    info.ۦۦ۬(145);
                }
                else if(info.ۦۜۧ())
                {
                    info.ۦۦ۬(0);
                }

                value = downloadThreadMap.get(info.ۦۛۦ());

                // A download with no thread rows takes the length from the database, unless the
                // field checked just below equals 1 or a positive length is already set.
                if (value == null || value.isEmpty())
                {
                    if (info.ۦۘۜ() != 1)
                    {
                        // Take the length stored in the database when none is known yet
                        if (info.ۦۙۘ() <= 0)
                        {
                            info.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));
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
                        if (!bHasUnknownParts && !DownloadUtils.isEmpty(threadInfo.ۦۖۗ()))
                        {
                            bHasUnknownParts = true;
                        }

                        finished += threadInfo.ۦۖ۠();
                        length += threadInfo.ۦۖۧ();

                        // Only threads with a positive length add to percentCompletion. A thread
                        // with finished 50 of length 200 adds 25, and a thread that is complete
                        // adds 100.
                        if (threadInfo.ۦۖۧ() > 0)
                        {
                            //is partial segment completed 1.0f
                            if (threadInfo.ۦۖ۠() >= threadInfo.ۦۖۧ())
                            {
                                if (!bHasUnknownParts)
                                {
                                    partProgressMap.put(threadInfo.ۦۖۡ(), 1.0f);
                                }
                                allPartsCompleteCount++;
                                percentCompletion += 100;
                            }
                            else
                            {
                                // A float is used so progress is a fraction. Integer division
                                // would give 0 for any part that is not complete.
                                float progress = (float) threadInfo.ۦۖ۠() / threadInfo.ۦۖۧ();
                                percentCompletion += (progress * 100.0f);

                                if (!bHasUnknownParts)
                                {
                                    partProgressMap.put(threadInfo.ۦۖۡ(), progress);
                                }
                            }
                        }
                        else if (!bHasUnknownParts)
                        {
                            partProgressMap.put(threadInfo.ۦۖۡ(), 0.0f);
                        }

                        if (!info.ۦ۟۫() && !DownloadUtils.isEmpty(threadInfo.ۦۖۥ()))
                        {
                            info.ۦۤۤ(true);
                        }

                        if (threadInfo.ۦۖ۟() > 0 && !info.ۦ۠۠())
                        {
                            info.ۦۦۨ(true);
                        }
                    }

                    info.ۦۦۧ(value.size());

                    // When the first count is 0 or less, it falls back to the second value.
                    if (info.ۦۚ۠() <= 0)
                    {
                        info.ۦۦۧ(info.ۦۚۖ());
                    }

                    info.ۦۤۚ(finished);
                    info.ۦۤۡ(bHasUnknownParts);

                    // In the count-based branch, part count, completed part count and summed
                    // percent are stored. Otherwise the per-part progress map, ordered by part
                    // key, is stored.
                    if (bHasUnknownParts)
                    {
                        info.ۦۨۚ(value.size());
                        info.ۦۨۛ(allPartsCompleteCount);
                        info.ۦۤۢ(percentCompletion);
                    }
                    else
                    {
                        info.ۦۥۢ(partProgressMap);
                    }

                    // The state is set to 105 only when the summed length is known and fully
                    // finished, the two checks here pass, and there are no unknown parts.
                    if (length > 0 && finished >= length)
                    {
                        if (!info.ۦ۟ۤ(true, true) && !info.ۦ۟ۨ() && !bHasUnknownParts)
                        {
                            info.ۦۦ۬(105);
                        }
                    }

                    // For unknown parts on a download that is not complete, the database length is
                    // used only when the check below allows it. In every other case the summed
                    // thread length replaces the length.
                    if (bHasUnknownParts && info.ۦۚۤ() != 105
                            && !info.ۦ۟ۨ() && !info.ۦ۟ۤ(true, true))
                    {
                        if (info.ۦ۟ۦ())
                        {
                            info.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    }
                    else
                    {
                        info.ۦۤ۫(length);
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
                        t.ۦۙ۠(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        t.ۦۙۡ(cursor.getString(cursor.getColumnIndex("info_hash")));

                        // For a torrent, length and finished come from the torrent columns and
                        // replace the values derived from threads above.
                        info.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));
                        info.ۦۤۚ(cursor.getLong(cursor.getColumnIndex("torrent_finished")));

                        // Actual thread count should be '1'
                        info.ۦۦۥ(1, true);

                        info.ۦۧۜ(true);
                        info.ۦۤ۬ۗ(true);
                        info.ۦۦۛ(0);
                        info.ۦۧ۟(true);
                        info.ۦۨ۠(8);

                        t.ۦۚۧ(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);

                        // These runtime counters start at zero here. Resume data below may
                        // overwrite some of them.
                        t.ۦۙۦ(0L);
                        t.ۦۚۜ(0L);
                        t.ۦۘۖ(0.0);
                        t.ۦۙۧ(false);

                        t.ۦۚ۬(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        t.ۦۙ۟(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        add_torrent_params param = null;

                        // Read resume data
                        if (!DownloadUtils.isEmpty(t.ۦۗۛ()))
                        {
                            StorageFile storageFile = new StorageFile(t.ۦۗۛ());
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
                        if (!DownloadUtils.isEmpty(t.ۦۗۗ()) && (new File(t.ۦۗۗ()).exists()))
                        {
                            TorrentInfo ti = new TorrentInfo(new File(t.ۦۗۗ()));

                            t.ۦۙ۫(ti.comment());
                            // creationDate is in seconds. It is multiplied by 1000 to get
                            // milliseconds.
                            t.ۦۚۥ(ti.creationDate() * 1000L);
                            t.ۦۚ۫(ti.numPieces());
                            t.ۦۙۚ(ti.pieceLength());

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
                            t.ۦۙۛ(files);
                            t.ۦۚ۟(trackers);
                        }

                        // Set parameters of the torrent, retrieved from resume data
                        if (param != null)
                        {
                            t.ۦۚۢ(param.getTotal_uploaded());
                            t.ۦۘۙ(param.getActive_time());
                            t.ۦۚۦ(param.getSeeding_time());
                            t.ۦۙۤ(param.getHave_pieces().count());
                        }

                        // The ratio is computed only for a positive length, which avoids dividing
                        // by zero.
                        if (info.ۦۗۘ() > 0)
                        {
                            final double tmpProgVal = t.ۦۘۤ();
                            final double tmpLnVal = (double) info.ۦۗۘ();
                            t.ۦۚۤ(tmpProgVal / tmpLnVal);
                        }

                        // Get the saved tracker URLs, from the DB
                        t.ۦۙۖ(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));

                        info.ۦۨۜ(t);
                    }
                    catch (Exception e)
                    {
                        Log.e("ThreadInfoDao", DownloadUtils.buildErrorMessage(e.getMessage(), e.toString()));
                    }
                }

                // This is read for every row, whether or not it is a torrent.
                int moveState = cursor.getInt(cursor.getColumnIndex("move_file"));
                info.ۦۦ۟(moveState == 1);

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
                closeCursor(cursor);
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
}
