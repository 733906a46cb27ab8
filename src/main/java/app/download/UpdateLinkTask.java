/*
 * Rewrites the stored entry of an older download with the new info and extras list, keyed by the
 * old id, without starting anything, and then dismisses the three dialogs it holds.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;

public class UpdateLinkTask extends DialogTask {

    public final ExistingLinkLoader owner;
    public final DownloadInfo oldInfo;
    public final DownloadInfo newInfo;
    public final List list;
    public final MaterialDialog confirmDialog;
    public final MaterialDialog listDialog;
    public final MaterialDialog dialog;

    public UpdateLinkTask(ExistingLinkLoader owner, Activity activity, DownloadInfo oldInfo, DownloadInfo newInfo, List list, MaterialDialog confirmDialog, MaterialDialog listDialog, MaterialDialog dialog) {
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
        // Unlike ReplaceDownloadTask, no DownloadService start follows, so only the stored entry
        // changes here.
        DownloadManager.getInstance().getDatabase().replaceDownload(oldInfo.getId(), newInfo, list);
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        // The dialogs are dismissed after the parent's post step.
        super.onPostExecute(v);

        confirmDialog.dismiss();
        listDialog.dismiss();
        dialog.dismiss();

    }
}
