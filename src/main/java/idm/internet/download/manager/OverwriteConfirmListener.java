/*
 * Handles Yes on the name-mismatch warning raised by EditDownloadClickListener. It copies the
 * user's values from that listener's widgets onto its DownloadInfo and saves them through
 * OverwriteImportTask.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class OverwriteConfirmListener implements MaterialDialog.SingleButtonCallback {
    /**
     * This is the edit dialog, not the warning; it is closed first so no edit dialog remains once
     * the save starts.
     */
    public final MaterialDialog confirmDialog;
    public final EditDownloadClickListener clickListener;

    public OverwriteConfirmListener(EditDownloadClickListener clickListener,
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
        // Part count and flags are applied before the name and folder, matching the direct path in
        // EditDownloadClickListener.
        clickListener.info.setPartCount(clickListener.partsControl.getValue());
        // The name is sanitized before storing, just as on the no-warning path.
        clickListener.info.setFileName(DownloadUtils.sanitizeFileName(clickListener.fileNameField.getText().toString().trim()));
        clickListener.info.setFolder(clickListener.dirField.getText().toString().trim());
        new OverwriteImportTask(this, clickListener.activity).execute();
    }
}
