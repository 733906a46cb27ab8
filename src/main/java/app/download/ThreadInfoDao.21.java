package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 线程的信息数据操作对象，包括对下载的分块线程的数据库操作
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

	public final String tableName;

	/**
	 * 更新下载的分块线程信息
	 * @param threadInfo
	 * @param downloadInfo
	 */
	public void updateThreadInfo(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
		try {
			SQLiteDatabase db = getDatabase();
			// Rows are matched on upper(tag), so tags that differ only in letter case update the
			// same thread rows.
			db.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ",
					new Object[] {threadInfo.ۦۖ۠(), threadInfo.ۦۖۢ(), threadInfo.ۦۖۧ(), threadInfo.ۦۖۗ(),
							threadInfo.ۦۗ۬(), threadInfo.ۦۖۘ(), threadInfo.ۦۖۥ(),
							threadInfo.ۦۖۤ(), threadInfo.ۦۖ۟(),
							threadInfo.ۦۗۤ() ? 1 : 0, threadInfo.ۦۖ۬(), threadInfo.ۦۖۛ(),
							threadInfo.ۦۖۚ(), threadInfo.ۦۖۦ().toUpperCase(), threadInfo.ۦۖۡ()});

			// Active time is written only for a positive value, so a zero or negative value never
			// overwrites the stored time.
			if(downloadInfo != null && downloadInfo.ۦۖۚ() > 0) {
				db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[] {downloadInfo.ۦۖۚ(), downloadInfo.ۦۛۦ().toUpperCase()});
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
			SQLiteDatabase db = getDatabase();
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
						new Object[] {downloadInfo.ۦۛ۟(), downloadInfo.ۦۖۗ(), downloadInfo.ۦۗۧ(), downloadInfo.ۦۖۜ(),
								downloadInfo.ۦۘۤ(), tag});

				if(splitInfoList != null && splitInfoList.size() > 0) {
					for(ThreadInfo ti : splitInfoList) {
						db.execSQL("update threads set uri = ?, uri_resoluted = ? where upper(tag) = ? and id = ?",
								new Object[] {ti.ۦۖۗ(), ti.ۦۗ۬(), tag, ti.ۦۖۡ()});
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
		SQLiteDatabase db = getDatabase();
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
			c = getReadDatabase().rawQuery("select domain from website_download_limit where lower(domain) = ? limit 1",
					new String[] {domain});
			rv = c.getCount() > 0;
		}finally {
			closeCursor(c);
		}
		return rv;
	}

	public boolean hasDownloadWithUri(String uri) {
		boolean rv = false;
		Cursor c = null;
		try {
			c = getReadDatabase().rawQuery("select * from downloads where uri = ? limit 1", new String[] {uri});
			rv = c.getCount() > 0;
		}catch(Exception ex) {} finally {
			closeCursor(c);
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
		getDatabase().execSQL("update host_sources set selected = ?, host = ? where _id = ? or host = ?",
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
				SQLiteDatabase db = getDatabase();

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
						closeCursor(c);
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
							// download's value from ۦۘۧ(), so a larger sum leaves both the row and
							// the object unchanged.
							if(dwInfo != null && entry.getValue().longValue() <= dwInfo.ۦۘۧ()) {
								db.execSQL("update downloads set torrent_finished = ? where tag = ?",
										new Object[]{entry.getValue(), entry.getKey()});
								dwInfo.ۦۤۚ(entry.getValue());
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
		getDatabase().execSQL("update host_whitelist set selected = ?, host = ? where _id = ? or host = ?",
				new Object[] {hsEntry.isSelected() ? 1 : 0, hsEntry.getHost(), hsEntry.getId(), hsEntry.getHost()});
	}

	public void updateM3u8Key(String tag, String m3u8Key, String m3u8Iv) {
		SQLiteDatabase db = getDatabase();
		// Every thread of the tag gets the key and has its IV cleared first. Only thread id 0 then
		// receives the IV, and only when it is non-empty.
		db.execSQL("update threads set m3u8key = ?, m3u8iv = null where upper(tag) = ?", new Object[] {m3u8Key, tag.toUpperCase()});

		if(!TextUtils.isEmpty(m3u8Iv)) {
			db.execSQL("update threads set m3u8iv = ? where upper(tag) = ? and id = 0", new Object[] {m3u8Iv, tag.toUpperCase()});
		}
	}

	public void replaceBrowserShortcutMenu(List<MenuStripItem> menuItems) {
		SQLiteDatabase db = getDatabase();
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
							new Object[] {msItem.getActionId(), msItem.getLabel(), msItem.getData(), msItem.isApplyIconColor() ? 1 : 0});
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
			SQLiteDatabase db = getDatabase();
			db.execSQL("update downloads set length = ? where upper(tag) = ?", new Object[] {length, tag.toUpperCase()});
		}catch(Exception ex) {}
	}

	public void updatePathAndName(String tag, String path, String name) {
		getDatabase().execSQL("update downloads set path = ?, name = ? where upper(tag) = ?", new Object[] {path, name, tag.toUpperCase()});
	}

	public void updateUri(String tag, String uri) {
		try {
			getDatabase().execSQL("update downloads set uri = ? where upper(tag) = ?", new Object[]{uri, tag.toUpperCase()});
		}catch(Exception ex) {}
	}

	public void updateBannerShownCounter(long id, long counter) {
		try {
			getDatabase().execSQL("update banner_details set shown_counter = ? where id = ?", new Object[] {counter, id});
		}catch(Throwable ex) {}
	}

	public void replaceScriptRules(Collection<ScriptRule> scriptRules) {
		if(scriptRules == null || scriptRules.size() == 0) return;
		SQLiteDatabase db = getDatabase();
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
			SQLiteDatabase db = getDatabase();
			// A single CASE statement updates every order number in one execSQL call. Rows whose
			// _id is not listed keep their current ordernum.
			StringBuilder sb = new StringBuilder("update downloads set ordernum = case _id");

			for(DownloadInfo d : dwInfo) {
				// The values are appended as text instead of bound, which works only because both
				// come from numeric getters.
				sb.append(" when ").append(d.ۦۘ۬()).append(" then ").append(d.ۦۙ۫());
			}
			sb.append(" else ordernum end");
			String query = sb.toString();
			sb.setLength(0);
			db.execSQL(query);
		}catch(Throwable ex) {}
	}

	public void updateProgress(DownloadInfo info, String strProgress) {
		try {
			SQLiteDatabase db = getDatabase();
			// ۦ۠ۖ() chooses which progress column is written. One branch stores the m3u8 percent,
			// and the other stores the given progress string in thread_percents.
			if(info.ۦ۠ۖ()) db.execSQL("update downloads set active_time = ?, torrent_finished = ?, m3u8_percent_completeion = ? where tag = ?",
					new Object[] {info.ۦۖۥ(), info.ۦۗۘ(), info.ۦۛۨ(), info.ۦۛۦ()});
			else db.execSQL("update downloads set active_time = ?, torrent_finished = ?, thread_percents = ? where tag = ?",
					new Object[] {info.ۦۖۥ(), info.ۦۗۘ(), strProgress, info.ۦۛۦ()});
		}catch(Throwable ex) {}
	}

	/**
	 * 更新下载项的path
	 * @param paths
	 */
	public void updatePaths(Map<String, String> paths) {
		try {
			if (paths == null || paths.size() == 0) return;
			SQLiteDatabase db = getDatabase();
			boolean beginTrans = false;
			if(!db.inTransaction()) {
				db.beginTransaction();
				beginTrans = true;
			}
			try {
				for (Map.Entry<String, String> entry : paths.entrySet()) {
					// Both the key and the path are uppercased before use.
					db.execSQL("update downloads set upper(path) = ? where upper(tag) = ?",
							new Object[] {entry.getValue().toUpperCase(), entry.getKey().toUpperCase()});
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
		saveDownloadInfo(id, tag, uri, cookies, updateUri, true, true);
	}

	public void removeDownload(long id) throws Exception {
		removeDownloadById(null, id);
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
}
