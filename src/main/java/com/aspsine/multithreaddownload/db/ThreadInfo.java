/*
 * Holds the state of one download part as public fields with getters and chainable setters: its
 * byte range, progress, file locations and status, plus the stream columns. Objects move between
 * Android components through Parcel, where writeToParcel and the Parcel constructor must handle
 * the fields in one fixed order. copy() builds a separate object with the same values. Several
 * string getters turn null into an empty string, while getKey and the stream getters return the
 * raw value. The key is upper-cased by setKey and the two shorter constructors, but not by the
 * full constructor, setPaths or the Parcel path.
 */
package com.aspsine.multithreaddownload.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.download.DownloadUtils;

/**
 * Download thread
 */
public class ThreadInfo implements Parcelable {
    /**
     * Android's Parcel machinery looks up this static field by name to rebuild single objects and
     * arrays; single objects go through the Parcel constructor.
     */
    public static final Creator<ThreadInfo> CREATOR = new Creator<ThreadInfo>() {
        @Override
        public ThreadInfo createFromParcel(Parcel in) {
            return new ThreadInfo(in);
        }

        @Override
        public ThreadInfo[] newArray(int size) {
            return new ThreadInfo[size];
        }
    };

    // keys are stored upper-cased
    public void setKey(String key) {
        // A null key stays null instead of throwing; for example "ab12" is stored as "AB12".
        this.key = key == null ? null : key.toUpperCase();
    }

    public int id;

    public String key;

    public long start = 0;

    public long end = 0;

    /**
     * Progress counter: addFinished raises it by a delta, and setFinished overwrites it.
     */
    public long finished = 0;

    public long total = 0;

    public long length = 0;

    public String url;

    public String fileName;

    public String filePath;

    public String folderPath;

    /**
     * Plain int with no constants defined here; it defaults to 0.
     */
    public int status = 0;

    public long time = 0;

    public double speed = 0;

    public boolean completed = false;

    public String eTag;

    public int retryCount = 0;

    public String localPath;

    /**
     * Leaves every numeric field at zero and every reference field null, which is why the
     * null-to-empty getters matter for objects built this way.
     */
    public ThreadInfo() {

    }

    /**
     * Upper-cases the key; every field not passed keeps its default.
     */
    public ThreadInfo(int id, String key, long start, long end) {
        this.id = id;
        this.key = key == null ? null : key.toUpperCase();
        this.start = start;
        this.end = end;
    }

    public ThreadInfo(int id, String key, long start, long end, long finished, long total) {
        this.id = id;
        this.key = key == null ? null : key.toUpperCase();
        this.start = start;
        this.end = end;
        this.finished = finished;
        this.total = total;
    }

    /**
     * Unlike the two shorter constructors, this one stores key as passed, without upper-casing.
     * Its parameters take completed before eTag and speed, an order that differs from the Parcel
     * layout. The nine stream fields are not parameters, so copy() sets them afterward.
     */
    public ThreadInfo(int id, String key, long start, long end, long finished, long total, long length, String url, String fileName, String filePath, String folderPath, int status, long time, boolean completed, String eTag, double speed, int retryCount, String localPath) {
        this.id = id;
        this.key = key;
        this.start = start;
        this.end = end;
        this.finished = finished;
        this.total = total;
        this.length = length;
        this.url = url;
        this.fileName = fileName;
        this.filePath = filePath;
        this.folderPath = folderPath;
        this.status = status;
        this.time = time;
        this.completed = completed;
        this.eTag = eTag;
        this.speed = speed;
        this.retryCount = retryCount;
        this.localPath = localPath;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel keeps no field names, so
     * a mismatch in order or type shifts every later value. The key is restored as written, with
     * no upper-casing.
     */
    public ThreadInfo(Parcel in) {
        this.id = in.readInt();
        this.key = in.readString();
        this.start = in.readLong();
        this.end = in.readLong();
        this.finished = in.readLong();
        this.total = in.readLong();
        this.length = in.readLong();
        this.url = in.readString();
        this.fileName = in.readString();
        this.filePath = in.readString();
        this.folderPath = in.readString();
        this.status = in.readInt();
        this.time = in.readLong();
        this.speed = in.readDouble();
        // completed travels as a byte, 1 or 0, and any non-zero byte reads back as true.
        this.completed = in.readByte() != 0;
        this.eTag = in.readString();
        this.retryCount = in.readInt();
        this.localPath = in.readString();
        // The stream columns follow the base fields, and a new field must be added at the same
        // position here and in writeToParcel.
        this.uriResoluted = in.readString();
        this.position = in.readLong();
        this.m3u8Key = in.readString();
        this.m3u8Iv = in.readString();
        this.splitFileType = in.readInt();
        this.hasByteRange = in.readByte() != 0;
        this.contentEncoding = in.readString();
        this.m3u8ThreadType = in.readInt();
        this.m3u8RawUrl = in.readString();
    }

    /**
     * Writes the same sequence that the Parcel constructor reads; flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.key);
        dest.writeLong(this.start);
        dest.writeLong(this.end);
        dest.writeLong(this.finished);
        dest.writeLong(this.total);
        dest.writeLong(this.length);
        dest.writeString(this.url);
        dest.writeString(this.fileName);
        dest.writeString(this.filePath);
        dest.writeString(this.folderPath);
        dest.writeInt(this.status);
        dest.writeLong(this.time);
        dest.writeDouble(this.speed);
        dest.writeByte((byte) (this.completed ? 1 : 0));
        dest.writeString(this.eTag);
        dest.writeInt(this.retryCount);
        dest.writeString(this.localPath);
        dest.writeString(this.uriResoluted);
        dest.writeLong(this.position);
        dest.writeString(this.m3u8Key);
        dest.writeString(this.m3u8Iv);
        dest.writeInt(this.splitFileType);
        dest.writeByte((byte) (this.hasByteRange ? 1 : 0));
        dest.writeString(this.contentEncoding);
        dest.writeInt(this.m3u8ThreadType);
        dest.writeString(this.m3u8RawUrl);
    }

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are among the written values.
        return 0;
    }


    public long getTime() {
        return time;
    }

    public long getPendingLength() {
        // Returns length only when it is positive and DownloadUtils.isNullOrEmpty(url) is false.
        // For example, length 500 with a url set gives 500, while length -1 gives 0.
        return DownloadUtils.isNullOrEmpty(url) || length <= 0 ? 0 : length;
    }

    public String getUrl() {
        // Returns an empty string instead of null, as do the getters for local path, folder path,
        // file path, eTag and file name.
        return url == null ? "" : url;
    }

    public long getLength() {
        return length;
    }

    public double getSpeed() {
        return speed;
    }

    public String getLocalPath() {
        return localPath == null ? "" : localPath;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getStart() {
        return start;
    }

    public int getStatus() {
        return status;
    }

    public long getFinished() {
        return finished;
    }

    public int getId() {
        return id;
    }

    public long getEnd() {
        return end;
    }

    public String getFolderPath() {
        return folderPath == null ? "" : folderPath;
    }

    public String getFilePath() {
        return filePath == null ? "" : filePath;
    }

    public String getKey() {
        // Returns the key as stored; it may be null and is not always upper-cased.
        return key;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Builds a new object through the full constructor, which keeps the key as it is stored here,
     * with the stream columns (key, IV, track type ...) carried over.
     */
    public ThreadInfo copy() {
        // A field left out of both the constructor call and the setter chain would keep its
        // default in the copy, so new fields belong here as well.
        return new ThreadInfo(id, key, start, end, finished, total, length, url, fileName, filePath, folderPath, status, time, completed, eTag, speed, retryCount, localPath)
                .setUriResoluted(uriResoluted).setPosition(position).setM3u8Key(m3u8Key).setM3u8Iv(m3u8Iv).setSplitFileType(splitFileType)
                .setHasByteRange(hasByteRange).setContentEncoding(contentEncoding).setM3u8ThreadType(m3u8ThreadType).setM3u8RawUrl(m3u8RawUrl);
    }

    public ThreadInfo addFinished(long value) {
        // Adds the delta without checking it against total or end, so a negative value lowers
        // finished; returns this for chaining.
        finished += value;
        return this;
    }

    public String getETag() {
        return eTag == null ? "" : eTag;
    }

    public ThreadInfo setTime(long time) {
        this.time = time;
        return this;
    }

    public ThreadInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    public ThreadInfo setStart(long start) {
        this.start = start;
        return this;
    }

    public ThreadInfo setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public ThreadInfo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public ThreadInfo setFolderPath(String folderPath) {
        this.folderPath = folderPath;
        return this;
    }

    public ThreadInfo setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public ThreadInfo setLength(long length) {
        this.length = length;
        return this;
    }

    public ThreadInfo setSpeed(double speed) {
        this.speed = speed;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a setter chain.
     */
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public ThreadInfo setEnd(long end) {
        this.end = end;
        return this;
    }

    public boolean isCompleted() {
        return completed;
    }

    public ThreadInfo setId(int id) {
        this.id = id;
        return this;
    }

    public ThreadInfo setTotal(long total) {
        this.total = total;
        return this;
    }

    public ThreadInfo setFinished(long finished) {
        this.finished = finished;
        return this;
    }

    public ThreadInfo setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to getUrl, which
        // itself yields "" when url is null. For example, a null fileName with url set gives the
        // url.
        return TextUtils.isEmpty(fileName) ? getUrl() : fileName;
    }

    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public ThreadInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ThreadInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Sets the key (the part's path, the base for its file name) and its resolved URL in one
     * chained call.
     */
    public ThreadInfo setPaths(String key, String url) {
        // Stores key exactly as passed, skipping the upper-casing that setKey applies.
        this.key = key;
        this.url = url;
        return this;
    }

    public ThreadInfo setUrlAndLocalPath(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
        return this;
    }

    // Columns of the threads table that the part row also carries: the URL the part's URI
    // resolved to, the part's position (segment offset), the HLS key and IV, the split file type,
    // whether the server answered with a byte range, the content encoding, and the HLS part type
    // and raw segment URL.
    public String uriResoluted;

    /**
     * Defaults to 0, as do splitFileType and m3u8ThreadType; the Parcel layout carries it as a
     * long.
     */
    public long position = 0;

    public String m3u8Key;

    public String m3u8Iv;

    public int splitFileType = 0;

    public boolean hasByteRange = false;

    public String contentEncoding;

    public int m3u8ThreadType = 0;

    public String m3u8RawUrl;

    public ThreadInfo setUriResoluted(String uriResoluted) {
        this.uriResoluted = uriResoluted;
        return this;
    }

    public String getUriResoluted() {
        // The stream getters return null for unset strings, unlike the base string getters that
        // substitute "".
        return uriResoluted;
    }

    public ThreadInfo setPosition(long position) {
        this.position = position;
        return this;
    }

    public long getPosition() {
        return position;
    }

    public ThreadInfo setM3u8Key(String m3u8Key) {
        this.m3u8Key = m3u8Key;
        return this;
    }

    public String getM3u8Key() {
        return m3u8Key;
    }

    public ThreadInfo setM3u8Iv(String m3u8Iv) {
        this.m3u8Iv = m3u8Iv;
        return this;
    }

    public String getM3u8Iv() {
        return m3u8Iv;
    }

    public ThreadInfo setSplitFileType(int splitFileType) {
        this.splitFileType = splitFileType;
        return this;
    }

    public int getSplitFileType() {
        return splitFileType;
    }

    public ThreadInfo setHasByteRange(boolean hasByteRange) {
        this.hasByteRange = hasByteRange;
        return this;
    }

    public boolean isHasByteRange() {
        return hasByteRange;
    }

    public ThreadInfo setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
        return this;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public ThreadInfo setM3u8ThreadType(int m3u8ThreadType) {
        this.m3u8ThreadType = m3u8ThreadType;
        return this;
    }

    public int getM3u8ThreadType() {
        return m3u8ThreadType;
    }

    public ThreadInfo setM3u8RawUrl(String m3u8RawUrl) {
        this.m3u8RawUrl = m3u8RawUrl;
        return this;
    }

    public String getM3u8RawUrl() {
        return m3u8RawUrl;
    }
}
