// Stand-in for Google's datatransport runtime (not served): the step of its event store that records
// when a backend may next be called, one row per backend.
package com.google.android.datatransport.runtime.scheduling.persistence;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.TransportContext;

public final class SQLiteEventStore {
    public interface Function<T, U> {
        U apply(T input);
    }

    public static Object _lambda$recordNextCallTime$6(long epochMillis, TransportContext transportContext, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS transport_contexts (backend_name TEXT PRIMARY KEY, next_request_ms INTEGER)");
        ContentValues values = new ContentValues();
        values.put("next_request_ms", epochMillis);
        String[] args = {transportContext.getBackendName()};
        if (db.update("transport_contexts", values, "backend_name = ?", args) < 1) {
            values.put("backend_name", transportContext.getBackendName());
            db.insert("transport_contexts", null, values);
        }
        return null;
    }
}
