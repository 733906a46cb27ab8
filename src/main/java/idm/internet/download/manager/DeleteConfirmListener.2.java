package idm.internet.download.manager;

import common.AppDialog;
import common.DialogButton;
import app.download.HostEntry;

/**
 * Delete confirm listener
 */
public class DeleteConfirmListener implements AppDialog.ButtonCallback {
    public final PopupItemClickListener popupListener;
    public final HostEntry record;
    public final int pos;

    public DeleteConfirmListener(PopupItemClickListener popupListener, HostEntry record, int pos){
        this.popupListener = popupListener;
        this.record = record;
        this.pos = pos;
    }

    @Override
    public void onClick(AppDialog dialog, DialogButton which) {
        DeleteHostTask task = new DeleteHostTask(this, popupListener.rowListener.management);
        task.execute();
    }
}
