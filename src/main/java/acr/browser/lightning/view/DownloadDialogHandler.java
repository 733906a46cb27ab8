package acr.browser.lightning.view;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * The page download dialog as its follow-up tasks see it (LocationCheckTask, ExistingDownloadHandler):
 * the listener of the page, the download being added, the file name and disable-file-move controls
 * and the dialog itself. It is the dialog's download callback (StartButtonCallback) under the
 * names those tasks use.
 */
public class DownloadDialogHandler {
    public final IDMDownloadListener listener;
    public final DownloadInfo downloadInfo;
    public final FileNameView file_name_layout;
    public final CheckBox cbDisableFileMove;
    public final MaterialDialog mainDialog;

    public DownloadDialogHandler(IDMDownloadListener listener, DownloadInfo downloadInfo, FileNameView file_name_layout, CheckBox cbDisableFileMove, MaterialDialog mainDialog) {
        this.listener = listener;
        this.downloadInfo = downloadInfo;
        this.file_name_layout = file_name_layout;
        this.cbDisableFileMove = cbDisableFileMove;
        this.mainDialog = mainDialog;
    }

    public static DownloadDialogHandler of(StartButtonCallback callback) {
        return new DownloadDialogHandler(callback.owner, callback.downloadInfo, callback.fileNameLayout, callback.disableMoveCheck, callback.mainDialog);
    }
}
