package acr.browser.lightning.view;

import android.app.Activity;

/**
 * Stores and starts a torrent that is not stored yet (NewDownloadStartTask).
 */
public class IDMDownloadListener$12$2$3 extends NewDownloadStartTask {
    public final StartCheckTask checks;

    public IDMDownloadListener$12$2$3(StartCheckTask checks, Activity activity) {
        super(ExistingDownloadHandler.of(checks), activity);
        this.checks = checks;
    }
}
