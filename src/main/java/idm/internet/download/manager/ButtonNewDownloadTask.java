/*
 * Restarts a prepared download from scratch on a background thread. It resets the DownloadInfo,
 * names the file from DownloadUtils.buildOptions, clears any file under its key, may store a host
 * and login record, saves the info with the list, then hands it to DownloadService. onPostExecute
 * then closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DownloadManager;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DialogTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonNewDownloadTask extends DialogTask {
    public final ButtonPrepareDownloadTask prepareTask;
    public final DownloadInfo info;
    public final boolean flag0;
    public final CheckBox checkBox;
    public final AtomicBoolean flag;
    public final CheckBox checkBox1;
    public final List list;
    public final MaterialDialog dialog, dialog1;
    public ButtonNewDownloadTask(ButtonPrepareDownloadTask prepareDownloadTask, final Activity ctx, final DownloadInfo info, final boolean flag0, CheckBox checkBox, final AtomicBoolean flag, CheckBox checkBox1, final List list, final MaterialDialog dialog, MaterialDialog dialog1) {
        super(ctx);
        this.prepareTask=prepareDownloadTask;
        this.info = info;
        this.flag0 = flag0;
        this.checkBox = checkBox;
        this.flag = flag;
        this.checkBox1 = checkBox1;
        this.list = list;
        this.dialog = dialog;
        this.dialog1 = dialog1;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The reset comes before the name is built, so buildOptions sees the reset info; flag0 is
        // passed to resetDownload unchanged.
        info.resetDownload(false, flag0).setFileName(DownloadUtils.buildOptions(prepareTask.outer.mainActivity.getApplicationContext(), info, true));
        try {
            // Any failure deleting the old file is swallowed, so the save and start below still
            // run.
            DownloadManager.getInstance().deleteFile(info.getKey());
        } catch (Throwable e1) {
        }
        try {
            // The host, username and password record is written only when checkBox is ticked and
            // flag holds true; checkBox1's state goes in as the last argument.
            if (checkBox.isChecked()&&flag.get())
                DownloadManager.getInstance().getStore().insertRecord(0L, DownloadUtils.getHost(info.getUrl()), info.getUsername(), info.getPassword(), checkBox1.isChecked());
        } catch (final Exception ignored) {
        }
        DownloadManager.getInstance().getStore().save(info, list);
        DownloadService.startDownload(prepareTask.outer.mainActivity.getApplicationContext(), info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        dialog.dismiss();
        dialog1.dismiss();
    }
}
