package acr.browser.lightning.activity;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * "New download" option of the dialog shown when the link matches an existing download: the
 * precheck's download is stored under a file name of its own and started
 * (StartAsNewDownloadTask).
 */
public class AddAsNewDownloadTask extends StartAsNewDownloadTask {
    public final ExistingDownloadListener listener;

    public AddAsNewDownloadTask(ExistingDownloadListener listener, Activity activity, MaterialDialog dialog) {
        super(new ExistingLinkOptionListener(ClashCheckTask.of(listener.precheck), null), activity, dialog);
        this.listener = listener;
    }
}
