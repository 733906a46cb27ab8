package idm.internet.download.manager;

import download.AppDialog;
import download.DialogButton;

public class CancelUpdateClickListener implements AppDialog.ButtonCallback {
    public final UpdateDownloadTask task;

    public CancelUpdateClickListener(UpdateDownloadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(AppDialog dialog, DialogButton which) {
        task.cancelled.set(true);
    }

}
