/*
 * Acts on the choice made in the existing-download dialog, starting the matching follow-up task
 * with the precheck's shared state.
 */
package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class ExistingDownloadListener implements MaterialDialog.SingleButtonCallback {
    public final DownloadPrecheckTask precheck;

    public ExistingDownloadListener(DownloadPrecheckTask precheckTask) {
        precheck = precheckTask;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
        try {
            // 0: add as a new download, 1: update the link of the existing download
            if (dialog.getSelectedIndex() == 0) {
                new AddAsNewDownloadTask(this, precheck.listener.activity, dialog).execute();
            } else if (dialog.getSelectedIndex() == 1) {
                new UpdateExistingDownloadTask(this, precheck.listener.activity, dialog).execute();
            } else {
                dialog.dismiss();
                precheck.mainDialog.dismiss();
            }
        } catch (Throwable e) {
            DownloadUtils.showError(precheck.listener.activity, e.getMessage());
        }
    }
}
