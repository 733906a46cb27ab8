/*
 * Merges the tracker URLs of a newly requested download into the torrent download held in
 * checks.existingTorrentDownloadInfo, instead of storing the new one. The background step builds
 * the merged list, cancels the new download's task, then saves and broadcasts the existing
 * torrent's info. The post step shows a toast naming that torrent, closes the main dialog and may
 * delete the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.DownloadManager;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddMergeTrackersTask extends DialogTask
{
    public final AddCheckTask checks;
    public final DownloadInfo downloadInfo;
    public final MaterialDialog mainDialog;
    
    public AddMergeTrackersTask(final AddCheckTask checks, final Activity activity, final DownloadInfo downloadInfo, final MaterialDialog mainDialog) {
        super(activity);
        this.checks = checks;
        this.downloadInfo = downloadInfo;
        this.mainDialog = mainDialog;
    }
    
    @Override
    public Void doInBackground() throws Throwable {
        // added works as a flag: it becomes 1 only once a URL is appended, and it decides whether
        // the torrent's tracker array is replaced.
        int added = 0;
        final List<String> list = new ArrayList<>();
        if (this.checks.existingTorrentDownloadInfo.getTorrent().getTrackerUrls() != null) {
            Collections.addAll(list, this.checks.existingTorrentDownloadInfo.getTorrent().getTrackerUrls());
        }
        String[] trackerUrls;
        // New URLs come from the torrent metadata when present; a null or empty array there falls
        // back to the download's own tracker list.
        if (this.downloadInfo.isTorrentInfo()) {
            trackerUrls = this.downloadInfo.getTorrent().getTrackerUrls();
        }
        else {
            trackerUrls = null;
        }
        if (trackerUrls == null || trackerUrls.length == 0) {
            trackerUrls = this.downloadInfo.getTrackerUrls();
        }
        // Merge the new trackers into the existing torrent's list, skipping REMOVE/ADD markers and duplicates
        if (trackerUrls != null) {
            for (int length = trackerUrls.length, i = 0; i < length; ++i) {
                final String s = trackerUrls[i];
                if (!AppUtils.isBlank(s) && !s.equalsIgnoreCase("REMOVE") && !s.equalsIgnoreCase("ADD") && !list.contains(s)) {
                    list.add(s);
                    added = 1;
                }
            }
        }
        if (added != 0) {
            this.checks.existingTorrentDownloadInfo.getTorrent().setTrackerUrls(list.toArray(new String[0]));
        }
        try {
            DownloadManager.getInstance().cancelTask(this.downloadInfo.getKey());
        }
        catch (Throwable t) {}
        // The existing torrent is saved and broadcast even when no tracker was added.
        DownloadManager.getInstance().getDatabase().saveDownload(this.checks.existingTorrentDownloadInfo, false);
        this.checks.handler.listener.sendBroadCast(this.checks.existingTorrentDownloadInfo);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        if (!DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).isSilent()) {
            AppUtils.showToast(this.checks.handler.listener.mLightningView.getAppActivity(), this.checks.handler.listener.mLightningView.getAppActivity().getString(R.string.trackers_added_x, this.checks.existingTorrentDownloadInfo.getFileName()));
        }
        this.mainDialog.dismiss();
        if (DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.checks.handler.listener.mLightningView);
        }
    }
}
