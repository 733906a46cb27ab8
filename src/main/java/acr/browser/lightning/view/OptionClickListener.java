/*
 * Handles OK on the existing-download choice dialog by mapping the selected index to a task. Index
 * 0 renames and index 1 or 2 overwrites. Index 3 removes the existing download, but only when more
 * than four options were offered. Anything else closes both dialogs and may close the tab. Each
 * task receives this listener to reach parent and its downloadInfo.
 */
package acr.browser.lightning.view;

import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class OptionClickListener implements MaterialDialog.SingleButtonCallback
{
    public final ExistingDownloadHandler parent;
    public final String[] options;

    public OptionClickListener(ExistingDownloadHandler parent, String[] options) {
        this.parent = parent;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() == 0) {
            new RenameAndStartTask(this, parent.handler.listener.mLightningView.getAppActivity(), dialog).execute();
        } else if (dialog.getSelectedIndex() == 1 || dialog.getSelectedIndex() == 2) {
            // Indexes 1 and 2 share OverwriteAndStartTask, which reads the selected index itself
            // to decide whether to delete stored entries.
            new OverwriteAndStartTask(this, parent.handler.listener.mLightningView.getAppActivity(), dialog).execute();
        // with more than four options, index 3 removes the existing download
        }else if (options.length > 4 && dialog.getSelectedIndex() == 3) {
            new RemoveExistingTask(this, parent.handler.listener.mLightningView.getAppActivity(), dialog).execute();
        } else {
            // Example: with exactly four options, index 3 fails the length test and lands here as
            // a cancel.
            dialog.dismiss();
            parent.mainDialog.dismiss();
            if (DownloadUtils.getSettings(parent.handler.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
                parent.handler.listener.mLightningView.getBrowserPresenter().deleteTab(parent.handler.listener.mLightningView);
            }
        }
    }
}
