package app.download;

import java.util.Arrays;

/** The byte array behind a CodedStream. */
public class ByteStore {
    public byte[] data;
    /**
     * Fixed at construction, so it still reports the old size after recycle() nulls data.
     */
    public final int length;

    public ByteStore(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public byte getByte(int index) {
        return data[index];
    }

    public void setByte(int index, byte value) {
        data[index] = value;
    }

    /** A copy of the bytes in [from, to). */
    public byte[] getBytes(int from, int to) {
        // Arrays.copyOfRange pads with zeros when to passes the end, and throws when from > to or
        // from is out of range.
        return Arrays.copyOfRange(data, from, to);
    }

    /** Drops the array so that its memory can be freed. */
    public void recycle() {
        // After this, getByte, setByte and getBytes throw NullPointerException.
        data = null;
    }
}
