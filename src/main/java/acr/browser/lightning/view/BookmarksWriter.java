/*
 * Saves a bookmark list to bookmarks.dat in the given directory, one JSON object per line holding
 * the uuid, title, url, folder, order, folder order and modified date. It writes to a temp file
 * named from the current time and renames it over bookmarks.dat only if every write succeeded, so
 * a failed run leaves the previous file in place.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.utils.Utils;

import app.download.DownloadUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksWriter implements Runnable {
    public static final String
            FILE_BOOKMARKS = "bookmarks.dat",
            KEY_UUID = "k_uuid",

    TITLE = "title",
            URL = "url",
            FOLDER = "folder",
    ORDER = "order",
    FOLDER_ORDER = "f_order",
    MOD_DATE = "mod_date";
    private final List<BookMarkItem> mBookmarks;
    private File mFilesDir;

    public BookmarksWriter(List<BookMarkItem> mBookmarks, File mFilesDir) {
        this.mBookmarks = mBookmarks;
        this.mFilesDir = mFilesDir;
    }

    @Override
    public void run() {
        BufferedWriter writer = null;

        final File temp = new File(mFilesDir, String.format(Locale.US, "bm_%d.dat", System.currentTimeMillis()));
        final File bm = new File(mFilesDir, FILE_BOOKMARKS);

        boolean writeOk = true;

        try {
            writer = new BufferedWriter(new FileWriter(temp, false));

            // One JSONObject is reused for every item. Each put overwrites the same keys, and
            // org.json removes a key whose value is null, so no field carries over from the
            // previous item.
            JSONObject bookmark = new JSONObject();

            for (BookMarkItem item : mBookmarks) {
                // A bookmark without a uuid gets a fresh random one in the file only; the item
                // itself is not updated here.
                bookmark.put(KEY_UUID, DownloadUtils.firstNonNull(item.getUuid(), UUID.randomUUID().toString()));
                bookmark.put(TITLE, item.getTitle());
                bookmark.put(URL, item.getUrl());
                bookmark.put(FOLDER, item.getFolder());
                bookmark.put(ORDER, item.getOrder());
                bookmark.put(FOLDER_ORDER, item.getFolderOrder());
                bookmark.put(MOD_DATE, item.getModifiedDate());
                writer.write(bookmark.toString());
                writer.newLine();
            }
            // Closing here flushes the buffer inside the try, so flush errors also clear writeOk;
            // the close in finally then runs on an already closed writer.
            writer.close();

        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            writeOk = false;
        } finally {
            Utils.close(writer);
        }

        if (writeOk) {
            temp.renameTo(bm);
        }
    }
}
