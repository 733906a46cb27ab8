/*
 * Routes a single-choice dialog's button press by the selected index: 0 starts a new download, 1
 * and 2 resume, 3 updates the link only when choices has more than four entries, and anything else
 * closes this dialog and the setup task's parent dialog.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ChoiceClickListener implements MaterialDialog.SingleButtonCallback {

    public final DownloadSetupTask setupTask;
    public final String[] choices;

    public ChoiceClickListener(DownloadSetupTask setupTask, String[] choices) {
        this.setupTask = setupTask;
        this.choices = choices;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() == 0) {
            new StartDownloadTask(this, setupTask.owner.downloader, dialog).execute();
        } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
            new StartResumeTask(this, setupTask.owner.downloader, dialog).execute();
        } else if (choices.length > 4 && dialog.getSelectedIndex() == 3) {
            new SetupUpdateLinkTask(this, setupTask.owner.downloader, dialog).execute();
        } else {
            dialog.dismiss();
            setupTask.parentDialog.dismiss();
        }
    }
}
