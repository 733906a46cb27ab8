package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    public final String tableName;

    public List<DownloadInfo> getSecureDownloads() {
        List<DownloadInfo> infos = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Only non-torrent rows with secure_uri = 1 are returned, and any row whose state is
            // 105 is left out. Each column is read by name, so a column missing from the table
            // makes getColumnIndex return -1 and the read throws.
            cursor = getReadableDatabase().rawQuery("select * from downloads where is_torrent <> 1 and secure_uri == 1 and state" +
                    " <> ?", new String[]{String.valueOf(105)});

            while (cursor.moveToNext()) {
                DownloadInfo di = new DownloadInfo();

                di.ۦۥۛ(cursor.getInt(cursor.getColumnIndex("_id")));
                di.ۦۤۨ(cursor.getString(cursor.getColumnIndex("tag")));
                di.ۦۨ۟(cursor.getString(cursor.getColumnIndex("uri")));
                di.ۦۢۡ(cursor.getString(cursor.getColumnIndex("path")));
                di.ۦۦۜ(cursor.getString(cursor.getColumnIndex("name")));
                di.ۦۦۥ(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                di.ۦۥۤ(cursor.getInt(cursor.getColumnIndex("resume")));
                di.ۦۤ۬ۗ(di.ۦۙ۠() == TriState.YES);
                // The stored state is set first; the checks further down may replace it, and the
                // call below reads values that are already set.
                di.ۦۦ۬(cursor.getInt(cursor.getColumnIndex("state")));
                di.ۦۥ۬(di.ۦۚۤ());
                di.ۦۢۜ(cursor.getString(cursor.getColumnIndex("user")),
                        DownloadUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass"))));
                di.ۦۨ۠(cursor.getInt(cursor.getColumnIndex("type")));
                di.ۦۡۛ(cursor.getString(cursor.getColumnIndex("addedon")));
                di.ۦۢ۬(cursor.getString(cursor.getColumnIndex("completedon")));
                di.ۦۧۗ(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                di.ۦۤۘ(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                di.ۦۨۡ(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                di.ۦۧ۬(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                di.ۦۥ۟(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                di.ۦۧ۟(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                di.ۦۨۗ(cursor.getString(cursor.getColumnIndex("useragent")));
                di.ۦۥۥ(cursor.getString(cursor.getColumnIndex("referer")));
                di.ۦۢۥ(cursor.getString(cursor.getColumnIndex("contenttype")));
                di.ۦۦۛ(cursor.getInt(cursor.getColumnIndex("maxretries")));
                di.ۦۥۘ(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                di.ۦۦۚ(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                di.ۦۥ۫(cursor.getInt(cursor.getColumnIndex("ordernum")));
                di.ۦۨۙ(cursor.getInt(cursor.getColumnIndex("use_referer")));
                di.ۦۨۘ(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                di.ۦۦۤ(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                di.ۦۦۖ(cursor.getString(cursor.getColumnIndex("original_name")));
                di.ۦۥۨ(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                di.ۦۥۧ(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                di.ۦۥۗ(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                di.ۦۡۢ(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                di.ۦۤ۠(cursor.getInt(cursor.getColumnIndex("link_type")));
                di.ۦۧۖ(cursor.getInt(cursor.getColumnIndex("special_type")));
                di.ۦۨۖ(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                di.ۦۢ۫(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                di.ۦۧ۠(cursor.getDouble(cursor.getColumnIndex("runtime")));
                di.ۦۢۨ(cursor.getString(cursor.getColumnIndex("cookies")));
                di.ۦۥۦ(cursor.getString(cursor.getColumnIndex("referer_orig")));
                di.ۦۢۤ(cursor.getString(cursor.getColumnIndex("content_encoding")));
                di.ۦۡۧ(cursor.getLong(cursor.getColumnIndex("active_time")));
                di.ۦۡ۟(cursor.getString(cursor.getColumnIndex("audio_uri")));
                di.ۦۤۡ(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                di.ۦۤۤ(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                di.ۦۦۨ(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                di.ۦۨۚ(cursor.getInt(cursor.getColumnIndex("part_count")));
                di.ۦۨۛ(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                di.ۦۧ۫(cursor.getInt(cursor.getColumnIndex("version")));
                di.ۦۧۡ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                di.ۦۥۜ(cursor.getString(cursor.getColumnIndex("identifier")));
                di.ۦۧۢ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                di.ۦۧۧ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                di.ۦۡۡ(cursor.getString(cursor.getColumnIndex("additional_headers")));
                di.ۦۤ۟(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                di.ۦۥۖ(cursor.getString(cursor.getColumnIndex("initial_url")));
                di.ۦۧۘ(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                di.ۦۡۜ(cursor.getString(cursor.getColumnIndex("additional_fields")));

                // This copies a value derived from fields set above, so it has to stay after them.
                di.ۦۦۧ(di.ۦۚۘ());
                di.ۦۥۢ(DownloadUtils.parseThreadPercents(cursor.getString(cursor.getColumnIndex("thread_percents"))));


                // These checks may replace the stored state with 171, 145 or 0, tried in that
                // order. The first one that holds wins, and if none holds the state from the
                // column is kept.
                if (di.ۦۜ۫()) {
                    di.ۦۦ۬(171);
                } else if (di.ۦ۟ۤ(true, false)) {
                    di.ۦۦ۬(145);
                } else if (di.ۦۜۧ()) {
                    di.ۦۦ۬(0);
                }

                di.ۦۤ۫(cursor.getLong(cursor.getColumnIndex("length")));

                // When all three checks hold and the derived value is above zero, that value is
                // used. Otherwise the torrent_finished column is used. A derived value of 0 always
                // falls back to the column.
                if (di.ۦ۠ۖ() && di.ۦۜۜ() && di.ۦۘۧ() > 0) {
                    di.ۦۤۚ(di.ۦۘۧ());
                } else {
                    di.ۦۤۚ(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                }

                di.ۦۦ۟(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);

                infos.add(di);
            }
        } finally {
            // The cursor is closed even if reading a row throws, but the exception still reaches
            // the caller.
            closeCursor(cursor);
        }

        return infos;
    }

    public long getSiteSettingsId(String domain) {
        // Returns -1 both for an empty domain and for a domain with no row, so callers cannot tell
        // the two apart.
        if (DownloadUtils.isEmpty(domain)) {
            return -1;
        }

        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().rawQuery("select _id from site_settings where domain = ? limit 1", new String[]{domain});

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            closeCursor(cursor);
        }

        return -1;
    }

    public Map<String, WebsiteSettingsInfo> getWebsiteSettings() {
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().rawQuery("select * from site_settings", null);
            // The map is sized to the row count. It is keyed by domain, so if several rows share a
            // domain, the last one read replaces the earlier ones.
            Map<String, WebsiteSettingsInfo> data = new HashMap<>(cursor.getCount());

            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                WebsiteSettingsInfo wsi = new WebsiteSettingsInfo();

                wsi.ۦۚۢ(domain);
                wsi.ۦۛ۫(cursor.getLong(cursor.getColumnIndex("_id")));
                wsi.ۦۚۛ(cursor.getLong(cursor.getColumnIndex("features")));
                wsi.ۦۛۗ(cursor.getLong(cursor.getColumnIndex("one_bit_store")));
                wsi.ۦۛۨ(cursor.getLong(cursor.getColumnIndex("four_bit_store")));
                wsi.ۦۛۥ(cursor.getLong(cursor.getColumnIndex("four_bit_store1")));
                wsi.ۦۜۙ(cursor.getString(cursor.getColumnIndex("useragent")));
                wsi.ۦۙ۟(cursor.getString(cursor.getColumnIndex("additional_extensions")));
                wsi.ۦۙۢ(cursor.getString(cursor.getColumnIndex("additional_contenttypes")));

                data.put(domain, wsi);
            }

            return data;
        } catch (Exception e) {
            return new HashMap<>(0);
        } finally {
            closeCursor(cursor);
        }
    }

    public void deleteRecentFolder(String path) {
        SQLiteDatabase db;

        try {
            db = getWritableDatabase();
            // Both sides are uppercased, so the match ignores case. A null path throws inside the
            // try and is swallowed, so nothing is deleted.
            db.execSQL("delete from recent_folders where upper(path) = ?", new Object[]{path.toUpperCase()});
        } catch (Throwable e) {}
    }

    public void deleteWebsiteDownloadLimit(String domain) {
        SQLiteDatabase db = null;

        try {
            if (DownloadUtils.isEmpty(domain)) {
                return;
            }

            db = getWritableDatabase();
            // Only the column is lowercased; the argument is bound as given, so it matches only
            // when passed in lower case.
            db.execSQL("delete from website_download_limit where lower(domain) = ?", new Object[]{domain});
        } catch (Exception e) {}

        // This runs even if the delete failed, but not for an empty domain, because that return
        // skips it.
        DownloadUtils.markSiteSettingsDirty(true);
    }

    public void clearHostWhitelist() {
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.delete("host_whitelist", null, null);
            // Clearing the sqlite_sequence row restarts the AUTOINCREMENT ids for this table.
            db.execSQL("delete from sqlite_sequence where name='host_whitelist'");
        } catch (Exception e) {}
    }

    public void clearNewTrackers(DownloadInfo di) {
        if (di == null) {
            return;
        }

        try {
            getWritableDatabase().execSQL("update downloads set new_trackers = '' where upper(tag) = ?", new Object[]{di.ۦۛۦ().toUpperCase()});
        } catch (Exception e) {}
    }

    /**
     * Passing a db lets the caller run this inside its own transaction; null falls back to the
     * writable database. An id of 0 or less does nothing.
     */
    public final void deleteSiteSettingsById(SQLiteDatabase db, long id) throws Exception {
        if (id <= 0) {
            return;
        }

        if (db == null) {
            db = getWritableDatabase();
        }

        db.execSQL("delete from site_settings where _id = ?", new Object[]{id});
    }

    public final void deleteSiteSettingsByDomain(SQLiteDatabase db, String domain) throws Exception {
        if (DownloadUtils.isEmpty(domain)) {
            return;
        }

        if (db == null) {
            db = getWritableDatabase();
        }

        db.execSQL("delete from site_settings where domain = ?", new Object[]{domain});
    }

    public void clearWebsiteDownloadLimit() throws Exception {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("website_download_limit", null, null);
        // The flag is set only after the delete succeeds. A failure resetting the sequence
        // afterwards is ignored.
        DownloadUtils.markSiteSettingsDirty(true);

        try {
            db.execSQL("delete from sqlite_sequence where name='website_download_limit'");
        } catch (Exception ignore) {}
    }

    public void deleteHostWhitelistEntry(HostEntry he) {
        SQLiteDatabase db = getWritableDatabase();

        // Rows are matched by id or by host, so this can delete more than one row.
        db.execSQL("delete from host_whitelist where _id = ? or host = ?",
                new Object[]{he.getId(), he.getHost()});
    }

    public void deleteDomainPartLimit(String domain) throws Exception {
        if (DownloadUtils.isEmpty(domain)) {
            return;
        }

        getWritableDatabase().execSQL("delete from domain_part_limit where domain = ?", new Object[]{domain});
        // The dirty flag is not set when the delete throws, because the exception propagates
        // first.
        DownloadUtils.markDomainPartDirty(true);
    }

    public void clearDomainPartLimit() throws Exception {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("domain_part_limit", null, null);
        DownloadUtils.markDomainPartDirty(true);

        try {
            db.execSQL("delete from sqlite_sequence where name='domain_part_limit'");
        } catch (Exception ignore) {}
    }

    public void deleteHostSource(HostEntry he) {
        SQLiteDatabase db = getWritableDatabase();

        db.execSQL("delete from host_sources where _id = ? or host = ?",
                new Object[]{he.getId(), he.getHost()});
    }

    public void deleteHostWhitelistEntries(Collection<HostEntry> his) {
        if (his == null || his.size() == 0) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        // Sets drop duplicate ids and hosts, so each value is bound only once.
        Set<String> ids = new HashSet<>(his.size());
        Set<String> hosts = new HashSet<>(his.size());

        for (HostEntry he : his) {
            if (he == null) {
                continue;
            }

            ids.add(String.valueOf(he.getId()));

            // delete in batches so the number of bound arguments stays small
            if (ids.size() > 99) {
                db.delete("host_whitelist", DownloadUtils.buildInClause("_id", ids.size()), ids.toArray(new String[0]));
                ids.clear();
            }

            // Empty hosts are never added, so rows are matched only by their id.
            if (!TextUtils.isEmpty(he.getHost())) {
                hosts.add(he.getHost());
            }

            if (hosts.size() > 99) {
                db.delete("host_whitelist", DownloadUtils.buildInClause("host", hosts.size()), hosts.toArray(new String[0]));
                hosts.clear();
            }
        }

        // This flushes whatever is left after the last full batch.
        if (ids.size() > 0) {
            db.delete("host_whitelist", DownloadUtils.buildInClause("_id", ids.size()), ids.toArray(new String[0]));
            ids.clear();
        }

        if (hosts.size() > 0) {
            db.delete("host_whitelist", DownloadUtils.buildInClause("host", hosts.size()), hosts.toArray(new String[0]));
            hosts.clear();
        }
    }

    public void deleteHostsFile(int id, String hostFile) {
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.execSQL("delete from hosts_files where _id = ? or file_name = ?", new Object[]{id, hostFile});
        } catch (Exception e) {}
    }

    public void deleteSavedPage(int id) {
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            db.execSQL("delete from saved_pages where _id = ?", new Object[]{id});
        } catch (Exception e) {}
    }

    public void deleteBannerDetails(Set<Long> ids) {
        try {
            if (ids == null || ids.size() == 0) {
                return;
            }

            // The IN clause gets one placeholder per id, so the clause and the argument array must
            // have the same size.
            getWritableDatabase().execSQL(TextUtils.concat("delete from banner_details where "
                    , DownloadUtils.buildInClause("id", ids.size())).toString(), ids.toArray(new Long[0]));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void deleteFilterSource(DownloadRecord2 dr2) {
        // Manual sources and entries without a uuid are never deleted here.
        if (dr2 == null || TextUtils.isEmpty(dr2.getUuid()) || dr2.getType() == FilterSourceType.MANUAL.getValue()) {
            return;
        }

        getWritableDatabase().delete("adblocker_filter_source_details", "uuid = ?", new String[]{dr2.getUuid()});
    }

    public void clearCredentials() throws Exception {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("credentials", null, null);
        // The flag is set only when the delete succeeds; a failure resetting the sequence
        // afterwards is ignored.
        DownloadUtils.markCredentialsDirty(true);

        try {
            db.execSQL("delete from sqlite_sequence where name='credentials'");
        } catch (Exception ignore) {}
    }

    public void deleteCredentials(String domain) {
        SQLiteDatabase db = null;

        try {
            if (DownloadUtils.isEmpty(domain)) {
                return;
            }

            db = getWritableDatabase();
            db.execSQL("delete from credentials where lower(domain) = ?", new Object[]{domain});
        } catch (Exception e) {}

        // This also runs when the delete failed, but not for an empty domain.
        DownloadUtils.markCredentialsDirty(true);
    }

    public void saveIncognitoTabs(List<BrowserTab> tabs) {
        // An empty or null list returns before the delete, so the stored tabs are kept rather than
        // cleared.
        if (tabs == null || tabs.size() == 0) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        boolean inTrans = false;

        // If the caller already has a transaction open, this method joins it and leaves commit and
        // rollback to the caller. It only ends a transaction it began itself.
        if (!db.inTransaction()) {
            db.beginTransaction();
            inTrans = true;
        }

        try {
            // All stored rows are replaced, so the table ends up holding exactly the tabs passed
            // in, minus data: URLs.
            db.delete("incognito_browser_tab_urls", null, null);

            for (BrowserTab tab : tabs) {
                // Tabs whose URL starts with data: are not stored.
                if (DownloadUtils.startsWith(tab.getUrl(), "data:")) {
                    continue;
                }

                db.execSQL("insert into incognito_browser_tab_urls(tab_id, url, title, d_mode, order_id) values(?, ?, ?, ?, ?)",
                        new Object[]{tab.getTabId(), tab.getUrl(), tab.getTitle(), tab.isPrivate() ? 1 : 0, tab.getOrderId()});
            }

            if (inTrans) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTrans) {
                db.endTransaction();
            }
        }
    }

    public void deleteSiteSettingsByDomainNoDb(String domain) throws Exception {
        deleteSiteSettingsByDomain(null, domain);
    }

    public void clearFilterSources() {
        SQLiteDatabase db = getWritableDatabase();
        boolean inTrans = false;

        if (!db.inTransaction()) {
            db.beginTransaction();
            inTrans = true;
        }

        try {
            db.delete("adblocker_filter_source_details", null, null);
            // This runs in the same transaction as the delete, so the two take effect together.
            resetFilterSources(db);

            if (inTrans) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTrans) {
                db.endTransaction();
            }
        }
    }

    public void updateDownloadState(String tag, int state) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            // The tag is uppercased on both sides, so the match ignores case.
            db.execSQL("update downloads set state = ? where upper(tag) = ?", new Object[] {
                    state, tag.toUpperCase() });
        } catch (Exception e) {}
    }

    public void updateThreadFinished(String tag, int id, long finished, long activeTime) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            db.execSQL("update threads set finished = ? where upper(tag) = ? and id = ? ", new Object[] {
                    finished, tag.toUpperCase(), id });

            // active_time is written only when it is above zero, so a 0 leaves the stored value
            // unchanged.
            if (activeTime > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[] {
                   activeTime, tag.toUpperCase() });
            }
        } catch (Exception e) {}
    }

    public void swapBrowserTabOrder(int firstId, int secondId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            Map<Integer, Long> orderIds = queryOrderIds(db, String.valueOf(firstId), String.valueOf(secondId));

            // The swap happens only when both tabs are found; otherwise nothing is written.
            if (orderIds.size() == 2) {
                // The second tab takes the first tab's order_id and the first takes the second's.
                db.execSQL("update browser_tab_urls set order_id = ? where tab_id = ?",
                        new Object[]{orderIds.get(firstId), secondId});
                db.execSQL("update browser_tab_urls set order_id = ? where tab_id = ?",
                        new Object[]{orderIds.get(secondId), firstId});
            }
        } catch (Throwable e) {}
    }

}
