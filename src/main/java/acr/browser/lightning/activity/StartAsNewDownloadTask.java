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
 * Start-new-download option from the matched-record dialog; it stores the download under a
 * resolved file name.
 */
public class StartAsNewDownloadTask
extends DialogTask {
    public final ExistingLinkOptionListener this$3;
    public final MaterialDialog val$dialog;

    public StartAsNewDownloadTask(ExistingLinkOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.this$3 = callback;
        this.val$dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // The name is resolved first so the new download does not reuse the existing record's
        // file.
        this.this$3.this$2.val$downloadInfo.setFileName(DownloadUtils.resolveFileName(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.val$downloadInfo, true));
        try {
            // Removal errors are swallowed so the save and start below still run.
            DownloadManager.getInstance().removeDownload(this.this$3.this$2.val$downloadInfo.getKey());
        }
        catch (Throwable ignored) {
            // a failed removal does not stop the new download
        }
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The record and thread infos are saved before starting so the service can load them.
        store.save(this.this$3.this$2.val$downloadInfo, this.this$3.this$2.val$threadInfos);
        DownloadService.startDownload(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.val$downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.this$3.this$2.this$1.this$0.removeCapturedUrl(this.this$3.this$2.val$downloadInfo.getOriginalUrl(), this.this$3.this$2.this$1.this$0.mTabsManager.getCurrentTab());
        // Without notifications the user gets a toast naming the file being downloaded.
        if (!DownloadUtils.getSettings(this.this$3.this$2.this$1.this$0.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.this$1.this$0.getString(R.string.downloading_file, this.this$3.this$2.val$downloadInfo.getFileName()));
        }
        this.val$dialog.dismiss();
        this.this$3.this$2.val$mainDialog.dismiss();
    }
}
