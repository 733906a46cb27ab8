/*
 * Receives the result of fetching a link's details and hands the dialog update to the handler,
 * posting ShowDetailsTask on success and ShowErrorTask otherwise. It carries the download info,
 * the dialog and every view those tasks touch, so both tasks work on one shared set of references.
 * The threadInfos list here is the same list that ShowDetailsTask clears. Posting through the
 * handler moves the view changes onto the handler's thread instead of the thread that delivered
 * the result.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.FetchCallback;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DownloadFetchCallback extends FetchCallback {

    public final Downloader downloader;
    public final DownloadInfo info;
    public final Handler handler;
    public final MaterialDialog dialog;
    public final MaterialEditText linkField;
    public final MaterialEditText refererField;
    /**
     * Raw list of ThreadInfo entries; the tasks cast its first element when one exists.
     */
    public final List threadInfos;
    public final AppCompatButton detailsButton;
    public final AppCompatButton filesButton;
    public final TextView sizeView;
    public final MaterialProgressBar progressBar;
    public final TextView errorView;
    public final FileNameView fileNameView;
    public final View infoPanel;
    public final View actionPanel;

    public DownloadFetchCallback(Downloader downloader, DownloadInfo info, Handler handler, MaterialDialog dialog,
                                 MaterialEditText linkField, MaterialEditText refererField, List threadInfos,
                                 AppCompatButton detailsButton, AppCompatButton filesButton, TextView sizeView,
                                 MaterialProgressBar progressBar, TextView errorView, FileNameView fileNameView,
                                 View infoPanel, View actionPanel) {
        super();
        this.downloader = downloader;
        this.info = info;
        this.handler = handler;
        this.dialog = dialog;
        this.linkField = linkField;
        this.refererField = refererField;
        this.threadInfos = threadInfos;
        this.detailsButton = detailsButton;
        this.filesButton = filesButton;
        this.sizeView = sizeView;
        this.progressBar = progressBar;
        this.errorView = errorView;
        this.fileNameView = fileNameView;
        this.infoPanel = infoPanel;
        this.actionPanel = actionPanel;
    }

    @Override
    public void onResult(String url, String hash, TorrentInfo torrentInfo,
                         String fileName, long size, String[] trackers, Status status, String error) {
        // Auto-resume is turned off before either outcome is shown, whatever the status.
        info.setAutoResume(false);
        // Any status other than SUCCESS, null included, takes the error path, which keeps only the
        // hash and the error message.
        if (status == FetchCallback.Status.SUCCESS) {
            // The task reads the views and info through this callback when it runs, not when it is
            // posted.
            handler.post(new ShowDetailsTask(this, url, trackers, hash, size, torrentInfo, fileName));
        } else {
            handler.post(new ShowErrorTask(this, hash, error));
        }
    }


}
