package app.download.mega;

import app.download.AppUtils;
import app.download.DownloadUtils;

/**
 * One entry of a MEGA link: a file (its link, name, size and the AES key and counter IV that
 * decrypt it, both as hex) or a folder row of a shared folder listing. The list of a folder link
 * holds each folder row followed by the entries under it; getChildCount is the position just past
 * the last of them, so selecting a folder row selects the rows from it up to that position.
 * (Same simple name as app.download.CryptoInfo, the password settings holder: a different type.)
 */
public class CryptoInfo {

    public String url;
    public String name;
    public long size;
    public String key;
    public String iv;
    /** The path of the entry's folder inside the shared folder ("" for a single file link). */
    public String folderName = "";
    public boolean folder;
    /**
     * Every entry starts selected.
     */
    public boolean selected = true;
    /**
     * A position in the folder listing, not a count: a folder row at index 3 with entries at 4 and
     * 5 has 6.
     */
    public int childCount;

    /**
     * Leaves url, name, key and iv null and size 0 until they are set.
     */
    public CryptoInfo() {
    }

    /**
     * folder stays false, folderName empty and childCount 0, as for a single file.
     */
    public CryptoInfo(String url, String name, long size, String key, String iv) {
        this.url = url;
        this.name = name;
        this.size = size;
        this.key = key;
        this.iv = iv;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    public String getFolderName() {
        return folderName;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getChildCount() {
        return childCount;
    }

    /** The list icon of the entry: a folder, or the icon of the file's type (light theme). */
    public int getIcon() {
        return AppUtils.getFileIcon(DownloadUtils.getFileType(name, null), false, folder, false);
    }
}
