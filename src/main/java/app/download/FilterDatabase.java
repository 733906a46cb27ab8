/*
 * Keeps filter rules in a local SQLite database with three tables: filters and bad_filters, whose
 * ids are supplied by callers, and manual_filters, which gets an autoincrement id plus a type code
 * from BitUtil.classify. Bulk writers build multi-row INSERT ... SELECT ... UNION ALL statements
 * in batches. They open a transaction only when none is active, so a caller's own transaction can
 * group several calls and decide the commit. Readers return sets or lists or stream manual filters
 * to a FilterListener, and every query closes its cursor through DownloadUtils.closeCursor. Adding
 * manual filters also saves a timestamp and marks filters as updated through DownloadUtils.
 */
package app.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterDatabase extends SQLiteOpenHelper {

    public FilterDatabase(Context context) {
        // The helper is built on the application context, so it does not keep a shorter-lived
        // context alive. The schema is at version 1.
        super(context.getApplicationContext(), "filterManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is UNIQUE but not a primary key, so rows keep whatever ids callers pass, and a
        // repeated id makes a plain insert fail.
        db.execSQL("create table filters(_id INTEGER UNIQUE, filter text)");
        db.execSQL("create table bad_filters(_id INTEGER UNIQUE, filter text)");
        // AUTOINCREMENT makes SQLite record the last id in sqlite_sequence, which is why the clear
        // paths delete that row.
        db.execSQL("create table manual_filters(_id INTEGER PRIMARY KEY autoincrement, type INTEGER, filter text)");
        db.execSQL("CREATE INDEX manual_filters_filter_idx ON manual_filters(filter)");
    }

    public void clearManualFilters() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("manual_filters", null, null);

        try {
            // Deleting the sequence row lets the next manual filter start again at _id 1. A
            // failure here is only logged, and the rows stay deleted.
            db.execSQL("delete from sqlite_sequence where name='manual_filters'");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void clearBadFilters() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("bad_filters", null, null);

        try {
            // The sequence reset is attempted the same way as for manual filters. Errors are
            // logged and ignored, so the clear still stands.
            db.execSQL("delete from sqlite_sequence where name='bad_filters'");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public long addManualFilter(String filter) {
        // A single add never clears the table, and it returns the same filter version as the bulk
        // call.
        return addManualFilters(Collections.singletonList(filter), false);
    }

    /**
     * Returns DownloadUtils.getFilterVersion() after inserting. Null entries are skipped, and so
     * are entries that BitUtil.classify reports as NOT_SUPPORTED. Any failure is logged and
     * rethrown. If this call opened the transaction, the failure rolls it back, so the clean and
     * the inserts happen together or not at all.
     */
    public long addManualFilters(Collection<String> filters, boolean clean) {
        SQLiteDatabase db = null;
        boolean startedTransaction = false;
        try {
            db = getWritableDatabase();
            // Inside an existing transaction, nothing here commits or rolls back; that is left to
            // whoever opened it.
            if (!db.inTransaction()) {
                db.beginTransaction();
                startedTransaction = true;
            }

            if (clean) {
                db.delete("manual_filters", null, null);

                try {
                    db.execSQL("delete from sqlite_sequence where name='manual_filters'");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (filters != null && filters.size() > 0) {
                StringBuilder bld = new StringBuilder();
                StringBuilder insert = new StringBuilder("insert into manual_filters(type, filter) select ");

                boolean empty = true;
                int c = 0;

                for (Iterator<String> iterator = filters.iterator(); iterator.hasNext(); ) {
                    String entry = iterator.next();
                    if (entry != null) {
                        // classify returns the type and may fill bld with text. For HOSTS, that
                        // text is stored in place of the raw entry.
                        FilterType filterType = BitUtil.classify(entry, bld);
                        if (filterType == FilterType.NOT_SUPPORTED) {
                            continue;
                        }

                        insert.append(filterType.getId());
                        insert.append(" as type, '");
                        // Values are inlined as SQL string literals, so single quotes are doubled:
                        // it's becomes 'it''s'.
                        insert.append(filterType == FilterType.HOSTS ? bld : entry.replace("'", "''"));
                        insert.append("' as filter union all select ");
                        c++;
                        empty = false;

                        // A batch runs once c reaches 451, which keeps each compound SELECT under
                        // SQLite's default limit of 500 terms. Resetting empty means the final
                        // execSQL runs only if rows were added after this flush.
                        if (c > 450) {
                            empty = true;
                            // drop the trailing " union all select "
                            db.execSQL(insert.substring(0, insert.length() - 18));
                            insert.setLength(0);
                            insert.append("insert into manual_filters(type, filter) select ");
                            c = 0;
                        }
                    }
                }

                // For example, 1000 supported entries run as 451 and 451 inside the loop, and the
                // last 98 run here.
                if (!empty) {
                    db.execSQL(insert.substring(0, insert.length() - 18));
                }
                // The timestamp is saved whenever a non-empty collection was passed, even if every
                // entry was skipped. It is also saved when the table was cleaned with nothing to
                // add.
                DownloadUtils.saveTimestamp(System.currentTimeMillis());
            } else if (clean) {
                DownloadUtils.saveTimestamp(System.currentTimeMillis());
            }
            if (startedTransaction) {
                db.setTransactionSuccessful();
            }

            // This flag is set even when nothing was inserted, and before finally commits the
            // transaction.
            DownloadUtils.setFiltersUpdated(true);
            return DownloadUtils.getFilterVersion();
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (db != null) {
                try {
                    if (startedTransaction) {
                        db.endTransaction();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    public void addBadFilter(int id, String filter) {
        SQLiteDatabase db = getWritableDatabase();
        // Because of insert or ignore, an id that is already present keeps its old text instead of
        // failing.
        db.execSQL("insert or ignore into bad_filters(_id, filter) values(?, ?)", new Object[]{id, filter});
    }

    /**
     * Uses the same 451-row batching; null items and items with a null filter are skipped. Errors
     * are logged and swallowed. Unlike addBadFilter, this is a plain insert, so an existing id
     * makes it fail, which rolls back the whole call when this call opened the transaction.
     */
    public void addBadFilters(Collection<BadFilter> filters) {
        SQLiteDatabase db = null;
        boolean startedTransaction = false;
        try {
            db = getWritableDatabase();

            if (!db.inTransaction()) {
                db.beginTransaction();
                startedTransaction = true;
            }

            if (filters != null && filters.size() > 0) {
                StringBuilder insert = new StringBuilder("insert into bad_filters(_id, filter) select ");
                boolean empty = true;
                int c = 0;
                for (Iterator<BadFilter> iterator = filters.iterator(); iterator.hasNext(); ) {
                    BadFilter filter = iterator.next();
                    if (filter == null || filter.getFilter() == null) {
                        continue;
                    }

                    insert.append(filter.getId());
                    insert.append(" as _id, '");
                    insert.append(filter.getFilter().replace("'", "''"));
                    insert.append("' as filter union all select ");
                    c++;
                    empty = false;

                    if (c > 450) {
                        empty = true;
                        // drop the trailing " union all select "
                        db.execSQL(insert.substring(0, insert.length() - 18));
                        insert.setLength(0);
                        insert.append("insert into bad_filters(_id, filter) select ");
                        c = 0;
                    }
                }

                if (!empty) {
                    db.execSQL(insert.substring(0, insert.length() - 18));
                }
            }

            if (startedTransaction) {
                db.setTransactionSuccessful();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    if (startedTransaction) {
                        db.endTransaction();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    public void updateManualFilter(int id, String filter) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the text changes; the stored type stays as it was, and an unknown id changes no
        // row.
        db.execSQL("update manual_filters set filter = ? where _id = ?", new Object[]{filter, id});
    }

    /**
     * Empties the filters table, then writes filterMap's entries with the same batching. When this
     * call opens the transaction, the delete and the inserts commit together. Each entry is
     * removed from filterMap as it is written, so the map must be modifiable. Errors are logged
     * and swallowed, and a failed or cancelled call rolls back, including the delete.
     */
    public void replaceFilters(Map<Integer, String> filterMap, CancelSignal cancelSignal) {
        SQLiteDatabase db = null;
        boolean startedTransaction = false;
        try {
            db = getWritableDatabase();
            if (!db.inTransaction()) {
                db.beginTransaction();
                startedTransaction = true;
            }

            db.delete("filters", null, null);

            if (filterMap != null && filterMap.size() > 0) {
                StringBuilder insert = new StringBuilder("insert into filters(_id, filter) select ");
                boolean empty = true;
                int c = 0;
                for (Iterator<Map.Entry<Integer, String>> iterator = filterMap.entrySet().iterator(); iterator.hasNext(); ) {

                    // Cancellation is checked before each entry is taken, so it stops between
                    // rows. cancelSignal must be non-null whenever the map has entries.
                    if (cancelSignal.isCancelled()) {
                        // leave the transaction unmarked so it is rolled back
                        return;
                    }

                    Map.Entry<Integer, String> entry = iterator.next();
                    iterator.remove();

                    insert.append(entry.getKey());
                    insert.append(" as _id, '");
                    // A null value throws here; the exception is caught below and the transaction
                    // is rolled back.
                    insert.append(entry.getValue().replace("'", "''"));
                    insert.append("' as filter union all select ");
                    c++;
                    empty = false;

                    if (c > 450) {
                        empty = true;
                        // drop the trailing " union all select "
                        db.execSQL(insert.substring(0, insert.length() - 18));
                        insert.setLength(0);
                        insert.append("insert into filters(_id, filter) select ");
                        c = 0;
                    }
                }

                if (!empty) {
                    db.execSQL(insert.substring(0, insert.length() - 18));
                }
            }

            if (startedTransaction) {
                db.setTransactionSuccessful();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    if (startedTransaction) {
                        db.endTransaction();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    public int countManualFilters() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select count(1) from manual_filters", null);
            // count(1) always yields one row; the 0 is only a fallback for an empty cursor.
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    public Set<Integer> getBadFilterIds() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select _id from bad_filters", null);
            // An empty table gives a new, mutable empty set rather than null.
            if (cursor.getCount() > 0) {
                Set<Integer> filters = new HashSet<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    filters.add(cursor.getInt(0));
                }
                return filters;
            } else {
                return new HashSet<>(0);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            throw err;
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    public boolean hasManualFilter(String filter) {
        Cursor cursor = null;
        try {
            // Both sides are upper-cased, so "Foo" matches a stored "fOO". filter must not be
            // null.
            cursor = getReadableDatabase().rawQuery("select count(1) from manual_filters where upper(filter) = ? limit 1 collate nocase", new String[]{
                    filter.toUpperCase()
            });
            if (!cursor.moveToNext()) {
                return false;
            } else {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    public List<ManualFilter> getManualFilters() {
        Cursor cursor = null;
        try {
            // Ordering by _id returns rows in insertion order, because autoincrement ids only
            // grow.
            cursor = getReadableDatabase().rawQuery("select _id, filter from manual_filters order by _id", null);
            if (cursor.getCount() > 0) {
                List<ManualFilter> filters = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    filters.add(new ManualFilter(cursor.getInt(0), cursor.getString(1)));
                }
                return filters;
            } else {
                return new ArrayList<>(0);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            throw err;
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    public List<BadFilter> getBadFilters() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select _id, filter from bad_filters", null);
            final int count = cursor.getCount();
            if (count > 0) {
                List<BadFilter> filters = new ArrayList<>(count);
                while (cursor.moveToNext()) {
                    filters.add(new BadFilter(cursor.getInt(0), cursor.getString(1)));
                }
                return filters;
            } else {
                return new ArrayList<>(0);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            throw err;
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    /**
     * Hashing the upper-cased text lets callers test membership case-insensitively without holding
     * the strings. For example, "a" and "A" both give "A".hashCode() = 65. Distinct texts can
     * still share a hash.
     */
    public Set<Integer> getManualFilterHashes() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select filter from manual_filters", null);
            final int count = cursor.getCount();
            if (count > 0) {
                Set<Integer> filters = new HashSet<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    final String filter = cursor.getString(0);
                    filters.add(filter.toUpperCase().hashCode());
                }
                return filters;
            } else {
                return new HashSet<>(0);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            throw err;
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    /**
     * Sends manual filters to filterEntries in _id order, according to their type. totalCount
     * receives the full row count before any row, even if the read is later cancelled. Rows whose
     * type is not NETWORK, HOSTS or COSMETIC are skipped. Cancellation is checked after each
     * cursor move and ends the loop without an error.
     */
    public void readFilters(FilterListener filterEntries, CancelSignal cancelSignal) throws Exception {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select type, filter from manual_filters order by _id", null);
            filterEntries.totalCount(cursor.getCount());
            while (cursor.moveToNext() && !cancelSignal.isCancelled()) {
                int type = cursor.getInt(0);
                FilterType filterType = FilterType.fromValue(type);
                if (filterType == FilterType.NETWORK) {
                    filterEntries.processNetworkFilter(cursor.getString(1));
                } else if (filterType == FilterType.HOSTS) {
                    filterEntries.processNetworkHost(cursor.getString(1));
                } else if (filterType == FilterType.COSMETIC) {
                    filterEntries.processCosmeticFilter(cursor.getString(1));
                }
            }
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    /**
     * Deletes manual_filters rows whose _id equals the value of each item's getType(); null items
     * and values of 0 or less are skipped. A set removes duplicate values, and deletes run in
     * batches of 100 arguments, under SQLite's default limit of 999 bound parameters. No
     * transaction is used, so a failure leaves earlier batches deleted.
     */
    public void removeManualFilters(Collection<ManualFilter> filters) {
        if (filters == null || filters.size() == 0) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();


        Set<String> params = new HashSet<>(filters.size());
        for (Iterator<ManualFilter> iterator = filters.iterator(); iterator.hasNext(); ) {
            ManualFilter manualFilter = iterator.next();
            if (manualFilter == null || manualFilter.getType() <= 0) {
                continue;
            }

            params.add(String.valueOf(manualFilter.getType()));
            if (params.size() > 99) {
                // whereIn receives the batch size so that its placeholder count matches the
                // argument array.
                db.delete("manual_filters", DownloadUtils.whereIn("_id", params.size()), params.toArray(new String[0]));
                params.clear();
            }
        }

        if (params.size() > 0) {
            db.delete("manual_filters", DownloadUtils.whereIn("_id", params.size()), params.toArray(new String[0]));
            params.clear();
        }
    }

    /**
     * Same batching as removeManualFilters, but keyed by getId() and with no check on the sign of
     * the id.
     */
    public void removeBadFilters(Collection<BadFilter> filters) {
        if (filters == null || filters.size() == 0) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();


        Set<String> params = new HashSet<>(filters.size());
        for (Iterator<BadFilter> iterator = filters.iterator(); iterator.hasNext(); ) {
            BadFilter filter = iterator.next();
            if (filter == null) {
                continue;
            }

            params.add(String.valueOf(filter.getId()));
            if (params.size() > 99) {
                db.delete("bad_filters", DownloadUtils.whereIn("_id", params.size()), params.toArray(new String[0]));
                params.clear();
            }
        }

        if (params.size() > 0) {
            db.delete("bad_filters", DownloadUtils.whereIn("_id", params.size()), params.toArray(new String[0]));
            params.clear();
        }
    }

    /**
     * Returns null both when the id is absent and when the query throws.
     */
    public String getFilter(int id) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select filter from filters where _id = ? limit 1", new String[]{
                    String.valueOf(id)
            });
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable err) {
            return null;
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * No migration steps run; onCreate builds the whole schema only for a new database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
