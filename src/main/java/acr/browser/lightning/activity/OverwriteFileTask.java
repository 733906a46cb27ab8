package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

/**
 * Overwrite options: index 1 deletes the existing file, index 2 also deletes the old download
 * record.
 */
public class OverwriteFileTask
extends DialogTask {
    public final FileExistsOptionListener this$3;
    public final MaterialDialog val$dialog;

    public OverwriteFileTask(FileExistsOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.this$3 = callback;
        this.val$dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The file on disk is deleted for both options before the new record is saved under the
        // same name.
        DownloadUtils.deleteFile(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.val$downloadInfo, true);
        // The selection is read from the still-open dialog; only index 2 removes the stored
        // download entry.
        if (this.val$dialog.getSelectedIndex() == 2) {
            DownloadManager.getInstance().getStore().deleteDownloadsByPathAndName(this.this$3.this$2.val$downloadInfo.getFolder(), this.this$3.this$2.val$downloadInfo.getFileName());
        }
        try {
            // Failure to remove the in-memory entry is ignored so the overwrite still proceeds.
            DownloadManager.getInstance().removeDownload(this.this$3.this$2.val$downloadInfo.getKey());
        }
        catch (Throwable ignored) {
            // a failed removal does not stop the new download
        }
        DownloadStore store = DownloadManager.getInstance().getStore();
        store.save(this.this$3.this$2.val$downloadInfo, this.this$3.this$2.val$threadInfos);
        // Saving and starting happen in the background so the dialogs close only after the
        // download is queued.
        DownloadService.startDownload(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.val$downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.this$3.this$2.this$1.this$0.removeCapturedUrl(this.this$3.this$2.val$downloadInfo.getOriginalUrl(), this.this$3.this$2.this$1.this$0.mTabsManager.getCurrentTab());
        if (!DownloadUtils.getSettings(this.this$3.this$2.this$1.this$0.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.this$1.this$0.getString(R.string.downloading_file, this.this$3.this$2.val$downloadInfo.getFileName()));
        }
        this.val$dialog.dismiss();
        this.this$3.this$2.val$mainDialog.dismiss();
    }
}
