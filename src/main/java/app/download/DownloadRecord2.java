/*
 * A record that serves both as a download entry and as a row in the ad-block filter-source list.
 * Gson stores it under the one-letter keys given by @SerializedName on the @Expose fields. The
 * public fields with no @Expose hold state the program sets at run time. Several filter-source
 * getters reuse download fields: the uuid is the key, the order id is the mode and the source size
 * is the file size. Most setters return this so calls can be chained. setKey also asks
 * DownloadStore for the URL, so it needs DownloadUtils.getContext() to be usable.
 */
package app.download;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DownloadRecord2 {
    /**
     * The serialized keys, not the Java field names, are what stored records contain. Renaming a
     * field is harmless, but changing or reusing a key means records written earlier no longer
     * read back into the same field.
     */
    @Expose
    @SerializedName("a")
    private String key;
    @Expose
    @SerializedName("b")
    private boolean completed;
    @Expose
    @SerializedName("c")
    private String name;
    @Expose
    @SerializedName("d")
    private int threadCount;
    @Expose
    @SerializedName("e")
    private String extra;
    @Expose
    @SerializedName("f")
    private long fileSize;
    @Expose
    @SerializedName("g")
    private long speed;
    @Expose
    @SerializedName("h")
    private String url;
    @Expose
    @SerializedName("i")
    private long downloaded;
    @Expose
    @SerializedName("j")
    private long elapsed;
    @Expose
    @SerializedName("k")
    private int type;
    @Expose
    @SerializedName("l")
    private String path;
    /**
     * Defaults to 0, which also applies when Gson builds the object through the no-argument
     * constructor and the stored JSON has no "m" key. For a filter source this value is the list
     * position returned by getOrderId.
     */
    @Expose
    @SerializedName("m")
    private int mode = 0;
    public boolean paused = false;
    public boolean selected = false;
    public String referer;

    /**
     * Gson calls a no-argument constructor when one exists, so the field initializers (mode 0,
     * enabled true, paused and selected false) run before stored values are filled in.
     */
    public DownloadRecord2() {

    }

    public String getKey() {
        return key;
    }

    /**
     * Sets the key without the DownloadStore lookup that setKey performs, so url stays null until
     * setUrl is called.
     */
    public DownloadRecord2(String key, int mode) {
        this.key = key;
        this.mode = mode;
    }


    /**
     * The result depends only on DownloadUtils.matchesPattern applied to the current key and
     * KEY_PATTERN. Nothing else in the record is checked.
     */
    public boolean isKeyValid() {
        return DownloadUtils.matchesPattern(key, DownloadUtils.KEY_PATTERN);
    }

    /**
     * Overwrites url with whatever the store holds for this key. A caller that wants its own URL
     * must call setUrl after setKey, not before, or the lookup replaces it.
     */
    public DownloadRecord2 setKey(String key) {
        this.key = key;
        this.url = DownloadStore.getInstance(DownloadUtils.getContext()).getUrlByKey(key);
        return this;
    }

    public boolean isCompleted() {
        return completed;
    }

    public DownloadRecord2 setCompleted(boolean completed) {
        this.completed = completed;
        return this;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public String getName() {
        return name;
    }

    public DownloadRecord2 setName(String name) {
        this.name = name;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public DownloadRecord2 setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    /**
     * With interpolation on, every "{{internal}}" and "{{external}}" in the stored URL is replaced
     * by the matching storage path. For example, "{{internal}}/lists/a.txt" becomes the internal
     * storage path followed by "/lists/a.txt". A null URL, or interpolation off, returns the
     * stored string untouched.
     */
    public String getUrl(boolean interpolateParameters) {
        if (url != null && interpolateParameters) {
            String output = url;
            String internalPath = DownloadUtils.getStoragePath(DownloadUtils.getContext(), false);
            String externalPath = DownloadUtils.getStoragePath(DownloadUtils.getContext(), true);
            output = output.replace("{{internal}}", internalPath);
            output = output.replace("{{external}}", externalPath);
            return output;
        } else {
            return url;
        }
    }

    public DownloadRecord2 setUrl(String url) {
        this.url = url;
        return this;
    }

    public long getFileSize() {
        return fileSize;
    }

    public DownloadRecord2 setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public long getElapsed() {
        return elapsed;
    }

    public DownloadRecord2 setElapsed(long elapsed) {
        this.elapsed = elapsed;
        return this;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public DownloadRecord2 setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public DownloadRecord2 setDownloaded(long bytes) {
        this.downloaded = bytes;
        return this;
    }

    public int getType() {
        return type;
    }

    public DownloadRecord2 setType(int type) {
        this.type = type;
        return this;
    }

    public String getPath() {
        return path;
    }

    public long getSpeed() {
        return speed;
    }

    public DownloadRecord2 setSpeed(long speed) {
        this.speed = speed;
        return this;
    }

    public int getMode() {
        return mode;
    }

    public boolean isSelected() {
        return selected;
    }

    public DownloadRecord2 setPath(String path) {
        this.path = path;
        return this;
    }

    public DownloadRecord2 setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    // ---- as an ad-block filter source (adblocker_filter_source_details): whether it is used,
    // where its downloaded list is kept, and how many rules it gave

    public boolean enabled = true;
    /**
     * localPath is the path as stored, and resolvedPath is a resolved form that is preferred when
     * it is known. totalFilterCount is the number of rules the list yielded.
     */
    public String localPath;
    public String resolvedPath;
    public int totalFilterCount;

    public boolean isEnabled() {
        return enabled;
    }

    public DownloadRecord2 setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public DownloadRecord2 setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public DownloadRecord2 setResolvedPath(String resolvedPath) {
        this.resolvedPath = resolvedPath;
        return this;
    }

    /** The stored path of the downloaded list; resolved: the path it resolves to when known. */
    public String getLocalPath(boolean resolved) {
        // resolvedPath wins only when it is asked for and is non-empty. An empty or null
        // resolvedPath falls back to localPath, which may itself be null.
        return resolved && resolvedPath != null && resolvedPath.length() > 0 ? resolvedPath : localPath;
    }

    /**
     * Another name for getLocalPath, with the same fallback rule.
     */
    public String getFilePath(boolean resolved) {
        return getLocalPath(resolved);
    }

    public int getTotalFilterCount() {
        return totalFilterCount;
    }

    public DownloadRecord2 setTotalFilterCount(int totalFilterCount) {
        this.totalFilterCount = totalFilterCount;
        return this;
    }

    public int sourceType;
    public String sourceUrl;
    public long sourceLastModified;
    public long localSize;
    public long localLastUpdated;
    public String lastStatusText;
    /** The filters of a manual source, one per line (null until read from the filter database). */
    public String manualText;
    /** Whether the downloaded list is on disk. */
    public boolean fileExists;
    /** Set while the list row is being bound, so the switch's listener ignores that change. */
    public boolean binding;

    /** The source's id (its uuid, kept as the record's key). */
    public String getUuid() {
        return key;
    }

    /** The source's place in the list (kept as the record's mode). */
    public int getOrderId() {
        return mode;
    }

    /** The built-in list of the app. */
    public boolean isInternal() {
        return DownloadUtils.builtInFilterId.equals(key);
    }

    public int getSourceType() {
        return sourceType;
    }

    public DownloadRecord2 setSourceType(int sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public DownloadRecord2 setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
        return this;
    }

    /** The size of the list at its source (kept as the record's file size). */
    public long getSourceSize() {
        // There is no matching setter. The value is written through setFileSize, so changing the
        // file size also changes the source size.
        return fileSize;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public DownloadRecord2 setSourceLastModified(long sourceLastModified) {
        this.sourceLastModified = sourceLastModified;
        return this;
    }

    public long getLocalSize() {
        return localSize;
    }

    public DownloadRecord2 setLocalSize(long localSize) {
        this.localSize = localSize;
        return this;
    }

    public long getLocalLastUpdated() {
        return localLastUpdated;
    }

    public DownloadRecord2 setLocalLastUpdated(long localLastUpdated) {
        this.localLastUpdated = localLastUpdated;
        return this;
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    public DownloadRecord2 setLastStatusText(String lastStatusText) {
        this.lastStatusText = lastStatusText;
        return this;
    }

    public String getManualText() {
        return manualText;
    }

    public DownloadRecord2 setManualText(String manualText) {
        this.manualText = manualText;
        return this;
    }

    public boolean isFileExists() {
        return fileExists;
    }

    public DownloadRecord2 setFileExists(boolean fileExists) {
        this.fileExists = fileExists;
        return this;
    }

    public boolean isBinding() {
        return binding;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }
}
