package idm.internet.download.manager;

import android.app.Activity;
import android.net.Uri;

import com.aspsine.multithreaddownload.Torrent;
import com.frostwire.jlibtorrent.TorrentInfo;

import app.download.DialogTask;
import app.download.DownloadUtils;
import app.download.StorageFile;

/**
 * Checks whether the entered URL is a local .torrent file or a magnet link and, if so, turns the
 * pending download into a torrent before running the completion callback.
 */
public class DialogTorrentLinkTask extends DialogTask {

    public final DownloadDialogClickListener listener;
    public final String url;
    public final Runnable onComplete;

    public DialogTorrentLinkTask(DownloadDialogClickListener listener, Activity activity, String url, Runnable onComplete) {
        super(activity);
        this.listener = listener;
        this.url = url;
        this.onComplete = onComplete;
    }

    /**
     * Any failure is swallowed, so a bad path or malformed torrent simply leaves the download as
     * an ordinary one.
     */
    @Override
    public Void doInBackground() throws Throwable {
        // A null URL throws here as well, is caught below, and leaves the download unchanged.
        try {
            // Skipped for an empty URL, for info already marked as torrent, or when torrent
            // support is unavailable.
            if (url.length() > 0 && !listener.downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {

                StorageFile file = new StorageFile(url);
                if (file.exists() && file.isFile()) {
                    // An existing file that does not end in .torrent, checked case-insensitively,
                    // is left untouched.
                    if (file.getName().toLowerCase().endsWith(".torrent")) {
                        listener.downloadInfo.setUrl(url);
                        Torrent torrent = new Torrent();
                        // The torrent's active flag follows the sequential-download setting.
                        torrent.setActive(DownloadUtils.getAppSettings(listener.activity.getApplicationContext()).isSequentialDownload());

                        // The folder is recomputed from the listener's builder and shown in the
                        // location field.
                        listener.downloadInfo.setFolder(DownloadUtils.resolvePath(listener.activity.getApplicationContext(),
                                listener.builder.toString(), 8, false));
                        listener.locationInput.setTextProgrammatically(listener.downloadInfo.getFolder());

                        listener.downloadInfo.setTorrent(torrent);

                        // The torrent is attached before parsing. If the file fails to parse or
                        // throws, the info keeps that torrent with no hash.
                        TorrentInfo info = new TorrentInfo(file.getFile());
                        // The info hash is set only when the file parses as a valid torrent;
                        // otherwise the torrent keeps no hash.
                        if (info.isValid()) {
                            torrent.setHash(info.infoHash().toString());
                        }
                    }
                } else {
                    // A path that is not an existing file is tried as a URI; only the magnet
                    // scheme, in any case, is accepted.
                    Uri uri = Uri.parse(url);
                    // Uri.parse can give a null or schemeless result, and both are skipped.
                    if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
                        listener.downloadInfo.setUrl(url);
                        Torrent torrent = new Torrent();
                        torrent.setActive(DownloadUtils.getAppSettings(listener.activity.getApplicationContext()).isSequentialDownload());

                        listener.downloadInfo.setFolder(DownloadUtils.resolvePath(listener.activity.getApplicationContext(),
                                listener.builder.toString(), 8, false));
                        listener.locationInput.setTextProgrammatically(listener.downloadInfo.getFolder());

                        listener.downloadInfo.setTorrent(torrent);

                        // Unlike the file branch, a magnet link fills the torrent from the link
                        // right away.
                        DownloadUtils.prepareTorrent(listener.downloadInfo);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs after the work whether or not the URL was recognized.
        onComplete.run();
    }
}
