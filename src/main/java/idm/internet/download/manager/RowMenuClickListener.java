/*
 * Opens the popup menu for one saved credential's row. Each click inflates the row menu anchored
 * at the tapped view and attaches a MenuItemClickListener that reads this listener's adapter and
 * credential.
 */
package idm.internet.download.manager;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.download.Credential;

import idm.internet.download.manager.SavedPasswords.PasswordAdapter;
import idm.internet.download.manager.adm.lite.R;

public class RowMenuClickListener implements View.OnClickListener {

    public final PasswordAdapter adapter;
    public final Credential credential;

    public RowMenuClickListener(PasswordAdapter adapter, Credential credential) {
        this.adapter = adapter;
        this.credential = credential;
    }

    @Override
    public void onClick(View v) {

        PopupMenu popupMenu = new PopupMenu(adapter.activity, v);
        adapter.activity.getMenuInflater().inflate(R.menu.menu_password_row, popupMenu.getMenu());

        // Passing this listener lets the menu handler reach the same credential and activity.
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this));

        popupMenu.show();
    }
}
