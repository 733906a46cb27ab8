/*
 * Single-choice list callback for a material dialog that keeps the prepare task it was built with
 * and rejects every selection.
 */
package idm.internet.download.manager;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogItemClickListener implements MaterialDialog.ListCallbackSingleChoice {
    public final PrepareDownloadTask prepareTask;

    public DialogItemClickListener(PrepareDownloadTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Returns false for every item, whatever the index, view or text.
        return false;
    }
}
