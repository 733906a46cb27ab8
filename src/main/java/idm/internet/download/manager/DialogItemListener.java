/*
 * Handles a popup of recent folders. Tapping a row's icon forgets that folder, and tapping the row
 * puts it in the path field and marks the path as chosen by the user.
 */
package idm.internet.download.manager;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DownloadManager;
import app.download.ItemPopupMenu;
import app.download.JsonHelper;

public class DialogItemListener implements ItemPopupMenu.DialogCallback {
    public final Downloader downloader;
    public final MaterialEditText text;

    public DialogItemListener(Downloader downloader, MaterialEditText text) {
        this.downloader = downloader;
        this.text = text;
    }

    @Override
    public void onIconClick(ItemPopupMenu dialog, int index, CharSequence item) {
        // The entry is removed from the recent folders on a background thread, and from the
        // popup straight away.
        JsonHelper.getInstance().runAsync(() -> DownloadManager.getInstance().getHolder().deleteRecentFolder(item.toString()));
        dialog.removeItem(index);
    }

    @Override
    public void onItemClick(ItemPopupMenu dialog, int index, CharSequence item) {
        // Setting the flag to true is the opposite of DefaultPathListener and
        // SpinnerCheckListener, which clear it when the base path changes.
        Downloader.getDefaultPathFlag(downloader).set( true );
        text.setEnabled(true);
        text.setTextProgrammatically(item);
        // A failure while dismissing is only printed, so the chosen folder stays in the field.
        try {
            dialog.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }            }

    @Override
    public void onDismiss(ItemPopupMenu dialog) {

    }
}
