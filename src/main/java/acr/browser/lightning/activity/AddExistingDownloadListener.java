package acr.browser.lightning.activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the chosen option of the add button's dialog for a link of the download the tab was
 * opened for (new download, update the existing link, cancel): carried out by
 * DownloadChoiceListener, which adds without starting.
 */
public class AddExistingDownloadListener
implements MaterialDialog.SingleButtonCallback {
    public final AddPrecheckTask check;

    public AddExistingDownloadListener(AddPrecheckTask task) {
        this.check = task;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        new DownloadChoiceListener(new DownloadOptionsDialog(this.check)).onClick(dialog, which);
    }
}
