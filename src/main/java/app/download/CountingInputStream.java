package app.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and counts the bytes read from it (skipped bytes count too), so a
 * copy or decompression of it can report progress against the source's length.
 */
public class CountingInputStream extends FilterInputStream implements ProgressCounter {

    /**
     * volatile so a progress reader on another thread sees the latest total without taking a lock.
     */
    public volatile long count;
    /**
     * -1 means no mark is set, and reset refuses to rewind in that case.
     */
    public long mark = -1;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long getCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        int result = in.read();
        if (result != -1) {
            count++;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = in.read(b, off, len);
        // -1 marks the end of the stream and must not be added, or the count would drop by one.
        if (result != -1) {
            count += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long result = in.skip(n);
        // skip may pass fewer bytes than asked, even none, so only the number actually skipped is
        // counted.
        count += result;
        return result;
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        mark = count;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (!in.markSupported()) {
            throw new IOException("Mark not supported");
        }
        if (mark == -1) {
            throw new IOException("Mark not set");
        }
        in.reset();
        // The count rewinds with the stream, so bytes read again after reset are not counted
        // twice.
        count = mark;
    }
}
