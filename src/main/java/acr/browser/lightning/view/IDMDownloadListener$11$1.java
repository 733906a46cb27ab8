package acr.browser.lightning.view;

import app.download.DownloadRecord;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * The existing-download handler under the name its IDMDownloadListener$11$1$* tasks use: the same
 * results as ExistingDownloadHandler, with the dialog handler also reached as listener11.
 */
public class IDMDownloadListener$11$1 extends ExistingDownloadHandler {
    public final DownloadDialogHandler listener11;

    public IDMDownloadListener$11$1(DownloadDialogHandler handler, DownloadInfo downloadInfo, DownloadInfo existingTorrentDownloadInfo, DownloadRecord existingDownload, MaterialDialog dialog, MaterialDialog mainDialog) {
        super(handler, downloadInfo, existingTorrentDownloadInfo, existingDownload, dialog, mainDialog);
        this.listener11 = handler;
    }
}
