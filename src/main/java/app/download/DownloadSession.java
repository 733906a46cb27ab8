/*
 * Contract for a torrent session that reports paused and started state and removes torrent
 * handles, optionally with remove flags.
 */
package app.download;

import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.swig.remove_flags_t;

public interface DownloadSession {
     boolean isPaused();

    boolean isStarted();

    void remove(TorrentHandle torrentHandle);

    void remove(TorrentHandle torrentHandle, remove_flags_t flags);
}
