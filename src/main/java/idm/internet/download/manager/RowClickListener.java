/*
 * Opens a popup menu anchored to the clicked row view. It hands this listener to
 * RowMenuItemClickListener, which reads the row's adapter and limit back from it.
 */
package idm.internet.download.manager;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.download.WebsiteLimit;

import idm.internet.download.manager.adm.lite.R;

class RowClickListener implements View.OnClickListener {
    final WebsiteLimitAdapter adapter;
    final WebsiteLimit limit;

    public RowClickListener(WebsiteLimitAdapter adapter, WebsiteLimit limit) {
        this.adapter = adapter;
        this.limit = limit;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(this.adapter.activity, v);
        // The menu resource is named for password rows; its items are matched by id in
        // RowMenuItemClickListener.
        this.adapter.activity.getMenuInflater().inflate(R.menu.menu_password_row, popup.getMenu());
        popup.setOnMenuItemClickListener(new RowMenuItemClickListener(this));
        popup.show();
    }
}
