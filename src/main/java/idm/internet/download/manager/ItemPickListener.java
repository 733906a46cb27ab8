/*
 * Fills a text field from a popup of recent folders, and deletes a folder from that list when its
 * icon is tapped.
 */
package idm.internet.download.manager;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DownloadManager;
import app.download.ItemPopupMenu;
import app.download.JsonHelper;

public class ItemPickListener implements ItemPopupMenu.DialogCallback {
    public final ImportUrlsTask task;
    public final MaterialEditText text;


    public ItemPickListener(final ImportUrlsTask task, final MaterialEditText text) {
        this.task = task;

        this.text = text;
    }

    @Override
    public void onIconClick(final ItemPopupMenu dialog, final int index, final CharSequence item) {
        // The recent folder is deleted on a background thread and the row leaves the popup at once.
        JsonHelper.getInstance().runAsync(() -> DownloadManager.getInstance().getHolder().deleteRecentFolder(item.toString()));
        dialog.removeItem(index);
    }

    @Override
    public void onItemClick(final ItemPopupMenu dialog, final int index, final CharSequence item) {
        // Unlike DialogItemListener, this sets the field with plain setText and leaves the
        // default-path flag untouched.
        this.text.setEnabled(true);
        this.text.setText(item);
        // A dismiss failure is only printed, so the chosen entry stays in the field.
        try {
            dialog.dismiss();
        } catch (final Throwable th) {

            th.printStackTrace();
        }
    }

    @Override
    public void onDismiss(final ItemPopupMenu dialog) {
    }
}
