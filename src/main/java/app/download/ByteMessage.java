/*
 * Holds a typed binary message made of a PayloadType and a byte array. It can be built from raw
 * bytes or from a string encoded as UTF-8. Type and payload are fixed at construction, while
 * chunks is a public mutable list.
 */
package app.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ByteMessage {

    public final PayloadType type;
    public final byte[] payload;

    /**
     * No constructor or factory sets this, so getChunks returns null until a caller assigns it
     * directly.
     */
    public List<byte[]> chunks;

    public ByteMessage(@NonNull PayloadType type,
                       @Nullable byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public static ByteMessage fromBytes(@NonNull PayloadType type,
                                        @Nullable byte[] payLoad) {
        return new ByteMessage(type, payLoad);
    }

    public static ByteMessage fromString(@NonNull PayloadType type,
                                         @Nullable String msg) throws UnsupportedEncodingException {
        // A null string gives a null payload rather than an empty array.
        byte[] payLoad = msg == null ? null : msg.getBytes("UTF-8");
        return new ByteMessage(type, payLoad);
    }

    @NonNull
    public PayloadType getType() {
        return type;
    }

    @Nullable
    public byte[] getPayload() {
        return payload;
    }

    @Nullable
    public List<byte[]> getChunks() {
        return chunks;
    }
}
