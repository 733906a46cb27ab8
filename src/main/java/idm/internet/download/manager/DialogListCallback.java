/*
 * Handles the popup for the URL history handler. An entry tap fills the input with plain setText
 * and closes the popup; an icon tap sends the entry's text to the database's addUrl in the
 * background and removes that row at once, without waiting for the database call.
 */
package idm.internet.download.manager;

import com.rengwuxian.materialedittext.MaterialEditText;

import download.BackgroundExecutor;
import app.download.DownloadManager;
import app.download.ItemPopupMenu;

/**
 * Handles clicks in the URL history popup.
 */
public class DialogListCallback implements ItemPopupMenu.DialogCallback {
    public final MaterialEditText input;
    public final MainActivity.UrlHistoryHandler parent;

    public DialogListCallback(MainActivity.UrlHistoryHandler parent, MaterialEditText input) {
        this.parent = parent;
        this.input = input;
    }

    @Override
    public void onItemClick(ItemPopupMenu dialog, int position, CharSequence content) {
        input.setEnabled(true);
        input.setText(content);
        // Any failure while closing the popup is printed and swallowed, so the field keeps the
        // text already set.
        try {
            dialog.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIconClick(ItemPopupMenu dialog, int position, CharSequence content) {
        BackgroundExecutor.getInstance().execute(() -> DownloadManager.getInstance().getDatabase()
            .addUrl(content.toString()));

        dialog.removeItem(position);
    }

    @Override
    public void onDismiss(ItemPopupMenu dialog) {
    }
}
