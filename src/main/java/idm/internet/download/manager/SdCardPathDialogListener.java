/*
 * Opens a text input dialog for the SD card path when its button is clicked, prefilled from the
 * "external_card_path" preference. On Set, the trimmed input becomes a StorageFile and
 * SdCardPathValidateTask checks it in the background. That task closes the input dialog and
 * reveals the radio button only when the path passes. The dialog is built with autoDismiss off, so
 * a bad path leaves it open for correction and Cancel has to close it explicitly.
 */
package idm.internet.download.manager;

import app.download.DialogTaskHost;
import android.text.InputType;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.StorageFile;

import idm.internet.download.manager.adm.lite.R;

public class SdCardPathDialogListener implements MaterialDialog.SingleButtonCallback {
    public final MainActivity activity;
    /**
     * The radio button is passed through to the validation task, which makes it visible once a
     * path is accepted.
     */
    public final carbon.widget.RadioButton button;

    public SdCardPathDialogListener(MainActivity activity,  carbon.widget.RadioButton button) {
        this.activity = activity;
        this.button = button;
    }

    /**
     * If building the StorageFile or starting the task throws, an error dialog shows the exception
     * message, or the invalid-path text when there is none; the input dialog stays open.
     */
    private void setSdCardPath(carbon.widget.RadioButton button, MaterialDialog dialog, DialogAction action) {
        try {
            String path = dialog.getInputEditText().getText().toString().trim();
            StorageFile file = new StorageFile(path);

            new SdCardPathValidateTask(this, DialogTaskHost.of(dialog), file, dialog, button).execute();
        } catch (Throwable e) {
            new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(DownloadUtils.orDefault(e.getMessage(), activity.getString(R.string.invalid_path)))
                    .positiveText(activity.getString(R.string.action_ok))
                    .show();
        }
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // Because the dialog cannot be cancelled, only Set or Cancel end it. The input callback
        // does nothing, since the text is read from the edit field when Set is pressed, and the
        // edit field is allowed up to eight lines.
        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .autoDismiss(false)
                .title(activity.getString(R.string.set_sdcard_path))
                .inputType(InputType.TYPE_TEXT_VARIATION_URI)
                .input(activity.getString(R.string.set_sdcard_path_desc),
                        DownloadUtils.prefs(activity.getApplicationContext()).getString("external_card_path"),
                        false, (dialog1, input) -> {
                        })
                .showListener(shown -> ((MaterialDialog) shown).getInputEditText().setMaxLines(8))
                .positiveText(activity.getString(R.string.action_set))
                .negativeText(activity.getString(R.string.action_cancel))
                .onPositive((dialog1, which1) -> setSdCardPath(button, dialog1, which1))
                .onNegative((dialog1, which1) -> dialog1.dismiss())
                .show();
    }
}
