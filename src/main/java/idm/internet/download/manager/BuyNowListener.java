/*
 * Opens the purchase flow when the upgrade dialog's positive button is pressed, reaching the
 * downloader through the UpgradeClickListener that built the dialog.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class BuyNowListener implements MaterialDialog.SingleButtonCallback {

    public final UpgradeClickListener clickListener;

    public BuyNowListener(UpgradeClickListener clickListener) {
        super();
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The dialog and the pressed button are ignored; only the downloader's application context
        // is passed on.
        DownloadUtils.openPurchase(clickListener.downloader.getApplicationContext());
    }

}
