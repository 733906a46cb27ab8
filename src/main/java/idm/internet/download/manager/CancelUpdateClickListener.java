/*
 * Dialog button callback that asks a running UpdateDownloadTask to stop by setting its shared
 * cancelled flag, rather than stopping the task directly.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class CancelUpdateClickListener implements MaterialDialog.SingleButtonCallback {
    public final UpdateDownloadTask task;

    public CancelUpdateClickListener(UpdateDownloadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The flag is atomic, so the task's own thread sees the change without further locking.
        task.cancelled.set(true);
    }

}
