package acr.browser.lightning.view;

import android.app.Activity;

/**
 * Stores and starts a torrent that is not stored yet (NewDownloadStartTask).
 */
public class StartNewTorrentTask extends NewDownloadStartTask {
    public final StartCheckTask checks;

    public StartNewTorrentTask(StartCheckTask checks, Activity activity) {
        super(ExistingDownloadHandler.of(checks), activity);
        this.checks = checks;
    }
}
