package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Runs without a choice dialog, so it dismisses only the progress dialog at the end.
 */
public class SilentDownloadTask extends DialogTask<Void> {

    public final DownloadSetupTask setupTask;

    public SilentDownloadTask(DownloadSetupTask setupTask, Activity activity) {
        super(activity);
        this.setupTask = setupTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Here removal happens before prepare, the reverse of the dialog-driven tasks; errors are
        // ignored.
        try {
            DownloadManager.getInstance().removeDownload(setupTask.download.getId());
        } catch (Throwable ignored) {
        }
        // The third argument is false here, unlike the true passed by the dialog-driven tasks.
        setupTask.download.prepare(false, false).
                withIntent(DownloadUtils.createIntent(setupTask.installer.downloader.getApplicationContext(),
                        setupTask.download, false));
        try {
            // Both boxes must be checked to add the extra entry; its exceptions are discarded.
            if (setupTask.startBox.isChecked()) {
                if (setupTask.confirmBox.isChecked()) {
                    DownloadManager.getInstance().getStore().
                            addDownload(0L, DownloadUtils.resolveFolder(setupTask.download.getFolderPath()),
                                    setupTask.download.getUrl(),
                                    setupTask.download.getHeaders(),
                                    setupTask.optionBox.isChecked());
                }
            }
        } catch (Exception ignored) {
        }
        // Not wrapped in a try, so a store failure ends the task with an exception.
        DownloadManager.getInstance().getStore().insertDownload(setupTask.download,
                setupTask.folder);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!DownloadUtils.getSettings(setupTask.installer.downloader.getApplicationContext()).isSilentMode()) {
            DownloadUtils.showToast(setupTask.installer.downloader.getApplicationContext(),
                    setupTask.installer.downloader.getString(R.string.added_file,
                            setupTask.download.getFileName()));
        }
        // This task holds no choice or setup dialog reference, so only the progress dialog is
        // closed.
        setupTask.progressDialog.dismiss();
    }
}
