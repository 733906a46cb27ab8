/*
 * Runs in the background after the user confirms a changed name for a download about to start. It
 * moves the partial file, drops the manager's entry for the URL, and resets a completed download.
 * It then saves the info with its parts and asks DownloadService to start it. When it finishes, it
 * shows a success toast.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DialogTask;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class OverwriteStartTask extends DialogTask {
    public final OverwriteStartListener listener;

    public OverwriteStartTask(OverwriteStartListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The part downloaded so far goes with an edited name or folder.
        DownloadManager.getInstance().movePart(listener.clickListener.info);
        // A failed removal is ignored so the reset, save and start still happen.
        try {
            DownloadManager.getInstance().removeByUrl(listener.clickListener.info.getUrl());
        } catch (Throwable e) {
            // simply supress it
        }
        DownloadStore store = DownloadManager.getInstance().getStore();
        if (listener.clickListener.info.isCompleted()) {
            // A finished download given a new name has no file under it: it starts over.
            listener.clickListener.info.resetDownload(false, true);
            // The parts list is emptied and the stored threads under the info's key are deleted,
            // so the save below records no old part progress.
            listener.clickListener.parts.clear();
            store.deleteThreadsByTag(listener.clickListener.info.getKey());
        }
        // The save runs after any reset and before the service is started, so the stored record
        // matches the info being started.
        store.save(listener.clickListener.info, listener.clickListener.parts);
        DownloadService.startDownload(listener.clickListener.activity.getApplicationContext(),
                listener.clickListener.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        DownloadUtils.showToast(listener.clickListener.activity.getApplicationContext(),
                listener.clickListener.activity.getString(R.string.import_download_success));
    }
}
