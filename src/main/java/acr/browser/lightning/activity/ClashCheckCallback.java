package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;

/**
 * Download callback for a link whose settings are already set (a link taken from a page as it
 * is): checks the target for a clashing file or download, then starts it.
 */
public class ClashCheckCallback
implements MaterialDialog.SingleButtonCallback {
    public final BrowserActivity this$0;
    public final DownloadInfo val$downloadInfo;
    public final List val$threadInfos;
    public final MaterialDialog val$mainDialog;

    public ClashCheckCallback(BrowserActivity browserActivity, DownloadInfo downloadInfo, List threadInfos, MaterialDialog mainDialog) {
        this.this$0 = browserActivity;
        this.val$downloadInfo = downloadInfo;
        this.val$threadInfos = threadInfos;
        this.val$mainDialog = mainDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        new ClashCheckTask(this, this.this$0, this.val$downloadInfo, this.val$threadInfos, this.val$mainDialog).execute();
    }
}
