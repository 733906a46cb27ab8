package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Background task for choice 1 of the select dialog: updates the stored record and resumes it by
 * name instead of starting fresh.
 */
public class RetryDownloadTask extends DialogTask {
    public final SelectOptionClickListener clickListener;
    public final MaterialDialog dialog;

    public RetryDownloadTask(SelectOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Update and resume both use the name from getNameSource, so they act on the same record.
        DownloadManager.get().getStore().updateInfo(clickListener.prepareTask.getNameSource().getName(), clickListener.prepareTask.info, clickListener.prepareTask.option);
        DownloadService.resumeDownload(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.getNameSource().getName());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // The toast shows only when the notified setting is off; both dialogs are closed either
        // way.
        super.onPostExecute(result);
        if (!DownloadUtils.getSettings(clickListener.prepareTask.owner.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.owner.downloader.getString(R.string.downloading_file, clickListener.prepareTask.info.getFileName()));
        }
        dialog.dismiss();
        clickListener.prepareTask.optionsDialog.dismiss();
    }
}
