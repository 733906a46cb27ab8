/*
 * Button callback for a confirmation dialog that starts a download: a click runs a
 * ServiceStartTask, which reads this listener's action and info fields to reach the menu and the
 * download.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class ConfirmStartListener implements MaterialDialog.SingleButtonCallback {

    public final MainActivity.DownloadMenu.Confirmation.Action action;
    public final DownloadInfo info;

    public ConfirmStartListener(MainActivity.DownloadMenu.Confirmation.Action action,
                                DownloadInfo info) {
        this.action = action;
        this.info = info;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The dialog and button arguments are ignored, so any click routed here starts the task.
        new ServiceStartTask(this,action.confirmation.menu.getLifecycleActivity()).execute();
    }
}
