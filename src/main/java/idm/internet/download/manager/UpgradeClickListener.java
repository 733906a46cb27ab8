/*
 * Reverts the checkbox when clicked and shows a non-cancelable upgrade dialog whose positive
 * button opens purchase through BuyNowListener.
 */
package idm.internet.download.manager;

import android.view.View;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class UpgradeClickListener implements View.OnClickListener {

    public final Downloader downloader;
    public final CheckBox checkBox;

    public UpgradeClickListener(Downloader downloader, CheckBox checkBox) {
        super();
        this.downloader = downloader;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        // Unchecked first, so the option stays off whatever the user picks in the dialog.
        checkBox.setChecked(false);
        // With cancelable(false), back presses and outside taps do not close the dialog; only buy
        // now or close do.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(downloader).cancelable(false)
                .title(downloader.getString(R.string.upgrade_required))
                .content(downloader.getString(R.string.upgrade_required_proxy))
                .positiveText(downloader.getString(R.string.buy_now))
                .negativeText(downloader.getString(R.string.close))
                .onPositive(new BuyNowListener(this));
        builder.show();
    }


}
