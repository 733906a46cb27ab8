package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the download form's dialog for a link of the download the tab was
 * opened for (new download, update the existing link, cancel); carried out by
 * BrowserActivity$60$1$2 for the form's download and the matched record.
 */
public class BrowserActivity$59$1$2
implements MaterialDialog.SingleButtonCallback {
    public final BrowserActivity$59$1 this$2;

    public BrowserActivity$59$1$2(BrowserActivity$59$1 task) {
        this.this$2 = task;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            BrowserActivity$59 form = this.this$2.this$1;
            BrowserActivity$60 download = new BrowserActivity$60(form.this$0, form.val$downloadInfo, form.val$threadInfos, form.val$mainDialog);
            BrowserActivity$60$1 check = new BrowserActivity$60$1(download, form.this$0, form.val$downloadInfo, form.val$threadInfos, form.val$mainDialog, this.this$2.existingDownload);
            new BrowserActivity$60$1$2(check, null).onClick(dialog, which);
        }
        catch (Throwable throwable) {
            DownloadUtils.showError(this.this$2.this$1.this$0, throwable.getMessage());
        }
    }
}
