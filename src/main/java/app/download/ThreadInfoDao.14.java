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

// Loads download records, with their thread rows and torrent details, for a given list of tags.
public class ThreadInfoDao extends BaseDao<ThreadInfo> {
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

            SQLiteDatabase db = getDatabase();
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
            closeCursor(cursor);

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
                                threadInfo.setUri(threadInfoCursor.getString(threadInfoCursor.getColumnIndex("uri")));

                                if (!TextUtils.isEmpty(threadInfo.getUri()))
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
                        closeCursor(threadInfoCursor);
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
                    taskInfo.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    // The state as stored is kept before the checks below may replace it.
                    taskInfo.setPreviousState(taskInfo.getState());
                    taskInfo.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                    taskInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                    taskInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    taskInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    taskInfo.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    taskInfo.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                    // Range support is derived from the record's own getter rather than read from
                    // a column.
                    taskInfo.setRangeSupported(taskInfo.getRangeSupport() == TriState.YES);
                    // The stored password is passed through decryptPassword before it is handed to
                    // the record.
                    taskInfo.setCredentials(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decryptPassword(cursor.getString(cursor.getColumnIndex("pass"))));
                    taskInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    taskInfo.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                    taskInfo.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                    taskInfo.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    taskInfo.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    taskInfo.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    taskInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                    taskInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    taskInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    taskInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                    taskInfo.setAlternateName(cursor.getString(cursor.getColumnIndex("referer")));
                    taskInfo.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                    taskInfo.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    taskInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    taskInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    taskInfo.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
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
                    taskInfo.setSecondaryName(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    taskInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                    taskInfo.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));

                    taskInfo.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                    taskInfo.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    taskInfo.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    taskInfo.setSplit(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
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
                    if (taskInfo.isDeleted())
                        taskInfo.setState(171);
                    else if (taskInfo.isFinished(true, false))
                        taskInfo.setState(145);
                    else if (taskInfo.isNew())
                        taskInfo.setState(0);

                    List<ThreadInfo> chunkList = tempMap.get(taskInfo.getTag());

                    // When a download has thread rows, progress and length come from those rows
                    // instead of the length column.
                    if (chunkList != null && !chunkList.isEmpty()) {
                        partsMap = new TreeMap<Integer, Float>();

                        for (ThreadInfo chunk : chunkList) {
                            // As soon as any chunk has a non-blank uri, the download is treated as
                            // segmented. From that chunk on, nothing more is put into partsMap,
                            // and partsMap is discarded at the end.
                            if (!uriFound && !DownloadUtils.isBlank(chunk.getUri()))
                                uriFound = true;

                            // These sums run over every chunk, with or without a uri.
                            totalFinished += chunk.getFinished();
                            partTotal += chunk.getLength();

                            // A chunk with zero or negative length counts as 0 in partsMap and
                            // adds nothing to the percentage.
                            if (chunk.getLength() > 0) {

                                if (chunk.getFinished() >= chunk.getLength()) {

                                    if (!uriFound)
                                        partsMap.put(chunk.getPartIndex(), 1.0f);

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
                                        partsMap.put(chunk.getPartIndex(), percent);
                                }

                            } else {

                                if (!uriFound)
                                    partsMap.put(chunk.getPartIndex(), 0.0f);
                            }

                            // A non-blank display tag on any chunk marks the download as
                            // encrypted.
                            if (!taskInfo.isM3u8Encrypted() && !DownloadUtils.isBlank(chunk.getDisplayTag()))
                                taskInfo.setM3u8Encrypted(true);

                            if (chunk.getSplitFileType() > 0 && !taskInfo.isSplit())
                                taskInfo.setSplit(true);
                        }

                        taskInfo.setPartsTotal(chunkList.size());

                        if (taskInfo.getPartsTotal() <= 0)
                            taskInfo.setPartsTotal(taskInfo.getThreadCountDefault());

                        taskInfo.setFinished(totalFinished);
                        taskInfo.setM3u8(uriFound);

                        // For segmented downloads, the count of fully completed chunks is stored
                        // as the m3u8 completion figure, and the summed percentages as the percent
                        // completion.
                        if (uriFound) {
                            taskInfo.setPartCount(chunkList.size());
                            taskInfo.setM3u8PercentCompletion(completedParts);
                            taskInfo.setPercentCompletion(percentTemp);
                        } else {
                            taskInfo.setPartsMap(partsMap);
                        }

                        // This applies to non-segmented downloads that are neither finished nor
                        // paused. If the finished bytes reach the summed chunk length, the state
                        // is set to 105.
                        if (partTotal > 0L && totalFinished >= partTotal && !taskInfo.isFinished(true, true) && !taskInfo.isPaused() && ! uriFound)
                            taskInfo.setState(105);

                        // An active segmented download keeps its stored length, because the chunk
                        // lengths may not cover the whole file. In every other case, the length
                        // becomes the sum of the chunk lengths.
                        if (uriFound && taskInfo.getState() != 105 && !taskInfo.isPaused() && !taskInfo.isFinished(true, true)) {

                            if (taskInfo.shouldLoadLength())
                                taskInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                        } else {
                            taskInfo.setLength(partTotal);
                        }
                    } else if (taskInfo.getDownloadMode() != 1 && taskInfo.getLength() <= 0) {
                        taskInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                    }

                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                    // The torrent flag is honoured only while torrents are enabled. Otherwise the
                    // row loads as a plain download.
                    if (isTorrent && DownloadUtils.isTorrentEnabled()) {

                        try {
                            Torrent torrent = new Torrent();
                            torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));

                            // For torrents, length and finished come from the torrent columns and
                            // override the values computed from thread rows above.
                            taskInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                            taskInfo.setFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            taskInfo.setDefaultThreads(1, true);

                            taskInfo.setIsTorrent(true);
                            taskInfo.setRangeSupported(true);
                            taskInfo.setMaxRetries(0);
                            taskInfo.setRetry(true);
                            taskInfo.setType(8);

                            torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                            // Live transfer counters start at zero. They are not read from the
                            // database.
                            torrent.setBaseDownloaded(0);
                            torrent.setBaseUploaded(0);
                            torrent.setProgress(0);
                            torrent.setSeeding(false);
                            torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params params = null;

                            // The resume file is read only when the torrent reports a resume path.
                            if (!DownloadUtils.isBlank(torrent.getResumePath())) {
                                fd = new StorageFile(torrent.getResumePath());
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

                            if (!DownloadUtils.isBlank(torrent.getTorrentFilePath())) {

                                if (new File(torrent.getTorrentFilePath()).exists()) {
                                    TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getTorrentFilePath()));
                                    torrent.setComment(torrentInfo.comment());
                                    // The creation date is multiplied by 1000, turning seconds
                                    // into milliseconds.
                                    torrent.setCreationDate(torrentInfo.creationDate() * 1000L);
                                    torrent.setNumPieces(torrentInfo.numPieces());
                                    torrent.setPieceLength(torrentInfo.pieceLength());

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
                                torrent.setActiveTime(params.getActive_time());
                                torrent.setSeedingTime(params.getSeeding_time());
                                torrent.setHavePieces(params.getHave_pieces().count());
                            }

                            // The ratio is computed only for a positive total, which avoids
                            // dividing by zero. Progress was set to 0 above, so the ratio is 0
                            // unless getProgress reports otherwise.
                            if (taskInfo.getTorrentTotal() > 0L)
                                torrent.setRatio(torrent.getProgress() / (double)taskInfo.getTorrentTotal());

                            torrent.setExtraTrackers(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));
                            taskInfo.setTorrentInfo(torrent);

                        } catch (Exception e) {
                            Log.e(LOG_TAG, DownloadUtils.logMessage(e.getMessage(), e.toString()));
                        }
                    }

                    taskInfo.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);

                    // Finished and deleted downloads are never returned.
                    if (!taskInfo.isFinished(true, true) && !taskInfo.isDeleted()) {

                        // A download that fails the wifi-only check is included only while it is
                        // retrying and the current settings allow it.
                        if (!taskInfo.isWifiOnlyCheck() || (taskInfo.isRetrying() && DownloadUtils.getSettings(context).isAllowed()))
                            downloadList.add(taskInfo);
                    }
                }

            } finally {
                // The cursor is closed and the grouped thread rows are released even when a row
                // fails to load.
                closeCursor(cursor);
                tempMap.clear();
            }

        } catch (Exception e) {}

        return downloadList;
    }

}
