/*
 * Replaces the stored entry of an older download with the new info and extras list, then starts
 * the download service for it, and finally dismisses the three dialogs it was given.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.DownloadService;

import java.util.List;

public class ReplaceDownloadTask extends DialogTask {

    public final ExistingLinkLoader owner;
    public final DownloadInfo oldInfo;
    public final DownloadInfo newInfo;
    public final List list;
    public final MaterialDialog confirmDialog;
    public final MaterialDialog listDialog;
    public final MaterialDialog dialog;

    public ReplaceDownloadTask(ExistingLinkLoader owner, Activity activity, DownloadInfo oldInfo, DownloadInfo newInfo, List list, MaterialDialog confirmDialog, MaterialDialog listDialog, MaterialDialog dialog) {
        super(activity);
        this.owner = owner;
        this.oldInfo = oldInfo;
        this.newInfo = newInfo;
        this.list = list;
        this.confirmDialog = confirmDialog;
        this.listDialog = listDialog;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadManager.getInstance().getDatabase().replaceDownload(oldInfo.getId(), newInfo, list);
        // The service is started with oldInfo's id, the same id passed to replaceDownload, and not
        // with newInfo's.
        DownloadService.start(DownloadUtils.getContext(), oldInfo.getId());
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        // All three dismissals run after the parent's post step; UpdateLinkTask ends the same way.
        super.onPostExecute(v);

        confirmDialog.dismiss();
        listDialog.dismiss();
        dialog.dismiss();

    }
}
