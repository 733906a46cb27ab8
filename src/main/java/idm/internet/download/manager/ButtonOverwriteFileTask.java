/*
 * Overwrites the file of a prepared download and starts it again on a background thread.
 * DownloadUtils.overwriteFile acts on the info, and stored downloads with the same path and name
 * may be removed. Any file under the info's key is then deleted, an optional host and login record
 * is written, and the info is saved with the list before DownloadService starts it. onPostExecute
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

public class ButtonOverwriteFileTask extends DialogTask {
    public final ButtonPrepareDownloadTask prepareTask;
    public final DownloadInfo info;
    public final MaterialDialog dialog;
    public final CheckBox checkBox;
    public final AtomicBoolean flag;
    public final CheckBox checkBox1;
    public final List list;
    public final MaterialDialog dialog1;
    public ButtonOverwriteFileTask(ButtonPrepareDownloadTask prepareDownloadTask, Activity ctx, DownloadInfo info, MaterialDialog dialog, CheckBox checkBox, AtomicBoolean flag, CheckBox checkBox1, List list, MaterialDialog dialog1) {
        super(ctx);
        this.prepareTask=prepareDownloadTask;
        this.info = info;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.flag = flag;
        this.checkBox1 = checkBox1;
        this.list = list;
        this.dialog1 = dialog1;
    }

    @Override
    public Void doInBackground() {
        // The overwrite runs before any store change or delete below.
        DownloadUtils.overwriteFile(prepareTask.outer.mainActivity.getApplicationContext(), info, true);
        // Only when item 2 is picked in the dialog are the stored downloads of this file removed
        // before the record is saved.
        if (dialog.getSelectedIndex() == 2) {
            DownloadManager.getInstance().getStore().deleteDownloadsByPathAndName(info.getFolder(), info.getFileName());
        }
        try {
            // Errors here are ignored, so the save and start below run either way.
            DownloadManager.getInstance().deleteFile(info.getKey());
        } catch (Throwable e1) {
        }
        try {
            // A record is inserted only if checkBox is ticked and flag is true; any exception is
            // dropped, leaving the save unaffected.
            if (checkBox.isChecked() && flag.get())
                DownloadManager.getInstance().getStore().insertRecord(0L, DownloadUtils.getHost(info.getUrl()), info.getUsername(), info.getPassword(), checkBox1.isChecked());
        } catch (final Exception ignored) {
        }
        // Saving comes before startDownload, so the service is started only after the store holds
        // the info and list.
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
