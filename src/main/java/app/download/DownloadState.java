/*
 * Holds one download's metadata and progress as public fields with getters and setters, many of
 * the setters returning this so calls can be chained. Numeric and flag fields are volatile and the
 * byte count sits in an AtomicLong, so a write from one thread is seen by reads on others, while
 * the String, error and map fields are plain. No setter checks or converts its value; each simply
 * overwrites the field.
 */
package app.download;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadState {
    public String uri;
    public String url;
    public String fileName;
    /**
     * Volatile makes each single read or write of the long whole, but a read then write pair is
     * not one step.
     */
    public volatile long fileLength;
    public String mimeType;
    public String taskName;
    public volatile DownloadInfo downloadInfo;
    /**
     * The only field with atomic update operations; other threads can add to it through the public
     * reference while the getter and setter read and replace the whole value.
     */
    public final AtomicLong downloaded = new AtomicLong(0);
    public volatile long startTime;
    public volatile long endTime;
    public volatile int status;
    public volatile int priority;
    public volatile int downloadType;
    public volatile boolean paused;
    public DownloadError error;
    public volatile long totalBytes;
    public volatile long blockSize;
    public String savePath;
    public String etag;
    public volatile int mode;
    /**
     * Both thread counts start at 0 until set.
     */
    public volatile int maxThreads = 0;
    public volatile int activeThreads = 0;
    public String tag;
    /**
     * Stored exactly as given; no range is enforced.
     */
    public volatile float progress = 0;
    /**
     * Null until setThreadProgress is called; the setter and getter pass the same map object, so
     * every holder sees the same entries.
     */
    public TreeMap<Integer, Float> threadProgress;
    public volatile int retryCount;
    public int getMaxThreads() {
        return maxThreads;
    }
    public String getTag() {
        return tag;
    }
    public float getProgress() {
        return progress;
    }
    public long getDownloaded() {
        return downloaded.get();
    }
    public long getStartTime() {
        return startTime;
    }
    public int getRetryCount() {
        return retryCount;
    }
    public TreeMap<Integer, Float> getThreadProgress() {
        return threadProgress;
    }
    public String getUri() {
        return uri;
    }
    public long getFileLength() {
        return fileLength;
    }
    public String getMimeType() {
        return mimeType;
    }
    public DownloadError getError() {
        return error;
    }

    public String getUrl() {
        return url;
    }
    public String getFileName() {
        return fileName;
    }
    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }
    public long getTotalBytes() {
        return totalBytes;
    }
    public long getBlockSize() {
        return blockSize;
    }
    public String getTaskName() {
        return taskName;
    }
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    /**
     * Replaces the count rather than adding to it.
     */
    public DownloadState setDownloaded(long downloaded) {
        this.downloaded.set(downloaded);
        return this;
    }
    public DownloadState setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }
    public DownloadState setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
    public DownloadState setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        return this;
    }
    public DownloadState setUri(String uri) {
        this.uri = uri;
        return this;
    }
    public DownloadState setFileLength(long fileLength) {
        this.fileLength = fileLength;
        return this;
    }
    /**
     * Unlike most setters here, this one returns nothing and so cannot be chained.
     */
    public void setError(DownloadError error) { this.error = error; }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getEtag() {
        return etag;
    }
    public boolean isPaused() {
        return paused;
    }
    public int getStatus() {
        return status;
    }
    public String getSavePath() {
        return savePath;
    }
    public DownloadState setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
        return this;
    }
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    public DownloadState setBlockSize(long blockSize) {
        this.blockSize = blockSize;
        return this;
    }
    public int getActiveThreads() {
        return activeThreads;
    }
    public int getDownloadType() {
        return downloadType;
    }

    public DownloadState setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public DownloadState setStatus(int status) {
        this.status = status;
        return this;
    }

    public DownloadState setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public DownloadState setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
        return this;
    }

    public DownloadState setActiveThreads(int activeThreads) {
        this.activeThreads = activeThreads;
        return this;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Keeps the caller's map object itself, with no copy.
     */
    public void setThreadProgress(TreeMap<Integer, Float> threadProgress) {
        this.threadProgress = threadProgress;
    }

    public DownloadState setProgress(float progress) {
        this.progress = progress;
        return this;
    }
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setDownloadType(int downloadType) {

        this.downloadType = downloadType;
    }
    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
    public int getPriority() {
        return priority;
    }
}
