/*
 * Copies the selection and priority chosen in a TorrentFileAdapter back onto the torrent's own
 * files, then dismisses the dialog. In tree mode, files are matched by path through the torrent's
 * file map. In list mode, they are matched by index into the torrent's file array. In both modes a
 * selected file keeps its priority, except that IGNORE is raised to NORMAL, and an unselected file
 * is set to IGNORE.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.frostwire.jlibtorrent.Priority;

import java.util.Collection;
import java.util.Map;

public class TorrentFilePriorityTask extends DialogTask {
    private MaterialDialog dialog;
    private TorrentFileAdapter adapter;
    private DownloadInfo info;

    public TorrentFilePriorityTask(Activity a, TorrentFileAdapter adapter, DownloadInfo info, MaterialDialog dialog) {
        super(a);
        this.adapter = adapter;
        this.info = info;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Tree mode walks the files collected from the torrent's tree and looks each one up by its
        // path.
        if (adapter.treeMode) {
            Collection<TorrentFile> list = info.getTorrent().collectFiles();
            Map<String, TorrentFile> search = info.getTorrent().getFileMap();
            for (TorrentFile file : list) {
                // An exception on one file is swallowed, so the remaining files are still applied.
                try {
                    TorrentFile search_file = search.get(file.getPath());
                    // Paths with no entry in the map are left untouched.
                    if (search_file != null) {
                        search_file.setSelected(file.isSelected());
                        if (file.isSelected()) {
                            // A selected file left at IGNORE would not be downloaded, so it gets
                            // NORMAL priority instead.
                            if (file.getPriority() == Priority.IGNORE)
                                search_file.setPriority((Priority.NORMAL));
                            else
                                search_file.setPriority(file.getPriority());
                        } else
                            search_file.setPriority(Priority.IGNORE);
                    }
                } catch (Throwable ex) {
                }
            }
            // Empties the path map once all files have been matched.
            search.clear();
        } else {
            Collection<TorrentFile> list = adapter.getFileList();
            for (TorrentFile file : list) {
                try {
                    // Entries with a negative index have no slot in the torrent's file array, so
                    // they are skipped.
                    if (file.getIndex() < 0)
                        continue;
                    TorrentFile dmFile = info.getTorrent().getFiles()[file.getIndex()];
                    dmFile.setSelected(file.isSelected());
                    if (file.isSelected()) {
                        if (file.getPriority() == Priority.IGNORE)
                            dmFile.setPriority((Priority.NORMAL));
                        else
                            dmFile.setPriority(file.getPriority());
                    } else
                        dmFile.setPriority(Priority.IGNORE);
                } catch (Throwable ex) {
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The dialog closes only after the base class's post-execute handling has run.
        dialog.dismiss();
    }
}
