/*
 * Closes the dialog on a button press and calls requestFocusName on the setup task's fileNameView;
 * unlike the other listeners, it leaves the parent dialog open.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class RenameClickListener implements MaterialDialog.SingleButtonCallback {

    public final DownloadSetupTask setupTask;

    public RenameClickListener(DownloadSetupTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        setupTask.fileNameView.requestFocusName();
    }
}
