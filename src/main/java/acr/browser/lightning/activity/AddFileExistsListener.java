package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the file-exists dialog of the add button (numbered file, overwrite,
 * overwrite and remove the old download, update the existing link, cancel): carried out by
 * DownloadOptionsListener, which adds the download without starting it.
 */
public class AddFileExistsListener
implements MaterialDialog.SingleButtonCallback {
    public final AddPrecheckTask check;
    public final String[] items;

    public AddFileExistsListener(AddPrecheckTask task, String[] items) {
        this.check = task;
        this.items = items;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        new DownloadOptionsListener(new DownloadOptionsDialog(this.check), this.items).onClick(dialog, which);
    }
}
