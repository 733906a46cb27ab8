/*
 * Adds a download that overwrites the existing file of the same name, and can start it.
 * doInBackground resets the info and clears the file and the stored entries for that folder and
 * name. It then cancels any job on the key, can save a record, stores the download with its
 * extras, and starts DownloadService when startNow is set. onSuccess2 runs the onAdded callback,
 * shows a toast unless quiet mode is on, and closes the dialog.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class StartDownloadTask extends LoadingTask<Void> {

    public final DownloadInfo info;
    public final boolean saveRecord;
    public final boolean resumable;
    public final List extras;
    public final boolean startNow;
    public final Runnable onAdded;
    public final boolean showMessage;
    public final Activity activity;
    public final MaterialDialog dialog;
    public final TaskHost dialogHost;

    public StartDownloadTask(TaskHost owner, DownloadInfo info, boolean saveRecord, boolean resumable, List extras, boolean startNow, Runnable onAdded, boolean showMessage, Activity activity, MaterialDialog dialog, TaskHost dialogHost) {
        super(owner);
        this.info = info;
        this.saveRecord = saveRecord;
        this.resumable = resumable;
        this.extras = extras;
        this.startNow = startNow;
        this.onAdded = onAdded;
        this.showMessage = showMessage;
        this.activity = activity;
        this.dialog = dialog;
        this.dialogHost = dialogHost;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Unlike AddDownloadTask, no free name is resolved here, so the chosen file name stays and
        // is the one matched below.
        info.resetDownload(false, false);

        // The file in the way (and its temp file) is deleted so the download overwrites it under
        // its own name; the stored download of that file goes before the cancel and re-add.
        DownloadUtils.overwriteFile(DownloadUtils.getContext(), info, true);

        DownloadManager.getInstance().getDatabase().deleteDownloadsByPathAndName(info.getFolder(), info.getFileName());

        try {
            // A failed cancel is ignored so that the add still runs.
            DownloadManager.getInstance().cancel(info.getKey());
        } catch (Throwable ignored) {

        }

        try {
            // Record saving is best effort; a failure here is swallowed.
            if (saveRecord) {
                DownloadManager.getInstance().getDatabase().insertRecord(0, DownloadUtils.getPath(info.getFolder()), info.getReferer(), info.getUserAgent(), resumable);
            }
        } catch (Throwable ignored) {

        }
        DownloadManager.getInstance().getDatabase().addDownload(info, extras, true);
        if (startNow) {
            DownloadService.start(DownloadUtils.getContext(), info, false);
        }
        return null;
    }

    @Override
    public void onSuccess2(Void v) throws Exception {

        if (onAdded != null) {
            onAdded.run();
        }

        if (showMessage && !DownloadUtils.getPrefs(DownloadUtils.getContext()).isQuiet()) {
            // startNow picks downloading_file, otherwise added_file; both are filled with the file
            // name.
            DownloadUtils.showToast(DownloadUtils.getContext(), activity.getString(startNow ? R.string.downloading_file : R.string.added_file, info.getFileName()));
        }

        DownloadDialogs.closeDialog(dialog, dialogHost);

    }
}
