package idm.internet.download.manager;

import download.AppDialog;
import download.DialogButton;
import app.download.DownloadUtils;

public class UpgradeDialogClickListener implements AppDialog.ButtonCallback {
    public final UpgradeRequiredListener upgradeListener;

    public UpgradeDialogClickListener(UpgradeRequiredListener upgradeListener) {
        super();
        this.upgradeListener = upgradeListener;
    }

    @Override
    public void onClick(AppDialog dialog, DialogButton which) {
        DownloadUtils.openPurchasePage(upgradeListener.activity.getApplicationContext());
    }

}
