/*
 * Acts on the row popup's choices: update reopens the edit dialog prefilled with the row's limit,
 * and delete asks for confirmation before DeleteLimitConfirmListener removes it.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

class RowMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final RowClickListener listener;

    public RowMenuItemClickListener(RowClickListener listener) {
        this.listener = listener;
    }

    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_update) {
            listener.adapter.activity.showLimitDialog(listener.limit);
        } else if (item.getItemId() == R.id.action_delete) {
            // Back and outside taps cannot dismiss this dialog, so the user must answer yes or no;
            // the URL appears bold and quoted in the HTML message.
            new MaterialDialog.Builder(listener.adapter.activity).title(R.string.confirm).cancelable(false).content(Html.fromHtml(listener.adapter.activity.getString(R.string.delete_limit_site, "\"<b>" + listener.limit.getUrl() + "</b>\""))).positiveText(listener.adapter.activity.getString(R.string.action_yes)).negativeText(listener.adapter.activity.getString(R.string.action_no)).onPositive(new DeleteLimitConfirmListener(this)).show();
        }
        // Any item, matched or not, is reported as handled.
        return true;
    }
}
