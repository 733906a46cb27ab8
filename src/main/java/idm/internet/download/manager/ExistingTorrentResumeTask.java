package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Removes the old entry and restarts the parent's download with the start flag set to true.
 */
public class ExistingTorrentResumeTask extends DialogTask
{

    public final PrepareDownloadTask parent;
    public final DownloadInfo info;
    public final MaterialDialog dialog;

    public ExistingTorrentResumeTask(PrepareDownloadTask parent, Activity activity,
                      DownloadInfo info, MaterialDialog dialog)
    {
        super(activity);
        this.parent = parent;
        this.info = info;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable
    {
        try
        {
            // Failure to remove is ignored, so the service start always runs.
            DownloadManager.getInstance().removeById(info.getKey());
        }
        catch (Throwable e)
        {
        }
        // The entry removed is info's key, while the download started is the parent's
        // existingInfo.
        DownloadService.start(parent.clickListener.downloader.getApplicationContext(), parent.existingInfo,
                true);
        return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // No toast is shown in quiet mode.
        if (!DownloadUtils.getSettings(parent.clickListener.downloader.getApplicationContext()).isQuiet())
        {
            DownloadUtils.showToast(parent.clickListener.downloader.getApplicationContext(),
                    parent.clickListener.downloader.getString(R.string.downloading_file, parent.existingInfo.getFileName()));
        }
        // The dialog is closed only after the start has been issued.
        dialog.dismiss();
    }
}
