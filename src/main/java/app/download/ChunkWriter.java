/*
 * Writes download bytes at chosen offsets through either a RandomAccessFile or a
 * DescriptorRandomAccess, depending on which constructor was used. seek, write and setLength check
 * the file field first and fall back to the descriptor, and close releases both.
 */
package app.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ChunkWriter implements Closeable {

    public RandomAccessFile file;
    public DescriptorRandomAccess descriptor;

    public ChunkWriter(RandomAccessFile file) {
        this.file = file;
    }

    public ChunkWriter(DescriptorRandomAccess file) {
        this.descriptor = file;
    }

    @Override
    public void close() throws IOException {
        DownloadUtils.closeQuietly(file);
        DownloadUtils.closeQuietly(descriptor);
    }

    public DescriptorRandomAccess getDescriptor() {
        return descriptor;
    }

    public void seek(long start) throws Exception {
        if (file != null) {
            file.seek(start);
        } else {
            descriptor.seek(start);
        }
    }

    public RandomAccessFile getFile() {
        return file;
    }

    /**
     * Non-positive lengths write nothing and are returned as given; otherwise the length is
     * returned unchanged after one write call.
     */
    public int write(byte[] buffer, int offset, int length) throws Exception {
        if (length <= 0) {
            return length;
        }
        if (file != null) {
            file.write(buffer, offset, length);
        } else {
            descriptor.write(buffer, offset, length);
        }
        return length;
    }

    /**
     * Pre-sizes the file to at least size bytes so parts can be written at their own offsets;
     * a file that is already that long (or longer) is left as it is, keeping its bytes.
     */
    public void setLength(long size) throws Exception {
        if (size <= 0L) {
            return;
        }
        if (file != null) {
            if (file.length() < size) {
                file.setLength(size);
            }
        } else if (descriptor.size() < size) {
            // The descriptor is grown by writing one zero byte at offset size - 1 and then seeking
            // back. With size 1000, a 10-byte file and position 5, it seeks to 999, writes, and
            // returns to 5 so later writes resume there.
            long position = descriptor.position;
            descriptor.seek(size - 1L);
            descriptor.write(java.nio.ByteBuffer.wrap(new byte[1]));
            descriptor.seek(position);
        }
    }
}
