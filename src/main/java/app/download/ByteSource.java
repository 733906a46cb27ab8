package app.download;

import java.io.Closeable;
import okio.Buffer;
import okio.Timeout;
import java.io.IOException;

/**
 * A data source from which bytes of input can be read, with a {@link Timeout}
 * for reads that are too slow.
 */
public interface ByteSource extends Closeable {
    /**
     * Reads bytes from this source to the specified buffer. At most {@code count} bytes will be read
     * into {@code sink}.
     *
     * @param sink  The buffer to store the bytes read.
     * @param count The maximum number of bytes to read into the buffer.
     *
     * @return The number of bytes read.
     */
    long read(Buffer sink, long count) throws IOException;

    /**
     * Returns the timeout for reading data from this source.
     */
    Timeout timeout();

    /**
     * Closes this source and releases the resources held by this source.
     */
    @Override void close() throws IOException;
}
