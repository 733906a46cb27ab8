/*
 * Defines immutable event payloads for bookmark changes: Deleted carries the removed item, and
 * BookmarkChanged carries the item before and after an edit. The outer class only groups them and
 * has a private constructor.
 */
package acr.browser.lightning.bus;

import acr.browser.lightning.database.BookMarkItem;

public final class BookmarkEvents {

    private BookmarkEvents() {
        // No instances.
    }

    public static class Deleted {

        public final BookMarkItem item;

        public Deleted(BookMarkItem item) {
            this.item = item;
        }

    }

    public static class BookmarkChanged {
        public final BookMarkItem oldBookmark;

        public final BookMarkItem newBookmark;
    
        public BookmarkChanged(BookMarkItem oldBookmark,
                BookMarkItem newBookmark) {
            this.oldBookmark = oldBookmark;
            this.newBookmark = newBookmark;
        }
    }
}
