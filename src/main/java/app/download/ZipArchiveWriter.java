/*
 * Writes a zip archive to a StorageFile, holding Gson-serialized JSON entries and raw byte
 * entries. For raw data, callers call putNextEntry, then write, then closeEntry; writeJsonEntry
 * does all three itself. writer turns characters into bytes on top of the zip stream.
 */
package app.download;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveWriter implements Closeable {
    public ZipOutputStream zipStream;
    public OutputStreamWriter writer;

    public ZipArchiveWriter(StorageFile file) throws IOException {
        zipStream = new ZipOutputStream(file.openOutputStream());
        writer = new OutputStreamWriter(zipStream);
    }

    @Override
    public void close() throws IOException {
        // Closing the ZipOutputStream finishes the archive, including its central directory.
        DownloadUtils.closeStream(zipStream);
    }

    public void flush() throws IOException {
        zipStream.flush();
    }

    public void writeJsonEntry(Gson gson, String entryName, Object object) throws Exception {
        ZipEntry entry = new ZipEntry(entryName);
        zipStream.putNextEntry(entry);
        // The JsonWriter is left open, because closing it would also close writer and the zip
        // stream beneath it.
        gson.toJson(object, object.getClass(), new JsonWriter(writer));
        // Pushes buffered characters into this entry before it is closed; otherwise they would end
        // up in the next entry.
        writer.flush();
        zipStream.closeEntry();
    }

    public void closeEntry() throws IOException {
        zipStream.closeEntry();
    }

    public void writeJsonEntry(String entryName, Object object) throws Exception {
        writeJsonEntry(DownloadUtils.getGson(), entryName, object);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        zipStream.write(data, offset, length);
    }

    public void putNextEntry(ZipEntry entry) throws IOException {
        zipStream.putNextEntry(entry);
    }
}
