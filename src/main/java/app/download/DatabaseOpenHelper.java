package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the download database (downloads, threads, site settings, credentials, hosts, saved pages,
 * browser tabs, filter sources ...). The schema and its upgrade steps live in ThreadInfoDao:
 * createTables builds the current schema (and, through createExtraTables, its default hosts and
 * filter sources), migrate runs the steps above the stored version.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Changing the file name leaves the stored downloads behind, because a new empty database is
     * created.
     */
    public static final String DATABASE_NAME = "download.db";

    /** The highest step in ThreadInfoDao.migrate is "oldVersion < 61". */
    public static final int DATABASE_VERSION = 61;

    public DatabaseOpenHelper(Context context) {
        // The application context is preferred so the helper does not keep an activity alive.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ThreadInfoDao.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this only when the stored version is below DATABASE_VERSION, so
        // each new step needs the version raised with it.
        ThreadInfoDao.migrate(db, oldVersion, newVersion);
    }
}
