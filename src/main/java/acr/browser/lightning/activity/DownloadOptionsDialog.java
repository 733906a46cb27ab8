package acr.browser.lightning.activity;

import app.download.DownloadRecord;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The checks of the add button (AddPrecheckTask) under the names the add-only tasks read
 * (DownloadOptionsListener, DownloadChoiceListener, SaveDownloadTask ...): the button, the dialog
 * and the clashing download found.
 */
public class DownloadOptionsDialog {
    public final DownloadPrompt prompt;
    public final MaterialDialog dialog;
    public final DownloadRecord existingDownload;

    public DownloadOptionsDialog(AddPrecheckTask check) {
        this.prompt = new DownloadPrompt(check.listener);
        this.dialog = check.dialog;
        this.existingDownload = check.existingDownload;
    }
}
