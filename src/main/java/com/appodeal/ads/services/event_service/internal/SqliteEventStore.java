/*
 * Stores events in an "events" SQLite table, with each event's data encoded as a blob by
 * EventCodec. The database opens on a background task started by the constructor. Until it is
 * open, add keeps events in an in-memory pending list and size returns that list's length. Once it
 * is open, size, getEvents and add first write pending events into the table, so queued events are
 * counted and read. Rows are read newest first by id and deleted by id.
 */
package com.appodeal.ads.services.event_service.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.appodeal.ads.services.event_service.EventLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteEventStore implements EventStore {
    private final String storeName;
    private final String[] columns = { "id", "data" };
    /**
     * Guarded by synchronized(this) in add and flushPending; holds events added before the
     * database opened.
     */
    private final List<Event> pending = new ArrayList<>();
    private SQLiteDatabase database;
    private DbHelper dbHelper;

    public SqliteEventStore(final Context context, String storeName) {
        this.storeName = storeName;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The helper is created on the background task before openDatabase, which needs it
                // to be non-null.
                dbHelper = DbHelper.create(context, storeName);
                openDatabase();
                EventLog.logDetails("SQLiteEventStore", "create", "database: " + database.getPath());
            }
        });
    }

    /**
     * The limit text goes in the orderBy slot of query, so SQLite receives "ORDER BY id DESC LIMIT
     * n". Any error is logged, and the rows read so far are returned.
     */
    private List<Map<String, Object>> queryEvents(final String selection, final String limit) {
        final List<Map<String, Object>> events = new ArrayList<>();
        if (isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.query("events", columns, selection, null, null, null, limit);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final Map<String, Object> data = new HashMap<>();
                    data.put("id", cursor.getLong(0));
                    data.put("data", EventCodec.decode(cursor.getBlob(1)));
                    cursor.moveToNext();
                    events.add(data);
                }
            } catch (Throwable throwable) {
                EventLog.logError(throwable);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return events;
    }

    private boolean insertEvent(Event event) {
        final long id;
        if (isOpen()) {
            // Only the data column is set; the table assigns the id that later marks the row for
            // removal.
            final byte[] encodedEvent = EventCodec.encode(event.data());
            final ContentValues contentValues = new ContentValues(1);
            contentValues.put("data", encodedEvent);

            id = database.insert("events", null, contentValues);
        } else {
            id = -1;
        }
        EventLog.logDetails("SQLiteEventStore", "insert", "id: " + id);
        // insert returns -1 on failure, and -1 is also used when the database is closed, so both
        // give false.
        return id >= 0;
    }

    private void flushPending() {
        // Quick exit without taking the lock when nothing is queued or the database is not open.
        if (!isOpen() || pending.size() <= 0) {
            return;
        }
        synchronized (this) {
            for (Event pendingEvent : pending) {
                insertEvent(pendingEvent);
            }
            pending.clear();
        }
    }

    @Override
    public long size() {
        if (isOpen()) {
            flushPending();
            return DatabaseUtils.queryNumEntries(database, "events");
        }
        // Before the database opens, only queued events are counted.
        return pending.size();
    }

    @Override
    public List<EventRecord> getEvents(long limit) {
        // Closed database: nothing is returned, even if events are queued.
        if (!isOpen())
            return Collections.emptyList();

        flushPending(); // (for integrity)
        final List<EventRecord> events = new ArrayList<>();
        for (Map<String, Object> raw : loadEvents(limit)) {
            final EventData data = new EventData();
            data.putAll((Map) raw.get("data"));
            final Long id = (Long) raw.get("id");
            // Rows with no id are skipped because they could not be removed after upload.
            if (id == null) {
                EventLog.logDetails("SQLiteEventStore", "getRequestEvents", "Unable to get ID of an event extracted from the database.");
                continue;
            }
            events.add(new EventRecord(data, id));
        }

        return events;
    }

    @Override
    public void add(Event data) {
        if (!isOpen()) {
            synchronized (this) {
                pending.add(data);
            }
        } else {
            flushPending(); // (for integrity)
            insertEvent(data);
        }
    }

    @Override
    public boolean remove(List<Long> ids) {
        // Null or empty ids return false without touching the database.
        if (ids == null || ids.isEmpty())
            return false;

        int counts = -1;
        if (isOpen()) {
            counts = database.delete("events", "id in (" + EventCodec.joinIds(ids) + ")", null);
        }
        EventLog.logDetails("SQLiteEventStore", "remove", "counts: " + counts);
        // True only when every id matched a row. For example, 5 ids with 4 deleted give false, and
        // a closed database leaves -1, which also gives false.
        return counts == ids.size();
    }

    public List<Map<String, Object>> loadEvents(long limit) {
        // Newest first: with ids 1 to 25 and limit 10, rows 25 down to 16 come back.
        return queryEvents(null, "id DESC LIMIT " + limit);
    }

    public void openDatabase() {
        if (!isOpen()) {
            database = dbHelper.getWritableDatabase();
            // Write-ahead logging lets reads run while background tasks insert or delete.
            database.enableWriteAheadLogging();
        }
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

}
