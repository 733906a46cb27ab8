/*
 * Fills the download dialog with a successful fetch result, run through the handler by
 * DownloadFetchCallback. It resets the shared download info and writes the fetched URL, trackers,
 * hash and size into it. It then shows either torrent details or a plain size line, hides progress
 * and error, disables the file name and relabels the dialog buttons. Nothing happens if the dialog
 * is null or no longer showing, and any exception is swallowed, leaving the dialog as far as the
 * updates got.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;

import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.TorrentInfo;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class ShowDetailsTask implements Runnable {
    public final DownloadFetchCallback fetchCallback;
    public final String url;
    public final String[] trackers;
    public final String hash;
    public final long size;
    public final TorrentInfo torrentInfo;
    public final String fileName;

    public ShowDetailsTask(DownloadFetchCallback fetchCallback, String url, String[] trackers, String hash, long size,
                           TorrentInfo torrentInfo, String fileName) {
        super();
        this.fetchCallback = fetchCallback;
        this.url = url;
        this.trackers = trackers;
        this.hash = hash;
        this.size = size;
        this.torrentInfo = torrentInfo;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try {
            // The task runs after the fetch completes; if the dialog is null or closed by then, no
            // field or view is touched.
            if (fetchCallback.dialog != null && fetchCallback.dialog.isShowing()) {
                fetchCallback.info.resetDownload(true, false);
                fetchCallback.linkField.setEnabled(true);
                fetchCallback.refererField.setEnabled(true);
                fetchCallback.info.setUrl(url);
                fetchCallback.linkField.setTextProgrammatically(url);
                fetchCallback.info.setFetchedTrackerUrls(trackers);
                // A hash set before the fetch is kept; the fetched hash only fills an empty one.
                if (DownloadUtils.isEmpty(fetchCallback.info.getTorrent().getHash())) {
                    fetchCallback.info.getTorrent().setHash(hash);
                }
                fetchCallback.info.setStrict(true);
                fetchCallback.info.setResumable(true);
                // A size of zero or less keeps whatever total size the info already holds, and the
                // non-torrent branch below then shows that value.
                if (size > 0) {
                    fetchCallback.info.setTotalSize(size);
                }
                fetchCallback.info.setRangeSupported(true);
                // After this clear the list is empty, so the showFileInfo call below always
                // receives null for the thread info.
                fetchCallback.threadInfos.clear();
                // A valid torrent shows the details and files buttons and copies its files and
                // trackers into the info.
                if (torrentInfo != null && torrentInfo.isValid()) {
                    fetchCallback.detailsButton.setVisibility(View.VISIBLE);
                    fetchCallback.filesButton.setVisibility(View.VISIBLE);
                    // Both sides of each slash come from the same torrent value, so a torrent with
                    // 3 files reads 3/3.
                    fetchCallback.sizeView.setText(Html.fromHtml(
                            fetchCallback.downloader.getString(R.string.files) + ": <b>" + torrentInfo.numFiles() + "/" + torrentInfo.numFiles() + "</b><br />"
                                    + fetchCallback.downloader.getString(R.string.size_1) + ": <b>" + DownloadUtils.formatSize(false, torrentInfo.totalSize(), 1)
                                    + "/" + DownloadUtils.formatSize(false, torrentInfo.totalSize(), 1) + "</b>"));
                    fetchCallback.info.getTorrent().setFilesFromInfo(torrentInfo);
                    fetchCallback.info.getTorrent().setTrackersFromEntries(torrentInfo.trackers());
                } else {
                    fetchCallback.detailsButton.setVisibility(View.GONE);
                    fetchCallback.filesButton.setVisibility(View.GONE);
                    // Without a torrent the size line uses the info's total size: for 2048 it
                    // shows the formatted size plus 2048 passed to the n_bytes string, and for
                    // zero or less it shows unknown.
                    if (fetchCallback.info.getTotalSize() > 0) {
                        fetchCallback.sizeView.setText(fetchCallback.downloader.getString(R.string.size_1) + ": " +
                                DownloadUtils.formatSize(false, fetchCallback.info.getTotalSize()) +
                                " (" + fetchCallback.downloader.getString(R.string.n_bytes, fetchCallback.info.getTotalSize() + "") + ")");
                    } else {
                        fetchCallback.sizeView.setText(fetchCallback.downloader.getString(R.string.size_1) + ": " + fetchCallback.downloader.getString(R.string.unknown));
                    }
                }
                fetchCallback.progressBar.setVisibility(View.GONE);
                fetchCallback.errorView.setText("");
                fetchCallback.errorView.setTag("");
                fetchCallback.errorView.setVisibility(View.GONE);
                // The field is disabled while it shows the fetched name.
                fetchCallback.fileNameView.setEnabled(false);
                fetchCallback.fileNameView.setFileName(fileName);
                Downloader.showFileInfo(fetchCallback.downloader, fetchCallback.infoPanel, fetchCallback.actionPanel, fetchCallback.info,
                        (fetchCallback.threadInfos != null && fetchCallback.threadInfos.size() > 0) ?
                                (ThreadInfo) fetchCallback.threadInfos.get(0) : null);
                // On success the positive button reads start and the negative reads add, against
                // connect and add on the error path.
                fetchCallback.dialog.setActionButton(DialogAction.POSITIVE, fetchCallback.downloader.getString(R.string.start));
                fetchCallback.dialog.setActionButton(DialogAction.NEGATIVE, fetchCallback.downloader.getString(R.string.add));
            }
        } catch (Throwable ignore) {
        }
    }

}
