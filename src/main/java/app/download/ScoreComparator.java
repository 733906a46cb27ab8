package app.download;

import java.util.Comparator;

/**
 * Compares by score, highest first. Valid entries sort before invalid ones; among
 * two valid entries, a special one sorts after a non-special one. If either entry
 * is null, they compare as equal.
 */
public class ScoreComparator implements Comparator<M3u8Segment> {

    @Override
    public int compare(M3u8Segment a, M3u8Segment b) {
        if (null == a || null == b) {
            return 0;
        }
        // we want valid before invalid
        if (a.isValid() && b.isValid()) {
            if (a.isSpecial() != b.isSpecial()) {
                return a.isSpecial() ? 1 : -1;
            }

            long score1 = a.getScore();
            long score2 = b.getScore();

            // Scores are compared as doubles, so very large longs may lose precision and compare
            // equal.
            return Double.compare(score2, score1);
        } else if (b.isValid()) {
            return 1;
        } else if (a.isValid()) {
            return -1;
        }

        // if we get here, both are invalid
        long score1 = a.getScore();
        long score2 = b.getScore();

        // Invalid entries also order by score, highest first, after all valid ones.
        return Double.compare(score2, score1);
    }
}
