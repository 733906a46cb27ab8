package app.download;

import java.util.Arrays;

/** A growable list of ints (filter tokens and hashes) without boxing. */
public class IntList {
    private int[] data;
    private int size;

    public IntList() {
        data = new int[8];
    }

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[size++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
