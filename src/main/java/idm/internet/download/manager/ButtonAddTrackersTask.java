package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges the trackers from another entry for the same torrent into the existing torrent, then
 * saves it and restarts it through DownloadService.
 */
public class ButtonAddTrackersTask extends DialogTask {

    public final DownloadInfo downloadInfo;
    public final List list;
    public final MaterialDialog permsDialog;

    public ButtonAddTrackersTask(final ButtonPrepareDownloadTask owner, final Activity context, DownloadInfo downloadInfo, List list, MaterialDialog permsDialog) {
        super(context);
        this.owner = owner;
        this.downloadInfo = downloadInfo;
        this.list = list;
        this.permsDialog = permsDialog;
    }

    public final ButtonPrepareDownloadTask owner;

    @Override
    public Void doInBackground() throws Throwable {
        boolean update = false;
        // Starts from the current trackers of the existing torrent, so the existing order is kept
        // and new ones are appended.
        List<String> tracks = new ArrayList<>();
        if (owner.existingInfo.getTorrent().getTrackerUrls() != null) {
            Collections.addAll(tracks, owner.existingInfo.getTorrent().getTrackerUrls());
        }
        String newTracks[] = null;
        if (downloadInfo.isTorrentInfo()) {
            newTracks = downloadInfo.getTorrent().getTrackerUrls();
        }
        // When the incoming entry has no trackers of its own, the tracker URLs fetched with its
        // metadata are used instead.
        if (newTracks == null || newTracks.length == 0) {
            newTracks = downloadInfo.getFetchedTrackerUrls();
        }
        if (newTracks != null) {
            // Merge new trackers, skipping invalid entries, the REMOVE/ADD markers and duplicates
            for (String nt : newTracks) {
                if (!DownloadUtils.isInvalidTracker(nt) && !nt.equalsIgnoreCase("REMOVE") && !nt.equalsIgnoreCase("ADD") && !tracks.contains(nt)) {
                    tracks.add(nt);
                    update = true;
                }
            }
        }
        // The torrent is only rewritten when at least one new tracker was added. It is still saved
        // and restarted either way.
        if (update) {
            owner.existingInfo.getTorrent().setTrackerUrls(tracks.toArray(new String[0]));
        }
        try {
            // The running task is cancelled before the save, so a task that is still running does
            // not overwrite the stored state. Failures are ignored because the task may not be
            // running.
            DownloadManager.getInstance().cancelTask(downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        DownloadManager.getInstance().getStore().save(owner.existingInfo, list);
        DownloadService.start(owner.outer.mainActivity.getApplicationContext(), owner.existingInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        DownloadUtils.showLongToast(owner.outer.mainActivity.getApplicationContext(), owner.outer.mainActivity.getString(R.string.trackers_added_x, owner.existingInfo.getFileName()));
        permsDialog.dismiss();
    }
}
