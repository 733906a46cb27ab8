package app.download;

import java.util.Comparator;

/**
 * Orders the tracks of a manifest: video before audio before subtitles; within one kind the
 * larger (higher bit rate) track first.
 */
public class TrackComparator implements Comparator<M3u8Segment> {

    @Override
    public int compare(M3u8Segment a, M3u8Segment b) {
        // A null on either side compares equal instead of throwing.
        if (a == null || b == null) {
            return 0;
        }
        int typeA = rank(a.getStreamType(false));
        int typeB = rank(b.getStreamType(false));
        if (typeA != typeB) {
            return typeA < typeB ? -1 : 1;
        }
        // b before a, so the larger total size sorts first.
        return Long.compare(b.getTotalSize(), a.getTotalSize());
    }

    /**
     * VIDEO, a null type and any other type all rank 0 and sort first.
     */
    private static int rank(M3u8Segment.StreamType type) {
        if (type == M3u8Segment.StreamType.AUDIO) {
            return 1;
        }
        if (type == M3u8Segment.StreamType.SUBTITLE) {
            return 2;
        }
        return 0;
    }
}
