/*
 * Binds a timestamp and transport context so SQLiteEventStore can run its record-next-call-time
 * step on a database supplied later.
 */
package app.download;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

public final class RecordNextCallTimeFunction implements SQLiteEventStore.Function {
    public final long epochMillis;
    public final TransportContext transportContext;

    public RecordNextCallTimeFunction(long epochMillis, TransportContext transportContext) {
        this.epochMillis = epochMillis;
        this.transportContext = transportContext;
    }

    @Override // com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore.Function
    public final Object apply(Object input) {
        // The input must be an SQLiteDatabase or the cast fails; the work is a side effect, so
        // null is returned.
        SQLiteEventStore._lambda$recordNextCallTime$6(this.epochMillis, this.transportContext, (SQLiteDatabase) input);
        return null;
    }
}
