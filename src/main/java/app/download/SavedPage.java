/*
 * Holds one saved page's metadata, which Gson maps to the JSON keys id, saved, title, url, path,
 * icon_path and uuid through the @Expose and @SerializedName annotations. The icon bitmap is kept
 * only in memory: it has no @Expose, is filled on demand by loadIcon from iconPath, and is dropped
 * whenever the path changes.
 */
package app.download;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SavedPage {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("saved")
    @Expose
    private long saved;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("path")
    @Expose
    private String path;

    @SerializedName("icon_path")
    @Expose
    private String iconPath = "";

    public Bitmap icon;

    @SerializedName("uuid")
    @Expose
    private String uuid;

    /**
     * Lets Gson create an instance and then fill the exposed fields from JSON.
     */
    public SavedPage() {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
        // Dropping the cached bitmap makes the next loadIcon decode from the new path.
        this.icon = null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public long getSaved() {
        return saved;
    }

    public String getRawTitle() {
        return title;
    }

    // Falls back to the url when no title is set
    public String getTitle() {
        return DownloadUtils.isEmpty(this.title) ? this.url : this.title;
    }

    public void loadIcon() {
        // Decodes only when nothing is cached and the path names an existing file; any Throwable,
        // decode failures included, is swallowed and leaves icon null.
        try {
            if (icon == null) {
                if (!DownloadUtils.isEmpty(iconPath)) {
                    StorageFile file = new StorageFile(iconPath);
                    if (file.exists()) {
                        icon = file.decodeBitmap();
                    }
                }
            }
        }catch (Throwable ignore) {}
    }

    public Bitmap getIcon() {
        return icon;
    }

    public SavedPage(String uuid, String url, String title, String path, String iconPath) {
        this.uuid = uuid;
        // A new page gets id 0 and the current time as its saved stamp.
        this.id = 0;
        this.saved = System.currentTimeMillis();
        this.url = url;
        this.title = title;
        this.path = path;
        this.iconPath = iconPath;
        this.icon = null;
    }

    public SavedPage(String uuid, int savedPageId, long saved, String url, String title, String path, String iconPath) {
        this.uuid = uuid;
        this.id = savedPageId;
        // A saved value of 0 or below is replaced by the current time, e.g. -1 becomes now.
        this.saved = saved <= 0L ? System.currentTimeMillis() : saved;
        this.url = url;
        this.title = title;
        this.path = path;
        this.iconPath = iconPath;
        this.icon = null;
    }
}
