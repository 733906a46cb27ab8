package app.download;

import com.frostwire.jlibtorrent.TorrentInfo;

/**
 * Receives the outcome of fetching a torrent's metadata (from a .torrent file, a torrent URL or a
 * magnet link). The fetcher checks isCancelled while it works and stops once it is set.
 */
public abstract class FetchCallback implements CancelSignal {

    public enum Status {
        SUCCESS, FAILURE
    }

    private volatile boolean cancelled;

    public FetchCallback() {
    }

    /**
     * @param url      the link or file the metadata came from
     * @param hash     the torrent's info hash (empty when unknown)
     * @param info     the parsed metadata, null on failure
     * @param name     the torrent's name (or the file's name)
     * @param size     total size of the torrent's files
     * @param trackers the trackers found, null when none
     * @param status   SUCCESS or FAILURE
     * @param error    message to show on FAILURE
     */
    public abstract void onResult(String url, String hash, TorrentInfo info, String name, long size, String[] trackers, Status status, String error);

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
