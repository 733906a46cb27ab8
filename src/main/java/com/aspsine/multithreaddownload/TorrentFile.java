/*
 * Describes one file or folder of a torrent for display and selection: its index, path, size,
 * downloaded size, priority and tree depth. It can be sent between Android components as a
 * Parcelable. The constructor derives selected from the priority and depth from the path. Folder
 * nodes are marked with setDirectory and grow through addLength and addCompletedLength. Progress,
 * completion and the priority label are computed from these fields when asked. writeToParcel and
 * the Parcel constructor share one field order, with the priority sent as its enum ordinal, or -1
 * for null.
 */
package com.aspsine.multithreaddownload;

import idm.internet.download.manager.adm.lite.R;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.frostwire.jlibtorrent.Priority;

import app.download.DownloadUtils;

public class TorrentFile implements Parcelable {
    /**
     * Set only through setDirectory or a Parcel; the main constructor leaves it false.
     */
    public boolean directory;


    public int index;
    public String path;
    public String name;
    public volatile long completedLength;
    public volatile long length;
    public Priority priority;
    public boolean selected;

    /**
     * Nesting level from DownloadUtils.getPathDepth, or 0 for the path "../".
     */
    public int depth;

    /**
     * A flag separate from selected; the main constructor always starts it false.
     */
    public boolean checked;

    public TorrentFile(int index, String path, String name, long completedLength, long length, Priority priority) {
        this.index = index;
        this.path = path;
        this.name = name;
        this.completedLength = completedLength;
        this.length = length;
        this.priority = priority;
        // Any priority other than IGNORE, including null, starts the file as selected.
        this.selected = priority != Priority.IGNORE;
        // "../" gets depth 0 directly and never reaches getPathDepth.
        if (path != null && path.equals("../")) {
            depth = 0;
        } else {
            this.depth = DownloadUtils.getPathDepth(path, "");
        }
        checked = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(index);
        parcel.writeByte((byte) (directory ? 1 : 0));
        parcel.writeString(path);
        parcel.writeString(name);
        parcel.writeLong(completedLength);
        parcel.writeLong(length);
        // Null is written as -1, a value no ordinal can take, and the Parcel constructor maps it
        // back to null.
        parcel.writeInt(priority == null ? -1 : priority.ordinal());
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeByte((byte) (checked ? 1 : 0));
        parcel.writeInt(depth);
    }

    public static final Creator<TorrentFile> CREATOR = new Creator<TorrentFile>() {
        @Override
        public TorrentFile createFromParcel(Parcel parcel) {
            return new TorrentFile(parcel);
        }

        @Override
        public TorrentFile[] newArray(int size) {
            return new TorrentFile[size];
        }
    };

    public int getDepth() {
        return this.depth;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Returns this so calls can be chained, as in setDirectory(true).setChecked(false).
     */
    public TorrentFile setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public String getProgressText() {
        return (DownloadUtils.formatSize(false, completedLength)) + "/" + (DownloadUtils.formatSize((false), (length)));
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    /**
     * Adds to the size rather than replacing it, so a folder node can total its children: files of
     * 100 and 250 bytes give 350.
     */
    public TorrentFile addLength(long length) {
        this.length += length;
        return this;
    }

    public TorrentFile addCompletedLength(long completedLength) {
        this.completedLength += completedLength;
        return this;
    }

    public long getCompletedLength() {
        return completedLength;
    }

    public void setCompletedLength(long completedLength) {
        this.completedLength = completedLength;
    }

    /** True for a folder node of the file tree (Torrent.buildFileTree), whose sizes sum its files. */
    public boolean isDirectory() {
        return directory;
    }

    public TorrentFile setDirectory(boolean directory) {
        this.directory = directory;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isCompleted() {
        // A zero-length file never counts as completed, even when completedLength equals it.
        return length > 0 && length == completedLength;
    }

    public int getProgress() {
        // Gives an integer percent that truncates, so 333 of 1000 bytes gives 33; a zero length
        // gives 0 instead of dividing by zero.
        return (int) (length > 0 ? ((completedLength * 100) / length) : 0);
    }

    public TorrentFile setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    public String getPriorityText(Context context) {
        // SEVEN is shown as high and FOUR as normal; every other priority, null included, is shown
        // as low.
        if (priority == Priority.SEVEN) {
            return context.getString(R.string.priority_high);
        }
        if (priority == Priority.FOUR) {
            return context.getString(R.string.priority_normal);
        }
        return context.getString(R.string.priority_low);
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public TorrentFile(Parcel in) {
        index = in.readInt();
        directory = in.readByte() != 0;
        path = in.readString();
        name = in.readString();
        completedLength = in.readLong();
        length = in.readLong();
        int tmpPriority = in.readInt();
        // -1 becomes null; any other value indexes Priority.values(), so it relies on the same
        // enum order the writer used.
        this.priority = tmpPriority == -1 ? null : Priority.values()[tmpPriority];
        selected = in.readByte() != 0;
        checked = in.readByte() != 0;
        depth = in.readInt();
    }

    /**
     * Maps 2 to SEVEN, 1 to FOUR and any other value to NORMAL. It returns the result without
     * changing this object's priority.
     */
    public Priority toPriority(int priority) {
        if (priority == 2) {
            return Priority.SEVEN;
        }
        if (priority == 1) {
            return Priority.FOUR;
        }
        return Priority.NORMAL;
    }

}
