/*
 * Opens the per-row popup menu for one hosts source and trims it to the actions that fit the
 * source's type. Item clicks go to a HostsItemMenuListener, which reaches the adapter, activity
 * and source through this listener's fields.
 */
package idm.internet.download.manager;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.download.HostsSource;

import idm.internet.download.manager.adm.lite.R;

public class HostsItemClickListener implements View.OnClickListener {

    public final HostsManagement.HostsAdapter adapter;
    public final HostsSource source;

    public HostsItemClickListener(HostsManagement.HostsAdapter adapter,
                                  HostsSource source) {
        this.adapter = adapter;
        this.source = source;
    }

    @Override
    public void onClick(View v) {
        PopupMenu menu = new PopupMenu(adapter.activity, v);
        // The menu is inflated again on every click, so items hidden for one row never carry over
        // to another row.
        adapter.activity.getMenuInflater().inflate(R.menu.menu_hosts_row, menu.getMenu());

        // The built-in list can be neither edited nor deleted, and an online source can be deleted
        // but not edited. Any other type keeps every item.
        if (source.getType() == HostsSource.SourceType.INTERNAL) {
            menu.getMenu().findItem(R.id.action_edit).setVisible(false);
            menu.getMenu().findItem(R.id.action_delete).setVisible(false);
        } else if (source.getType() == HostsSource.SourceType.ONLINE) {
            menu.getMenu().findItem(R.id.action_edit).setVisible(false);
        }

        menu.setOnMenuItemClickListener(new HostsItemMenuListener(this));
        menu.show();
    }
}
