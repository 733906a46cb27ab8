/*
 * Reads and writes a compact binary format in a ByteStore, using one shared cursor, position, that
 * every read and write moves forward. Strings and int arrays start with a length written by
 * writeLength; readLength decodes that prefix, and checkedLength rejects any length the remaining
 * bytes cannot hold. Ints are stored big-endian. Reads must follow the same order as the writes,
 * and after release the store is gone, so the stream must not be used again.
 */
package app.download;

public class CodedStream {
    public ByteStore store;
    public int position;


    public CodedStream(byte[] bytes) {
        this.store = new ByteStore(bytes);
        position = 0;
    }
    public static CodedStream wrap(byte[] data){
        return new CodedStream(data);
    }

    public static CodedStream allocate(int size){
        return new CodedStream(new byte[size]);
    }

    /**
     * Writes at an absolute index and leaves position unchanged.
     */
    public void putByteAt(int index, byte data) {
       store.setByte(index,data);
    }

    public void writeRawString(String data) {

        writeLength(data.length());
        for (int i = 0; i < data.length(); i++) {
            // Each char keeps only its low 8 bits, so the length prefix counts chars and each char
            // takes exactly one byte.
            store.setByte(position++,(byte) data.charAt(i));
        }
    }


    public void writeString(String data) {
        this.writeRawString(data);
    }


    // Lengths above 127 are written as a -1 marker followed by a four-byte int.
    public void writeLength(int length) {
        if (length <= 127) {
            writeByte((byte) length);
        } else {
            // For a length of 300 this writes FF 00 00 01 2C; the 0xFF reads back as the signed
            // byte -1 that readLength checks for.
            writeByte((byte) 0xFF);
            writeInt(length);
        }
    }

    public String readEncodedString() {
        // The length is checked against the remaining bytes before position moves past the
        // payload, so a bad prefix throws before any payload is consumed.
        int length = checkedLength(readLength(), 1);

        position += length;
        // position has already moved forward, so the slice runs from the old position up to the
        // new one.
        byte[] bytes = store.getBytes(position - length,position);
        String host = new String(bytes,0,bytes.length);
        return DownloadUtils.decode(host);
    }


    public int readInt() {
        // Masking with 0xFF stops sign extension, and the four bytes combine big-endian, so 00 00
        // 01 2C gives 300.
        int int0 = (store.getByte(position++) & 0xFF);
        int int1 = (store.getByte(position++) & 0xFF);
        int int2 = (store.getByte(position++) & 0xFF);
        int int3 = (store.getByte(position++) & 0xFF);

        return (int0 << 24) + (int1 << 16) + (int2 << 8) + int3;
    }


    public  String readString() {
        return readRawString();
    }

    public int getPosition() {
        return position;
    }

    public int readByteInt() {
        return (int)store.getByte(position++);
    }
    public int[] readIntArray() {
        int[] array = new int[checkedLength(readLength(), 4)];
        for (int i = 0; i < array.length; i++) {
            array[i] = readInt();
        }
        return array;
    }

    public String readRawString() {
        int length = checkedLength(readLength(), 1);

        position += length;
        byte[] bytes = store.getBytes(position - length,position);
        return new String(bytes,0,bytes.length);
    }


    public byte readByte() {
        return store.getByte(position++);
    }

    public String readText() {
        return readRawString();
    }

    public String readId() {
        return readRawString();
    }


    public String readKey() {
        return readRawString();
    }

    public int readLength() {
        int length = readByteInt();
        // A first byte of -1 means a four-byte length follows; bytes 0x80 to 0xFE come back
        // negative, and checkedLength later refuses them.
        return length == -1 ? readInt() : length;
    }

    private int checkedLength(int length, int unitSize) {
        // Dividing the remaining bytes by unitSize limits the element count; with 20 bytes stored
        // and position at 4, an int array may hold at most 4 entries.
        if (length < 0 || length > (store.length - position) / unitSize) {
            throw new IndexOutOfBoundsException("Invalid length: " + length);
        }
        return length;
    }

    public boolean hasRemaining(){
        return position<store.length;
    }
    public void release() {
        // The store is recycled and set to null only once, so a second release only resets
        // position.
        if (store != null) {
            store.recycle();
            store = null;
        }
        position = 0;
    }


    public void writeEncodedString(String data) {
        data = BitUtil.encode(data);
        writeLength(data.length());
        for (int i = 0; i < data.length(); i++) {
            store.setByte(position++,(byte)data.charAt(i));
        }
    }
    public void writeInt(int v) {
        store.setByte(position++, (byte) (v >>> 24));
        store.setByte(position++, (byte) (v >>> 16));
        store.setByte(position++, (byte) (v >>> 8));
        store.setByte(position++, (byte) v);
    }

    public void writeByteValue(int data) {
        store.setByte(position++,(byte)data);
    }
    public void writeText(String text) {
        writeRawString(text);
    }


    public void writeByte(byte data) {
        store.setByte(position++, data);
    }

    public void writeId(String data) {
        writeRawString(data);
    }


    public void writeKey(String data) {
        writeRawString(data);
    }
    public void writeIntArray(int[] array) {
        writeLength(array.length);
        for (int val : array) {
            writeInt(val);
        }
    }
}
