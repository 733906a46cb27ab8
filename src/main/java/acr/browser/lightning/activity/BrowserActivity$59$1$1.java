package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the file-exists dialog of the download form. The options are the
 * same as those of BrowserActivity$60$1$1 (numbered file, overwrite, overwrite and remove the old
 * download, update the existing link, cancel), so they are carried out by it, for the form's
 * download and the clashing record found.
 */
public class BrowserActivity$59$1$1
implements MaterialDialog.SingleButtonCallback {
    public final BrowserActivity$59$1 this$2;
    public final String[] val$items;

    public BrowserActivity$59$1$1(BrowserActivity$59$1 task, String[] items) {
        this.this$2 = task;
        this.val$items = items;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        try {
            BrowserActivity$59 form = this.this$2.this$1;
            BrowserActivity$60 download = new BrowserActivity$60(form.this$0, form.val$downloadInfo, form.val$threadInfos, form.val$mainDialog);
            BrowserActivity$60$1 check = new BrowserActivity$60$1(download, form.this$0, form.val$downloadInfo, form.val$threadInfos, form.val$mainDialog, this.this$2.existingDownload);
            new BrowserActivity$60$1$1(check, this.val$items).onClick(dialog, which);
        }
        catch (Throwable throwable) {
            DownloadUtils.showError(this.this$2.this$1.this$0, throwable.getMessage());
        }
    }
}
