/*
 * Performs the same background save as ImportTask, reached after the user confirms a changed file
 * name. It moves the partial file, drops the manager's entry for the URL, saves the info and parts
 * to the store, then shows a success toast.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DialogTask;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class OverwriteImportTask extends DialogTask {
    public final OverwriteConfirmListener listener;

    public OverwriteImportTask(OverwriteConfirmListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The part downloaded so far goes with an edited name or folder.
        DownloadManager.getInstance().movePart(listener.clickListener.info);
        // Removal errors are ignored so the store save is still reached.
        try {
            DownloadManager.getInstance().removeByUrl(listener.clickListener.info.getUrl());
        } catch (Throwable e) {
            // simply supress it
        }
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The parts list given to the edit listener is saved as it is.
        store.save(listener.clickListener.info, listener.clickListener.parts);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        DownloadUtils.showToast(listener.clickListener.activity.getApplicationContext(),
                listener.clickListener.activity.getString(R.string.import_download_success));
    }
}
