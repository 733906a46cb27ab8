package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

/**
 * Runs when the first choice of the choice dialog is picked: prepares the download, drops any
 * running copy, optionally queues a second entry, then stores it.
 */
public class StartDownloadTask extends DialogTask {

    public final ChoiceClickListener choiceListener;
    public final MaterialDialog dialog;

    public StartDownloadTask(ChoiceClickListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.choiceListener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The intent has to be attached before the store call at the end of the method, which
        // saves this same download object.
        choiceListener.setupTask.download.prepare(false, false)
                .withIntent(DownloadUtils.createIntent(choiceListener.setupTask.installer.downloader.getApplicationContext(),
                        choiceListener.setupTask.download, true));
        try {
            // Removal failures are swallowed so that a download that was never running does not
            // stop the insert below.
            DownloadManager.getInstance().removeDownload(choiceListener.setupTask.download.getId());
        } catch (Throwable ignored) {
        }
        try {
            // The extra entry is added only when both the start and confirm boxes are checked; any
            // exception there is ignored, so the main insert still happens.
            if (choiceListener.setupTask.startBox.isChecked()) {
                if (choiceListener.setupTask.confirmBox.isChecked()) {
                    DownloadManager.getInstance().getStore().
                            addDownload(0L, DownloadUtils.resolveFolder(choiceListener.setupTask.download.getFolderPath()),
                                    choiceListener.setupTask.download.getUrl(),
                                    choiceListener.setupTask.download.getHeaders(),
                                    choiceListener.setupTask.optionBox.isChecked());
                }
            }
        } catch (Exception ignored) {
        }
        // Runs even if the earlier steps failed silently; an exception here propagates out of the
        // task.
        DownloadManager.getInstance().getStore().insertDownload(choiceListener.setupTask.download,
                choiceListener.setupTask.folder);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The toast is skipped in silent mode, while both dialogs are dismissed either way.
        if (!DownloadUtils.getSettings(choiceListener.setupTask.installer.downloader.getApplicationContext()).isSilentMode()) {
            DownloadUtils.showToast(choiceListener.setupTask.installer.downloader.getApplicationContext(),
                    choiceListener.setupTask.installer.downloader.getString(R.string.added_file,
                            choiceListener.setupTask.download.getFileName()));
        }
        // Closes the choice dialog first, then the setup dialog that opened it.
        dialog.dismiss();
        choiceListener.setupTask.dialog.dismiss();
    }
}
