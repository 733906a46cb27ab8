package app.download;

/**
 * Shared pieces of ArrayMap and SparseObjectArray: empty arrays, the binary search over sorted
 * int keys, and array sizing. androidx.collection keeps its own (ContainerHelpers)
 * package-private, so they stand here beside their users.
 */
public final class ArrayHelpers {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /** Index of value in the first size entries of the ascending array, or ~insertion point. */
    public static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even when lo + hi passes
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // ~lo is negative for every insertion point, 0 included (~0 is -1), so a miss is any
        // negative result and ~result gives back the slot.
        return ~lo;
    }

    /** An array length for need ints that fills an allocation of a power-of-two byte size. */
    public static int idealIntArraySize(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            // Worked number: need 10 is 40 bytes, the first fit is 64 - 12 = 52, so the length
            // returned is 13.
            if (bytes <= (1 << i) - 12) {
                bytes = (1 << i) - 12;
                break;
            }
        }
        return bytes / 4;
    }
}
