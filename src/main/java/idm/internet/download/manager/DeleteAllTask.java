/*
 * Deletes every page currently selected in the Archive adapter, removing each page's saved file,
 * its icon file and its database record. On success it dismisses the confirmation dialog and
 * starts a new LoadRecordsTask, which also clears the selection.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.LoadingTask;
import app.download.SavedPage;
import app.download.TaskHost;

public class DeleteAllTask extends LoadingTask<Void> {

    private final MaterialDialog dialog;
    private final Archive archive;

    public DeleteAllTask(Archive archive, TaskHost taskHost, MaterialDialog dialog) {
        super(taskHost);
        this.archive = archive;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Each page is handled on its own; a failure on one is ignored and the loop goes on to the
        // next.
        for (SavedPage page : archive.adapter.selectedItems.values()) {
            try {
                archive.deleteStoredFile(page.getPath());
                archive.deleteStoredFile(page.getIconPath());
                DownloadManager.getInstance().getDatabase().deleteSavedPage(page.getId());
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {
        dialog.dismiss();
        archive.new LoadRecordsTask().execute();
    }
}
