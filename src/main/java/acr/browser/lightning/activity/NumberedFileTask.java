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
 * Add-numbered-file option: stores the download under a resolved file name so the existing file is
 * kept.
 */
public class NumberedFileTask
extends DialogTask {
    public final FileExistsOptionListener this$3;
    public final MaterialDialog val$dialog;

    public NumberedFileTask(FileExistsOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.this$3 = callback;
        this.val$dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // Passing true asks resolveFileName for a name that avoids the existing file before the
        // record is saved.
        this.this$3.this$2.val$downloadInfo.setFileName(DownloadUtils.resolveFileName(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.val$downloadInfo, true));
        try {
            // Any earlier entry with the same key is dropped first so the save below does not
            // clash with it.
            DownloadManager.getInstance().removeDownload(this.this$3.this$2.val$downloadInfo.getKey());
        }
        catch (Throwable ignored) {
            // a failed removal does not stop the new download
        }
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The record and its thread infos are saved before the service starts so the service finds
        // them.
        store.save(this.this$3.this$2.val$downloadInfo, this.this$3.this$2.val$threadInfos);
        DownloadService.startDownload(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.val$downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.this$3.this$2.this$1.this$0.removeCapturedUrl(this.this$3.this$2.val$downloadInfo.getOriginalUrl(), this.this$3.this$2.this$1.this$0.mTabsManager.getCurrentTab());
        // A toast stands in for the notification only when notifications are turned off.
        if (!DownloadUtils.getSettings(this.this$3.this$2.this$1.this$0.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.this$1.this$0.getString(R.string.downloading_file, this.this$3.this$2.val$downloadInfo.getFileName()));
        }
        this.val$dialog.dismiss();
        this.this$3.this$2.val$mainDialog.dismiss();
    }
}
