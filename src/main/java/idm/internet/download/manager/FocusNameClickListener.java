package idm.internet.download.manager;

import app.download.ChoiceDialog;
import app.download.DialogButton;

/**
 * Closes the choice dialog and moves focus back to the name field so the user can edit it.
 */
public class FocusNameClickListener implements ChoiceDialog.ButtonCallback {
    public final PrepareDownloadTask prepareTask;

    public FocusNameClickListener(PrepareDownloadTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public void onClick(ChoiceDialog dialog, DialogButton which) {
        dialog.dismiss();
        prepareTask.nameEditor.requestFocusName();
    }
}
