package app.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Access on API 19 to a file on a removable volume (under rootPath) where the app may not write
 * through java.io: the file is reached through its row in the media store's files table, which
 * opens a descriptor for it, creates it (and its folders) on demand and deletes it.
 */
public class DocumentDescriptor {

    public final Context context;
    public final String rootPath;
    public final File file;

    public DocumentDescriptor(Context context, String rootPath, File file) {
        // The application context is kept so the descriptor does not hold an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.rootPath = rootPath;
        this.file = file;
    }

    public static Uri filesUri() {
        // The "external" volume is the files table of primary shared storage.
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * The row id of the path in the files table, or -1 when it has none.
     */
    public static long findId(ContentResolver resolver, String path) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(filesUri(), new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // When several rows match, the first one is used.
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * The content URI of the path, adding its row first when create is set; null when it has no
     * row and none was added.
     */
    public Uri getUri(boolean create) {
        ContentResolver resolver = context.getContentResolver();
        long id = findId(resolver, file.getAbsolutePath());
        if (id >= 0) {
            return ContentUris.withAppendedId(filesUri(), id);
        }
        if (!create) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        // The new row carries only the path; insert may return null, and the caller then gets
        // null.
        return resolver.insert(filesUri(), values);
    }

    /**
     * Opens the file in the given mode ("r", "w", "rw" ...) and hands over the raw descriptor,
     * which the caller then owns and closes.
     */
    public int openFd(Context context, String mode) throws IOException {
        // Only plain "r" skips creating a row; every other mode, "rw" included, adds one so the
        // file can be written.
        Uri uri = getUri(!"r".equals(mode));
        if (uri == null) {
            throw new IOException("No media store entry for " + file.getAbsolutePath());
        }
        android.os.ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, mode);
        if (descriptor == null) {
            throw new IOException("Cannot open " + file.getAbsolutePath());
        }
        // After detachFd the ParcelFileDescriptor no longer closes the descriptor, so the raw int
        // must be closed by the caller, for example through adoptFd(fd).close().
        return descriptor.detachFd();
    }

    /**
     * Deletes the file through its row; true when the file is gone afterwards.
     */
    public boolean delete() {
        context.getContentResolver().delete(filesUri(), MediaStore.Files.FileColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()});
        // The result checks the file, not how many rows were deleted, so a file that was already
        // missing counts as deleted.
        return !file.exists();
    }

    /**
     * Makes the folder: writing a placeholder file inside it through the media store creates the
     * missing folders, and the placeholder is deleted again.
     */
    public boolean ensureDir() throws IOException {
        if (file.isDirectory()) {
            return true;
        }
        DocumentDescriptor placeholder = new DocumentDescriptor(context, rootPath, new File(file, ".nomedia"));
        int fd = placeholder.openFd(context, "w");
        // The descriptor is closed at once; the placeholder only has to exist for its folders to
        // be made.
        android.os.ParcelFileDescriptor.adoptFd(fd).close();
        placeholder.delete();
        // True only when the folder really exists afterwards. A failure to open the placeholder
        // throws instead of returning false.
        return file.isDirectory();
    }
}
