package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DialogTask;
import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

/**
 * Background save-and-start for the direct path with no name mismatch.
 */
public class ImportStartTask extends DialogTask {
    /**
     * The info, parts and activity are read from the listener when the task runs, not when it is
     * made.
     */
    public final StartDownloadClickListener clickListener;

    public ImportStartTask(StartDownloadClickListener clickListener, Activity activity) {
        // This activity belongs to the task's dialog; the service start and the toast use the
        // listener's activity instead.
        super(activity);
        this.clickListener = clickListener;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The part downloaded so far goes with an edited name or folder.
        DownloadManager.getInstance().movePart(clickListener.info);
        try {
            // A failure here is suppressed, so new URLs simply fall through to the save.
            DownloadManager.getInstance().removeByUrl(clickListener.info.getUrl());
        } catch (Throwable e) {
            // simply supress it
        }
        // The store comes from the same manager that moved the part and removed the old entry, so
        // all three steps act on one store.
        DownloadStore store = DownloadManager.getInstance().getStore();
        // Persist first; the download start below relies on the saved info and parts.
        store.save(clickListener.info, clickListener.parts);
        // Any exception thrown here propagates, and the success toast is skipped.
        DownloadService.startDownload(clickListener.activity.getApplicationContext(),
                clickListener.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The application context keeps the toast from holding the activity, which may close
        // before the task ends.
        DownloadUtils.showToast(clickListener.activity.getApplicationContext(),
                clickListener.activity.getString(R.string.import_download_success));
    }
}
