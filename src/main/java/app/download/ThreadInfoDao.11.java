package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// Reads download records, domain limits, credentials, script rules and saved page keys
// from the database.
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    // retrieve all file (tag, length) by name
    public List<DownloadRecord> getRecordsByName(String name) {
        Cursor cursor = null;
        try {
            // An invalid name gives an empty list, but a failing query gives null, so callers must
            // handle both.
            if (DownloadUtils.isInvalidPath(name)) {
                return new ArrayList<>(0);
            }

            SQLiteDatabase database = getDatabase();
            // Matching is case-insensitive on both sides; rows with torrent_finished set sort
            // ahead of the rest.
            cursor = database.rawQuery("select tag, length from downloads where upper(name) = ? order by torrent_finished desc", new String[]{name.toUpperCase()});

            List<DownloadRecord> downloadRecords = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                downloadRecords.add(new DownloadRecord(cursor.getString(cursor.getColumnIndex("tag")), cursor.getLong(cursor.getColumnIndex("length"))));
            }
            return downloadRecords;
        } catch (Exception e) {
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Maps each domain to its part limit. If two rows hold the same domain, the later row replaces
     * the earlier. Any failure yields an empty map.
     */
    public Map<String, DomainShardConfig> getDomainShardConfigs() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select _id, domain, part_limit, use_for_subdomain from domain_part_limit", null);

            Map<String, DomainShardConfig> domainPartLimitMap = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                DomainShardConfig domainShardConfig = new DomainShardConfig(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("domain")),
                        cursor.getInt(cursor.getColumnIndex("part_limit")), cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);

                domainPartLimitMap.put(domain, domainShardConfig);
            }
            return domainPartLimitMap;
        } catch (Exception e) {
            return new HashMap<>(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Groups script rules by domain. Unlike the other readers there is no catch here, so a query
     * or column error reaches the caller. A column missing from the select * gives index -1.
     */
    public java.util.Map<String, List<ScriptRule>> getScriptRulesByDomain() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select * from browser_download_button_injection", null);

            Map<String, List<ScriptRule>> scriptRulesMap = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ScriptRule scriptRule = new ScriptRule();
                scriptRule.setScriptId(cursor.getInt(cursor.getColumnIndex("script_id")));
                scriptRule.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                scriptRule.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
                scriptRule.setMatchCondition(cursor.getString(cursor.getColumnIndex("match_condition")));
                scriptRule.setDisableDefAvCapture(cursor.getInt(cursor.getColumnIndex("disable_def_av_capture")));
                scriptRule.setScript(cursor.getString(cursor.getColumnIndex("script")));

                // A rule stored without a domain is filed under the domain taken from its url, so
                // lookups by domain still find it.
                if (TextUtils.isEmpty(scriptRule.getDomain())) {
                    scriptRule.setDomain(DownloadUtils.extractDomain(scriptRule.getUrl()));
                }
                // Several rules may share one domain and are kept in table order within its list.
                List<ScriptRule> scriptRules = scriptRulesMap.get(scriptRule.getDomain());
                if (scriptRules == null) {
                    scriptRules = new ArrayList<>();
                    scriptRulesMap.put(scriptRule.getDomain(), scriptRules);
                }
                scriptRules.add(scriptRule);
            }
            return scriptRulesMap;
        } finally {
            closeCursor(cursor);
        }
    }

    // retrieve all file (tag, length) keyed by name in path
    public TreeMap<String, DownloadRecord> getRecordsByPath(String path, String exceptTagName) {
        // Keys compare case-insensitively, matching the upper() comparison in the queries. Names
        // that differ only in case collapse into one entry, and the last row read wins.
        TreeMap<String, DownloadRecord> downloadRecords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = null;
        try {
            if (DownloadUtils.isInvalidPath(path)) {
                return downloadRecords;
            }

            SQLiteDatabase database = getDatabase();
            // With no tag to exclude, every row in the path is returned. Otherwise rows whose tag
            // equals exceptTagName, ignoring case, are skipped.
            if (TextUtils.isEmpty(exceptTagName)) {
                cursor = database.rawQuery("select tag, name, length from downloads where upper(path) = ?", new String[]{path.toUpperCase()});
            } else {
                cursor = database.rawQuery("select tag, name, length from downloads where upper(path) = ? and upper(tag) <> ?", new String[]{path.toUpperCase(), exceptTagName.toUpperCase()});
            }

            while (cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndex("name"));
                // Rows without a name cannot be keyed and are dropped.
                if (!TextUtils.isEmpty(fileName)) {
                    downloadRecords.put(fileName, new DownloadRecord(cursor.getString(cursor.getColumnIndex("tag")), cursor.getLong(cursor.getColumnIndex("length"))));
                }
            }
        } catch (Exception e) {
            // records read before the failure are still returned
        } finally {
            closeCursor(cursor);
        }
        return downloadRecords;
    }

    // retrieve normalized names of all files in path
    public Set<Integer> getNamesByPath(String path, String exceptTagName) {
        Cursor cursor = null;
        try {
            if (DownloadUtils.isInvalidPath(path)) {
                return new HashSet<>(0);
            }

            SQLiteDatabase database = getDatabase();
            if (TextUtils.isEmpty(exceptTagName)) {
                cursor = database.rawQuery("select name from downloads where upper(path) = ?", new String[]{path.toUpperCase()});
            } else {
                cursor = database.rawQuery("select name from downloads where upper(path) = ? and upper(tag) <> ?", new String[]{path.toUpperCase(), exceptTagName.toUpperCase()});
            }

            // Any failure discards partial results and returns an empty set, unlike
            // getRecordsByPath.
            Set<Integer> downloadRecords = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                downloadRecords.add(DownloadUtils.normalizeName(cursor.getString(cursor.getColumnIndex("name"))));
            }
            return downloadRecords;
        } catch (Exception e) {
            return new HashSet<>(0);
        } finally {
            closeCursor(cursor);
        }
    }

    public List<Credential> getCredentials() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select _id, domain, username, password, use_for_subdomain from credentials", null);

            List<Credential> credentials = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Domains are lowercased so they can be compared with lowercase hosts. A NULL
                // domain throws here, and the whole list comes back empty.
                Credential credential = new Credential(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(),
                        cursor.getString(cursor.getColumnIndex("username")), cursor.getString(cursor.getColumnIndex("password")),
                        cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);
                credentials.add(credential);
            }

            return credentials;
        } catch (Exception e) {
            return new ArrayList<>(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the largest ordernum in downloads, or 0 when the table is empty or the query fails.
     * max() over an empty table yields one row holding NULL, which getInt reads as 0.
     */
    public int getMaxOrderNum() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select max(ordernum) as ordernum from downloads", null);

            // The aggregate query returns at most one row, so this loop reads that row and returns
            // at once.
            while (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("ordernum"));
            }
        } catch (Throwable e) {
            // falls back to 0
        } finally {
            closeCursor(cursor);
        }
        return 0;
    }

    public Set<String> getSavedPageKeys() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select uuid, url from saved_pages", null);

            int length = cursor.getCount();
            // Each row can add up to two keys, url and uuid, so the set is sized at twice the row
            // count.
            Set<String> keys = new HashSet<>(length * 2);
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(cursor.getColumnIndex("url")));

                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                // An empty uuid is left out, so it never matches as a key. The url is added
                // unconditionally.
                if (!TextUtils.isEmpty(uuid)) {
                    keys.add(uuid);
                }
            }
            return keys;
        } catch (Exception e) {
            return new HashSet<>(0);
        } finally {
            closeCursor(cursor);
        }
    }
}
