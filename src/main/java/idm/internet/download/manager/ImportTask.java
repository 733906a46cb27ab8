/*
 * Runs in the background to store an edited download. It moves the part already downloaded with
 * movePart, removes the manager's entry for the same URL, then saves the info together with the
 * listener's parts list. When it finishes, it shows a success toast.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DialogTask;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class ImportTask extends DialogTask {
    public final EditDownloadClickListener clickListener;

    public ImportTask(EditDownloadClickListener clickListener, Activity activity) {
        super(activity);
        this.clickListener = clickListener;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The part downloaded so far goes with an edited name or folder.
        DownloadManager.getInstance().movePart(clickListener.info);
        // A failure while removing is swallowed so the store save below still runs.
        try {
            DownloadManager.getInstance().removeByUrl(clickListener.info.getUrl());
        } catch (Throwable e) {
            // simply supress it
        }
        // The info and parts are written even if nothing was removed above.
        DownloadStore store = DownloadManager.getInstance().getStore();
        store.save(clickListener.info, clickListener.parts);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        DownloadUtils.showToast(clickListener.activity.getApplicationContext(),
                clickListener.activity.getString(R.string.import_download_success));

    }
}
