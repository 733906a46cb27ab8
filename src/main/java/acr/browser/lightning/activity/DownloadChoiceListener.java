/*
 * Sends the choice dialog's button press, by its selected list entry, to a background task, and
 * closes both dialogs when no task applies.
 */
package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class DownloadChoiceListener implements MaterialDialog.SingleButtonCallback {
    public final DownloadOptionsDialog optionsDialog;

    public DownloadChoiceListener(DownloadOptionsDialog optionsDialog) {
        this.optionsDialog = optionsDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            // Index 0 retries with a new file and 1 rewrites the existing download's URIs; any
            // other index closes both dialogs without saving.
            if (dialog.getSelectedIndex() == 0) {
                new CreateFileRetryTask(this, optionsDialog.prompt.browser, dialog).execute();
            } else if (dialog.getSelectedIndex() == 1) {
                new ReplaceExistingDownloadTask(this, optionsDialog.prompt.browser, dialog).execute();
            } else {
                dialog.dismiss();
                optionsDialog.prompt.mainDialog.dismiss();
            }
        } catch (Throwable e) {
            DownloadUtils.showError(optionsDialog.prompt.browser, e.getMessage());
        }
    }
}
