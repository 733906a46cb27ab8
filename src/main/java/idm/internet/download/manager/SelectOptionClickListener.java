package idm.internet.download.manager;

import app.download.ChoiceDialog;
import app.download.DialogButton;

/**
 * Index 0 starts, index 1 resumes; any other index, including no selection, just closes both
 * dialogs.
 */
public class SelectOptionClickListener implements ChoiceDialog.ButtonCallback {
    public final PrepareDownloadTask prepareTask;

    public SelectOptionClickListener(PrepareDownloadTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public void onClick(ChoiceDialog dialog, DialogButton which) {
        if (dialog.getSelectedIndex() == 0) {
            new StartDownloadTask(this, prepareTask.owner.downloader, dialog).execute();
        } else if (dialog.getSelectedIndex() == 1) {
            new RetryDownloadTask(this, prepareTask.owner.downloader, dialog).execute();
        } else {
            dialog.dismiss();
            prepareTask.optionsDialog.dismiss();
        }
    }
}
