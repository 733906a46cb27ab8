/*
 * Merges extra tracker URLs into an existing torrent download and saves it. doInBackground starts
 * from the existing torrent's trackers. It appends new ones from the incoming info, taken from its
 * torrent or, when those are missing or empty, from its fetched trackers. It replaces the tracker
 * array only if something was appended, cancels any fetch under the incoming key, and saves the
 * existing info with the given file list. onPostExecute toasts unless quiet mode is on, then
 * dismisses the dialog that was passed in.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddTrackersTask extends DialogTask {
    public final List files;
    public final MaterialDialog dialog;
    public final DownloadInfo info;
    public final DownloadSetupTask outer;

    /**
     * outer.existingInfo must carry a torrent, because doInBackground reads its trackers directly.
     */
    public AddTrackersTask(DownloadSetupTask outer, Activity activity, DownloadInfo downloadInfo, List list, MaterialDialog dismiss) {

        super(activity);
        this.outer = outer;
        this.info = downloadInfo;
        this.files = list;
        this.dialog = dismiss;
    }

    @Override
    public Void doInBackground() throws Throwable {
        List arrayList = new ArrayList();

        if (this.outer.existingInfo.getTorrent().getTrackerUrls() != null) {

            Collections.addAll(arrayList, this.outer.existingInfo.getTorrent().getTrackerUrls());
        }

        String[] auth_trackers = this.info.isTorrentInfo() ? this.info.getTorrent().getTrackerUrls() : null;

        // A non-torrent info, or a torrent whose tracker array is null or empty, falls back to
        // getFetchedTrackerUrls.
        if (auth_trackers == null || auth_trackers.length == 0) {

            auth_trackers = this.info.getFetchedTrackerUrls();
        }

        boolean add = false;

        if (auth_trackers != null) {
            for (String tracker : auth_trackers) {
                // Blank entries, the words REMOVE and ADD in any case, and URLs already in the
                // list are skipped, with duplicates found by case-sensitive contains. Example:
                // existing [a] and incoming [a, "", b, b] give [a, b] with add true.
                if (DownloadUtils.isBlank(tracker) || tracker.equalsIgnoreCase("REMOVE") || tracker.equalsIgnoreCase("ADD") || arrayList.contains(tracker)) {
                    continue;
                }
                add = true;
                arrayList.add(tracker);
            }
        }

        // Writing only when add is true leaves the existing array untouched when nothing new
        // arrived.
        if (add) {
            this.outer.existingInfo.getTorrent().setTrackerUrls(((String[])arrayList.toArray(new String[0])));
        }

        try {

            DownloadManager.getInstance().cancel(this.info.getKey());
        } catch (Throwable throwable) {
        }

        // The save runs whether or not the trackers changed.
        DownloadManager.getInstance().getStore().save(this.outer.existingInfo, this.files);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (!DownloadUtils.getSettings(this.outer.owner.downloader.getApplicationContext()).isQuietMode()) {

            DownloadUtils.showToast(this.outer.owner.downloader.getApplicationContext(), this.outer.owner.downloader.getString(R.string.trackers_added_x, this.outer.existingInfo.getFileName()));
        }
        this.dialog.dismiss();
    }
}
