/*
 * Looks at the link the user entered and, when it names a local .torrent file or a magnet URI,
 * turns the shared owner.info into a torrent download before onFinish runs. A file path gets its
 * hash from the torrent file itself, while a magnet link is handed to prepareTorrent; both set the
 * folder and show it in locationInput. An info that is already a torrent but lacks a summary is
 * prepared again from a magnet link. Every failure is swallowed, so the info is left as far as it
 * got.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.net.Uri;

import com.aspsine.multithreaddownload.Torrent;
import com.frostwire.jlibtorrent.TorrentInfo;

import app.download.DialogTask;
import app.download.DownloadUtils;
import app.download.StorageFile;

public class TorrentLinkTask extends DialogTask {
    public final DownloadClickListener owner;
    public final String url;
    public final Runnable onFinish;

    public TorrentLinkTask(final DownloadClickListener owner, final Activity activity, String url, Runnable onFinish) {
        super(activity);
        this.owner = owner;
        this.url = url;
        this.onFinish = onFinish;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Nothing is changed while the link field is blank.
            if (!DownloadUtils.isBlank(owner.linkInput.getText())) {
                if (!owner.info.isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
                    StorageFile file = new StorageFile(url);
                    // An existing regular file is treated as a local torrent file; anything else
                    // is parsed as a URI.
                    if (file.exists() && file.isFile()) {
                        if (file.getName().toLowerCase().endsWith(".torrent")) {
                            owner.info.setUrl(url);
                            Torrent torrent = new com.aspsine.multithreaddownload.Torrent();
                            torrent.setActive(DownloadUtils.getSettings(owner.downloader.getApplicationContext()).isSequentialDownload());
                            // The folder is resolved from owner.builder with 8 as an argument and
                            // echoed into the location field without going through the normal edit
                            // path.
                            owner.info.setFolder(DownloadUtils.resolvePath(owner.downloader.getApplicationContext(), owner.builder.toString(), 8, false));
                            owner.locationInput.setTextProgrammatically(owner.info.getFolder());
                            owner.info.setTorrent(torrent);
                            TorrentInfo info = new TorrentInfo(file.getFile());
                            // The hash is set only for a valid torrent file; an invalid one still
                            // leaves a torrent attached, but without a hash.
                            if (info.isValid())
                                torrent.setHash(info.infoHash().toString());
                        }
                    } else {
                        Uri r = Uri.parse(url);
                        // The scheme check ignores case, so "MAGNET:?xt=..." is accepted while an
                        // http link leaves the info untouched.
                        if (r != null && r.getScheme() != null && r.getScheme().equalsIgnoreCase("magnet")) {
                            owner.info.setUrl(url);
                            Torrent torrent = new com.aspsine.multithreaddownload.Torrent();
                            torrent.setActive(DownloadUtils.getSettings(owner.downloader.getApplicationContext()).isSequentialDownload());
                            owner.info.setFolder(DownloadUtils.resolvePath(owner.downloader.getApplicationContext(), owner.builder.toString(), 8, false));
                            owner.locationInput.setTextProgrammatically(owner.info.getFolder());
                            owner.info.setTorrent(torrent);
                            DownloadUtils.prepareTorrent(owner.info);
                        }
                    }
                } else if (owner.info.isTorrentInfo() && DownloadUtils.isEmpty(owner.info.getTorrentSummary())) {
                    Uri r = Uri.parse(url);
                    if (r != null && r.getScheme() != null && r.getScheme().equalsIgnoreCase("magnet")) {
                        owner.info.setUrl(url);
                        DownloadUtils.prepareTorrent(owner.info);
                    }
                }
            }
        } catch (Throwable e) {
            // a link that cannot be read leaves the download info unchanged
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Because doInBackground catches every Throwable, it returns normally, so onFinish runs
        // after every attempt, whether or not a torrent was recognised.
        onFinish.run();
    }
}
