/*
 * Writes to a file descriptor's output stream through its FileChannel and supports seeking; the
 * position field copies the channel's position after each write and seek.
 */
package app.download;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DescriptorRandomAccess implements Closeable {

    public final ParcelFileDescriptor.AutoCloseOutputStream stream;
    public final FileChannel channel;
    public long position;

    public DescriptorRandomAccess(ParcelFileDescriptor.AutoCloseOutputStream stream) {
        this.stream = stream;
        this.channel = stream.getChannel();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    public int write(ByteBuffer src) throws IOException {
        int result = channel.write(src);
        // Reads the position back from the channel, because a write moves it by the number of
        // bytes written.
        position = channel.position();
        return result;
    }

    public void release() {
        try {
            // Closing the AutoCloseOutputStream also closes its descriptor and channel; any
            // failure is ignored.
            if(stream!=null) stream.close();
            else close();
        }catch (Throwable ignored){}
    }

    public long size() throws IOException {
        return channel.size();
    }

    public void seek(long seek) throws IOException {
        position = seek;
        channel.position(seek);
    }

    public int write( byte[] b, int off, int len) throws Exception {
        return write(ByteBuffer.wrap(b,off,len));
    }

    public int write( byte[] b) throws IOException {
        return write(ByteBuffer.wrap(b));
    }
}
