package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Deletes the confirmed credential through a PasswordLoadTask, which removes it and then reloads
 * the list.
 */
public class DeletePasswordConfirmListener implements MaterialDialog.SingleButtonCallback {

    public final MenuItemClickListener menuListener;

    public DeletePasswordConfirmListener(MenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {

        // The catch covers only building and starting the task. The credential's domain is read
        // when the lambda runs.
        try {
            // Deletion is by domain, not by id.
            menuListener.rowListener.adapter.activity.new PasswordLoadTask(() -> DownloadManager.getInstance().getPasswordStore().deleteCredentials(menuListener.rowListener.credential.getDomain())).execute();
        } catch (Exception e) {
            // The message may be null and is passed on unchanged.
            DownloadUtils.showError(menuListener.rowListener.adapter.activity.getApplicationContext(), e.getMessage());
        }
    }
}
