/*
 * Handles the recent-folders popup from MegaLinksAdapter's header: tapping an entry's icon deletes
 * that folder from the database through JsonHelper's executor and removes the row, while tapping
 * the entry fills and enables the adapter's location field and closes the popup.
 */
package app.download;

public class PopupListener implements ItemPopupMenu.DialogCallback
{
    public final MegaLinksAdapter adapter;

    public PopupListener(MegaLinksAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public void onIconClick(ItemPopupMenu dialog, int position, CharSequence name)
    {
        JsonHelper.getInstance().execute(() -> DownloadManager.getInstance().getDatabase()
                .deleteRecentFolder(name.toString()));

        dialog.removeItem(position);
    }

    @Override
    public void onItemClick(ItemPopupMenu dialog, int position, CharSequence name)
    {
        MegaLinksAdapter.locationOf(adapter).setEnabled(true);
        MegaLinksAdapter.locationOf(adapter).setText(name);

        try {
            dialog.dismiss();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(ItemPopupMenu dialog) {

    }
}
