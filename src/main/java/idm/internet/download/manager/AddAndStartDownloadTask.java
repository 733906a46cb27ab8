package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Attaches a magnet task to the info, then replaces, records, stores and starts the download, and
 * closes both dialogs.
 */
public class AddAndStartDownloadTask extends DialogTask
{

    public final DownloadOptionClickListener parent;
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
        // The magnet task is attached before the insert so the stored info includes it.
        parent.outer.info.ۦۡۦ(false, false).ۦۦۜ(DownloadUtils
                .createMagnetTask(parent.outer.clickListener.downloader.getApplicationContext(), parent.outer.info, true));
        try
        {
            DownloadManager.getInstance().removeById(parent.outer.info.ۦۛۦ());
        }
        catch (Throwable e)
        {
        }
        try
        {
            // Unlike AddDownloadTask, the record is saved whenever both boxes are ticked, even if
            // both fields are empty.
            if (parent.outer.firstCheckBox.isChecked() && parent.outer.secondCheckBox.isChecked())
            {
                DownloadManager.getInstance().getStore()
                        .addDownloadRecord(0L, DownloadUtils.extractFileName(parent.outer.info.ۦۛ۟()),
                                parent.outer.info.ۦۛۤ(), parent.outer.info.ۦۙۥ(), parent.outer.thirdCheckBox.isChecked());
            }
        } catch (Exception e)
        {
        }
        DownloadManager.getInstance()
                .getStore()
                .insert(parent.outer.info, parent.outer.trackers);
        DownloadService.start(parent.outer.clickListener.downloader.getApplicationContext(), parent.outer.info,
                false);
        return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(parent.outer.clickListener.downloader.getApplicationContext()).isQuiet())
        {
            DownloadUtils.showToast(parent.outer.clickListener.downloader.getApplicationContext(),
                    parent.outer.clickListener.downloader.getString(R.string.downloading_file, parent.outer.info.ۦۘ۟()));
        }
        // Both this dialog and the options dialog are closed, dismissed in that order.
        dialog.dismiss();
        parent.outer.optionsDialog.dismiss();
    }
}
