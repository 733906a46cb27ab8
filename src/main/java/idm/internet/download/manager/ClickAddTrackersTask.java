package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges trackers into the existing download's record, stores it again and restarts the service
 * without forcing a start.
 */
public class ClickAddTrackersTask extends DialogTask
{
    public final PrepareDownloadTask parent;
    public final List trackers;
    public final MaterialDialog dialog;
    public final DownloadInfo info;

    public ClickAddTrackersTask(PrepareDownloadTask parent,
                    Activity activity, DownloadInfo info,
                    List trackers, MaterialDialog dialog)
    {
        super(activity);
        this.parent = parent;
        this.info = info;
        this.trackers = trackers;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable
    {

        List<String> trackerList = new ArrayList<>();
        // Trackers already on the parent's download are kept first, so order is preserved and
        // duplicates are skipped below.
        if (parent.existingInfo.getTorrent().getTrackerUrls() != null)
        {
            Collections.addAll(trackerList, parent.existingInfo.getTorrent().getTrackerUrls());
        }
        String[] trackersArray = null;
        if (info.isTorrentInfo())
        {
            trackersArray = info.getTorrent().getTrackerUrls();
        }
        // When the info check fails or gives no trackers, the info's own list is used instead.
        if (trackersArray == null || trackersArray.length == 0)
        {
            trackersArray = info.getFetchedTrackerUrls();
        }
        // Merge the new trackers into the existing ones, skipping the status markers
        boolean updateInfo = false;
        if (trackersArray != null)
        {
            for (String tracker : trackersArray)
            {
                // Blank entries and the literal markers REMOVE and ADD, in any case, are never
                // stored as trackers.
                if (!DownloadUtils.isEmpty(tracker)
                        && !tracker.equalsIgnoreCase("REMOVE")
                        && !tracker.equalsIgnoreCase("ADD")
                        && !trackerList.contains(tracker))
                {
                    trackerList.add(tracker);
                    updateInfo = true;
                }
            }
        }
        // The stored array is replaced only when at least one new tracker was added.
        if (updateInfo)
        {
            String[] array = trackerList.toArray(new String[0]);
            parent.existingInfo.getTorrent().setTrackerUrls(array);
        }
        try
        {
            // Removing the old entry may fail when none exists; that is ignored so the insert
            // still happens.
            DownloadManager.getInstance().removeById(info.getKey());
        }
        catch (Throwable e)
        {
        }
        DownloadManager.getInstance().getStore().save(parent.existingInfo, trackers);
        DownloadService.start(parent.clickListener.downloader.getApplicationContext(), parent.existingInfo,
                false);
        return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(parent.clickListener.downloader.getApplicationContext()).isQuiet())
        {
            DownloadUtils.showToast(parent.clickListener.downloader.getApplicationContext(),
                    parent.clickListener.downloader.getString(R.string.trackers_added_x, parent.existingInfo.getFileName()));
        }
        dialog.dismiss();
    }
}
