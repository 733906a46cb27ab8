/*
 * Collects Uri and flag pairs in a HashSet, with equality defined by value at both levels. Two
 * sets are equal when they hold the same pairs, and a Uri added with both flag values counts as
 * two entries.
 */
package app.download;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public final class UriSet {
    public final Set<UriEntry> entries = new HashSet<>();

    public static final class UriEntry {
        public final Uri uri;
        public final boolean flag;

        public UriEntry(Uri uri, boolean flag) {
            this.uri = uri;
            this.flag = flag;
        }


        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            // The exact class is compared, not instanceof.
            if (object == null || UriEntry.class != object.getClass()) {
                return false;
            }

            UriEntry that = (UriEntry) object;

            // uri must be non-null, or equals and hashCode throw NullPointerException.
            return flag == that.flag && uri.equals(that.uri);
        }

        @Override
        public int hashCode() {
            int result = uri.hashCode();
            // With a uri hash of 7 and flag true, the result is 31 * 7 + 1 = 218.
            result = 31 * result + (flag ? 1 : 0);
            return result;
        }

        public boolean isFlag() {
            return flag;
        }

        public Uri getUri() {
            return uri;
        }

    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || UriSet.class != object.getClass()) {
            return false;
        }

        UriSet uriSet = (UriSet) object;

        return entries.equals(uriSet.entries);
    }


    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    public Set<UriEntry> getEntries() {
        // Returns the live set itself, so changes made through it alter this UriSet.
        return entries;
    }

    public void add(Uri uri, boolean flag) {
        // Adding an existing pair leaves the set unchanged.
        entries.add(new UriEntry(uri, flag));
    }

    public int size() {
        return entries.size();
    }
}
