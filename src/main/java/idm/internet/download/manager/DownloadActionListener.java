/*
 * Routes a two-option dialog's button press to ImmediateDownloadTask or QueueFileTask. Each task
 * gets the activity from setupTask.owner.downloader and this dialog, so it can dismiss the dialog
 * when its work is done.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Index 0 downloads now, index 1 updates the stored download's link, and any other selection
 * closes both dialogs.
 */
public class DownloadActionListener implements MaterialDialog.SingleButtonCallback {

    public final DownloadSetupTask setupTask;

    public DownloadActionListener(DownloadSetupTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() == 0) {
            new ImmediateDownloadTask(this, setupTask.owner.downloader, dialog).execute();
        } else if (dialog.getSelectedIndex() == 1) {
            new QueueFileTask(this, setupTask.owner.downloader, dialog).execute();
        } else {
            dialog.dismiss();
            setupTask.parentDialog.dismiss();
        }
    }
}
