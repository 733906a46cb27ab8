/*
 * Button callback that closes its dialog and then calls requestFocusName on the prepare task's
 * file-name view.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class FocusNameClickListener implements MaterialDialog.SingleButtonCallback {
    public final PrepareDownloadTask prepareTask;

    public FocusNameClickListener(PrepareDownloadTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        prepareTask.fileNameView.requestFocusName();
    }
}
