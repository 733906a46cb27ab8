/*
 * Reapplies a download entry with chosen options in the background. It resets and renames the
 * entry, cancels any task under its key, and may store a login for its host. It then saves the
 * entry with the existing-file list and starts DownloadService. After that, both dialogs are
 * closed on the main thread. owner.outer.mainActivity gives the application context for the file
 * name and the service start.
 */
package idm.internet.download.manager;

import android.app.Activity;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.DownloadUtils;
import app.download.DownloadManager;
import app.download.DialogTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadWithOptionsTask extends DialogTask {

    public final DownloadInfo downloadInfo;
    public final boolean MD5;
    public final CheckBox listClean;
    public final AtomicBoolean listEnabled;
    public final CheckBox getWifiOnly;
    public final List existingFiles;
    public final MaterialDialog opAndAuthDialog;
    public final MaterialDialog downloadDialog;

    public DownloadWithOptionsTask(final ButtonPrepareDownloadTask owner, final Activity context, DownloadInfo downloadInfo, boolean MD5, CheckBox listClean, AtomicBoolean listEnabled, CheckBox getWifiOnly, List existingFiles, MaterialDialog opAndAuthDialog, MaterialDialog downloadDialog) {
        super(context);
        this.owner = owner;
        this.downloadInfo = downloadInfo;
        this.MD5 = MD5;
        this.listClean = listClean;
        this.listEnabled = listEnabled;
        this.getWifiOnly = getWifiOnly;
        this.existingFiles = existingFiles;
        this.opAndAuthDialog = opAndAuthDialog;
        this.downloadDialog = downloadDialog;
    }

    public final ButtonPrepareDownloadTask owner;

    @Override
    public Void doInBackground() throws Throwable {
        // The download is reset and named before the cancel and save, so the stored entry
        // includes them.
        downloadInfo.resetDownload(false, MD5).setFileName(DownloadUtils.createFile(owner.outer.mainActivity.getApplicationContext(), downloadInfo, true));
        try {
            // Any failure while cancelling is swallowed, so an entry with no running task still
            // goes on to save and start.
            DownloadManager.getInstance().cancelTask(downloadInfo.getKey());
        } catch (Throwable ignore) {
        }
        try {
            // The login is saved only when the box is ticked and the flag is set; the last
            // insertTask argument comes from the third box.
            if (listClean.isChecked() && listEnabled.get()) {
                DownloadManager.getInstance().getStore().insertTask(0, DownloadUtils.getHost(downloadInfo.getUrl()), downloadInfo.getUsername(), downloadInfo.getPassword(), getWifiOnly.isChecked());
            }
        } catch (Exception ignore) {
        }
        // Unlike the cancel and login steps, save and service start are not wrapped, so an
        // exception in save stops the service start.
        DownloadManager.getInstance().getStore().save(downloadInfo, existingFiles);
        DownloadService.start(owner.outer.mainActivity.getApplicationContext(), downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        opAndAuthDialog.dismiss();
        downloadDialog.dismiss();
    }
}
