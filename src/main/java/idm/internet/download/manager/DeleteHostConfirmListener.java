package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import app.download.HostEntry;

/**
 * Delete confirm listener
 */
public class DeleteHostConfirmListener implements MaterialDialog.SingleButtonCallback {
    public final PopupItemClickListener popupListener;
    public final HostEntry record;
    public final int pos;

    public DeleteHostConfirmListener(PopupItemClickListener popupListener, HostEntry record, int pos){
        this.popupListener = popupListener;
        this.record = record;
        this.pos = pos;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The task gets this listener and reads record and pos from it. Which button was pressed
        // is not checked.
        DeleteHostTask task = new DeleteHostTask(this, popupListener.rowListener.management);
        task.execute();
    }
}
