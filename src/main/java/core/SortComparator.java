package core;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.Comparator;

import idm.internet.download.manager.adm.lite.R;

/**
 * Orders downloads by the list's sort choice (the menu ids of the sort options): date, name or
 * size, ascending or descending. Any other value keeps the order by date, oldest first.
 */
public class SortComparator implements Comparator<DownloadInfo> {
    /**
     * A menu id, matched by equality against the sort option ids.
     */
    public final int sorting;

    public SortComparator(int sorting) {
        this.sorting = sorting;
    }

    @Override
    public int compare(DownloadInfo a, DownloadInfo b) {
        // Case is ignored; a null file name counts as "" and so sorts first ascending.
        if (sorting == R.id.name_asc) {
            return name(a).compareToIgnoreCase(name(b));
        } else if (sorting == R.id.name_desc) {
            return name(b).compareToIgnoreCase(name(a));
        } else if (sorting == R.id.size_asc) {
            return Long.compare(a.getTotalSize(), b.getTotalSize());
        } else if (sorting == R.id.size_desc) {
            return Long.compare(b.getTotalSize(), a.getTotalSize());
        } else if (sorting == R.id.date_desc) {
            return Long.compare(b.getTimestamp(), a.getTimestamp());
        }
        // Every other id, unknown ones included, ends here: oldest first.
        return Long.compare(a.getTimestamp(), b.getTimestamp());
    }

    private static String name(DownloadInfo info) {
        return info.getFileName() != null ? info.getFileName() : "";
    }
}
