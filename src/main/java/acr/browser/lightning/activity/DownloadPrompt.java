package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;

/**
 * Download button of the browser's download dialog for a link whose settings are already set:
 * checks the target for a clashing file or download (DownloadOptionsDialog), then stores it.
 */
public class DownloadPrompt implements MaterialDialog.SingleButtonCallback {
    public final BrowserActivity browser;
    public final DownloadInfo downloadInfo;
    public final List threadInfos;
    public final MaterialDialog mainDialog;

    public DownloadPrompt(BrowserActivity browser, DownloadInfo downloadInfo, List threadInfos, MaterialDialog mainDialog) {
        this.browser = browser;
        this.downloadInfo = downloadInfo;
        this.threadInfos = threadInfos;
        this.mainDialog = mainDialog;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        new DownloadOptionsDialog(this, this.browser, dialog).execute();
    }
}
