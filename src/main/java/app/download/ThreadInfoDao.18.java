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

public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    private static final String LOG_TAG = "ThreadInfoDao";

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

            cursor = getDatabase().rawQuery(query, values);

            // Only the first matching row is used; with several matches the rest are ignored.
            if (cursor.moveToNext()) {
                DownloadInfo d = new DownloadInfo();

                d.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                d.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                d.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                d.setPath(cursor.getString(cursor.getColumnIndex("path")));
                d.setName(cursor.getString(cursor.getColumnIndex("name")));
                d.setDefaultThreads(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                d.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                // Auto start is derived from the object's own auto start state, not from a column
                // of this row.
                d.setAutoStart(d.getAutoStartState() == TriState.YES ? true : false);
                // The stored password is decrypted before being set; the user name is used as
                // stored.
                d.setAuth(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                d.setType(cursor.getInt(cursor.getColumnIndex("type")));
                d.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                d.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                d.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1 ? true : false);
                d.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                d.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                d.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1 ? true : false);
                d.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1 ? true : false);
                d.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1 ? true : false);
                d.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                d.setAlternateName(cursor.getString(cursor.getColumnIndex("referer")));
                d.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                d.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                d.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1 ? true : false);
                d.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                d.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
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
                d.setSecondaryName(cursor.getString(cursor.getColumnIndex("referer_orig")));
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
                } else if (d.hasState(true,false)) {
                    d.setStatus(145);
                } else if (d.isIdle()) {
                    d.setStatus(0);
                }

                d.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                // Torrent rows are expanded only when torrent support is enabled; otherwise the
                // row loads as a plain download with the generic fields above.
                if (isTorrent && DownloadUtils.isTorrentEnabled()) {
                    try {
                        Torrent t = new Torrent();

                        t.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        t.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                        d.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        d.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        // Torrent downloads use fixed settings here (one thread, resume supported,
                        // auto start, retry with zero max retries, type 8) that replace the values
                        // read from the generic columns.
                        d.setDefaultThreads(1, true);
                        d.setSupportsResume(true);
                        d.setAutoStart(true);
                        d.setMaxRetries(0);
                        d.setRetry(true);
                        d.setType(8);
                        t.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        t.setTotalDownloaded(0);
                        t.setActiveTime(0);
                        t.setDownloadedBytes(0);
                        t.setSeeding(false);
                        t.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        t.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        add_torrent_params p = null;

                        if (!DownloadUtils.isEmpty(t.getResumeFilePath())) {

                            byte[] data = new StorageFile(t.getResumeFilePath()).readBytes();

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

                        if (!DownloadUtils.isEmpty(t.getTorrentPath()) && new File(t.getTorrentPath()).exists()) {
                            TorrentInfo ti = new TorrentInfo(new File(t.getTorrentPath()));

                            t.setComment(ti.comment());
                            // The creation date from the torrent info is in seconds and is scaled
                            // to milliseconds, e.g. 1500000000 becomes 1500000000000.
                            t.setCreationDate(ti.creationDate() * 1000);
                            t.setNumPieces(ti.numPieces());
                            t.setPieceLength(ti.pieceLength());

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
                            t.setTotalActiveTime(p.getActive_time());
                            t.setSeedingTime(p.getSeeding_time());
                            t.setHavePiecesCount(p.getHave_pieces().count());
                        }

                        if (d.getLength() > 0) {
                            // Downloaded bytes were set to zero above, so this ratio is always 0.0
                            // here; the length check avoids dividing by zero.
                            t.setRatio(t.getDownloadedBytes() / (double) d.getLength());
                        }

                        ArrayList<Tracker> newTrackers = DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers")));
                        t.setNewTrackers(newTrackers);

                        d.setTorrent(t);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, DownloadUtils.buildLogMessage(e.getMessage(), e.toString()));
                    }
                }

                int state = cursor.getInt(cursor.getColumnIndex("state"));
                d.setState(state);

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
            closeCursor(cursor);
        }

        return null;
    }

}
