/*
 * Handles Yes on the name-mismatch warning raised by StartDownloadClickListener. It copies that
 * listener's check boxes, part count, sanitized name and folder onto the shared DownloadInfo, then
 * saves and starts the download through OverwriteStartTask.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class OverwriteStartListener implements MaterialDialog.SingleButtonCallback {
    /**
     * This is the start dialog, not the warning; it is closed before the info is updated and the
     * task is launched.
     */
    public final MaterialDialog confirmDialog;
    public final StartDownloadClickListener clickListener;

    public OverwriteStartListener(StartDownloadClickListener clickListener,
                           MaterialDialog confirmDialog) {
        this.clickListener = clickListener;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        confirmDialog.dismiss();
        // update info with user values
        clickListener.info.setDefaultFlag(clickListener.checkOne.isChecked())
                .setAutoRetry(clickListener.checkTwo.isChecked())
                .setIgnoreSizeFlag(clickListener.checkThree.isChecked())
                .setTrackable(clickListener.checkFour.isChecked());
        clickListener.info.setPartCount(clickListener.partsControl.getValue());
        // The typed name is sanitized before storing; the warning compared the raw trimmed text.
        clickListener.info.setFileName(DownloadUtils.sanitizeFileName(clickListener.fileNameField.getText().toString().trim()));
        clickListener.info.setFolder(clickListener.dirField.getText().toString().trim());
        // The task reads the info and parts through this listener, so every update above must
        // finish first.
        new OverwriteStartTask(this, clickListener.activity).execute();
    }
}
