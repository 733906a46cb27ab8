package idm.internet.download.manager;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Background task for choice 3: updates the existing record under the name source's name and
 * resumes it instead of creating a new one.
 */
public class ResumeDownloadTask extends DialogTask {
    public final DownloadOptionClickListener clickListener;
    public final MaterialDialog dialog;

    public ResumeDownloadTask(DownloadOptionClickListener clickListener, Activity context, MaterialDialog dialog) {
        super(context);
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The record is keyed by the name from getNameSource, not the info id, so both calls must
        // use the same name.
        DownloadManager.get().getStore().updateInfo(clickListener.prepareTask.getNameSource().getName(), clickListener.prepareTask.info, clickListener.prepareTask.option);
        DownloadService.resumeDownload(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.getNameSource().getName());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The toast is skipped when the notified setting is on.
        if (!DownloadUtils.getSettings(clickListener.prepareTask.owner.downloader.getApplicationContext()).isNotified()) {
            DownloadUtils.showToast(clickListener.prepareTask.owner.downloader.getApplicationContext(), clickListener.prepareTask.owner.downloader.getString(R.string.downloading_file, clickListener.prepareTask.info.getFileName()));
        }
        dialog.dismiss();
        clickListener.prepareTask.optionsDialog.dismiss();
    }
}
