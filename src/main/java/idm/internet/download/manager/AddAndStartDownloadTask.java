/*
 * Registers a prepared download in the store and starts it at once in the background, then closes
 * the dialogs on the UI thread. Everything it works on is reached through parent.prepareTask. That
 * task's downloadInfo is reset and given a newly created file name, and any older store entry
 * under its key is dropped. Credentials may be saved, and the info with its thread list is added
 * before DownloadService starts it.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class AddAndStartDownloadTask extends DialogTask
{

    /**
     * Listener that owns the preparation task; every value used here is read through its
     * prepareTask.
     */
    public final DownloadOptionClickListener parent;
    /**
     * Dialog belonging to this task, dismissed before the preparation dialog.
     */
    public final MaterialDialog dialog;

    public AddAndStartDownloadTask(DownloadOptionClickListener parent,
                                    Activity activity, MaterialDialog dialog)
    {
        super(activity);
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable
    {
        // The file name comes from DownloadUtils.createFile before anything is stored, so the
        // store and the service both get the new name.
        parent.prepareTask.downloadInfo.resetDownload(false, false).setFileName(DownloadUtils.createFile(parent.prepareTask.clickListener.downloader.getApplicationContext(), parent.prepareTask.downloadInfo, true));
        try
        {
            // Drops any stored entry under this key so that addDownload below adds it afresh; a
            // failure here, such as no entry existing, is ignored.
            DownloadManager.getInstance().removeById(parent.prepareTask.downloadInfo.getKey());
        }
        catch (Throwable e)
        {
        }
        try
        {
            // Credentials are saved for the URL's host only when both boxes are ticked; any
            // exception is swallowed so the download is still added and started.
            if (parent.prepareTask.trackersBox.isChecked() && parent.prepareTask.optionBox.isChecked())
            {
                DownloadManager.getInstance().getStore()
                        .saveCredentials(0L, DownloadUtils.getHost(parent.prepareTask.downloadInfo.getUrl()),
                                parent.prepareTask.downloadInfo.getUsername(), parent.prepareTask.downloadInfo.getPassword(), parent.prepareTask.extraBox.isChecked(), true, true);
            }
        } catch (Exception e)
        {
        }
        DownloadManager.getInstance()
                .getStore()
                .addDownload(parent.prepareTask.downloadInfo, parent.prepareTask.threadInfos, true);
        DownloadService.start(parent.prepareTask.clickListener.downloader.getApplicationContext(), parent.prepareTask.downloadInfo,
                false);
        return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(parent.prepareTask.clickListener.downloader.getApplicationContext()).isQuiet())
        {
            DownloadUtils.showToast(parent.prepareTask.clickListener.downloader.getApplicationContext(),
                    parent.prepareTask.clickListener.downloader.getString(R.string.downloading_file, parent.prepareTask.downloadInfo.getFileName()));
        }
        // This task's own dialog closes first, then the preparation dialog behind it.
        dialog.dismiss();
        parent.prepareTask.dialog.dismiss();
    }
}
