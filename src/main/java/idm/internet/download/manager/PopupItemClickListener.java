/*
 * Handles the edit and delete items of a row's popup menu. Edit reopens the host dialog in
 * single-line mode for that row. Delete first asks for confirmation, then hands the record and its
 * position to DeleteHostConfirmListener, which starts the deletion.
 */
package idm.internet.download.manager;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.HostEntry;

import idm.internet.download.manager.adm.lite.R;

/**
 * Handle the popup click listener
 */
public class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final RowMoreClickListener rowListener;

    public PopupItemClickListener(RowMoreClickListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The position is read at click time; if the row is already gone, the click is consumed
        // and nothing happens.
        int pos = rowListener.holder.getAdapterPosition();
        if(pos == RecyclerView.NO_POSITION){
            return true;
        }

        HostEntry record = rowListener.adapter.hosts.get(pos);

        if (item.getItemId() == R.id.action_edit) {
            rowListener.management.showHostDialog(pos, record, false);

        } else if (item.getItemId() == R.id.action_delete) {
            new MaterialDialog.Builder(rowListener.management)
                    .title(R.string.confirm)
                    .canceledOnTouchOutside(false)
                    .content(R.string.delete_record)
                    .positiveText(rowListener.management.getString(R.string.action_yes))
                    .negativeText(rowListener.management.getString(R.string.action_no))
                    .onPositive(new DeleteHostConfirmListener(this,record,pos))
                    .show();

        }

        // Returns true for every item, including unknown ids, so the click is always reported as
        // handled.
        return true;
    }
}
