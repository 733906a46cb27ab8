/*
 * Adds a download to the store under a fresh file name and can start it at once. doInBackground
 * resets the info, picks a name not yet taken, cancels any job on the same key, can save a record
 * of the folder, referer, user agent and resumable flag, stores the download with its extras, and
 * hands it to DownloadService when startNow is set. onSuccess2 runs the onAdded callback, shows a
 * toast and closes the dialog through its host.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class AddDownloadTask extends LoadingTask<Void> {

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

    public AddDownloadTask(TaskHost owner, DownloadInfo info, boolean saveRecord, boolean resumable, List extras, boolean startNow, Runnable onAdded, boolean showMessage, Activity activity, MaterialDialog dialog, TaskHost dialogHost) {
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
        // Resets the info and gives it a free file name in its folder before it is stored.
        info.resetDownload(false, false).setFileName(DownloadUtils.resolveFileName(DownloadUtils.getContext(), info, false));

        try {
            // The cancel clears any job still running under this key before the download is stored
            // again; a throw here is dropped so the add still goes ahead.
            DownloadManager.getInstance().cancel(info.getKey());
        } catch (Throwable ignored) {

        }

        try {
            // Saving the record is best effort: a failure is swallowed and does not stop the
            // download from being stored.
            if (saveRecord) {
                DownloadManager.getInstance().getDatabase().insertRecord(0, DownloadUtils.getPath(info.getFolder()), info.getReferer(), info.getUserAgent(), resumable);
            }
        } catch (Throwable ignored) {

        }

        // This call is not guarded, so a failure here ends the work before DownloadService is
        // started.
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

        // The toast needs showMessage and a non-quiet preference; its text is downloading_file
        // when startNow was set, else added_file, both filled with the resolved file name.
        if (showMessage && !DownloadUtils.getPrefs(DownloadUtils.getContext()).isQuiet()) {
            DownloadUtils.showToast(DownloadUtils.getContext(), activity.getString(startNow ? R.string.downloading_file : R.string.added_file, info.getFileName()));
        }

        DownloadDialogs.closeDialog(dialog, dialogHost);

    }
}
