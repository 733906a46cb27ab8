/*
 * Adds a download prepared by a PrepareDownloadTask to the store and starts it in the background,
 * then notifies the user and closes the preparation dialog. It reads downloadInfo, threadInfos and
 * the check boxes straight from parent and does not reset the info or change its file name.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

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
            // Removes any earlier entry with the same key before addDownload stores it again;
            // errors, such as no entry existing, are ignored.
            DownloadManager.getInstance().removeById(parent.downloadInfo.getKey());
        }
        catch (Throwable e)
        {
        }
        try
        {
            if (parent.trackersBox.isChecked() && parent.optionBox.isChecked())
            {
                // Credentials are saved only when at least one of username or password is
                // non-empty, so two empty values write nothing.
                if (!DownloadUtils.isEmpty(parent.downloadInfo.getUsername())
                        || !DownloadUtils.isEmpty(parent.downloadInfo.getPassword()))
                {
                    DownloadManager.getInstance().getStore()
                            .saveCredentials(0L, DownloadUtils.getHost(parent.downloadInfo.getUrl()),
                                    parent.downloadInfo.getUsername(), parent.downloadInfo.getPassword(), parent.extraBox.isChecked(), true, true);
                }
            }
        } catch (Exception e)
        {
        }
        // Runs even if the credential step threw, since that block swallows its exceptions.
        DownloadManager.getInstance().getStore().addDownload(parent.downloadInfo, parent.threadInfos, true);
        DownloadService.start(parent.clickListener.downloader.getApplicationContext(), parent.downloadInfo,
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
                    parent.clickListener.downloader.getString(R.string.downloading_file, parent.downloadInfo.getFileName()));
        }
        // Only the preparation dialog is dismissed; the toast above is skipped when the settings
        // are quiet.
        parent.dialog.dismiss();
    }
}
