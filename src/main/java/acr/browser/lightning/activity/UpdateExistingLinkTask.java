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
 * Update-existing-link option: moves the new link and settings into the matched download instead
 * of adding one.
 */
public class UpdateExistingLinkTask
extends DialogTask {
    public final FileExistsOptionListener this$3;
    public final MaterialDialog val$dialog;

    public UpdateExistingLinkTask(FileExistsOptionListener callback, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.this$3 = callback;
        this.val$dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The key comes from the matched record, not from val$downloadInfo, so the old entry is
        // the one updated.
        String existingKey = this.this$3.this$2.existingDownload.getUrl();
        store.updateUris(existingKey, this.this$3.this$2.val$downloadInfo, this.this$3.this$2.val$threadInfos);
        // The existing download is resumed under its own key rather than started as a new one.
        DownloadService.resumeDownload(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.existingDownload.getUrl());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The captured URL is cleared and both dialogs are closed just as in the other options.
        this.this$3.this$2.this$1.this$0.removeCapturedUrl(this.this$3.this$2.val$downloadInfo.getOriginalUrl(), this.this$3.this$2.this$1.this$0.mTabsManager.getCurrentTab());
        if (!DownloadUtils.getSettings(this.this$3.this$2.this$1.this$0.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(this.this$3.this$2.this$1.this$0.getApplicationContext(), this.this$3.this$2.this$1.this$0.getString(R.string.downloading_file, this.this$3.this$2.val$downloadInfo.getFileName()));
        }
        this.val$dialog.dismiss();
        this.this$3.this$2.val$mainDialog.dismiss();
    }
}
