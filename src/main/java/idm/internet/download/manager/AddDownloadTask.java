package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Replaces any existing entry for this info, may save a download record, then stores and starts
 * the download.
 */
public class AddDownloadTask extends DialogTask
{
    public final PrepareDownloadTask parent;

    public AddDownloadTask(PrepareDownloadTask parent, Activity activity)
    {
        super(activity);
        this.parent = parent;
    }

    @Override
    public Void doInBackground() throws Throwable
    {
        try
        {
            DownloadManager.getInstance().removeById(parent.info.ۦۛۦ());
        }
        catch (Throwable e)
        {
        }
        try
        {
            // A record is saved only when both checkboxes are ticked and at least one of the two
            // fields is non-empty.
            if (parent.firstCheckBox.isChecked() && parent.secondCheckBox.isChecked())
            {
                if (!DownloadUtils.isEmpty(parent.info.ۦۛۤ())
                        || !DownloadUtils.isEmpty(parent.info.ۦۙۥ()))
                {
                    DownloadManager.getInstance().getStore()
                            .addDownloadRecord(0L, DownloadUtils.extractFileName(parent.info.ۦۛ۟()),
                                    parent.info.ۦۛۤ(), parent.info.ۦۙۥ(), parent.thirdCheckBox.isChecked());
                }
            }
        } catch (Exception e)
        {
        }
        DownloadManager.getInstance().getStore().insert(parent.info, parent.trackers);
        DownloadService.start(parent.clickListener.downloader.getApplicationContext(), parent.info,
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
                    parent.clickListener.downloader.getString(R.string.downloading_file, parent.info.ۦۘ۟()));
        }
        parent.progressDialog.dismiss();
    }
}
