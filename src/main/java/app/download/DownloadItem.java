/*
 * Holds one downloadable entry: its thread info, file name, URL, MIME type, stream type and
 * whether the stream is muxed, all set by the constructor and read back through plain getters.
 */
package app.download;

import com.aspsine.multithreaddownload.db.ThreadInfo;

public class DownloadItem {
    /**
     * These string fields start empty, but the constructor overwrites every one of them with
     * whatever it is given, including null.
     */
    public String fileName = "";
    public String url = "";
    public ThreadInfo info;
    public String mimeType = "";
    public M3u8Segment.StreamType streamType;
    public boolean isMuxed = false;

    public DownloadItem(ThreadInfo info,
                        String fileName,
                        String url,
                        String mimeType,
                        boolean isMuxed,
                        M3u8Segment.StreamType streamType)
    {
        this.info = info;
        this.fileName = fileName;
        this.url = url;
        this.mimeType = mimeType;
        this.isMuxed = isMuxed;
        this.streamType = streamType;
    }

    public M3u8Segment.StreamType getStreamType() {
        return streamType;
    }

    public boolean isMuxed() {
        return isMuxed;
    }

    public ThreadInfo getInfo() {
        return info;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }
}
