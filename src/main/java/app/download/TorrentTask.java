/*
 * Keeps a jlibtorrent TorrentHandle and a DownloadInfo record in step: it reads live status from
 * the handle and copies it into DownloadInfo and its Torrent object. The handle can be null or
 * invalid, so most accessors first check handle != null && isValid() and otherwise return zero.
 * update() is the main refresh. It gathers per-file progress and priorities, picks a status code
 * from the libtorrent state, then fills in sizes, rates, peers, trackers and per-file progress.
 * Control methods act on the handle and request resume data, which onSaveResumeData writes to
 * disk. Volatile flags carry pending work between threads.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Peer;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.TorrentFlags;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.announce_entry;
import com.frostwire.jlibtorrent.swig.announce_entry_vector;
import com.frostwire.jlibtorrent.swig.byte_vector;
import com.frostwire.jlibtorrent.swig.entry;
import com.frostwire.jlibtorrent.swig.peer_info;
import com.frostwire.jlibtorrent.swig.peer_info_vector;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TorrentTask {
    /**
     * Used only to read settings in computeProgress.
     */
    public final Context context;
    /**
     * Provides the paused and started checks used by isStopped, and removes the handle in
     * remove().
     */
    public final DownloadSession session;
    /**
     * Every refresh writes into this record and its Torrent. update() and several other methods
     * dereference info.getTorrent() without a null check.
     */
    public final DownloadInfo info;

    public volatile boolean checkPending = false;
    /**
     * Millisecond timestamp of the last resume data request that passed the throttle in
     * saveResumeData.
     */
    public volatile long lastSaveTime;
    /**
     * Set and read only through the accessors below. In this class, resetFlags is the one method
     * that clears several of them together.
     */
    public volatile boolean resumePending = false;
    public volatile boolean saveResumePending = false;
    public volatile boolean recheckPending = false;
    public volatile boolean limitsChanged = false;
    public volatile boolean fileSelectionChanged = false;
    public volatile boolean stalled = false;
    public volatile boolean alive = false;
    public volatile boolean running = false;
    public volatile boolean seeding = false;
    /**
     * Null when the three-argument constructor is used, until setHandle attaches one. Most methods
     * treat null the same as an invalid handle.
     */
    public TorrentHandle handle;

    public TorrentTask(Context context, DownloadSession session, DownloadInfo info) {
        this.context = context;
        this.session = session;
        this.handle = null;
        this.info = info;
    }

    public TorrentTask(Context context, DownloadSession session, TorrentHandle handle, DownloadInfo info) {
        this.context = context;
        this.session = session;
        this.handle = handle;
        this.info = info;
    }

    public boolean isRunning() {
        return running;
    }

    public TorrentHandle getHandle() {
        return handle;
    }

    /**
     * Returns null when there is no valid handle, no metadata or zero files. File i takes its
     * priority from info by path, with NORMAL as the default. Its completed length comes from
     * progress[i], or 0 when progress is shorter than the file count: with 3 files and progress
     * {10, 20}, the third file shows 0. progress must not be null.
     */
    public final TorrentFile[] buildTorrentFiles(long[] progress) {
        TorrentFile[] torrentFiles = null;
        if (handle != null && handle.isValid()) {
            TorrentInfo torrentInfo = handle.torrentFile();
            FileStorage fileStorage = torrentInfo == null ? null : torrentInfo.files();
            int fileCount = fileStorage == null ? 0 : fileStorage.numFiles();
            if (fileCount > 0) {
                torrentFiles = new TorrentFile[fileCount];
                for (int i = 0; i < fileCount; i++) {
                    String name = fileStorage.fileName(i);
                    String path = fileStorage.filePath(i);
                    long size = fileStorage.fileSize(i);
                    Priority priority = info.getFilePriority(path, Priority.NORMAL);
                    torrentFiles[i] = new TorrentFile(i,
                            name,
                            path,
                            i < progress.length ? progress[i] : 0,
                            size,
                            priority);
                }
            }
        }
        return torrentFiles;
    }

    /**
     * Counts peers in the torrent's peer list, whether connected or not, unlike getNumPeers. Each
     * call fetches a new status from the handle.
     */
    public int getListedPeers() {
        if (handle != null && handle.isValid()) {
            TorrentStatus status = handle.status();
            return status.listPeers();
        }
        return 0;
    }

    public int getPieceCount() {
        if (handle != null && handle.isValid()) {
            TorrentStatus status = handle.status();
            return status.numPieces();
        }
        return 0;
    }

    public long getSeedingSeconds() {
        if (handle != null && handle.isValid()) {
            TorrentStatus status = handle.status();
            // The duration is divided by 1000 with integer division, so 4500 becomes 4.
            return status.seedingDuration() / 1000;
        }
        return 0;
    }

    /**
     * When both arrays have the same length, sums the progress of every file whose priority is not
     * IGNORE. Otherwise it collects the IGNORE indexes from whatever priorities exist and sums
     * every progress entry outside that set. Example: progress {100, 200, 300} with priorities
     * {NORMAL, IGNORE} ignores index 1 and gives 400. With null priorities every file counts, and
     * with null progress the result is 0.
     */
    public long getSelectedProgress(long[] progress, Priority[] priorities) {
        long total = 0;
        if (handle != null && handle.isValid()) {
            if (priorities != null && progress != null && progress.length == priorities.length) {
                for (int i = 0; i < progress.length; i++) {
                    Priority priority = priorities[i];
                    if (priority != Priority.IGNORE) {
                        total += progress[i];
                    }
                }
            } else if (progress != null) {
                Set<Integer> ignored = new HashSet<>();
                if (priorities != null) {
                    for (int i = 0; i < priorities.length; i++) {
                        if (priorities[i] == Priority.IGNORE) {
                            ignored.add(i);
                        }
                    }
                }
                for (int i = 0; i < progress.length; i++) {
                    if (!ignored.contains(i)) {
                        total += progress[i];
                    }
                }
            }
        }
        return total;
    }

    public String getName() {
        return info.getTorrentSummary();
    }

    /**
     * Returns 0 only for a null handle, and 0 when there is no metadata yet. When the priorities
     * match the file count, adds up the sizes of non-ignored files: sizes {1000, 500, 250} with
     * index 1 ignored give 1250. A null or mismatched array returns the torrent's whole size.
     */
    public long getSelectedSize(Priority[] priorities) {
        long sumSize = 0;
        if (handle == null) {
            return 0;
        }
        TorrentInfo torrentInfo = handle.torrentFile();
        if (torrentInfo != null) {
            FileStorage fileStorage = torrentInfo.files();
            if (priorities != null && priorities.length == torrentInfo.numFiles()) {
                for (int i = 0; i < priorities.length; i++) {
                    Priority priority = priorities[i];
                    if (priority != Priority.IGNORE) {
                        sumSize += fileStorage.fileSize(i);
                    }
                }
            } else {
                return torrentInfo.totalSize();
            }
        }
        return sumSize;
    }

    /**
     * Divides all-time upload by all-time download. If the recorded download is under 1% of
     * totalDone, totalDone is used instead. Example: totalDone 1,000,000 and download 5,000 (under
     * 10,000) make the divisor 1,000,000, and an upload of 500,000 gives 0.5. The ratio is capped
     * at 9999, and zero download with a nonzero upload also returns 9999.
     */
    public double getShareRatio() {
        if (handle != null && handle.isValid()) {
            long uploads = getAllTimeUpload();
            long realDownload = getAllTimeDownload();
            TorrentStatus status = handle.status();
            long downloads = status.totalDone();
            if (realDownload < (0.01 * downloads)) {
                realDownload = downloads;
            }
            if (realDownload == 0) {
                return uploads == 0 ? 0 : 9999.0;
            } else {
                double ratio = uploads / (double) realDownload;
                ratio = Math.min(ratio, 9999.0);
                return ratio;
            }
        }
        return 0.0;
    }

    public int getNumPeers() {
        if (handle != null && handle.isValid()) {
            TorrentStatus status = handle.status();
            return status.numPeers();
        }
        return 0;
    }

    public int getNumSeeds() {
        if (handle != null && handle.isValid()) {
            TorrentStatus status = handle.status();
            return status.numSeeds();
        }
        return 0;
    }

    public long getActiveSeconds() {
        if (handle != null && handle.isValid()) {
            TorrentStatus status = handle.status();
            return status.activeDuration() / 1000;
        }
        return 0;
    }

    /**
     * Returns 0 when the task is not downloading or nothing is left, and -1 when the payload rate
     * is zero. Otherwise it returns the bytes left divided by the rate with integer division.
     * Example: total 10,000,000, progress 4,000,000 and rate 200,000 give 30.
     */
    public long getEta(long progress, long total) {
        if (handle != null && handle.isValid() && info.isDownloading()) {
            TorrentStatus status = handle.status();
            long left = total - progress;
            long rate = status.downloadPayloadRate();
            if (left <= 0) {
                return 0;
            } else if (rate <= 0) {
                return -1;
            }
            return left / rate;
        }
        return 0;
    }

    /**
     * If the bulk priority call throws, asks for each file's priority in turn. The fallback needs
     * a non-null handle with metadata, or its own exception reaches the caller.
     */
    public final Priority[] getFilePriorities() {
        Priority[] priorities;
        try {
            priorities = handle.filePriorities();
        } catch (Throwable e) {
            TorrentInfo torrentInfo = handle.torrentFile();
            int fileCount = torrentInfo.numFiles();
            priorities = new Priority[fileCount];
            for (int i = 0; i < fileCount; i++) {
                priorities[i] = handle.filePriority(i);
            }
        }
        return priorities;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    /**
     * The rate is reported only when stopped is false and isStopped() is false. With stopped
     * false, isWaiting(false) is always false, so the third test never blocks.
     */
    public long getDownloadRate(boolean stopped) {
        if (handle != null && handle.isValid()) {
            if (!stopped && !isStopped() && !isWaiting(stopped)) {
                TorrentStatus status = handle.status();
                return status.downloadPayloadRate();
            }
        }
        return 0L;
    }

    public void refreshState() {
        // Saves the current status code to the database row keyed by info's key.
        DownloadManager.getInstance().getDatabase().updateStatus(info.getKey(), info.getStatus());
    }

    /**
     * Merges urls into the handle's tracker list, falling back to the torrent file's trackers when
     * the handle returns none. Existing entries keep their order. A URL is appended only if no
     * exact string match is already present, and because the map is updated as URLs are added,
     * repeats inside urls are skipped too. Example: existing {a, b} with urls {b, c, c} gives {a,
     * b, c}. The result is mirrored into info's Torrent, with errors ignored, then set on the
     * handle and saved as resume data. Null or empty urls do nothing.
     */
    public void updateTrackers(String[] urls) {
        if (urls != null && urls.length != 0) {
            announce_entry_vector entryVector = handle.swig().trackers();
            if (entryVector == null) {
                entryVector = handle.torrentFile().swig().trackers();
            }
            announce_entry_vector out;
            Map<String, announce_entry> map;
            if (entryVector != null) {
                int last = (int) entryVector.size();
                int newSize = last + urls.length;
                out = new announce_entry_vector();
                map = new HashMap<>(newSize);
                for (int i = 0; i < entryVector.size(); i++) {
                    announce_entry announceEntry = entryVector.get(i);
                    map.put(Vectors.byte_vector2ascii(announceEntry.get_url()), announceEntry);
                    out.push_back(announceEntry);
                }

            } else {
                out = new announce_entry_vector();
                map = new HashMap<>(urls.length);
            }

            // The map is keyed by the ASCII form of each existing URL, so the check compares exact
            // strings, case included.
            for (String url : urls) {
                if (!map.containsKey(url)) {
                    announce_entry announceEntry = new announce_entry(Vectors.ascii2byte_vector(url));
                    out.push_back(announceEntry);
                    map.put(url, announceEntry);
                }
            }
            map.clear();

            try {
                List<Tracker> trackers = new ArrayList<>();
                for (int i = 0; i < out.size(); i++) {
                    trackers.add(new Tracker(out.get(i)));
                }
                info.getTorrent().setTrackers(trackers.toArray(new Tracker[0]));
                trackers.clear();
            } catch (Throwable e) {
            }
            // Replaces the full list on the handle, and then requests resume data so the merged
            // list is persisted.
            handle.swig().replace_trackers(out);
            handle.saveResumeData();
        }
    }

    /**
     * Clears the four pending flags first. With auto set and a torrent that is seeding, it resumes
     * without a forced save before starting the forced recheck.
     */
    public void recheck(boolean auto) {
        if (handle != null && handle.isValid()) {
            resetFlags();
            if (auto) {
                if (AppUtils.isSeeding(handle.status())) {
                    resume(false);
                }
            }
            handle.forceRecheck();
        }
    }

    /**
     * True only when the argument is true and the task is not stopped.
     */
    public boolean isWaiting(boolean mFinish) {
        return mFinish && !isStopped();
    }

    /**
     * A null handle, a seeding torrent (read with a forced status refresh), a paused session or an
     * unstarted session all count as stopped. A non-null but invalid handle counts as stopped only
     * through the session checks.
     */
    public boolean isStopped() {
        if (handle == null || (handle.isValid() && AppUtils.isSeeding(handle.status(true)))
                || session.isPaused() || !session.isStarted()) {
            return true;
        }
        return false;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * False when there is no valid handle. Otherwise the comparison is left to
     * AppUtils.hasFileStateChanged.
     */
    public boolean hasFileChanges(long[] progress, Priority[] priorities) {
        return handle != null && handle.isValid() && AppUtils.hasFileStateChanged(handle, progress, priorities, false);
    }

    public boolean isLimitsChanged() {
        return limitsChanged;
    }

    public boolean isStalled() {
        return stalled;
    }

    public boolean isSeeding() {
        return seeding;
    }

    public boolean isRecheckPending() {
        return recheckPending;
    }

    public boolean isResumePending() {
        return resumePending;
    }

    public boolean isSaveResumePending() {
        return saveResumePending;
    }

    public boolean isCheckPending() {
        return checkPending;
    }

    public boolean isFileSelectionChanged() {
        return fileSelectionChanged;
    }

    /**
     * An entry whose conversion throws stays null in the result, so the array length always equals
     * the source size.
     */
    public Tracker[] toTrackers(announce_entry_vector source) {
        int size = (int) source.size();
        Tracker[] trackers = new Tracker[size];
        for (int i = 0; i < size; i++) {
            try {
                announce_entry vector_trackers = source.get(i);
                trackers[i] = new Tracker(vector_trackers);
            } catch (Exception e) {
            }
        }
        return trackers;
    }

    public String getSavePath() {
        return info.getKey();
    }

    public long getAllTimeUpload() {
        if (handle != null && handle.isValid()) {
            return handle.status().allTimeUpload();
        }
        return 0L;
    }

    /**
     * Both branches lead to the same result: the upload rate is returned exactly when isStopped()
     * is false, whatever the argument is. With stopped true, isWaiting(true) already requires not
     * stopped.
     */
    public long getUploadRate(boolean stopped) {
        if (handle != null && handle.isValid()) {
            if (!stopped || isWaiting(stopped)) {
                if (!isStopped()) {
                    TorrentStatus status = handle.status();
                    return status.uploadPayloadRate();
                }
            }
        }
        return 0L;
    }

    public long getAllTimeDownload() {
        if (handle != null && handle.isValid()) {
            return handle.status().allTimeDownload();
        }
        return 0L;
    }

    public int getListedSeeds() {
        if (handle != null && handle.isValid()) {
            TorrentStatus status = handle.status();
            return status.listSeeds();
        }
        return 0;
    }

    /**
     * Rebuilds the file array when it is missing or its length differs from progress. Otherwise it
     * updates each existing TorrentFile's completed length in place by index. progress must not be
     * null.
     */
    public final void applyFileProgress(Torrent taskTorrent, long[] progress) {
        if (taskTorrent.getFiles() == null
                || taskTorrent.getFiles().length != progress.length) {
            taskTorrent.setFiles(buildTorrentFiles(progress));
        } else {
            for (int i = 0; i < taskTorrent.getFiles().length; i++) {
                taskTorrent.getFiles()[i].setCompletedLength(progress[i]);
            }
        }
    }

    /**
     * Whether the pausing (133), stopping (136), finishing (134) and verifying (137) states were
     * already reported for this task, so that each is shown once.
     */
    public volatile boolean pausing = false;
    public volatile boolean stopping = false;
    public volatile boolean finishing = false;
    public volatile boolean verifying = false;

    public boolean isPausing() {
        return pausing;
    }

    public void setPausing(boolean pausing) {
        this.pausing = pausing;
    }

    public boolean isStopping() {
        return stopping;
    }

    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    public boolean isFinishing() {
        return finishing;
    }

    public void setFinishing(boolean finishing) {
        this.finishing = finishing;
    }

    public boolean isVerifying() {
        return verifying;
    }

    public void setVerifying(boolean verifying) {
        this.verifying = verifying;
    }

    /** Whether this torrent has received any payload yet. */
    public boolean isDownloadStarted() {
        return getAllTimeDownload() > 0;
    }

    public void setFileSelectionChanged(boolean selectionChanged) {
        fileSelectionChanged = selectionChanged;
    }

    public TorrentTask setAutoStart(boolean mAutoStart) {
        info.getTorrent().setFinished(mAutoStart);
        return this;
    }

    public void setRecheckPending(boolean pending) {
        recheckPending = pending;
    }

    public void setResumePending(boolean pending) {
        resumePending = pending;
    }

    public void setSaveResumePending(boolean pending) {
        saveResumePending = pending;
    }

    public void setCheckPending(boolean pending) {
        checkPending = pending;
    }

    public void setLimitsChanged(boolean changed) {
        limitsChanged = changed;
    }

    /**
     * Copies fields from sourceInfo into this task's own info object rather than replacing the
     * reference, since info is final.
     */
    public void updateInfo(DownloadInfo sourceInfo) {
        info.copyFrom(sourceInfo, false);
    }

    /**
     * Values from 8 up to 10239 are multiplied by 1024 before being passed to the handle, so 512
     * becomes 524,288. Anything outside that range, such as 5 or 10240, sets 0, which libtorrent
     * treats as no limit.
     */
    public void setDownloadLimit(int speed) {
        if (handle != null && handle.isValid()) {
            if (speed >= 8 && speed < 10 * 1024) {
                handle.setDownloadLimit(speed * 1024);
            } else {
                handle.setDownloadLimit(0);
            }

        }
    }

    /**
     * Clears only the check, resume, save-resume and recheck flags. limitsChanged,
     * fileSelectionChanged, stalled and the state-report flags are left as they are.
     */
    public void resetFlags() {
        setCheckPending(false);
        setResumePending(false);
        setSaveResumePending(false);
        setRecheckPending(false);
    }

    /**
     * Unlike updateTrackers, this replaces the handle's whole tracker list with the stored URLs.
     * It drops blanks and the markers REMOVE and ADD (in any case), and keeps only the first of
     * exact duplicates. The stored URL list is then set to null, so a second call returns early at
     * the null check. The new list is mirrored into info's Torrent, with errors ignored, set on
     * the handle and saved as resume data.
     */
    public void replaceTrackers() {
        String[] trackers = info.getTorrent().getTrackerUrls();
        if (handle == null || trackers == null || !handle.isValid()) {
            return;
        }

        List<String> filtered = new ArrayList<>();
        for (String tracker : trackers) {
            if (!AppUtils.isBlank(tracker)
                    && !tracker.equalsIgnoreCase("REMOVE")
                    && !tracker.equalsIgnoreCase("ADD")
                    && !filtered.contains(tracker)) {
                // look for duplicates
                filtered.add(tracker);
            }
        }
        info.getTorrent().setTrackerUrls(null);

        List<AnnounceEntry> trackerList = new ArrayList<>(filtered.size());
        for (String str : filtered) {
            trackerList.add(new AnnounceEntry(str));
        }

        try {
            List<Tracker> trackers1 = new ArrayList<>();
            for (AnnounceEntry entry : trackerList) {
                trackers1.add(new Tracker(entry.swig()));
            }
            info.getTorrent().setTrackers(trackers1.toArray(new Tracker[0]));
            trackers1.clear();
        } catch (Throwable e) {
        }

        handle.replaceTrackers(trackerList);
        handle.saveResumeData();
    }

    /**
     * Returns whether a reannounce was actually issued to the trackers.
     */
    public boolean reannounce() {
        if (handle != null && handle.isValid()) {
            handle.forceReannounce();
            return true;
        }
        return false;
    }

    /**
     * Unless forced, allows one request per 10,000 ms. With the last request at t=0, a call at
     * t=4000 returns false and one at t=12000 goes ahead. lastSaveTime is updated before the
     * handle check, so a call with an invalid handle still restarts the window. True only means a
     * request was issued; the data arrives later as a SaveResumeDataAlert.
     */
    public boolean saveResumeData(boolean force) {
        long currentTime = System.currentTimeMillis();
        long timer = currentTime - lastSaveTime;
        if (!force && timer < 10000) {
            return false;
        }
        lastSaveTime = currentTime;
        try {
            if (handle != null && handle.isValid()) {
                handle.saveResumeData();
                return true;
            }
        } catch (Exception e) {
            String TAG = "Error triggering resume data of " + info.getTorrentSummary() + ":";
            Log.getStackTraceString(e);
        }
        return false;
    }

    /**
     * Handles the alert that a save request produces. It updates info's database row, then turns
     * the alert's add_torrent_params into resume data, bencodes it and writes the bytes to a
     * StorageFile named by the torrent's base name. Any error is swallowed, and nothing is written
     * without a valid handle.
     */
    public void onSaveResumeData(SaveResumeDataAlert aler) {
        try {
            if (handle != null && handle.isValid()) {
                DownloadManager.getInstance().getDatabase().update(info);
                StorageFile storageFile = new StorageFile(info.getTorrent().getBaseName());
                add_torrent_params resumeParams = aler.params().swig();
                entry entry = add_torrent_params.write_resume_data(resumeParams);
                byte_vector byte_vector = entry.bencode();
                byte[] bytes = Vectors.byte_vector2bytes(byte_vector);
                storageFile.writeBytes(bytes);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The new flags equal the old ones without AUTO_MANAGED, and the mask old|new equals the old
     * flags. So every set flag stays set except AUTO_MANAGED, which is cleared and keeps the
     * session's queue from pausing the torrent on its own. Then it resumes and, when checkFiles is
     * set and metadata exists, forces a resume data save.
     */
    public void resume(boolean checkFiles) {
        if (handle != null && handle.isValid()) {
            torrent_flags_t oldTorrentFlags = handle.flags();
            torrent_flags_t newTorrentFlags = oldTorrentFlags.and_(TorrentFlags.AUTO_MANAGED.inv());
            handle.setFlags(newTorrentFlags, oldTorrentFlags.or_(newTorrentFlags));
            handle.resume();

            TorrentStatus status = handle.status(true);
            if (checkFiles && status.hasMetadata()) {
                saveResumeData(true);
            }
        }
    }

    /**
     * With deleteFile, the session also deletes the downloaded data. Without a valid handle
     * nothing happens.
     */
    public void remove(boolean deleteFile) {
        if (handle != null && handle.isValid()) {
            if (deleteFile) {
                session.remove(handle, SessionHandle.DELETE_FILES);
            } else {
                session.remove(handle);
            }
        }
    }

    /**
     * Clears AUTO_MANAGED the same way as resume(), so the session's queue does not restart the
     * torrent, then pauses it. Returns true only if metadata exists and the forced save request
     * was issued. A magnet link still fetching metadata returns false.
     */
    public boolean pause() {
        if (handle != null && handle.isValid()) {
            torrent_flags_t oldTorrentFlags = handle.flags();
            torrent_flags_t newTorrentFlags = oldTorrentFlags.and_(TorrentFlags.AUTO_MANAGED.inv());
            handle.setFlags(newTorrentFlags, oldTorrentFlags.or_(newTorrentFlags));
            handle.pause();
            TorrentStatus paused = handle.status(true);
            boolean resume = paused.hasMetadata();
            if (resume) {
                return saveResumeData(true);
            }
        }
        return false;
    }

    /**
     * Passes null priorities, so the full update reads them from the handle.
     */
    public synchronized void update(boolean mForce) {
        update(mForce, null);
    }

    /**
     * The central refresh. It is synchronized, so refreshes of one task never overlap. Any
     * exception is swallowed and leaves info partly updated.
     */
    public synchronized void update(boolean mForce, Priority[] priorities) {
        try {
            // With nothing to read from, or with the download already completed, only the progress
            // is reset to 0.
            if (info == null || info.getTorrent() == null || handle == null || !handle.isValid() || info.isCompletedState()) {
                if (info != null && info.getTorrent() != null) {
                    info.getTorrent().setProgress(0.0F);
                }
                return;
            }
            // A non-forced update of a torrent marked finished stops here.
            if (!mForce && info.getTorrent().isFinished()) {
                info.getTorrent().setProgress(0.0F);
                return;
            }

            int seeds = getNumSeeds();
            int listedSeeds;
            int peers = getNumPeers();
            int listedPeers;
            // Bytes completed per file, indexed the same way as the priorities below.
            long[] progress = handle.fileProgress();

            // Priorities passed in by the caller avoid another query to the handle.
            Priority[] currentPriorities = (priorities == null) ? getFilePriorities() : priorities;
            boolean stateChanged = hasFileChanges(progress, currentPriorities);
            // True only when the file state changed and the task is not stopped.
            boolean finishedDownload = isWaiting(stateChanged);
            long selectedSize = getSelectedSize(currentPriorities);
            // The first matching branch picks the status, so the order matters. If no branch
            // matches, for example a torrent neither downloading nor checking with peers above 0
            // and no changes, the status is left as it was.
            if (!mForce) {
                TorrentStatus status = handle.status();
                TorrentStatus.State state = status.state();
                if (state == TorrentStatus.State.CHECKING_FILES) {
                    info.getTorrent().setProgress(handle.status().progress());
                    info.setStatus(133);
                } else {
                    info.resetRetries().getTorrent().setProgress(0.0F);
                    // While metadata is still being fetched, only the trackers and peers are
                    // refreshed. Sizes, rates and progress are skipped because of the early
                    // return.
                    if (state == TorrentStatus.State.DOWNLOADING_METADATA) {
                        info.setStatus(134);
                        applyTrackers(info.getTorrent());
                        computeProgress(seeds);
                        return;
                    } else if (finishedDownload) {
                        info.setStatus(135);
                    } else if (stateChanged) {
                        info.setStatus(105);
                    } else if (state == TorrentStatus.State.CHECKING_RESUME_DATA) {
                        info.setStatus(133);
                    } else if (state == TorrentStatus.State.DOWNLOADING) {
                        info.setStatus(104);
                    } else if (peers <= 0) {
                        info.setStatus(137);
                    }
                }
            } else {
                info.getTorrent().setProgress(0.0F);
            }

            info.setTotalSize(selectedSize);
            info.setSpeed(getDownloadRate(stateChanged));
            // Set only on the first update that reaches this point.
            if (info.getTimestamp() <= 0) {
                info.setTimestamp(System.currentTimeMillis());
            }
            // The finish time is recorded once, on the first update that sees a state change.
            if (stateChanged || finishedDownload) {
                if (info.getFinishTime() <= 0) {
                    info.setFinishTime(System.currentTimeMillis());
                }
            }
            TorrentInfo torrentInfo = handle.torrentFile();
            String name;
            if (torrentInfo != null) {
                name = torrentInfo.name();
                if (info.getTorrent().getComment() == null) {
                    info.getTorrent().setComment(torrentInfo.comment());
                }
                if (info.getTorrent().getTotalSize() <= 0) {
                    info.getTorrent().setTotalSize(torrentInfo.creationDate() * 1000L);
                }
                info.getTorrent().setTotalPieces(torrentInfo.numPieces());
                info.getTorrent().setTotalBytes(torrentInfo.pieceLength());
            } else {
                name = handle.name();
            }
            // The name comes from the metadata when it exists, otherwise from the handle. Blank
            // names and magnet URIs are never stored as the file name.
            if (!AppUtils.isBlank(name) && !name.toLowerCase().startsWith("magnet:?")) {
                info.setFileName(name);
            }
            info.getTorrent().setDownloadRate(getDownloadRate(stateChanged));
            info.getTorrent().setUploadRate((getUploadRate(stateChanged)));
            info.getTorrent().setTotalDownloaded(getAllTimeUpload());
            listedPeers = getListedPeers();
            listedSeeds = getListedSeeds();
            // The larger of the connected and listed counts is used, so a 0 from either source
            // does not hide the other.
            int totalSeeds = Math.max(seeds, listedSeeds);
            int totalPeers = Math.max(peers, listedPeers);
            info.getTorrent().setBytesLeft(totalPeers);
            info.getTorrent().setTotalWasted(totalSeeds);
            info.getTorrent().setTotalWanted(peers);
            info.getTorrent().setTotalDone(seeds);
            info.getTorrent().setShareRatio(getShareRatio());
            info.getTorrent().setTimeElapsed(getActiveSeconds());
            info.getTorrent().setBytesDone(getSeedingSeconds());
            info.getTorrent().setDonePieces(getPieceCount());
            applyTrackers(info.getTorrent());
            // The result of computeProgress, which is either the seed count or a sum of seed peer
            // progress, is stored as availability.
            double averageProgress = computeProgress(seeds);
            info.getTorrent().setAvailability(averageProgress);

            // If the selected progress reads 0 or less while info already records downloaded
            // bytes, the method returns here. The stored value and per-file progress then keep
            // their earlier numbers instead of being reset.
            long progactual = getSelectedProgress(progress, currentPriorities);
            if (progactual <= 0 && info.getDownloadedBytes() != 0) {
                return;
            }
            // The downloaded byte count is left unchanged while the status is 133 or 136.
            if (info.getStatus() != 133 && info.getStatus() != 136) {
                info.setDownloaded(progactual);
            }
            applyFileProgress(info.getTorrent(), progress);
            // The ETA uses the downloaded bytes just stored against the selected size, so ignored
            // files do not count.
            long currentEta = getEta(info.getDownloadedBytes(), selectedSize);
            info.getTorrent().setTotalUploaded(currentEta);
        } catch (Throwable error) {

        }
    }

    public void setHandle(TorrentHandle handle1) {
        handle = handle1;
    }

    /**
     * Without a valid handle, or with peer info turned off in settings, returns the seeds
     * argument. Otherwise it queries the connected peers and stores them on info's Torrent,
     * leaving null any entry whose conversion throws. It returns the sum of the progress of the
     * seed peers. Example: seeds at 1.0 and 1.0 plus a non-seed at 0.4 give 2.0. With no connected
     * peers it returns seeds.
     */
    public double computeProgress(int seeds) {
        if (handle != null && handle.isValid() && DownloadUtils.getSettings(this.context).isPeerInfoEnabled()) {
            peer_info_vector peersVector = new peer_info_vector();
            handle.swig().get_peer_info(peersVector);
            int peersSize = (int) peersVector.size();
            double speed = 0.0f;
            float value;
            if (peersSize > 0) {

                Peer[] peers = new Peer[peersSize];
                float maxProgress = 0;
                for (int i = 0; i < peersSize; i++) {
                    try {
                        peer_info peerInfo = peersVector.get(i);
                        peers[i] = new Peer(peerInfo);
                        if (peers[i].isSeed()) {
                            value = peers[i].getProgress();
                            speed += value;
                        } else {
                            if (peers[i].getProgress() > maxProgress) {
                                maxProgress = peers[i].getProgress();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                info.getTorrent().setPeers(peers);
            } else {
                speed = seeds;
            }

            return speed;
        }
        return seeds;
    }

    public void setStalled(boolean isStalled) {
        this.stalled = isStalled;
    }

    /**
     * Rebuilds the tracker array when it is missing or its size differs from the handle's list.
     * Otherwise it refreshes each entry's status in place by index, which relies on both lists
     * having the same order. The handle must be non-null.
     */
    public final void applyTrackers(Torrent taskTorrent) {
        announce_entry_vector entries = handle.swig().trackers();
        if (taskTorrent.getTrackers() == null
                || taskTorrent.getTrackers().length != entries.size()) {
            taskTorrent.setTrackers(toTrackers(entries));
        } else {
            for (int i = 0; i < taskTorrent.getTrackers().length; i++) {
                taskTorrent.getTrackers()[i].updateStatus(entries.get(i));
            }
        }
    }

    /**
     * Values from 1 up to 10239 are multiplied by 1024, so 100 becomes 102,400. Other values,
     * including 0, set 0, which libtorrent treats as no limit. The lower bound here is 1, while
     * setDownloadLimit uses 8.
     */
    public void setUploadLimit(int limit) {
        if (handle != null && handle.isValid()) {
            if (limit >= 1 && limit < 10 * 1024) {
                handle.setUploadLimit(limit * 1024);
            } else {
                handle.setUploadLimit(0);
            }
        }
    }

    public void setSeeding(boolean seeding) {
        this.seeding = seeding;
    }

    public void setName(String info) {
        this.info.getTorrent().setHash(info);
    }
}
