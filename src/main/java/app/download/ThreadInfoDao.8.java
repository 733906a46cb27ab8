package app.download;
import android.database.Cursor;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads stored download and thread rows and turns them into DownloadInfo and DownloadTaskGroup
 * objects; every query closes its cursor in a finally block.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo>{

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
            cursor = getDatabase().rawQuery(sql.toString(), tags.toArray(new String[]{}));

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
                threadInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));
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
                DownloadTaskGroup group = taskGroups.get(threadInfo.getTag());
                if (group == null) {
                    DownloadInfo downloadInfo = downloadInfos.get(threadInfo.getTag());
                    if (downloadInfo != null) {
                        // The thread count only sizes the list. A download can have more or fewer
                        // rows than that.
                        List<ThreadInfo> threadsInfos = new ArrayList<>(downloadInfo.getThreadCount());
                        threadsInfos.add(threadInfo);
                        group = new DownloadTaskGroup(downloadInfo, threadsInfos);
                        taskGroups.put(downloadInfo.getTag(), group);
                    }
                } else {
                    group.getThreads().add(threadInfo);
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
            closeCursor(cursor);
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
            cursor = getDatabase().rawQuery("select * from downloads where upper(info_hash) = ? and is_torrent = 1", new String[]{infoHash.toUpperCase()});
            if (cursor.moveToNext()) {
                DownloadInfo downloadInfo = new DownloadInfo();

                downloadInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                downloadInfo.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
                downloadInfo.setInitialStatus(downloadInfo.getStatus());
                downloadInfo.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                downloadInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                downloadInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
                downloadInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                downloadInfo.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                downloadInfo.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                // Depends on setResume having run on the line above.
                downloadInfo.setResumeSupported(downloadInfo.getTriState() == TriState.YES);
                downloadInfo.setCredentials(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decryptPassword(cursor.getString(cursor.getColumnIndex("pass"))));
                downloadInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                downloadInfo.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                downloadInfo.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                downloadInfo.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                downloadInfo.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                downloadInfo.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                downloadInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                downloadInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                downloadInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                downloadInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                downloadInfo.setAlternateName(cursor.getString(cursor.getColumnIndex("referer")));
                downloadInfo.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                downloadInfo.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                downloadInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                downloadInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                downloadInfo.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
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
                downloadInfo.setSecondaryName(cursor.getString(cursor.getColumnIndex("referer_orig")));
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
                } else if (downloadInfo.isActiveState(true, false)) {
                    downloadInfo.setStatus(145);
                } else if (downloadInfo.isPending()) {
                    downloadInfo.setStatus(0);
                }

                // The length is set here for every row and set again from the same column inside
                // the torrent block.
                downloadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                // torrent information
                boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                if (isTorrent && DownloadUtils.isTorrentEnabled()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                        // set torrent file size
                        downloadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        downloadInfo.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        // torrents use a single thread
                        downloadInfo.setDefaultThreads(1, true);
                        downloadInfo.setSeedingEnabled(true);
                        downloadInfo.setResumeSupported(true);
                        downloadInfo.setMaxRetries(0);
                        downloadInfo.setRetry(true);
                        // torrent type enum value
                        downloadInfo.setType(8);
                        torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        // statistics are reset
                        torrent.setTotalDownloaded(0);
                        torrent.setElapsedTime(0);
                        // no ratio
                        torrent.setInitialRatio(0);
                        torrent.setSeeding(false);
                        torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        // resume data
                        add_torrent_params params = null;
                        // params stays null if there is no resume path, the file gives no bytes,
                        // or decoding reports a non-zero error code. A null params means trackers
                        // come from the .torrent file and the upload and time statistics keep
                        // their reset values.
                        if (!DownloadUtils.isEmpty(torrent.getResumePath())) {
                            StorageFile resumeFile = new StorageFile(torrent.getResumePath());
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
                        long[] progress = DownloadUtils.parseLongs(cursor.getString(cursor.getColumnIndex("file_progress")));

                        if (!DownloadUtils.isEmpty(torrent.getTorrentPath()) && new File(torrent.getTorrentPath()).exists()) {
                            TorrentInfo ti = new TorrentInfo(new File(torrent.getTorrentPath()));
                            torrent.setComment(ti.comment());
                            // The library returns seconds and this value is kept in milliseconds,
                            // for example 1,600,000,000 becomes 1,600,000,000,000.
                            torrent.setCreationDate(ti.creationDate() * 1000);
                            torrent.setNumPieces(ti.numPieces());
                            torrent.setPieceLength(ti.pieceLength());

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
                            torrent.setActiveTime(params.getActive_time());
                            torrent.setSeedingTime(params.getSeeding_time());
                            // Counts the pieces marked as present in the resume data.
                            torrent.setPieceCount(params.getHave_pieces().count());
                        }

                        // This guard avoids dividing by zero. With a length of 0 or less, the
                        // share ratio is left unset.
                        if (downloadInfo.getLength() > 0) {
                            torrent.setShareRatio((double) torrent.getRatio() / (double) downloadInfo.getLength());
                        }

                        torrent.setNewTrackers(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));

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
            closeCursor(cursor);
        }
    }
}
