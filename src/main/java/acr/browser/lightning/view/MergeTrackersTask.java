/*
 * Merges tracker URLs from a newly requested download into an existing torrent download and
 * restarts that torrent. doInBackground starts a list from the existing trackers and appends new
 * unique ones. It writes the list back only if it grew, then removes the new download's entry,
 * saves the existing torrent and starts it. onPostExecute shows a message, dismisses mainDialog
 * and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeTrackersTask extends DialogTask
{
    public final ExistingDownloadHandler parent;
    public final DownloadInfo downloadInfo;
    public final MaterialDialog mainDialog;

    public MergeTrackersTask(ExistingDownloadHandler parent, Activity ctx, DownloadInfo downloadInfo, MaterialDialog mainDialog) {
        super(ctx);

        this.parent = parent;
        this.downloadInfo = downloadInfo;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        boolean trackersListChanged = false;
        // Existing trackers keep their order and new ones are appended. Example: existing [a, b]
        // and new [b, c] give [a, b, c] with trackersListChanged true.
        List<String> uniques = new ArrayList<>();
        if (parent.existingTorrentDownloadInfo.getTorrent().getTrackerUrls() != null)
            Collections.addAll(uniques, parent.existingTorrentDownloadInfo.getTorrent().getTrackerUrls());
        String[] additionalTrackers = null;
        // The new download's torrent trackers are preferred. Its plain tracker list is used when
        // it is not a torrent or its torrent yields null or an empty array.
        if (downloadInfo.isTorrentInfo())
            additionalTrackers = downloadInfo.getTorrent().getTrackerUrls();
        if (additionalTrackers == null || additionalTrackers.length == 0)
            additionalTrackers = downloadInfo.getTrackerUrls();
        if (additionalTrackers != null) {
            for (String trackerUrl : additionalTrackers) {
                // "REMOVE" and "ADD" are markers, not tracker URLs
                if (!DownloadUtils.isBlank(trackerUrl) && !trackerUrl.equalsIgnoreCase("REMOVE") && !trackerUrl.equalsIgnoreCase("ADD") && !uniques.contains(trackerUrl)) {
                    uniques.add(trackerUrl);
                    trackersListChanged = true;
                }
            }
        }
        // If every new tracker was already present, the existing torrent's tracker array is left
        // untouched.
        if (trackersListChanged) {
            parent.existingTorrentDownloadInfo.getTorrent().setTrackerUrls(uniques.toArray(new String[0]));
        }
        try {
            // A failed removal of the new download is ignored, so the save and restart still run.
            DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        // Saving comes after the merge, so the stored record includes any added trackers, and
        // before the start.
        DownloadManager.getInstance().getDownloadStore().saveDownload(parent.existingTorrentDownloadInfo, false);
        DownloadService.startDownload(parent.handler.listener.mLightningView.getAppActivity(), parent.existingTorrentDownloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void res) {
        super.onPostExecute(res);
        if (!DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).isMessageDisabled()) {
            DownloadUtils.showMessage(parent.handler.listener.mLightningView.getAppActivity(), parent.handler.listener.mLightningView.getAppActivity().getString(R.string.trackers_added_x, parent.existingTorrentDownloadInfo.getFileName()));
        }
        mainDialog.dismiss();
        if (DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(parent.handler.listener.mLightningView);
        }
    }
}
