/*
 * Maps the selected entry of the download options dialog to one of three tasks, or to closing the
 * dialogs. Any throw from starting a task is reported as an error.
 */
package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class DownloadOptionsListener implements MaterialDialog.SingleButtonCallback {
    public final DownloadOptionsDialog optionsDialog;

    /**
     * The option labels; only their count is read, to decide whether index 3 means replace.
     */
    public final String[] options;

    public DownloadOptionsListener(DownloadOptionsDialog optionsDialog, String[] options) {
        this.optionsDialog = optionsDialog;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            if (dialog.getSelectedIndex() == 0) {
                new CreateFileDownloadTask(this, optionsDialog.prompt.browser, dialog).execute();
            } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
                new ResumeDownloadTask(this, optionsDialog.prompt.browser, dialog).execute();
            } else {
                // Index 3 replaces the existing download only when there are more than four
                // options. With four labels index 3 closes the dialogs; with five, index 3
                // replaces and index 4 closes.
                if (options.length > 4 && dialog.getSelectedIndex() == 3) {
                    new ReplaceExistingTask(this, optionsDialog.prompt.browser, dialog).execute();
                } else {
                    dialog.dismiss();
                    optionsDialog.prompt.mainDialog.dismiss();
                }
            }
        } catch (Throwable ex) {
            DownloadUtils.showError(optionsDialog.prompt.browser, ex.getMessage());
        }
    }
}
