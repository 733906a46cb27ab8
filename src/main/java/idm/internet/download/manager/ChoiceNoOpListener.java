/*
 * Single-choice list callback that keeps a DialogPrepareTask but ignores every selection, doing
 * nothing and returning false.
 */
package idm.internet.download.manager;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class ChoiceNoOpListener implements MaterialDialog.ListCallbackSingleChoice {

    public final DialogPrepareTask task;

    public ChoiceNoOpListener(DialogPrepareTask task) {
        this.task = task;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        return false;
    }
}
