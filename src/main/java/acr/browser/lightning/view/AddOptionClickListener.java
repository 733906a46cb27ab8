/*
 * Dispatches a choice in a single-selection options dialog to the matching task. Each task is
 * built with this listener and the dialog, so it can reach checks and dismiss the dialog.
 */
package acr.browser.lightning.view;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.DialogAction;

public class AddOptionClickListener implements MaterialDialog.SingleButtonCallback
{
    public final AddCheckTask checks;
    /**
     * Only its length is read here: it decides whether index 3 is a valid choice.
     */
    public final String[] options;
    
    public AddOptionClickListener(final AddCheckTask checks, final String[] options) {
        this.checks = checks;
        this.options = options;
    }
    
    // Index 0 and 1/2 store the download, index 3 (only with more than four options) replaces the existing one, anything else just closes
    @Override
    public void onClick(final MaterialDialog dialog, final DialogAction which) {
        // The selected index is read from the dialog at click time. Example: with four options and
        // index 3 chosen, the length check fails, so the else branch closes both dialogs without
        // storing anything.
        if (dialog.getSelectedIndex() == 0) {
            new AddNumberedFileTask(this, this.checks.handler.listener.mLightningView.getAppActivity(), dialog).execute();
        }
        else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
            new AddOverwriteFileTask(this, this.checks.handler.listener.mLightningView.getAppActivity(), dialog).execute();
        }
        else if (this.options.length > 4 && dialog.getSelectedIndex() == 3) {
            new AddUpdateLinkOptionTask(this, this.checks.handler.listener.mLightningView.getAppActivity(), dialog).execute();
        }
        else {
            dialog.dismiss();
            this.checks.handler.mainDialog.dismiss();
            // Even this path may delete the tab when settings ask for it.
            if (DownloadUtils.getSettings(this.checks.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                this.checks.handler.listener.mLightningView.getBrowserPresenter().deleteTab(this.checks.handler.listener.mLightningView);
            }
        }
    }
}
