package idm.internet.download.manager;

import app.download.DialogAction;
import app.download.DownloadUtils;
import app.download.MaterialDialog;

/**
 * Runs when deletion is confirmed, handing the file and the record removal to a background task.
 */
public class DeleteConfirmListener implements MaterialDialog.ButtonCallback {

    public final HostsItemMenuListener menuListener;

    public DeleteConfirmListener(HostsItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            new DeleteHostsFileTask(this, menuListener.clickListener.adapter.activity).execute();
        } catch (Exception e) {
            DownloadUtils.showError(menuListener.clickListener.adapter.activity.getApplicationContext(),
                    e.getMessage());
        }
    }

}
