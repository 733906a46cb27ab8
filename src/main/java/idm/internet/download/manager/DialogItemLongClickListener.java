package idm.internet.download.manager;

import android.view.View;

import app.download.ChoiceDialog;

/**
 * Long presses on items are not handled; returning false leaves selection to the dialog.
 */
public class DialogItemLongClickListener implements ChoiceDialog.SelectionCallback {
    public final PrepareDownloadTask prepareTask;

    public DialogItemLongClickListener(PrepareDownloadTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public boolean onSelection(ChoiceDialog dialog, View itemView, int which, CharSequence text) {
        return false;
    }
}
