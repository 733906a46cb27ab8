package app.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile that can fill a whole buffer in one call.
 */
public class FullReadFile extends RandomAccessFile {

    /**
     * Creates a random access file stream to read from, and optionally
     * to write to, the file specified by the {@link File} argument.  A
     * new {@link java.io.FileDescriptor} object is created to represent this
     * file connection.
     *
     * <p>The <tt>mode</tt> argument specifies the access mode in which the
     * file is to be opened.  The permitted values and their meanings are as
     * specified for the {@link RandomAccessFile#RandomAccessFile(String, String)
     * RandomAccessFile(String,String)} constructor.
     *
     * <p>
     * If there is a security manager, its <code>checkRead</code> method
     * is called with the <code>file.getPath()</code> argument
     * to see if read access to the file is allowed.
     * If the mode allows writing, the security manager's
     * <code>checkWrite</code> method
     * is called with the <code>file.getPath()</code> argument
     * to see if write access to the file is allowed.
     *
     * @param file the file object
     * @param mode the access mode
     * @throws IllegalArgumentException if the mode argument is not equal
     *     to one of <tt>"r"</tt>, <tt>"rw"</tt>, <tt>"rws"</tt>,
     *     or <tt>"rwd"</tt>
     * @throws FileNotFoundException if the mode is <tt>"r"</tt> but the given
     *     file object does not denote an existing regular file,
     *     or if the mode begins with <tt>"rw"</tt> but the given file
     *     object does not denote an existing, writable regular file
     *     and a new regular file of that name cannot be created,
     *     or if some other error occurs while opening or creating the
     *     file
     * @throws SecurityException if a security manager exists and its <code>checkRead</code> method denies read access to the file
     *     or the mode is <tt>"rw"</tt> and the security manager's
     *     <code>checkWrite</code> method denies write access to the file
     * @throws NullPointerException if file is null
     * @see SecurityManager#checkRead(String)
     * @see SecurityManager#checkWrite(String)
     */
    public FullReadFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    /**
     * 读取 data.length 的数据（注意：read 默认读取的不是 buffer 的长度），文件结尾返回-1
     */
    public int readFullBuffer(byte[] data) throws IOException {
        // A single read may return fewer bytes than the buffer holds.
        int offset = this.read(data);
        // -1 is returned only when the file is already at its end before anything is read.
        if (offset == -1) {
            return -1;
        }
        int needReadCount = data.length - offset;
        // The loop keeps reading until the buffer is full or the end of the file is reached. For
        // example, with a 4096-byte buffer, if the first read returns 1000, the next read asks for
        // 3096 more.
        while (needReadCount > 0) {
            int readCount = this.read(data, offset, needReadCount);
            if (readCount == -1) {
                break;
            }
            offset += readCount;
            needReadCount = data.length - offset;
        }
        // The result can be shorter than data.length only at the end of the file. An empty array
        // returns 0.
        return offset;
    }
}
