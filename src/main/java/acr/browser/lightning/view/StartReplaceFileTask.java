package acr.browser.lightning.view;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadInfo;

/**
 * New download chosen although the link matches a stored one: started under a file name of its own (ReplaceFileTask).
 */
public class StartReplaceFileTask extends ReplaceFileTask {
    public final StartCheckTask checks;

    public StartReplaceFileTask(StartCheckTask checks, Activity activity, DownloadInfo downloadInfo, MaterialDialog dialog, MaterialDialog mainDialog) {
        super(ExistingDownloadHandler.of(checks), activity, downloadInfo, dialog, mainDialog);
        this.checks = checks;
    }
}
