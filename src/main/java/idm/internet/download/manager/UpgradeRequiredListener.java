/*
 * Handles a tap on a paid-only option. It unchecks the checkbox at once and shows a non-cancelable
 * upgrade dialog, whose positive button opens the purchase page through
 * UpgradeDialogClickListener.
 */
package idm.internet.download.manager;

import android.view.View;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class UpgradeRequiredListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CheckBox checkBox;

    public UpgradeRequiredListener(MainActivity activity, CheckBox checkBox) {
        super();
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // The box is reset before the dialog appears, so the option never stays enabled.
        checkBox.setChecked(false);
        // With cancelable false, only the two buttons close the dialog; the negative button has no
        // callback, so it just closes.
        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .title(activity.getString(R.string.upgrade_required))
                .content(activity.getString(R.string.upgrade_required_proxy))
                .positiveText(activity.getString(R.string.buy_now))
                .negativeText(activity.getString(R.string.close))
                .onPositive(new UpgradeDialogClickListener(UpgradeRequiredListener.this))
                .show();
    }

}
