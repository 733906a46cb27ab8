/*
 * Single-choice list callback, built like the item click listener, that holds its prepare task and
 * answers false to any selection.
 */
package idm.internet.download.manager;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogItemLongClickListener implements MaterialDialog.ListCallbackSingleChoice {
    public final PrepareDownloadTask prepareTask;

    public DialogItemLongClickListener(PrepareDownloadTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // The result never depends on which item was chosen.
        return false;
    }
}
