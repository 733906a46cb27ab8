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
    public final BrowserActivity activity;
    public final DownloadInfo downloadInfo;
    public final List threadInfos;
    public final MaterialDialog mainDialog;

    public ClashCheckCallback(BrowserActivity browserActivity, DownloadInfo downloadInfo, List threadInfos, MaterialDialog mainDialog) {
        this.activity = browserActivity;
        this.downloadInfo = downloadInfo;
        this.threadInfos = threadInfos;
        this.mainDialog = mainDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        new ClashCheckTask(this, this.activity, this.downloadInfo, this.threadInfos, this.mainDialog).execute();
    }
}
