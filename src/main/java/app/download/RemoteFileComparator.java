/*
 * Orders RemoteFile entries for the sort mode held in sortOrder, with most modes ordering by
 * length, largest first, either entirely or to break ties. Descending orders come from swapping
 * the two arguments to Double.compare. Any exception thrown while reading a file's properties is
 * swallowed, and the pair is then reported as equal.
 */
package app.download;

import acr.browser.lightning.utils.RemoteFile;

import java.util.Comparator;

public class RemoteFileComparator implements Comparator<RemoteFile> {

    /**
     * Public and mutable; a change applies from the next comparison, so changing it during a sort
     * mixes two orders.
     */
    public SortOrder sortOrder;
    public final NameComparator nameComparator = new NameComparator();

    public RemoteFileComparator(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(RemoteFile o1, RemoteFile o2) {
        // A null sortOrder makes the switch throw a NullPointerException, which the catch turns
        // into 0.
        try {
            switch (sortOrder) {
                case SIZE_DESC: {
                    return Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength());
                }
                case SIZE_ASC: {
                    return Double.compare(o1.getLengthOrApproxLength(), o2.getLengthOrApproxLength());
                }
                case NAME_DESC: {
                    int nameCompare = nameComparator.compare(o2.getFileName(), o1.getFileName());
                    // Name ties fall back to larger length first in both name orders, so NAME_ASC
                    // and NAME_DESC share that tie-break.
                    return nameCompare == 0 ? Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength()) : nameCompare;
                }
                case NAME_ASC: {
                    int nameCompare = nameComparator.compare(o1.getFileName(), o2.getFileName());
                    return nameCompare == 0 ? Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength()) : nameCompare;
                }

                // Videos precede non-videos; between two m3u8 videos the one with audio comes
                // first, and remaining ties go largest first. Example: a silent m3u8 video sorts
                // after an m3u8 video that has audio, whatever their lengths.
                case VIDEO_FIRST: {
                    if (o1.isVideo() && o2.isVideo()) {
                        if (o1.isM3u8() && o2.isM3u8()) {
                            if (o1.isHasNoAudio() != o2.isHasNoAudio()) {
                                return o1.isHasNoAudio() ? 1 : -1;
                            }
                        }
                        return Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength());
                    } else if (o2.isVideo()) {
                        return 1;
                    } else if (o1.isVideo()) {
                        return -1;
                    } else {
                        return Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength());
                    }
                }
                // Same shape as VIDEO_FIRST applied to audio, without the m3u8 check.
                case AUDIO_FIRST: {
                    if (o1.isAudio() && o2.isAudio()) {
                        return Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength());
                    } else if (o2.isAudio()) {
                        return 1;
                    } else if (o1.isAudio()) {
                        return -1;
                    } else {
                        return Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength());
                    }
                }
                case DETECTED_DESC: {
                    // Higher ids come first; DETECTED_ASC below swaps the arguments back.
                    return Double.compare(o2.getId(), o1.getId());
                }
                case DETECTED_ASC: {
                    return Double.compare(o1.getId(), o2.getId());
                }
                case FILE_TYPE: {
                    // Lower type values come first; files of equal type go largest first.
                    if (o1.getTypeForSorting() == o2.getTypeForSorting()) {
                        return Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength());
                    } else {
                        return Double.compare(o1.getTypeForSorting(), o2.getTypeForSorting());
                    }
                }
                // Any other mode sorts by length, largest first.
                default:
                    return Double.compare(o2.getLengthOrApproxLength(), o1.getLengthOrApproxLength());
            }
        } catch (Exception ignore) {}
        return 0;

    }

}
