package acr.browser.lightning.view;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * Adds the trackers of the new torrent to the stored one (MergeTrackersTask) after the checks found it.
 */
public class StartMergeTrackersTask extends MergeTrackersTask {
    public final StartCheckTask checks;

    public StartMergeTrackersTask(StartCheckTask checks, Activity activity, DownloadInfo downloadInfo, MaterialDialog mainDialog) {
        super(ExistingDownloadHandler.of(checks), activity, downloadInfo, mainDialog);
        this.checks = checks;
    }
}
