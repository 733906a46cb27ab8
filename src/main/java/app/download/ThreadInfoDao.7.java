package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * DAO that reads and updates download and thread rows in the SQLite database.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

	public final String dbName;
	
	/**
	 * Returns an empty list on any Throwable, so callers cannot tell a failure from an empty
	 * table.
	 */
	public List<String> getScriptIds() {
		Cursor cursor = null;
		try { 
			cursor = getReadDb().rawQuery("select script_id from browser_download_button_injection", null);
			// The cursor's row count is used only to size the list up front.
			final List<String> listFilePaths = new ArrayList<String>(cursor.getCount());
			while(cursor.moveToNext()) {
		        listFilePaths.add(cursor.getString(cursor.getColumnIndex("script_id")));
		    }
		    return listFilePaths;
	    } catch (Throwable e){
	    	return new ArrayList<String>(0);
	    } finally {
	        closeCursor(cursor);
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
			cursor = getReadDb().rawQuery("select uri, referer from downloads", null);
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
	        closeCursor(cursor);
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
		    SQLiteDatabase db = getDatabase();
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
		    	closeCursor(inClauseCursor);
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
		                		thread.ۦۗۥ(migrateCursor.getInt(migrateCursor.getColumnIndex("id")));
		                		thread.O(migrateCursor.getString(migrateCursor.getColumnIndex("tag")));
		                		// The uri column is read only until a non-empty value has been
		                		// found for this key. Later threads with the same key skip it.
		                		if (!foundUris.contains(thread.ۦۖۦ())) {
			                		thread.ۦۘ۫(migrateCursor.getString(migrateCursor.getColumnIndex("uri")));
			            			if (!TextUtils.isEmpty(thread.ۦۖۗ())) {
			                			foundUris.add(thread.ۦۖۦ());
			                		}
		                		}
		        				thread.ۦۗۗ(migrateCursor.getInt(migrateCursor.getColumnIndex(
	                    				"split_file_type")));
			                	thread.ۦۗۧ(migrateCursor.getLong(migrateCursor.getColumnIndex(
	                    				"finished")));
			                	thread.ۦۗۦ(migrateCursor.getLong(migrateCursor.getColumnIndex(
	                    				"length")));
		                		
		                		/** For M3U8 */
		                		try {
		                			thread.ۦۗۜ(migrateCursor.getString(
			                				migrateCursor.getColumnIndex("m3u8key")));
		                		} catch (Throwable e) {
		                			
		                		}
		                		// Threads are grouped by the same key that the update below
		                		// matches against the tag column.
		                		List<ThreadInfo> threadList = completedMap.get(thread.ۦۖۦ());
		                		if (threadList == null) {
		                			threadList = new ArrayList<ThreadInfo>();
		                			completedMap.put(thread.ۦۖۦ(), threadList);
		                		}
		                		threadList.add(thread);
		                	}
		    			} finally {
		    				closeCursor(migrateCursor);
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
				            	Map<String, Float> percentMap = new TreeMap<>();
				            	for (ThreadInfo thread: me.getValue()) {
				            		// Once any thread in the group sets isM3U8, it stays set.
				            		// Fractions stored before that point are ignored, because
				            		// thread_percents is then written as null.
				            		if (!isM3U8) {
				            			if (!DownloadUtils.isValid(thread.ۦۖۗ())) {
				            				isM3U8 = true;
				            			}
				            		}
				            		// mysize sums finished bytes across all threads and is stored
				            		// as torrent_finished.
				            		mysize += thread.ۦۖ۠();
				                	// Threads with no positive length add nothing to percent and
				                	// are recorded as 0.
				                	if (thread.ۦۖۧ() > 0) {
				                		if (thread.ۦۖ۠() >= thread.ۦۖۧ()) {
				                			percent += 100;
				                			if (!isM3U8) {
					                			percentMap.put(thread.ۦۖۡ(), 1f);
				                			}
				                		} else {
				                			float percentFloat = (float) (double) thread.ۦۖ۠() /
				                					thread.ۦۖۧ();
				                			percent += percentFloat * 100;
				                			if (!isM3U8) {
					                			percentMap.put(thread.ۦۖۡ(), percentFloat);
				                			}
				                		}
				                	}
				                	else if (!isM3U8) {
			            				percentMap.put(thread.ۦۖۡ(), 0f);
				                	}
				                	if (!isM3U8Encrypted) {
				                		if (!DownloadUtils.isValid(thread.ۦۖۥ())) {
				                			isM3U8Encrypted = true;
				                		}
				                	}
				                	if (!isSplitType && thread.ۦۖ۟() > 0) {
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
					downloadInfo.ۦۥۛ(cursor.getInt(cursor.getColumnIndex("_id")));
					downloadInfo.ۦۤۨ(cursor.getString(cursor.getColumnIndex("tag")));
					downloadInfo.ۦۨ۟(cursor.getString(cursor.getColumnIndex("uri")));
					downloadInfo.ۦۢۡ(cursor.getString(cursor.getColumnIndex("path")));
					downloadInfo.ۦۦۜ(cursor.getString(cursor.getColumnIndex("name")));
					downloadInfo.ۦۦۥ(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
					downloadInfo.ۦۥۤ(cursor.getInt(cursor.getColumnIndex("resume")));
					downloadInfo.ۦۤ۬ۗ(downloadInfo.ۦۙ۠() == TriState.YES);
					downloadInfo.ۦۦ۬(cursor.getInt(cursor.getColumnIndex("state")));
					downloadInfo.ۦۥ۬(downloadInfo.ۦۚۤ());
					downloadInfo.ۦۢۜ(cursor.getString(cursor.getColumnIndex("user")), 
							DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
					downloadInfo.ۦۨ۠(cursor.getInt(cursor.getColumnIndex("type")));
					downloadInfo.ۦۡۛ(cursor.getString(cursor.getColumnIndex("addedon")));
					downloadInfo.ۦۢ۬(cursor.getString(cursor.getColumnIndex("completedon")));
					downloadInfo.ۦۧۗ(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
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
					downloadInfo.ۦۡۢ(
							cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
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
					downloadInfo.ۦۨۛ(cursor.getInt(cursor.getColumnIndex(
							"m3u8_percent_completeion")));
					downloadInfo.ۦۧ۫(cursor.getInt(cursor.getColumnIndex("version")));
					downloadInfo.ۦۧۡ(cursor.getInt(cursor.getColumnIndex(
							"ffmpeg_concat_required")) == 1);
					downloadInfo.ۦۥۜ(cursor.getString(cursor.getColumnIndex("identifier")));
					downloadInfo.ۦۧۢ(cursor.getInt(cursor.getColumnIndex(
							"ffmpeg_concat_required_audio")) == 1);
					downloadInfo.ۦۧۧ(cursor.getInt(cursor.getColumnIndex(
							"ffmpeg_concat_required_video")) == 1);
					downloadInfo.ۦۡۡ(cursor.getString(cursor.getColumnIndex(
							"additional_headers")));
					downloadInfo.ۦۤ۟(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
					downloadInfo.ۦۥۖ(cursor.getString(cursor.getColumnIndex("initial_url")));
					downloadInfo.ۦۧۘ(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
					downloadInfo.ۦۡۜ(cursor.getString(cursor.getColumnIndex("additional_fields")));
					downloadInfo.ۦۦۧ(downloadInfo.ۦۚۘ());
					downloadInfo.ۦۥۢ(DownloadUtils.decodePercents(cursor.getString(
							cursor.getColumnIndex("thread_percents"))));
					// The state read from the row is replaced when one of these checks holds. The
					// first check that passes decides the value.
					if (downloadInfo.ۦۜ۫()) {
						downloadInfo.ۦۦ۬(171);
					} else if (downloadInfo.ۦ۟ۤ(true, false)) {
						downloadInfo.ۦۦ۬(145);
					} else if (downloadInfo.ۦۜۧ()) {
						downloadInfo.ۦۦ۬(0);
					}
					downloadInfo.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));
					// Under these conditions the in-memory value is used instead of the stored
					// torrent_finished.
					if (downloadInfo.ۦ۠ۖ() && downloadInfo.ۦۜۜ() && 
							downloadInfo.ۦۘۧ() > 0) {
						downloadInfo.ۦۤۚ(downloadInfo.ۦۘۧ());
					} else {
						downloadInfo.ۦۤۚ(cursor.getLong(cursor.getColumnIndex(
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
							torrentInfo.ۦۙ۠(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
							torrentInfo.ۦۙۡ(cursor.getString(cursor.getColumnIndex("info_hash")));
							downloadInfo.ۦۦۥ(1, true);
							downloadInfo.ۦۧۜ(true);
							downloadInfo.ۦۤ۬ۗ(true);
							downloadInfo.ۦۦۛ(0);
							downloadInfo.ۦۧ۟(true);
							downloadInfo.ۦۨ۠(8);
							torrentInfo.ۦۚۧ(cursor.getInt(cursor.getColumnIndex(
									"is_sequential")) == 1);
							torrentInfo.ۦۙۦ(0L);
							torrentInfo.ۦۚۜ(0L);
							torrentInfo.ۦۘۖ(0.0);
							torrentInfo.ۦۙۧ(false);
							torrentInfo.ۦۚ۬(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
			    			torrentInfo.ۦۙ۟(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));
			    			torrentInfo.ۦۙۖ(DownloadUtils.parseTrackers(cursor.getString(
			    					cursor.getColumnIndex("new_trackers"))));
			    			downloadInfo.ۦۨۜ(torrentInfo);
						} catch (Exception e) {
							Log.e("ThreadInfoDao", DownloadUtils.formatError(
									e.getMessage(), e.toString()));
						}
					}
					downloadInfo.ۦۦ۟(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
					// The flag is only ever set to true here. A false argument leaves the object's
					// default untouched.
					if (isOverwrite) {
						downloadInfo.ۦۦۙ(isOverwrite);
					}
					downloads.add(downloadInfo);
				}
		    } finally {
			    closeCursor(cursor);
			}
		    // Downloads with the same key collapse to the last one in added-on descending order
		    // before fixDuplicates runs.
		    Map<String, DownloadInfo> torrents = new HashMap<String, DownloadInfo>(downloads.size());
		    for (DownloadInfo downloadInfo : downloads) {
	    		if (!downloadInfo.ۦ۠ۡ() && !downloadInfo.ۦ۠ۖ() && 
	    				downloadInfo.ۦۜۜ() && downloadInfo.ۦۗۘ() != 
	    					downloadInfo.ۦۘۧ()) {
	    			torrents.put(downloadInfo.ۦۛۦ(), downloadInfo);
	    		}
			}
		    fixDuplicates(torrents);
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
			cursor = getReadDb().rawQuery(
			        "select tag, path from downloads where lower(path) like 'content%'", null);	
		    while (cursor.moveToNext()) {
		        tagToPath.put(cursor.getString(cursor.getColumnIndex("tag")), cursor.getString(
		        		cursor.getColumnIndex("path")));
		    } 
		} catch (Exception e) {
		    //No action required
	    } finally {
	        closeCursor(cursor);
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
			cursor = getReadDb().rawQuery("select distinct path from downloads", null);
			while (cursor.moveToNext()) {
				distinctPaths.add(cursor.getString(cursor.getColumnIndex("path")));
			} 
		} catch (Exception e) {
		    //No action required
	    } finally {
	        closeCursor(cursor);
	    }
	    return distinctPaths;
	}
}
