/*
 * Runs when the positive button of the delete confirmation dialog is pressed, and starts a
 * DeleteHostsFileTask for the source held by the owning menu listener.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {

    public final HostsItemMenuListener menuListener;

    public DeleteConfirmListener(HostsItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            // Only starting the task can raise an error here, and that error is shown as a
            // message; the deletion itself runs inside the task.
            new DeleteHostsFileTask(this, menuListener.clickListener.adapter.activity).execute();
        } catch (Exception e) {
            DownloadUtils.showError(menuListener.clickListener.adapter.activity.getApplicationContext(),
                    e.getMessage());
        }
    }

}
