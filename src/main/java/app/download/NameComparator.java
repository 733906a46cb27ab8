/*
 * Natural-order comparator: each string is split into alternating runs of digits and non-digits.
 * Digit runs are compared by numeric size and the other runs case-insensitively, so "file2" sorts
 * before "file10". Any exception thrown during the walk falls back to
 * DownloadUtils.compareFallback.
 */
package app.download;

import java.util.Comparator;

public class NameComparator implements Comparator<String> {

    @Override
    public int compare(String str, String str2) {
        // A null on either side makes the pair compare as equal.
        if (str == null || str2 == null) {
            return 0;
        }

        try {
            int length = str.length();
            int length2 = str2.length();
            int index1 = 0;
            int index2 = 0;
            // Each index advances by its own chunk's length, so the two strings are compared chunk
            // by chunk.
            while (index1 < length && index2 < length2) {
                String readChunk = readChunk(str, length, index1);
                index1 += readChunk.length();
                String readChunk2 = readChunk(str2, length2, index2);
                index2 += readChunk2.length();
                int code;
                if (isDigit(readChunk.charAt(0)) && isDigit(readChunk2.charAt(0))) {
                    // equal-length digit runs are compared digit by digit, shorter runs sort first
                    int chunkLength = readChunk.length();
                    // For "2" against "10" the lengths give 1 - 2 = -1, so "2" sorts first;
                    // leading zeros count toward length, so "007" sorts after "8".
                    code = chunkLength - readChunk2.length();
                    if (code == 0) {
                        for (int i = 0; i < chunkLength; i++) {
                            code = readChunk.charAt(i) - readChunk2.charAt(i);
                            if (code != 0) {
                                return code;
                            }
                        }
                    }
                } else {
                    // A digit run facing a non-digit run is also compared here, as plain text.
                    code = readChunk.compareToIgnoreCase(readChunk2);
                }

                if (code != 0) {
                    return code;
                }
            }
            // When every compared chunk matched, the shorter string sorts first, e.g. "a1" before
            // "a1b".
            return length - length2;
        } catch (Throwable unused) {
            return DownloadUtils.compareFallback(str, str2);
        }
    }

    // Reads the run of digits or non-digits that starts at the given position.
    public final String readChunk(String str, int length, int start) {
        StringBuilder stringBuilder = new StringBuilder();
        // start must lie inside the string; compare only passes indices below length.
        char charAt = str.charAt(start);
        stringBuilder.append(charAt);
        boolean digit = isDigit(charAt);

        for (int pos = start + 1; pos < length; pos++) {
            char charAt2 = str.charAt(pos);
            if (isDigit(charAt2) != digit) {
                break;
            }

            stringBuilder.append(charAt2);
        }
        return stringBuilder.toString();
    }

    public final boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }
}
