package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Data access for downloads, threads and the per-site settings tables. Tags are matched
 * case-insensitively almost everywhere, by comparing upper(tag) in SQL with an upper-cased
 * argument.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    public final String tableName;


    /**
     * Writes every stored column of one download row, chosen by tag. Does nothing for null, and
     * any database failure is swallowed, so callers get no signal that the row was not written.
     */
    public void updateDownloadInfo(DownloadInfo downloadInfo) {

        if (downloadInfo == null) return;


        try {

            SQLiteDatabase database = this.getWritableDb();

            // The torrent branch runs only when both the download's own check and the global
            // torrent setting are true. Otherwise the row is written as a normal download with
            // is_torrent forced to 0.
            if (downloadInfo.ۦ۠ۡ() && DownloadUtils.isTorrentEnabled()) {

                Torrent torrent = downloadInfo.ۦۚۗ();

                // The bound array is positional. Each value must stay in the same order as the "?"
                // placeholders, so adding or moving a column means editing both lists together.
                // addedon and completedon keep any stored value longer than one character, so only
                // an empty or one-character value is overwritten.
                database.execSQL("update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, type = ?, " +
                        "resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, " +
                        "wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, special_type = ?, conversion_needed = ?, " +
                        "runtime = ?, use_uuid4_parts = ?, useragent = ?, usesaf = ?, referer = ?, contenttype = ?, " +
                        "maxretries = ?, threadnum = ?, length = ?, hidden = ?, m3u8threadnum = ?, ordernum = ?, " +
                        "is_torrent = ?, is_sequential = ?, file_priorities = ?, file_progress = ?, new_trackers = ?, " +
                        "torrent_down_limit = ?, torrent_up_limit = ?, torrent_seeders = ?, torrent_leechers = ?, " +
                        "torrent_finished = ?, new_torrent = ?, info_hash = ?, use_referer = ?, referer_orig = ?, " +
                        "use_db_resume = ?, cookies = ?, thread_count_user = ?, original_name = ?, content_encoding = ?, " +
                        "move_file = ?, active_time = ?, version = ? where upper(tag) = ?",
                        new Object[]{downloadInfo.ۦۛ۟(), downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۚۥ(true), downloadInfo.ۦۛۤ(),
                                DownloadUtils.encrypt(downloadInfo.ۦۙۥ()), downloadInfo.ۦۛۥ(), downloadInfo.ۦۙ۠().ۦۖ۫(),
                                downloadInfo.ۦۖۛ(), downloadInfo.ۦۗۤ(), downloadInfo.ۦ۠ۜ() ? 1 : 0, downloadInfo.ۦۗۦ(), downloadInfo.ۦۢۛ() ? 1 : 0,
                                downloadInfo.ۦ۠ۥ() ? 1 : 0, downloadInfo.ۦ۠ۦ() ? 1 : 0, downloadInfo.ۦۛۚ() ? 1 : 0, downloadInfo.ۦۘۜ(),
                                downloadInfo.ۦۙۘ(), downloadInfo.ۦۜ۬() ? 1 : 0, downloadInfo.ۦۙۚ(), downloadInfo.ۦۢۖ() ? 1 : 0,
                                downloadInfo.ۦۛۡ(), 0, downloadInfo.ۦۙۜ(), downloadInfo.ۦۗۢ(), downloadInfo.ۦۘۡ(), downloadInfo.ۦۚۖ(),
                                downloadInfo.ۦۘۧ(), downloadInfo.ۦ۟ۖ() ? 1 : 0, downloadInfo.ۦۘ۠(), downloadInfo.ۦۙ۫(),
                                1, torrent.ۦۘۧ() ? 1 : 0, torrent.ۦۖۙ(), torrent.ۦۖ۟(), torrent.ۦۗۧ(),
                                downloadInfo.ۦۗۦ(), downloadInfo.ۦۛ۬(),
                                torrent.ۦۗۜ(), torrent.ۦۗۡ(), downloadInfo.ۦۗۘ(), torrent.ۦۘۦ() ? 1 : 0, torrent.ۦۗۤ(),
                                downloadInfo.ۦۛ۠(), downloadInfo.ۦۙ۟(), downloadInfo.ۦ۠۟() ? 1 : 0, downloadInfo.ۦۗۧ(),
                                downloadInfo.ۦۚۡ(), downloadInfo.ۦۘۘ(), downloadInfo.ۦۗۡ(), downloadInfo.ۦ۟ۧ() ? 1 : 0,
                                downloadInfo.ۦۖۥ(), downloadInfo.ۦۛۢ(), downloadInfo.ۦۛۦ().toUpperCase()});

            } else { //update a normal (non-torrent) download

                // When both checks hold, a value is copied into the download before the update, so
                // the row written below includes it.
                if (downloadInfo.ۦ۟ۦ() && downloadInfo.ۦۜۜ()) {
                    downloadInfo.ۦۤ۫(downloadInfo.ۦۗۘ());
                }

                // Same rules as the torrent update: positional parameters, addedon and completedon
                // kept once set, and the tag matched upper-cased. is_torrent is a literal 0 here
                // rather than a bound value.
                database.execSQL("update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, " +
                        "type = ?, resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, " +
                        "wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, " +
                        "special_type = ?, conversion_needed = ?, runtime = ?, use_uuid4_parts = ?, useragent = ?, " +
                        "usesaf = ?, referer = ?, contenttype = ?, maxretries = ?, threadnum = ?, length = ?, hidden = ?, " +
                        "m3u8threadnum = ?, ordernum = ?, is_torrent = 0, use_referer = ?, referer_orig = ?, use_db_resume = ?, cookies = ?, " +
                        "thread_count_user = ?, original_name = ?, content_encoding = ?, move_file = ?, active_time = ?, " +
                        "audio_uri = ?, is_m3u8 = ?, is_m3u8_encrypted = ?, is_split_type = ?, part_count = ?, " +
                        "m3u8_percent_completeion = ?, version = ?, torrent_finished = ?, thread_percents = ?, ffmpeg_concat_required = ?, identifier = ?, " +
                        "ffmpeg_concat_required_audio = ?, ffmpeg_concat_required_video = ?, additional_headers = ?, " +
                        "m3u8_key_req = ?, initial_url = ?, secure_uri = ?, additional_fields = ? where upper(tag) = ?",
                        new Object[]{downloadInfo.ۦۛ۟(), downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۚۥ(true),
                                downloadInfo.ۦۛۤ(), DownloadUtils.encrypt(downloadInfo.ۦۙۥ()), downloadInfo.ۦۛۥ(),
                                downloadInfo.ۦۙ۠().ۦۖ۫(), downloadInfo.ۦۖۛ(), downloadInfo.ۦۗۤ(), downloadInfo.ۦ۠ۜ() ? 1 : 0,
                                downloadInfo.ۦۗۦ(), downloadInfo.ۦۢۛ() ? 1 : 0, downloadInfo.ۦ۠ۥ() ? 1 : 0, downloadInfo.ۦ۠ۦ() ? 1 : 0,
                                downloadInfo.ۦۛۚ() ? 1 : 0, downloadInfo.ۦۘۜ(), downloadInfo.ۦۙۘ(), downloadInfo.ۦۜ۬() ? 1 : 0,
                                downloadInfo.ۦۙۚ(), downloadInfo.ۦۢۖ() ? 1 : 0, downloadInfo.ۦۛۡ(), 0, downloadInfo.ۦۙۜ(), downloadInfo.ۦۗۢ(),
                                downloadInfo.ۦۘۡ(), downloadInfo.ۦۚۖ(), downloadInfo.ۦۘۧ(), downloadInfo.ۦ۟ۖ() ? 1 : 0,
                                downloadInfo.ۦۘ۠(), downloadInfo.ۦۙ۫(), downloadInfo.ۦۛ۠(), downloadInfo.ۦۙ۟(), downloadInfo.ۦ۠۟() ? 1 : 0,
                                downloadInfo.ۦۗۧ(), downloadInfo.ۦۚۡ(), downloadInfo.ۦۘۘ(), downloadInfo.ۦۗۡ(), downloadInfo.ۦ۟ۧ() ? 1 : 0,
                                downloadInfo.ۦۖۥ(), downloadInfo.ۦۖۗ(), downloadInfo.ۦ۠ۖ() ? 1 : 0, downloadInfo.ۦ۟۫() ? 1 : 0, downloadInfo.ۦ۠۠() ? 1 : 0,
                                downloadInfo.ۦۚۙ(), downloadInfo.ۦۛۨ(), downloadInfo.ۦۛۢ(), downloadInfo.ۦۗۘ(), downloadInfo.ۦۙۤ(),
                                downloadInfo.ۦۢۙ() ? 1 : 0, downloadInfo.ۦۘ۫(), downloadInfo.ۦۡ۫() ? 1 : 0, downloadInfo.ۦۡ۬() ? 1 : 0,
                                downloadInfo.ۦۖۜ(), downloadInfo.ۦ۠ۗ() ? 1 : 0, downloadInfo.ۦۘۤ(), downloadInfo.ۦ۠ۚ() ? 1 : 0,
                                downloadInfo.ۦۖۘ(), downloadInfo.ۦۛۦ().toUpperCase()});
            }


        } catch (Exception e) {

        }


    }


    /**
     * Updates one thread row, keyed by tag (case-insensitive) and id, and optionally stamps the
     * parent download. Failures are swallowed.
     */
    public void updateThread(String tag, int id, long finished, long end, long length, String uri, String uri_resoluted,
                             long position, String m3u8key, String m3u8iv, int split_file_type, boolean has_byte_range,
                             String content_encoding, long activeTime, int m3u8_thread_type, String m3u8_raw_url) {


        try {

            SQLiteDatabase database = this.getWritableDb();

            // has_byte_range is stored as 1 or 0. tag must be non-null, or toUpperCase throws and
            // the whole call becomes a silent no-op.
            database.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, " +
                    "m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, " +
                    "m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ",
                    new Object[]{finished, end, length, uri, uri_resoluted, position, m3u8key, m3u8iv,
                            split_file_type, has_byte_range ? 1 : 0, content_encoding, m3u8_thread_type,
                            m3u8_raw_url, tag.toUpperCase(), id});

            //güncellenen zamanı atalım download info (downloads) tablosuna
            if (activeTime > 0L) {

                // Only a positive activeTime is written, so passing 0 leaves the stored
                // active_time as it was.
                database.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{activeTime, tag.toUpperCase()});
            }


        } catch (Exception e) {

        }


    }


    /**
     * Bulk-writes finished byte counts, with the map keyed by thread id. Returns false for a null
     * map or any outer failure. An empty map returns true without touching rows.
     */
    public boolean updateThreadsFinished(String tag, Map<Integer, Long> finished) {

        if (finished == null) return false;


        SQLiteDatabase database = null;
        boolean has_error = false;
        boolean create_transaction = false;


        try {


            // Upper-cased once here so each per-row statement reuses the same value. A null tag
            // throws and the method returns false.
            tag = tag.toUpperCase();


            database = this.getWritableDb();


            // Opens a transaction only if none is active. When called inside a caller's
            // transaction, the commit or rollback is left to that caller.
            if (!database.inTransaction()) {
                database.beginTransaction();
                create_transaction = true;
            }


            // Iterate Map entries and assign value to update query
            for (Map.Entry<Integer, Long> m : finished.entrySet()) {


                // One bad row does not stop the loop. The error is recorded and the remaining rows
                // are still written.
                try {
                    database.execSQL("update threads set finished = ? where upper(tag) = ? and id = ?", new Object[]{m.getValue(), tag, m.getKey()});
                } catch (Exception e) {
                    has_error = true;
                }


            }


            // Committed even when some rows failed. The failed rows are only reported through the
            // false return value.
            if (create_transaction)
                database.setTransactionSuccessful();


            return !has_error;


        } catch (Throwable e) {

        } finally {


            // Ends only a transaction this method began. Without setTransactionSuccessful, for
            // example after an exception, ending it rolls back.
            if (database != null && create_transaction) {

                try {
                    database.endTransaction();
                } catch (Throwable e) {

                }
            }

        }


        return false;
    }


    /**
     * Applies a batch of website settings in one transaction: entries that pass the check are
     * saved, and the rest are deleted. Unlike most methods here, exceptions reach the caller, and
     * the transaction started here is rolled back.
     */
    public void saveWebsiteSettings(Collection<WebsiteSettingsInfo> settings) throws Exception {


        if (settings == null || settings.size() == 0) return;


        SQLiteDatabase database = this.getWritableDb();
        boolean createTransaction = false;

        try {


            if (!database.inTransaction()) {
                database.beginTransaction();
                createTransaction = true;
            }


            for (WebsiteSettingsInfo settingsInfo : settings) {

                if (settingsInfo.ۦۙۛ()) {//delete edilmemiş. update edilecek
                    this.saveSettings(database, settingsInfo);
                } else {

                    // A positive value from the first getter selects deletion by tag. Otherwise
                    // the row is deleted by the second getter's value.
                    if (settingsInfo.ۦۗ۠() > 0) {
                        this.deleteByTag(database, settingsInfo.ۦۗ۠());
                    } else {
                        this.deleteById(database, settingsInfo.ۦۗۤ());
                    }


                }

            }


            if (createTransaction) {
                database.setTransactionSuccessful();
            }


        } finally {

            // No setTransactionSuccessful is reached when an exception occurs, so ending here
            // rolls back every change in the batch.
            if (createTransaction) {
                try {
                    database.endTransaction();
                } catch (Throwable e) {

                }
            }

        }


    }


    /**
     * Sets one state on many downloads with a single statement. A null or empty list does nothing,
     * and failures are swallowed.
     */
    public void updateDownloadStates(List<String> tags, int state) {

        try {

            if (tags == null || tags.size() == 0)
                return;

            SQLiteDatabase database = this.getWritableDb();

            StringBuilder builder = new StringBuilder();

            // Builds a quoted IN list by hand. Each tag is upper-cased and its single quotes are
            // doubled, so ["a", "b'c"] becomes 'A', 'B''C'.
            for (int i = 0; i < tags.size(); i++) {
                builder.append("'");
                builder.append(tags.get(i).toUpperCase().replace("'", "''"));

                if (i == tags.size() - 1)
                    builder.append("'");
                else
                    builder.append("', ");

            }

            // state is an int, so it is concatenated as a plain number.
            database.execSQL("update downloads set state = " + state + " where upper(tag) in(" + builder.toString() + ")");

            builder.setLength(0);

        } catch (Exception e) {

        }


    }


    /**
     * Saves one setting with no database handed in, leaving saveSettings to obtain its own.
     */
    public void saveWebsiteSetting(WebsiteSettingsInfo settingsInfo) throws Exception {

        this.saveSettings(null, settingsInfo);


    }


    // True unless the given id is at least the highest thread id stored for the tag
    public boolean hasNewerThreads(String tag, int threadId) {


        Cursor cursor = null;

        try {


            // Here the tag is compared exactly, not upper-cased like the other queries.
            SQLiteDatabase database = this.getReadableDb();


            String sql = "select max(id) from threads where tag = ?";

            cursor = database.rawQuery(sql, new String[]{tag});


            // max(id) always yields one row. With no threads for the tag the value is NULL, which
            // getInt reads as 0, so any id of 0 or more gives false. For example, with a stored
            // max of 3, id 2 gives true and id 3 gives false.
            while (cursor.moveToNext()) {
                return threadId >= cursor.getInt(0) ? false : true;
            }


        } catch (Throwable e) {

        } finally {

            this.closeCursor(cursor);

        }


        // Reached only when the query fails, so an error is reported as "has newer threads".
        return true;
    }


    public void updateSavedPageTitle(int pageId, String title) {

        try {

            SQLiteDatabase database = this.getWritableDb();

            database.execSQL("update saved_pages set title = ? where _id = ?", new Object[]{title, pageId});

        } catch (Exception e) {

        }


    }


    /**
     * Updates by id when one is set, and otherwise updates or inserts by domain. An empty domain
     * does nothing. The settings refresh runs even if the write failed, because the failure is
     * swallowed.
     */
    public void saveWebsiteDownloadLimit(WebsiteDownloadLimit websiteLimit, final boolean refreshWebsiteSettings) {


        try {


            if (websiteLimit == null || DownloadUtils.isNullOrEmpty(websiteLimit.getDomain())) {
                return;
            }


            SQLiteDatabase database = this.getWritableDb();


            if (websiteLimit.getId() > 0L) {

                database.execSQL("update website_download_limit set domain = ?, download_limit = ?, download_link = ?, referer_link = ? where _id = ?",
                        new Object[]{websiteLimit.getDomain(), websiteLimit.getDownloadLimit(), websiteLimit.isDownloadLink() ? 1 : 0,
                                websiteLimit.isRefererLink() ? 1 : 0, websiteLimit.getId()});

            } else {

                if (this.existsWebsiteLimit(websiteLimit.getDomain())) {

                    // Only the stored column is lower-cased. The argument is passed as given.
                    database.execSQL("update website_download_limit set download_limit = ?, download_link = ?, referer_link = ? where lower(domain) = ?",
                            new Object[]{websiteLimit.getDownloadLimit(), websiteLimit.isDownloadLink() ? 1 : 0, websiteLimit.isRefererLink() ? 1 : 0, websiteLimit.getDomain()});

                } else {

                    database.execSQL("insert into website_download_limit(domain, download_limit, download_link, referer_link) values(?, ?, ?, ?)",
                            new Object[]{websiteLimit.getDomain(), websiteLimit.getDownloadLimit(), websiteLimit.isDownloadLink() ? 1 : 0,
                                    websiteLimit.isRefererLink() ? 1 : 0});
                }

            }


        } catch (Exception e) {

        }


        // Runs outside the try, so the refresh happens whether or not the write succeeded.
        if (refreshWebsiteSettings)
            DownloadUtils.refreshWebsiteSettings(true);


    }


    /**
     * Online sources are matched by file name, case-insensitively, and updated if present. Every
     * other source type always inserts a new row.
     */
    public void saveHostsSource(HostsSource hostsSource) {


        try {


            if (hostsSource == null) return;


            if (DownloadUtils.isNullOrEmpty(hostsSource.getFileName())) return;


            SQLiteDatabase database = this.getWritableDb();


            if (hostsSource.getSourceType() == HostsSource.SourceType.ONLINE) {

                if (this.hostsFileExists(hostsSource.getFileName())) {
                    database.execSQL("update hosts_files set name = ?, added = ? where upper(file_name) = ?", new Object[]{hostsSource.getName(), hostsSource.getAdded(),
                            hostsSource.getFileName().toUpperCase()});

                } else {
                    database.execSQL("insert into hosts_files(name, file_name, added) values(?, ?, ?)",
                            new Object[]{hostsSource.getName(), hostsSource.getFileName(), hostsSource.getAdded()});
                }


            } else {
                database.execSQL("insert into hosts_files(name, file_name, added) values(?, ?, ?)", new Object[]{hostsSource.getName(), hostsSource.getFileName(), hostsSource.getAdded()});
            }


        } catch (Exception e) {

        }


    }


    /**
     * Returns false without writing if the URL or path is missing. Database exceptions reach the
     * caller.
     */
    public boolean insertSavedPage(SavedPage savedPage) {


        if (savedPage == null || DownloadUtils.isNullOrEmpty(savedPage.getUrl()) || DownloadUtils.isNullOrEmpty(savedPage.getPath()))
            return false;


        // Assigns a random UUID on the passed object itself, so the caller sees the generated
        // value afterwards.
        if (DownloadUtils.isNullOrEmpty(savedPage.getUuid()))
            savedPage.setUuid(UUID.randomUUID().toString());


        SQLiteDatabase database = this.getWritableDb();

        database.execSQL("insert into saved_pages(saved, url, title, path, icon_path, uuid) values(?, ?, ?, ?, ?, ?)",
                new Object[]{savedPage.getSaved(), savedPage.getUrl(), savedPage.getTitle(), savedPage.getPath(), savedPage.getIconPath(),
                        savedPage.getUuid()});


        return true;


    }


    /**
     * Saves credentials for a domain. With a positive id the row is always overwritten, even with
     * empty values. Without an id, an entry whose username and password are both empty is ignored
     * rather than written. encrypt applies to both the username and the password.
     */
    public void saveCredentials(final long id, final String domain, final String username, final String password,
                                final boolean use_for_subdomain, final boolean encrypt, final boolean refresh_credentials) {


        try {


            if (DownloadUtils.isNullOrEmpty(domain)) return;

            SQLiteDatabase database = this.getWritableDb();


            if (id > 0L) {

                database.execSQL("update credentials set domain = ?, username = ?, password = ?, use_for_subdomain = ? where _id = ?",
                        new Object[]{domain, encrypt ? DownloadUtils.encrypt(username) : username,
                                encrypt ? DownloadUtils.encrypt(password) : password, use_for_subdomain ? 1 : 0, id});

            } else {

                if (this.credentialsExists(domain)) {

                    // Without an id, blank credentials never clear an existing row. The method
                    // returns before any refresh, so no refresh happens in that case.
                    if (DownloadUtils.isNullOrEmpty(username) && DownloadUtils.isNullOrEmpty(password)) {
                        return;
                    }

                    database.execSQL("update credentials set username = ?, password = ?, use_for_subdomain = ? where lower(domain) = ?",
                            new Object[]{encrypt ? DownloadUtils.encrypt(username) : username,
                                    encrypt ? DownloadUtils.encrypt(password) : password, use_for_subdomain ? 1 : 0, domain});

                } else {

                    if (DownloadUtils.isNullOrEmpty(username) && DownloadUtils.isNullOrEmpty(password)) {
                        return;
                    }

                    database.execSQL("insert into credentials(domain, username, password, use_for_subdomain) values(?, ?, ?, ?)",
                            new Object[]{domain, encrypt ? DownloadUtils.encrypt(username) : username,
                                    encrypt ? DownloadUtils.encrypt(password) : password, use_for_subdomain ? 1 : 0});

                }

            }

        } catch (Exception e) {

        }

        if (refresh_credentials)
            DownloadUtils.refreshCredentials(true);

    }


    /**
     * Same id / update / insert pattern as the other settings, but the domain is compared exactly.
     * Exceptions reach the caller, and in that case the refresh is skipped.
     */
    public void savePartLimit(long id, String domain, int part_limit, boolean use_for_subdomains, boolean refresh)
            throws Exception {

        if (DownloadUtils.isNullOrEmpty(domain)) return;


        SQLiteDatabase database = this.getWritableDb();


        if (id > 0L) {
            database.execSQL("update domain_part_limit set domain = ?, part_limit = ?, use_for_subdomain = ? where _id = ?",
                    new Object[]{domain, part_limit, use_for_subdomains ? 1 : 0, id});

        } else {

            if (this.domainPartLimitExists(domain)) {

                database.execSQL("update domain_part_limit set part_limit = ?, use_for_subdomain = ? where domain = ?",
                        new Object[]{part_limit, use_for_subdomains ? 1 : 0, domain});

            } else {

                database.execSQL("insert into domain_part_limit(domain, part_limit, use_for_subdomain) values(?, ?, ?)",
                        new Object[]{domain, part_limit, use_for_subdomains ? 1 : 0});
            }
        }


        if (refresh) {
            DownloadUtils.refreshPartLimits(true);
        }

    }


}
