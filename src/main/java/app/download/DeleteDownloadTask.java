/*
 * Deletes a download's file and then its stored entry by key, and afterwards runs an optional
 * callback and closes the dialog through its host.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

public class DeleteDownloadTask extends LoadingTask<Void> {

    public final DownloadInfo info;
    public final boolean runCallback;
    public final Runnable callback;
    public final MaterialDialog dialog;
    public final TaskHost dialogHost;

    public DeleteDownloadTask(TaskHost owner, DownloadInfo info, boolean runCallback, Runnable callback, MaterialDialog dialog, TaskHost dialogHost) {
        super(owner);
        this.info = info;
        this.runCallback = runCallback;
        this.callback = callback;
        this.dialog = dialog;
        this.dialogHost = dialogHost;
    }

    @Override
    public Void doInBackground() throws Throwable {

        DownloadUtils.deleteFile(info);
        DownloadManager.getInstance().getDatabase().remove(info.getKey());
        return null;
    }

    @Override
    public void onSuccess2(Void v) throws Exception {
        // The callback runs only when runCallback is true and a callback was given; the dialog is
        // closed either way.
        if (runCallback && callback != null) {
            callback.run();
        }
        DownloadDialogs.closeDialog(dialog, dialogHost);
    }

}
