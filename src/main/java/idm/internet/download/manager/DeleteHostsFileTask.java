/*
 * Removes a user-added hosts source. In the background it deletes the stored file under the files
 * directory, then deletes the database record that matches the source's id and path. On the UI
 * thread it then reloads the list through the activity.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

public class DeleteHostsFileTask extends DialogTask {
    public final DeleteConfirmListener confirmListener;

    public DeleteHostsFileTask(DeleteConfirmListener confirmListener,
                               Activity activity) {
        super(activity);
        this.confirmListener = confirmListener;
    }

    @Override
    public Void doInBackground() {
        try {
            new StorageFile(confirmListener.menuListener.clickListener.adapter.activity.getFilesDir(),
                    confirmListener.menuListener.clickListener.source.getPath()).delete();
        } catch (Throwable e) {
        }

        try {
            // This step has its own try block, so the database row is still removed when the file
            // is already gone or cannot be deleted.
            DownloadManager.getInstance().getDatabase().deleteHostsFile(confirmListener.menuListener.clickListener.source.getId(),
                    confirmListener.menuListener.clickListener.source.getPath());
        } catch (Throwable e) {
        }

        return null;
    }

    @Override
    public void onPostExecute(Void param) {
        // A fresh HostsCountTask rereads every source, so the deleted row disappears and the
        // unique-domain total is recomputed.
        confirmListener.menuListener.clickListener.adapter.activity.new HostsCountTask().execute();

        DownloadUtils.showMessage(confirmListener.menuListener.clickListener.adapter.activity.getApplicationContext(),
                confirmListener.menuListener.clickListener.adapter.activity.getString(R.string.success_action));

        super.onPostExecute(param);
    }
}
