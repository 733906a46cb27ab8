/*
 * Sorts bookmark lists in place with one of five comparators chosen by an index, which by default
 * is read from the "bookmark_sort_index" preference. Index 4 means custom order, 3 date ascending,
 * 2 date descending and 1 title descending; any other value, including 0, means title ascending.
 * The title and date comparators group folders before or after plain bookmarks according to
 * isFolderFirst, which is re-read from settings on every mixed comparison. CustomOrder ignores
 * folder status.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.database.BookMarkItem;

import android.content.Context;

import app.download.NameComparator;
import app.download.DownloadUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarkSort {
    public static void sort(Context context, List<BookMarkItem> bookmarks) {
        sort(context, bookmarks, DownloadUtils.getPreferences(context).getInt("bookmark_sort_index"));
    }

    /**
     * Collections.sort is stable, so items that compare equal keep their incoming order.
     */
    public static void sort(Context context, List<BookMarkItem> bookmarks, int index) {
        if (index == 4)
            Collections.sort(bookmarks, new CustomOrder());
        else if (index == 3)
            Collections.sort(bookmarks, new SortDateAsc());
        else if (index == 2)
            Collections.sort(bookmarks, new SortDateDesc());
        else if (index == 1)
            Collections.sort(bookmarks, new SortIgnoreCaseDesc());
        else
            Collections.sort(bookmarks, new SortIgnoreCaseAsc());
    }

    /**
     * The private constructor means only this class creates the comparator; titles are compared
     * with NameComparator.
     */
    public static class SortIgnoreCaseAsc implements Comparator<BookMarkItem> {
        public final NameComparator alphanumComparator = new NameComparator();

        private SortIgnoreCaseAsc() {
        }

        @Override
        public int compare(BookMarkItem item, BookMarkItem item2) {
            // A null on either side compares as equal to anything, so nulls end up wherever the
            // sort leaves them.
            if (item == null || item2 == null) return 0;

            // Items of the same kind compare by title. In a mixed pair, a folder compared with a
            // bookmark gives -1 when isFolderFirst is true, putting the folder first.
            if (item.isFolder() == item2.isFolder())
                return alphanumComparator.compare(item.getTitle(), item2.getTitle());
            else if (item.isFolder())
                return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? -1 : 1;
            else
                return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? 1 : -1;
        }
    }

    public static class SortIgnoreCaseDesc implements Comparator<BookMarkItem> {
        public final NameComparator alphanumComparator = new NameComparator();

        private SortIgnoreCaseDesc() {
        }

        @Override
        public int compare(BookMarkItem item, BookMarkItem item2) {
            if (item == null || item2 == null) return 0;

            // Swapping the arguments to NameComparator reverses the title order.
            if (item.isFolder() == item2.isFolder())
                return alphanumComparator.compare(item2.getTitle(), item.getTitle());
            else if (item.isFolder())
                return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? -1 : 1;
            else
                return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? 1 : -1;
        }
    }

    public static class SortDateDesc implements Comparator<BookMarkItem> {
        private SortDateDesc() {
        }

        @Override
        public int compare(BookMarkItem item, BookMarkItem item2) {
            if (item == null || item2 == null) return 0;

            if (item.isFolder() == item2.isFolder()) {
                long b = item2.getModifiedDate();
                long a = item.getModifiedDate();

                // Newest comes first: with item dated 200 and item2 dated 100, b < a gives -1, so
                // item sorts first.
                return (b < a) ?
                        -1 :
                        (b == a) ? 0 : 1;
            } else {
                if (item.isFolder()) {
                    return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? -1 : 1;
                } else {
                    return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? 1 : -1;
                }
            }
        }
    }

    public static class SortDateAsc implements Comparator<BookMarkItem> {
        private SortDateAsc() {
        }

        @Override
        public int compare(BookMarkItem item, BookMarkItem item2) {
            if (item == null || item2 == null) return 0;

            if (item.isFolder() == item2.isFolder()) {
                long a = item.getModifiedDate();
                long b = item2.getModifiedDate();
                // Oldest comes first: with dates 100 and 200, the result is -1, so the earlier
                // item sorts first.
                return (a < b) ? -1 : (a == b) ? 0 : 1;
            } else {
                if (item.isFolder()) {
                    return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? -1 : 1;
                } else {
                    return DownloadUtils.getSettings(DownloadUtils.getAppContext()).isFolderFirst() ? 1 : -1;
                }
            }
        }
    }

    public static class CustomOrder implements Comparator<BookMarkItem> {
        private CustomOrder() {
        }

        @Override
        public int compare(BookMarkItem item, BookMarkItem item2) {
            if (item == null || item2 == null) return 0;

            long a;
            long b;
            // A negative order id means no custom position. With ids 2 and -1, item2 is negative,
            // so the result is -1 and item sorts first. Equal ids, or both negative, fall back to
            // the dates.
            if (item.getOrderId() != item2.getOrderId() && (item.getOrderId() >= 0 || item2.getOrderId() >= 0)) {
                if (item.getOrderId() < 0)
                    return 1;
                if (item2.getOrderId() < 0)
                    return -1;
                a = item.getOrderId();
                b = item2.getOrderId();
            } else {
                // same or no custom order: newest first
                a = item2.getModifiedDate();
                b = item.getModifiedDate();
            }

            // Ascending on a and b; since the date branch swapped its operands, the newer item
            // comes first there.
            return (a < b) ? -1 : (a == b) ? 0 : 1;
        }
    }
}
