/*
 * Positive-button handler for the upgrade dialog, which opens the purchase page using the activity
 * held by its UpgradeRequiredListener.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;

public class UpgradeDialogClickListener implements MaterialDialog.SingleButtonCallback {
    public final UpgradeRequiredListener upgradeListener;

    public UpgradeDialogClickListener(UpgradeRequiredListener upgradeListener) {
        super();
        this.upgradeListener = upgradeListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // Only the application context is passed, not the activity itself.
        DownloadUtils.openPurchasePage(upgradeListener.activity.getApplicationContext());
    }

}
