/*
 * Orders downloads by a sort mode given as a resource id. The modes are name ascending or
 * descending through NameComparator, size ascending or descending, timestamp ascending, and a
 * custom order by sequence number. Modes without their own case sort newest timestamp first.
 */
package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;

import java.util.Comparator;

public class DownloadInfoComparator implements Comparator<DownloadInfo> {

    public int sortMode = R.id.name_asc;
    public final NameComparator nameComparator = new NameComparator();

    public DownloadInfoComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * Returns this, so the mode can be changed inline before sorting.
     */
    public DownloadInfoComparator setSortMode(int sortMode) {
        this.sortMode = sortMode;
        return this;
    }

    @Override
    public int compare(DownloadInfo lhs, DownloadInfo rhs) {
        // If any getter throws, the pair compares equal.
        try {
            switch (sortMode) {
                case R.id.name_asc:
                    return nameComparator.compare(lhs.getFileName(), rhs.getFileName());
                case R.id.name_desc:
                    return nameComparator.compare(rhs.getFileName(), lhs.getFileName());
                case R.id.date_asc:
                    return Double.compare(lhs.getTimestamp(), rhs.getTimestamp());
                case R.id.size_asc:
                    return Double.compare(lhs.getTotalSize(), rhs.getTotalSize());
                case R.id.size_desc:
                    return Double.compare(rhs.getTotalSize(), lhs.getTotalSize());
                case idm.internet.download.manager.adm.lite.R.id.custom:
                    // Applies only when either getSequenceNumber() is positive. If both are 0 or less, it falls
                    // through to the default order. Ties on getSequenceNumber() are broken by getTimestamp(), descending.
                    if (rhs.getSequenceNumber() > 0 || lhs.getSequenceNumber() > 0) {
                        if (rhs.getSequenceNumber() == lhs.getSequenceNumber()) {
                            return Double.compare(rhs.getTimestamp(), lhs.getTimestamp());
                        } else {
                            // Higher sequence numbers come first: lhs 3 against rhs 5 gives
                            // Double.compare(5, 3) = 1, so lhs sorts after rhs.
                            return Double.compare(rhs.getSequenceNumber(), lhs.getSequenceNumber());
                        }
                    }
            }
            // Any other sortMode sorts descending by getTimestamp().
            return Double.compare(rhs.getTimestamp(), lhs.getTimestamp());
        }catch (Exception e){}
        return 0;
    }

}
