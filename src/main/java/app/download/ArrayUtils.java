/*
 * Grows arrays for callers that track their own element count: append stores the element at index
 * currentSize and returns the array, which is a larger copy when the old one was full. The caller
 * must keep the returned reference.
 */
package app.download;

import java.lang.reflect.Array;

public final class ArrayUtils {

    public static <T> T[] append(T[] array, int currentSize, T element) {
        T[] result = array;
        if (currentSize + 1 > array.length) {
            // The copy keeps the runtime component type, so a String[] stays a String[].
            result = (T[])
                    Array.newInstance(array.getClass().getComponentType(), growSize(currentSize));
            System.arraycopy(array, 0, result, 0, currentSize);
        }
        result[currentSize] = element;
        return result;
    }

    public static int[] append(int[] array, int currentSize, int element) {
        int[] result = array;
        if (currentSize + 1 > array.length) {
            result = new int[growSize(currentSize)];
            System.arraycopy(array, 0, result, 0, currentSize);
        }
        result[currentSize] = element;
        return result;
    }

    public static int growSize(int currentSize) {
        // Example: a size of 3 gives 8, and a size of 10 gives 20.
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
