package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;

/**
 * The add button of the browser's download dialog (AddClickListener) under the names its
 * add-only tasks read: the screen, the download, its parts and the dialog.
 */
public class DownloadPrompt {
    public final BrowserActivity browser;
    public final DownloadInfo downloadInfo;
    public final List threadInfos;
    public final MaterialDialog mainDialog;

    public DownloadPrompt(AddClickListener callback) {
        this.browser = callback.activity;
        this.downloadInfo = callback.downloadInfo;
        this.threadInfos = callback.threadInfos;
        this.mainDialog = callback.mainDialog;
    }
}
