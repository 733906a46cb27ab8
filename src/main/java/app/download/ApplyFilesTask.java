/*
 * Applies the file selections from the torrent files screen to the torrent on a background thread.
 * For each file it writes a priority, adds up the selected files' total and completed lengths into
 * the download record, and saves that record through the DAO. Back on the UI side it pushes the
 * updated torrent to the download service, refreshes the fragments, broadcasts a copy of the
 * record and shows a success message. It reads the fragment's adapter and the sequential checkbox
 * while running.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.TorrentFile;
import com.frostwire.jlibtorrent.Priority;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

import java.util.Collection;
import java.util.Map;

public class ApplyFilesTask extends DialogTask {

    private final TorrentFilesFragment fragment;
    private final CheckBox sequentialCheckBox;

    public ApplyFilesTask(TorrentFilesFragment fragment, Activity activity, CheckBox sequentialCheckBox) {
        super(activity);

        this.fragment = fragment;
        this.sequentialCheckBox = sequentialCheckBox;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The sequential checkbox state is stored on the torrent through setActive before any
        // priority is written.
        fragment.getTorrentDetails().getDownloadInfo().getTorrent().setActive(sequentialCheckBox.isChecked());

        long totalSize = 0L;
        long downloadedSize = 0L;

        // In tree mode, entries from collectFiles are matched to the torrent's files by path
        // through the file map; otherwise each list entry is matched by its index into getFiles.
        if(fragment.adapter.treeMode) {
            Collection<TorrentFile> items = fragment.getTorrentDetails().getDownloadInfo().getTorrent().collectFiles();
            Map<String, TorrentFile> files = fragment.getTorrentDetails().getDownloadInfo().getTorrent().getFileMap();
            for (TorrentFile torrentFile : items) {
                try {
                    // An entry whose path has no match in the map is skipped, and no priority is
                    // changed for it.
                    TorrentFile torrentInfoFile = files.get(torrentFile.getPath());
                    if (torrentInfoFile != null) {
                        if (torrentFile.isSelected()) {
                            totalSize += torrentInfoFile.getLength();
                            downloadedSize += torrentInfoFile.getCompletedLength();
                            // A selected file still marked IGNORE is raised to NORMAL so that
                            // selecting it takes effect; any other priority chosen in the list is
                            // kept. Example: a selected 100-byte file with 40 bytes completed adds
                            // 100 to totalSize and 40 to downloadedSize.
                            if (torrentFile.getPriority() == Priority.IGNORE) {
                                torrentInfoFile.setPriority(Priority.NORMAL);
                            } else {
                                torrentInfoFile.setPriority(torrentFile.getPriority());
                            }
                        } else {
                            torrentInfoFile.setPriority(Priority.IGNORE);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            files.clear();
        } else {
            for (TorrentFile torrentFile : fragment.adapter.getFileList()) {
                try {
                    // An entry with a negative index has no slot in getFiles and is skipped.
                    if (torrentFile.getIndex() < 0) {
                        continue;
                    }

                    TorrentFile torrentInfoFile = fragment.getTorrentDetails().getDownloadInfo().getTorrent().getFiles()[torrentFile.getIndex()];

                    if (torrentFile.isSelected()) {
                        totalSize += torrentInfoFile.getLength();
                        downloadedSize += torrentInfoFile.getCompletedLength();
                        if (torrentFile.getPriority() == Priority.IGNORE) {
                            torrentInfoFile.setPriority(Priority.NORMAL);
                        } else {
                            torrentInfoFile.setPriority(torrentFile.getPriority());
                        }
                    } else {
                        torrentInfoFile.setPriority(Priority.IGNORE);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // Both sizes cover only the selected files, so deselecting every file stores zero for
        // each.
        fragment.getTorrentDetails().getDownloadInfo().setTotalSize(totalSize).setDownloaded(downloadedSize);

        // Status 106 is set only when something is selected and the download is not paused; when
        // totalSize is zero the status is left unchanged.
        if((totalSize > 0L) && !fragment.getTorrentDetails().getDownloadInfo().isPaused()) {
            fragment.getTorrentDetails().getDownloadInfo().setStatus(106);
        }

        DownloadManager.getInstance().getDao().update(fragment.getTorrentDetails().getDownloadInfo());

        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        super.onPostExecute(v);

        // This runs after the record has been saved, so the service, the fragment and the other
        // tabs all see the new priorities and sizes.
        DownloadService.updateTorrent(fragment.getActivity(), fragment.getTorrentDetails().getDownloadInfo(), true);
        fragment.onDownloadUpdate(fragment.getTorrentDetails().getDownloadInfo());

        fragment.getTorrentDetails().refreshFragmentsAsync();

        Intent refreshIntent = new Intent();
        refreshIntent.setAction("idm.internet.download.manager.adm.lite:action_download_broad_cast");
        // The broadcast carries copy(true) of the record, not the live object shared with the
        // fragment.
        refreshIntent.putExtra("extra_download_info", fragment.getTorrentDetails().getDownloadInfo().copy(true));

        fragment.getActivity().sendBroadcast(refreshIntent);

        DownloadUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.success_action));
    }
}
