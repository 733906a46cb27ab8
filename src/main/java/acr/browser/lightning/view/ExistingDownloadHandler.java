package acr.browser.lightning.view;

import app.download.DownloadRecord;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * What the download checks of the page download dialog found, as the tasks that act on the user's
 * choice see it (OptionClickListener, MergeTrackersTask, ReplaceFileTask, NewDownloadStartTask,
 * ExistingTorrentStartTask ...): the dialog handler, the download being added, the stored torrent
 * or download it clashes with, and the two dialogs.
 */
public class ExistingDownloadHandler {
    public final DownloadDialogHandler handler;
    public final DownloadInfo downloadInfo;
    public DownloadInfo existingTorrentDownloadInfo;
    public DownloadRecord existingDownload;
    public final MaterialDialog dialog;
    public final MaterialDialog mainDialog;

    public ExistingDownloadHandler(DownloadDialogHandler handler, DownloadInfo downloadInfo, DownloadInfo existingTorrentDownloadInfo, DownloadRecord existingDownload, MaterialDialog dialog, MaterialDialog mainDialog) {
        this.handler = handler;
        this.downloadInfo = downloadInfo;
        this.existingTorrentDownloadInfo = existingTorrentDownloadInfo;
        this.existingDownload = existingDownload;
        this.dialog = dialog;
        this.mainDialog = mainDialog;
    }

    /** The results of the checks task of the dialog (StartCheckTask) once it has run. */
    public static ExistingDownloadHandler of(StartCheckTask checks) {
        return new ExistingDownloadHandler(DownloadDialogHandler.of(checks.outer), checks.downloadInfo, checks.existingTorrentDownloadInfo, checks.existingDownload, checks.dialog, checks.mainDialog);
    }
}
