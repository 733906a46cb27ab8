package app.download;

import android.database.sqlite.SQLiteDatabase;
import com.aspsine.multithreaddownload.db.ThreadInfo;

/**
 * Seeds the filter source table with its default rows. The inserts are static and take the open
 * database, so they can run from schema creation or upgrade code without an instance.
 */
public class ThreadInfoDao extends BaseDao<ThreadInfo> {

    /**
     * Every insert below names this table directly. Renaming it here changes the target of all
     * default rows at once.
     */
    private static final String TABLE_FILTER_SOURCE_DETAILS = "adblocker_filter_source_details";

    /**
     * Inserts the full default list with order_id running 1 to 27 and no gaps: 1 to 18 here, 19 to
     * 25 through insertSourcesFrom, then 26 and 27. Each row is tried on its own, so a row that
     * fails is skipped and the rest still go in.
     */
    public static void insertDefaultSources(SQLiteDatabase database) {
        // Only manage the transaction when the caller has not already opened one
        boolean startedTransaction = false;

        // If the caller already holds a transaction, these inserts join it and the caller decides
        // on commit or rollback. Beginning a nested one here would tie this method's commit to the
        // caller's outcome in a way the caller might not expect.
        if(!database.inTransaction()) {
            database.beginTransaction();
            startedTransaction = true;
        }

        // The outer try exists only so endTransaction in finally runs even if something outside
        // the per-row catches throws.
        try {
            // Each row has its own catch of Throwable so that one failing insert does not stop the
            // others. An example is a row whose uuid is already present when seeding runs again.
            // The same catch also swallows errors from resolving the local path.
            try {
                // The uuid is both the row key and the input to the local path. The file for a
                // source is therefore named after its uuid, and the two must stay in step.
                String uUID1 = DownloadUtils.DEFAULT_UUID;
                // Values are bound through placeholders rather than concatenated, so names with
                // quotes, such as "Peter Lowe's" or "Fanboy's", need no escaping. The seven values
                // must stay in the same order as the column list.
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id)" +
                                " values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID1,
                                1,
                                "1DM filters",
                                FilterSourceType.WEB.getValue(),
                                "https://adblock.example/filters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID1),
                                1
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID2 = "UUID2";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID2,
                                1,
                                "EasyList",
                                FilterSourceType.WEB.getValue(),
                                "https://easylist.to/easylist/easylist.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID2),
                                2
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID3 = "UUID3";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID3,
                                1,
                                "uBlock filters",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/filters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID3),
                                3
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID4 = "UUID4";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS +
                                "(uuid, enabled, name, source_type, source_url, local_path, order_id)" +
                                " values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID4,
                                1,
                                "AdGuard Base filter",
                                FilterSourceType.WEB.getValue(),
                                "https://filters.adtidy.org/extension/ublock/filters/2_without_easylist.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID4),
                                4
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID5 = "UUID5";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                uUID5,
                                1,
                                "EasyPrivacy",
                                FilterSourceType.WEB.getValue(),
                                "https://easylist.to/easylist/easyprivacy.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID5),
                                5
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID6 = "UUID6";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID6,
                                1,
                                "Peter Lowe's Ad and tracking server list",
                                FilterSourceType.WEB.getValue(),
                                "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=hosts&showintro=1&mimetype=plaintext",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID6),
                                6
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID7 = "UUID7";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID7,
                                1,
                                "AakList (Anti-Adblock Killer)",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/reek/anti-adblock-killer/master/anti-adblock-killer-filters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID7),
                                7
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID8 = "UUID8";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID8,
                                1,
                                "Adblock Warning Removal List",
                                FilterSourceType.WEB.getValue(),
                                "https://easylist-downloads.adblockplus.org/antiadblockfilters.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID8),
                                8
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID9 = "UUID9";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID9,
                                1,
                                "uBlock filters \u2013 Unbreak",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/unbreak.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID9),
                                9
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID10 = "UUID10";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS +
                                "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID10,
                                1,
                                "AdGuard Mobile Ads filter",
                                FilterSourceType.WEB.getValue(),
                                "https://filters.adtidy.org/extension/ublock/filters/11.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID10),
                                10
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID11 = "UUID11";
                // The enabled flag is 0 here, unlike most rows, so this source is present but off
                // by default. The same holds for the rows with order_id 12, 14, 18 and 19.
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID11,
                                0,
                                "uBlock filters \u2013 Badware risks",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/badware.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID11),
                                11
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID12 = "UUID12";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID12,
                                0,
                                "uBlock filters \u2013 Privacy",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/privacy.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID12),
                                12
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID13 = "UUID13";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID13,
                                1,
                                "uBlock filters \u2013 Resource abuse",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/resource-abuse.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID13),
                                13
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID14 = "UUID14";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID14,
                                0,
                                "Online Malicious URL Blocklist",
                                FilterSourceType.WEB.getValue(),
                                "https://curben.gitlab.io/malware-filter/urlhaus-filter-online.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID14),
                                14
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID15 = "UUID15";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID15,
                                1,
                                "AdGuard Annoyances",
                                FilterSourceType.WEB.getValue(),
                                "https://filters.adtidy.org/extension/ublock/filters/14.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID15),
                                15
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID16 = "UUID16";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID16,
                                1,
                                "Fanboy's Annoyance List",
                                FilterSourceType.WEB.getValue(),
                                "https://secure.fanboy.co.nz/fanboy-annoyance.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID16),
                                16
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID17 = "UUID17";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID17,
                                1,
                                "uBlock filters \u2013 Annoyances",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/annoyances.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID17),
                                17
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID18 = "UUID18";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID18,
                                0,
                                "Easylist Cookie List",
                                FilterSourceType.WEB.getValue(),
                                "https://secure.fanboy.co.nz/fanboy-cookiemonster.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID18),
                                18
                        });
            } catch(Throwable ignored) {
            }

            // Passing 18 makes the delegated rows continue the numbering: 19 through 25. Passing
            // true skips the max order_id check, because during a full seed that check is not
            // wanted. The next row must then use 26 to keep the sequence gap-free.
            insertSourcesFrom(database, 18, true);

            try {
                // Rows 26 and 27 come after the delegated block on purpose, so their order_id
                // follows on from 25.
                String uUID26 = "UUID26";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID26,
                                1,
                                "OISD Abp Full",
                                FilterSourceType.WEB.getValue(),
                                "https://abp.oisd.nl",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID26),
                                26
                        });
            } catch(Throwable ignored) {
            }

            try {
                String uUID27 = "UUID27";
                database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                uUID27,
                                1,
                                "FFAdblock (Anti-Adblock Killer)",
                                FilterSourceType.WEB.getValue(),
                                "https://raw.githubusercontent.com/bogachenko/fuckfuckadblock/master/fuckfuckadblock.txt",
                                DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID27),
                                27
                        });
            } catch(Throwable ignored) {
            }

            // The transaction is marked successful only when this method began it. A caller-owned
            // transaction is left for the caller to mark.
            if(startedTransaction) {
                database.setTransactionSuccessful();
            }

        } finally {
            // The transaction is ended only by whoever began it. Ending a caller's transaction
            // here would break the caller's later setTransactionSuccessful or endTransaction
            // calls.
            if(startedTransaction) {
                database.endTransaction();
            }
        }
    }

    /**
     * Inserts the seven sources that follow a given order_id. They take orderId + 1 through
     * orderId + 7. For example, orderId 18 yields 19 to 25. changeDbVersion true always inserts
     * them. With false, the method proceeds only when getMaxOrderId returns exactly orderId, so
     * the block is added once, right after the expected last row.
     */
    public static void insertSourcesFrom(SQLiteDatabase database, int orderId, boolean changeDbVersion) {

        // If the current maximum differs from orderId, nothing is inserted. This covers both a
        // table that already has these rows and one whose numbering does not end where this block
        // expects.
        if(!changeDbVersion && getMaxOrderId(database) != orderId) return;

        try {
            // The same per-row catch applies here, so a duplicate or failing row is skipped
            // without aborting the later ones.
            String uUID19 = "UUID19";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID19,
                            0,
                            "Energized Protection - Basic Hosts",
                            FilterSourceType.WEB.getValue(),
                            "https://block.energized.pro/basic/formats/domains.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID19),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID20 = "UUID20";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID20,
                            1,
                            "Fanboy's Indian filter",
                            FilterSourceType.WEB.getValue(),
                            "https://secure.fanboy.co.nz/fanboy-indian.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID20),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID21 = "UUID21";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID21,
                            1,
                            "AdGuard Turkish filter",
                            FilterSourceType.WEB.getValue(),
                            "https://filters.adtidy.org/windows/filters/13.txt?id=13",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID21),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID22 = "UUID22";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID22,
                            1,
                            "ABPindo Indonesian filter",
                            FilterSourceType.WEB.getValue(),
                            "https://raw.githubusercontent.com/ABPindo/indonesianadblockrules/master/subscriptions/abpindo.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID22),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID23 = "UUID23";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID23,
                            1,
                            "AdGuard Russian filter",
                            FilterSourceType.WEB.getValue(),
                            "https://filters.adtidy.org/windows/filters/1.txt?id=1",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID23),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID24 = "UUID24";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID24,
                            1,
                            "AdGuard Spanish/Portuguese filter",
                            FilterSourceType.WEB.getValue(),
                            "https://filters.adtidy.org/extension/ublock/filters/9.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID24),
                            ++orderId
                    });
        } catch (Throwable ignored) {
        }

        try {
            String uUID25 = "UUID25";
            database.execSQL("insert into " + TABLE_FILTER_SOURCE_DETAILS + "(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            uUID25,
                            1,
                            "EasyList German filter",
                            FilterSourceType.WEB.getValue(),
                            "https://easylist-downloads.adblockplus.org/easylistgermany.txt",
                            DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(uUID25),
                            orderId + 1
                    });
        } catch (Throwable ignored) {
        }

    }
}
