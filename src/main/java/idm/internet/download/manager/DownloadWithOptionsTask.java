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

/**
 * Starts a download after an options or authentication dialog, then closes both that dialog and
 * the download dialog.
 */
public class DownloadWithOptionsTask extends DialogTask {

    public final DownloadInfo downloadInfo;
    public final boolean MD5;
    public final CheckBox listClean;
    public final AtomicBoolean listEnabled;
    public final CheckBox getWifiOnly;
    public final List existingFiles;
    public final MaterialDialog opAndAuthDialog;
    public final MaterialDialog downloadDialog;

    public DownloadWithOptionsTask(final PrepareDownloadTask owner, final Activity context, DownloadInfo downloadInfo, boolean MD5, CheckBox listClean, AtomicBoolean listEnabled, CheckBox getWifiOnly, List existingFiles, MaterialDialog opAndAuthDialog, MaterialDialog downloadDialog) {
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

    public final PrepareDownloadTask owner;

    @Override
    public Void doInBackground() throws Throwable {
        // Config and the request are built before the cancel and save, so the stored entry
        // includes the chosen MD5 setting and the request.
        downloadInfo.setConfig(false, MD5).setRequest(DownloadUtils.buildRequest(owner.buttonListener.activity.getApplicationContext(), downloadInfo, true));
        try {
            DownloadManager.getInstance().cancelTask(downloadInfo.getId());
        } catch (Throwable ignore) {
        }
        try {
            // Unlike StartDownloadTask, the last insertTask argument here comes from getWifiOnly
            // and not from the clean box.
            if (listClean.isChecked() && listEnabled.get()) {
                DownloadManager.getInstance().getStore().insertTask(0, DownloadUtils.resolveName(downloadInfo.getLink()), downloadInfo.getSavePath(), downloadInfo.getFileSize(), getWifiOnly.isChecked());
            }
        } catch (Exception ignore) {
        }
        // The save runs before the service starts, so the service sees the updated entry.
        DownloadManager.getInstance().getStore().save(downloadInfo, existingFiles);
        DownloadService.start(owner.buttonListener.activity.getApplicationContext(), downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        opAndAuthDialog.dismiss();
        downloadDialog.dismiss();
    }
}
