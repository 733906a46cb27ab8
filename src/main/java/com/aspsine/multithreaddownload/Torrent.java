/*
 * Holds the state of one torrent: live transfer counters, the file list, trackers and peers. It
 * crosses process boundaries as a Parcelable by writing and reading fields one by one in a fixed
 * order. The file list is also indexed into a tree (fileTree) keyed by parent path. getFilesIn
 * lists one directory level from that tree and builds directory rows from their descendant files.
 * Selection and priority changes go through FileNode so they reach the underlying TorrentFile
 * objects. copyFrom merges a fresh snapshot into an existing object. Most tree operations swallow
 * exceptions, so a failure can leave the tree partly updated instead of throwing.
 */
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.util.LongPair;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentInfo;

import app.download.NameComparator;
import app.download.DownloadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The volatile counters can be written by one thread and read by another without locks; the
 * remaining fields carry no such visibility guarantee.
 */
public class Torrent implements Parcelable {

    /**
     * Both factory methods delegate to the Parcel constructor, which must read fields in exactly
     * the order writeToParcel writes them.
     */
    public static final Creator<Torrent> CREATOR = new Creator<Torrent>() {
        @Override
        public Torrent[] newArray(int size) {
            return new Torrent[size];
        }

        @Override
        public Torrent createFromParcel(Parcel source) {
            return new Torrent(source);
        }
    };

    /**
     * One comparator per instance, shared by every sort here; it puts plain files before
     * directories, then orders by name.
     */
    public final FileComparator comparator;
    /**
     * Live session counters, normally written through the setters below; volatile makes each write
     * visible to readers on other threads.
     */
    public volatile float progress;
    public volatile long downloadRate;
    public volatile long uploadRate;
    public volatile long totalDownloaded;
    public volatile long totalUploaded;
    public volatile long bytesLeft;
    public volatile long totalWasted;
    public volatile long totalWanted;
    public volatile long totalDone;
    public volatile double shareRatio;
    public volatile long timeElapsed;
    public volatile long bytesDone;
    public volatile double availability;
    public volatile long totalPieces;
    public volatile long totalBytes;
    public volatile long donePieces;
    public volatile boolean active;
    public volatile boolean finished;
    /**
     * setHash stores this upper-cased; getHash turns null into an empty string.
     */
    public String hash;
    // The folder the engine keeps this torrent's cache in (set when the torrent is made; not parcelled).
    public String cacheDir;
    /**
     * Zeroed by reset together with rates, peers and status text.
     */
    public long eta;
    public String statusText;
    public String dirPath;
    public String baseName;
    /**
     * trackers is the torrent's own list; trackerUrls and mergedTrackers feed getMergedTrackers,
     * and mergedTrackers is only its cached result.
     */
    public Tracker[] trackers;
    public String[] trackerUrls;
    public Tracker[] mergedTrackers;
    public boolean ready;
    public long totalSize;
    public TorrentFile[] files;
    /**
     * Cleared whenever the file array is replaced; copyFrom falls back to parsing prioritiesStr
     * when this is null or empty.
     */
    public Priority[] priorities;
    public boolean enabled;
    public String comment;
    public Peer[] peers;
    // parent path -> (child name -> node); top-level entries are stored under "@@null@@"
    public Map<String, Map<String, FileNode>> fileTree;
    /**
     * Lazy path index used by getFileByPath; rebuilt only when null or when its size differs from
     * files.length.
     */
    public Map<String, TorrentFile> fileByPath;
    /**
     * Copy of files taken the first time getFilesIn builds the tree; the tree is built from this
     * copy, not from later file arrays, until clearFileTree drops it.
     */
    public TorrentFile[] fileSnapshot;
    /**
     * Comma-separated per-file values used when no TorrentFile objects are present, e.g. after
     * parcelling a torrent whose file array was null.
     */
    public String prioritiesStr;
    public String downloadedStr;

    /**
     * Starts enabled, unfinished, at zero progress, with every reference field null.
     */
    public Torrent() {
        progress = 0;
        finished = false;
        enabled = true;
        comparator = new FileComparator();
    }

    /**
     * Reads in the same order as writeToParcel. cacheDir, fileTree, fileByPath, fileSnapshot,
     * priorities and mergedTrackers are not parcelled, so they start null. The defaults set first
     * are overwritten by the parcelled enabled, progress and finished values.
     */
    public Torrent(Parcel in) {
        progress = 0;
        finished = false;
        enabled = true;
        comparator = new FileComparator();
        enabled = in.readByte() != 0;
        hash = in.readString();
        dirPath = in.readString();
        baseName = in.readString();
        ready = in.readByte() != 0;
        comment = in.readString();
        active = in.readByte() != 0;
        totalSize = in.readLong();
        downloadRate = in.readLong();
        uploadRate = in.readLong();
        totalDownloaded = in.readLong();
        totalUploaded = in.readLong();
        bytesLeft = in.readLong();
        totalWasted = in.readLong();
        totalWanted = in.readLong();
        totalDone = in.readLong();
        shareRatio = in.readDouble();
        timeElapsed = in.readLong();
        progress = in.readFloat();
        bytesDone = in.readLong();
        availability = in.readDouble();
        totalPieces = in.readLong();
        totalBytes = in.readLong();
        donePieces = in.readLong();
        finished = in.readByte() != 0;
        prioritiesStr = in.readString();
        downloadedStr = in.readString();
        eta = in.readLong();
        statusText = in.readString();
        // A null array written with writeTypedArray comes back as null here, so files, trackers
        // and peers can still be null after unparcelling.
        files = in.createTypedArray(TorrentFile.CREATOR);
        trackers = in.createTypedArray(Tracker.CREATOR);
        trackerUrls = in.createStringArray();
        peers = in.createTypedArray(Peer.CREATOR);
    }

    /**
     * Returns a new list on every call and never null; the list holds the same Peer objects as the
     * array.
     */
    public List<Peer> getPeerList() {
        if (peers == null) {
            return new ArrayList<>(0);
        }
        ArrayList<Peer> peerList = new ArrayList<>(peers.length);
        Collections.addAll(peerList, peers);
        return peerList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.hash);
        dest.writeString(this.dirPath);
        dest.writeString(this.baseName);
        dest.writeByte(this.ready ? (byte) 1 : (byte) 0);
        dest.writeString(this.comment);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeLong(this.totalSize);
        dest.writeLong(this.downloadRate);
        dest.writeLong(this.uploadRate);
        dest.writeLong(this.totalDownloaded);
        dest.writeLong(this.totalUploaded);
        dest.writeLong(this.bytesLeft);
        dest.writeLong(this.totalWasted);
        dest.writeLong(this.totalWanted);
        dest.writeLong(this.totalDone);
        dest.writeDouble(this.shareRatio);
        dest.writeLong(this.timeElapsed);
        dest.writeFloat(this.progress);
        dest.writeLong(this.bytesDone);
        dest.writeDouble(this.availability);
        dest.writeLong(this.totalPieces);
        dest.writeLong(this.totalBytes);
        dest.writeLong(this.donePieces);
        dest.writeByte(this.finished ? (byte) 1 : (byte) 0);
        dest.writeString(this.prioritiesStr);
        dest.writeString(this.downloadedStr);
        dest.writeLong(this.eta);
        dest.writeString(this.statusText);
        dest.writeTypedArray(files, flags);
        dest.writeTypedArray(trackers, flags);
        dest.writeStringArray(trackerUrls);
        dest.writeTypedArray(peers, flags);
    }

    public TorrentFile[] getFiles() {
        return files;
    }

    /**
     * Collects every TorrentFile reachable from the tree, keyed by path. A directory node lists
     * all files beneath it, so "a/b/c.txt" is found under root "a", under "a" → "b" and under
     * "a/b" → "c.txt". The map keeps one entry per path. When the tree is null or yields nothing,
     * or traversal throws, it falls back to the flat sorted file array.
     */
    public Collection<TorrentFile> collectFiles() {
        Map<String, TorrentFile> map = new LinkedHashMap<>();
        ArrayList<TorrentFile> list;
        try {
            if (fileTree != null) {
                for (Map<String, FileNode> nodes : fileTree.values()) {
                    for (FileNode node : nodes.values()) {
                        for (TorrentFile file : node.getFiles()) {
                            map.put(file.getPath(), file);
                        }
                    }
                }
            }

            // An existing but empty tree counts as no tree.
            if (map.size() == 0) {
                return getSortedFiles();
            }

            list = new ArrayList<>(map.size());
            list.addAll(map.values());
        } catch (Throwable ignore) {
            return getSortedFiles();
        }

        // A failing sort is ignored and the list is returned in tree order.
        try {
            if (list.size() > 0) {
                Collections.sort(list, comparator);
            }
        } catch (Throwable ignore) {
        }
        return list;
    }

    /**
     * Sorts a new list and leaves the files array in its original index order; returns an empty
     * list when files is null.
     */
    public List<TorrentFile> getSortedFiles() {
        if (files == null) {
            return new ArrayList<>(0);
        }

        ArrayList<TorrentFile> list = new ArrayList<>(files.length);
        Collections.addAll(list, files);

        try {
            if (list.size() > 0) {
                Collections.sort(list, comparator);
            }
        } catch (Throwable ignore) {
        }
        return list;
    }

    /**
     * Priorities come out in files index order, one per file.
     */
    public List<Priority> getFilePriorities() {
        if (files == null || files.length == 0) {
            return new ArrayList<>();
        }
        List<Priority> list = new ArrayList<>(files.length);
        for (TorrentFile tf : files) {
            list.add(tf.getPriority());
        }
        return list;
    }

    /**
     * Joins each file's numeric priority with commas in index order, so three files give three
     * numbers and two commas. With no file objects it returns the stored string, or an empty
     * string when none is stored.
     */
    public String getPrioritiesString() {
        if (files == null || files.length == 0) {
            return prioritiesStr == null ? "" : prioritiesStr;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            sb.append(files[i].getPriority().swig());
            if (i < files.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public long getTotalUploaded() {
        return totalUploaded;
    }

    /**
     * Builds a fresh map on every call; if two files share a path, the later one wins.
     */
    public Map<String, TorrentFile> getFileMap() {
        if (files == null || files.length == 0) {
            return new HashMap<>(0);
        }
        Map<String, TorrentFile> map = new HashMap<>(files.length);
        for (int i = 0; i < files.length; i++) {
            TorrentFile tf = files[i];
            map.put(tf.getPath(), tf);
        }
        return map;
    }

    /**
     * Lazily indexes files by path. The cache is rebuilt only when it is null or its size differs
     * from the array length, so a new array of the same length keeps the old entries. Duplicate
     * paths make the map smaller than the array, which forces a rebuild on every call.
     */
    public TorrentFile getFileByPath(String path) {
        if (files == null) {
            return null;
        }
        if (fileByPath == null || fileByPath.size() != files.length) {
            if (fileByPath == null) {
                fileByPath = new HashMap<>(files.length);
            } else {
                fileByPath.clear();
            }
            for (int i = 0; i < files.length; i++) {
                TorrentFile tf = files[i];
                fileByPath.put(tf.getPath(), tf);
            }
        }
        return fileByPath.get(path);
    }

    /**
     * Joins completed lengths with commas in index order, e.g. files with 100 and 0 bytes done
     * give "100,0". With no file objects it returns the stored string.
     */
    public String getDownloadedString() {
        if (files == null || files.length == 0) {
            return downloadedStr == null ? "" : downloadedStr;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            sb.append(files[i].getCompletedLength());
            if (i < files.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Looks up the node named name under path, where an empty path means the top level. It returns
     * (sum of selected file lengths, sum of their completed lengths). It returns null when the
     * node is missing or the tree is null, since the resulting exception is swallowed.
     */
    public LongPair getNodeSizes(String path, String name) {
        try {
            if (DownloadUtils.isEmpty(path)) {
                path = "@@null@@";
            }
            Map<String, FileNode> map = fileTree.get(path);
            if (map != null) {
                FileNode fn = map.get(name);
                if (fn != null) {
                    return new LongPair(fn.getSize(), fn.getDone());
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    public float getProgress() {
        return progress;
    }

    public double getAvailability() {
        return availability;
    }

    public long getTotalDone() {
        return totalDone;
    }

    public long getDownloadRate() {
        return downloadRate;
    }

    public String getComment() {
        return comment;
    }

    public long getTotalWanted() {
        return totalWanted;
    }

    /**
     * Scalar fields are always copied. In shallow mode (deep false), arrays and per-file progress
     * are taken from t. In deep mode, per-file priorities and completed lengths are rebuilt from
     * t's comma-separated strings onto this object's own files. trackerUrls is copied in both
     * modes. Returns this.
     */
    public Torrent copyFrom(Torrent t, boolean deep) {
        this.enabled = t.enabled;
        this.hash = t.hash;
        this.dirPath = t.dirPath;
        this.baseName = t.baseName;
        this.ready = t.ready;
        this.comment = t.comment;
        this.active = t.active;
        this.totalSize = t.totalSize;
        this.downloadRate = t.downloadRate;
        this.uploadRate = t.uploadRate;
        this.totalDownloaded = t.totalDownloaded;
        this.totalUploaded = t.totalUploaded;
        this.bytesLeft = t.bytesLeft;
        this.totalWasted = t.totalWasted;
        this.totalWanted = t.totalWanted;
        this.totalDone = t.totalDone;
        this.shareRatio = t.shareRatio;
        this.timeElapsed = t.timeElapsed;
        this.progress = t.progress;
        this.bytesDone = t.bytesDone;
        this.totalPieces = t.totalPieces;
        this.availability = t.availability;
        this.totalBytes = t.totalBytes;
        this.donePieces = t.donePieces;
        this.finished = t.finished;
        this.prioritiesStr = t.prioritiesStr;
        this.downloadedStr = t.downloadedStr;

        if (!deep) {
            // Arrays.copyOf copies only the array, so the Tracker and Peer objects are shared with
            // t.
            this.trackers = t.trackers == null ? null : Arrays.copyOf(t.trackers, t.trackers.length);
            this.peers = t.peers == null ? null : Arrays.copyOf(t.peers, t.peers.length);

            // With equal file counts, values are written into the existing TorrentFile objects,
            // matched by index. That keeps tree nodes, which hold references to those objects, in
            // step.
            if (t.files != null && this.files != null && t.files.length == this.files.length) {
                for (int i = 0; i < this.files.length; i++) {
                    TorrentFile cur = this.files[i];
                    TorrentFile tf = t.files[i];
                    cur.setCompletedLength(tf.getCompletedLength());
                    cur.setPriority(tf.getPriority());
                }
            } else if (t.files != null) {
                // A different file count replaces the array, so every tree cache indexed on the
                // old objects is dropped and rebuilt on next use.
                this.files = Arrays.copyOf(t.files, t.files.length);
                this.priorities = t.priorities;

                this.fileTree = null;
                this.fileSnapshot = null;
                this.fileByPath = null;
            }
        }

        // Also runs in shallow mode when t has no file objects, because the strings are then the
        // only per-file state t carries.
        if (deep || t.files == null) {
            this.prioritiesStr = t.getPrioritiesString();
            this.downloadedStr = t.getDownloadedString();

            if (this.files != null) {
                priorities = t.priorities;
                // Falls back to parsing the string when t holds no priority array.
                if (priorities == null || priorities.length == 0) {
                    priorities = DownloadUtils.parsePriorities(prioritiesStr);
                }
                // Applied only when the counts match; a string for a different number of files is
                // ignored.
                if (priorities != null && priorities.length == this.files.length) {
                    for (int i = 0; i < this.files.length; i++) {
                        this.files[i].setPriority(priorities[i]);
                    }
                }

                // Completed lengths follow the same rule: applied by index only if exactly one
                // value per file was parsed.
                List<Long> downloaded = DownloadUtils.parseLongs(downloadedStr);
                if (downloaded != null && downloaded.size() == this.files.length) {
                    for (int i = 0; i < this.files.length; i++) {
                        this.files[i].setCompletedLength(downloaded.get(i));
                    }
                }
            }
        }

        this.trackerUrls = t.trackerUrls == null ? null : Arrays.copyOf(t.trackerUrls, t.trackerUrls.length);

        return this;
    }

    /**
     * Adds one file to fileTree and to the given root map, which must be in place first (see
     * buildFileTree). For "a/b/c.txt", parts are [a, b, c.txt]. It records "b" as a directory
     * under key "a", "c.txt" as a file under "a/b", and "a" as a directory in root. Each directory
     * node collects every file beneath it.
     */
    public final void addToTree(Map<String, FileNode> root, TorrentFile file) {
        String path = DownloadUtils.normalizePath(file.getPath(), "/");
        String[] parts = path.split("/");

        //first deal with children
        for (int i = 0; i < parts.length - 1; i++) {
            // Builds the key for the first i+1 parts, e.g. "a/b" when i is 1.
            StringBuilder pk = new StringBuilder();
            for (int j = 0; j <= i; j++) {
                if (j != 0) {
                    pk.append("/");
                }
                pk.append(parts[j]);
            }
            String parentKey = pk.toString();
            String k = parts[i + 1];

            Map<String, FileNode> children = fileTree.get(parentKey);
            if (children != null) {
                FileNode fn = children.get(k);
                // An existing node gains the file and becomes selected if this file is selected;
                // adding never clears selection.
                if (fn != null) {
                    fn.addFile(file);
                    if (file.isSelected()) {
                        fn.setSelected(true);
                    }
                } else {
                    List<TorrentFile> files = new ArrayList<>();
                    files.add(file);
                    // The node is a plain file only when k is the last path part (i ==
                    // parts.length - 2). A new node takes the first file's selection and priority.
                    children.put(k, new FileNode(file.isSelected(), i == parts.length - 2 ? false : true, file.getPriority(), files));
                }
            } else {
                children = new LinkedHashMap<>();
                List<TorrentFile> files = new ArrayList<>();
                files.add(file);
                children.put(k, new FileNode(file.isSelected(), i == parts.length - 2 ? false : true, file.getPriority(), files));
                fileTree.put(parentKey, children);
            }
        }

        //now deal with parent
        String srcPath = parts[0];
        // A path whose first part is empty is left out of the root map.
        if (!DownloadUtils.isEmpty(srcPath)) {
            // Multi-part paths make or extend a directory node named after their top folder.
            if (parts.length > 1) {
                FileNode fn = root.get(srcPath);
                if (fn != null) {
                    fn.addFile(file);
                    if (file.isSelected()) {
                        fn.setSelected(true);
                    }
                } else {
                    List<TorrentFile> files = new ArrayList<>();
                    files.add(file);
                    root.put(srcPath, new FileNode(file.isSelected(), true, file.getPriority(), files));
                }
            } else {
                // A single-part path is a top-level file and replaces any root entry of the same
                // name rather than adding to it.
                List<TorrentFile> files = new ArrayList<>();
                files.add(file);
                root.put(srcPath, new FileNode(file.isSelected(), false, file.getPriority(), files));
            }
        }
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public ArrayList<Tracker> getTrackerList() {
        if (trackers == null) {
            return new ArrayList<>(0);
        }
        ArrayList<Tracker> trackerList = new ArrayList<>(trackers.length);
        Collections.addAll(trackerList, trackers);
        return trackerList;
    }

    public String getDirPath() {
        return dirPath;
    }

    public Tracker[] getTrackers() {
        return trackers;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public double getShareRatio() {
        return shareRatio;
    }

    public String getBaseName() {
        return baseName;
    }

    public long getTotalWasted() {
        return totalWasted;
    }

    /**
     * Returns an HTML-rendered rate with an arrow: upload only when seedingOnly, otherwise
     * download then upload, each with "/s".
     */
    public CharSequence getSpeedText(boolean seedingOnly) {
        if (seedingOnly) {
            return Html.fromHtml(DownloadUtils.formatRate(true, uploadRate, 1) + "/s<big>↑</big>");
        } else {
            return Html.fromHtml(DownloadUtils.formatRate(true, downloadRate, 1) + "/s<big>↓</big> " + DownloadUtils.formatRate(true,
                    uploadRate, 1) + "/s<big>↑</big>");
        }
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getBytesLeft() {
        return bytesLeft;
    }

    public String[] getTrackerUrls() {
        return trackerUrls;
    }

    public String getHash() {
        return hash == null ? "" : hash;
    }

    public Peer[] getPeers() {
        return peers;
    }

    /** Seconds left, as the session last reported it (0 when unknown). */
    public long getEtaSeconds() {
        return eta;
    }

    public void setEta(long eta) {
        this.eta = eta;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /** Drops the live session state (peers, rates, time left, status text) once the torrent is done. */
    public void reset() {
        peers = null;
        downloadRate = 0;
        uploadRate = 0;
        eta = 0;
        statusText = null;
    }

    /**
     * Pieces done over total pieces, then the formatted byte total; 10 of 40 pieces gives "10/40
     * (" + size + ")".
     */
    public String getProgressText() {
        return donePieces + "/" + totalPieces + " (" + DownloadUtils.formatSize(false, totalBytes) + ")";
    }

    /**
     * Joins URLs with "~~~", so ["u1", "u2"] gives "u1~~~u2"; null or empty gives "".
     */
    public String getTrackerUrlsString() {
        if (trackerUrls == null || trackerUrls.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < trackerUrls.length; i++) {
            sb.append(trackerUrls[i]);
            if (i < trackerUrls.length - 1) {
                sb.append("~~~");
            }
        }
        return sb.toString();
    }

    /**
     * Counts files whose priority is not IGNORE, then the total; 5 files with 2 ignored gives "3
     * (5)".
     */
    public String getFileCountText() {
        if (files == null || files.length == 0) {
            return "0 (0)";
        }
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].getPriority() != Priority.IGNORE) {
                count++;
            }
        }

        return count + " (" + files.length + ")";
    }

    /**
     * Lists the children of one directory level, where empty or null srcPath means the top level.
     * It builds the tree from fileSnapshot when none exists, using the same steps as addToTree.
     * Directory children become new TorrentFile rows whose name and path are only the child's
     * name. Callers therefore pass the parent path separately, as setFileSelected does.
     */
    public List<TorrentFile> getFilesIn(String srcPath) {
        if (files == null || files.length == 0) {
            return new ArrayList<>(0);
        }
        List<TorrentFile> list = new ArrayList<>(files.length);

        // The snapshot is taken once; replacing files later does not reach the tree until
        // clearFileTree or copyFrom resets these fields.
        if (fileSnapshot == null) {
            fileSnapshot = Arrays.copyOf(files, files.length);
        }

        if (fileTree == null) {
            fileTree = new LinkedHashMap<>();
            Map<String, FileNode> root = new LinkedHashMap<>();
            for (TorrentFile file : fileSnapshot) {
                String path = DownloadUtils.normalizePath(file.getPath(), "/");
                String[] parts = path.split("/");

                //first deal with children
                for (int i = 0; i < parts.length - 1; i++) {
                    StringBuilder pk = new StringBuilder();
                    for (int j = 0; j <= i; j++) {
                        if (j != 0) {
                            pk.append("/");
                        }
                        pk.append(parts[j]);
                    }
                    String parentKey = pk.toString();
                    String k = parts[i + 1];

                    Map<String, FileNode> children = fileTree.get(parentKey);
                    if (children != null) {
                        FileNode fn = children.get(k);
                        if (fn != null) {
                            fn.addFile(file);
                            if (file.isSelected()) {
                                fn.setSelected(true);
                            }
                        } else {
                            List<TorrentFile> files = new ArrayList<>();
                            files.add(file);
                            children.put(k, new FileNode(file.isSelected(), i == parts.length - 2 ? false : true, file.getPriority(), files));
                        }
                    } else {
                        children = new LinkedHashMap<>();
                        List<TorrentFile> files = new ArrayList<>();
                        files.add(file);
                        children.put(k, new FileNode(file.isSelected(), i == parts.length - 2 ? false : true, file.getPriority(), files));
                        fileTree.put(parentKey, children);
                    }
                }

                //now deal with parent
                String srcPath1 = parts[0];
                if (!DownloadUtils.isEmpty(srcPath1)) {
                    if (parts.length > 1) {
                        FileNode fn = root.get(srcPath1);
                        if (fn != null) {
                            fn.addFile(file);
                            if (file.isSelected()) {
                                fn.setSelected(true);
                            }
                        } else {
                            List<TorrentFile> files = new ArrayList<>();
                            files.add(file);
                            root.put(srcPath1, new FileNode(file.isSelected(), true, file.getPriority(), files));
                        }
                    } else {
                        List<TorrentFile> files = new ArrayList<>();
                        files.add(file);
                        root.put(srcPath1, new FileNode(file.isSelected(), false, file.getPriority(), files));
                    }
                }
            }
            // Top-level nodes sit under the sentinel key so lookups with an empty path can find
            // them.
            fileTree.put("@@null@@", root);
        }

        if (DownloadUtils.isEmpty(srcPath)) {
            srcPath = "@@null@@";
        }
        Map<String, FileNode> map = fileTree.get(srcPath);
        if (map != null) {
            for (Map.Entry<String, FileNode> entry : map.entrySet()) {
                try {
                    // Nodes whose file list was emptied, e.g. by clear, are skipped.
                    if (entry.getValue().isEmpty()) {
                        continue;
                    }
                    if (entry.getValue().isDirectory()) {
                        // The directory row has index -1 and starts from zero lengths. It then
                        // adds the length and completed length of every selected file beneath that
                        // directory, so unselected files do not count toward its size.
                        TorrentFile parent = new TorrentFile(-1, entry.getKey(), entry.getKey(), 0, 0, entry.getValue().getPriority())
                                .setSelected(entry.getValue().isSelected()).setDirectory(true);
                        for (TorrentFile tf : entry.getValue().getFiles()) {
                            if (tf.isSelected()) {
                                parent.addCompletedLength(tf.getCompletedLength()).addLength(tf.getLength());
                            }
                        }
                        list.add(parent);
                    } else {
                        // A file node returns its real TorrentFile object, so changes the caller
                        // makes to it affect the torrent's own file.
                        list.add(entry.getValue().getFirstFile().setDirectory(false));
                    }
                } catch (Throwable ignore) {
                }
            }
        }

        try {
            if (list.size() > 0) {
                Collections.sort(list, comparator);
            }
        } catch (Throwable ignore) {
        }

        return list;
    }

    /**
     * Rebuilds the whole tree from the sorted files on every call, then lists the top level.
     * fileTree is no longer null afterwards, so getFilesIn does not rebuild it from the snapshot.
     */
    public List<TorrentFile> getRootFiles() {
        buildFileTree(getSortedFiles());
        return getFilesIn("");
    }

    public void setAvailability(double availability) {
        this.availability = availability;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Walks upward from the item at parentPath, marking each ancestor directory node selected
     * exactly when one of its children or their files is selected. For "a/b/c.txt": ppp is "a/b",
     * so node "b" under "a" is recomputed from the children of "a/b". The recursion on "a/b" then
     * recomputes root "a". On "a", ppp is empty and the walk stops.
     */
    public final void updateParents(String parentPath) {
        if (DownloadUtils.isEmpty(parentPath)) {
            return;
        }

        String ppp = "";
        if (parentPath.contains("/")) {
            // ppp is the directory containing the item; a top-level item has none and ends the
            // walk.
            ppp = parentPath.substring(0, parentPath.lastIndexOf('/'));
        }

        if (DownloadUtils.isEmpty(ppp)) {
            return;
        }

        // k1 is the key of the level holding ppp's node and k2 is its name there; a one-part ppp
        // lives in the root map.
        String k1 = "@@null@@";
        if (ppp.contains("/")) {
            k1 = ppp.substring(0, ppp.lastIndexOf('/'));
        }

        String k2 = ppp;
        if (ppp.contains("/")) {
            k2 = ppp.substring(ppp.lastIndexOf('/') + 1);
        }

        Map<String, FileNode> map = fileTree.get(ppp);
        if (map != null && map.size() > 0) {
            Map<String, FileNode> map2 = fileTree.get(k1);
            if (map2 != null) {
                FileNode fn = map2.get(k2);
                if (fn != null) {
                    boolean sel = false;
                    // Stops as soon as any child node, or any file in one, is selected; sel stays
                    // false only if all are unselected.
                    for (FileNode node : map.values()) {
                        if (node.isSelected()) {
                            sel = true;
                        }
                        if (sel) {
                            break;
                        }

                        for (TorrentFile tf : node.getFiles()) {
                            if (tf.isSelected()) {
                                sel = true;
                                break;
                            }
                        }
                    }
                    fn.setSelected(sel);

                    // The walk normally ends at the empty-ppp check above, one level per call.
                    if (!ppp.equals("@@null@@")) {
                        updateParents(ppp);
                    }
                }
            }
        }
    }

    public void setTimeElapsed(long timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    /**
     * Empties every node's file list and every level map before dropping the tree and snapshot.
     * The next getFilesIn then rebuilds from the current files. The files array itself is left
     * alone, since nodes hold their own lists.
     */
    public void clearFileTree() {
        try {
            if (fileTree != null) {
                for (Map<String, FileNode> nodes : fileTree.values()) {
                    try {
                        for (FileNode node : nodes.values()) {
                            node.clear();
                        }
                        nodes.clear();
                    } catch (Throwable ignore) {
                    }
                }
                fileTree.clear();
            }
            fileTree = null;
            fileSnapshot = null;
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears or creates fileTree, then inserts each file in iteration order, so level maps keep
     * that order. Root nodes go under the sentinel key. fileSnapshot is not touched. A null
     * collection throws before the reset and is swallowed, leaving the old tree.
     */
    public void buildFileTree(Collection<TorrentFile> tfs) {
        try {
            resetFileTree(tfs.size());

            Map<String, FileNode> root = new LinkedHashMap<>();
            for (TorrentFile file : tfs) {
                addToTree(root, file);
            }
            fileTree.put("@@null@@", root);
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears an existing tree in place, so holders of the same map see it empty, instead of
     * allocating a new one.
     */
    public final void resetFileTree(int capacity) {
        if (fileTree != null) {
            try {
                for (Map<String, FileNode> nodes : fileTree.values()) {
                    try {
                        for (FileNode node : nodes.values()) {
                            node.clear();
                        }

                        nodes.clear();
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable ignore) {
            }
            fileTree.clear();
        } else {
            fileTree = new LinkedHashMap<>(capacity);
        }
    }

    /**
     * Sets the selection of one listed row given its parent path. Every tree level at or below the
     * row's own path gets all its nodes set. The row's node in its parent level is set as well,
     * then ancestors are recomputed. For a directory row, its displayed lengths are zeroed and
     * re-summed from its node when it ends up selected. Nothing happens without a tree.
     */
    public void setFileSelected(String parent, TorrentFile tf, boolean selected) {
        try {
            if (fileTree == null || fileTree.size() == 0) {
                return;
            }
            if (tf.isDirectory()) {
                // Directory rows are synthetic (see getFilesIn), so their lengths are recomputed
                // below instead of kept.
                tf.setCompletedLength(0);
                tf.setLength(0);
            }
            String name = tf.getName();
            String path;
            if (!TextUtils.isEmpty(parent)) {
                path = parent + "/" + tf.getName();
            } else {
                path = tf.getName();
            }
            String normalizedPath;
            if (DownloadUtils.isEmpty(path)) {
                normalizedPath = "";
            } else {
                normalizedPath = DownloadUtils.normalizePath(path, "/");
            }

            // A top-level row's parent level is the sentinel root key.
            String prefix = "@@null@@";
            if (normalizedPath.contains("/")) {
                prefix = normalizedPath.substring(0, normalizedPath.lastIndexOf('/'));
            }
            String pref = prefix;

            for (Map.Entry<String, Map<String, FileNode>> entry : fileTree.entrySet()) {
                // Matches the row's own level and all deeper levels, e.g. "a/b" and "a/b/c" but
                // not "a/bc", thanks to the trailing slash.
                if (entry.getKey().equals(path) || entry.getKey().startsWith(path + "/")) {
                    for (FileNode node : entry.getValue().values()) {
                        node.setSelectedRecursive(selected);
                    }
                } else if (!DownloadUtils.isEmpty(pref) && entry.getKey().equals(pref)) {
                    FileNode fn = entry.getValue().get(name);
                    if (fn != null) {
                        fn.setSelectedRecursive(selected);
                        if (tf.isDirectory() && fn.isSelected()) {
                            tf.addCompletedLength(fn.getDone()).addLength(fn.getSize());
                        }
                    }
                }
            }

            // Top-level rows have no ancestors to recompute.
            if (!prefix.equals("@@null@@")) {
                updateParents(normalizedPath);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Verified trackers get status code 1 and the rest get 3, the same code setTrackersFromEntries
     * gives new entries.
     */
    public void updateTrackerStatus() {
        if (trackers == null || trackers.length <= 0) {
            return;
        }
        for (int i = 0; i < trackers.length; i++) {
            trackers[i].setStatus(trackers[i].isVerified() ? 1 : 3);
        }
    }

    /**
     * Marks every node at every level and all their files; a null tree is ignored through the
     * caught exception.
     */
    public void setAllSelected(boolean selected) {
        try {
            for (Map<String, FileNode> entry : fileTree.values()) {
                try {
                    for (FileNode node : entry.values()) {
                        node.setSelectedRecursive(selected);
                    }
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public long getTotalDownloaded() {
        return totalDownloaded;
    }

    public boolean hasFileTree() {
        return fileTree != null && fileTree.size() > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isReady() {
        return ready;
    }

    public long getUploadRate() {
        return uploadRate;
    }

    /**
     * Returns the torrent's own trackers, and drops the cache, when the torrent is disabled, has
     * explicit trackerUrls, or settings give no default trackers. Otherwise it merges own trackers
     * with the defaults, keyed by URL. The result is cached until one of those conditions clears
     * it.
     */
    public Tracker[] getMergedTrackers(Context ctx) {
        if (!enabled || trackerUrls != null || DownloadUtils.getSettings(ctx).getDefaultTrackers() == null) {
            mergedTrackers = null;
            return trackers;
        }

        if (mergedTrackers != null) {
            return mergedTrackers;
        }

        String[] urls = DownloadUtils.getSettings(ctx).getDefaultTrackers();
        int size = trackers == null ? urls.length : trackers.length + urls.length;
        // This local map shadows the trackers field; the field is reached through this.trackers.
        Map<String, Tracker> trackers = new LinkedHashMap<>(size);
        if (this.trackers != null) {
            for (Tracker t : this.trackers) {
                trackers.put(t.getUrl(), t);
            }
        }

        // A default URL already present replaces the own Tracker but keeps its first position, so
        // own [u1, u2] plus defaults [u2, u3] give u1, u2, u3 with a new u2.
        for (String url : urls) {
            trackers.put(url, new Tracker(new AnnounceEntry(url)));
        }

        mergedTrackers = trackers.values().toArray(new Tracker[0]);
        return mergedTrackers;
    }

    public void setTrackerUrls(String[] trackerUrls) {
        this.trackerUrls = trackerUrls;
    }

    /**
     * Copies only priorities from fresh files onto existing ones, matched by path. Completed
     * lengths are kept, and fresh paths not already present are ignored. With no current files, it
     * adopts a copy of the fresh array. The priorities cache is cleared even when freshFiles is
     * null.
     */
    public void updateFiles(TorrentFile[] freshFiles) {
        this.priorities = null;

        if (freshFiles == null) {
            return;
        }

        if (files == null) {
            this.files = Arrays.copyOf(freshFiles, freshFiles.length);
        } else {
            Map<String, TorrentFile> mine = getFileMap();
            for (TorrentFile fresh : freshFiles) {
                TorrentFile tf = mine.get(fresh.getPath());
                if (tf != null) {
                    tf.setPriority(fresh.getPriority());
                }
            }
            mine.clear();
        }
    }

    /**
     * Applies a priority to the item at key, a full path, and to everything beneath it. Every
     * level at or below key gets all nodes set, and the node named name in the parent level is set
     * too. Unlike setFileSelected, no ancestor is recomputed.
     */
    public void setFilePriority(String key, String name, Priority np) {
        try {
            if (fileTree == null || fileTree.size() == 0) {
                return;
            }

            String normalizedKey = DownloadUtils.isEmpty(key) ? "" : DownloadUtils.normalizePath(key, "/");

            String prefix = "@@null@@";
            if (normalizedKey.contains("/")) {
                prefix = normalizedKey.substring(0, normalizedKey.lastIndexOf('/'));
            }
            String pref = prefix;

            for (Map.Entry<String, Map<String, FileNode>> entry : fileTree.entrySet()) {
                if (entry.getKey().equals(key) || entry.getKey().startsWith(key + "/")) {
                    for (FileNode node : entry.getValue().values()) {
                        node.setPriority(np);
                    }
                } else if (!DownloadUtils.isEmpty(pref) && entry.getKey().equals(pref)) {
                    FileNode node = entry.getValue().get(name);
                    if (node != null) {
                        node.setPriority(np);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void setPeers(Peer[] peers) {
        this.peers = peers;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * The tree caches are left pointing at the old objects; clearFileTree makes getFilesIn see the
     * new array.
     */
    public void setFiles(TorrentFile[] files) {
        this.files = files;
        this.priorities = null;
    }

    /**
     * Creates one file per storage entry with zero completed length and NORMAL priority; if
     * reading the info throws, files keeps its previous value.
     */
    public void setFilesFromInfo(TorrentInfo torrentInfo) {
        try {
            FileStorage fileStorage = torrentInfo.files();
            List<TorrentFile> filesList = new ArrayList<>(fileStorage.numFiles());
            for (int i = 0; i < fileStorage.numFiles(); i++) {
                filesList.add(new TorrentFile(i, fileStorage.fileName(i), fileStorage.filePath(i), 0, fileStorage.fileSize(i), Priority.NORMAL));
            }
            this.files = filesList.toArray(new TorrentFile[0]);
            this.priorities = null;
        } catch (Throwable ignore) {
        }
    }

    public void setBytesLeft(long bytesLeft) {
        // Negative values are clamped to 0.
        this.bytesLeft = bytesLeft < 0 ? 0 : bytesLeft;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** Where this torrent's .torrent file is kept (found by its info hash); null while the hash is unknown. */
    public String getTorrentFilePath() {
        if (hash == null || hash.length() == 0 || DownloadUtils.getAppContext() == null) {
            return null;
        }
        return DownloadUtils.getTorrentPath(DownloadUtils.getAppContext(), hash);
    }

    public void setHash(String hash) {
        // Only the stored hash is upper-cased; dirPath and baseName are computed from the argument
        // as passed.
        this.hash = hash == null ? hash : hash.toUpperCase();
        dirPath = DownloadUtils.getDirPath(DownloadUtils.getRootDir(), hash);
        baseName = DownloadUtils.getBaseName(DownloadUtils.getRootDir(), hash);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setDonePieces(long donePieces) {
        this.donePieces = donePieces;
    }

    public void setTotalDone(long totalDone) {
        this.totalDone = totalDone;
    }

    public void setDownloadRate(long downloadRate) {
        this.downloadRate = downloadRate;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setTotalUploaded(long totalUploaded) {
        this.totalUploaded = totalUploaded;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setTotalWanted(long totalWanted) {
        // Negative values are clamped to 0.
        this.totalWanted = totalWanted < 0 ? 0 : totalWanted;
    }

    public void setUploadRate(long uploadRate) {
        this.uploadRate = uploadRate;
    }

    public void setTrackers(Tracker[] trackers) {
        this.trackers = trackers;
    }

    public void setTotalDownloaded(long totalDownloaded) {
        this.totalDownloaded = totalDownloaded;
    }

    public void setShareRatio(double shareRatio) {
        this.shareRatio = shareRatio;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Each entry becomes a Tracker built from its URL with status code 3 and an empty string; a
     * null list clears trackers.
     */
    public void setTrackersFromEntries(List<AnnounceEntry> trackers) {
        if (trackers != null) {
            this.trackers = new Tracker[trackers.size()];
            for (int i = 0; i < this.trackers.length; i++) {
                AnnounceEntry entry = trackers.get(i);
                this.trackers[i] = new Tracker(entry.url(), 3, "");
            }
        } else {
            this.trackers = null;
        }
    }

    public void setTotalPieces(long totalPieces) {
        this.totalPieces = totalPieces;
    }

    public void setTotalWasted(long totalWasted) {
        this.totalWasted = totalWasted;
    }

    /**
     * One tree entry. A directory node's list holds every file beneath it, and a file node's list
     * holds that one file. selected and priority are node flags, and the setters push them down to
     * each listed file.
     */
    public static class FileNode {
        public List<TorrentFile> files;
        public boolean directory;
        public boolean selected;
        public Priority priority;

        public FileNode(boolean selected, boolean directory, Priority priority, List<TorrentFile> files) {
            this.selected = selected;
            this.directory = directory;
            this.files = files;
            this.priority = priority;
        }

        public void setSelected(boolean b) {
            this.selected = b;
        }

        /**
         * Updates the flag and every listed file; nodes at deeper tree levels are not reached, so
         * callers walk those levels themselves.
         */
        public void setPriority(Priority np) {
            this.priority = np;
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    files.get(i).setPriority(np);
                }
            }
        }

        /**
         * Sets this node and each listed file only; child nodes at deeper levels are handled by
         * callers that loop over all matching levels.
         */
        public void setSelectedRecursive(boolean selected) {
            this.selected = selected;
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    files.get(i).setSelected(selected);
                }
            }
        }

        /**
         * Null when the list is null or empty.
         */
        public TorrentFile getFirstFile() {
            return files == null || files.size() == 0 ? null : files.get(0);
        }

        public Priority getPriority() {
            return priority;
        }

        /**
         * Returns the live list, so changes to it alter the node; a null list yields a new empty
         * one.
         */
        public List<TorrentFile> getFiles() {
            return files == null ? new ArrayList<TorrentFile>() : files;
        }

        public boolean isEmpty() {
            return files == null || files.size() == 0;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Sums only selected files, so a node with a selected 100-byte file and an unselected
         * 50-byte one reports 100.
         */
        public long getSize() {
            long size = 0;
            if (files != null) {
                for (TorrentFile file : files) {
                    if (file.isSelected()) {
                        size += file.getLength();
                    }
                }
            }
            return size;
        }

        public boolean isDirectory() {
            return directory;
        }

        public void clear() {
            if (files != null) {
                files.clear();
            }
        }

        /**
         * Ignored when the list is null.
         */
        public void addFile(TorrentFile file) {
            if (files != null) {
                files.add(file);
            }
        }

        /**
         * Same rule as getSize but over completed lengths, counting selected files only.
         */
        public long getDone() {
            long s = 0;
            if (files != null) {
                for (TorrentFile t : files) {
                    if (t.isSelected()) {
                        s += t.getCompletedLength();
                    }
                }
            }
            return s;
        }
    }

    /**
     * Plain files sort before directories; within each group the NameComparator orders names. Any
     * exception makes the pair compare as equal.
     */
    public static class FileComparator implements Comparator<TorrentFile> {
        public final NameComparator nameComparator;

        public FileComparator() {
            nameComparator = new NameComparator();
        }

        @Override
        public int compare(TorrentFile o1, TorrentFile o2) {
            try {
                // A file against a directory gives -1, so the file comes first.
                if (o1.isDirectory() || o2.isDirectory()) {
                    if (!o1.isDirectory()) {
                        return -1;
                    }
                    if (!o2.isDirectory()) {
                        return 1;
                    }
                    return nameComparator.compare(o1.getName(), o2.getName()); //both dirs compared by name
                }

                return nameComparator.compare(o1.getName(), o2.getName());
            } catch (Exception ignore) {
                return 0;
            }
        }
    }
}
