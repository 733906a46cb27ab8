/*
 * Reacts to the history popup of an input field. Tapping an entry copies it into the field and
 * marks the URL as edited; tapping an entry's icon passes its text to the database's addUrl on a
 * background thread and drops that row from the popup.
 */
package idm.internet.download.manager;

import com.rengwuxian.materialedittext.MaterialEditText;

import download.BackgroundExecutor;
import app.download.DownloadManager;
import app.download.ItemPopupMenu;

/**
 * Handles clicks in the history popup of an input field.
 */
public class DialogItemCallback implements ItemPopupMenu.DialogCallback {
    public final MaterialEditText input;
    public final MainActivity activity;

    public DialogItemCallback(MainActivity activity, MaterialEditText input) {
        this.activity = activity;
        this.input = input;
    }


    @Override
    public void onItemClick(ItemPopupMenu dialog, int position, CharSequence content) {
        // The flag is set before the text is written, so it is already true while the field
        // changes.
        MainActivity.getUrlEditedFlag(activity).set(true);
        input.setEnabled(true);
        input.setTextProgrammatically(content);
        // A failure while closing the popup is printed and swallowed, so the text already set
        // stays in place.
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
