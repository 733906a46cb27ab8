/*
 * Deletes one saved page: first its stored file, then its icon file, then its database record. On
 * success it removes the row at the position recorded when the dialog opened, then dismisses the
 * confirmation dialog.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadManager;
import app.download.LoadingTask;
import app.download.SavedPage;
import app.download.TaskHost;

public class DeleteRecordTask extends LoadingTask<Void> {

    private final MaterialDialog dialog;
    private final SavedPage page;
    private final int position;
    private final Archive archive;

    public DeleteRecordTask(Archive archive, TaskHost taskHost, SavedPage page, int position, MaterialDialog dialog) {
        super(taskHost);
        this.archive = archive;
        this.page = page;
        this.position=position;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        archive.deleteStoredFile(page.getPath());
        archive.deleteStoredFile(page.getIconPath());
        DownloadManager.getInstance().getDatabase().deleteSavedPage(page.getId());
        return null;
    }

    @Override
    public void onSuccess2(Void aVoid) throws Exception {
        // Only that one row is removed; the list is not reloaded.
        archive.adapter.remove(position);
        dialog.dismiss();
    }
}
