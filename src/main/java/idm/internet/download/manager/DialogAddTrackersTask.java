package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.DialogTask;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges the trackers of the new link into the torrent of the prepared download, then saves it and
 * removes the task with this info's id.
 */
public class DialogAddTrackersTask extends DialogTask {
    public final DialogPrepareTask prepareTask;
    public final DownloadInfo info;
    public final List trackers;
    public final MaterialDialog dialog;

    public DialogAddTrackersTask(DialogPrepareTask prepareTask, Activity activity, DownloadInfo info, List trackers, MaterialDialog dialog) {
        super(activity);
        this.prepareTask = prepareTask;
        this.info = info;
        this.trackers = trackers;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        boolean hasNew = false;
        List list = new ArrayList();
        // The existing trackers come first, so they keep their order and new ones are added after
        // them.
        if (prepareTask.existingInfo.getTorrent().getTrackerUrls() != null) {
            Collections.addAll(list, prepareTask.existingInfo.getTorrent().getTrackerUrls());
        }
        String[] trackerUrls = null;
        if (info.isTorrentInfo()) {
            trackerUrls = info.getTorrent().getTrackerUrls();
        }
        // An empty tracker list on the torrent falls back to the info's own tracker URLs.
        if (trackerUrls == null || trackerUrls.length == 0) {
            trackerUrls = info.getFetchedTrackerUrls();
        }
        if (trackerUrls != null) {
            // merge the new trackers, skipping the REMOVE/ADD markers and duplicates
            for (String str : trackerUrls) {
                // The REMOVE and ADD entries are markers, not trackers. They are matched ignoring
                // case, while duplicates are matched exactly.
                if (!DownloadUtils.isInvalidTracker(str) && !str.equalsIgnoreCase("REMOVE") && !str.equalsIgnoreCase("ADD") && !list.contains(str)) {
                    list.add(str);
                    hasNew = true;
                }
            }
        }
        // Trackers are updated only when at least one new entry was added.
        if (hasNew) {
            prepareTask.existingInfo.getTorrent().setTrackerUrls((String[]) list.toArray(new String[0]));
        }
        try {
            // A failure to remove the task is ignored, so the save below still runs.
            DownloadManager.getInstance().removeDownload(info.getKey());
        } catch (Throwable e) {}
        DownloadManager.getInstance().getStore().save(prepareTask.existingInfo, trackers);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        DownloadUtils.showToast(prepareTask.listener.activity.getApplicationContext(), prepareTask.listener.activity.getString(R.string.trackers_added_x, prepareTask.existingInfo.getFileName()));
        dialog.dismiss();
    }
}
