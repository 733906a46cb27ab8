/*
 * Opens the per-row popup menu when a row's more button is tapped, and carries the activity,
 * adapter and holder that the popup and delete handlers reach through it.
 */
package idm.internet.download.manager;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import idm.internet.download.manager.adm.lite.R;

public class RowMoreClickListener implements  View.OnClickListener {
    public final HostsSourceManagement management;
    public final HostsSourceManagement.HostsAdapter adapter;
    public final HostsSourceManagement.HostsAdapter.HostViewHolder holder;

    public RowMoreClickListener(HostsSourceManagement management, HostsSourceManagement.HostsAdapter adapter, HostsSourceManagement.HostsAdapter.HostViewHolder holder) {
        this.management = management;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // -1 is RecyclerView.NO_POSITION, so a row being removed gets no menu.
        if(holder.getAdapterPosition() != -1) {
            PopupMenu popup = new PopupMenu(management, v);
            management.getMenuInflater().inflate(R.menu.menu_hosts_source_row, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupItemClickListener(this));
            popup.show();
        }
    }
}
