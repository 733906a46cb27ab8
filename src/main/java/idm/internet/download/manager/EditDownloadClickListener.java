/*
 * Handles the confirm button of the dialog that edits a download's settings. It first requires a
 * file name and a folder. If the typed name differs from the name already on the DownloadInfo, it
 * asks for confirmation and hands over to OverwriteConfirmListener, which applies the same
 * updates. Otherwise it copies the four check boxes, the part count, the sanitized name and the
 * folder onto the info and saves them through ImportTask. The fields are public so those helpers
 * can read the same widgets, list and info.
 */
package idm.internet.download.manager;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class EditDownloadClickListener implements MaterialDialog.SingleButtonCallback {
    /**
     * Download being edited; it is changed in place, and this same object is later saved by
     * ImportTask or OverwriteImportTask.
     */
    public final DownloadInfo info;
    public final MaterialEditText fileNameField;
    public final MaterialEditText dirField;
    public final MainActivity activity;
    public final CheckBox checkOne;
    public final CheckBox checkTwo;
    public final CheckBox checkThree;
    public final CheckBox checkFour;
    public final CheckBox partsControl;
    /**
     * Untyped list of parts, saved together with the info without being changed here.
     */
    public final List parts;

    public EditDownloadClickListener(MainActivity activity, MaterialEditText fileNameField, MaterialEditText dirField,
                              DownloadInfo info, CheckBox checkOne, CheckBox checkTwo,
                              CheckBox checkThree, CheckBox checkFour, CheckBox partsControl,
                              List parts) {

        this.activity = activity;
        this.fileNameField = fileNameField;
        this.dirField = dirField;
        this.info = info;
        this.checkOne = checkOne;
        this.checkTwo = checkTwo;
        this.checkThree = checkThree;
        this.checkFour = checkFour;
        this.partsControl = partsControl;
        this.parts = parts;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // file name and directory are both required
        if (fileNameField.getText().toString().trim().length() == 0 || dirField.getText().toString().trim().length()==0) {
            new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(activity.getString(R.string.err_select_download_location))
                    .positiveText(activity.getString(R.string.action_ok))
                    .show();
        } else {
            // check file
            if (!DownloadUtils.isEmpty(info.getFileName()) && !info.getFileName().equals(fileNameField.getText().toString().trim())) {
                // file name not same with detected file name
                new MaterialDialog.Builder(activity)
                        .title(activity.getString(R.string.title_warning) + "!")
                        .content(activity.getString(R.string.q_correct_file))
                        .positiveText(activity.getString(R.string.action_yes))
                        .negativeText(activity.getString(R.string.action_no))
                        .onPositive(new OverwriteConfirmListener(this, dialog))
                        .show();
            } else {
                dialog.dismiss();
                // update info
                info.setDefaultFlag(checkOne.isChecked())
                        .setAutoRetry(checkTwo.isChecked())
                        .setIgnoreSizeFlag(checkThree.isChecked())
                        .setSeedingEnabled(checkFour.isChecked());
                info.setPartCount(partsControl.getValue());
                // The typed name is compared unsanitized above but stored sanitized here, so the
                // stored name can differ from what the user sees.
                info.setFileName(DownloadUtils.sanitizeFileName(fileNameField.getText().toString().trim()));
                info.setFolder(dirField.getText().toString().trim());
                // Every update above finishes before the task starts, because the task reads the
                // info through this listener.
                new ImportTask(this, activity).execute();
            }
        }
    }
}
