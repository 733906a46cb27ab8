package acr.browser.lightning.view;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Blob link of the page download dialog: the location check and save of LocationCheckTask, for
 * the dialog of this callback.
 */
public class BlobLocationCheckTask extends LocationCheckTask {
    public final StartButtonCallback outer;

    public BlobLocationCheckTask(StartButtonCallback outer, Activity activity, boolean showProgressDialog, String location, String link, MaterialDialog dialog) {
        super(DownloadDialogHandler.of(outer), activity, showProgressDialog, location, link, dialog);
        this.outer = outer;
    }
}
