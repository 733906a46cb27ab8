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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Dao层,主要负责数据增删查改
 * 
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> 
{
	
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

			SQLiteDatabase db = getDatabase();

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

			closeCursor(cursor);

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
							threadInfo.ۦۗۥ(cursor.getInt(cursor.getColumnIndex("id")));
							threadInfo.O(cursor.getString(cursor.getColumnIndex("tag")));
							// The uri column is read only while no non-empty value has been seen
							// for this tag. After that, the tag is in inTagSet and later rows skip
							// it.
							if (!inTagSet.contains(threadInfo.ۦۖۦ())) 
							{
								threadInfo.ۦۘ۫(cursor.getString(cursor.getColumnIndex("uri")));
								if (!TextUtils.isEmpty(threadInfo.ۦۖۗ())) 
								{
									inTagSet.add(threadInfo.ۦۖۦ());
								}
							}
							threadInfo.ۦۗۗ(cursor.getInt(cursor.getColumnIndex("split_file_type")));
							threadInfo.ۦۗۧ(cursor.getLong(cursor.getColumnIndex("finished")));
							threadInfo.ۦۗۦ(cursor.getLong(cursor.getColumnIndex("length")));
							// If reading m3u8key throws, for example because the column is absent
							// and getColumnIndex returns -1, the value is left unset and the row
							// is still kept.
							try 
							{
								threadInfo.ۦۗۜ(cursor.getString(cursor.getColumnIndex("m3u8key")));
							} 
							catch (Throwable e) 
							{
							}

							key = threadInfo.ۦۖۦ();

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
						closeCursor(cursor);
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

					downloadInfo.ۦۥۛ(cursor.getInt(cursor.getColumnIndex("_id")));

					downloadInfo.ۦۦ۬(cursor.getInt(cursor.getColumnIndex("state")));
					// The stored state is read back and passed on before any of the overrides
					// below change it.
					downloadInfo.ۦۥ۬(downloadInfo.ۦۚۤ());
					downloadInfo.ۦۤۨ(cursor.getString(cursor.getColumnIndex("tag")));
					downloadInfo.ۦۨ۟(cursor.getString(cursor.getColumnIndex("uri")));
					downloadInfo.ۦۢۡ(cursor.getString(cursor.getColumnIndex("path")));
					downloadInfo.ۦۦۜ(cursor.getString(cursor.getColumnIndex("name")));
					downloadInfo.ۦۦۥ(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
					downloadInfo.ۦۥۤ(cursor.getInt(cursor.getColumnIndex("resume")));
					downloadInfo.ۦۤ۬ۗ(downloadInfo.ۦۙ۠() == TriState.YES);
					
					downloadInfo.ۦۢۜ(cursor.getString(cursor.getColumnIndex("user")), 
							DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
					
					downloadInfo.ۦۨ۠(cursor.getInt(cursor.getColumnIndex("type")));

					downloadInfo.ۦۡۛ(cursor.getString(cursor.getColumnIndex("addedon")));
					downloadInfo.ۦۢ۬(cursor.getString(cursor.getColumnIndex("completedon")));

					downloadInfo.ۦۧۗ((cursor.getInt(cursor.getColumnIndex("scheduled")) == 1));

					downloadInfo.ۦۤۘ(cursor.getInt(cursor.getColumnIndex("speedlimit")));
					downloadInfo.ۦۨۡ(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));

					downloadInfo.ۦۧ۬(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
					downloadInfo.ۦۥ۟(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
					downloadInfo.ۦۧ۟(cursor.getInt(cursor.getColumnIndex("retry")) == 1);

					downloadInfo.ۦۨۗ(cursor.getString(cursor.getColumnIndex("useragent")));
					downloadInfo.ۦۥۥ(cursor.getString(cursor.getColumnIndex("referer")));

					downloadInfo.ۦۢۥ(cursor.getString(cursor.getColumnIndex("contenttype")));
					downloadInfo.ۦۦۛ(cursor.getInt(cursor.getColumnIndex("maxretries")));
					
					downloadInfo.ۦۥۘ(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
					
					downloadInfo.ۦۦۚ(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
					downloadInfo.ۦۥ۫(cursor.getInt(cursor.getColumnIndex("ordernum")));	
					
					downloadInfo.ۦۨۙ(cursor.getInt(cursor.getColumnIndex("use_referer")));
					downloadInfo.ۦۨۘ(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
					
					downloadInfo.ۦۦۤ(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
					downloadInfo.ۦۦۖ(cursor.getString(cursor.getColumnIndex("original_name")));
					
					downloadInfo.ۦۥۨ(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
					
					downloadInfo.ۦۥۧ(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
					
					downloadInfo.ۦۥۗ(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
					
					downloadInfo.ۦۡۢ(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
					
					downloadInfo.ۦۤ۠(cursor.getInt(cursor.getColumnIndex("link_type")));
					
					downloadInfo.ۦۧۖ(cursor.getInt(cursor.getColumnIndex("special_type")));
					
					downloadInfo.ۦۨۖ(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
					
					downloadInfo.ۦۢ۫(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
					
					downloadInfo.ۦۧ۠(cursor.getDouble(cursor.getColumnIndex("runtime")));
					
					downloadInfo.ۦۢۨ(cursor.getString(cursor.getColumnIndex("cookies")));
					
					downloadInfo.ۦۥۦ(cursor.getString(cursor.getColumnIndex("referer_orig")));
					
					downloadInfo.ۦۢۤ(cursor.getString(cursor.getColumnIndex("content_encoding")));
					
					downloadInfo.ۦۡۧ(cursor.getLong(cursor.getColumnIndex("active_time")));
					
					downloadInfo.ۦۡ۟(cursor.getString(cursor.getColumnIndex("audio_uri")));
					
					downloadInfo.ۦۤۡ(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);	
					downloadInfo.ۦۤۤ(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
					
					downloadInfo.ۦۦۨ(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
					
					downloadInfo.ۦۨۚ(cursor.getInt(cursor.getColumnIndex("part_count")));
					
					downloadInfo.ۦۨۛ(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));

					downloadInfo.ۦۧ۫(cursor.getInt(cursor.getColumnIndex("version")));	
					
					downloadInfo.ۦۧۡ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
					
					downloadInfo.ۦۥۜ(cursor.getString(cursor.getColumnIndex("identifier")));	
					
					downloadInfo.ۦۧۢ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
					
					downloadInfo.ۦۧۧ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);		
					
					downloadInfo.ۦۡۡ(cursor.getString(cursor.getColumnIndex("additional_headers")));					
					
					downloadInfo.ۦۤ۟(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
					
					downloadInfo.ۦۥۖ(cursor.getString(cursor.getColumnIndex("initial_url")));
					
					downloadInfo.ۦۧۘ(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
					
					downloadInfo.ۦۡۜ(cursor.getString(cursor.getColumnIndex("additional_fields")));

					// Only the first matching check sets the state. The completion check further
					// down may still replace it with 105.
					if (downloadInfo.ۦۜ۫()) 
					{
						downloadInfo.ۦۦ۬(171);
					} 
					else if (downloadInfo.ۦ۟ۤ(true, false)) 
					{
						downloadInfo.ۦۦ۬(145);
					} 
					else if (downloadInfo.ۦۜۧ()) 
					{
						downloadInfo.ۦۦ۬(0);
					}

					List<ThreadInfo> subThreads = allThreads.get(downloadInfo.ۦۛۦ());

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
							if (!m3u8Human && !DownloadUtils.isEmpty(t.ۦۖۗ()) ) 
							{
								m3u8Human = true;
							}

							finished += t.ۦۖ۠();

							totalSize += t.ۦۖۧ();

							// A thread with zero or negative length counts as 0 progress and adds
							// nothing to m3u8Progress or numDownloadedParts.
							if (t.ۦۖۧ() > 0) 
							{
								if (t.ۦۖ۠() >= t.ۦۖۧ()) 
								{
									if (!m3u8Human) 
									{
										if (partProgress == null) 
										{
											partProgress = new TreeMap<Integer, Float>();
										}

										partProgress.put(t.ۦۖۡ(), 1.0f);
									}
									numDownloadedParts++;
									m3u8Progress += 100;
								} 
								else 
								{
									// Partial progress is finished over length. For example, 30 of
									// 120 gives 0.25, which adds 25 to m3u8Progress.
									float partProg = t.ۦۖ۠() / (float) t.ۦۖۧ();
									m3u8Progress += 100 * partProg;

									if (!m3u8Human) 
									{
										if (partProgress == null) 
										{
											partProgress = new TreeMap<Integer, Float>();
										}

										partProgress.put(t.ۦۖۡ(), partProg);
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

									partProgress.put(t.ۦۖۡ(), 0.0f);
								}
							}

							if (!downloadInfo.ۦ۟۫() && !DownloadUtils.isEmpty(t.ۦۖۥ())) 
							{
								downloadInfo.ۦۤۤ(true);
							}
							if ((t.ۦۖ۟() > 0) && (!downloadInfo.ۦ۠۠())) 
							{
								downloadInfo.ۦۦۨ(true);
							}
						}

						downloadInfo.ۦۦۧ(subThreads.size());

						// If the value read back is zero or less, the value from the other getter
						// is used in its place.
						if (downloadInfo.ۦۚ۠() <= 0) 
						{
							downloadInfo.ۦۦۧ(downloadInfo.ۦۚۖ());
						}

						downloadInfo.ۦۤۚ(finished);
						downloadInfo.ۦۤۡ(m3u8Human);

						if (m3u8Human) 
						{
							downloadInfo.ۦۨۚ(subThreads.size());
							downloadInfo.ۦۨۛ(numDownloadedParts);
							downloadInfo.ۦۤۢ(m3u8Progress);
						} 
						else 
						{
							downloadInfo.ۦۥۢ(partProgress);
						}
						// A download is marked 105 only when the summed finished bytes reach a
						// positive total and the per-part path (not m3u8Human) applies.
						if ((totalSize > 0)
								&& (finished >= totalSize)
								&& (!downloadInfo.ۦ۟ۤ(true, true))
								&& (!downloadInfo.ۦ۟ۨ())
								&& (!m3u8Human)) 
						{
							downloadInfo.ۦۦ۬(105);
						}


						// In the m3u8Human case the length may come from the downloads row.
						// Otherwise the summed thread lengths are used.
						if ((m3u8Human)
								&& (downloadInfo.ۦۚۤ() != 105)
								&& (!downloadInfo.ۦ۟ۨ()) 
								&& (!downloadInfo.ۦ۟ۤ(true, true))) 
						{					
							if (downloadInfo.ۦ۟ۦ()) 
							{
								downloadInfo.ۦۤ۫(cursor.getLong(cursor
										.getColumnIndex("length")));
							}
						} 
						else 
						{
							downloadInfo.ۦۤ۫(totalSize);
						}
					} 
					else 
					{
						if ((downloadInfo.ۦۘۜ() != 1) && (downloadInfo.ۦۙۘ() <= 0)) 
						{
							downloadInfo.ۦۤ۫(cursor.getLong(cursor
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

							t.ۦۙ۠(cursor.getInt(cursor
									.getColumnIndex("new_torrent")) == 1);

							t.ۦۙۡ(cursor.getString(cursor
									.getColumnIndex("info_hash")));

							downloadInfo.ۦۤ۫(cursor.getLong(cursor
									.getColumnIndex("length")));

							downloadInfo.ۦۤۚ(cursor.getLong(cursor
									.getColumnIndex("torrent_finished")));

							// These torrent values are applied after the general columns were
							// read, so they override what the row held.
							downloadInfo.ۦۦۥ(1, true);
							downloadInfo.ۦۧۜ(true);
							downloadInfo.ۦۤ۬ۗ(true);
							downloadInfo.ۦۦۛ(0);
							downloadInfo.ۦۧ۟(true);
							downloadInfo.ۦۨ۠(8);

							t.ۦۚۧ(cursor.getInt(cursor
									.getColumnIndex("is_sequential")) == 1);

							t.ۦۙۦ(0);
							t.ۦۚۜ(0);
							t.ۦۘۖ(0.0);
							t.ۦۙۧ(false);

							t.ۦۚ۬(cursor.getInt(cursor
									.getColumnIndex("torrent_seeders")));
							t.ۦۙ۟(cursor.getInt(cursor
									.getColumnIndex("torrent_leechers")));

							add_torrent_params p = null;

							// Resume data is read only when the value from this getter is
							// non-empty and the file yields bytes.
							boolean missing = DownloadUtils.isEmpty(t.ۦۗۛ());

							if (!missing) 
							{
								StorageFile sf = new StorageFile(t.ۦۗۛ());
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

							if (!DownloadUtils.isEmpty(t.ۦۗۗ())) 
							{
								File f = new File(t.ۦۗۗ());
								if (f.exists()) 
								{
									TorrentInfo ti = new TorrentInfo(f);

									t.ۦۙ۫(ti.comment());
									// creationDate is in seconds and is stored in milliseconds.
									// For example, 1000 becomes 1000000.
									t.ۦۚۥ(ti.creationDate() * 1000);
									t.ۦۚ۫(ti.numPieces());
									t.ۦۙۚ(ti.pieceLength());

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

									t.ۦۙۛ(files);
									t.ۦۚ۟(ts);
								}
							}

							// These statistics are set only when resume data was parsed without
							// error. Otherwise they keep the zeros set above.
							if (p != null) 
							{
								t.ۦۚۢ(p.getTotal_uploaded());
								t.ۦۘۙ(p.getActive_time());
								t.ۦۚۦ(p.getSeeding_time());
								t.ۦۙۤ(p.getHave_pieces().count());
							}

							// The division runs only for a positive divisor. Otherwise the value
							// is left unset.
							if (downloadInfo.ۦۗۘ() > 0) 
							{
								double percentAvail = t.ۦۘۤ() / (double) downloadInfo.ۦۗۘ();
								t.ۦۚۤ(percentAvail);
							}

							String newTrackersStr = (cursor.getString(cursor.getColumnIndex("new_trackers")));

							t.ۦۙۖ(DownloadUtils.parseTrackers(newTrackersStr));

							downloadInfo.ۦۨۜ(t);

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
					downloadInfo.ۦۦ۟(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);		

					tasks.add(downloadInfo);
				}
			} 
			finally 
			{
				// The cursor is closed and the thread map released whether or not building the
				// downloads succeeds.
				closeCursor(cursor);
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
		
}
