package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadInfoDao extends BaseDao<ThreadInfo> {
    public final String tableName;

    public boolean hasDownload(String tag) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The tag is upper-cased and compared against upper(tag), so the match ignores case; a
            // null tag binds as null and "upper(tag) = null" never matches, so the result is
            // false.
            cursor = db.rawQuery("select * from downloads where upper(tag) = ? limit 1"
                    , new String[]{ tag != null ? tag.toUpperCase() : tag });
            return cursor.getCount() > 0;
        } finally {
            closeCursor(cursor);
        }
    }

    public List<DownloadRecord2> getDownloadRecords(AtomicInteger counter) {
        SQLiteDatabase db = getWritableDatabase();
        return queryRecords(db, true, counter);
    }

    public boolean isDomainLimited(String domain) {
        // Invalid domains are reported as not limited without touching the database.
        if (DownloadUtils.isInvalidDomain(domain)) {
            return false;
        }

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select domain from domain_part_limit where domain = ? limit 1"
                    , new String[]{domain});
            return cursor.getCount() > 0;
        } finally {
            closeCursor(cursor);
        }
    }

    public boolean hasThread(String md5, int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The md5 is upper-cased to match upper(tag) case-insensitively, so a null md5 throws
            // here before any query runs; the id is bound as text and SQLite compares it to the
            // column by affinity.
            cursor = db.rawQuery("select * from threads where upper(tag) = ? and id = ? limit 1"
                    , new String[]{ md5.toUpperCase(), id + ""});
            return cursor.getCount() > 0;
        } finally {
            closeCursor(cursor);
        }
    }

    public Set<Integer> getWhitelistHostIds(HostIdResolver idResolver) {
        Set<Integer> results = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select host from host_whitelist where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                // Hosts are read in _id order, but the set keeps only distinct resolved ids, so
                // two hosts that resolve to the same id add one entry.
                results.add(idResolver.resolve(host));
            }
        } catch (Exception e) {
            // the ids read so far are returned
        } finally {
            closeCursor(cursor);
        }

        return results;
    }

    public List<String> getSelectedHosts() {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select host from host_sources where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("host")));
            }
        } catch (Exception e) {
            // the hosts read so far are returned
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public List<StringPair> getBrowserTabUrls() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select url, title, d_mode from browser_tab_urls order by order_id", null);
            // The cursor's row count sizes the list up front, so it does not grow while rows are
            // read.
            List<StringPair> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // A d_mode of exactly 1 maps to true; any other value, including 0 or null read as
                // 0, maps to false.
                StringPair stringPair = new StringPair(cursor.getString(cursor.getColumnIndex("url")), cursor.getString(cursor.getColumnIndex("title")), cursor.getInt(cursor.getColumnIndex("d_mode")) == 1);
                result.add(stringPair);
            }
            // On any failure while reading, the partial list is dropped and an empty list is
            // returned below.
            return result;
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return new ArrayList<>(0);
    }

    public List<BrowserTab> getBrowserTabs() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select tab_id, url, title, d_mode, order_id from browser_tab_urls order by order_id", null);
            // Same row mapping as getBrowserTabs' incognito counterpart; only the table differs,
            // and errors also yield an empty list.
            List<BrowserTab> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                BrowserTab stringPair = new BrowserTab(
                        cursor.getInt(cursor.getColumnIndex("tab_id"))
                        , cursor.getString(cursor.getColumnIndex("url"))
                        , cursor.getString(cursor.getColumnIndex("title"))
                        , cursor.getInt(cursor.getColumnIndex("d_mode")) == 1
                        , cursor.getInt(cursor.getColumnIndex("order_id")));
                result.add(stringPair);
            }
            return result;
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return new ArrayList<>(0);
    }

    public List<BrowserTab> getIncognitoTabs() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select tab_id, url, title, d_mode, order_id from incognito_browser_tab_urls order by order_id", null);
            List<BrowserTab> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                BrowserTab stringPair = new BrowserTab(
                        cursor.getInt(cursor.getColumnIndex("tab_id"))
                        , cursor.getString(cursor.getColumnIndex("url"))
                        , cursor.getString(cursor.getColumnIndex("title"))
                        , cursor.getInt(cursor.getColumnIndex("d_mode")) == 1
                        , cursor.getInt(cursor.getColumnIndex("order_id")));
                result.add(stringPair);
            }
            return result;
        } catch (Exception e) {
        } finally {
            closeCursor(cursor);
        }
        return new ArrayList<>(0);
    }

    public DownloadRecord2 getAdblockerSource(String uuid) {
        Cursor cursor = null;
        try {
            // Rows are ordered by order_id and cut to one, so if the uuid appears more than once
            // the row with the lowest order_id wins.
            cursor = getWritableDatabase().rawQuery("select * from adblocker_filter_source_details where uuid = ? order by order_id limit 1"
                , new String[]{ uuid });
            if (cursor.moveToNext()) {
                DownloadRecord2 result = new DownloadRecord2(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getInt(cursor.getColumnIndex("order_id")));
                result.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                result.setName(cursor.getString(cursor.getColumnIndex("name")));
                result.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                result.setSourceUrl(cursor.getString(cursor.getColumnIndex("source_url")));
                result.setFileSize(cursor.getLong(cursor.getColumnIndex("source_size")));
                result.setSourceLastModified(cursor.getLong(cursor.getColumnIndex("source_last_modified")));
                result.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                result.setLocalSize(cursor.getLong(cursor.getColumnIndex("local_size")));
                result.setLocalLastUpdated(cursor.getLong(cursor.getColumnIndex("local_last_updated")));
                result.setTotalFilterCount(cursor.getInt(cursor.getColumnIndex("total_filter_count")));
                result.setLastStatusText(cursor.getString(cursor.getColumnIndex("last_status_text")));
                // The display path is taken from getLocalPath(true) before the fallback below, so
                // a path filled in from the older store does not change it.
                result.setDisplayPath(DownloadUtils.toDisplayPath(result.getLocalPath(true)));
                // When no local path is stored in the row, the path kept by the filter source
                // store for this uuid is used instead, and only if that one is non-empty.
                if (TextUtils.isEmpty(result.getLocalPath(false))) {
                    String oldPath = DownloadUtils.getFilterSourceStore(DownloadUtils.getAppContext()).getPathForUuid(result.getUuid());
                    if (!TextUtils.isEmpty(oldPath)) {
                        result.setLocalPath(oldPath);
                    }
                }
                return result;
            }
        } finally {
            closeCursor(cursor);
        }
        // No matching row gives null; exceptions from the query are not caught here and reach the
        // caller.
        return null;
    }

    public Map<String, String> getAdblockerSourceUuids() {
        Cursor cursor = null;
        try {
            // The map is keyed by source_url, so when two rows share a url the later row read
            // replaces the earlier uuid.
            cursor = getWritableDatabase().rawQuery("select uuid, source_url from adblocker_filter_source_details", null);
            Map<String, String> uuids = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                uuids.put(cursor.getString(cursor.getColumnIndex("source_url"))
                        , cursor.getString(cursor.getColumnIndex("uuid")));
            }
            return uuids;
        } finally {
            closeCursor(cursor);
        }
    }

    public List<BannerDetail> getBannerDetails() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select * from banner_details", null);
            List<BannerDetail> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Disabled rows are skipped before any field is read, and rows that fail isValid
                // are dropped too, so the list can be shorter than the row count.
                if (cursor.getInt(cursor.getColumnIndex("disable")) == 1) {
                    continue;
                }
                BannerDetail banner = new BannerDetail();
                banner.setId(cursor.getLong(cursor.getColumnIndex("id")));
                banner.setShownCounter(cursor.getLong(cursor.getColumnIndex("shown_counter")));
                banner.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                banner.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                banner.setActionText(cursor.getString(cursor.getColumnIndex("action_text")));
                banner.setBgColor(cursor.getString(cursor.getColumnIndex("bg_color")));
                banner.setActionBgColor(cursor.getString(cursor.getColumnIndex("a_bg_color")));
                banner.setTitleTextColor(cursor.getString(cursor.getColumnIndex("t_text_color")));
                banner.setActionTextColor(cursor.getString(cursor.getColumnIndex("a_text_color")));
                banner.setRefInterval(cursor.getInt(cursor.getColumnIndex("ref_interval")));
                // Dismissed state is not stored in the table; every banner loaded here starts as
                // not dismissed.
                banner.setDismissed(false);
                banner.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                banner.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                banner.setTracking(cursor.getString(cursor.getColumnIndex("tracking")));
                banner.setIgnoreInstalled(cursor.getInt(cursor.getColumnIndex("ignore_installed")) == 1);
                banner.setCountries(cursor.getString(cursor.getColumnIndex("countries")));
                banner.setOriginalPackageName(cursor.getString(cursor.getColumnIndex("o_package_name")));
                banner.setDeepLink(cursor.getString(cursor.getColumnIndex("deep_link")));
                banner.setStrictCountry(cursor.getInt(cursor.getColumnIndex("strict_country")) == 1);
                banner.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                banner.setAd(cursor.getInt(cursor.getColumnIndex("is_ad")) == 1);

                if (banner.isValid()) {
                    result.add(banner);
                }
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return new ArrayList<>(0);
    }

    public void enableBanners(Set<Long> ids) {
        try {
            // Null or empty input returns early, so the IN clause is never built with zero
            // placeholders.
            if (ids == null || ids.size() == 0) {
                return;
            }
            String q = TextUtils.concat("update banner_details set disable = 0 where ",
                DownloadUtils.buildInClause("id", ids.size())).toString();
            getWritableDatabase().execSQL(q, ids.toArray(new Long[0]));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
