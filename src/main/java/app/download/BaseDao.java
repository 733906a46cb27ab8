/*
 * Gives each data-access subclass its own DatabaseOpenHelper built from the context, and hands out
 * writable or readable SQLiteDatabase handles from it on demand.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDao<T> {

    public final DatabaseOpenHelper helper;

    public BaseDao(Context context) {
        this.helper = new DatabaseOpenHelper(context);
    }

    public SQLiteDatabase writableDatabase() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase readableDatabase() {
        return helper.getReadableDatabase();
    }
}
