/*
 * Handles a choice from a saved-password row's popup menu: Update reopens the activity's edit
 * dialog filled from that row's credential, and Delete asks for confirmation with the domain shown
 * in bold. The row listener passed in supplies both the credential and the activity.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

public class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final RowMenuClickListener rowListener;

    public MenuItemClickListener(RowMenuClickListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.action_update) {
            rowListener.adapter.activity.showPasswordDialog(rowListener.credential);
        } else if (item.getItemId() == R.id.action_delete) {

            // The domain is wrapped in quotes and bold tags, and Html.fromHtml renders the result
            // inside the confirm string.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(rowListener.adapter.activity);
            // The dialog cannot be cancelled, so only Yes or No closes it. Only Yes runs
            // DeletePasswordConfirmListener.
            builder.title(R.string.confirm).cancelable(false).content(Html.fromHtml(rowListener.adapter.activity.getString(R.string.delete_password_site, "\"<b>" + rowListener.credential.getDomain() + "</b>\""))).positiveText(rowListener.adapter.activity.getString(R.string.action_yes)).negativeText(rowListener.adapter.activity.getString(R.string.action_no)).onPositive(new DeletePasswordConfirmListener(this)).show();
        }

        // True is returned for every item, including ids that match neither branch, so the click
        // always counts as handled.
        return true;
    }
}
