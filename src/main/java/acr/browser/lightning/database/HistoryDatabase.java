/*
 * Stores browsing history in one SQLite table of id, url, title and visit time, and keeps a single
 * row per url by updating the row on a repeat visit. All reads and writes share the mDatabase
 * field. The constructor starts an asynchronous open through initialize, and the query, insert and
 * delete methods call openIfNecessary to reopen the handle if it is still null or has been closed.
 * Most methods swallow errors and return empty or partial results. getAllHistoryRecordsInternal,
 * its two wrappers and deleteHistoryItems let exceptions reach the caller.
 */
package acr.browser.lightning.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.download.AppUtils;
import app.download.CancelSignal;
import app.download.DownloadUtils;
import app.download.JsonHelper;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HistoryDatabase extends SQLiteOpenHelper {

    @Inject
    public HistoryDatabase(Context context) {
        // Passing the application context means this long-lived helper does not keep a
        // shorter-lived context, such as an Activity, alive.
        super(context.getApplicationContext(), HistoryDatabase.DATABASE_NAME, null, DATABASE_VERSION);
        // The open is started here without waiting for it, so a method called before it finishes
        // opens the database itself through openIfNecessary.
        initialize();
    }

    /**
     * Shared handle for every query. It is null until an open succeeds and is reset to null by
     * close.
     */
    private SQLiteDatabase mDatabase;
    /**
     * When an installed database has a lower version than this, SQLiteOpenHelper runs onUpgrade on
     * the next open.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "historyManager";
    private static final String TABLE_HISTORY = "history";
    private static final String KEY_ID = "id";
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TIME_VISITED = "time";

    /**
     * @param url   the url of the visited page; data: urls are not recorded.
     * @param title the page title.
     * @param time  the visit time, or 0 or less for the current time.
     */
    public void visitHistoryItem(String url, String title, long time) {
        Cursor cursor = null;
        try {
            // data: urls are never recorded, which matches the cleanup that onUpgrade runs for
            // older databases.
            if (DownloadUtils.startsWith(url, "data:"))
                return;
            mDatabase = openIfNecessary();
            ContentValues values = new ContentValues();
            // A null title is stored as an empty string.
            values.put(KEY_TITLE, title != null ? title : "");
            values.put(KEY_TIME_VISITED, time > 0 ? time : System.currentTimeMillis());
            // Update the existing entry for this url, or insert a new one
            {
                // This checks only whether the url already exists. Asking for the url column with
                // a limit of 1 is enough because just the row count is used.
                cursor = mDatabase.query(false, TABLE_HISTORY, new String[]{KEY_URL},
                        KEY_URL + " = ?", new String[]{url},
                        null, null, null, "1");
                boolean exists = cursor.getCount() > 0;
                // The cursor is closed before the write so it is not left open. The finally block
                // still closes it if the query or the count throws first.
                closeCursor(cursor);
                if (exists) {
                    // The update changes only title and time. The url column is not in values, so
                    // it stays as it was for every row matching this url.
                    mDatabase.update(TABLE_HISTORY, values, KEY_URL + " = ?", new String[]{url});
                } else {
                    // The url is added to values only for a new row, because the update path
                    // leaves it out.
                    values.put(KEY_URL, url);
                    mDatabase.insert(TABLE_HISTORY, null, values);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Errors from close are ignored so that cleanup cannot replace the caller's result with an
     * exception.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void initialize() {
        // The open runs in a task handed to JsonHelper. If it fails, mDatabase stays null and the
        // next openIfNecessary call tries again.
        JsonHelper.getInstance().execute(() -> {
            try {
                mDatabase = getWritableDatabase();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    private SQLiteDatabase openIfNecessary() {
        try {
            // Reopens both when the database was never opened and when close or the framework has
            // closed it.
            if (mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getWritableDatabase();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If opening failed, this returns null or a closed handle. The caller's next database call
        // then throws, which is caught or passed on depending on the method.
        return mDatabase;
    }

    // Database creation functions
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order id, url, title, time is relied on by findItemsContaining, which reads
        // SELECT * results by index 0 to 3.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_HISTORY + '(' +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_URL + " TEXT,"
                + KEY_TITLE + " TEXT,"
                + KEY_TIME_VISITED + " INTEGER"
                + ')';
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database below version 6 loses its stored data: rows. SQLite's LIKE ignores ASCII
        // case, so a prefix such as DATA: is removed too. No schema change is made.
        if (oldVersion < 6) {
            try {
                db.delete(TABLE_HISTORY, KEY_URL + " like 'data:%'", null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean beginTransaction() {
        // Returns false when a transaction is already open, so a nested caller knows not to end
        // it. This uses mDatabase directly without openIfNecessary, so the handle must already be
        // open.
        if (mDatabase.inTransaction())
            return false;
        mDatabase.beginTransaction();
        return true;
    }

    public void endTransaction() {
        // Under SQLiteDatabase rules, the work since beginTransaction is committed only if
        // setTransactionSuccessful was called first; otherwise it is rolled back.
        mDatabase.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void deleteHistory(long startTime, long endTime) {
        try {
            mDatabase = openIfNecessary();
            // BETWEEN includes both ends. With start 1000 and end 2000, rows with time 1000
            // through 2000 are deleted. A bound of 0 or less is treated as open, and with both
            // bounds 0 or less the whole table is cleared.
            if (startTime > 0 && endTime > 0)
                mDatabase.delete(TABLE_HISTORY, KEY_TIME_VISITED + " between ? and ?", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
            else if (startTime > 0)
                mDatabase.delete(TABLE_HISTORY, KEY_TIME_VISITED + " >= ?", new String[]{String.valueOf(startTime)});
            else if (endTime > 0)
                mDatabase.delete(TABLE_HISTORY, KEY_TIME_VISITED + " <= ?", new String[]{String.valueOf(endTime)});
            else
                mDatabase.delete(TABLE_HISTORY, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void deleteHistoryItems(Set<String> ids) {
        // A null or empty set deletes nothing. There is no try block here, so open or delete
        // failures reach the caller.
        if (ids != null && ids.size() > 0) {
            mDatabase = openIfNecessary();
            // The ids are bound as selection arguments, so the clause built for KEY_ID has to
            // carry one placeholder per id in the set.
            mDatabase.delete(TABLE_HISTORY, DownloadUtils.buildInClause(KEY_ID, ids.size()), ids.toArray(new String[0]));
        }
    }

    @Override
    public void close() {
        try {
            if (mDatabase != null) {
                mDatabase.close();
                // Clearing the field lets openIfNecessary open a fresh handle if the helper is
                // used after close.
                mDatabase = null;
            }
        } catch (Throwable ignored) {

        }
        // This also closes the helper's own cached database reference.
        super.close();
    }

    /**
     * Returns a list containing up to 5 history items whose title or url contain
     * the queried string.
     *
     * @param query the string to match against history titles or urls.
     * @return a list with a maximum of 5 items.
     */
    public List<BookMarkItem> findItemsContaining(final String query) {
        List<BookMarkItem> list = new ArrayList<>(5);
        if (query == null || query.isEmpty()) {
            return list;
        }
        Cursor cursor = null;
        try {
            mDatabase = openIfNecessary();
            // The query is wrapped in % on both sides, so it matches anywhere in the text; for
            // example, news becomes %news%.
            final String searchString = '%' + query + '%';
            final String sort = " ORDER BY " + KEY_TIME_VISITED + " DESC";
            // sqlEscapeString quotes the pattern and doubles any single quote inside it, so the
            // search text is placed in the SQL as a literal.
            final String constraint = KEY_TITLE + " LIKE " + DatabaseUtils.sqlEscapeString(searchString)
                    + " OR " + KEY_URL + " LIKE " + DatabaseUtils.sqlEscapeString(searchString);

            // Newest visits come first, and LIMIT 5 caps the rows the cursor returns.
            final String query2 = "SELECT * FROM " + TABLE_HISTORY + " WHERE " + constraint + sort + " LIMIT 5";
            cursor = mDatabase.rawQuery(query2, null);
            // extract the url and title information and add it to the list
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    BookMarkItem item = new BookMarkItem();
                    item.setId(cursor.getLong(0));
                    item.setUrl(cursor.getString(1));
                    item.setTitle(cursor.getString(2));
                    item.setModifiedDate(cursor.getLong(3));
                    item.setImageId(R.drawable.ic_history);
                    list.add(item);
                    // The count < 5 test stops the loop at five items, which is the same cap as
                    // the LIMIT in the query.
                    count++;
                } while (cursor.moveToNext() && count < 5);
            }
        } catch (Throwable e) {
        }
        // After an error, the items read so far are still returned.
        closeCursor(cursor);
        return list;
    }

    public LinkedHashMap<Long, HistoryRecord> getAllHistoryRecordMap(Context context, String searchValue, long startTime, long endTime, int sortOrder, int maxRecordCount, CancelSignal cancelSignal) {
        // The cast holds because asMap set to true makes the internal method return a
        // LinkedHashMap. Its keys are row ids, kept in query order.
        return (LinkedHashMap<Long, HistoryRecord>) getAllHistoryRecordsInternal(context, true, searchValue, startTime, endTime, sortOrder, maxRecordCount, cancelSignal);
    }

    public List<HistoryRecord> getAllHistoryRecords(Context context, String searchValue, long startTime, long endTime, int sortOrder, int maxRecordCount, CancelSignal cancelSignal) {
        return (List<HistoryRecord>) getAllHistoryRecordsInternal(context, false, searchValue, startTime, endTime, sortOrder, maxRecordCount, cancelSignal);
    }

    public List<HistoryRecord> getAllHistoryRecordsForExport(CancelSignal cancelSignal) {
        final List<HistoryRecord> historyRecords = new ArrayList<>();
        Cursor cursor = null;
        try {
            mDatabase = openIfNecessary();
            // Ordering by id returns rows in insertion order. The exported records carry no id,
            // domain, time text or header.
            String orderBy = KEY_ID;
            String columns = KEY_URL + ", " + KEY_TITLE + ", " + KEY_TIME_VISITED;
            cursor = mDatabase.rawQuery("SELECT " + columns + " FROM " + TABLE_HISTORY + " ORDER BY " + orderBy, null);
            if (cursor.moveToFirst()) {
                do {
                    // Cancellation discards the rows already read and returns a new empty list.
                    if (cancelSignal.isCancelled()) {
                        closeCursor(cursor);
                        return new ArrayList<>(0);
                    }
                    HistoryRecord record = new HistoryRecord();
                    record.setUrl(cursor.getString(0));
                    record.setTitle(cursor.getString(1));
                    record.setModifiedDate(cursor.getLong(2));
                    historyRecords.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
        }
        closeCursor(cursor);
        return historyRecords;
    }

    /**
     * Returns a LinkedHashMap keyed by id when asMap is true, otherwise a List. Cancellation
     * returns an empty collection of the same kind. Unlike the other readers, this method lets
     * exceptions reach the caller.
     */
    public Object getAllHistoryRecordsInternal(Context context, boolean asMap, String searchValue, long startTime, long endTime, int sortOrder, int maxRecordCount, CancelSignal cancelSignal) {
        Cursor cursor = null;
        try {
            mDatabase = openIfNecessary();
            final LinkedHashMap<Long, HistoryRecord> historyRecordLinkedHashMap;
            final List<HistoryRecord> historyRecords;

            // The order of these columns sets the colId, colUrl, colTitle and colTime indexes used
            // below.
            String columns = "id, url, title, time";
            StringBuilder rawQuery = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(TABLE_HISTORY);
            StringBuilder selection = new StringBuilder();
            // The time bounds are appended into the SQL as numbers. A bound of 0 or less is left
            // out, as in deleteHistory.
            if (startTime > 0 && endTime > 0)
                selection.append(KEY_TIME_VISITED + " between ").append(startTime).append(" and ").append(endTime);
            else if (startTime > 0)
                selection.append(KEY_TIME_VISITED + " >= ").append(startTime);
            else if (endTime > 0)
                selection.append(KEY_TIME_VISITED + " <= ").append(endTime);
            if (!TextUtils.isEmpty(searchValue)) {
                // quote for the SQL literal and mark percent signs in the search text
                searchValue = searchValue.toUpperCase()
                        .replaceAll("'", "''")
                        .replaceAll("\\\\%", "%")
                        .replaceAll("%", "\\\\%");
                // The time filter and the text filter are combined with AND. The text filter is
                // wrapped in parentheses so its OR stays inside it.
                if (selection.length() > 0)
                    selection.append(" and ");
                selection.append("(upper(title) like '%").append(searchValue).append("%' or upper(url) like '%").append(searchValue).append("%')");
            }
            if (selection.length() > 0)
                rawQuery.append(" where ").append(selection);
            // sortOrder 3 sorts by title A to Z and 2 by title Z to A, both ignoring case. 1 sorts
            // by oldest visit first; any other value sorts by newest first.
            if (sortOrder == 3)
                rawQuery.append(" order by upper(").append(KEY_TITLE).append(")");
            else if (sortOrder == 2)
                rawQuery.append(" order by upper(").append(KEY_TITLE).append(") desc");
            else if (sortOrder == 1)
                rawQuery.append(" order by ").append(KEY_TIME_VISITED);
            else
                rawQuery.append(" order by ").append(KEY_TIME_VISITED).append(" desc");
            // limit 0, n returns the first n rows. A value of 0 or less means no limit.
            if (maxRecordCount > 0)
                rawQuery.append(" limit 0, ").append(maxRecordCount);

            cursor = mDatabase.rawQuery(rawQuery.toString(), null);

            if (cursor.moveToFirst()) {
                if (asMap) {
                    historyRecords = null;
                    // Both collections are sized from the cursor's row count, so they do not need
                    // to grow.
                    historyRecordLinkedHashMap = new LinkedHashMap<>(cursor.getCount());
                } else {
                    historyRecords = new ArrayList<>(cursor.getCount());
                    historyRecordLinkedHashMap = null;
                }
                final int colTitle = 2;
                final int colId = 0;
                final int colUrl = 1;
                final int colTime = 3;
                // Holds the calendar of the previous record in the loop. It is null before the
                // first record, which therefore always gets a header.
                Calendar calendar = null;
                Calendar recordCalendar;
                Calendar now = Calendar.getInstance();
                do {
                    // On cancellation this returns an empty collection of the requested kind; the
                    // finally block still closes the cursor.
                    if (cancelSignal.isCancelled())
                        return asMap ? new LinkedHashMap<Long, HistoryRecord>(0) : new ArrayList<HistoryRecord>(0);
                    HistoryRecord historyRecord = new HistoryRecord();
                    historyRecord.setId(cursor.getLong(colId));
                    historyRecord.setUrl(cursor.getString(colUrl));
                    historyRecord.setTitle(cursor.getString(colTitle));
                    historyRecord.setModifiedDate(cursor.getLong(colTime));
                    historyRecord.setDomain(DownloadUtils.extractDomain(historyRecord.getUrl()));

                    // Cloning now copies its time zone and locale settings before the record's
                    // time is set.
                    recordCalendar = (Calendar) now.clone();
                    recordCalendar.setTimeInMillis(historyRecord.getModifiedDate());
                    if (sortOrder == 3 || sortOrder == 2)
                    {//by title, no day headers
                        historyRecord.setTime(AppUtils.formatDateTime(context, recordCalendar));
                    } else {//by time, a header starts each new day
                        // A header is set only when the day of year or the year differs from the
                        // previous record's. For example, visits at 23:50 and 00:10 the next day
                        // get separate headers, while two visits on the same day share the first
                        // record's header.
                        if (calendar == null || (calendar.get(Calendar.DAY_OF_YEAR) != recordCalendar.get(Calendar.DAY_OF_YEAR) || calendar.get(Calendar.YEAR) != recordCalendar.get(Calendar.YEAR)))
                            historyRecord.setHeader(AppUtils.formatDateHeader(context, recordCalendar, now));
                        historyRecord.setTime(AppUtils.formatTime(context, recordCalendar));
                        calendar = recordCalendar;
                    }
                    if (asMap) {
                        historyRecordLinkedHashMap.put(historyRecord.getId(), historyRecord);
                    } else {
                        historyRecords.add(historyRecord);
                    }
                } while (cursor.moveToNext());
            } else if (asMap) {
                historyRecords = null;
                historyRecordLinkedHashMap = new LinkedHashMap<>(0);
            } else {
                historyRecords = new ArrayList<>(0);
                historyRecordLinkedHashMap = null;
            }
            if (asMap)
                return historyRecordLinkedHashMap;
            else
                return historyRecords;
        } finally {
            // The cursor is closed on every exit from the method, including cancellation and
            // exceptions.
            closeCursor(cursor);
        }
    }

    public int getHistoryItemsCount() {
        Cursor cursor = null;
        try {
            mDatabase = openIfNecessary();
            cursor = mDatabase.rawQuery("SELECT count(1) FROM " + TABLE_HISTORY, null);
            // count(1) always yields one row. The 0 branch and the final return cover the case
            // where the query fails.
            if (cursor.moveToNext())
                return cursor.getInt(0);
            else
                return 0;
        } catch (Throwable ignored) {
        } finally {
            closeCursor(cursor);
        }
        return 0;
    }

}
