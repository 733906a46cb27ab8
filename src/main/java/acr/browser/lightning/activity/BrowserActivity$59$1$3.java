package acr.browser.lightning.activity;

import android.app.Activity;

import app.download.DialogTask;
import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.adm.lite.R;

/**
 * No clash was found: the form's download is stored and started, its link is no longer offered
 * from the tab, and the form closes.
 */
public class BrowserActivity$59$1$3
extends DialogTask {
    public final BrowserActivity$59$1 this$2;

    public BrowserActivity$59$1$3(BrowserActivity$59$1 task, Activity activity) {
        super(activity);
        this.this$2 = task;
    }

    @Override
    public Void doInBackground() throws Throwable {
        DownloadStore store = DownloadManager.getInstance().getStore();
        // The record and its thread infos are saved before the service starts so the service finds
        // them.
        store.save(this.this$2.this$1.val$downloadInfo, this.this$2.this$1.val$threadInfos);
        DownloadService.startDownload(this.this$2.this$1.this$0.getApplicationContext(), this.this$2.this$1.val$downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        BrowserActivity activity = this.this$2.this$1.this$0;
        activity.removeCapturedUrl(this.this$2.this$1.val$downloadInfo.getOriginalUrl(), activity.mTabsManager.getCurrentTab());
        activity.sendBroadCast(this.this$2.this$1.val$downloadInfo);
        if (!DownloadUtils.getSettings(activity.getApplicationContext()).isNotificationEnabled()) {
            DownloadUtils.showToast(activity.getApplicationContext(), activity.getString(R.string.downloading_file, this.this$2.this$1.val$downloadInfo.getFileName()));
        }
        this.this$2.val$dialog.dismiss();
        this.this$2.this$1.val$mainDialog.dismiss();
    }
}
