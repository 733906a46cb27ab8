package acr.browser.lightning.database;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bus.BookmarkEvents;
import acr.browser.lightning.view.BookmarksMap;
import acr.browser.lightning.view.BookmarksWriter;
import acr.browser.lightning.view.IBookMarkListener;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The browser's bookmarks, as BookmarksWriter keeps them in bookmarks.dat in the app's files
 * folder (one JSON object a line), read once and kept by uuid. A saved or deleted bookmark is
 * written to the file at once and told on the bus (BookmarkEvents).
 */
public class BookmarkManager implements IBookMarkListener {

    private final Context mContext;
    private final BookmarksMap mBookmarks = new BookmarksMap();
    private volatile boolean mLoaded;

    @Inject
    public BookmarkManager(Context context) {
        // The application context is kept, so the manager holds no screen.
        this.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Reads bookmarks.dat the first time; a missing file means no bookmarks, and a line that
     * cannot be read is skipped.
     */
    private synchronized void loadIfNeeded(Context context) {
        // The file is read once per manager; later changes to it by others are not seen.
        if (mLoaded) {
            return;
        }
        File file = new File((context != null ? context : mContext).getFilesDir(), BookmarksWriter.FILE_BOOKMARKS);
        if (file.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (TextUtils.isEmpty(line.trim())) {
                        continue;
                    }
                    try {
                        JSONObject object = new JSONObject(line);
                        // A line without a uuid is dropped; a later line with the same uuid
                        // replaces an earlier one.
                        BookMarkItem item = new BookMarkItem(object.optString(BookmarksWriter.KEY_UUID, null),
                                object.optString(BookmarksWriter.URL, ""), object.optString(BookmarksWriter.TITLE, ""));
                        item.setFolder(object.optString(BookmarksWriter.FOLDER, ""));
                        item.setOrder(object.optInt(BookmarksWriter.ORDER, 0));
                        item.setFolderOrder(object.optInt(BookmarksWriter.FOLDER_ORDER, 0));
                        item.setModifiedDate(object.optLong(BookmarksWriter.MOD_DATE, 0L));
                        if (!TextUtils.isEmpty(item.getUuid())) {
                            mBookmarks.put(item.getUuid(), item);
                        }
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable error) {
                // A read error keeps the bookmarks read so far, and the file is not read again.
                error.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
        mLoaded = true;
    }

    public List<BookMarkItem> getAllBookmarks(Context context, boolean sorted) {
        loadIfNeeded(context);
        // A copy, so changing the list leaves the stored bookmarks as they are; sorting uses
        // BookMarkItem's own order.
        List<BookMarkItem> items = new ArrayList<>(mBookmarks.values());
        if (sorted) {
            Collections.sort(items);
        }
        return items;
    }

    /**
     * The bookmarks that run a script on the page (bookmarklets) rather than open an address.
     */
    public List<BookMarkItem> getAllJavascriptBookmarks(Context context, boolean sorted) {
        List<BookMarkItem> items = new ArrayList<>();
        for (BookMarkItem item : getAllBookmarks(context, sorted)) {
            // Folders are left out even when they count as script bookmarks.
            if (item.isJavaScript() && !item.isFolder()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Adds the bookmark, or puts it in place of the one with its uuid (a bookmark without one gets
     * a new uuid); BookmarkChanged carries the replaced one, null for a new bookmark.
     */
    @Override
    public void saveBookMark(BookMarkItem item) {
        BookMarkItem old;
        synchronized (this) {
            // Loaded before the put, or the write below would leave out the bookmarks not yet
            // read.
            loadIfNeeded(mContext);
            if (TextUtils.isEmpty(item.getUuid())) {
                item.setUuid(UUID.randomUUID().toString());
            }
            // Every save stamps the current time, replacing any date the item carried.
            item.setModifiedDate(System.currentTimeMillis());
            old = mBookmarks.put(item.getUuid(), item);
            // Written while the lock is held, so files are written in the order the changes were
            // made.
            write();
        }
        BrowserApp.getBus(mContext).post(new BookmarkEvents.BookmarkChanged(old, item));
    }

    /**
     * @return false when no bookmark has the item's uuid
     */
    public boolean deleteBookmark(BookMarkItem item) {
        synchronized (this) {
            loadIfNeeded(mContext);
            // A null item returns false, but only after the file has been read.
            if (item == null || mBookmarks.remove(item.getUuid()) == null) {
                return false;
            }
            write();
        }
        BrowserApp.getBus(mContext).post(new BookmarkEvents.Deleted(item));
        return true;
    }

    private void write() {
        // The whole list is written again on each change, from a copy of the map's values.
        new BookmarksWriter(new ArrayList<>(mBookmarks.values()), mContext.getFilesDir()).run();
    }
}
