/*
 * Handles the yes button of the delete confirmation. It reaches the activity and the chosen limit
 * through the menu listener and its row listener. It then starts a LoadLimitsTask whose callback
 * removes the limit by URL before the list reloads.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.WebsiteLimit;

class DeleteLimitConfirmListener implements MaterialDialog.SingleButtonCallback {
    private final RowMenuItemClickListener menu;

    public DeleteLimitConfirmListener(RowMenuItemClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            WebsiteDownloadLimit limitsActivity = menu.listener.adapter.activity;
            final WebsiteLimit limit = menu.listener.limit;
            new LoadLimitsTask(limitsActivity, () -> DownloadManager.getInstance().getStore().deleteLimit(limit.getUrl())).execute();
        } catch (Exception e) {
            // Errors from the deletion itself are caught inside LoadLimitsTask, so this toast only
            // covers building or starting the task.
            DownloadUtils.showErrorToast(menu.listener.adapter.activity.getApplicationContext(), e.getMessage());
        }
    }
}
