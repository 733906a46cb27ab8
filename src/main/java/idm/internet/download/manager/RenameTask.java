/*
 * Writes a page's title to the database; the caller has already set the new title on the page
 * object. On success it redraws the row at the given position and dismisses the input dialog.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.LoadingTask;
import app.download.SavedPage;
import app.download.TaskHost;

public class RenameTask extends LoadingTask<Void> {

    private final MaterialDialog dialog;
    private final SavedPage page;
    private final int position;
    private final Archive archive;

    public RenameTask(Archive archive, TaskHost taskHost, SavedPage page, int position, MaterialDialog dialog) {
        super(taskHost);
        this.archive = archive;
        this.page = page;
        this.position=position;
        this.dialog=dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadManager.getInstance().getDatabase().updateSavedPageTitle(page.getId(), page.getTitle());
        return null;
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {
        // The row rebinds from the same page object, so it shows the new title without a reload.
        archive.adapter.notifyItemChanged(position);
        dialog.dismiss();
    }
}
