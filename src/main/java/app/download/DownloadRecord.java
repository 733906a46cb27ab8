package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

public class DownloadRecord {
    public String url;
    public String path;
    public long id = 0;
    public String fileName;

    public String getPath() {
        return this.path;
    }

    public String getUrl() {
        return this.url;
    }

    public long getId() {
        return this.id;
    }

    public String getFileName() {
        return this.fileName;
    }

    public DownloadRecord() {
        this.url = "";
    }

    public DownloadRecord(String url, long id) {
        this.url = url;
        this.id = id;
    }

    /**
     * True only when this record has a URL, both ids are positive and the ids are equal. When info
     * is given, its getTotalSize() must also equal the id.
     */
    public boolean matches(DownloadInfo info, long id) {
        if (DownloadUtils.isEmpty(this.url) || this.id <= 0 || id <= 0) {
            return false;
        }
        if (info != null) {
            return this.id == id && this.id == info.getTotalSize();
        } else {
            return this.id == id;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
