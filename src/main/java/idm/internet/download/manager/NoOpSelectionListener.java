/*
 * Single-choice callback that returns false for every selection without reading its arguments or
 * the held setupTask.
 */
package idm.internet.download.manager;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class NoOpSelectionListener implements MaterialDialog.ListCallbackSingleChoice {

    public final DownloadSetupTask setupTask;

    public NoOpSelectionListener(DownloadSetupTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        return false;
    }
}
