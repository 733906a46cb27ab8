package acr.browser.lightning.view;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Starts the stored torrent the checks found instead of adding the new one (ExistingTorrentStartTask).
 */
public class StartExistingTorrentTask extends ExistingTorrentStartTask {
    public final StartCheckTask checks;

    public StartExistingTorrentTask(StartCheckTask checks, Activity activity, MaterialDialog mainDialog) {
        super(ExistingDownloadHandler.of(checks), activity, mainDialog);
        this.checks = checks;
    }
}
