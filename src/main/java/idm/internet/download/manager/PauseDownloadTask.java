package idm.internet.download.manager;

import android.app.Activity;

import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.DialogTask;

/**
 * Background step that works entirely from the prepared task's own fields and dismisses only its
 * single dialog.
 */
public class PauseDownloadTask extends DialogTask<Void> {
    public final PrepareDownloadTask prepareTask;
    public PauseDownloadTask(PrepareDownloadTask prepareDownloadTask, final Activity ctx) {
        super(ctx);
        this.prepareTask=prepareDownloadTask;
    }

    @Override
    public Void doInBackground() throws Throwable {
        try {
            // Best-effort removal; an error here is swallowed so the later save and start still
            // run.
            DownloadManager.getInstance().deleteFile(prepareTask.info.ۦۛۦ());
        } catch (Throwable e1) {
        }

        // Options are built with the final argument false, unlike StartDownloadTask2, which passes
        // true.
        prepareTask.info.ۦۦۜ(DownloadUtils.buildOptions(prepareTask.parent.mainActivity.getApplicationContext(), prepareTask.info, false));
        try {
            // Record insertion depends on the prepared task's checkbox and flag; exceptions are
            // ignored.
            if (prepareTask.checkBox.isChecked()&&prepareTask.flag.get())
                DownloadManager.getInstance().getStore().insertRecord(0L, DownloadUtils.toFileName(prepareTask.info.ۦۛ۟()), prepareTask.info.ۦۛۤ(), prepareTask.info.ۦۙۥ(), prepareTask.checkBox1.isChecked());
        } catch (final Exception ignored) {
        }
        // Saving must precede startDownload so the service sees the stored entry.
        DownloadManager.getInstance().getStore().saveDownload(prepareTask.info, prepareTask.list);
        DownloadService.startDownload(prepareTask.parent.mainActivity.getApplicationContext(), prepareTask.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        prepareTask.dialog.dismiss();
    }
}
