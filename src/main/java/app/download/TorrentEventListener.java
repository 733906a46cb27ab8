/*
 * Declares callbacks for torrent task lifecycle, progress, state, error and message events,
 * DownloadInfo updates, and session errors and stops. It also declares three queries the
 * implementer answers: whether data usage has exceeded the limit in the current session, whether
 * the battery is low, and which jlibtorrent ip_filter applies.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.frostwire.jlibtorrent.swig.ip_filter;

public interface TorrentEventListener {

    void onTorrentError(TorrentTask task, DownloadError code);
    void onTorrentAdded(TorrentTask task);
    void onTorrentAutoManaged(TorrentTask task, boolean auto);
    void onTorrentComplete(TorrentTask task);
    void onTorrentFinished(TorrentTask task);
    void onTorrentMessage(TorrentTask task, String level, String message);
    void onTorrentMoving(TorrentTask task);
    void onTorrentProgress(TorrentTask task, float progressPercent);
    void onDownloadInfoUpdated(DownloadInfo downloadInfo, boolean completed);
    void onTorrentRemoved(TorrentTask torrentTask);
    void onTorrentResumed(TorrentTask task);
    void onSessionError(String error);
    void onSessionStopped();
    void onTorrentSeedingChanged(TorrentTask task, boolean seeding);
    void onTorrentChecking(TorrentTask task);
    void onTorrentStateChanged(TorrentTask task, boolean seeding);
    void onTorrentStopped(TorrentTask task);

    boolean isDataUsageExceededLimitInCurrentSession();
    boolean isLowBattery(Context context);
    ip_filter getIpFilter();
}
