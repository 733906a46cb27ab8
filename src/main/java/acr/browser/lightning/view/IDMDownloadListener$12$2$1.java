package acr.browser.lightning.view;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * Adds the trackers of the new torrent to the stored one (MergeTrackersTask) after the checks found it.
 */
public class IDMDownloadListener$12$2$1 extends MergeTrackersTask {
    public final StartCheckTask checks;

    public IDMDownloadListener$12$2$1(StartCheckTask checks, Activity activity, DownloadInfo downloadInfo, MaterialDialog mainDialog) {
        super(ExistingDownloadHandler.of(checks), activity, downloadInfo, mainDialog);
        this.checks = checks;
    }
}
